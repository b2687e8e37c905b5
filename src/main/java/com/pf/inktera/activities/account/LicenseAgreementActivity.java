package com.pf.inktera.activities.account;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Eula;

/**
 * Shows the end-user licence agreement. From the sign-up screen (extra "from_create") it is the
 * current agreement, the one a new account accepts; otherwise the one the account accepted.
 */
@NoLoginRequired
public class LicenseAgreementActivity extends BaseActivity {

	public static final String FROM_CREATE = "from_create";

	TextView mLicenseText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_license_agreement);

		mLicenseText = (TextView) findViewById(R.id.license_text);

		Long eulaId = null;
		Account account = BrunoApi.getInstance().getCurrentAccount();
		if (!getIntent().getBooleanExtra(FROM_CREATE, false) && account != null) {
			eulaId = account.eulaAcceptedId;
		}
		final Long finalEulaId = eulaId;

		new Spinner<Void, Eula>(this) {
			@Override
			protected Eula run(Void... params) throws Exception {
				return BrunoApi.getInstance().getEula(finalEulaId);
			}

			@Override
			protected void onSuccess(Eula eula) {
				if (eula.bodyText != null) {
					mLicenseText.setText(Html.fromHtml(eula.bodyText));
				}
			}
		}.execute();
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.license_agreement_title);
	}
}
