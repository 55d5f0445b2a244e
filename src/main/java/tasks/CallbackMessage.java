/*
 * Runs one deferred callback chosen by kind. It either hands an OpenGlView to a CameraService's
 * cameraController or completes an ApiClient.DownloadCallback with a File or an IOException. The
 * target and value must match the kind, because run casts them without checking.
 */
package tasks;

import java.io.File;
import java.io.IOException;

import com.pedro.library.view.OpenGlView;

import net.evsara.dradetix.camera.CameraService;
import net.evsara.dradetix.manager.ApiClient;

/** A message posted to a looper. */
public final class CallbackMessage implements Runnable {
    // 12: hand a preview view to the camera service, 15: download done, 16: download failed
    public final int kind;
    public final Object target;
    public final Object value;

    public CallbackMessage(Object target, Object value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 12:
                ((CameraService) this.target).cameraController.setPreviewView((OpenGlView) this.value);
                return;
            case 15:
                ((ApiClient.DownloadCallback) this.target).onSuccess((File) this.value);
                return;
            // Every kind other than 12 and 15 ends up here, so in that case value must be an
            // IOException.
            default:
                ((ApiClient.DownloadCallback) this.target).onError((IOException) this.value);
                return;
        }
    }
}
