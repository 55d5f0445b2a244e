/*
 * Smoke test that starts each of five activities under Robolectric and checks that each builds a
 * content view. All of them share one Intent carrying camera connection, PIN and recording path
 * extras.
 */
package net.evsara.dradetix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import net.evsara.dradetix.manager.PlaybackActivity;
import net.evsara.dradetix.manager.RecordingPlaybackActivity;
import net.evsara.dradetix.manager.RecordingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    @Test
    public void everyActivityBuildsItsContent() {
        Intent extras = new Intent().putExtra("camera_host", "127.0.0.1").putExtra("camera_api_port", 8080)
                .putExtra("camera_rtsp_port", 8554).putExtra("camera_rtsp_path", "/").putExtra("camera_pin", "1234")
                .putExtra("camera_name", "Test camera").putExtra("recording_path", "2024/01/01/10-00-00.mp4");
        // The activities run one at a time. Each is paused, stopped and destroyed before the next
        // is built.
        for (Class<? extends Activity> type : java.util.List.of(MainActivity.class, SettingsActivity.class,
                PlaybackActivity.class, RecordingsActivity.class, RecordingPlaybackActivity.class)) {
            // setup drives the activity through create, start and resume, so its views exist
            // before the check.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, extras).setup();
            Rig.run(300);
            ViewGroup content = controller.get().findViewById(android.R.id.content);
            // The simple class name is the failure message, so a failure names the activity whose
            // android.R.id.content stayed empty.
            assertTrue(type.getSimpleName(), content.getChildCount() > 0);
            controller.pause().stop().destroy();
        }
    }
}
