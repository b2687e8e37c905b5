/*
 * Runs the registration form. onCreate looks up the fields and appends newsletter boxes. The
 * create button validates the input with checkFields, which also copies it into the string fields.
 * A Spinner then builds an Account from those fields, creates it with BrunoApi and links or
 * creates an Adobe ID, and on success returns RESULT_OK and finishes. createAccountRunning blocks
 * a second submission until the first succeeds or fails.
 */
package com.pf.inktera.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.dialogs.PasswordDialog;
import com.welbelor.model.Account;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.AdobeIdLink;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Eula;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.ThemeUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

@NoLoginRequired
public class CreateNewAccountActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code that onActivityResult reacts to by opening the billing screen.
	 */
	public static final int GET_ADOBE_PASSWORD = 10;

	protected String mFirstName;
	protected String mLastName;
	protected String mEmail;
	protected String mRepeatPassword;
	protected String mPassword;

	protected EditText mEmailEditText;
	protected EditText mFirstNameEditText;
	protected EditText mLastNameEditText;
	protected EditText mPasswordEditText;
	protected EditText mPasswordRepeatEditText;
	protected Button mCreateAccountButton;
	protected TextView mLicenseText;
	protected EditText mAdobeEmailText;
	protected EditText mAdobePasswordText;

	CheckBox[] mSubscribeBoxes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_account);

		mEmailEditText = (EditText) findViewById(R.id.EmailEditText);
		mFirstNameEditText = (EditText) findViewById(R.id.FirstNameEditText);
		mLastNameEditText = (EditText) findViewById(R.id.LastNameEditText);
		mPasswordEditText = (EditText) findViewById(R.id.PasswordEditText);
		mPasswordRepeatEditText = (EditText) findViewById(R.id.PasswordRepeatEditText);
		mCreateAccountButton = (Button) findViewById(R.id.CreateAccountButton);
		mLicenseText = (TextView) findViewById(R.id.LicenseTextView);
		mLicenseText.setOnClickListener(this);
		
		TextView privacyLink = (TextView) findViewById(R.id.privacy_link_text);
		// Builds the "and" text, a non-breaking space and the underlined privacy text, which
		// Html.fromHtml renders in the link view.
		String html = getString(R.string.and) + "&nbsp;<u>" + getString(R.string.account_manage_account_privacy_policy_text, getString(R.string.privacy_owner)) + "</u>";

		privacyLink.setText(Html.fromHtml(html));
		mLicenseText.setOnClickListener(this);
		
		mSubscribeBoxes = ThemeUtils.appendSubscriptionBoxes(this, R.id.CreateAccountButton);

		Analytics.viewingScreen("Register");
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.section_create_new_account_title);
	}

	/**
	 * Set before the Spinner starts and cleared in finally blocks of both onSuccess and
	 * onException, so either outcome allows another attempt.
	 */
	boolean createAccountRunning = false;
	
	public void onBtnCreateAccountClick(View v) {
		if (isSingleClick()) {
			Account account = BrunoApi.getInstance().getCurrentAccount();
			// Registration only runs when there is no account or only an anonymous one; a
			// registered user just gets RESULT_OK and the screen closes.
			if (account == null || account.isAnonymous()) {
				ActivityUtil.hideSoftKeyboard(this);
				if (checkFields() && !createAccountRunning) {
					
					createAccountRunning = true;
					
					new Spinner<Void,Void>(this, getString(R.string.create_account_creating)) {
						
						Account account = new Account();
						
						@Override
						protected Void run(Void... params) throws Exception {
							Eula eula = BrunoApi.getInstance().getEula(null);
							account.deviceKey = Application.getUUID();
							account.email = mEmail;
							account.firstName = mFirstName;
							account.lastName = mLastName;
							account.password = mPassword;
							account.eulaAcceptedId = eula.id;
							account.preferences = new JSONObject();
							account.preferences.put("country", Locale.getDefault().getCountry());
							account.preferences.put("language", Locale.getDefault().getLanguage());
							account.newsletters = ThemeUtils.parseSubscriptions(CreateNewAccountActivity.this.mSubscribeBoxes);
							
							// Read before createAccount, so it still holds the prior, possibly
							// anonymous, account and its Adobe email.
							Account mergeAccount = BrunoApi.getInstance().getCurrentAccount();
							Account newAccount = BrunoApi.getInstance().createAccount(account);
							
							// If the old account had an Adobe email and the new one has a
							// different one, the new one is activated. If the old account had none
							// (or there was none) and the new one has none, an Adobe ID link is
							// created and activated, and the account refreshed. Every other
							// combination does nothing with Adobe.
							if (mergeAccount != null && mergeAccount.adobeEmail != null) {
								if (newAccount.adobeEmail != null && !mergeAccount.adobeEmail.equals(newAccount.adobeEmail)) {
									AdobeApi.getInstance().activateAdobe(newAccount.adobeEmail, newAccount.adobePassword, "register_a");
								}
							} else if (newAccount.adobeEmail == null) {
								// Updates the spinner text before the slow Adobe steps.
								setMessage(getString(R.string.adobe_creating_this_could_take_a_minute));
								AdobeIdLink adobeId = new AdobeIdLink();
								adobeId = BrunoApi.getInstance().createAdobeIdLink(adobeId);
								AdobeApi.getInstance().activateAdobe(adobeId.email, adobeId.password, "register_b");
								BrunoApi.getInstance().refreshAccount(true);
							}
							return null;
						}
						// The result is set before finish so the caller sees RESULT_OK.
						@Override
						protected void onSuccess(Void result) {
							try {
								setResult(RESULT_OK);
								
								PasswordDialog.touchPasswordNag();
								
								finish();
							} finally {
								createAccountRunning = false;
							}
							account = null;
						}
						@Override
						protected void onException(Exception exception) {
							try {
								super.onException(exception);
							} finally {
								createAccountRunning = false;
							}
						}
						
					}.execute();
					
				}
			} else {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * For GET_ADOBE_PASSWORD, whatever the result code, this opens the billing editor after the
	 * nag is touched and closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == GET_ADOBE_PASSWORD) {
			//touch the password nag
			touchPasswordNag();
			
			startActivity(new Intent(this, EditBillingInfoActivity.class));
			finish();
		}
	}

	public void onBtnLicenseAgreementClick(View v) {
		Intent i = new Intent(this, LicenseAgreementActivity.class);
		i.putExtra("from_create", true);
		startActivity(i);
	}



	/**
	 * Copies all five inputs into fields, then checks in order: empty email, email against the
	 * email_regex resource, empty password, and a matching repeat. The first failure shows a toast
	 * and returns false. Example: a valid email with password "abc" and repeat "abd" fails only
	 * the last check. Names are not checked.
	 */
	private boolean checkFields() {
		boolean res = false;

		mEmail = mEmailEditText.getText().toString();
		mFirstName = mFirstNameEditText.getText().toString();
		mLastName = mLastNameEditText.getText().toString();
		mPassword = mPasswordEditText.getText().toString();
		mRepeatPassword = mPasswordRepeatEditText.getText().toString();
		if (mEmail.length() == 0) {
			Toast.makeText(getApplicationContext(), "You must enter a valid e-mail account to create an account.", Toast.LENGTH_SHORT).show();
		} else if (!Pattern.matches(this.getResources().getString(R.string.email_regex), mEmail)) {
			Toast.makeText(this, "invalid email", Toast.LENGTH_SHORT).show();
		}
		else if (mPassword.length() == 0) {
			Toast.makeText(getApplicationContext(), "You must enter a password to create an account.", Toast.LENGTH_SHORT).show();
		} else if (!mPassword.contentEquals(mRepeatPassword)) {
			Toast.makeText(getApplicationContext(), "The password entries do not match.", Toast.LENGTH_SHORT).show();
		} else {
			res = true;
		}

		return res;
	}

	/**
	 * mLicenseText is registered with this listener, so tapping it opens the license agreement.
	 */
	@Override
	public void onClick(View view) {
		if (view == mLicenseText) {
			onBtnLicenseAgreementClick(view);
		}
	}
	
}
