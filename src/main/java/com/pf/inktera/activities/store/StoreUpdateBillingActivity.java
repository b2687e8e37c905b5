/*
 * Lets the user enter or update billing details and reports the outcome to the calling activity.
 * Cancel finishes with RESULT_CANCELED and no data. Buy gathers and validates the form through the
 * base billing class, saves it on a background Spinner task, and finishes with RESULT_OK and
 * USE_ONCE set to false. A validation failure shows a toast and leaves the screen open. A save
 * failure goes first to the payment-error handler and otherwise to the Spinner's throttled error
 * dialogs.
 */
package com.pf.inktera.activities.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.BaseBillingActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.RequireNetwork;

@RequireNetwork
public class StoreUpdateBillingActivity extends BaseBillingActivity {
    // Return Intent keys
    public static final String USE_ONCE = "use_once";

    // Core activity inflation and event binding

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.store_enter_or_update_billing_info);
        super.attachViews();
    }

    public void onBtnCancelClick(View v) {
        StoreUpdateBillingActivity.this.setResult(RESULT_CANCELED);
        finish();
    }

    public void onBtnBuyClick(View v) {
        super.collectInfo();

        // A null message means every field passed; any other value is the text shown in the toast
        // below.
        String invalidFieldMessage = super.checkFields();

        if (invalidFieldMessage == null) {
            new Spinner<Void, Void>(this, getString(R.string.spinner_saving)) {
                @Override
                protected Void run(Void... params) throws Exception {
                    // Runs on the background thread; any exception it throws reaches onException
                    // instead of onSuccess.
                    StoreUpdateBillingActivity.super.performUpdate();
                    return null;
                }

                @Override
                protected void onSuccess(Void nothing) {
                    Intent intent = new Intent();
                    intent.putExtra(USE_ONCE, false);
                    StoreUpdateBillingActivity.this.setResult(RESULT_OK, intent);
                    StoreUpdateBillingActivity.this.finish();
                }

                @Override
                protected void onException(Exception e) {
                    // The payment handler gets the first chance; only when it returns false does
                    // the generic Spinner handling run.
                    if (!BaseBillingActivity.handlePaymentError(StoreUpdateBillingActivity.this.getActivity(), e,
                            R.string.card_invalid_edit_helper)) {
                        super.onException(e);
                    }
                }
            }.execute();
        } else {
            // Field error - show message
            Toast.makeText(this, invalidFieldMessage, Toast.LENGTH_LONG).show();
        }
    }
}
