package com.pf.inktera.activities.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.util.ActivityUtil;

import java.util.regex.Pattern;

/**
 * Asks for the account's email and requests a new password for it. Reached from the sign-in
 * screen, so it opens without an account.
 */
@NoLoginRequired
public class LostPasswordActivity extends BaseActivity {

	EditText mEmailEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_lost_password);

		mEmailEditText = (EditText) findViewById(R.id.lost_password_email);

		// A registered account's email is offered as the default.
		Account account = BrunoApi.getInstance().getCurrentAccount();
		if (account != null && !BrunoApi.isAnonymous()) {
			mEmailEditText.setText(account.email);
		}
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.section_password_reset_title);
	}

	public void onBtnResetPasswordClick(View v) {
		String email = mEmailEditText.getText().toString().trim();
		if (!Pattern.matches(getString(R.string.email_regex), email)) {
			Toast.makeText(this, R.string.lost_password_invalid_email, Toast.LENGTH_SHORT).show();
		} else if (isSingleClick()) {
			ActivityUtil.hideSoftKeyboard(this);
			// Shows the confirmation and finishes this screen once the request succeeds.
			submitPasswordReset(email);
		}
	}
}
