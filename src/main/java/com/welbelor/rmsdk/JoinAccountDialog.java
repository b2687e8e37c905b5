/*
 * Shows a dialog that joins an account to the device's DRM activations. A request on the DRM
 * processor thread returns a join page URL, which is loaded into a small WebView header that
 * cannot be touched, while native vendor, email and password fields collect the input. After each
 * page load, a helper script is injected and then called; the script is fetched once in the
 * background. The page answers through the JavaScript bridge methods, which fill the vendor list,
 * lock a fixed vendor and email, or show form errors. When navigation reaches the confirmation URL
 * or an already-joined error, joined accounts are activated, and the first activation missing from
 * a snapshot taken beforehand goes to the success listener or an alert.
 */
package com.welbelor.rmsdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.jni.RMActivationRecord;
import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.AdobeLog;
import com.welbelor.model.BrunoApi;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

public class JoinAccountDialog extends DialogFragment {

	public static final String TAG = Application.TAG("JoinAccountDialog");
	public static final boolean DEBUG = false;

	WebView mWebView;
	ProgressBar mProgress;
	FutureTask<String> mFetchJavascriptTask;
	/**
	 * Both page URLs are written on the UI thread by loadWebView and the WebViewClient, and read
	 * by bridge methods that the WebView calls on another thread, hence volatile.
	 */
	volatile Uri mJoinPageUri;
	volatile String mCurrentPageUrl;

	TextView mErrorView;
	/**
	 * Last non-empty message reported by the page; it is cleared on each valid submit.
	 */
	String mLastFormMessage;

	Spinner mVendorSpinner;
	ArrayAdapter<String> mVendorAdaptor;
	EditText mEmail;
	EditText mPassword;

	/**
	 * Backing list of the spinner adapter, so adapter edits in setVendorOptions change this list
	 * too.
	 */
	List<String> mVendorNames = new ArrayList<String>() {
		{
			// pre-populate to force spinner to this position
			add("AdobeID");
		}
	};
	/**
	 * Maps each displayed vendor name to the vendor id passed to submitForm; the preset entry maps
	 * to itself until the page sends real options.
	 */
	Map<String, String> mVendorMap = new HashMap<String, String>() {
		{
			// pre-populate to force spinner to this position
			put("AdobeID", "AdobeID");
		}
	};

	String mRmUserId;
	String mRmOperatorURL;
	String mRmTitle;
	String mJoinedEmail;
	String mJoinedId;
	/**
	 * Usernames of the activations present before activateJoinedAccounts starts; filled on the DRM
	 * executor and read in its finish callback.
	 */
	List<String> mStartEmails;

	String mReason;

	public JoinAccountDialog(String rmUserId, String rmOperatorUrl, String title) {
		mRmUserId = rmUserId;
		mRmOperatorURL = rmOperatorUrl;
		mRmTitle = title;
	}
	/**
	 * Passes empty strings for user id, operator URL and title.
	 */
	public JoinAccountDialog() {
		this("", "", "");
	}
	public JoinAccountDialog(String rmUserId) {
		this(rmUserId, "", "");
	}
	public JoinAccountDialog(String rmUserId, String rmOperatorUrl) {
		this(rmUserId, rmOperatorUrl, "");
	}

	OnSuccessListener mSuccessListener;
	public interface OnSuccessListener {
		void onSuccess(DialogInterface dialog, String email, String userId, String vendor);
	}
	public void setOnSuccess(OnSuccessListener l) {
		mSuccessListener = l;
	}

