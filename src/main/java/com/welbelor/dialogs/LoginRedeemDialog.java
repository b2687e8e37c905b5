/*
 * Shows a dialog that asks for a code and passes the entered text to the EnteredPin callback. Its
 * hint, title and confirm label come from the theme's log-in code option. Cancel and back both
 * hide the soft keyboard and dismiss. The confirm button's listener is replaced after show(), so
 * an empty field leaves the dialog open instead of closing it.
 */
package com.welbelor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pf.bruno.R;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Theme;

public class LoginRedeemDialog {

    public interface EnteredPin {
        public void onEnteredPin(String pin);
    }
    
    /**
     * Each call builds a new dialog. onSuccess is called without a null check once a non-empty
     * code is entered.
     */
    public static void showDialog(final Activity context, final EnteredPin onSuccess) {
        Theme.RedeemOption redeem = Theme.getInstance().getLogInCodeOption();
        LayoutInflater factory = LayoutInflater.from(context);
        final View pinView = factory.inflate(R.layout.dialog_redeem_pin, null);
        final EditText pinEdit = (EditText) pinView.findViewById(R.id.pin);
        pinEdit.setText("");
        pinEdit.setHint(redeem.placeholder);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("  " + redeem.alertText).setIcon(0).setView(pinView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ActivityUtil.hideSoftKeyboard(context, pinEdit.getWindowToken());
                        ActivityUtil.dismissNoException(dialog);
                    }
                }).setPositiveButton(redeem.confirmButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityUtil.hideSoftKeyboard(context, pinEdit.getWindowToken());
                        ActivityUtil.dismissNoException(dialog);
                    }
                }).create();
        ActivityUtil.showSoftKeyboard(context);
        dialog.show();
        // Read after show(), when the button exists. This listener replaces AlertDialog's default
        // close, so the dialog closes only through the explicit dismiss below.
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (context == null || context.isFinishing() || pinEdit.getText() == null) {
                    return;
                }
                final String pin = pinEdit.getText().toString();
                if (pin == null || pin.length() < 1) {
                    return;
                }
                // The keyboard is hidden and the dialog dismissed before the callback is handed to
                // runOnUiThreadSafely.
                ActivityUtil.hideSoftKeyboard(context, pinEdit.getWindowToken());
                ActivityUtil.dismissNoException(dialog);
                ActivityUtil.runOnUiThreadSafely(context, new Runnable() {
                    @Override
                    public void run() {
                        onSuccess.onEnteredPin(pin);
                    }
                });
            }
        });
    }

}
