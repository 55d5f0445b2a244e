/*
 * Reports a delete request's result on RecordingsActivity. Success toasts and fetches the list
 * again so the removed row disappears. Failure toasts the mapped error and leaves the list as it
 * is.
 */
package net.evsara.dradetix.manager;

import android.widget.Toast;

import net.evsara.dradetix.R;

import app.ui.listeners.DradeTixHelper;

/** Answer to a confirmed delete: success reloads the list. */
public final class DeleteRecordingCallback implements ApiClient.ResponseCallback {
    public final RecordingsActivity activity;

    public DeleteRecordingCallback(RecordingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String body) {
        Toast.makeText(activity, R.string.recording_deleted, Toast.LENGTH_SHORT).show();
        activity.loadRecordings();
    }

    @Override
    public void onError(String error) {
        Toast.makeText(activity, DradeTixHelper.errorMessage(activity, error), Toast.LENGTH_LONG).show();
    }
}
