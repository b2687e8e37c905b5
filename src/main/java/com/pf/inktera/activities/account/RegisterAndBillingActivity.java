package com.pf.inktera.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.BaseBillingActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.core.RequireNetwork;
import com.welbelor.dialogs.PasswordDialog;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Eula;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.ThemeUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Registers an anonymous user and saves their card in one screen (the book page's purchase with a
 * card). The anonymous account is merged into the new one. The result is RESULT_OK once the user
 * is registered; if only the card fails, the account stays registered and the card can be
 * entered again.
 */
@NoLoginRequired
@RequireNetwork
public class RegisterAndBillingActivity extends BaseBillingActivity {

	protected EditText mEmailEditText;
	protected EditText mFirstNameEditText;
	protected EditText mLastNameEditText;
	protected EditText mPasswordEditText;
	protected EditText mPasswordRepeatEditText;

	CheckBox[] mSubscribeBoxes;

	/**
	 * Blocks a second submission while one is running.
	 */
	boolean mRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_register_and_billing);
		attachViews();

		mEmailEditText = (EditText) findViewById(R.id.EmailEditText);
		mFirstNameEditText = (EditText) findViewById(R.id.FirstNameEditText);
		mLastNameEditText = (EditText) findViewById(R.id.LastNameEditText);
		mPasswordEditText = (EditText) findViewById(R.id.PasswordEditText);
		mPasswordRepeatEditText = (EditText) findViewById(R.id.PasswordRepeatEditText);

		mSubscribeBoxes = ThemeUtils.appendSubscriptionBoxes(this, R.id.register_billing_agree);

		Analytics.viewingScreen("Register and Billing");
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.section_create_new_account_title);
	}

	public void onBtnLicenseAgreementClick(View v) {
		Intent i = new Intent(this, LicenseAgreementActivity.class);
		i.putExtra("from_create", true);
		startActivity(i);
	}

	public void onBtnCancelClick(View v) {
		setResult(BrunoApi.isAnonymous() ? RESULT_CANCELED : RESULT_OK);
		finish();
	}

	public void onBtnCreateAccountClick(View v) {
		if (!isSingleClick() || mRunning) {
			return;
		}
		// After a card failure the account already exists, so only the card is sent again.
		final boolean register = BrunoApi.isAnonymous();
		if (register && !checkAccountFields()) {
			return;
		}
		collectInfo();
		String invalidFieldMessage = checkFields();
		if (invalidFieldMessage != null) {
			Toast.makeText(this, invalidFieldMessage, Toast.LENGTH_LONG).show();
			return;
		}
		ActivityUtil.hideSoftKeyboard(this);
		mRunning = true;

		final String email = mEmailEditText.getText().toString().trim();
		final String firstName = mFirstNameEditText.getText().toString();
		final String lastName = mLastNameEditText.getText().toString();
		final String password = mPasswordEditText.getText().toString();

		new Spinner<Void, Void>(this, getString(register ? R.string.create_account_creating : R.string.spinner_saving)) {
			@Override
			protected Void run(Void... params) throws Exception {
				if (register) {
					// The current EULA is the one accepted by registering.
					Eula eula = BrunoApi.getInstance().getEula(null);
					Account account = new Account();
					account.deviceKey = Application.getUUID();
					account.email = email;
					account.firstName = firstName;
					account.lastName = lastName;
					account.password = password;
					account.eulaAcceptedId = eula.id;
					account.preferences = new JSONObject();
					account.preferences.put("country", Locale.getDefault().getCountry());
					account.preferences.put("language", Locale.getDefault().getLanguage());
					account.newsletters = ThemeUtils.parseSubscriptions(mSubscribeBoxes);
					BrunoApi.getInstance().createAccount(account);
					setMessage(getString(R.string.spinner_saving));
				}
				performUpdate();
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
				mRunning = false;
				PasswordDialog.touchPasswordNag();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			protected void onException(Exception e) {
				mRunning = false;
				// Still anonymous: the account was not created, and its errors show as they are.
				// Registered: only the card failed, and the user stays registered.
				if (BrunoApi.isAnonymous()) {
					super.onException(e);
					return;
				}
				setResult(RESULT_OK);
				if (!BaseBillingActivity.handlePaymentError(RegisterAndBillingActivity.this, e, R.string.card_invalid_edit_helper)) {
					super.onException(e);
				}
			}
		}.execute();
	}

	/**
	 * The account fields, in order; only the first failing check shows a message.
	 */
	private boolean checkAccountFields() {
		String email = mEmailEditText.getText().toString().trim();
		String password = mPasswordEditText.getText().toString();
		int message = 0;
		if (!Pattern.matches(getString(R.string.email_regex), email)) {
			message = R.string.account_invalid_email;
		} else if (password.length() == 0) {
			message = R.string.account_password_required;
		} else if (!password.equals(mPasswordRepeatEditText.getText().toString())) {
			message = R.string.account_passwords_do_not_match;
		}
		if (message != 0) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		return message == 0;
	}
}
