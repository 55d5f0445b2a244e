package app.dradetix.service;

import com.pedro.library.base.Camera2Base;

import net.evsara.dradetix.camera.CameraRecorder;
import net.evsara.dradetix.camera.CameraService;

/**
 * mode 0 detaches the preview, 1 starts recording, and any other value stops recording.
 */
public final class CameraServiceTask implements Runnable {

    public final int mode;
    public final CameraService service;

    public CameraServiceTask(CameraService cameraService, int mode) {
        this.mode = mode;
        this.service = cameraService;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        CameraService cameraService = this.service;
        switch (mode) {
            case 0:
                CameraRecorder cameraController = cameraService.cameraController;
                // Clear the view and cancel any queued start-preview task, so a pending retry
                // cannot reattach the old surface.
                cameraController.previewView = null;
                cameraController.mainHandler.removeCallbacks(cameraController.startPreviewTask);
                Camera2Base camera2Base = cameraController.streamer;
                if (camera2Base != null) {
                    try {
                        // Passing a Context instead of a view keeps the camera running without a
                        // preview surface. Failures here are swallowed.
                        camera2Base.replaceView(cameraController.context);
                        return;
                    } catch (RuntimeException unused) {
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                // The flag is persisted before the camera change, and state is broadcast only
                // after it.
                cameraService.preferences.setRecording(true);
                cameraService.cameraController.startCamera(true);
                cameraService.broadcastState();
                return;
            default:
                cameraService.preferences.setRecording(false);
                cameraService.cameraController.applyRecordState(false);
                cameraService.broadcastState();
                return;
        }
    }
}
