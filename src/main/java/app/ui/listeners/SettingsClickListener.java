/*
 * Handles clicks on settings rows, choosing behaviour by action. Values 0 to 3 open named pages, 4
 * shows a language picker, 5 opens the system battery optimization screen, and any other value
 * asks before resetting the PIN. The language choice is handed to DialogChoiceListener along with
 * the codes array. Reset confirmation goes to ActionClickListener with action 3.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import net.evsara.dradetix.R;
import net.evsara.dradetix.SettingsActivity;

// Settings rows, language choice, battery settings, PIN reset.
public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity settingsActivity;
    public final int action;

    public SettingsClickListener(SettingsActivity settingsActivity, int action) {
        this.settingsActivity = settingsActivity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: // privacy
                settingsActivity.openPage("privacy");
                break;
            case 1: // about
                settingsActivity.openPage("about");
                break;
            case 2: // help
                settingsActivity.openPage("help");
                break;
            case 3: // support
                settingsActivity.openPage("support");
                break;
            case 4: { // language
                SettingsActivity s = settingsActivity;
                String[] options = {s.getString(R.string.language_system),
                        s.getString(R.string.language_chinese), s.getString(R.string.language_english)};
                // Matches the options by index. DialogChoiceListener maps the tapped index back to
                // a code, so both arrays must keep the same order and length.
                String[] codes = {"system", "zh", "en"};
                String current = s.preferences.getLanguage();
                // Stays 0 (system) when the stored language matches no code; for example "fr" or
                // null leaves the first option checked.
                int checked = 0;
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i].equals(current)) {
                        checked = i;
                        break;
                    }
                }
                new AlertDialog.Builder(s)
                        .setTitle(R.string.language_title)
                        .setSingleChoiceItems(options, checked, new DialogChoiceListener(s, codes, 0))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            }
            case 5: // battery optimization settings
                // Opens the screen by action string; if no activity on the device handles it,
                // startActivity throws ActivityNotFoundException.
                settingsActivity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                break;
            default: { // reset PIN
                SettingsActivity s = settingsActivity;
                new AlertDialog.Builder(s)
                        .setTitle(R.string.reset_pin)
                        .setMessage(R.string.reset_pin_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.reset, new ActionClickListener(s, 3))
                        .show();
                break;
            }
        }
    }
}
