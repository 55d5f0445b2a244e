/*
 * Handles a button click in one of two ways, chosen by the action code. With code 0 it checks a
 * PIN typed into a dialog, stores its SHA-256 hex under pin_hash and rebuilds the main screen.
 * With any other code it downloads a recording from the camera into a local folder, picks a file
 * name that is not yet taken, and disables the button before handing it to a DownloadListener. The
 * target and input fields change meaning with the code: for 0 they are the dialog and the PIN
 * field, otherwise the button and the remote path.
 */
package app.ui.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import net.evsara.dradetix.MainActivity;
import net.evsara.dradetix.R;
import net.evsara.dradetix.manager.DownloadListener;
import net.evsara.dradetix.manager.RecordingsActivity;

public final class DialogButtonClickListener implements View.OnClickListener {
    public final int action;
    public final Activity activity;
    public final Object target;
    public final Object input;

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity mainActivity = (MainActivity) activity;
                EditText editText = (EditText) input;
                AlertDialog alertDialog = (AlertDialog) target;
                String pin = editText.getText().toString();
                // The whole text must be 4 to 8 digits, so "123" or "12a4" sets the field error
                // and "1234" is accepted; the dialog only closes through the dismiss call below.
                if (!pin.matches("\\d{4,8}")) {
                    editText.setError(mainActivity.getString(R.string.pin_error));
                    return;
                } else {
                    // Only the hash is written, under the same key that the settings reset in
                    // ActionClickListener removes.
                    mainActivity.settings.prefs.edit().putString("pin_hash", AppPreferences.sha256Hex(pin)).apply();
                    alertDialog.dismiss();
                    mainActivity.buildUi();
                    return;
                }
            default:
                RecordingsActivity recordingsActivity = (RecordingsActivity) activity;
                String path = (String) input;
                Button button = (Button) target;
                File externalFilesDir = recordingsActivity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                // If getExternalFilesDir returns null, for example when shared storage is
                // unavailable, a downloads folder under internal files is used instead.
                if (externalFilesDir == null) {
                    externalFilesDir = new File(recordingsActivity.getFilesDir(), "downloads");
                }
                File downloadDir = new File(externalFilesDir, "DradeTixDownloads");
                String fileName = recordingsActivity.fileName(path);
                File destination = new File(downloadDir, fileName);
                if (destination.exists()) {
                    // Append _1, _2, ... before the extension until the name is free.
                    int dotIndex = fileName.lastIndexOf('.');
                    // If "clip.mp4" exists, the loop tries "clip_1.mp4", then "clip_2.mp4" and so
                    // on. A dot at index 0 does not count as an extension, so ".mp4" becomes
                    // ".mp4_1".
                    String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
                    String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";
                    int copyNumber = 1;
                    while (true) {
                        destination = new File(downloadDir, baseName + '_' + copyNumber + extension);
                        if (!destination.exists()) {
                            break;
                        } else {
                            copyNumber++;
                        }
                    }
                }
                // The button is disabled and relabelled before the download call and then passed,
                // together with the activity, to the DownloadListener.
                button.setEnabled(false);
                button.setText(R.string.downloading);
                recordingsActivity.apiClient.download(recordingsActivity.cameraHost, recordingsActivity.cameraApiPort, recordingsActivity.cameraPin, path, destination, new DownloadListener(recordingsActivity, button));
                return;
        }
    }

    public DialogButtonClickListener(Activity activity, Object input, Object target, int action) {
        this.action = action;
        this.activity = activity;
        this.input = input;
        this.target = target;
    }
}
