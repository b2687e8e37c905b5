package com.pf.inktera.activities.account;

import android.os.Bundle;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.welbelor.core.NoLoginRequired;

/**
 * Shows the privacy policy of the store's owner (R.string.privacy_owner).
 */
@NoLoginRequired
public class PrivacyPolicyActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_privacy_policy);

		TextView policyText = (TextView) findViewById(R.id.privacy_text);
		policyText.setText(getString(R.string.privacy_policy_text, getString(R.string.privacy_owner),
				getString(R.string.support_email)));
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.account_manage_account_privacy_policy_text, getString(R.string.privacy_owner));
	}
}
