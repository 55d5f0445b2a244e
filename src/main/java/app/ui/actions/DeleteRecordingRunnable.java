/*
 * Background task that sends a DELETE request for one recording to the camera's HTTP API. The
 * recording path is URL-encoded as UTF-8 into the query string. Host, port, PIN and callback are
 * passed straight to ApiClient.request.
 */
package app.ui.actions;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.evsara.dradetix.manager.ApiClient;

public final class DeleteRecordingRunnable implements Runnable {
    public final ApiClient client;
    public final ApiClient.ResponseCallback callback;
    public final String host;
    public final String path;
    public final String pin;
    public final int port;

    public DeleteRecordingRunnable(ApiClient apiClient, String str, int i, String str2, String str3, ApiClient.ResponseCallback responseCallback) {
        this.client = apiClient;
        this.host = str;
        this.port = i;
        this.pin = str2;
        this.path = str3;
        this.callback = responseCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ApiClient apiClient = this.client;
        String str = this.host;
        int i = this.port;
        String str2 = this.pin;
        String str3 = this.path;
        ApiClient.ResponseCallback responseCallback = this.callback;
        Objects.requireNonNull(apiClient);
        try {
            // An IOException from this line is not rethrown. It is posted to the client's handler
            // as a ReportFailureRunnable of kind 1, so the callback's onError runs there with the
            // delete-failure prefix.
            apiClient.request(str, i, str2, "DELETE", "/api/v1/recordings/file?path=" + URLEncoder.encode(str3, StandardCharsets.UTF_8.name()), responseCallback);
        } catch (IOException e) {
            apiClient.handler.post(new ReportFailureRunnable(responseCallback, e, 1));
        }
    }
}
