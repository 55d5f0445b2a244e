/*
 * Shows LiveRecorder's messages as toasts on the playback screen, short ones for status and long
 * ones for errors.
 */
package net.evsara.dradetix.manager;

import android.widget.Toast;

/** Shows LiveRecorder's messages to the user. */
public final class LiveRecorderListener {
    public final PlaybackActivity activity;

    public LiveRecorderListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    public void onStatus(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public void onError(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
