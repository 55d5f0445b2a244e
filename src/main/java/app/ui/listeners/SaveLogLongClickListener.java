/*
 * On a long press, stores the resource to save in the settings activity's qrResourceId and opens
 * the system ACTION_CREATE_DOCUMENT picker so the user chooses a location. The picker's result
 * returns to SettingsActivity with request code 701. There the stored resource id is the only
 * record of what to write. Returning true consumes the long press.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.media.MediaHelper;

import net.evsara.dradetix.R;
import net.evsara.dradetix.SettingsActivity;

// Long-pressing a QR code lets the user choose where to save it.
public final class SaveLogLongClickListener implements View.OnLongClickListener {
    public final SettingsActivity settingsActivity;
    public final int resourceId;
    public final String mimeType;
    public final String fileNamePrefix;
    public final String fileNameSuffix;

    public SaveLogLongClickListener(SettingsActivity settingsActivity, int resourceId, String mimeType, String fileNamePrefix, String fileNameSuffix) {
        this.settingsActivity = settingsActivity;
        this.resourceId = resourceId;
        this.mimeType = mimeType;
        this.fileNamePrefix = fileNamePrefix;
        this.fileNameSuffix = fileNameSuffix;
    }

    @Override
    public final boolean onLongClick(View v) {
        SettingsActivity s = settingsActivity;
        int resId = resourceId;
        String mime = mimeType;
        String prefix = fileNamePrefix;
        String suffix = fileNameSuffix;
        // Must be set before the picker is launched, because its result arrives later in the
        // activity and this field is all that links the two.
        s.qrResourceId = resId;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        create.setType(mime);
        // The suggested name is prefix + current milliseconds + suffix; for example "qr_",
        // 1700000000000 and ".png" give "qr_1700000000000.png".
        create.putExtra(Intent.EXTRA_TITLE, MediaHelper.newBuilder(prefix).append(System.currentTimeMillis()).append(suffix).toString());
        s.startActivityForResult(create, 701);
        Toast.makeText(s, R.string.qr_save_choose_location, Toast.LENGTH_SHORT).show();
        return true;
    }
}
