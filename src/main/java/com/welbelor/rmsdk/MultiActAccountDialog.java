/*
 * Keeps the join dialog's page and fields, but when OK is pressed it activates the device directly
 * instead of posting the web form. It uses the chosen vendor id as auth provider, plus the typed
 * email and password. Errors appear in the dialog and go to the shared error handler; on success,
 * the matching user id goes to the success listener, or a success alert is shown.
 */
package com.welbelor.rmsdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.jni.RMActivationRecord;
import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.AdobeLog;
import com.welbelor.util.ActivityUtil;

import java.util.Set;

public class MultiActAccountDialog extends JoinAccountDialog {
	/**
	 * Calls the base no-argument constructor implicitly, so user id, operator URL and title are
	 * empty strings.
	 */
	public MultiActAccountDialog() {

	}

	public MultiActAccountDialog(String rmUserId) {
		super(rmUserId);
	}

	public MultiActAccountDialog(String rmUserId, String rmOperatorUrl) {
		super(rmUserId, rmOperatorUrl);
	}

	/**
	 * Runs on the DRM executor; the listener is registered before activateDevice so the result is
	 * not missed.
	 */
	protected void activateMultiple(final String authProvider, final String email, final String password) {
		new Spinner<Void, Void>(getActivity(), getString(R.string.adobe_activating)) {
			
			@Override
			protected Void run(Void... params) throws Exception {
				final AdobeLog adobeLog = new AdobeLog("activateMultiple", authProvider + ", " + email);
				final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();
				drmClient.registerListener(new DRMProcessorClientAdapter() {
					@Override
					public void onActivationFinished(Set<String> errors) {
						drmClient.unregisterListener(this);
						if (errors != null && !errors.isEmpty()) {
							for (String message : errors) {
								adobeLog.push(message);
							}
							// Shows the worst error in the dialog's error line, which also hides
							// progress and re-enables OK.
							parseErrorMessage(AdobeApi.getWorstError(errors));
							AdobeApi.getInstance().handleErrors(MultiActAccountDialog.this.getActivity(), errors, mSuccessListener);
						} else {
							adobeLog.successful();
							drmClient.updateActivationRecords();
							// listeners take the activated Adobe user id, as JoinAccountDialog passes it
							String userId = null;
							// Every record is scanned without stopping, so the last one whose
							// username equals the email supplies the id; it stays null when none
							// match.
							for (RMActivationRecord activation : drmClient.getActivations()) {
								if (email.equals(activation.getUsername())) userId = activation.getUserID();
							}
							final String activatedUserId = userId;
							ActivityUtil.runOnUiThreadSafely(MultiActAccountDialog.this.getActivity(), new Runnable() {
								@Override
								public void run() {
									if (MultiActAccountDialog.this.getActivity() != null && !MultiActAccountDialog.this.getActivity().isFinishing()) {
										if (mSuccessListener != null) {
											mSuccessListener.onSuccess(MultiActAccountDialog.this.getDialog(), email, activatedUserId, authProvider);
										} else {
											new AlertDialog.Builder(MultiActAccountDialog.this.getActivity())
											   .setTitle(R.string.success)
											   .setIcon(null)
											   .setMessage("Successfull activated " + email)
											   .setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
												  @Override
												  public void onClick(DialogInterface dialog, int whichButton) {
													  MultiActAccountDialog.this.dismiss();
												  }
											   }).show();
										}
									}
								}
							});
						}
					}
				});
				drmClient.activateDevice(email, password, authProvider);
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
				// handled by the call to onActivationFinished() above
			}
		}.executeOnExecutor(Application.getRMSDKExecutor());
	}

	/**
	 * Replaces the web form submission, so the join page's form is never posted from this dialog.
	 */
	@Override
	void submitForm(String vendorId, String userEmail, String password) {
		activateMultiple(vendorId, userEmail, password);
	}
}
