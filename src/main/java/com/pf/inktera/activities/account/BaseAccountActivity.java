/*
 * Base for account screens that closes itself at creation when the current account is anonymous;
 * RegisterAndBillingActivity is exempt, and a null account does not close it.
 */
package com.pf.inktera.activities.account;

import android.os.Bundle;

import com.pf.inktera.BaseActivity;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;

abstract public class BaseAccountActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Don't offer account functionality if they're anonymous
		Account account = BrunoApi.getInstance().getCurrentAccount();
		if (!(this instanceof RegisterAndBillingActivity) && account != null && account.isAnonymous()) {
			finish();
		}
}
}
