package app.dradetix.service;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.media.MediaHelper;
import app.ui.listeners.AppPreferences;

/**
 * Advertises this device over DNS-SD and holds a multicast lock while registered.
 */
public final class MdnsRegistrar {
    public final NsdManager nsdManager;
    public final WifiManager.MulticastLock multicastLock;
    public final AppPreferences deviceIds;
    public NsdManager.RegistrationListener listener;
    public MdnsRegistrar(Context context, AppPreferences preferences) {
        Context appContext = context.getApplicationContext();
        this.nsdManager = (NsdManager) appContext.getSystemService(Context.NSD_SERVICE);
        WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        this.multicastLock = wifi.createMulticastLock("DradeTix:mDNS");
        // Not reference counted, so the single release in unregister undoes any number of
        // acquires.
        this.multicastLock.setReferenceCounted(false);
        this.deviceIds = preferences;
    }

    public final void unregister() {
        // The field is cleared first, so register can run again and a later call finds nothing
        // left to unregister.
        NsdManager.RegistrationListener current = this.listener;
        this.listener = null;
        if (current != null) {
            try {
                // NsdManager throws this when the listener is not registered, for example after a
                // failed registration.
                nsdManager.unregisterService(current);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    public final void register() {
        // A non-null listener means registration is pending or done, so repeat calls are ignored.
        if (this.listener != null) return;
        multicastLock.acquire();
        String id = this.deviceIds.getDeviceId();
        NsdServiceInfo info = new NsdServiceInfo();
        // The device id must have at least 8 characters, or substring throws.
        info.setServiceName(MediaHelper.newBuilder("DradeTix-").append(id.substring(0, 8)).toString());
        info.setServiceType("_dradetix._tcp.");
        info.setPort(8080);
        info.setAttribute("deviceId", id);
        // trim drops the stray space when either value is empty.
        info.setAttribute("deviceName", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        info.setAttribute("apiVersion", "1");
        info.setAttribute("rtspPort", String.valueOf(8554));
        info.setAttribute("rtspPath", "/");

        NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public final void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                // Resets the listener and releases the lock, so a later register call can retry.
                unregister();
            }

            @Override
            public final void onServiceRegistered(NsdServiceInfo info) {
                // No-op
            }

            @Override
            public final void onServiceUnregistered(NsdServiceInfo info) {
                // No-op
            }

            @Override
            public final void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                // No-op
            }
        };
        this.listener = registrationListener;
        nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }
}
