/*
 * Asks the signed-in user to re-enter the password for the current account's email and checks it
 * by signing in again. With no current account nothing is shown, and a failure reading the account
 * shows an error dialog instead. Sign in runs the check in a Spinner task whose run and onSuccess
 * share the found field. A null result sets an invalid-credentials error on the field and keeps
 * the dialog open. A non-null result shuts down DownloadService, updates the password nag, closes
 * the dialog and shows a success message. The neutral button starts a password reset for the same
 * email.
 */
package com.welbelor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.DownloadService;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.RestException;

public class PasswordChangedDialog {


    public static void showDialog(final Activity context) {
        if (context == null || context.isFinishing()) {
            return;
        }

        final Account a;
        try {
            a = BrunoApi.getInstance().getCurrentAccount();
            if (a == null) {
                return;
            }
        } catch(Exception e) {
            ActivityUtil.showErrorDialog(context, context.getString(R.string.error), e.getMessage());
            return;
        }
        LayoutInflater factory = LayoutInflater.from(context);
        final View passwordView = factory.inflate(R.layout.dialog_password_changed, null);
        final EditText passwordEdit = (EditText) passwordView.findViewById(R.id.password);
        final TextView email = (TextView) passwordView.findViewById(R.id.email);
        email.setText(a.email);
        passwordEdit.setText("");
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("  " + context.getString(R.string.dialog_password_title)).setIcon(0)
                .setView(passwordView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ActivityUtil.hideSoftKeyboard(context, passwordEdit.getWindowToken());
                        ActivityUtil.dismissNoException(dialog);
                    }
                }).setPositiveButton(Html.fromHtml("<b>" + context.getString(R.string.login_signin_button) + "</b>"), 
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
               .setNeutralButton(R.string.login_reset_password, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityUtil.hideSoftKeyboard(context, passwordEdit.getWindowToken());
                        PasswordDialog.submitPasswordReset(context, a.email);
                    }
                }).setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityUtil.hideSoftKeyboard(context, passwordEdit.getWindowToken());
                        ActivityUtil.dismissNoException(dialog);
                    }
                }).create();
        ActivityUtil.showSoftKeyboard(context);
        dialog.show();
        // Set after show(), when the button exists. Replacing its listener stops the automatic
        // close, so a wrong password keeps the dialog open for another try.
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Any text, even an empty one, is sent for checking; this button has no length
                // check.
                final String password = passwordEdit.getText().toString();
                ActivityUtil.hideSoftKeyboard(context, passwordEdit.getWindowToken());
                new Spinner<Void, Void>(context, context.getString(R.string.verifying_account)) {
                    Account found;
                    @Override
                    protected Void run(Void... words) throws Exception {
                        // An unauthorized reply counts as wrong credentials: found stays null and
                        // onSuccess shows the error on the field. Any other RestException is
                        // rethrown out of run.
                        try {
                            found = BrunoApi.getInstance().signin(a.email, password);
                        } catch (RestException re) {
                            if (!re.isUnauthorized()) {
                                throw re;
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onSuccess(Void result) {
                        if (found == null) {
                            passwordEdit.setError(context.getString(R.string.login_invalid_credentials));
                        } else {
                            // Reached only after a sign-in that returned an account; a rejected
                            // password leaves downloads and the nag untouched.
                            DownloadService.shutdown(context);
                            PasswordDialog.touchPasswordNag();
                            ActivityUtil.dismissNoException(dialog);
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.login_successful).setIcon(0).setMessage(R.string.login_successful_again)
                                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int whichButton) {
                                            ActivityUtil.dismissNoException(d);
                                        }
                                    }).show();
                            found = null;
                        }
                    }
                }.execute();
            }
        });
    }

}
