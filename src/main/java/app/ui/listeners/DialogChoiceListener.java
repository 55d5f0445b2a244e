/*
 * Dialog click listener that branches on action. Action 0 treats the activity as a
 * SettingsActivity and the payload as a String[] of language codes. Every other value treats them
 * as a RecordingsActivity and a recording id. If the types passed do not match, the casts throw
 * ClassCastException.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import net.evsara.dradetix.R;
import net.evsara.dradetix.SettingsActivity;
import net.evsara.dradetix.manager.DeleteRecordingCallback;
import net.evsara.dradetix.manager.RecordingsActivity;

import app.ui.actions.DeleteRecordingRunnable;

// Language choice and the recordings dialog.
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Object payload;
    public final int action;

    public DialogChoiceListener(Activity activity, Object payload, int action) {
        this.activity = activity;
        this.payload = payload;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (action) {
            case 0: // language choice
                SettingsActivity settings = (SettingsActivity) activity;
                // which is the index of the tapped item, so the codes array must be in the same
                // order as the options list the dialog shows.
                String[] codes = (String[]) payload;
                settings.preferences.prefs.edit().putString("language", codes[which]).apply();
                Toast.makeText(settings, R.string.language_changed, Toast.LENGTH_SHORT).show();
                d.dismiss();
                // Called after the choice is saved and the dialog is dismissed, so the recreated
                // activity starts with the new language.
                settings.recreate();
                break;
            default: // recording id: run the task on the client's executor
                RecordingsActivity recordings = (RecordingsActivity) activity;
                String id = (String) payload;
                // The delete runs on the API client's executor, off the UI thread, using the
                // activity's host, port and PIN; the callback is built around the activity.
                recordings.apiClient.executor.execute(new DeleteRecordingRunnable(recordings.apiClient,
                        recordings.cameraHost, recordings.cameraApiPort, recordings.cameraPin, id,
                        new DeleteRecordingCallback(recordings)));
                break;
        }
    }
}
