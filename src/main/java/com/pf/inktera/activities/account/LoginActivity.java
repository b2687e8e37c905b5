package com.pf.inktera.activities.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.DownloadService;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.RestException;
import com.welbelor.util.Utils;

/**
 * Sign-in screen. The login gate sends users without an account here, so it opens without one.
 * Started for a result, it returns RESULT_OK once signed in; otherwise it goes on to the store.
 */
@NoLoginRequired
public class LoginActivity extends BaseActivity {

	EditText mEmailEditText;
	EditText mPasswordEditText;

	/**
	 * Whether a registered account existed when the screen opened, so that an account created from
	 * the link here also counts as signed in when the user comes back.
	 */
	boolean mWasRegistered;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_login);

		mEmailEditText = (EditText) findViewById(R.id.login_email);
		mPasswordEditText = (EditText) findViewById(R.id.login_password);

		TextView privacyLink = (TextView) findViewById(R.id.privacy_link_text);
		privacyLink.setText(getString(R.string.account_manage_account_privacy_policy_text, getString(R.string.privacy_owner)));

		mWasRegistered = isRegistered();

		Analytics.viewingScreen("Sign In");
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.login_signin_button);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mWasRegistered && isRegistered()) {
			onSignedIn();
		}
	}

	private static boolean isRegistered() {
		return BrunoApi.getInstance().isLoggedIn() && !BrunoApi.isAnonymous();
	}

	public void onBtnSignInClick(View v) {
		final String email = mEmailEditText.getText().toString().trim();
		final String password = mPasswordEditText.getText().toString();
		if (email.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.login_missing_fields, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isSingleClick()) {
			return;
		}
		ActivityUtil.hideSoftKeyboard(this);

		new Spinner<Void, Account>(this, getString(R.string.verifying_account)) {
			String error;

			@Override
			protected Account run(Void... params) throws Exception {
				Account account = null;
				try {
					account = BrunoApi.getInstance().signin(email, password);
				} catch (RestException re) {
					// A refused sign-in shows the server's own message; other failures go to the
					// Spinner's usual handling.
					if (!re.isUnauthorized()) {
						throw re;
					}
					error = re.getBody();
				}
				if (account != null) {
					BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
				}
				return account;
			}

			@Override
			protected void onSuccess(Account account) {
				if (account == null) {
					mPasswordEditText.setText("");
					ActivityUtil.showErrorDialog(LoginActivity.this, getString(R.string.error),
							TextUtils.isEmpty(error) ? getString(R.string.login_invalid_credentials) : error);
				} else {
					// Downloads of the previous account stop; the new account's start afresh.
					DownloadService.shutdown(LoginActivity.this);
					touchPasswordNag();
					mWasRegistered = true;
					onSignedIn();
				}
			}
		}.execute();
	}

	private void onSignedIn() {
		if (getCallingActivity() != null) {
			setResult(RESULT_OK);
		} else {
			BookstoreActivity.startActivityAtStore(this);
		}
		finish();
	}

	public void onBtnCreateAccountClick(View v) {
		startCreateNewAccountActivity();
	}

	public void onBtnLostPasswordClick(View v) {
		startLostPasswordActivity();
	}

	public void onBtnLicenseAgreementClick(View v) {
		startLicenseAgreementActivity();
	}

	public void onBtnPrivacyClick(View v) {
		startPrivacyPolicyActivity();
	}

	public void onBtnHelpLinkClick(View v) {
		startHelpActivity();
	}
}
