/*
 * Once the PIN dialog is shown, replaces its positive button's click handler with a
 * DialogButtonClickListener using action 0. An AlertDialog's buttons exist only after it is shown,
 * which is why this runs in onShow. Because the button now has its own View listener it no longer
 * dismisses the dialog by itself, so an invalid PIN keeps the dialog open.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import net.evsara.dradetix.MainActivity;

public final class PinDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText pinField;

    public PinDialogShowListener(MainActivity mainActivity, AlertDialog alertDialog, EditText editText) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.pinField = editText;
    }

    @Override
    public final void onShow(DialogInterface anInterface) {
        MainActivity mainActivity = this.activity;
        AlertDialog alertDialog = this.dialog;
        EditText editText = this.pinField;
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogButtonClickListener(mainActivity, editText, alertDialog, 0));
    }
}
