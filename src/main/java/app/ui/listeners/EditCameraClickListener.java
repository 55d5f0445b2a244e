/*
 * Forwards the edit-camera dialog's confirmation to the main activity. It connects to the given
 * camera using the text field's contents and the checkbox state, and always passes false as the
 * last argument.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import net.evsara.dradetix.MainActivity;
import net.evsara.dradetix.manager.NsdDiscovery;

public final class EditCameraClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final NsdDiscovery.DiscoveredService camera;
    public final CheckBox checkBox;
    public final EditText textField;

    public EditCameraClickListener(MainActivity mainActivity, NsdDiscovery.DiscoveredService discoveredService, EditText editText, CheckBox checkBox) {
        this.activity = mainActivity;
        this.camera = discoveredService;
        this.textField = editText;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The text and checkbox are read at click time rather than at construction, and the text
        // is passed untrimmed.
        this.activity.connectCamera(this.camera, this.textField.getText().toString(), this.checkBox.isChecked(), false);
    }
}
