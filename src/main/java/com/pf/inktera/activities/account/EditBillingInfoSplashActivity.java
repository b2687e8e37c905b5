package com.pf.inktera.activities.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.RequireNetwork;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.PaymentMethod;

/**
 * The card on file, reached from AccountActivity after the password check. The card can be added
 * or replaced (EditBillingInfoActivity) or deleted.
 */
@RequireNetwork
public class EditBillingInfoSplashActivity extends BaseAccountActivity {

	TextView mCardText;
	View mDeleteButton;
	PaymentMethod mPaymentMethod;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_edit_billing_splash);

		mCardText = (TextView) findViewById(R.id.card_on_file_text);
		mDeleteButton = findViewById(R.id.btnDeleteCard);
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.section_account_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume, so a card saved by EditBillingInfoActivity shows here.
		updateViews();
	}

	private void updateViews() {
		Account account = BrunoApi.getInstance().getCurrentAccount();
		mPaymentMethod = account != null ? account.paymentMethod : null;

		if (mPaymentMethod != null && mPaymentMethod.ccNumber != null) {
			String creditCard = mPaymentMethod.ccNumber;
			// Only the last four characters are shown.
			creditCard = creditCard.substring(Math.max(0, creditCard.length() - 4));
			mCardText.setText(getString(R.string.account_edit_billing_splash_page_card, creditCard));
			mDeleteButton.setVisibility(View.VISIBLE);
		} else {
			mCardText.setText(R.string.account_edit_billing_splash_page_no_card);
			mDeleteButton.setVisibility(View.GONE);
		}
	}

	public void onBtnEditCardClick(View v) {
		if (isSingleClick()) {
			startActivity(new Intent(this, EditBillingInfoActivity.class));
		}
	}

	public void onBtnDeleteCardClick(View v) {
		if (mPaymentMethod == null) {
			return;
		}
		final Long paymentMethodId = mPaymentMethod.id;
		new AlertDialog.Builder(this)
				.setMessage(R.string.account_edit_billing_splash_page_delete_confirm)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteCard(paymentMethodId);
					}
				}).show();
	}

	void deleteCard(final Long paymentMethodId) {
		new Spinner<Void, Void>(this, getString(R.string.account_edit_billing_splash_page_deleting)) {
			@Override
			protected Void run(Void... params) throws Exception {
				// Deleting also refreshes the stored account.
				BrunoApi.getInstance().deletePaymentMethod(paymentMethodId);
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
				if (!isFinishing()) {
					updateViews();
				}
			}
		}.execute();
	}
}
