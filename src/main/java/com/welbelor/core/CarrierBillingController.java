/*
 * Runs carrier (phone-bill) payment for one edition purchase through a chain of dialogs. When the
 * feature is enabled, the constructor starts background work: finding the device's carrier,
 * loading carrier price tiers and fetching the detect URL. The payment-option dialog offers the
 * device's own number, a number that was billable before, or a newly typed number. Picking one
 * resolves its carrier into mNewMdnCarrier/mNewMdn, and the activity then shows the next dialog by
 * id. The zip or pre-PIN step calls initiatePurchase, which stores the server response; the PIN
 * step then calls finalizePurchase with that response's pid and the typed PIN, and on success
 * starts the download, so initiatePurchase must run first.
 */
package com.welbelor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Carrier;
import com.welbelor.model.Edition;
import com.welbelor.model.Mdn;
import com.welbelor.model.Money;
import com.welbelor.model.OrderItem;
import com.welbelor.model.PriceTier;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.RestException;
import com.welbelor.util.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarrierBillingController {
    private static final String TAG = Application.TAG("CarrierBilling");
    private static final boolean DEBUG = false;
    /**
     * Maps currency to a second map, from requested price to the resolved tier Money. Because it
     * is static, every controller in the process shares it, and nothing in this class ever removes
     * an entry.
     */
    private static Map<String, Map<Double, Money>> _bestPriceCache = new HashMap<String, Map<Double, Money>>();


    /**
     * Background lookup of the device's own carrier. It stays null when the feature is disabled,
     * and getCarrier then returns null.
     */
    FutureTask<Carrier> mCarrierTask;
    Edition mEdition;

    /**
     * Background fetch of the billable numbers. getBillableMdns copies its filtered result into
     * mBillableMdns, and each new run of the task resets that cache to null.
     */
    FutureTask<List<Mdn>> mBillableMdnTask;
    List<Mdn> mBillableMdns;

    /**
     * Device number cached lazily by getMSISDN. It is used only while no other number has been
     * chosen.
     */
    String mMsisdn;
    /**
     * Number chosen in the option dialog (a previous or new one) and its carrier. While both are
     * set, they take the place of the device number and carrier in titles, logos, carrier tags,
     * terms and purchases. clearPaymentOptions resets both.
     */
    Carrier mNewMdnCarrier;
    String mNewMdn;
    /**
     * Tier prices grouped by currency, kept in the order the API returns them. The map is built
     * once per controller, on the first call to getPriceTiers.
     */
    Map<String, List<Double>> _priceTiers;

    /**
     * Response of the last initiatePurchase. finalizePurchase needs its "pid" value, and the
     * resend link reuses mLastZipCode.
     */
    JSONObject mLastResponse;
    String mLastZipCode;
    
    public CarrierBillingController() {
        // When disabled, all prefetching is skipped and mCarrierTask stays null.
        if (isEnabled()) {
            // try to establish a carrier ASAP, doing this as background task b/c it may block
            mCarrierTask = new FutureTask<Carrier>(new Callable<Carrier>() {
                @Override
                public Carrier call() throws Exception {
                    // Looks up the carrier of the device's own cleaned number on the background
                    // thread, never the chosen number.
                    return BrunoApi.getInstance().getCarrier(getThisMSISDN());
                }
            });
            // getCarrier later blocks on this task until it finishes.
            Application.executeBackground(mCarrierTask);
            
            Application.executeBackground(new Runnable() {
                @Override
                public void run() {
                    // Errors are swallowed, so a failed prefetch is silent. getPriceTiers later
                    // reads the tiers through getCarrierPriceTiers on its own.
                    try {
                        // fetch into cache
                        BrunoApi.getInstance().updateCarrierPriceTiers();
                    } catch (Exception e) {
                    }
                }
            });
            
            // pre-fetch detect URL
            Application.executeBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The result is thrown away. Any Throwable is logged through
                        // Utils.sendAndLog instead of escaping the background thread.
                        BrunoApi.getInstance().getDetectUrl();
                    } catch (Throwable e) {
                        Utils.sendAndLog("could not get payvia url", e);
                    }
                }
            });
        }
    }
    
    public void setEdition(Edition edition) {
        // makeBaseDialog reads mEdition for the total price, so call this before building any
        // dialog whose layout has total_price.
        mEdition = edition;
    }
    
    /**
     * true if carrier billing enabled.
     */
    public boolean isEnabled() {
        // Reads the boolean resource on every call. Both the constructor and
        // updatePaymentOptionDialog check it.
        final Resources resources = Application.getContext().getResources();
        Boolean enabled = resources.getBoolean(R.bool.bill_payvia);
        return enabled;
    }
    
    public String getMSISDN() {
        // The chosen number wins only when its carrier was also resolved; otherwise the cached
        // device number is used. For example, after a prev or new number lookup both fields are
        // set and that number is returned; after clearPaymentOptions the device number is
        // returned.
        if (mNewMdn != null && mNewMdnCarrier != null) {
            return mNewMdn;
        }
        if (mMsisdn == null) {
            mMsisdn = getThisMSISDN();
        }
        return mMsisdn;
    }
    
    public String getThisMSISDN() {
        // Queries TelephonyManager on every call, with no caching. cleanMsisdn passes a null line
        // number straight through, so callers check for null.
        final TelephonyManager T = (TelephonyManager)Application.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String mdn = T.getLine1Number();
        return cleanMsisdn(mdn);
    }

    public List<Mdn> getBillableMdns() {
        // Has three states. If a list is cached, it is returned. If no task exists, one is started
        // and null is returned, which callers treat as not ready yet. Otherwise it blocks on the
        // task, filters the result and caches it. On failure it returns an empty list without
        // caching, so the next call asks the same task again.
        if (mBillableMdns != null) return mBillableMdns;
        if (mBillableMdnTask == null) {
            startBillableMdnTask();
            return null;
        } else {
            try {
                mBillableMdns = mBillableMdnTask.get();

                // filter out "this mdn"
                String thisMsisdn = getThisMSISDN();
                if (thisMsisdn != null) {
                    // Walks backwards so that remove(i) never shifts an index that has not been
                    // visited yet. Each stored msisdn is compared as-is against the cleaned device
                    // number.
                    for (int i=mBillableMdns.size()-1; i>=0; i--) {
                        Mdn mdn = mBillableMdns.get(i);
                        if (mdn.msisdn.equals(thisMsisdn)) {
                            // This edits the list returned by the task in place, and that list
                            // becomes the cached one.
                            mBillableMdns.remove(i);
                        }
                    }
                }

                return mBillableMdns;
            } catch (ExecutionException e) {
            } catch (Exception e) {
            }
        }

        return Collections.emptyList();
    }

    public void startBillableMdnTask() {
        // Replaces any earlier task. It is called from getBillableMdns on first use and after a
        // new number is looked up, so the list gets refreshed.
        mBillableMdnTask = new FutureTask<List<Mdn>>(new Callable<List<Mdn>>() {
            @Override
            public List<Mdn> call() throws Exception {
                List<Mdn> mdns = BrunoApi.getInstance().getBillableMdns();
                // Clears the cached list so the next getBillableMdns reads this task's result
                // instead of a stale one.
                mBillableMdns = null;

                // pre-cache carrier logos
                final CoverImageManager cim = CoverImageManager.getInstance();
                // Asks CoverImageManager for each logo and discards the result, so the adapter's
                // later getCarrierDrawable calls can find the images.
                for (Mdn mdn : mdns) {
                    Carrier carrier = mdn.carrier;
                    if (carrier != null) {
                        String carrierLogo = carrier.getBestLogoUrl();
                        if (carrierLogo != null) {
                            cim.getImage(carrierLogo);
                        }
                    }
                }

                return mdns;
            }
        });
        Application.executeBackground(mBillableMdnTask);
    }
    
    public Carrier getCarrier() {
        // Blocks the calling thread until the carrier lookup ends; updatePaymentOptionDialog calls
        // this on its path. Any failure yields null, as does a disabled controller.
        if (mCarrierTask != null) {
            try {
                return mCarrierTask.get();
            } catch (ExecutionException t) {
            } catch (Exception t) {
            }
        }
        return null;
    }
    
    List<Double> getPriceTiers(String currency) {
        // Built only once per controller, so tiers that change later are not seen. Returns null
        // for a currency that has no tiers.
        if (_priceTiers == null) {
            _priceTiers = new HashMap<String, List<Double>>();

            for (PriceTier priceTier : BrunoApi.getInstance().getCarrierPriceTiers()) {
                List<Double> prices = _priceTiers.get(priceTier.currency);
                if (prices == null) {
                    prices = new ArrayList<Double>();
                    _priceTiers.put(priceTier.currency, prices);
                }
                prices.add(priceTier.price);
            }
        }

        return _priceTiers.get(currency);
    }
    
    /**
     * compute cheapest tier price >= given price (falls back to the last tier)
     */
    public Money getTierPrice(Double price, String currency) {
        Map<Double, Money> cache = _bestPriceCache.get(currency);
        if (cache == null) {
            cache = new HashMap<Double, Money>();
            _bestPriceCache.put(currency, cache);
        }

        // The key is the requested price, so 1.25 and 1.50 each get their own entry even when both
        // resolve to the same tier.
        Money tierPrice = cache.get(price);
        if (tierPrice == null) {
            List<Double> prices = getPriceTiers(currency);
            if (prices != null) {
                Double best = null;
                for (Double tierCost : prices) {
                    best = tierCost;
                    if (tierCost >= price) {
                        break;
                    }
                }
                if (best != null) {
                    tierPrice = new Money(best, currency);
                    cache.put(price, tierPrice);
                }
            }
        }

        return tierPrice;
    }

    void clearPaymentOptions() {
        // Afterwards getMSISDN, the carrier logo and replaceCarrierTags fall back to the device
        // number and mCarrierTask's carrier.
        mNewMdnCarrier = null;
        mNewMdn = null;
    }

    /**
     * figure out what buttons should be shown
     * @param activity
     * @param dialog
     */
    public void updatePaymentOptionDialog(final Activity activity, final Dialog dialog) {
        // The dialog layout must contain these ids. Each of the three options is shown or hidden
        // on its own, driven by isEnabled and by boolean resources.
        final Button thisMdnBtn = (Button)dialog.findViewById(R.id.bill_this_mdn_btn);
        final View prevMdnContainer = dialog.findViewById(R.id.bill_prev_mdn_container);
        final View newMdnContainer =  dialog.findViewById(R.id.bill_new_mdn_container);

        // May block until the background carrier lookup completes.
        final Carrier thisCarrier = getCarrier();

        if (!isEnabled()) {
            thisMdnBtn.setVisibility(View.GONE);
            prevMdnContainer.setVisibility(View.GONE);
            newMdnContainer.setVisibility(View.GONE);
        } else {
            // "this mdn" button
            if (Application.getBoolean(R.bool.bill_this_mdn) && getThisMSISDN() != null && thisCarrier != null) {
                thisMdnBtn.setText(Application.getContext().getString(R.string.this_phone_x, PhoneNumberUtils.formatNumber(getMSISDN())));
                setCarrierLogo(thisMdnBtn, thisCarrier);
                thisMdnBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The next dialog id depends on whether the device carrier requires a zip
                        // code. The chosen-number fields are cleared in onShow, so the later steps
                        // bill the device number.
                        if (thisCarrier.needsZip()) {
                            activity.showDialog(2);
                        } else {
                            activity.showDialog(5);
                        }
                    }
                });
                thisMdnBtn.setVisibility(View.VISIBLE);
            } else {
                thisMdnBtn.setVisibility(View.GONE);
            }

            // "prev" button
            final List<Mdn> billableMdns = getBillableMdns();
            if (Application.getBoolean(R.bool.bill_prev_mdn) && billableMdns != null && !billableMdns.isEmpty()) {
                final Spinner prevMdnSpinner = (Spinner)dialog.findViewById(R.id.bill_prev_mdn_spinner);

                // Both the closed spinner and its drop-down rows go through getCustomView, so
                // every row shows the formatted number right-aligned with its carrier logo.
                prevMdnSpinner.setAdapter(new ArrayAdapter<Mdn>(dialog.getContext(), android.R.layout.simple_list_item_1, billableMdns) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        return getCustomView(position, convertView, parent);
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return getCustomView(position, convertView, parent);
                    }

                    public View getCustomView(int position, View layout, ViewGroup parent) {
                        // Reuses the recycled row when one is given, and otherwise inflates the
                        // platform single-line item with no parent.
                        if (layout == null) {
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            layout = inflater.inflate(android.R.layout.simple_list_item_1, null);
                        }

                        Mdn mdn = getItem(position);

                        TextView T = (TextView)layout.findViewById(android.R.id.text1);
                        T.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        T.setText(PhoneNumberUtils.formatNumber(mdn.msisdn));
                        Carrier carrier = mdn.carrier;
                        // setCarrierLogo leaves the row without a logo when the Mdn has no
                        // carrier.
                        setCarrierLogo(T, carrier);

                        return layout;
                    }
                });

                Button prevMdnBtn = (Button)dialog.findViewById(R.id.bill_prev_mdn_btn);
                prevMdnBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickPrevMDN(activity, dialog);
                    }
                });
                prevMdnContainer.setVisibility(View.VISIBLE);
            } else {
                prevMdnContainer.setVisibility(View.GONE);
            }

            // "new" button
            if (Application.getBoolean(R.bool.bill_new_mdn)) {
                TextView newMdnText = (TextView)dialog.findViewById(R.id.bill_new_mdn_text);
                // Phone keyboard plus live formatting. onClickNewMDN's cleanMsisdn strips the
                // inserted punctuation again.
                newMdnText.setInputType(InputType.TYPE_CLASS_PHONE);
                newMdnText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

                Button newMdnBtn = (Button)dialog.findViewById(R.id.bill_new_mdn_btn);
                newMdnBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickNewMDN(activity, dialog);
                    }
                });
                newMdnContainer.setVisibility(View.VISIBLE);
            } else {
                newMdnContainer.setVisibility(View.GONE);
            }

            int visibleCount = thisMdnBtn.getVisibility() + prevMdnContainer.getVisibility() + newMdnContainer.getVisibility();
            if (visibleCount == 3*View.GONE) {
                // no payment option is available
            }

            // Runs on every show and replaces any earlier listener. It clears the previous
            // selection so a choice from an abandoned flow does not carry over.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    // reset input fields
                    clearPaymentOptions();

                    TextView newMdnText = (TextView)dialog.findViewById(R.id.bill_new_mdn_text);
                    newMdnText.setText(null);
                    newMdnText.setError(null);
                }
            });
        }
    }

    Drawable getCarrierDrawable() {
        // Prefers the chosen number's carrier over the device carrier; getCarrier may block.
        return getCarrierDrawable(mNewMdnCarrier != null ? mNewMdnCarrier : getCarrier());
    }

    Drawable getCarrierDrawable(Carrier carrier) {
        Drawable carrierIcon;
        final CoverImageManager cim = CoverImageManager.getInstance();
        // Expects a non-null carrier. If CoverImageManager has no bitmap for the logo URL, the
        // system help icon is used instead.
        Bitmap carrierLogo = cim.getImage(carrier.getBestLogoUrl());
        if (carrierLogo != null) {
            // treat logos as xhdpi
            carrierLogo.setDensity(320);
            BitmapDrawable d = new BitmapDrawable(Application.getContext().getResources(), carrierLogo);
            carrierIcon = d;
            d.setGravity(Gravity.CENTER);
        } else {
            carrierIcon = Application.getContext().getResources().getDrawable(android.R.drawable.ic_menu_help);
        }
        return carrierIcon;
    }

    void setCarrierLogo(final TextView T, Carrier carrier) {
        // A null carrier leaves the view untouched.
        if (carrier != null) {
            Drawable[] drawables = T.getCompoundDrawables();
            Drawable carrierIcon = getCarrierDrawable(carrier);
            // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
            // drawable. It is kept, while top and bottom are dropped.
            if (drawables != null && drawables[2] != null) {
                T.setCompoundDrawablesWithIntrinsicBounds(carrierIcon, null, drawables[2], null);
            } else {
                T.setCompoundDrawablesWithIntrinsicBounds(carrierIcon, null, null, null);
            }

            int padding = T.getResources().getDimensionPixelSize(R.dimen.spacing_medium);
            T.setPadding(padding, padding, padding, padding);
        }
    }


    AlertDialog.Builder makeBaseDialog(final Activity activity, View dialogView) {
        // Each optional view is filled only if the inflated layout has it. The returned builder
        // carries a Cancel negative button and no positive one; callers add a positive button or
        // replace the negative.
        TextView totalPrice = (TextView)dialogView.findViewById(R.id.total_price);
        if (totalPrice != null) {
            // Needs setEdition to have been called, otherwise mEdition is null here.
            String price = mEdition.getDisplayPrice();
            totalPrice.setText(Html.fromHtml(getString(R.string.total_price_x, price)));
        }

        TextView dialogSubtitle = (TextView)dialogView.findViewById(R.id.dialog_subtitle);
        if (dialogSubtitle != null && dialogSubtitle.getText() != null) {
            // Substitutes the carrier name for the {{carrier}} placeholder in the layout's
            // subtitle text.
            dialogSubtitle.setText(replaceCarrierTags(dialogSubtitle.getText().toString()));
        }

        final CheckBox agreeCheck = (CheckBox)dialogView.findViewById(R.id.agree_check);
        if (agreeCheck != null) {
            // The click handler given to Utils.clickify with the terms and privacy string opens
            // dialog 6.
            Utils.clickify(agreeCheck, getString(R.string.tnc_privacy), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showDialog(6);
                }
            });

            agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Hides the keyboard whenever the box is toggled, and clears the error that
                    // validAgree set once the box is checked.
                    ActivityUtil.hideSoftKeyboard(activity, compoundButton.getWindowToken());
                    if (b) {
                        agreeCheck.setError(null);
                    }
                }
            });
        }

        // setCancelable(false) keeps the back key from closing these dialogs. The icon is computed
        // now, so the onShow handlers set it again because the carrier may have changed since.
        return new AlertDialog.Builder(activity)
        .setTitle(R.string.app_name)
        .setIcon(getCarrierDrawable())
        .setCancelable(false)
        .setView(dialogView)
        .setNegativeButton(R.string.cancel, null);
    }
    
    /**
     * return a string suitable for dialog titles
     */
    String getTitleWithMDN(String suffix) {
        // Produces two lines: the formatted current number from getMSISDN, then the suffix on the
        // next line.
        StringBuilder title = new StringBuilder(PhoneNumberUtils.formatNumber(getMSISDN())).append("\n").append(suffix);
        return title.toString();
    }

    public Dialog makeTermsPrivacyDialog(final Activity activity) {
        // The inflated root is a WebView, which becomes the dialog's whole view. OK replaces
        // Cancel as its negative button.
        final WebView webView = (WebView)activity.getLayoutInflater().inflate(R.layout.dialog_carrier_bill_terms_privacy, null);

        final AlertDialog dialog = makeBaseDialog(activity, webView)
                .setNegativeButton(R.string.okay, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.setTitle(getTitleWithMDN(getString(R.string.tnc_privacy)));
                dialog.setIcon(getCarrierDrawable());

                // load TNC
                new com.pf.inktera.activities.utils.Spinner<Void, String>(activity, activity.getString(R.string.spinner_loading)) {
                    @Override
                    protected String run(Void... voids) throws Exception {
                        String carrierCode;
                        // Terms are fetched for the chosen number's carrier when one exists, and
                        // otherwise for the device carrier.
                        if (mNewMdnCarrier != null) {
                            carrierCode = mNewMdnCarrier.code;
                        } else {
                            carrierCode = getCarrier().code;
                        }
                        // Runs off the UI thread inside the Spinner helper, and its result reaches
                        // onSuccess.
                        return BrunoApi.getInstance().getCarrierTermsAndPrivacy(carrierCode);
                    }

                    @Override
                    protected void onSuccess(String result) {
                        try {
                            // Skips loading when the activity is finishing or no text came back.
                            // An IllegalStateException from a dead window is ignored.
                            if (!activity.isFinishing() && result != null) {
                                webView.loadData(result, "text/html", "UTF-8");
                            } // else activity is no longer running (eg user cancelled)
                        } catch (IllegalStateException e) {
                        }
                    }
                }.execute();
            }
        });
        return dialog;
    }
    
    public Dialog makeZipDialogA(final Activity activity) {
        // Step one for carriers that need a zip code. The positive click goes to onClickCheckZip,
        // which validates the zip and starts the purchase.
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_carrier_bill_zip_a, null);
        final AlertDialog dialog = makeBaseDialog(activity, view)
                .setPositiveButton(R.string.continue_, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The title and icon are refreshed on every show because the billed number and
                // carrier may differ from build time.
                dialog.setTitle(getTitleWithMDN(getString(R.string.step_1_of_2)));
                dialog.setIcon(getCarrierDrawable());
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                TextView zipCode = (TextView)view.findViewById(R.id.zip_code_edit);
                // Clears any zip and error left from an earlier showing.
                zipCode.setText(null);
                zipCode.setError(null);

                // insure default button does not dismiss
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickCheckZip(activity, view, dialog);
                    }
                });
            }
        });
        
        return dialog;
    }
    
    public Dialog makePrePinDialog(final Activity activity) {
        // Step one for carriers without a zip. onClickCheckZip treats a missing zip_code_edit view
        // as the path that sends the SMS PIN without a zip.
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_carrier_bill_pre_pin, null);
        final AlertDialog dialog = makeBaseDialog(activity, view)
                .setPositiveButton(R.string.continue_, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.setTitle(getTitleWithMDN(getString(R.string.step_1_of_2)));
                dialog.setIcon(getCarrierDrawable());
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                TextView mdnView = (TextView)view.findViewById(R.id.mdn_text);
                // Shows the number that will be billed and receive the PIN.
                mdnView.setText(PhoneNumberUtils.formatNumber(getMSISDN()));
                mdnView.setError(null);

                // insure default button does not dismiss
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickCheckZip(activity, view, dialog);
                    }
                });
            }
        });

        return dialog;
    }

    String getString(int resId, Object... args) {
        // Formats a string resource with its arguments through the application context, so it
        // works without an Activity.
        return Application.getContext().getString(resId, args);
    }

    String getString(int resId) {
        return Application.getContext().getString(resId);
    }

    boolean validZipCode(TextView zipCode) {
        // Only the length is checked. For example, "1234" fails with an error on the field, while
        // "12345" passes.
        if (zipCode == null || zipCode.getText() == null || zipCode.getText().length() < 5) {
            zipCode.setError(Application.getContext().getString(R.string.zip_code_invalid));
            return false;
        } else {
            return true;
        }
    }

    boolean validPIN(TextView pin) {
        // A PIN needs at least 4 characters. Shorter input sets the error and returns false.
        if (pin == null || pin.getText() == null || pin.getText().length() < 4) {
            pin.setError(Application.getContext().getString(R.string.sms_pin_invalid));
            return false;
        } else {
            return true;
        }
    }

    boolean validAgree(CheckBox agree) {
        // The box must be checked. Otherwise the error is shown on the checkbox itself.
        if (agree == null || !agree.isChecked()) {
            agree.setError(Application.getContext().getString(R.string.agree_invalid));
            return false;
        } else {
            return true;
        }
    }

    String replaceCarrierTags(String s) {
        // Uses the chosen carrier first and the device carrier second. With neither, the text
        // comes back unchanged.
        Carrier carrier = (mNewMdnCarrier != null) ? mNewMdnCarrier : getCarrier();
        if (carrier != null) {
            // Every {{carrier}} occurrence is replaced, since replaceAll is regex-based and the
            // braces are escaped.
            s = s.replaceAll("\\{\\{carrier\\}\\}", carrier.name);
        }
        return s;
    }

    public Dialog makePinDialogZ(final Activity activity) {
        // Step two: enter the SMS PIN and accept the terms. The positive click goes to
        // onClickPurchaseWithPIN.
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_carrier_bill_pin_final, null);
        final AlertDialog dialog = makeBaseDialog(activity, view)
                .setPositiveButton(R.string.continue_, null)
                .create();

        TextView subtitle = (TextView)view.findViewById(R.id.dialog_subtitle);
        // Formatted once, when the dialog is built. The subtitle and the resend messages both use
        // this captured value.
        final String mdnFmt = PhoneNumberUtils.formatNumber(getMSISDN());
        String text = getString(R.string.carrier_subtitle_pin_sent_to_x, mdnFmt);
        subtitle.setText(Html.fromHtml(replaceCarrierTags(text)));

        TextView sessionExpire = (TextView)view.findViewById(R.id.carrier_session_expire);
        text = getString(R.string.carrier_session_expire);
        sessionExpire.setText(replaceCarrierTags(text));
        Utils.clickify(sessionExpire, getString(R.string.resend), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new com.pf.inktera.activities.utils.Spinner<Void, Void>(activity, getString(R.string.sending_to_x, mdnFmt)) {
                    @Override
                    protected Void run(Void... voids) throws Exception {
                        // resend sms
                        initiatePurchase(activity, getMSISDN(), mLastZipCode);
                        return null;
                    }

                    @Override
                    protected void onSuccess(Void result) {
                        // The toast is shown only while the activity is still alive.
                        if (activity != null && !activity.isFinishing()) {
                            Toast.makeText(activity, getString(R.string.sent_sms_to_x, mdnFmt), Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.setTitle(getTitleWithMDN(getString(R.string.step_2_of_2)));
                dialog.setIcon(getCarrierDrawable());
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                TextView smsPinView = (TextView)view.findViewById(R.id.sms_pin_edit);
                // Clears the PIN and any error on each show.
                smsPinView.setText(null);
                smsPinView.setError(null);

                CheckBox agreeCheck = (CheckBox)view.findViewById(R.id.agree_check);
                // Unchecked on every show, so the terms must be accepted again each time.
                agreeCheck.setChecked(false);
                agreeCheck.setError(null);

                // insure default button does not dismiss
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickPurchaseWithPIN(activity, view, dialog);
                    }
                });
            }
        });

        return dialog;
    }
    
    public Dialog makeSuccessDialog(Activity activity) {
        // Receipt dialog: the title, the icon and an OK negative button replace the base ones, and
        // there is no positive button.
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_carrier_bill_receipt, null);
        final AlertDialog dialog = makeBaseDialog(activity, view)
                .setTitle(R.string.thank_you)
                .setIcon(getCarrierDrawable())
                .setNegativeButton(R.string.okay, null)
                .create();
        return dialog;
    }

    String cleanMsisdn(String mdn) {
        // Strips every non-digit, then adds a leading 1 to exactly ten digits. For example, "(555)
        // 123-4567" becomes "5551234567" and then "15551234567". Other lengths stay as they are,
        // and null returns null.
        if (mdn != null) {
            // remove punctuation
            mdn = mdn.replaceAll("\\D", "");

            // prefix 1 if 10 digit number
            if (mdn.length() == 10) {
                mdn = "1"+mdn;
            }
        }
        return mdn;
    }

    void onClickNewMDN(final Activity activity, final Dialog dialog) {
        // Reads the typed number from the option dialog. A missing text shows the invalid-number
        // error and stops.
        TextView newMdnText = (TextView)dialog.findViewById(R.id.bill_new_mdn_text);

        if (newMdnText == null || newMdnText.getText() == null) {
            newMdnText.setError(getString(R.string.mdn_invalid));
            return;
        }

        final String cleanedMdn = cleanMsisdn(newMdnText.getText().toString());

        // clean already strips non-digits, just make sure we have at least 1-xxx-xxx-xxxx
        if (cleanedMdn.length() < 11) {
            newMdnText.setError(getString(R.string.mdn_invalid));
        } else {
            new com.pf.inktera.activities.utils.Spinner<Void, Void>(activity, activity.getString(R.string.checking_phone)) {
                @Override
                protected Void run(Void... voids) throws Exception {
                    // Both fields are set together on the background thread, and getMSISDN needs
                    // both before it prefers this number.
                    mNewMdnCarrier = BrunoApi.getInstance().getCarrier(cleanedMdn);
                    mNewMdn = cleanedMdn;

                    // Restarts the billable-number fetch so the list reflects the newly checked
                    // number.
                    startBillableMdnTask();

                    return null;
                }

                @Override
                protected void onSuccess(Void result) {
                    try {
                        if (!activity.isFinishing()) {
                            if (mNewMdnCarrier.needsZip()) {
                                activity.showDialog(2);
                            } else {
                                activity.showDialog(5);
                            }
                            // Dismissing happens only on success, so the option dialog stays open
                            // if the lookup fails.
                            dialog.dismiss();
                        } // else activity is no longer running (eg user cancelled)
                    } catch (IllegalStateException e) {
                    }
                }
            }.execute();
        }
    }
    
    void onClickPrevMDN(final Activity activity, final Dialog dialog) {
        // Same flow as onClickNewMDN, but the number comes from the spinner's selected Mdn, and
        // the billable-number task is not restarted.
        Spinner prevMdnSpinner = (Spinner)dialog.findViewById(R.id.bill_prev_mdn_spinner);
        Mdn mdn = (Mdn)prevMdnSpinner.getSelectedItem();
        final String cleanedMdn = cleanMsisdn(mdn.msisdn);
        new com.pf.inktera.activities.utils.Spinner<Void, Void>(activity, activity.getString(R.string.checking_phone)) {
            @Override
            protected Void run(Void... voids) throws Exception {
                mNewMdnCarrier = BrunoApi.getInstance().getCarrier(cleanedMdn);
                // Setting both fields makes getMSISDN and the carrier helpers use this previous
                // number.
                mNewMdn = cleanedMdn;
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                try {
                    if (!activity.isFinishing()) {
                        if (mNewMdnCarrier.needsZip()) {
                            activity.showDialog(2);
                        } else {
                            activity.showDialog(5);
                        }
                        dialog.dismiss();
                    } // else activity is no longer running (eg user cancelled)
                } catch (IllegalStateException e) {
                }
            }
        }.execute();
    }
    
    void onClickPurchaseWithPIN(final Activity activity, View dialogView, final AlertDialog dialog) {
        // Both validators always run, so a short PIN and an unchecked box are flagged at the same
        // time. The purchase proceeds only with zero errors.
        int errorCount = 0;

        final TextView smsPin = (TextView)dialogView.findViewById(R.id.sms_pin_edit);
        if (!validPIN(smsPin)) {
            ++errorCount;
        }

        CheckBox agreeCheck = (CheckBox)dialogView.findViewById(R.id.agree_check);
        if (!validAgree(agreeCheck)) {
            ++errorCount;
        }

        if (errorCount <= 0) {
            new com.pf.inktera.activities.utils.Spinner<Void, OrderItem>(activity, activity.getString(R.string.checking_pin)) {
                @Override
                protected OrderItem run(Void... voids) throws Exception {
                    // Reads mLastResponse when the task runs, so a resend that finished earlier
                    // supplies the newest pid.
                    return finalizePurchase(activity, smsPin, mLastResponse);
                }

                @Override
                protected void onSuccess(OrderItem orderItem) {
                    try {
                        if (!activity.isFinishing()) {
                            activity.showDialog(4);
                            dialog.dismiss();
                            // The activity must be a BookDetailActivity; the cast fails otherwise.
                            // The order item is handed over to start the download.
                            BookDetailActivity actualActivity = (BookDetailActivity) activity;
                            actualActivity.startDownload(orderItem);
                        } // else activity is no longer running (eg user cancelled)
                    } catch (IllegalStateException e) {
                    }
                }

                @Override
                protected void onException(Exception e) {
                    // Adds nothing to the Spinner helper's own exception handling.
                    super.onException(e);
                }
            }.execute();
        }
    }
    
    void onClickCheckZip(final Activity activity, View dialogView, final AlertDialog dialog) {
        // Serves both step-one dialogs: a zip field means a zip check, and no field means a PIN is
        // sent directly.
        final TextView zipView = (TextView)dialogView.findViewById(R.id.zip_code_edit);

        if (zipView == null || validZipCode(zipView)) {
            String message = getString(R.string.checking_zip);
            if (zipView == null) {
                message = getString(R.string.sending_sms_pin);
            }
            
            new com.pf.inktera.activities.utils.Spinner<Void,Void>(activity, message) {
                @Override
                protected Void run(Void... voids) throws Exception {
                    // Passes the zip text, or null, which leaves carrierParams unset in
                    // initiatePurchase.
                    initiatePurchase(activity, getMSISDN(), zipView != null? zipView.getText().toString() : null);
                    return null;
                }

                @Override
                protected void onSuccess(Void aVoid) {
                    try {
                        if (!activity.isFinishing()) {
                            dialog.dismiss();
                            // The PIN dialog is shown only after the purchase is started.
                            activity.showDialog(3);
                        } // else activity is no longer running (eg user cancelled)
                    } catch (IllegalStateException e) {
                    }
                }
            }.execute();
        }
    }
    
    void initiatePurchase(Activity activity, String msisdn, String zipCode) throws ConnectException, RestException, IOException {
        final BrunoApi api = BrunoApi.getInstance();
        final OrderItem item = new OrderItem();
        // The activity must be a BookDetailActivity, since the edition uuid and the optional offer
        // id come from it.
        final BookDetailActivity actualActivity = (BookDetailActivity) activity;

        item.msisdn = msisdn;
        item.editionUuid = actualActivity.getEdition().edition_uuid;
        if (actualActivity.getOffer() != null) {
            item.offerId = actualActivity.getOffer().id;
        }
        if (zipCode != null) {
            // A one-entry map holding the zip under the key "zip". The anonymous subclass captures
            // zipCode.
            item.carrierParams = new HashMap<String, String>() {{
                put("zip", zipCode);
            }};
        }

        // mLastResponse and mLastZipCode are updated only after the call returns. If it throws,
        // the earlier values stay in place.
        JSONObject response = api.initiatePayviaPurchase(item);
        mLastResponse = response;
        mLastZipCode = zipCode;
    }
    
    OrderItem finalizePurchase(Activity activity, TextView pinView, JSONObject latestResponse) throws ConnectException, RestException, IOException {
        final BrunoApi api = BrunoApi.getInstance();
        try {
            // If the response has no "pid", the JSONException is rethrown as an
            // IllegalArgumentException.
            String pid = latestResponse.getString("pid");
            // The PIN text is read as-is; validPIN has already checked its length.
            String pin = pinView.getText().toString();

            OrderItem result = api.finalizePayviaPurchase(pid, pin);
            return result;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return localized string describing error
     */
    public static String humanizePayviaError(String messageCode) {
        // Builds a resource name from a fixed prefix. For example, messageCode "expired" becomes
        // "payvia_error_expired", which Application.getStringFor then looks up.
        String resName = "payvia_error_" + messageCode;
        return Application.getStringFor(resName);
    }
}
