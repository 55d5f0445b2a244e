// Robolectric shadow of android.net.nsd.NsdManager for tests and the start: an in-process DNS-SD
// network. Registered services are found by running and later discoveries of their type, lost
// when unregistered, and resolve to 127.0.0.1 with their port and attributes. Callbacks arrive
// on the main looper. The registry belongs to the running Application and starts over when
// another Application runs (Robolectric calls no resetter on shadows named in
// robolectric.properties).
package dnssd;

import android.app.ActivityThread;
import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(NsdManager.class)
public class ShadowNsdManager {
    private static final Map<NsdManager.RegistrationListener, NsdServiceInfo> registered = new LinkedHashMap<>();
    private static final Map<NsdManager.DiscoveryListener, String> discoveries = new LinkedHashMap<>();
    private static Application owner;

    @Implementation
    protected void registerService(NsdServiceInfo serviceInfo, int protocolType, NsdManager.RegistrationListener listener) {
        own();
        if (registered.containsKey(listener)) {
            throw new IllegalArgumentException("listener already in use");
        }
        registered.put(listener, serviceInfo);
        post(() -> listener.onServiceRegistered(serviceInfo));
        for (Map.Entry<NsdManager.DiscoveryListener, String> discovery : discoveries.entrySet()) {
            if (sameType(discovery.getValue(), serviceInfo.getServiceType())) {
                NsdManager.DiscoveryListener discoveryListener = discovery.getKey();
                NsdServiceInfo found = found(serviceInfo);
                post(() -> discoveryListener.onServiceFound(found));
            }
        }
    }

    @Implementation
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        own();
        NsdServiceInfo serviceInfo = registered.remove(listener);
        if (serviceInfo == null) {
            throw new IllegalArgumentException("listener not registered");
        }
        post(() -> listener.onServiceUnregistered(serviceInfo));
        for (Map.Entry<NsdManager.DiscoveryListener, String> discovery : discoveries.entrySet()) {
            if (sameType(discovery.getValue(), serviceInfo.getServiceType())) {
                NsdManager.DiscoveryListener discoveryListener = discovery.getKey();
                NsdServiceInfo lost = found(serviceInfo);
                post(() -> discoveryListener.onServiceLost(lost));
            }
        }
    }

    @Implementation
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        own();
        if (discoveries.containsKey(listener)) {
            throw new IllegalArgumentException("listener already in use");
        }
        discoveries.put(listener, serviceType);
        post(() -> listener.onDiscoveryStarted(serviceType));
        for (NsdServiceInfo serviceInfo : registered.values()) {
            if (sameType(serviceType, serviceInfo.getServiceType())) {
                NsdServiceInfo found = found(serviceInfo);
                post(() -> listener.onServiceFound(found));
            }
        }
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        own();
        String serviceType = discoveries.remove(listener);
        if (serviceType == null) {
            throw new IllegalArgumentException("listener not registered");
        }
        post(() -> listener.onDiscoveryStopped(serviceType));
    }

    @Implementation
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        own();
        for (NsdServiceInfo service : registered.values()) {
            if (service.getServiceName().equals(serviceInfo.getServiceName())
                    && sameType(service.getServiceType(), serviceInfo.getServiceType())) {
                NsdServiceInfo resolved = found(service);
                try {
                    resolved.setHostAddresses(List.of(InetAddress.getByAddress(new byte[]{127, 0, 0, 1})));
                } catch (UnknownHostException impossible) {
                    throw new IllegalStateException(impossible);
                }
                resolved.setPort(service.getPort());
                for (Map.Entry<String, byte[]> attribute : service.getAttributes().entrySet()) {
                    resolved.setAttribute(attribute.getKey(), attribute.getValue());
                }
                post(() -> listener.onServiceResolved(resolved));
                return;
            }
        }
        post(() -> listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR));
    }

    // What discovery reports: name and type only.
    private static NsdServiceInfo found(NsdServiceInfo serviceInfo) {
        return new NsdServiceInfo(serviceInfo.getServiceName(), serviceInfo.getServiceType());
    }

    // "_x._tcp" and "_x._tcp." name the same type.
    private static boolean sameType(String first, String second) {
        return first.replaceAll("\\.$", "").equals(second.replaceAll("\\.$", ""));
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static void own() {
        Application application = ActivityThread.currentApplication();
        if (application != owner) {
            owner = application;
            registered.clear();
            discoveries.clear();
        }
    }
}
