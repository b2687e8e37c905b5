package com.pf.inktera.activities.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.RequireNetwork;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.util.ActivityUtil;

import java.util.regex.Pattern;

/**
 * Changes the account's email or password, reached from AccountActivity after the password check.
 * Each change is saved on its own.
 */
@RequireNetwork
public class EditAccountInfoActivity extends BaseAccountActivity {

	EditText mEmailEditText;
	EditText mPasswordEditText;
	EditText mPasswordRepeatEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_edit_account_info);

		mEmailEditText = (EditText) findViewById(R.id.EmailEditText);
		mPasswordEditText = (EditText) findViewById(R.id.PasswordEditText);
		mPasswordRepeatEditText = (EditText) findViewById(R.id.PasswordRepeatEditText);

		Account account = BrunoApi.getInstance().getCurrentAccount();
		if (account != null) {
			mEmailEditText.setText(account.email);
		}
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.section_edit_account_title);
	}

	public void onBtnChangeEmailClick(View v) {
		if (!isSingleClick()) {
			return;
		}
		final String email = mEmailEditText.getText().toString().trim();
		if (!Pattern.matches(getString(R.string.email_regex), email)) {
			Toast.makeText(this, R.string.account_invalid_email, Toast.LENGTH_SHORT).show();
			return;
		}
		ActivityUtil.hideSoftKeyboard(this);
		new Spinner<Void, Void>(this, getString(R.string.spinner_saving)) {
			@Override
			protected Void run(Void... params) throws Exception {
				BrunoApi.getInstance().changeEmail(email);
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
				touchPasswordNag();
				Toast.makeText(EditAccountInfoActivity.this, R.string.account_email_changed, Toast.LENGTH_LONG).show();
				finish();
			}
		}.execute();
	}

	public void onBtnChangePasswordClick(View v) {
		if (!isSingleClick()) {
			return;
		}
		final String password = mPasswordEditText.getText().toString();
		if (password.length() == 0) {
			Toast.makeText(this, R.string.account_password_required, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!password.equals(mPasswordRepeatEditText.getText().toString())) {
			Toast.makeText(this, R.string.account_passwords_do_not_match, Toast.LENGTH_SHORT).show();
			return;
		}
		ActivityUtil.hideSoftKeyboard(this);
		new Spinner<Void, Void>(this, getString(R.string.spinner_saving)) {
			@Override
			protected Void run(Void... params) throws Exception {
				BrunoApi.getInstance().changePassword(password);
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
				touchPasswordNag();
				Toast.makeText(EditAccountInfoActivity.this, R.string.account_password_changed, Toast.LENGTH_LONG).show();
				finish();
			}
		}.execute();
	}
}
