/*
 * Ends one recording download for RecordingsActivity. Both outcomes first re-enable the row's
 * button and restore its label, then toast either the saved path or the mapped error.
 */
package net.evsara.dradetix.manager;

import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.evsara.dradetix.R;

import app.ui.listeners.DradeTixHelper;

/** Answer to a recording's download; gives back the button DialogButtonClickListener disabled. */
public final class DownloadListener implements ApiClient.DownloadCallback {
    public final RecordingsActivity activity;
    public final Button button;

    public DownloadListener(RecordingsActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onSuccess(File file) {
        restoreButton();
        Toast.makeText(activity, activity.getString(R.string.download_saved, file.getAbsolutePath()),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(IOException error) {
        restoreButton();
        // The exception message is treated as an error code, so text without a known code prefix
        // shows as unknown with the message in parentheses.
        Toast.makeText(activity, DradeTixHelper.errorMessage(activity, error.getMessage()), Toast.LENGTH_LONG).show();
    }

    private void restoreButton() {
        button.setEnabled(true);
        button.setText(R.string.download);
    }
}
