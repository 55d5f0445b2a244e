/*
 * Checks a manually typed camera host and port when the add-camera dialog is confirmed. On success
 * it opens the main activity's connect dialog for a DiscoveredService labelled with the
 * manual-camera string; on failure it shows a toast.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import net.evsara.dradetix.MainActivity;
import net.evsara.dradetix.R;
import net.evsara.dradetix.manager.NsdDiscovery;

public final class AddCameraClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText hostField;
    public final EditText portField;

    public AddCameraClickListener(MainActivity mainActivity, EditText editText, EditText editText2) {
        this.activity = mainActivity;
        this.hostField = editText;
        this.portField = editText2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String host = this.hostField.getText().toString().trim();
        int message = R.string.invalid_port;
        int port;
        try {
            // The port text is not trimmed, so an entry such as " 80" throws NumberFormatException
            // and shows the invalid-port toast, while the host is trimmed.
            port = Integer.parseInt(this.portField.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!host.isEmpty() && port >= 1 && port <= 65535) {
            this.activity.showConnectDialog(new NsdDiscovery.DiscoveredService(this.activity.getString(R.string.manual_camera), host, port));
            return;
        }
        message = R.string.invalid_ip_or_port;
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }
}
