/*
 * Background task that sends one GET request to the camera API, for either the status or the
 * recordings list depending on kind. It passes host, port, PIN and callback straight to
 * ApiClient.request.
 */
package app.ui.actions;

import net.evsara.dradetix.manager.ApiClient;

public final class FetchCameraRunnable implements Runnable {
    // 0: fetch status, otherwise: fetch recordings
    public final int kind;
    public final ApiClient client;
    public final ApiClient.ResponseCallback callback;
    public final int port;
    public final String pin;
    public final String host;

    /**
     * The selector comes last in the argument list, although it is the first field. Any value
     * other than 0 fetches the recordings list.
     */
    public FetchCameraRunnable(ApiClient apiClient, String str, int i, String str2, ApiClient.ResponseCallback responseCallback, int i2) {
        this.kind = i2;
        this.client = apiClient;
        this.host = str;
        this.port = i;
        this.pin = str2;
        this.callback = responseCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.client.request(this.host, this.port, this.pin, "GET", "/api/v1/status", this.callback);
                return;
            default:
                this.client.request(this.host, this.port, this.pin, "GET", "/api/v1/recordings", this.callback);
                return;
        }
    }
}
