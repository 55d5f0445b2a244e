package net.evsara.dradetix.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.pedro.library.base.recording.RecordController;
import com.pedro.rtspserver.RtspServerCamera2;
import com.pedro.rtspserver.server.RtspServer;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import net.evsara.dradetix.Rig;

import app.ui.listeners.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CameraService> controller;
    private CameraService service;
    private File root;

    @Before
    public void start() {
        Rig.setUp(2, false);
        controller = Rig.startCamera();
        service = controller.get();
        // The recordings folder inside the app's external Movies directory. Listed and served
        // paths are relative to it.
        root = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "recordings");
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private static Rig.Reply call(String method, String path) throws Exception {
        // Sends the correct PIN and no Range header.
        return Rig.http(method, path, Rig.PIN, null);
    }

    private static JSONObject json(String method, String path) throws Exception {
        Rig.Reply reply = call(method, path);
        assertEquals(reply.text(), 200, reply.code);
        return new JSONObject(reply.text());
    }

    /**
     * An error body must be exactly a one-key object {"error": code} compared as text, so key
     * order and spacing matter.
     */
    private static void assertError(Rig.Reply reply, int code, String error) {
        assertEquals(reply.text(), code, reply.code);
        assertEquals("{\"error\":\"" + error + "\"}", reply.text());
    }

    /**
     * Parent folders are made first. Bytes run 0, 1, 2 and wrap at 256, so a served range can be
     * checked by content. The modification time set here is what listings report.
     */
    private File file(String path, int size, long modified) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(file.toPath(), bytes);
        file.setLastModified(modified);
        return file;
    }

    private RtspServerCamera2 camera() {
        // The RTSP streamer inside the service's camera controller, read directly for recording
        // state, lens and frame counters.
        return service.cameraController.streamer;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if the app has sent no broadcast yet.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void everyPathNeedsThePin() throws Exception {
        // A missing PIN, a wrong PIN and an unknown path all give 401 invalid_pin, so the PIN is
        // checked before routing. The refused resume must leave recording off.
        for (Rig.Reply reply : Arrays.asList(
                Rig.http("GET", "/api/v1/status", null, null),
                Rig.http("POST", "/api/v1/recording/resume", "4321", null),
                Rig.http("GET", "/nowhere", null, null))) {
            assertError(reply, 401, "invalid_pin");
        }
        Rig.waitFor(() -> true);
        assertFalse(Rig.prefs().isRecording());
    }

    @Test
    public void statusReportsServiceStreamAndBattery() throws Exception {
        JSONObject s = json("GET", "/api/v1/status");
        assertEquals(1, s.getInt("apiVersion"));
        assertEquals(Rig.prefs().getDeviceId(), s.getString("deviceId"));
        assertFalse(s.getBoolean("recordingEnabled") || s.getBoolean("activelyRecording") || s.getBoolean("frontCamera"));
        assertTrue(s.getBoolean("rtspStreaming"));
        assertEquals(8554, s.getInt("rtspPort"));
        assertEquals("/", s.getString("rtspPath"));
        assertEquals(0, s.getInt("rtspClients"));
        // Before any battery broadcast the level reads -1 and charging false.
        assertEquals(-1, s.getInt("batteryLevel"));
        assertFalse(s.getBoolean("batteryCharging"));
        assertTrue(s.isNull("error"));

        // The sticky broadcast gives level 37 on scale 50, which is reported as 37 × 100 / 50 =
        // 74; CHARGING status sets batteryCharging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        RtspServer stream = camera().getStreamClient();
        // Sends a raw RTSP PLAY with Basic credentials "dradetix" and the PIN's SHA-256 hex.
        // Reading one byte waits for the server's reply, and looper time then lets frames flow.
        try (Socket rtsp = new Socket("127.0.0.1", 8554)) {
            rtsp.getOutputStream().write(("PLAY rtsp://127.0.0.1:8554/ RTSP/1.0\r\nCSeq: 1\r\nAuthorization: Basic "
                    + Base64.getEncoder().encodeToString(("dradetix:" + AppPreferences.sha256Hex(Rig.PIN))
                    .getBytes(StandardCharsets.US_ASCII)) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            rtsp.getInputStream().read();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Rig.waitFor(() -> stream.getSentVideoFrames() > 0);
            s = json("GET", "/api/v1/status");
            assertEquals(1, s.getInt("rtspClients"));
            long sent = s.getLong("rtspSentVideoFrames");
            // The status is a snapshot, so its sent count is positive and no higher than the
            // streamer's current count.
            assertTrue(sent > 0 && sent <= stream.getSentVideoFrames());
            assertEquals(stream.getDroppedVideoFrames(), s.getLong("rtspDroppedVideoFrames"));
        }
        assertEquals(74, s.getInt("batteryLevel"));
        assertTrue(s.getBoolean("batteryCharging"));
    }

    @Test
    public void pauseAndResumeDriveTheRecorder() throws Exception {
        // Resume replies at once and the stored flag follows. After 2.1 s of looper time the
        // streamer is recording and the latest broadcast carries active=true.
        assertEquals("{\"recordingEnabled\":true}", call("POST", "/api/v1/recording/resume").text());
        Rig.waitFor(() -> Rig.prefs().isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(camera().isRecording());
        assertTrue(lastBroadcast().getBooleanExtra("active", false));
        JSONObject s = json("GET", "/api/v1/status");
        assertTrue(s.getBoolean("recordingEnabled") && s.getBoolean("activelyRecording"));

        // Pause moves the recorder to PAUSED and broadcasts recording=false; a later resume moves
        // it to RESUMED.
        assertEquals("{\"recordingEnabled\":false}", call("POST", "/api/v1/recording/pause").text());
        Rig.waitFor(() -> camera().getRecordStatus() == RecordController.Status.PAUSED);
        assertFalse(Rig.prefs().isRecording());
        assertFalse(lastBroadcast().getBooleanExtra("recording", true));

        call("POST", "/api/v1/recording/resume");
        Rig.waitFor(() -> camera().getRecordStatus() == RecordController.Status.RESUMED);
        assertTrue(lastBroadcast().getBooleanExtra("recording", false) && service.recording);
    }

    @Test
    public void cameraRoutesSwitchTheLens() throws Exception {
        // Each lens route replies with the new state; the streamer, the stored preference and the
        // status then follow.
        assertEquals("{\"frontCamera\":true}", call("POST", "/api/v1/camera/front").text());
        Rig.waitFor(() -> camera().isFrontCamera());
        assertTrue(Rig.prefs().isFrontCamera());
        assertTrue(json("GET", "/api/v1/status").getBoolean("frontCamera"));

        assertEquals("{\"frontCamera\":false}", call("POST", "/api/v1/camera/rear").text());
        Rig.waitFor(() -> !camera().isFrontCamera());
        assertFalse(Rig.prefs().isFrontCamera());
    }

    @Test
    public void recordingsListsFinishedFilesNewestFirst() throws Exception {
        // Only finished .mp4 files of at least 131072 bytes are listed. The .pending.mp4 file, the
        // 131071-byte file and the .txt file are left out, and the rest come newest first.
        file("2024/01/02/old.mp4", 200_000, 1_000_000L);
        file("2024/01/03/new.mp4", 131072, 3_000_000L);
        file("2024/01/03/live.pending.mp4", 200_000, 4_000_000L);
        file("2024/01/03/short.mp4", 131071, 5_000_000L);
        file("2024/01/03/notes.txt", 200_000, 6_000_000L);
        JSONArray list = json("GET", "/api/v1/recordings").getJSONArray("recordings");
        assertEquals(2, list.length());
        assertEquals("2024/01/03/new.mp4", list.getJSONObject(0).getString("path"));
        assertEquals(131072, list.getJSONObject(0).getLong("size"));
        // modifiedAt is the file's modification time in milliseconds, unchanged.
        assertEquals(3_000_000L, list.getJSONObject(0).getLong("modifiedAt"));
        assertEquals("2024/01/02/old.mp4", list.getJSONObject(1).getString("path"));
    }

    @Test
    public void fileServesWholeAndRanges() throws Exception {
        File video = file("2024/01/02/a.mp4", 200, 1_000L);
        Rig.Reply whole = call("GET", "/api/v1/recordings/file?path=2024/01/02/a.mp4");
        // A plain request returns the whole file with 200 and Accept-Ranges: bytes.
        assertEquals(200, whole.code);
        assertEquals("bytes", whole.connection.getHeaderField("Accept-Ranges"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), whole.bytes);

        // Ranges are inclusive: bytes=10-19 is ten bytes with Content-Range "bytes 10-19/200". An
        // open end, as in bytes=190-, runs to byte 199.
        Rig.Reply part = Rig.http("GET", "/api/v1/recordings/file?path=2024/01/02/a.mp4", Rig.PIN, "bytes=10-19");
        assertEquals(206, part.code);
        assertEquals("bytes 10-19/200", part.connection.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(whole.bytes, 10, 20), part.bytes);

        Rig.Reply tail = Rig.http("GET", "/api/v1/recordings/file?path=2024/01/02/a.mp4", Rig.PIN, "bytes=190-");
        assertEquals(206, tail.code);
        assertEquals("bytes 190-199/200", tail.connection.getHeaderField("Content-Range"));
        assertEquals(10, tail.bytes.length);
    }

    @Test
    public void badRangesAreRejected() throws Exception {
        file("a.mp4", 200, 1_000L);
        // A non-numeric start, the suffix form, a start at the size (200) and an end before the
        // start all give 400 invalid_range.
        for (String range : new String[] {"bytes=x-9", "bytes=-50", "bytes=200-", "bytes=20-10"}) {
            assertError(Rig.http("GET", "/api/v1/recordings/file?path=a.mp4", Rig.PIN, range), 400, "invalid_range");
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File video = file("2024/01/02/a.mp4", 200, 1_000L);
        // Delete replies {"deleted":true} and the file is gone from disk.
        assertEquals("{\"deleted\":true}", json("DELETE", "/api/v1/recordings/file?path=2024/01/02/a.mp4").toString());
        assertFalse(video.exists());
    }

    @Test
    public void filePathErrors() throws Exception {
        // The file sits next to the recordings root, not inside it.
        File outside = new File(root.getParentFile(), "outside.mp4");
        Files.write(outside.toPath(), new byte[10]);
        file("notes.txt", 10, 1_000L);
        // No path gives 400 missing_path. Non-mp4 files, missing files and a ../ path leading
        // outside the root all give 404 recording_not_found, and the outside file survives the
        // delete.
        assertError(call("GET", "/api/v1/recordings/file"), 400, "missing_path");
        assertError(call("GET", "/api/v1/recordings/file?path=notes.txt"), 404, "recording_not_found");
        assertError(call("GET", "/api/v1/recordings/file?path=gone.mp4"), 404, "recording_not_found");
        assertError(call("DELETE", "/api/v1/recordings/file?path=../outside.mp4"), 404, "recording_not_found");
        assertTrue(outside.exists());
    }

    @Test
    public void otherRoutesAreNotFound() throws Exception {
        // Unknown API paths, and a known path with the wrong method, give 404 not_found once the
        // PIN is accepted.
        assertError(call("GET", "/api/v1/nowhere"), 404, "not_found");
        assertError(call("POST", "/api/v1/status"), 404, "not_found");
    }
}
