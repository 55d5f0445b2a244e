/*
 * Handles the lens button's answer. Success records which lens the camera now uses and relabels
 * the button. Failure only toasts, so rearCamera and the label keep their previous values.
 */
package net.evsara.dradetix.manager;

import android.widget.Toast;

import app.ui.listeners.DradeTixHelper;

/** Answer to the lens button's request; front is the lens that was asked for. */
public final class PlaybackToggleCallback implements ApiClient.ResponseCallback {
    public final PlaybackActivity activity;
    public final boolean front;

    public PlaybackToggleCallback(PlaybackActivity activity, boolean front) {
        this.activity = activity;
        this.front = front;
    }

    @Override
    public void onSuccess(String body) {
        // The next press switches to the other lens (see CameraStatusCallback).
        activity.rearCamera = front;
        activity.updateSwitchLensLabel();
    }

    @Override
    public void onError(String error) {
        Toast.makeText(activity, DradeTixHelper.errorMessage(activity, error), Toast.LENGTH_LONG).show();
    }
}
