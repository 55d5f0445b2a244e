// Robolectric shadow of android.net.nsd.NsdManager for tests and the start: a DNS-SD network of
// this machine's processes. A registered service is one small file (name, type, port, TXT
// attributes, process id) in a folder under the system temp dir named for the network namespace;
// unregistering deletes it. A running discovery lists that folder about every half second off the
// main thread: an entry of its type that appears is found once, one that disappears or whose
// process has ended is lost (and a dead process's file removed). Services resolve to 127.0.0.1
// with their port and attributes. Callbacks arrive on the main looper. A new Application removes
// its own process's entries and ends its discoveries (Robolectric calls no resetter on shadows
// named in robolectric.properties).
package dnssd;

import android.app.ActivityThread;
import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

@Implements(NsdManager.class)
public class ShadowNsdManager {
    private static final long PID = ProcessHandle.current().pid();
    private static final String ATTRIBUTE = "txt.";
    private static final Map<NsdManager.RegistrationListener, Map.Entry<Path, NsdServiceInfo>> registered = new LinkedHashMap<>();
    private static final Map<NsdManager.DiscoveryListener, Thread> discoveries = new ConcurrentHashMap<>();
    private static int sequence;
    private static Application owner;

    /**
     * Nothing here checks protocolType, the service name and type, or the port. NsdManager throws
     * IllegalArgumentException for a protocol other than PROTOCOL_DNS_SD, an empty name or type,
     * or a port that is not positive.
     */
    @Implementation
    protected void registerService(NsdServiceInfo serviceInfo, int protocolType, NsdManager.RegistrationListener listener) {
        own();
        if (registered.containsKey(listener)) {
            throw new IllegalArgumentException("listener already in use");
        }
        Properties entry = new Properties();
        entry.setProperty("name", serviceInfo.getServiceName());
        entry.setProperty("type", serviceInfo.getServiceType());
        entry.setProperty("port", String.valueOf(serviceInfo.getPort()));
        entry.setProperty("pid", String.valueOf(PID));
        for (Map.Entry<String, byte[]> attribute : serviceInfo.getAttributes().entrySet()) {
            entry.setProperty(ATTRIBUTE + attribute.getKey(), new String(attribute.getValue(), StandardCharsets.ISO_8859_1));
        }
        try {
            Path folder = folder();
            Path file = folder.resolve(PID + "-" + ++sequence + ".service");
            Path written = Files.createTempFile(folder, PID + "-", ".tmp");
            try (OutputStream out = Files.newOutputStream(written)) {
                entry.store(out, null);
            }
            // Moved into place whole, so a discovery never reads half an entry.
            Files.move(written, file, StandardCopyOption.ATOMIC_MOVE);
            registered.put(listener, Map.entry(file, serviceInfo));
        } catch (IOException e) {
            post(() -> listener.onRegistrationFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR));
            return;
        }
        post(() -> listener.onServiceRegistered(serviceInfo));
    }

    @Implementation
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        own();
        Map.Entry<Path, NsdServiceInfo> service = registered.remove(listener);
        if (service == null) {
            throw new IllegalArgumentException("listener not registered");
        }
        delete(service.getKey());
        post(() -> listener.onServiceUnregistered(service.getValue()));
    }

    /**
     * An empty serviceType is accepted here, and protocolType is ignored. NsdManager rejects both
     * with IllegalArgumentException.
     */
    @Implementation
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        own();
        if (discoveries.containsKey(listener)) {
            throw new IllegalArgumentException("listener already in use");
        }
        Application application = owner;
        Thread poller = new Thread(() -> {
            Thread self = Thread.currentThread();
            Map<Path, NsdServiceInfo> known = new HashMap<>();
            while (discoveries.get(listener) == self && ActivityThread.currentApplication() == application) {
                Map<Path, Properties> entries = entries(serviceType);
                for (Map.Entry<Path, Properties> entry : entries.entrySet()) {
                    if (!known.containsKey(entry.getKey())) {
                        NsdServiceInfo found = new NsdServiceInfo(entry.getValue().getProperty("name"), entry.getValue().getProperty("type"));
                        known.put(entry.getKey(), found);
                        post(() -> {
                            if (discoveries.get(listener) == self) {
                                listener.onServiceFound(found);
                            }
                        });
                    }
                }
                for (Path gone : new ArrayList<>(known.keySet())) {
                    if (!entries.containsKey(gone)) {
                        NsdServiceInfo lost = known.remove(gone);
                        post(() -> {
                            if (discoveries.get(listener) == self) {
                                listener.onServiceLost(lost);
                            }
                        });
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, serviceType);
        poller.setDaemon(true);
        discoveries.put(listener, poller);
        post(() -> listener.onDiscoveryStarted(serviceType));
        poller.start();
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        own();
        Thread poller = discoveries.remove(listener);
        if (poller == null) {
            throw new IllegalArgumentException("listener not registered");
        }
        // The poller thread is named for its service type.
        post(() -> listener.onDiscoveryStopped(poller.getName()));
    }

    /**
     * Resolve listeners are not kept in any map, so this stub never rejects a listener that is
     * already in use. NsdManager throws IllegalArgumentException for such a listener.
     */
    @Implementation
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        own();
        for (Properties entry : entries(serviceInfo.getServiceType()).values()) {
            if (entry.getProperty("name").equals(serviceInfo.getServiceName())) {
                NsdServiceInfo resolved = new NsdServiceInfo(entry.getProperty("name"), entry.getProperty("type"));
                try {
                    resolved.setHostAddresses(List.of(InetAddress.getByAddress(new byte[]{127, 0, 0, 1})));
                } catch (UnknownHostException impossible) {
                    throw new IllegalStateException(impossible);
                }
                resolved.setPort(Integer.parseInt(entry.getProperty("port")));
                for (String key : entry.stringPropertyNames()) {
                    if (key.startsWith(ATTRIBUTE)) {
                        resolved.setAttribute(key.substring(ATTRIBUTE.length()), entry.getProperty(key).getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
                post(() -> listener.onServiceResolved(resolved));
                return;
            }
        }
        post(() -> listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR));
    }

    // The entries of the given type whose process runs; the files of ended processes are removed.
    private static Map<Path, Properties> entries(String serviceType) {
        Map<Path, Properties> entries = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(folder())) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                if (!file.toString().endsWith(".service")) {
                    continue;
                }
                Properties entry = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                    entry.load(in);
                } catch (IOException unregistered) {
                    continue;
                }
                if (ProcessHandle.of(Long.parseLong(entry.getProperty("pid"))).isEmpty()) {
                    delete(file);
                } else if (sameType(serviceType, entry.getProperty("type"))) {
                    entries.put(file, entry);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return entries;
    }

    // The network's folder: one for each network namespace, so separate namespaces are separate networks.
    private static Path folder() throws IOException {
        String namespace = Files.readSymbolicLink(Paths.get("/proc/self/ns/net")).toString().replaceAll("\\W", "");
        return Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "dnssd-" + namespace));
    }

    // "_x._tcp" and "_x._tcp." name the same type.
    private static boolean sameType(String first, String second) {
        return first.replaceAll("\\.$", "").equals(second.replaceAll("\\.$", ""));
    }

    private static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static void own() {
        Application application = ActivityThread.currentApplication();
        if (application != owner) {
            owner = application;
            for (Map.Entry<Path, NsdServiceInfo> service : registered.values()) {
                delete(service.getKey());
            }
            registered.clear();
            discoveries.clear();
        }
    }
}
