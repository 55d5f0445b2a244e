/*
 * Turns network service discovery events into camera found and lost reports for an owning
 * NsdDiscovery. Every found service is resolved through the owner's NsdManager. A successful
 * resolve builds a DiscoveredService, files it by service name in resolved and passes it to the
 * owner's listener. A loss is reported only for a name still held in that map, which is the state
 * shared by the resolve callback and onServiceLost. Failures to start or stop discovery are posted
 * to the main looper as a DeviceStateToastRunnable.
 */
package net.evsara.dradetix.manager;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.ui.actions.DeviceStateToastRunnable;

/** Resolves each found camera service and reports it to the owner's listener. */
public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
    public final NsdDiscovery owner;
    /** Resolved services by name, so a lost one is reported with its host and port. */
    public final Map<String, NsdDiscovery.DiscoveredService> resolved = new ConcurrentHashMap<>();

    public ServiceDiscoveryListener(NsdDiscovery owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        // Each found service gets its own ResolveListener. A failed resolve leaves no entry, so
        // that service is never reported as found or lost.
        owner.nsdManager.resolveService(info, new NsdManager.ResolveListener() {
            @Override
            public void onServiceResolved(NsdServiceInfo service) {
                NsdDiscovery.DiscoveredService camera = new NsdDiscovery.DiscoveredService(
                        service.getServiceName(), service.getHost().getHostAddress(), service.getPort());
                resolved.put(camera.name, camera);
                owner.listener.onCameraDiscovered(camera);
            }

            @Override
            public void onResolveFailed(NsdServiceInfo service, int errorCode) {
            }
        });
    }

    @Override
    public void onServiceLost(NsdServiceInfo info) {
        // remove returns null for a name that never resolved or was already lost, so a repeated
        // loss reports nothing.
        NsdDiscovery.DiscoveredService camera = resolved.remove(info.getServiceName());
        if (camera != null) {
            owner.listener.onCameraLost(camera);
        }
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // The start and stop failure paths differ only in the last argument: 1 here, 0 for a stop
        // failure.
        new Handler(Looper.getMainLooper()).post(new DeviceStateToastRunnable(this, errorCode, 1));
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        new Handler(Looper.getMainLooper()).post(new DeviceStateToastRunnable(this, errorCode, 0));
    }
}
