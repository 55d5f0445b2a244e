/*
 * Turns an IOException into an error string for a ResponseCallback: a fixed prefix followed by the
 * exception message. Kind chooses the prefix, connect failure for 0 and delete failure otherwise.
 * DeleteRecordingRunnable posts this to the client's handler, so onError runs on that handler's
 * thread.
 */
package app.ui.actions;

import java.io.IOException;

import app.media.MediaHelper;
import net.evsara.dradetix.manager.ApiClient;

public final class ReportFailureRunnable implements Runnable {
    // 0: connect failure, otherwise: delete failure
    public final int kind;
    public final IOException error;
    public final ApiClient.ResponseCallback callback;

    public ReportFailureRunnable(ApiClient.ResponseCallback responseCallback, IOException iOException, int i) {
        this.kind = i;
        this.callback = responseCallback;
        this.error = iOException;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ApiClient.ResponseCallback responseCallback = this.callback;
                IOException iOException = this.error;
                // For example, an exception whose message is timeout produces
                // CAMERA_CONNECT_FAILED:timeout.
                responseCallback.onError(MediaHelper.newBuilder("CAMERA_CONNECT_FAILED:").append(iOException.getMessage()).toString());
                return;
            default:
                ApiClient.ResponseCallback responseCallback2 = this.callback;
                IOException iOException2 = this.error;
                responseCallback2.onError(MediaHelper.newBuilder("DELETE_FAILED:").append(iOException2.getMessage()).toString());
                return;
        }
    }
}
