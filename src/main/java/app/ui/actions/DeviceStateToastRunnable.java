/*
 * Shows a long toast saying that network service discovery failed to stop or start, with the
 * numeric error code attached. It reaches a Context by following the discovery listener's owner to
 * its registered ServiceListener and casting that to MainActivity.DeviceDiscoveryListener. It
 * creates a Toast, so it has to run on a thread with a Looper, normally the main thread.
 */
package app.ui.actions;

import android.widget.Toast;

import app.media.MediaHelper;
import net.evsara.dradetix.MainActivity;
import net.evsara.dradetix.manager.NsdDiscovery;
import net.evsara.dradetix.manager.ServiceDiscoveryListener;

public final class DeviceStateToastRunnable implements Runnable {
    // 0: discovery stop failed, otherwise: discovery start failed
    public final int kind;
    public final int errorCode;
    public final ServiceDiscoveryListener discoveryListener;

    /**
     * The argument order differs from the field order. The second argument is the error code, and
     * the third chooses between the stop message (0) and the start message (anything else).
     */
    public DeviceStateToastRunnable(ServiceDiscoveryListener serviceDiscoveryListener, int i, int i2) {
        this.kind = i2;
        this.discoveryListener = serviceDiscoveryListener;
        this.errorCode = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ServiceDiscoveryListener serviceDiscoveryListener = this.discoveryListener;
                int i = this.errorCode;
                NsdDiscovery.ServiceListener serviceListener = serviceDiscoveryListener.owner.listener;
                Toast.makeText(((MainActivity.DeviceDiscoveryListener) serviceListener).mainActivity, MediaHelper.concatInt("设备发现停止失败：", i), Toast.LENGTH_LONG).show();
                return;
            default:
                ServiceDiscoveryListener serviceDiscoveryListener2 = this.discoveryListener;
                int i2 = this.errorCode;
                NsdDiscovery.ServiceListener serviceListener2 = serviceDiscoveryListener2.owner.listener;
                Toast.makeText(((MainActivity.DeviceDiscoveryListener) serviceListener2).mainActivity, MediaHelper.concatInt("设备发现启动失败：", i2), Toast.LENGTH_LONG).show();
                return;
        }
    }
}
