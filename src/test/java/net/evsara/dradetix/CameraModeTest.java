/*
 * Robolectric tests of the camera side of the app: MainActivity together with the CameraService it
 * starts. Each test builds the activity through start, which takes the START intent the activity
 * issued and runs it through a ServiceController, since nothing else delivers it. Later intents
 * issued by the activity are forwarded by sendNext. The main looper is paused, so idle and idleFor
 * decide when posted work and timed recording steps run. The tests check the UI, preferences,
 * notification 1001, the HTTP and RTSP ports, the NSD advertisement and the files under the app's
 * Movies folder.
 */
package net.evsara.dradetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import app.ui.listeners.AppPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsara.dradetix.camera.CameraRecorder;
import net.evsara.dradetix.camera.CameraService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraModeTest {
    /**
     * The IOException text the tests expect once the muxer's file stream has been closed under it.
     */
    private static final String WRITE_ERROR = "Unable to write to temporary file.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Rig.prefs().prefs;
    private ActivityController<MainActivity> screen;
    private ServiceController<CameraService> camera;
    /**
     * Start ids handed to startCommand. send raises the id so every command gets a new one.
     */
    private int startId = 1;

    /**
     * Only what a test built is torn down. The PIN dialog test never creates a service, so camera
     * can be null.
     */
    @After
    public void tearDown() {
        if (camera != null) {
            camera.destroy();
        }
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void pinDialogRejectsShortPinAndStoresOnlyTheHash() {
        // Rig.setUp runs before the PIN hash is removed, so the activity opens with no stored PIN
        // hash.
        Rig.setUp(2, false);
        prefs.edit().remove("pin_hash").commit();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        assertTrue(Rig.texts(activity.contentLayout).contains(activity.getString(R.string.camera_pin_required_description)));
        // Without a stored hash the activity shows the requirement text and builds no preview
        // view.
        assertNull(activity.previewView);
        Rig.find(activity.contentLayout, activity.getString(R.string.set_pin)).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        // A two-digit PIN is refused: the field shows pin_error, the dialog stays open and nothing
        // is stored.
        field.setText("12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.pin_error), String.valueOf(field.getError()));
        assertTrue(dialog.isShowing() && !prefs.contains("pin_hash"));
        field.setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The stored value is the SHA-256 hex of the PIN, and no preference holds the PIN itself.
        assertEquals(AppPreferences.sha256Hex("1234"), prefs.getString("pin_hash", null));
        assertFalse(prefs.getAll().containsValue("1234"));
        assertNotNull(activity.previewView);
        String texts = Rig.texts(activity.contentLayout);
        // (?s) lets .* span the earlier lines. The rest must match exactly, with the API port 8080
        // after the address and the lens and mode buttons last.
        assertTrue(texts, texts.matches("(?s).*Address: .+:8080\nRecording paused\nResume recording\n"
                + "Switch to front camera\nSwitch to manager mode\n"));
    }

    @Test
    public void previewSurfaceStartsStreamingAdvertisedService() throws Exception {
        // start(false) opens the camera without recording. Notification 1001 therefore says
        // paused, while the status API reports RTSP streaming.
        CameraService service = start(false);
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(service.getString(R.string.camera_paused), text(shadowOf(service).getLastForegroundNotification()));
        assertTrue(Rig.http("GET", "/api/v1/status", Rig.PIN, null).text().contains("\"rtspStreaming\":true"));
        try (Socket socket = new Socket("127.0.0.1", 8554)) {
            socket.getOutputStream().write("OPTIONS rtsp://127.0.0.1:8554/ RTSP/1.0\r\nCSeq: 1\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            BufferedReader reply = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            assertEquals("RTSP/1.0 200 OK", reply.readLine());
            // Reads header lines up to the blank line that ends the reply, so the next readLine
            // sees the DESCRIBE reply.
            while (!reply.readLine().isEmpty()) {
                // The rest of the OPTIONS reply.
            }
            // The stream itself needs the PIN.
            socket.getOutputStream().write("DESCRIBE rtsp://127.0.0.1:8554/ RTSP/1.0\r\nCSeq: 2\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            assertEquals("RTSP/1.0 401 Unauthorized", reply.readLine());
        }
        NsdServiceInfo info = resolve();
        Map<String, byte[]> attributes = info.getAttributes();
        // The three TXT attributes are joined with spaces, so one assertion checks the device id,
        // RTSP port 8554 and path /.
        assertEquals(Rig.prefs().getDeviceId() + " 8554 /", new String(attributes.get("deviceId"), StandardCharsets.UTF_8)
                + " " + new String(attributes.get("rtspPort"), StandardCharsets.UTF_8)
                + " " + new String(attributes.get("rtspPath"), StandardCharsets.UTF_8));
        // The advertised port is the HTTP API port, 8080. The RTSP port travels only in the
        // attributes.
        assertEquals(8080, info.getPort());
        // Both the wake lock and the multicast lock are held once the service is streaming.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(service.mdnsRegistrar.multicastLock.isHeld());
    }

    @Test
    public void recordingRotatesSegmentsAndCleansUp() throws Exception {
        File movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // Free space is ample at first, so only file age decides which old files go when recording
        // starts.
        ShadowStatFs.registerStats(movies, 1_000_000, 1_000_000, 1_000_000);
        File old = new File(movies, "recordings/2020/01/01");
        long now = System.currentTimeMillis();
        // Five 200 KiB files are planted in a past day folder: a leftover pending file stamped
        // now, two files 14 and 13 hours old, and two files 2 hours and 1 hour old.
        File pending = plant(old, "a.pending.mp4", now);
        File old1 = plant(old, "b.mp4", now - 14 * 3_600_000L);
        File old2 = plant(old, "c.mp4", now - 13 * 3_600_000L);
        File keep1 = plant(old, "d.mp4", now - 2 * 3_600_000L);
        File keep2 = plant(old, "e.mp4", now - 3_600_000L);
        CameraRecorder recorder = start(true).cameraController;
        Rig.run(1100);
        idleFor(1);
        File first = recorder.currentTempFile;
        String day = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        assertEquals(new File(movies, "recordings/" + day), first.getParentFile());
        assertTrue(first.getName().endsWith(".pending.mp4"));
        // Starting recording deleted the pending leftover despite its fresh time, plus the 13 and
        // 14 hour files. The 1 and 2 hour files remain.
        assertFalse(pending.exists() || old1.exists() || old2.exists());
        assertTrue(keep1.exists() && keep2.exists());
        idleFor(3);
        long size = first.length();
        idleFor(1);
        // The open segment grows between looper steps, so data reaches the pending file while it
        // is still being recorded.
        assertTrue(size > 0 && first.length() > size);
        // Free space drops to 1000 of 1,000,000 blocks. By the next check the older of the two
        // kept files, d.mp4, has been removed and the newest kept.
        ShadowStatFs.registerStats(movies, 1_000_000, 1000, 1000);
        idleFor(58);
        // After the 58 further seconds, the first segment has been renamed from .pending.mp4 to
        // .mp4 with at least 128 KiB, and a different pending file is open.
        File done = new File(first.getPath().replace(".pending.mp4", ".mp4"));
        assertTrue(done.length() >= 128 * 1024 && !first.exists());
        assertFalse(keep1.exists());
        assertTrue(keep2.exists());
        File second = recorder.currentTempFile;
        assertNotEquals(first, second);
        // Waits up to 30 steps of 0.1 s for the second segment to hold any bytes before stopping.
        for (int i = 0; i < 30 && second.length() == 0; i++) {
            idleFor(0.1);
        }
        // Stopping during this short second segment leaves errorMessage as INVALID_SEGMENT and
        // deletes the segment under both names. The finished segment and the newest old file stay.
        send(new Intent(app, CameraService.class).setAction("net.evsara.dradetix.camera.STOP"));
        assertEquals("INVALID_SEGMENT", camera.get().errorMessage);
        assertFalse(second.exists() || new File(second.getPath().replace(".pending.mp4", ".mp4")).exists());
        assertTrue(done.exists() && keep2.exists());
    }

    @Test
    public void pauseAndResumeFollowTheBroadcast() {
        CameraService service = start(true);
        MainActivity activity = screen.get();
        // Recording starts in two stages. Status and notification read starting first, and read
        // running only after 2.1 s of looper time.
        assertEquals("Starting recording…", activity.statusText.getText().toString());
        assertEquals(service.getString(R.string.camera_starting), notificationText());
        idleFor(2.1);
        assertEquals("Recording", activity.statusText.getText().toString());
        assertEquals(service.getString(R.string.camera_running), notificationText());
        // A click updates the preference at once. Status and notification change only after the
        // PAUSE intent issued by the activity reaches the service.
        activity.pauseButton.performClick();
        assertFalse(Rig.prefs().isRecording());
        sendNext("PAUSE");
        assertEquals("Recording paused", activity.statusText.getText().toString());
        assertEquals("Resume recording", activity.pauseButton.getText().toString());
        assertEquals(service.getString(R.string.camera_paused), notificationText());
        activity.pauseButton.performClick();
        assertTrue(Rig.prefs().isRecording());
        sendNext("RESUME");
        assertEquals("Recording", activity.statusText.getText().toString());
        assertEquals("Pause recording", activity.pauseButton.getText().toString());
        assertEquals(service.getString(R.string.camera_running), notificationText());
        // A write failure code with a detail: the status line turns it into a sentence with the
        // detail in brackets, while the notification shows the raw code.
        service.updateState(false, "RECORD_WRITE_FAILED:disk full");
        idle();
        assertEquals("Error: A recording could not be written (disk full)", activity.statusText.getText().toString());
        assertEquals("RECORD_WRITE_FAILED:disk full", notificationText());
    }

    @Test
    public void lensButtonSwitchesTheCamera() {
        CameraService service = start(false);
        MainActivity activity = screen.get();
        assertEquals("Switch to front camera", activity.lensButton.getText().toString());
        assertFalse(service.cameraController.streamer.isFrontCamera());
        // The label flips on click before the service sees anything. The SWITCH_CAMERA intent
        // carries front_camera true, and only after it is delivered do the streamer and the stored
        // preference switch.
        activity.lensButton.performClick();
        assertEquals("Switch to rear camera", activity.lensButton.getText().toString());
        assertTrue(sendNext("SWITCH_CAMERA").getBooleanExtra("front_camera", false));
        assertTrue(service.cameraController.streamer.isFrontCamera() && Rig.prefs().isFrontCamera());
    }

    @Test
    public void switchToManagerStopsTheService() throws Exception {
        CameraService service = start(false);
        MainActivity activity = screen.get();
        Rig.find(activity.contentLayout, activity.getString(R.string.switch_to_manager_mode)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog makes the activity issue STOP, which sendNext then delivers.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        sendNext("STOP");
        assertTrue(shadowOf(service).isStoppedBySelf());
        // open and resolve check from outside that the HTTP and RTSP listeners and the NSD
        // registration are gone.
        assertFalse(open(8080) || open(8554));
        assertNull(resolve());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld() || service.mdnsRegistrar.multicastLock.isHeld());
        assertTrue(Rig.texts(activity.contentLayout).contains(activity.getString(R.string.manager_intro)));
        // The activity now shows the manager intro with an empty camera list.
        assertTrue(activity.discoveredCameras.isEmpty());
    }

    @Test
    public void writeErrorRetriesThreeTimesThenFails() throws IOException {
        CameraService service = start(true);
        Rig.run(1100);
        // Four write failures in a row: the first three end in RECORD_WRITE_RETRY and the fourth
        // in RECORD_WRITE_FAILED. Each attempt first waits for recording to resume: 1 s the first
        // time, 5 s after that.
        for (int attempt = 1; attempt <= 4; attempt++) {
            idleFor(attempt == 1 ? 1 : 5);
            assertTrue(service.cameraController.streamer.isRecording());
            // The open recording's file stream fails every later write.
            Map<Long, FileOutputStream> files = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "outputStreams");
            // The map comes from ShadowMediaMuxer's static outputStreams field by reflection.
            // Closing each stream makes the next write fail with WRITE_ERROR.
            for (FileOutputStream stream : files.values()) {
                stream.close();
            }
            idleFor(2);
            String code = attempt < 4 ? "RECORD_WRITE_RETRY" : "RECORD_WRITE_FAILED";
            assertEquals(code + ":" + WRITE_ERROR, service.errorMessage);
            // After each failure no pending file is open.
            assertNull(service.cameraController.currentTempFile);
        }
        assertTrue(screen.get().statusText.getText().toString().contains(WRITE_ERROR));
        // After the fourth failure recording does not restart: ten more seconds leave the streamer
        // idle.
        idleFor(10);
        assertFalse(service.cameraController.streamer.isRecording());
    }

    /**
     * Permissions are granted before the activity is built. The START intent the activity issued
     * is then fed by hand to a new ServiceController with startId 1.
     */
    private CameraService start(boolean recording) {
        Rig.setUp(2, recording);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("net.evsara.dradetix.camera.START", intent.getAction());
        camera = Robolectric.buildService(CameraService.class, intent).create().startCommand(0, startId);
        idle();
        return camera.get();
    }

    private void send(Intent intent) {
        // withIntent replaces the service's intent, and the fresh start id marks a new command.
        // idle then runs whatever the command posted.
        camera.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    /**
     * Asserts that the activity's next issued intent has the given action before delivering it, so
     * a test sees which command a click produced.
     */
    private Intent sendNext(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("net.evsara.dradetix.camera." + action, intent.getAction());
        send(intent);
        return intent;
    }

    private String notificationText() {
        // Reads notification 1001 as currently posted to NotificationManager, so updates made
        // after the foreground start are seen.
        return text(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001));
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Discovers the app's service type across Rig.run(1000), stops discovery, then resolves the
     * first service found. Returns null when none was found. If resolving fails, the unresolved
     * entry is returned.
     */
    private NsdServiceInfo resolve() {
        NsdManager nsd = app.getSystemService(NsdManager.class);
        List<NsdServiceInfo> found = new ArrayList<>();
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            public void onServiceFound(NsdServiceInfo info) {
                found.add(info);
            }

            public void onServiceLost(NsdServiceInfo info) {
            }

            public void onDiscoveryStarted(String type) {
            }

            public void onDiscoveryStopped(String type) {
            }

            public void onStartDiscoveryFailed(String type, int error) {
            }

            public void onStopDiscoveryFailed(String type, int error) {
            }
        };
        nsd.discoverServices("_dradetix._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
        Rig.run(1000);
        nsd.stopServiceDiscovery(listener);
        if (found.isEmpty()) {
            return null;
        }
        nsd.resolveService(found.get(0), new NsdManager.ResolveListener() {
            public void onServiceResolved(NsdServiceInfo info) {
                // The resolved info replaces the found one in place, because a local captured by
                // the anonymous listener must be effectively final.
                found.set(0, info);
            }

            public void onResolveFailed(NsdServiceInfo info, int error) {
            }
        });
        idle();
        return found.get(0);
    }

    private static boolean open(int port) {
        // A refused connection throws, which is read as the port being closed.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException closed) {
            return false;
        }
    }

    private static File plant(File directory, String name, long modified) throws IOException {
        directory.mkdirs();
        File file = new File(directory, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[200 * 1024]);
        }
        // The modified time is set after writing, since writing would move it to now.
        file.setLastModified(modified);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(double seconds) {
        // The paused main looper advances its clock by the given time and runs what falls due.
        // Seconds are truncated to whole milliseconds, so 2.1 gives 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }
}
