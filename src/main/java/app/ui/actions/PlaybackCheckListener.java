/*
 * Reacts to the recording switch on the playback screen by asking the camera to resume or pause
 * recording. While the activity's suppressSwitchListener flag is set, a change to the switch sends
 * nothing. Without a known host and PIN it shows a toast and stops. Otherwise it updates the
 * on-screen state first and then queues the request on the client's executor, with a
 * PlaybackStatusCallback receiving the result.
 */
package app.ui.actions;

import android.widget.CompoundButton;
import android.widget.Toast;

import net.evsara.dradetix.R;
import net.evsara.dradetix.manager.ApiClient;
import net.evsara.dradetix.manager.PlaybackActivity;
import net.evsara.dradetix.manager.PlaybackStatusCallback;

public final class PlaybackCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final PlaybackActivity activity;

    public PlaybackCheckListener(PlaybackActivity playbackActivity) {
        this.activity = playbackActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        PlaybackActivity playbackActivity = this.activity;
        if (playbackActivity.suppressSwitchListener) {
            return;
        }
        String str = playbackActivity.cameraHost;
        if (str == null || playbackActivity.cameraPin == null) {
            Toast.makeText(playbackActivity, R.string.missing_camera_control, Toast.LENGTH_LONG).show();
            return;
        }
        // The screen shows the requested state before the request is even queued. Any correction
        // after a failed request is left to PlaybackStatusCallback.
        playbackActivity.updateRecordingState(z, false, null);
        ApiClient apiClient = playbackActivity.cameraClient;
        // Kind 1 maps checked to the resume endpoint and unchecked to the pause endpoint.
        apiClient.executor.execute(new PostCameraCommandRunnable(apiClient, str, playbackActivity.cameraApiPort, playbackActivity.cameraPin, z, new PlaybackStatusCallback(playbackActivity), 1));
    }
}
