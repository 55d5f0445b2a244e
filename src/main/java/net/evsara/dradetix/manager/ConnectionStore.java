/*
 * Keeps saved camera connections in a private SharedPreferences file. Each entry is keyed by host
 * and port and stored as JSON whose pin field is Base64 text. encodePin and parse undo each other
 * over that field.
 */
package net.evsara.dradetix.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/** Saved cameras: one JSON entry per "host:port" key. */
public final class ConnectionStore {
    public final SharedPreferences prefs;

    public ConnectionStore(Context context) {
        prefs = context.getSharedPreferences("dradetix_connections", Context.MODE_PRIVATE);
    }

    public static String keyFor(String host, int port) {
        // e.g. host "cam" and port 8080 give "cam:8080", so each host and port pair has exactly
        // one key.
        return host + ":" + port;
    }

    /** Base64 of the UTF-8 PIN, so it is not stored as typed; parse reverses it. */
    public String encodePin(String pin) {
        // e.g. "1234" becomes "MTIzNA==".
        return Base64.getEncoder().encodeToString(pin.getBytes(StandardCharsets.UTF_8));
    }

    /** Null unless the text is a whole entry with name, host, port and pin. */
    public StoredConnection parse(String json) {
        try {
            JSONObject entry = new JSONObject(json);
            // A pin that is not valid Base64 makes the decoder throw IllegalArgumentException,
            // which is caught below.
            String pin = new String(Base64.getDecoder().decode(entry.getString("pin")), StandardCharsets.UTF_8);
            return new StoredConnection(entry.getString("name"), entry.getString("host"), entry.getInt("port"), pin);
        } catch (JSONException | IllegalArgumentException e) {
            // Broken JSON and missing or mistyped fields all end here, so callers must handle
            // null.
            return null;
        }
    }

    public static final class StoredConnection {
        public final String name;
        public final String host;
        public final int port;
        public final String pin;

        public StoredConnection(String name, String host, int port, String pin) {
            this.name = name;
            this.host = host;
            this.port = port;
            this.pin = pin;
        }
    }
}
