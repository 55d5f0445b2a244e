/*
 * Checks local saving from the live screen. While saving is on, recording segments that finish on
 * the camera after the start are copied into DradeTixLive under the app's Movies folder; when the
 * target cannot be created, saving does not start. open always runs the full setup. Tests advance
 * the main looper by whole seconds to drive the periodic capture and use Rig waits so the copying
 * threads finish. tearDown assumes every test called open.
 */
package net.evsara.dradetix.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import app.ui.listeners.AppPreferences;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.evsara.dradetix.R;
import net.evsara.dradetix.Rig;
import net.evsara.dradetix.camera.CameraService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalSaveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    /**
     * The local save target; its existence and contents are what the tests check.
     */
    private final File liveDir = new File(movies, "DradeTixLive");
    private ServiceController<CameraService> camera;
    private ActivityController<PlaybackActivity> controller;
    private PlaybackActivity activity;

    private void open(boolean recording) {
        Rig.setUp(2, recording);
        camera = Rig.startCamera();
        controller = Robolectric.buildActivity(PlaybackActivity.class, new Intent(app, PlaybackActivity.class)
                .putExtra("camera_name", "cam").putExtra("camera_host", "127.0.0.1")
                .putExtra("camera_api_port", 8080).putExtra("camera_rtsp_port", 8554)
                .putExtra("camera_rtsp_path", "/").putExtra("camera_pin", Rig.PIN)
                .putExtra("camera_pin_hash", AppPreferences.sha256Hex(Rig.PIN))).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        camera.destroy();
    }

    /**
     * Walks the tree recursively, keeps only regular files and sorts them by path, so the lists
     * can be compared without depending on order. try-with-resources closes the directory stream.
     */
    private static List<File> files(File dir) throws Exception {
        try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
            return walk.map(java.nio.file.Path::toFile).filter(File::isFile).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Moves only the looper's fake clock; no real time passes.
     */
    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void savesFinishedSegmentsSinceTheStartUntilStopped() throws Exception {
        open(true);
        // This file is given a modification time 600 000 ms (10 minutes) in the past, before
        // saving starts, so it must never be copied.
        File old = new File(movies, "recordings/2024/01/01/old.mp4");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[200_000]);
        old.setLastModified(System.currentTimeMillis() - 600_000);
        activity.localSaveButton.performClick();
        // The recorder is kept here so its state can still be checked after saving is stopped.
        LiveRecorder recorder = activity.localRecorder;
        assertEquals(activity.getString(R.string.stop_saving), activity.localSaveButton.getText().toString());
        Rig.sleep(1100);
        // 65 seconds of looper time yield one copied segment, and 62 more yield a second.
        advance(65);
        Rig.waitFor(() -> recorder.segments.size() == 1);
        advance(62);
        Rig.waitFor(() -> recorder.segments.size() == 2);

        // Apart from the old file, the camera holds two finished segments and one whose name
        // contains ".pending"; the pending one is still being written and must not be copied.
        List<File> onCamera = files(new File(movies, "recordings"));
        onCamera.remove(old);
        assertEquals(3, onCamera.size());
        File pending = onCamera.stream().filter(f -> f.getName().contains(".pending")).findFirst().get();
        onCamera.remove(pending);
        List<File> saved = files(liveDir);
        assertEquals(2, saved.size());
        for (File file : onCamera) {
            File copy = new File(liveDir, file.getName());
            assertTrue(copy + " missing", saved.contains(copy));
            // Each finished segment must exceed 131072 bytes and appear in DradeTixLive under the
            // same name with identical bytes.
            assertTrue(file.length() > 131072);
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
        }

        // A second click stops saving: the flag clears, the label returns, the toast ends with the
        // folder path, and captureTask is no longer queued on the handler.
        activity.localSaveButton.performClick();
        assertFalse(recorder.recording);
        assertEquals(activity.getString(R.string.local_save), activity.localSaveButton.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(liveDir.getAbsolutePath()));
        assertFalse(activity.handler.hasCallbacks(recorder.captureTask));
    }

    @Test
    public void unwritableFolderReportsAndDoesNotStart() throws Exception {
        open(false);
        // A regular file placed at the folder's path makes creating the directory impossible.
        Files.write(liveDir.toPath(), new byte[1]);
        activity.localSaveButton.performClick();
        assertFalse(activity.localRecorder.recording);
        // The failure is reported before anything is scheduled, so the label is unchanged and no
        // capture is queued.
        assertEquals(activity.getString(R.string.error_create_recording_dir_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.local_save), activity.localSaveButton.getText().toString());
        assertFalse(activity.handler.hasCallbacks(activity.localRecorder.captureTask));
    }
}
