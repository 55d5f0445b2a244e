/*
 * Shared test support that seeds the app's preferences with a known PIN hash, privacy decision and
 * mode, and starts CameraService as the START intent would. It also advances Robolectric's main
 * looper in step with wall-clock time, so real network threads and posted UI work both make
 * progress. http sends requests carrying the PIN header to the camera API and returns code, body
 * and connection. find and texts read view trees by their visible text.
 */
package net.evsara.dradetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.listeners.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.evsara.dradetix.camera.CameraService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test helpers: a camera with a PIN on this machine, real-time looper waits, HTTP calls. */
public final class Rig {
    /**
     * The plain PIN whose SHA-256 hex hash setUp stores as pin_hash. Tests send it raw in dialogs
     * and request headers.
     */
    public static final String PIN = "1234";

    private Rig() {
    }

    public static AppPreferences prefs() {
        // Every call builds a new AppPreferences over the application, so a write through one is
        // read by the next.
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores the PIN's hash, as the PIN dialog does, and the given mode. */
    public static void setUp(int mode, boolean recording) {
        AppPreferences prefs = prefs();
        // commit writes synchronously, so a service or activity built right after sees the hash
        // and privacy_decided already set.
        prefs.prefs.edit().putString("pin_hash", AppPreferences.sha256Hex(PIN))
                .putBoolean("privacy_decided", true).commit();
        prefs.setMode(mode);
        prefs.setRecording(recording);
    }

    /** Creates and starts CameraService as the system does for MainActivity's START intent. */
    public static ServiceController<CameraService> startCamera() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraService.class)
                .setAction("net.evsara.dradetix.camera.START");
        ServiceController<CameraService> controller = Robolectric.buildService(CameraService.class, intent).create();
        // Delivers the intent passed to buildService with flags 0 and start id 1.
        controller.startCommand(0, 1);
        return controller;
    }

    /** Runs the main looper for the given real time. */
    public static void run(long millis) {
        // Each pass sleeps 10 ms, then advances the paused looper's clock by exactly the real time
        // since the previous pass. Delayed messages therefore fire about when they would on a
        // device; for example, run(200) makes roughly twenty passes totalling about 200 ms of
        // looper time.
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each sleep, so one that already holds returns without
        // sleeping or idling. idle only runs tasks due now and does not move the clock, so delayed
        // messages need run or idleFor.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Status code and body of a request to the camera's API on 127.0.0.1:8080. */
    public static Reply http(String method, String path, String pin, String range) throws IOException {
        // The address is fixed, so the camera must be serving on 8080. Method and the optional PIN
        // and Range headers are set before getResponseCode sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        connection.setRequestMethod(method);
        if (pin != null) {
            connection.setRequestProperty("X-DradeTix-Pin", pin);
        }
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        int code = connection.getResponseCode();
        // Codes of 400 and above keep their body in the error stream. Either stream may be null,
        // which gives an empty body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(body);
            in.close();
        }
        return new Reply(code, body.toByteArray(), connection);
    }

    /** The shown view whose text is the given one (for "text*", starts with text), in the tree below view. */
    public static View find(View view, String text) {
        // Only shown TextViews match. A trailing "*" makes the rest a prefix, so "Set*" matches
        // "Set PIN". The search is depth-first and returns the first hit.
        if (view instanceof TextView && view.isShown()) {
            String shown = ((TextView) view).getText().toString();
            if (text.endsWith("*") ? shown.startsWith(text.substring(0, text.length() - 1)) : text.equals(shown)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the group's direct TextView children, one a line. */
    public static String texts(ViewGroup group) {
        // Non-TextView children are skipped and nested groups are not entered.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                out.append(((TextView) group.getChildAt(i)).getText()).append('\n');
            }
        }
        return out.toString();
    }

    public static final class Reply {
        public final int code;
        public final byte[] bytes;
        /**
         * Kept so tests can read response headers after the body has been read.
         */
        public final HttpURLConnection connection;

        Reply(int code, byte[] bytes, HttpURLConnection connection) {
            this.code = code;
            this.bytes = bytes;
            this.connection = connection;
        }

        public String text() {
            return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
