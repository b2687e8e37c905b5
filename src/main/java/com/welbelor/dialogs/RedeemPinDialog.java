/*
 * Prompts for a redeem PIN, taking the title, hint and confirm-button label from the theme's
 * redeem option. A non-empty entry is passed to the caller's EnteredPin callback. The positive
 * button is rewired after showing, so an empty entry leaves the dialog open. The callback runs on
 * the UI thread after the keyboard is hidden and the dialog dismissed.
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

// Prompt the user for a redeem PIN
public class RedeemPinDialog {

	public interface EnteredPin {
		/**
		 * Receives the text exactly as typed, never empty, though it may be only whitespace.
		 */
		public void onEnteredPin(String pin);
	}

	public static void showDialog(final Activity context, final EnteredPin onSuccess) {
		final Theme.RedeemOption redeemOption = Theme.getInstance().getRedeemOption();

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_redeem_pin, null);
		final EditText pinEdit = (EditText) view.findViewById(R.id.pin);
		pinEdit.setText("");
		pinEdit.setHint(redeemOption.placeholder);
		final AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(redeemOption.alertText)
		.setIcon(0)
		.setView(view)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	ActivityUtil.hideSoftKeyboard(context, pinEdit.getWindowToken());
            	ActivityUtil.dismissNoException(dialog);
            }
		})
		.setPositiveButton(redeemOption.confirmButton, new DialogInterface.OnClickListener() {
			// This empty listener makes the dialog create the button, which is rewired after
			// show().
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ActivityUtil.hideSoftKeyboard(context, pinEdit.getWindowToken());
				ActivityUtil.dismissNoException(dialog);
            }
		})
		.create();

		ActivityUtil.showSoftKeyboard(context);
		dialog.show();
		Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the activity is finishing, the click does nothing and the dialog is left as
				// is.
				if (context != null && !context.isFinishing() && pinEdit.getText() != null) {
					final String pin = pinEdit.getText().toString();
					// An empty entry is ignored without any message. A single space, with length
					// 1, is accepted.
					if (pin != null && pin.length() >= 1) {
						ActivityUtil.hideSoftKeyboard(context, pinEdit.getWindowToken());
						ActivityUtil.dismissNoException(dialog);
						ActivityUtil.runOnUiThreadSafely(context, new Runnable() {
							@Override
							public void run() {
								onSuccess.onEnteredPin(pin);
							}
						});
					}
				}
			}
		});
	}
}
