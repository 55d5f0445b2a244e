/*
 * Applies a front or rear lens choice on whichever thread runs it: it saves the choice in the
 * service's preferences, sets it on the camera controller, then broadcasts the service state.
 */
package tasks;

import net.evsara.dradetix.camera.CameraService;

/** Switches the camera service to the front or rear lens. */
public final class CameraSwitchTask implements Runnable {
    // Always 1 (posted by ApiServer)
    public final int kind;
    public final CameraService service;
    public final boolean front;

    public CameraSwitchTask(CameraService service, boolean front, int kind) {
        this.service = service;
        this.front = front;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Stored first so a later camera start uses the same lens.
        service.preferences.setFrontCamera(front);
        service.cameraController.setFrontCamera(front);
        // The broadcast comes last, so listeners see the lens already switched.
        service.broadcastState();
    }
}
