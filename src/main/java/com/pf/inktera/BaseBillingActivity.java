/*
 * Runs the card-entry form shared by billing screens. attachViews binds the views and shows the
 * first offered coupon. It also turns the expiry spinner choices into two-digit month and year
 * strings, and shows a toast when the card number or code field loses focus with bad content.
 * checkFields validates the form, collectInfo copies the text fields into the protected strings,
 * and performUpdate sends those strings to BrunoApi as a new payment method. attachViews must run
 * before checkFields or collectInfo, which read the views, and collectInfo must run before
 * performUpdate, which reads only the string fields.
 */
package com.pf.inktera;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.activities.account.BaseAccountActivity;
import com.welbelor.core.Application;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Coupon;
import com.welbelor.model.PaymentMethod;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.RestException;
import com.welbelor.util.Strings;

import java.io.IOException;
import java.net.ConnectException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BaseBillingActivity extends BaseAccountActivity {
    private static final String TAG = "BaseBillingActivity";

    /**
     * Selectors for checkValidFormField; ALL_FIELDS enters the switch at its top case and can fall
     * through the other three.
     */
    private static final int ALL_FIELDS = 0;
	private static final int CARD_NUMBER_FIELD = 1;
	private static final int CARD_DATE_FIELDS = 2;
    private static final int CARD_CODE_FIELD = 3;

    protected EditText mCardNumEditText;
    protected EditText mCardCodeEditText;

    protected EditText mBillingZipEditText;

    protected Spinner mExpMonthSpinner;
    protected Spinner mExpYearSpinner;
    protected TextView mCouponText;

    /**
     * expMonth and expYear are set only by the spinner listeners: null before the first selection,
     * "" for the first (placeholder) item, otherwise two digits.
     */
    protected String expMonth;
    protected String expYear;
    protected String cardNumber;
    protected String cardCode;
    protected String billingZip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getActionBarTitle() {
        return this.getString(R.string.section_account_title);
    }

    public void attachViews() {
        mCouponText = (TextView)findViewById(R.id.billing_info_coupon);
        Coupon c = null;
        String currency = null;
        Account a = BrunoApi.getInstance().getCurrentAccount();
        if (a != null) {
            // Only the first offered coupon is shown, formatted in that offer's own currency.
            if (!a.offeredCoupons.isEmpty()) {
                c = a.offeredCoupons.get(0).coupon;
                currency = a.offeredCoupons.get(0).currency;
            }
        }
        if (c != null) {
            mCouponText.setText(
                    Html.fromHtml(this
                            .getString(R.string.store_billing_promo_text,
                                    Strings.formatMoney(c.amount, currency))));
            mCouponText.setVisibility(TextView.VISIBLE);
        } else {
            mCouponText.setVisibility(TextView.GONE);
        }

        mCardNumEditText = (EditText)findViewById(R.id.billing_info_card_number);
        mCardNumEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String s = BaseBillingActivity.this.checkValidFormField(CARD_NUMBER_FIELD);
                    if (s != null) {
                        Toast.makeText(BaseBillingActivity.this, s, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mExpMonthSpinner = (Spinner)findViewById(R.id.billing_info_expiration_mm);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.months, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mExpMonthSpinner.setAdapter(adapter);
        mExpMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> l, View v, int position, long id) {
                // Position 0 clears the month, so the spinner position itself is the month number:
                // position 3 gives "03".
                if (position > 0) {
                    expMonth = String.format("%02d", position);
                } else {
                    expMonth = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> l) {
            }
        });

        mExpYearSpinner = (Spinner)findViewById(R.id.billing_info_expiration_yy);
        List<CharSequence> yearsList = Application.getNextTenYears(this);
        adapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, yearsList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mExpYearSpinner.setAdapter(adapter);
        mExpYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                String chosen = parent.getSelectedItem().toString();
                // The placeholder item clears the year
                if (!getString(R.string.bill_exp_date_yy).equals(chosen)) {
                    // Reformats the four-digit year to two digits, e.g. "2031" becomes "31"; on a
                    // parse failure the method returns and expYear keeps its previous value.
                    SimpleDateFormat inSdf = new SimpleDateFormat("yyyy");
                    SimpleDateFormat outSdf = null;
                    Date date;
                    try {
                        date = inSdf.parse(chosen);
                    } catch (ParseException x) {
                        return;
                    }
                    outSdf = new SimpleDateFormat("yy");
                    expYear = outSdf.format(date);
                } else {
                    expYear = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> l) {
            }
        });

        mCardCodeEditText = (EditText)findViewById(R.id.billing_info_card_verification);
        mCardCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String s = BaseBillingActivity.this.checkValidFormField(CARD_CODE_FIELD);
                    if (s != null) {
                        Toast.makeText(BaseBillingActivity.this, s, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        adapter =
                ArrayAdapter.createFromResource(
                        this,
                        R.array.states,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBillingZipEditText = (EditText)findViewById(R.id.billing_info_zip_code);

    }

    /**
     * Send the collected card information to the server. If there is a saved PaymentMethod,
     * it is deleted once the new card is created. The caller handles any exceptions.
     */
    public void performUpdate() throws ConnectException, RestException, IOException {
        // first, pull all of the params from the collected fields
        final PaymentMethod paymentMethod = new PaymentMethod();
        // Expiry values come from the spinner listeners rather than collectInfo, so they reflect
        // the current spinner selection.
        paymentMethod.ccNumber = cardNumber;
        paymentMethod.expireMm = expMonth;
        paymentMethod.expireYy = expYear;
        paymentMethod.cardCode = cardCode;
        paymentMethod.billingZip = billingZip;

        // try and update the new card information, then delete the old payment method (if any)
        final PaymentMethod oldPaymentMethod = BrunoApi.getInstance().getCurrentAccount().paymentMethod;
        BrunoApi.getInstance().createPaymentMethod(paymentMethod);
        if (oldPaymentMethod != null) {
            BrunoApi.getInstance().deletePaymentMethod(oldPaymentMethod.id);
        }
    }

    /**
     * Check the fields for validity.
     *
     * @return message if the field content is not valid, or null if is valid
     */
    private String checkValidFormField(int formField) {
        String invalidFieldMessage = null;
        boolean isAllFields = false;

		// For ALL_FIELDS the cases run in sequence and stop at the first one that sets a message;
		// single-field selectors break after their own check because isAllFields stays false.
		switch(formField) {
			case ALL_FIELDS:
                isAllFields = true; // Checking all fields
                // expiration date check two fields and fall through, done if valid
                if (expMonth == null || expMonth.equals("")) {
                    invalidFieldMessage = getResources().getString(R.string.bill_default_invalid_field_message);
                }
                if (expYear == null || expYear.equals("")) {
                    invalidFieldMessage = getResources().getString(R.string.bill_default_invalid_field_message);
                }
                if (invalidFieldMessage != null) {
                    break;
                }

			case CARD_NUMBER_FIELD:
                String cardNum = mCardNumEditText.getText().toString();
                // Only lengths 1 to 12 are rejected: a 12-digit entry gets the short message,
                // while an empty field passes this check.
                if (cardNum.length() < 13 && cardNum.length() > 0) {
                    invalidFieldMessage = getResources().getString(R.string.bill_short_cardnumber);
                }
                if (!isAllFields || invalidFieldMessage != null) {
                    break;
                }

			case CARD_DATE_FIELDS:
                if (!expMonth.equals("") && !expYear.equals("")) {
                    SimpleDateFormat inSdf = new SimpleDateFormat("MMyy");
                    Date expDate = null;
                    try {
                        // Month and year are concatenated as "MMyy", e.g. "07" + "31" parses from
                        // "0731"; a failed parse gives the bad-date message and skips the age
                        // check.
                        expDate = inSdf.parse(expMonth + expYear);
                    } catch (ParseException x) {
                        invalidFieldMessage = getResources().getString(R.string.bill_bad_exp_message);
                    }
                    // A card is good through the end of its expiry month, so only a month
                    // before the current one ("yyMM" order) is old.
                    if (expDate != null) {
                        // Both sides are fixed-width digit strings, so string order matches date
                        // order: expiry "27" + "03" = "2703" sorts below a current "2705" and is
                        // reported as old, while "2705" itself is accepted.
                        if ((expYear + expMonth).compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
                            invalidFieldMessage = getResources().getString(R.string.bill_old_exp_message);
                        }
                    }
                }
                if (!isAllFields || invalidFieldMessage != null) {
                    break;
                }

			case CARD_CODE_FIELD:
                String cardCode = mCardCodeEditText.getText().toString();
                // As with the card number, an empty code passes; only one or two characters are
                // rejected.
                if (cardCode.length() < 3 && cardCode.length() > 0) {
                    invalidFieldMessage = getResources().getString(R.string.bill_short_cardcode);
                }
                break;
		}

        return invalidFieldMessage;
    }

    // Check for all fields for validity
    public String checkFields() {
        // Returns the first message found in switch order, or null when every check passes.
        return checkValidFormField(ALL_FIELDS);
    }

    /**
     * collect the basic card information into member variables
     */
    public void collectInfo() {
        // Copies the raw text without trimming or validation.
        cardNumber = mCardNumEditText.getText().toString();
        cardCode = mCardCodeEditText.getText().toString();
        billingZip = mBillingZipEditText.getText().toString();
    }

    /**
     * Handle any payment errors from the update/acquire process
     *
     * @return true if an error dialog was shown for a 400 response
     */
    public static boolean handlePaymentError(Activity context, Exception e, int stringId) {
        boolean handled = false;
        if (e instanceof RestException) {
            RestException re = (RestException)e;
            // Only an HTTP 400 RestException shows a dialog; stringId must be a format resource
            // taking the response body as its argument. Any other exception returns false and is
            // left to the caller.
            if (re.getStatusCode() == 400) {
                handled = true;
                ActivityUtil.showErrorDialog(context, context.getString(R.string.error), context.getString(stringId, re.getBody()));
            }
        }
        return handled;
    }
}
