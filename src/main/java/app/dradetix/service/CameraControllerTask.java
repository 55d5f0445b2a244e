package app.dradetix.service;

import android.os.Handler;
import android.view.SurfaceView;

import com.pedro.library.base.Camera2Base;
import com.pedro.library.base.recording.RecordController;

import net.evsara.dradetix.camera.CameraRecorder;
import net.evsara.dradetix.camera.CameraService;

/**
 * mode 0 attaches or retries the preview, 1 ends the current segment, and any other value (4 is
 * posted below) starts recording.
 */
public final class CameraControllerTask implements Runnable {

    public final int mode;
    public final CameraRecorder controller;

    public CameraControllerTask(CameraRecorder cameraRecorder, int mode) {
        this.mode = mode;
        controller = cameraRecorder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (controller.cameraStarted) {
                    Camera2Base camera = controller.streamer;
                    if (camera == null) break;
                    SurfaceView surfaceView = controller.previewView;
                    if (surfaceView == null) break;
                    // The surface is not ready yet, so the else branch retries in 300 ms.
                    if (surfaceView.getHolder().getSurface() != null
                            && controller.previewView.getHolder().getSurface().isValid()) {
                        // A camera started without a preview needs a full restart. pendingStart
                        // blocks re-entry and is reset in finally even if startCamera throws.
                        if (controller.noPreview && !controller.pendingStart) {
                            try {
                                controller.pendingStart = true;
                                // Read before releaseCamera, so the restart keeps the recording
                                // state.
                                boolean wasRecording = controller.recording;
                                controller.releaseCamera();
                                controller.startCamera(wasRecording);

                            } finally {
                                controller.pendingStart = false;
                            }
                        } else {
                            try {
                                controller.streamer.replaceView(controller.previewView);
                                // Recording is wanted but the camera is neither recording nor
                                // paused. Report not-recording and try startRecord again in 2 s.
                                if (!controller.recording || controller.streamer.isRecording() || controller.streamer.getRecordStatus() == RecordController.Status.PAUSED) {
                                    // Reports recording only when both the flag and the camera
                                    // agree.
                                    if (!controller.recording || !controller.streamer.isRecording())
                                        break;
                                    CameraService cameraService = (CameraService) controller.serviceCallback;
                                    cameraService.updateState(true, null);

                                    break;
                                } else {
                                    CameraService cameraService = (CameraService) controller.serviceCallback;
                                    cameraService.updateState(false, null);

                                    Handler handler = controller.mainHandler;
                                    handler.postDelayed(new CameraControllerTask(controller, 4), 2000L);
                                }
                            } catch (RuntimeException unused) {
                                // replaceView failed, so retry the preview in 500 ms.
                                Handler handler = controller.mainHandler;
                                CameraControllerTask startPreviewTask = controller.startPreviewTask;
                                handler.postDelayed(startPreviewTask, 500L);
                            }
                        }
                        break;
                    } else {
                        Handler handler = controller.mainHandler;
                        CameraControllerTask startPreviewTask = controller.startPreviewTask;
                        handler.postDelayed(startPreviewTask, 300L);
                        break;
                    }
                }
                break;
            case 1:
                Camera2Base camera = controller.streamer;
                if (camera != null && camera.isRecording() && controller.recording) {
                    // Set before stopRecord, so it is already true for anything stopRecord
                    // triggers.
                    controller.segmentPending = true;
                    camera.stopRecord();
                }
                break;
            default:
                controller.startRecord();
                break;
        }
    }
}