	/**
	 * Only read in onCreateDialog, so it must be called before the dialog is created; returns this
	 * for chaining.
	 */
	public JoinAccountDialog setReason(String reason) {
		mReason = reason;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_adobe_join, null);
		mProgress = (ProgressBar) view.findViewById(R.id.progress_bar);
		mErrorView = (TextView) view.findViewById(R.id.error);
		// Progress starts visible and doubles as a busy flag: the OK handler ignores clicks until
		// clearProgress or parseErrorMessage hides it.
		mErrorView.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mVendorSpinner = (Spinner) view.findViewById(R.id.vendor);
		mVendorAdaptor = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mVendorNames);
		mVendorSpinner.setAdapter(mVendorAdaptor);
		mEmail = (EditText) view.findViewById(R.id.email);
		mPassword = (EditText) view.findViewById(R.id.password);
		if (mReason != null) {
			TextView reason = (TextView) view.findViewById(R.id.reason);
			if (reason != null) {
				reason.setText(mReason);
			}
		}
		// create the dialog
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setIcon(null)
		.setView(view)
		.setCustomTitle(initWebView())
		.setPositiveButton(R.string.ok, null)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// Empty handler; the dialog's default button handling still dismisses it.
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create();

		// work around for auto-dismiss problem.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			// The join request starts only once the dialog is on screen, and the positive button
			// exists only then. Its view listener is replaced here, so clicks run this code
			// instead of the dialog's handler, which would dismiss the dialog on every click.
			@Override
			public void onShow(DialogInterface di) {
				startJoinAccounts();

				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// don't allow multiple events
						if (mProgress.isShown()) return;

						boolean hasErrors = false;
						Editable e = mEmail.getText();
						// Only lengths are checked: an email such as "ab" is rejected. Both fields
						// are checked before returning, so both errors can show at once.
						if (e == null || e.length() < 3) {
							mEmail.setError("Email is not valid");
							hasErrors = true;
						}

						e = mPassword.getText();
						if (e == null || e.length() < 1) {
							mPassword.setError("Password is not valid");
							hasErrors = true;
						}

						if (!hasErrors) {
							// Showing progress again blocks repeat clicks while the form is sent.
							mProgress.setVisibility(View.VISIBLE);
							mErrorView.setVisibility(View.GONE);
							mErrorView.setText(null);
							mLastFormMessage = null;

							String vendor = getSelectedVendorId();
							String email = mEmail.getText().toString();
							String pass = mPassword.getText().toString();
							submitForm(vendor, email, pass);
						}
					}
				});
			}
		});
		return dialog;
	}

	@SuppressLint("ClickableViewAccessibility")
	private LinearLayout initWebView() {
		// Header height is 67 dp converted to pixels; at density 2.0 that is 134 px, truncated by
		// the int cast.
		int height = (int) (HEADER_GIF_HEIGHT * getResources().getDisplayMetrics().density);
		final ViewGroup.LayoutParams layoutParams =
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		mWebView = new WebView(getActivity());
		mWebView.setLayoutParams(layoutParams);
		// Returning true consumes every touch, so the user cannot scroll or tap the header page.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		ActivityUtil.initWebViewFullBrowser(mWebView);

		// The wrapper becomes the dialog's custom title, placing the page above the form fields.
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(layoutParams);
		ll.addView(mWebView);
		ll.setOrientation(LinearLayout.VERTICAL);
		return ll;
	}

	protected void startJoinAccounts() {
		// Runs on the DRM operation queue; the listener is registered before joinAccounts so the
		// finish callback cannot be missed.
		Application.submitRMSDKOperation(new Runnable() {
			@Override
			public void run() {
				DRMProcessorClient drmClient = DRMProcessorClient.getInstance();
				final AdobeLog adobeLog = new AdobeLog("joinAccountUri", mRmUserId + ", " + mRmOperatorURL + ", " + mRmTitle);
				drmClient.registerListener(new DRMProcessorClientAdapter() {
					@Override
					public void onJoinAccountsFinished(Set<String> errors, final Uri joinAccountsUri) {
						// Unregistering first means this listener handles only one join result.
						drmClient.unregisterListener(this);
						if (joinAccountsUri != null) {
							adobeLog.push("success " + joinAccountsUri.toString());
							// Posted through the WebView so page loading runs on the UI thread.
							mWebView.post(new Runnable() {
								@Override
								public void run() {
									onReceiveJoinUri(joinAccountsUri);
								}
							});
						}
						else if (errors != null && !errors.isEmpty()) {
							// Handle join operator failure
							for (String error : errors) {
								Log.d(TAG, "[onActivationFinished] error => " + error);
								adobeLog.push(error);
							}
							// read now: RMDRMProcessorClient clears this set once the callback returns
							final String worstError = AdobeApi.getWorstError(errors);
							mWebView.post(new Runnable() {
								@Override
								public void run() {
									// Pressing OK here closes the join dialog as well, since there
									// is no join page to show.
									new AlertDialog.Builder(getActivity())
									.setTitle(R.string.adobe_error)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(worstError)
									.setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dismiss();
										}})
											.show();
								}
							});
						}
						else {
							mWebView.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(getActivity())
									.setTitle(R.string.adobe_error)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(R.string.general_activation_error)
									.setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dismiss();
										}})
											.show();
								}
							});
						}
					}
				});

				// refresh the activation records before joining
				drmClient.updateActivationRecords();
				drmClient.joinAccounts(mRmUserId, mRmOperatorURL, mRmTitle);
			}
		});
	}

	/**
	 * The script fetch must start before the page loads, because every page-finished handler waits
	 * on mFetchJavascriptTask.
	 */
	private void onReceiveJoinUri(Uri joinAccountsUri) {
		fetchJavascriptHelper();
		loadWebView(joinAccountsUri.toString());
	}

	private void fetchJavascriptHelper() {
		// The fetch starts at most once; later joins reuse the same result.
		if (mFetchJavascriptTask == null) {
			mFetchJavascriptTask = new FutureTask<>(new Callable<String>() {
				@Override
				public String call() throws Exception {
					return BrunoApi.getInstance().getAdobeJoinJavascript();
				}
			});
			Application.executeBackground(mFetchJavascriptTask);
		}
	}

	private void loadWebView(String joinAccountsUrl) {
		mJoinPageUri = Uri.parse(joinAccountsUrl);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				// the page once it is shown, not when it only begins loading
				mCurrentPageUrl = url;
				super.doUpdateVisitedHistory(view, url, isReload);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean override = true;
				// Cancel links close the dialog and are not loaded.
				if (url.contains("cancel=true")) {
					dismiss();
				} else {
					// A successful join leads to the confirmation page carrying the userid;
					// an account that is already joined reports E_ADEPT_JOINACCOUNT_ALREADYJOINED.
					String userID = extractUserId(url);
					// Both outcomes lead to activation, with a null user id in the already-joined
					// case; any other URL loads normally because override becomes false.
					if (userID != null || url.contains("E_ADEPT_JOINACCOUNT_ALREADYJOINED")) {
						activateJoinedAccounts(userID);
					} else {
						override = false;
					}
				}
				return override;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Only the exact join URL counts as the form page, where vendor options are read;
				// every other finished page is checked for form errors.
				if (url.equals(joinAccountsUrl)) {
					onFormReady();
				} else {
					checkForErrors();
				}
			}
		});
		// Exposes this fragment's @JavascriptInterface methods to page scripts as the global
		// object JoinAccountDialog.
		mWebView.addJavascriptInterface(this, "JoinAccountDialog");
		mWebView.loadUrl(joinAccountsUrl);
	}

	// true when the page currently shown comes from the same scheme and host as the join page
	private boolean isOnJoinHost() {
		// Each volatile field is read once into a local, so the checks and the comparison see the
		// same values.
		Uri join = mJoinPageUri;
		String current = mCurrentPageUrl;
		if (join == null || current == null || join.getHost() == null) return false;
		Uri uri = Uri.parse(current);
		// Hosts are compared ignoring case and schemes must also match, so the same host over a
		// different scheme gives false.
		return join.getHost().equalsIgnoreCase(uri.getHost())
				&& join.getScheme() != null && join.getScheme().equalsIgnoreCase(uri.getScheme());
	}

	private String extractUserId(String url) {
		// extract the userID from the confirmation url
		String userId = null;
		if (url.contains("JoinAccountConfirmationForm.jsp?userid=")) {
			// Takes the text between the first and second '='; a URL ending in
			// JoinAccountConfirmationForm.jsp?userid=42 gives 42.
			userId = url.split("=")[1];
		}
		return userId;
	}

	/**
	 * 	Activates the joined accounts and reports the newly added activation.
	 *  @param bookUserID
	 * 			User Id from the join confirmation url, may be null
	 */
	protected void activateJoinedAccounts(final String bookUserID) {
		// The helper's run executes on the DRM executor; onSuccess stays empty because the
		// listener reports results.
		new com.pf.inktera.activities.utils.Spinner<Void, Void>(getActivity(), getString(R.string.adobe_activating)) {
			@Override
			protected Void run(Void... params) throws Exception {
				final AdobeLog adobeLog = new AdobeLog("activateJoinedAccounts", null);
				final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();
				drmClient.registerListener(new DRMProcessorClientAdapter() {
					@Override
					public void onActivationFinished(Set<String> errors) {
						// Errors are only logged here; success is judged by whether a new
						// activation appears.
						String logString = AdobeApi.joinAndLogErrors(errors);
						drmClient.unregisterListener(this);
						// Records are refreshed before they are read, so the new activation is
						// included.
						drmClient.updateActivationRecords();
						Log.e(TAG, "[onActivationFinished] bookUserID => " + bookUserID);
						List<RMActivationRecord> activations = drmClient.getActivations();
						if (activations != null) {
							for (RMActivationRecord activationRecord : activations) {
								// The first username not in the pre-activation snapshot is taken
								// as the joined account. If every record was already present,
								// mJoinedEmail stays as it was, which is null on a first run.
								if (!mStartEmails.contains(activationRecord.getUsername())) {
									mJoinedEmail = activationRecord.getUsername();
									mJoinedId = activationRecord.getUserID();
									break;
								}
							}
						}

						if (mJoinedEmail != null) {
							adobeLog.successful(logString);
							mWebView.post(new Runnable() {
								@Override
								public void run() {
									// Reporting is skipped when the fragment is detached or its
									// activity is finishing.
									if (JoinAccountDialog.this.getActivity() != null && !JoinAccountDialog.this.getActivity().isFinishing()) {
										if (mSuccessListener != null) {
											mSuccessListener.onSuccess(JoinAccountDialog.this.getDialog(), mJoinedEmail, mJoinedId, getSelectedVendorId());
										} else {
											new AlertDialog.Builder(JoinAccountDialog.this.getActivity())
											   .setTitle(R.string.success)
											   .setIcon(null)
											   .setMessage("Successfully activated " + mJoinedEmail)
											   .setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
												  @Override
												  public void onClick(
														  DialogInterface dialog,
														  int whichButton) {
													  JoinAccountDialog.this.dismiss();
												  }
											   }).show();
										}
									}
								}
							});
						} else {
							adobeLog.push("joined email not found in activation file; " + logString);
							mWebView.post(new Runnable() {
								@Override
								public void run() {
									ActivityUtil.showMessage(JoinAccountDialog.this.getActivity(), getString(R.string.error), "Joined account not found in activation file?!?");
								}
							});
						}
					}
				});

				// remember the users activated before joining so the new one can be found
				mStartEmails = new ArrayList<String>();
				List<RMActivationRecord> activationRecords = drmClient.getActivations();
				if (activationRecords != null) {
					for (RMActivationRecord activationRecord : activationRecords) {
						mStartEmails.add(activationRecord.getUsername());
					}
				}
				// Activation starts only after the snapshot is complete, so the callback compares
				// against the accounts present beforehand.
				drmClient.activateJoinedAccounts();
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
				// handled by onActivationFinished() above
			}
		}.executeOnExecutor(Application.getRMSDKExecutor());
	}

	/**
	 * Hiding progress lets the OK button accept clicks again.
	 */
	void clearProgress() {
		mProgress.setVisibility(View.GONE);
	}

	void onFormReady() {
		injectJavascriptHelper(new Runnable() {
			@Override
			public void run() {
				// The page returns options through setVendorOptions, split by the same delimiters
				// passed here.
				mWebView.loadUrl("javascript:"
						+ Utils.wrapAndLogErrors(escapeJs("AdobeJoin.parseVendorOptions('" + ROW_DELIM + "','" + COLUMN_DELIM + "')")));
				clearProgress();
			}
		});
	}

	void checkForErrors() {
		injectJavascriptHelper(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:"
						+ Utils.wrapAndLogErrors(escapeJs("AdobeJoin.checkForErrors()")));
				clearProgress();
			}
		});
	}

	void submitForm(final String vendorId, final String userEmail, final String password) {
		injectJavascriptHelper(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:"
						+ Utils.wrapAndLogErrors(escapeJs("AdobeJoin.submitForm('" + quoteJsString(vendorId) + "','"
						+ quoteJsString(userEmail) + "','" + quoteJsString(password) + "')")));
				// Progress hides once the submit script is loaded; a later error report also hides
				// it and shows the message.
				clearProgress();
			}
		});
	}

	// escapes a value for use inside a single-quoted javascript string
	private static String quoteJsString(String value) {
		// Backslashes are doubled before quotes are escaped, so the added backslashes are not
		// doubled again: O'Neil becomes O\'Neil and a\b becomes a\\b. Null stays null.
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Waits on a worker thread for the fetched helper script, then on the UI thread loads it and
	 * runs afterInject, so each page call follows the injection. If the fetch throws or the wait
	 * is interrupted, nothing is injected and afterInject does not run.
	 */
	void injectJavascriptHelper(final Runnable afterInject) {
		Application.executeBackground(new Runnable() {
			@Override
			public void run() {
				String customJsModule;
				try {
					customJsModule = mFetchJavascriptTask.get();
					ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl("javascript:"
									+ Utils.wrapAndLogErrors(escapeJs(customJsModule)));
							afterInject.run();
						}
					});
				} catch (Exception e) {
					// ignored
				}
			}
		});
	}

	/**
	 * Spaces and newlines are percent-encoded because the script travels as a javascript: URL; "a
	 * b" becomes a%20b.
	 */
	private String escapeJs(String customJs) {
		return customJs.replaceAll(Pattern.quote("'"), "'")
				.replaceAll(" ", "%20").replaceAll("\n", "%0A");
	}

	@JavascriptInterface
	public void setVendorOptions(final String vendorOptions) {
		// Ignored unless the shown page is on the join page's host and scheme.
		if (!isOnJoinHost()) return;
		ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
			@Override
			public void run() {
				// Clearing the adapter also empties mVendorNames, its backing list.
				mVendorAdaptor.clear();
				mVendorMap.clear();
				// Input is rows of id~name separated by |: "x~Pick|a~One|b~Two" adds names Pick,
				// One and Two with ids x, a and b.
				String[] rows = vendorOptions.split(Pattern.quote(ROW_DELIM));
				for (String row : rows) {
					String[] cols = row.split(Pattern.quote(COLUMN_DELIM));
					mVendorAdaptor.add(cols[1]);
					mVendorMap.put(cols[1], cols[0]);
				}
				// the first option is not offered to the user
				mVendorAdaptor.remove(mVendorAdaptor.getItem(0));
				// After the first row is removed the list is One, Two, so index 1 selects Two; the
				// removed name stays in mVendorMap.
				mVendorSpinner.setSelection(1);
			}
		});
	}

	@JavascriptInterface
	public void setSpecificVendorEmail(final String vendor, final String email) {
		if (!isOnJoinHost()) return;
		// The backing list and map change on the bridge thread; only the adapter refresh and view
		// updates are posted to the UI thread.
		mVendorNames.clear();
		mVendorMap.clear();
		mVendorNames.add(vendor);
		// The vendor name doubles as its id.
		mVendorMap.put(vendor, vendor);
		ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
			@Override
			public void run() {
				mVendorAdaptor.notifyDataSetChanged();
				mVendorSpinner.setSelection(0);
				// Locks vendor and email so only the password can be entered.
				mVendorSpinner.setEnabled(false);
				mEmail.setText(email);
				mEmail.setEnabled(false);
			}
		});
	}

	@JavascriptInterface
	public void parseErrorMessage(final String formMessages) {
		// Posted to the UI thread. Progress hides even for an empty message, but only a non-empty
		// one replaces the shown error.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(formMessages)) {
					mLastFormMessage = formMessages;
					mErrorView.setVisibility(View.VISIBLE);
					mErrorView.setText(mLastFormMessage);
				}
			}
		});
	}

	@JavascriptInterface
	public void debugBodyText(String beforeProcess) {
	}

	/**
	 * Returns the id mapped to the selected display name, or null if nothing is selected or the
	 * name has no entry.
	 */
	private String getSelectedVendorId() {
		final String selectedVendorName = (String) mVendorSpinner.getSelectedItem();
		final String vendorId = mVendorMap.get(selectedVendorName);
		return vendorId;
	}


	class Vendor {
		String id;
		String name;
		Vendor(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	// CONSTANTS

	private static final float HEADER_GIF_HEIGHT = 67;
	/**
	 * Both delimiters are sent to parseVendorOptions and used to split its reply, so they must
	 * match what the script writes between rows and columns.
	 */
	private static final String ROW_DELIM = "|";
	private static final String COLUMN_DELIM = "~";
}
