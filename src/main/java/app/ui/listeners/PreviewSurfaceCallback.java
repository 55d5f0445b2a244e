/*
 * Ties the camera service to the preview surface's lifecycle. When the surface is created, the
 * service starts only if camera permissions are granted and the stored mode is 2. When the surface
 * is destroyed, CameraService releases the activity's preview view. Size and format changes are
 * ignored.
 */
package app.ui.listeners;

import android.view.SurfaceHolder;

import net.evsara.dradetix.MainActivity;
import net.evsara.dradetix.camera.CameraService;

// Starts/releases the camera service with the preview surface lifecycle.
public final class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    public final MainActivity activity;

    public PreviewSurfaceCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        if (activity.hasCameraPermissions()
                && activity.settings.getMode() == 2) {
            activity.startCameraService();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // The preview view may be null, and releasePreview is only called with a view that exists.
        if (activity.previewView != null) {
            CameraService.releasePreview(activity.previewView);
        }
    }
}
