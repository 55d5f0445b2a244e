/*
 * Handles the answer to the pause or resume request sent when the recording switch changes.
 * Success takes recordingEnabled from the body. Failure, including an unreadable body, toasts the
 * error, flips the switch back to its state before the tap and starts a status poll.
 */
package net.evsara.dradetix.manager;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.listeners.DradeTixHelper;

/** Answer to the recording switch's pause or resume request. */
public final class PlaybackStatusCallback implements ApiClient.ResponseCallback {
    public final PlaybackActivity activity;
    /** The state the switch asked for; the check listener has just set it. */
    public final boolean requested;

    public PlaybackStatusCallback(PlaybackActivity activity) {
        this.activity = activity;
        // Read in the constructor, so the callback must be built right after the switch changes
        // and before anything else sets it.
        this.requested = activity.recordSwitch.isChecked();
    }

    @Override
    public void onSuccess(String body) {
        try {
            // activelyRecording is passed as false until the next status poll says otherwise.
            activity.updateRecordingState(new JSONObject(body).getBoolean("recordingEnabled"), false, null);
        } catch (JSONException e) {
            onError(e.getMessage());
        }
    }

    @Override
    public void onError(String error) {
        String message = DradeTixHelper.errorMessage(activity, error);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        // The request failed, so the switch goes back to where it was; the poll then reports the
        // camera's own state.
        activity.updateRecordingState(!requested, false, message);
        PlaybackActivity.pollCameraStatus(activity);
    }
}
