/*
 * Exercises the recordings list against the in-process camera: order, downloads with numbered
 * duplicate names, confirmed delete, playback, and a 404 for a file removed after the list loaded.
 * setUp writes two recordings of seeded random bytes with different ages. It then opens the live
 * screen only to click its Recordings button and capture the intent that button starts.
 * RecordingsActivity is built from that intent, so it gets the same extras. Views are found by
 * walking the whole tree and matching exact text, and rows are addressed by index in display
 * order.
 */
package net.evsara.dradetix.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.common.Player;

import app.ui.listeners.DradeTixHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.evsara.dradetix.R;
import net.evsara.dradetix.Rig;
import net.evsara.dradetix.camera.CameraService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    private final File downloads = new File(movies, "DradeTixDownloads");
    private ServiceController<CameraService> camera;
    private ActivityController<RecordingsActivity> controller;
    private RecordingsActivity activity;
    private File newer;
    private File older;

    /**
     * Seeding Random with the size makes each file's bytes repeatable and different between the
     * two sizes. The modification time is set back by age milliseconds, and the files go under
     * recordings/2024/05/01.
     */
    private File recording(String name, int size, long age) throws Exception {
        File file = new File(movies, "recordings/2024/05/01/" + name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        Rig.setUp(2, false);
        camera = Rig.startCamera();
        // a.mp4 is 60 s old and b.mp4 is 120 s old, so a.mp4 is the newer one and should be listed
        // first.
        newer = recording("a.mp4", 150_000, 60_000);
        older = recording("b.mp4", 200_000, 120_000);
        ActivityController<PlaybackActivity> live = Robolectric.buildActivity(PlaybackActivity.class,
                new Intent(app, PlaybackActivity.class).putExtra("camera_name", "cam")
                        .putExtra("camera_host", "127.0.0.1").putExtra("camera_pin", Rig.PIN)).setup();
        // The live screen is used only to obtain the intent its Recordings button starts, and it
        // is torn down before the list opens.
        button(live.get().getWindow().getDecorView(), live.get().getString(R.string.recordings), 0).performClick();
        Intent intent = shadowOf(live.get()).getNextStartedActivity();
        live.pause().stop().destroy();
        controller = Robolectric.buildActivity(RecordingsActivity.class, intent).setup();
        activity = controller.get();
        // The list loads from the camera asynchronously, so the wait ends once both .mp4 rows
        // exist.
        Rig.waitFor(() -> names().size() == 2);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        camera.destroy();
    }

    /**
     * Depth-first, with each parent before its children and the root included, so the results
     * follow on-screen tree order.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<TextView> texts(View root, String text) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        List<TextView> found = new ArrayList<>();
        for (View view : all) {
            // A null text matches every TextView; otherwise the whole text must match exactly.
            // Buttons are TextViews, so they are found too.
            if (view instanceof TextView && (text == null || text.equals(((TextView) view).getText().toString()))) {
                found.add((TextView) view);
            }
        }
        return found;
    }

    private static Button button(View root, String text, int index) {
        // The cast fails if the matched view is a TextView but not a Button.
        return (Button) texts(root, text).get(index);
    }

    private Button button(int text, int row) {
        return button(activity.getWindow().getDecorView(), activity.getString(text), row);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (TextView view : texts(activity.getWindow().getDecorView(), null)) {
            String text = view.getText().toString();
            // Row labels are the file names, so texts ending in .mp4 give the listed recordings in
            // display order.
            if (text.endsWith(".mp4")) {
                names.add(text);
            }
        }
        return names;
    }

    /**
     * While the download runs, the button must be disabled and read downloading; the helper waits
     * for it to be enabled again and checks the label is back.
     */
    private Button download(int row) {
        Button button = button(R.string.download, row);
        button.performClick();
        assertFalse(button.isEnabled());
        assertEquals(activity.getString(R.string.downloading), button.getText().toString());
        Rig.waitFor(button::isEnabled);
        assertEquals(activity.getString(R.string.download), button.getText().toString());
        return button;
    }

    @Test
    public void listShowsBothNewestFirst() {
        assertEquals(List.of("a.mp4", "b.mp4"), names());
        assertEquals(2, texts(activity.getWindow().getDecorView(), activity.getString(R.string.play)).size());
    }

    @Test
    public void downloadSavesTheFileAndNumbersASecondCopy() throws Exception {
        // Row 1 is b.mp4. The first download saves b.mp4, and the second, finding that name taken,
        // saves b_1.mp4; both copies must match the original bytes.
        for (String name : new String[] {"b.mp4", "b_1.mp4"}) {
            download(1);
            File saved = new File(downloads, name);
            assertEquals(activity.getString(R.string.download_saved, saved.getAbsolutePath()),
                    ShadowToast.getTextOfLatestToast());
            assertArrayEquals(Files.readAllBytes(older.toPath()), Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void deleteAfterConfirmingRemovesIt() {
        // The delete button only opens a confirmation dialog, so the file still exists until the
        // positive button is pressed.
        button(R.string.delete, 0).performClick();
        assertTrue(newer.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Rig.waitFor(() -> names().size() == 1);
        assertFalse(newer.exists());
        assertEquals(List.of("b.mp4"), names());
        assertEquals(activity.getString(R.string.recording_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playReachesReady() {
        button(R.string.play, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the path relative to the recordings folder, not the absolute
        // file.
        assertEquals("2024/05/01/a.mp4", intent.getStringExtra("recording_path"));
        ActivityController<RecordingPlaybackActivity> play =
                Robolectric.buildActivity(RecordingPlaybackActivity.class, intent).setup();
        // Playback is considered working once the player reaches READY, and the status text is
        // then hidden.
        Rig.waitFor(() -> play.get().player.getPlaybackState() == Player.STATE_READY);
        assertEquals(View.GONE, play.get().statusText.getVisibility());
        play.pause().stop().destroy();
    }

    @Test
    public void downloadOfARecordingDeletedMeanwhileReports404() {
        // The file is removed from disk after the list has loaded, so the row is still shown but
        // the camera answers 404. The toast uses the same message DradeTixHelper builds for that
        // code, and no partial file is left in downloads.
        assertTrue(newer.delete());
        download(0);
        assertEquals(DradeTixHelper.errorMessage(activity, "CAMERA_HTTP_ERROR:404"), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloads, "a.mp4").exists());
    }
}
