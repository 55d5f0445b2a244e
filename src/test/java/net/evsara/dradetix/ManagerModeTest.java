/*
 * Drives MainActivity on the manager screen under Robolectric against a real CameraService started
 * in the same process. The tests check that network discovery lists and drops the camera, and that
 * the PIN dialog starts PlaybackActivity with the camera's connection extras and stores the
 * connection. They also check that stored connections skip the dialog until the device's PIN hash
 * changes, and that bad manual addresses, wrong PINs and unreachable ports end in toasts. setUp
 * writes the PIN hash and mode through Rig before the activity is built. Every test finds rows in
 * activity.contentLayout by exact text, taps them, then idles the main looper so posted UI work
 * runs before the next assertion.
 */
package net.evsara.dradetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.listeners.AppPreferences;
import app.ui.listeners.DradeTixHelper;

import java.util.ArrayList;
import java.util.List;

import net.evsara.dradetix.camera.CameraService;
import net.evsara.dradetix.manager.ConnectionStore;
import net.evsara.dradetix.manager.PlaybackActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManagerModeTest {
    /**
     * Built in setUp. Tests that need a stop/start cycle drive it directly, and `activity` keeps
     * pointing at the same instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Null unless a test started a camera. Tests that destroy it mid-run set it back to null so
     * tearDown does not destroy it a second time.
     */
    private ServiceController<CameraService> camera;
    private String name;

    @Before
    public void setUp() {
        Rig.setUp(3, false);
        // The expected advertised name is "DradeTix-" plus the first eight characters of the
        // stored device id. substring throws if the id is shorter than eight.
        name = "DradeTix-" + Rig.prefs().getDeviceId().substring(0, 8);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (camera != null) {
            camera.destroy();
        }
        // Every test ends with the activity resumed, so this pause-stop-destroy chain is valid for
        // all of them.
        controller.pause().stop().destroy();
    }

    @Test
    public void discoveryListsCamerasUntilLostAndStopsOnStop() {
        camera = Rig.startCamera();
        // A discovered camera is one TextView: the service name, a newline, then the host and API
        // port.
        String label = name + "\n127.0.0.1:8080";
        Rig.waitFor(() -> index(label) >= 0);
        // The first discovered camera sits directly under the discovered-cameras header row.
        assertEquals(index(str(R.string.discovered_cameras)) + 1, index(label));
        camera.destroy();
        camera = null;
        // Once the camera is gone its row disappears, and with no cameras left the header row is
        // removed too, so index gives -1.
        Rig.waitFor(() -> index(label) < 0);
        assertEquals(-1, index(str(R.string.discovered_cameras)));

        // Calls the discovery listener's failure callback directly with error code 3. The toast is
        // posted, so the looper must idle before the latest toast holds the message ending in that
        // code.
        activity.discovery.discoveryListener.onStartDiscoveryFailed("_dradetix._tcp.", 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备发现启动失败：3", ShadowToast.getTextOfLatestToast());

        // Stopping the activity clears activity.discovery. A camera started while stopped, given
        // 200 ms of real looper time, must leave discoveredCameras empty, and resuming must find
        // it again.
        controller.pause().stop();
        assertNull(activity.discovery);
        camera = Rig.startCamera();
        Rig.run(200);
        assertTrue(activity.discoveredCameras.isEmpty());
        controller.start().resume();
        Rig.waitFor(() -> index(label) >= 0);
    }

    @Test
    public void pinDialogConnectsAndRemembersCamera() throws Exception {
        camera = Rig.startCamera();
        // tapForDialog waits for the row, taps it and returns the newest AlertDialog.
        AlertDialog dialog = tapForDialog(name + "\n127.0.0.1:8080");
        assertEquals(activity.getString(R.string.connect_camera_title, name), shadowOf(dialog).getTitle().toString());
        // The dialog's first checkbox starts checked and is left that way; afterwards the
        // connection is found in the store.
        assertTrue(find(dialog, CheckBox.class).get(0).isChecked());
        // The extras carry the host, API port 8080, RTSP port 8554 with path "/", the typed PIN
        // and its SHA-256 hex hash.
        Bundle extras = connect(dialog, Rig.PIN).getExtras();
        assertEquals("127.0.0.1", extras.getString("camera_host"));
        assertEquals(8080, extras.getInt("camera_api_port"));
        assertEquals(8554, extras.getInt("camera_rtsp_port"));
        assertEquals("/", extras.getString("camera_rtsp_path"));
        assertEquals(Rig.PIN, extras.getString("camera_pin"));
        assertEquals(AppPreferences.sha256Hex(Rig.PIN), extras.getString("camera_pin_hash"));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Stored connections are JSON strings in store.prefs under "host:port". parse turns one
        // back into a StoredConnection whose pin equals the typed PIN.
        ConnectionStore.StoredConnection saved = activity.store.parse(activity.store.prefs.getString("127.0.0.1:8080", null));
        assertEquals(name + "|127.0.0.1|8080|" + Rig.PIN, saved.name + "|" + saved.host + "|" + saved.port + "|" + saved.pin);

        // A second entry on port 9 gets a different key, so both coexist. The stop/start cycle
        // makes the list rebuild from the store.
        save("Attic", 9, "0000");
        controller.pause().stop().start().resume();
        Rig.waitFor(() -> index(activity.getString(R.string.saved_camera_item, name, "127.0.0.1")) >= 0);
        // Saved cameras have their own header. "Attic" is one row below it and the first camera
        // two rows below, and both come before the discovered-cameras header.
        int header = index(str(R.string.saved_cameras));
        assertEquals(header + 1, index(activity.getString(R.string.saved_camera_item, "Attic", "127.0.0.1")));
        assertEquals(header + 2, index(activity.getString(R.string.saved_camera_item, name, "127.0.0.1")));
        assertTrue(header + 2 < index(str(R.string.discovered_cameras)));
    }

    @Test
    public void savedCameraConnectsWithoutAskingUntilPinExpires() throws Exception {
        camera = Rig.startCamera();
        save("Porch", 8080, Rig.PIN);
        controller.pause().stop().start().resume();
        String item = activity.getString(R.string.saved_camera_item, "Porch", "127.0.0.1");
        String discovered = name + "\n127.0.0.1:8080";
        Rig.waitFor(() -> index(item) >= 0);
        // Tapping either row starts PlaybackActivity at once with the stored PIN, and no PIN
        // dialog is ever created.
        for (String label : new String[] {item, discovered}) {
            tap(label);
            assertEquals(Rig.PIN, startedActivity().getStringExtra("camera_pin"));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Replacing the device's pin_hash with another PIN's hash makes the saved PIN stale. The
        // next tap toasts saved_pin_expired, removes the stored entry, opens the dialog titled
        // with the saved name and starts nothing.
        Rig.prefs().prefs.edit().putString("pin_hash", AppPreferences.sha256Hex("5678")).commit();
        tap(item);
        Rig.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(str(R.string.saved_pin_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.store.prefs.contains("127.0.0.1:8080"));
        assertEquals(activity.getString(R.string.connect_camera_title, "Porch"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void manualIpChecksHostAndPort() {
        // Each case gives host, port and the name of the expected toast string. An empty host,
        // port 0 and port 70000 give invalid_ip_or_port; a non-numeric port gives invalid_port.
        String[][] cases = {{"", "8080", "invalid_ip_or_port"}, {"127.0.0.1", "0", "invalid_ip_or_port"},
                {"127.0.0.1", "70000", "invalid_ip_or_port"}, {"127.0.0.1", "abc", "invalid_port"}};
        for (String[] c : cases) {
            ShadowToast.reset();
            manual(c[0], c[1]);
            // Resolves the case's resource name at run time. The assertion message shows the
            // failing host:port.
            int id = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            assertEquals(c[0] + ":" + c[1], str(id), ShadowToast.getTextOfLatestToast());
        }
        // A host with surrounding spaces is accepted, and a valid address opens the PIN dialog
        // titled with the manual_camera label.
        manual(" 127.0.0.1 ", "8080");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.connect_camera_title, str(R.string.manual_camera)),
                shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void wrongPinAndUnreachableCameraShowErrorsAndSaveNothing() {
        camera = Rig.startCamera();
        // With the camera running, PIN 9999 is refused with error_pin_invalid.
        connectExpectingToast(tapForDialog(name + "\n127.0.0.1:8080"), "9999");
        assertEquals(str(R.string.error_pin_invalid), ShadowToast.getTextOfLatestToast());

        // Nothing in the test listens on port 9, so connecting ends in error_camera_connect_failed
        // followed by a detail in parentheses. Neither failure stores a connection or starts an
        // activity.
        manual("127.0.0.1", "9");
        connectExpectingToast(ShadowAlertDialog.getLatestAlertDialog(), Rig.PIN);
        String text = ShadowToast.getTextOfLatestToast();
        assertTrue(text, text.startsWith(str(R.string.error_camera_connect_failed) + " (") && text.endsWith(")"));
        assertTrue(activity.store.prefs.getAll().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // errorMessage maps "CODE:detail" to the code's string plus " (detail)", so
        // "CAMERA_HTTP_ERROR:500" gives the HTTP-error text plus " (500)". An unknown code gives
        // error_unknown with the whole input in parentheses.
        assertEquals(str(R.string.error_camera_http_error) + " (500)", DradeTixHelper.errorMessage(activity, "CAMERA_HTTP_ERROR:500"));
        assertEquals(str(R.string.error_unknown) + " (FOO:bar)", DradeTixHelper.errorMessage(activity, "FOO:bar"));
    }

    private void connectExpectingToast(AlertDialog dialog, String pin) {
        // Clears the toast record first, so the wait ends only on a toast from this attempt.
        ShadowToast.reset();
        type(dialog, pin);
        Rig.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private Intent connect(AlertDialog dialog, String pin) {
        type(dialog, pin);
        return startedActivity();
    }

    private void type(AlertDialog dialog, String pin) {
        find(dialog, EditText.class).get(0).setText(pin);
        click(dialog);
    }

    /**
     * The one-element array lets the lambda keep the intent it pulls, because
     * getNextStartedActivity consumes it. Fails unless the target is PlaybackActivity.
     */
    private Intent startedActivity() {
        Intent[] started = new Intent[1];
        Rig.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PlaybackActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private void manual(String host, String port) {
        tap(str(R.string.manual_ip));
        // Fields come in layout order: host first, then port, which is prefilled with 8080.
        List<EditText> fields = find(ShadowAlertDialog.getLatestAlertDialog(), EditText.class);
        assertEquals("8080", fields.get(1).getText().toString());
        fields.get(0).setText(host);
        fields.get(1).setText(port);
        click(ShadowAlertDialog.getLatestAlertDialog());
    }

    private AlertDialog tapForDialog(String label) {
        Rig.waitFor(() -> index(label) >= 0);
        tap(label);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Writes an entry in the JSON shape the store parses, with the PIN passed through encodePin,
     * under the key keyFor builds. commit makes it readable at once.
     */
    private void save(String cameraName, int port, String pin) throws Exception {
        JSONObject entry = new JSONObject().put("name", cameraName).put("host", "127.0.0.1").put("port", port)
                .put("pin", activity.store.encodePin(pin));
        activity.store.prefs.edit().putString(ConnectionStore.keyFor("127.0.0.1", port), entry.toString()).commit();
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts, such as dialogs, toasts and network callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String label) {
        // If the label is missing, index gives -1, getChildAt returns null and performClick
        // throws.
        activity.contentLayout.getChildAt(index(label)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only direct children of contentLayout are checked, against their full text. Returns the
     * first match's position.
     */
    private int index(String text) {
        ViewGroup layout = activity.contentLayout;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private String str(int id) {
        return activity.getString(id);
    }

    private static <T extends View> List<T> find(AlertDialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Walks the whole decor view depth-first, so results come in layout order; that order is
        // what makes get(0) and get(1) meaningful.
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
