/*
 * Holds what DNS-SD camera discovery needs: the platform NsdManager and the listener told of
 * cameras appearing or going away. discoveryListener starts out null and is set by whoever starts
 * discovery; the same object is needed to stop it. DiscoveredService carries a found camera's
 * name, host and port.
 */
package net.evsara.dradetix.manager;

import android.content.Context;
import android.net.nsd.NsdManager;

/** DNS-SD discovery of cameras; MainActivity starts and stops it with discoveryListener. */
public final class NsdDiscovery {
    public final NsdManager nsdManager;
    public final ServiceListener listener;
    public ServiceDiscoveryListener discoveryListener;

    public NsdDiscovery(Context context, ServiceListener listener) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.listener = listener;
    }

    /** May be called off the main thread. */
    public interface ServiceListener {
        void onCameraDiscovered(DiscoveredService camera);

        void onCameraLost(DiscoveredService camera);
    }

    public static final class DiscoveredService {
        public final String name;
        public final String host;
        public final int port;

        public DiscoveredService(String name, String host, int port) {
            this.name = name;
            this.host = host;
            this.port = port;
        }
    }
}
