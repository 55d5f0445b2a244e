/*
 * A stateless Function that maps a stored connection to its name field, shared through one static
 * instance.
 */
package app.ui.listeners;

import java.util.function.Function;

import net.evsara.dradetix.manager.ConnectionStore;

// Maps a stored connection to its name.
public final class DeviceKeyFunction implements Function<ConnectionStore.StoredConnection, String> {
    public static final DeviceKeyFunction instance = new DeviceKeyFunction();

    @Override
    public final String apply(ConnectionStore.StoredConnection c) {
        return c.name;
    }
}
