/*
 * Displays the history of one PIN balance. startActivity puts the balance in the intent under
 * "mBalance", onCreate reads it back, and the action bar title is built from its title.
 */
package com.pf.inktera.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.model.PinBalance;

public class BalanceHistoryActivity extends BaseAccountActivity {
	private static final String TAG = Application.TAG("BalanceHistoryActivity");
	
	PinBalance mBalance;
	
	/**
	 * The extra key used here must match the one read in onCreate.
	 */
	public static void startActivity(Context context, PinBalance balance) {
		Intent intent = new Intent(context, BalanceHistoryActivity.class);
		intent.putExtra("mBalance", balance);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBalance = getIntent().getParcelableExtra("mBalance");

		setContentView(R.layout.account_balance);	
	}
	
	@Override
	protected String getActionBarTitle() {
		return getString(R.string.x_history, mBalance.title);
	}
	
	public PinBalance getPinBalance() {
		return mBalance;
	}
}
