/*
 * Handles the main screen's buttons, with one listener class whose behaviour is fixed by the
 * integer action it is built with. Some cases save a setting through activity.settings and then
 * refresh part of the UI. Others send CameraService a command by starting it with an Intent whose
 * action string names the command. The dialog cases only build and show an AlertDialog: the real
 * work runs later in ActionClickListener, PinDialogShowListener or AddCameraClickListener, once
 * the user confirms. All state read or changed lives in the MainActivity passed in.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.evsara.dradetix.MainActivity;
import net.evsara.dradetix.R;
import net.evsara.dradetix.SettingsActivity;
import net.evsara.dradetix.camera.CameraService;

// Main screen buttons: settings, pause/resume, lens switch, mode changes and dialogs.
public final class ActivityClickListener implements View.OnClickListener {
    /**
     * Activity whose settings, public fields and UI methods every case reads or changes.
     */
    public final MainActivity activity;
    /**
     * Picks the branch in onClick: values 0 to 8 have their own cases, and any other value falls
     * to default.
     */
    public final int action;

    public ActivityClickListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: // settings
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            case 1: { // pause or resume recording
                // The stored flag is read before it is flipped, so the command matches the old
                // state: if it was recording, PAUSE is sent, otherwise RESUME.
                boolean recording = activity.settings.isRecording();
                activity.settings.setRecording(!recording);
                // On every toggle the activity's own recording flag and error code are reset
                // before updateStatusText redraws the status.
                activity.recording = false;
                activity.errorCode = null;
                String cmd = recording ? "net.evsara.dradetix.camera.PAUSE" : "net.evsara.dradetix.camera.RESUME";
                activity.startService(new Intent(activity, CameraService.class).setAction(cmd));
                activity.updateStatusText();
                break;
            }
            case 2: // switch lens: save the preference and tell the service
                // The new value is computed once and used for both the saved preference and the
                // intent extra, so the two always agree.
                boolean nowFront = !activity.settings.isFrontCamera();
                activity.settings.setFrontCamera(nowFront);
                activity.updateLensLabel();
                activity.startService(new Intent(activity, CameraService.class)
                        .setAction("net.evsara.dradetix.camera.SWITCH_CAMERA")
                        .putExtra("front_camera", nowFront));
                break;
            case 3: // confirm stop, then switch
                // Cancel has a null listener, so it only dismisses the dialog; only the positive
                // button runs ActionClickListener with action 2.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.stop_camera_service_title)
                        .setMessage(R.string.stop_camera_service_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.stop_and_switch, new ActionClickListener(activity, 2))
                        .show();
                break;
            case 4: // enable camera mode
                activity.switchToCameraMode();
                break;
            case 5: // set mode 3 and rebuild the UI
                // The mode is saved before buildUi so the rebuilt UI reads the new value.
                activity.settings.setMode(3);
                activity.buildUi();
                break;
            case 6: { // PIN dialog
                EditText pinInput = new EditText(activity);
                // The numeric password variation masks the typed digits.
                pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                pinInput.setHint(R.string.pin_hint);
                pinInput.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8));
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.pin_dialog_title)
                        .setMessage(R.string.pin_dialog_message)
                        .setView(pinInput)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.save, null)
                        .create();
                // Set before show() so that it fires when the dialog appears.
                dialog.setOnShowListener(new PinDialogShowListener(activity, dialog, pinInput));
                dialog.show();
                break;
            }
            case 7: // set mode 3 and rebuild the UI
                // Same steps as case 5: the mode is saved first so buildUi sees it.
                activity.settings.setMode(3);
                activity.buildUi();
                break;
            case 8: { // manual connect
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity.dp(24), 0, activity.dp(24), 0);
                EditText hostInput = new EditText(activity);
                hostInput.setHint(R.string.camera_ip_hint);
                hostInput.setSingleLine(true);
                layout.addView(hostInput);
                EditText portInput = new EditText(activity);
                portInput.setHint(R.string.control_port_hint);
                portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The port field starts prefilled with 8080, and the user can edit it.
                portInput.setText("8080");
                layout.addView(portInput);
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.manual_connect_title)
                        .setView(layout)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.next_step, new AddCameraClickListener(activity, hostInput, portInput))
                        .show();
                break;
            }
            // Any action value without its own case behaves like case 4.
            default: // enable camera mode
                activity.switchToCameraMode();
                break;
        }
    }
}
