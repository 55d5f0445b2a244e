/*
 * Background task that sends one POST request to the camera API. Kind and the enabled flag
 * together choose the endpoint: front or rear camera, or resume or pause recording. Host, port,
 * PIN and callback go straight to ApiClient.request.
 */
package app.ui.actions;

import net.evsara.dradetix.manager.ApiClient;

public final class PostCameraCommandRunnable implements Runnable {
    // 0: switch camera, otherwise: pause or resume recording
    public final int kind;
    public final ApiClient client;
    public final ApiClient.ResponseCallback callback;
    public final String host;
    public final String pin;
    public final int port;
    public final boolean enabled;

    public PostCameraCommandRunnable(ApiClient apiClient, String str, int i, String str2, boolean z, ApiClient.ResponseCallback responseCallback, int i2) {
        this.kind = i2;
        this.client = apiClient;
        this.host = str;
        this.port = i;
        this.pin = str2;
        this.enabled = z;
        this.callback = responseCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // enabled true selects the front camera, false the rear.
                this.client.request(this.host, this.port, this.pin, "POST", this.enabled ? "/api/v1/camera/front" : "/api/v1/camera/rear", this.callback);
                return;
            default:
                // enabled true resumes recording, false pauses it.
                this.client.request(this.host, this.port, this.pin, "POST", this.enabled ? "/api/v1/recording/resume" : "/api/v1/recording/pause", this.callback);
                return;
        }
    }
}
