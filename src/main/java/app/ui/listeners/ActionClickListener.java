/*
 * Runs one of four actions when a dialog button is pressed, chosen by the action code given at
 * construction, and casts the stored activity to the type that action needs. Code 0 records a
 * privacy refusal and 1 records acceptance, then hands off to DradeTixHelper. Code 2 stops the
 * camera service, stores mode 3 and rebuilds the main screen. Any other code clears the stored PIN
 * hash and closes the settings screen.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.umeng.commonsdk.UMConfigure;

import net.evsara.dradetix.MainActivity;
import net.evsara.dradetix.R;
import net.evsara.dradetix.SettingsActivity;
import net.evsara.dradetix.camera.CameraService;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.action != 0) {
            if (this.action != 1) {
                if (action != 2) {
                    // Every code other than 0, 1 or 2 reaches this branch, so for those codes the
                    // activity passed in must be a SettingsActivity.
                    SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                    // Removing the key makes AppPreferences.hasPin return false afterwards.
                    settingsActivity.preferences.prefs.edit().remove("pin_hash").apply();
                    Toast.makeText(settingsActivity, R.string.pin_reset_done, Toast.LENGTH_LONG).show();
                    settingsActivity.finish();
                    return;
                }
                MainActivity mainActivity = (MainActivity) this.activity;
                mainActivity.startService(new Intent(mainActivity, CameraService.class).setAction("net.evsara.dradetix.camera.STOP"));
                mainActivity.settings.setMode(3);
                mainActivity.buildUi();
                return;
            }
            MainActivity mainActivity2 = (MainActivity) this.activity;
            mainActivity2.settings.setPrivacyDecision(true);
            DradeTixHelper.onPrivacyAccepted(mainActivity2);
            return;
        }
        MainActivity mainActivity3 = (MainActivity) this.activity;
        mainActivity3.settings.setPrivacyDecision(false);
        // The refusal is also reported to UMConfigure; acceptance goes through DradeTixHelper
        // instead.
        UMConfigure.submitPolicyGrantResult(mainActivity3.getApplicationContext(), false);
    }

    public ActionClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
