/*
 * Click handler for one entry in the recordings list; kind chooses the action. Kind 0 opens the
 * recording in RecordingPlaybackActivity, and any other kind asks for confirmation before deleting
 * it. Both actions take the camera host, API port and PIN from RecordingsActivity. The path given
 * at construction identifies the recording.
 */
package app.ui.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.Objects;

import net.evsara.dradetix.R;
import net.evsara.dradetix.manager.RecordingPlaybackActivity;
import net.evsara.dradetix.manager.RecordingsActivity;
import app.ui.listeners.DialogChoiceListener;

public final class RecordingItemClickListener implements View.OnClickListener {
    // 0: play recording, otherwise: confirm deletion
    public final int kind;
    public final RecordingsActivity activity;
    public final String path;

    public RecordingItemClickListener(RecordingsActivity recordingsActivity, String str, int i) {
        this.kind = i;
        this.activity = recordingsActivity;
        this.path = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                RecordingsActivity recordingsActivity = this.activity;
                String str = this.path;
                Objects.requireNonNull(recordingsActivity);
                // The path travels as the recording_path extra. The connection settings use the
                // same extra keys the live playback screen uses when it opens the recordings list.
                recordingsActivity.startActivity(new Intent(recordingsActivity, RecordingPlaybackActivity.class).putExtra("camera_host", recordingsActivity.cameraHost).putExtra("camera_api_port", recordingsActivity.cameraApiPort).putExtra("camera_pin", recordingsActivity.cameraPin).putExtra("recording_path", str));
                return;
            default:
                RecordingsActivity recordingsActivity2 = this.activity;
                String str2 = this.path;
                Objects.requireNonNull(recordingsActivity2);
                // The dialog message shows only the file name that fileName derives from the path.
                // Cancel just closes the dialog. Only the delete button goes on, through
                // DialogChoiceListener of kind 1, which receives the full path.
                new AlertDialog.Builder(recordingsActivity2).setTitle(R.string.delete_recording_title).setMessage(recordingsActivity2.getString(R.string.delete_recording_message, new Object[]{recordingsActivity2.fileName(str2)})).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).setPositiveButton(R.string.delete, new DialogChoiceListener(recordingsActivity2, str2, 1)).show();
                return;
        }
    }
}
