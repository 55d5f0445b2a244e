/*
 * Reads the status JSON the live view polls for and pushes battery, recording and lens state into
 * PlaybackActivity. Missing fields fall back to the opt defaults (battery -1, flags false). A body
 * that is not JSON goes through onError, which changes only the status text.
 */
package net.evsara.dradetix.manager;

import org.json.JSONException;
import org.json.JSONObject;

import net.evsara.dradetix.R;

import app.ui.listeners.DradeTixHelper;

/** Applies the camera's /api/v1/status answer to the live view's badge, switch and lens label. */
public final class CameraStatusCallback implements ApiClient.ResponseCallback {
    public final PlaybackActivity activity;

    public CameraStatusCallback(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String body) {
        try {
            JSONObject status = new JSONObject(body);
            // A missing battery level arrives as -1.
            PlaybackActivity.updateBatteryLevel(activity,
                    status.optInt("batteryLevel", -1), status.optBoolean("batteryCharging"));
            // A JSON null error passes a real null here; optString alone would give the text
            // "null".
            activity.updateRecordingState(status.optBoolean("recordingEnabled"),
                    status.optBoolean("activelyRecording"),
                    status.isNull("error") ? null : status.optString("error"));
            // rearCamera names the lens the button switches to (kind 3 asks for the front lens
            // when it is false), so it is true while the front lens is in use.
            activity.rearCamera = status.optBoolean("frontCamera");
            activity.updateSwitchLensLabel();
        } catch (JSONException e) {
            onError(e.getMessage());
        }
    }

    @Override
    public void onError(String error) {
        // Only the text: the switch keeps its state until a poll succeeds.
        activity.recordingStateText.setText(activity.getString(R.string.camera_recording_state_error,
                DradeTixHelper.errorMessage(activity, error)));
    }
}
