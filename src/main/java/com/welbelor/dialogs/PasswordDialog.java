/*
 * Makes the user re-enter their account password before an action runs, at most once every three
 * minutes, with access-key sessions exempt. checkPassword either runs the callback at once or
 * opens a dialog. The dialog's positive button is rewired after showing, so a wrong entry keeps
 * the dialog open with a field error. An entry is first checked against locally stored
 * credentials. If that fails and the network is up, a background sign-in is tried. The neutral
 * button opens a confirm dialog that requests a password reset for the account email.
 */
package com.welbelor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.welbelor.preference.AccountPref;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.RestException;
import com.welbelor.util.Strings;

// Check user password
public class PasswordDialog {

	/**
	 * Shared by every caller. It starts at zero, so the first check after process start needs a
	 * password unless an access key is in use.
	 */
	private static long lastPasswordNag = 0L;

	/**
	 * onSuccess may never run if the user cancels, no account exists, or loading the account
	 * throws.
	 */
	public static void checkPassword(Activity context, Runnable onSuccess) {
		if (isCheckRequired()) {
			showDialog(context, onSuccess);
		} else {
			// Each call that passes without a prompt pushes the next prompt three more minutes
			// out.
			touchPasswordNag();
			onSuccess.run();
		}
	}

	public static boolean isCheckRequired() {
		// The comparison is strict. If the last nag was at 0 ms, a call at 180,000 ms passes
		// without a prompt, and a call at 180,001 ms needs one.
		return !BrunoApi.isAccessKey() && System.currentTimeMillis() - lastPasswordNag > 180000L; // 3 minutes
	}

	private static void showDialog(final Activity context, final Runnable onSuccess) {
		Account account;
		try {
            account = BrunoApi.getInstance().getCurrentAccount();
            // With no current account, nothing is shown and the callback is dropped silently.
            if (account == null) {
            	return;
            }
        } catch (Exception e) {
            ActivityUtil.showErrorDialog(context, context.getString(R.string.error), e.getMessage());
            return;
        }

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_password, null);
		final EditText passwordEdit = (EditText) view.findViewById(R.id.password);
		TextView email = (TextView) view.findViewById(R.id.email);
		email.setText(account.email);
		passwordEdit.setText("");

		final AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle("  " + context.getString(R.string.dialog_password_title))
		.setIcon(0)
		.setView(view)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	ActivityUtil.hideSoftKeyboard(context, passwordEdit.getWindowToken());
            	ActivityUtil.dismissNoException(dialog);
            }
		})
		.setPositiveButton(R.string.dialog_password_continue, new DialogInterface.OnClickListener() {
			// This empty listener makes the dialog create the button. Its real handler is
			// installed after show(), so a click does not auto-dismiss the dialog.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setNeutralButton(R.string.login_reset_password, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ActivityUtil.hideSoftKeyboard(context, passwordEdit.getWindowToken());
				// The neutral button's default handling dismisses this dialog, so only the reset
				// confirmation remains on screen.
				submitPasswordReset(context, account.email);
			}
		})
		.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ActivityUtil.hideSoftKeyboard(context, passwordEdit.getWindowToken());
				ActivityUtil.dismissNoException(dialog);
            }
		})
		.create();

		ActivityUtil.showSoftKeyboard(context);
		dialog.show();
		// getButton returns the button only after show(), so this must follow dialog.show().
		Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String password = passwordEdit.getText().toString();
				// The local check runs first, so a matching entry succeeds without network access.
				if (validPassword(password)) {
					touchPasswordNag();
					ActivityUtil.hideSoftKeyboard(context, passwordEdit.getWindowToken());
					ActivityUtil.dismissNoException(dialog);
					onSuccess.run();

				} else if (NetworkUtil.isNetworkConnected(context)) {
					// The local password check failed, so now try a full sign in to the account.
					new Spinner<Void, Void>(context, context.getString(R.string.verifying_account)) {
						// Written on the background thread in run() and read in onSuccess(). A
						// null value means the server rejected the credentials.
						Account found;

                        @Override
                        protected Void run(Void... params) throws Exception {
                			try {
                				found = BrunoApi.getInstance().signin(account.email, password);
                			} catch (RestException re) {
                				// An unauthorized error is swallowed so that found stays null and
                				// the field error appears. Any other failure propagates out of
                				// run().
                				if (! re.isUnauthorized()) {
                					throw re;
                				}
                			}
                			return null;
                        }

            			protected void onSuccess(Void result) {
            				if (found != null) {
                				DownloadService.shutdown(context);
            					PasswordDialog.touchPasswordNag();
            					ActivityUtil.dismissNoException(dialog);
            					onSuccess.run();
                				found = null;
            				} else {
            					passwordEdit.setError(context.getString(R.string.login_invalid_credentials));
            				}
                        }
					}.execute();

				} else {
					// Offline and failing the local check, the dialog stays open with an error.
					passwordEdit.setError(context.getString(R.string.login_invalid_credentials));
				}
			}
		});
	}

	/**
	 * Returns false for null or empty input. Otherwise it compares the MD5 of the entry with the
	 * stored digest. When no digest is stored, the default "invalid" never matches. On a mismatch
	 * it falls back to the second field of the decoded auth string: if decoding yields two fields
	 * and the second equals the entry, the result is true.
	 */
	private static boolean validPassword(String tryPassword) {
		boolean valid = true;
		if (tryPassword == null || "".equals(tryPassword)) {
			valid = false;
		} else {
			String storedPass = PreferenceManager.getInstance().getString(AccountPref.PASSWORD_DIGEST, "invalid");
			if (storedPass == null || !storedPass.equals(Strings.getMd5Hash(tryPassword))) {
				String authString = PreferenceManager.getInstance().getString(AccountPref.AUTH_STRING, null);
				if (authString != null) {
					String[] decodedAuthString = NetworkUtil.decodeAuthString(authString);
					if (decodedAuthString.length > 1 && decodedAuthString[1].equals(tryPassword)) {
						return valid;
					}
				}
				valid = false;
			}
		}
		return valid;
	}

	public static void touchPasswordNag() {
		lastPasswordNag = System.currentTimeMillis();
	}

	/**
	 * After confirmation, the reset request runs in the background. The result dialog shows the
	 * email the reset was sent for.
	 */
	static void submitPasswordReset(final Context context, final String email) {
    	new AlertDialog.Builder(context)
    	.setTitle(R.string.confirm)
    	.setMessage(context.getString(R.string.are_you_sure_reset_password, email))
    	.setPositiveButton(R.string.login_reset_password, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface d, int whichButton) {
    			new Spinner<Void, Void>(context, context.getString(R.string.sending_new_password)) {
                    @Override
                    protected Void run(Void... params) throws Exception {
        				BrunoApi.getInstance().resetPassword(email);
	                    return null;
                    }

        			protected void onSuccess(Void result) {
    			    	new AlertDialog.Builder(context)
    			    	.setTitle(R.string.section_password_reset_title)
    			    	.setMessage(context.getString(R.string.section_password_reset_success, email))
    			    	.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
    			    		public void onClick(DialogInterface d, int whichButton) {
    			    			ActivityUtil.dismissNoException(d);
    			    		}
    			    	})
    			    	.show();
        			}
        		}.execute();
				// The confirm dialog closes right after the request starts, without waiting for it
				// to finish.
				ActivityUtil.dismissNoException(d);
    		}
    	})
    	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface d, int whichButton) {
				ActivityUtil.dismissNoException(d);
    		}
    	})
    	.show();
    }

}
