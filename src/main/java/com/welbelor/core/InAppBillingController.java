/*
 * Connects the app to the Play in-app billing service (API version 3), runs the purchase of an
 * edition and reports each step to the server as a purchase audit. init binds the service, and the
 * connection callback stores the service stub, tells the listener, then looks up the lowest USD
 * tier SKU in the background to learn the store currency. startPurchase posts a first audit in the
 * background, checks that the SKU exists and launches the Play buy flow; handleOnActivityResult
 * waits for that audit, records the outcome and keeps a receipt that postReceipt sends to the
 * server before consuming the purchase. recoverPurchases pages through purchases still owned,
 * posting and consuming each one. Static maps hold each currency's tier price list, parsed from
 * server imports, and cache the tier chosen for each price.
 */
package com.welbelor.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AndroidException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.nullwire.trace.ExceptionHandler;
import com.pf.bruno.R;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Currency;
import com.welbelor.model.Edition;
import com.welbelor.model.Money;
import com.welbelor.model.OrderItem;
import com.welbelor.model.PurchaseAudit;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.RestException;
import com.welbelor.util.StackDump;
import com.welbelor.util.Utils;

import android.util.Base64;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service controller for Google In App Billing Service
 */
@SuppressLint("DefaultLocale")
public class InAppBillingController {
    private static final String TAG = Application.TAG("IAB");

    private static final boolean DEBUG = false;
    
    /**
     * Request code given to startIntentSenderForResult; handleOnActivityResult acts only on
     * results that carry this value and returns false for any other.
     */
    public static final int REQUEST_CODE_START = 538120739;

    public static final int IAB_API_VERSION                 = 3; // From inapp-billing API spec
    /**
     * Of these codes, responseCodeToStringId has a message for every one except OK, so OK and any
     * code not listed here (2, for example) count as no error in parseResponseCode.
     */
    public static final int IAB_RESULT_OK                   = 0; // From inapp-billing
    public static final int IAB_RESULT_USER_CANCELED        = 1; // From inapp-billing
    public static final int IAB_RESULT_BILLING_UNAVAILABLE  = 3; // From inapp-billing
    public static final int IAB_RESULT_ITEM_UNAVAILABLE     = 4; // From inapp-billing
    public static final int IAB_RESULT_DEVELOPER_ERROR      = 5; // From inapp-billing
    public static final int IAB_RESULT_ERROR                = 6; // From inapp-billing
    public static final int IAB_RESULT_ITEM_ALREADY_OWNED   = 7; // From inapp-billing
    public static final int IAB_RESULT_ITEM_NOT_OWNED       = 8; // From inapp-billing

    
    /**
     * Both callbacks do nothing by default, so a subclass overrides only what it needs; they are
     * package-private, so only subclasses in this package can override them.
     */
    public abstract static class EventListener {
        void onServiceConnected(IInAppBillingService service, InAppBillingController controller) { }
        void onInitialStoreSkuFound(SkuInfo sku) { }
    }

    /**
     * Holds one entry of the DETAILS_LIST bundle that getSkuDetails returns, one JSON object per
     * product.
     */
    static public class SkuInfo {
        /*
        BILLING_RESPONSE_RESULT_OK
        DETAILS_LIST contains one or more JSON strings containing the following information:
        productId - the product ID for the in-app product
        type - the type of the in-app product: currently supported types are “inapp” for one-time products and “subs” for subscription products
        price - formatted price of the item, including its currency sign. The price does not include tax.
        title - title of the product
        description - description of the product

        For each product specified in the request, Google Play returns the following error codes if the transaction was unsuccessful:

        BILLING_RESPONSE_RESULT_OK (0)
        Success

        BILLING_RESPONSE_RESULT_USER_CANCELED (1)
        User pressed back or canceled a dialog

        BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE (4)
        The requested product is not available for purchase

        BILLING_RESPONSE_RESULT_DEVELOPER_ERROR (5)
        Invalid arguments provided to the API

        BILLING_RESPONSE_RESULT_ERROR (6)
        Fatal error during the API action

        BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED (7)
        Failure to purchase since item is already owned

        BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED (8)
        Failure to consume since item is not owned
         */
        public String productId;
        public String type;
        public String price;
        public String title;
        public String description;
        /**
         * Stays null when the entry has no price_currency_code key.
         */
        public String price_currency_code;
        
        public SkuInfo() { }
        
        /**
         * The five required keys are read with getString, so a missing one turns into an
         * IllegalArgumentException wrapping the JSONException instead of a partly filled result.
         */
        public static SkuInfo parse(String details) {
            SkuInfo result = new SkuInfo();
            try {
                JSONObject json = new JSONObject(details);
                result.productId = json.getString("productId");
                result.type = json.getString("type");
                result.price = json.getString("price");
                result.title = json.getString("title");
                result.description = json.getString("description");
                if (json.has("price_currency_code")) {
                    result.price_currency_code = json.getString("price_currency_code");
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            
            return result;
        }
    }
    
    IInAppBillingService mService; // The InAppBillingV3 service object
    /**
     * Set by init; while it is null the connection callback skips the listener and the
     * store-currency lookup, and recoverPurchases fetches pages but posts and consumes no items.
     */
    EventListener mListener;
    /**
     * True from a bindService call until the connection callback or a disconnect; consumePurchase
     * reads it so it does not bind a second time while a bind is pending.
     */
    boolean mConnecting = false;
    /**
     * Replaced by each startPurchase; handleOnActivityResult blocks on it, so a REQUEST_CODE_START
     * result expects startPurchase to have run first.
     */
    FutureTask<PurchaseAudit> taskStartPurchaseAudit;
    
    /**
     * Unchecked, so billing failures leave startPurchase, getSkuInfo and recoverPurchases without
     * being declared; as an inner class it is created only from instance code.
     */
    public class IabException extends RuntimeException {
        private static final long serialVersionUID = -4445816108079780926L;
        public IabException(String message) {
            super(message);
        }
    }
    
    /**
     * Proof of one purchase for the server; purchaseToken is kept for consuming the purchase and
     * is not part of the JSON sent.
     */
    public class Receipt {
        public String data;
        public String signature;
        public String editionUuid;
        public String purchaseToken;
        public JSONObject asJSON() {
            JSONObject json = new JSONObject();
            try {
                // The raw purchase JSON is Base64-encoded with no line breaks, using the platform
                // default charset for getBytes; signature and edition uuid go as plain strings.
                json.put("play_receipt", Base64.encodeToString(data.getBytes(), Base64.NO_WRAP));
                json.put("signature", signature);
                json.put("edition_uuid", editionUuid);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e); // shouldn't happen
            }
            return json;
        }
        public String toJSON() {
            JSONObject json = asJSON();
            return json.toString();
        }
        @Override
        public String toString() {
            return toJSON();
        }
    }
    
    /**
     * Replaced for each successful purchase result and each recovered item, and cleared at the
     * start of every REQUEST_CODE_START result, so after a failed or cancelled purchase
     * getLastReceipt returns null.
     */
    Receipt mLastReceipt;
    
    // Binds to the billing service if the permission is granted and the service is available.
    public boolean init(Context appContext, EventListener listener) {
        // The bind is tried only if the app holds the billing permission and at least one service
        // answers the intent; otherwise false is returned and the listener is left unchanged.
        if (PackageManager.PERMISSION_GRANTED == appContext.checkCallingOrSelfPermission("com.android.vending.BILLING")) {
            List<ResolveInfo> intentServices = appContext.getPackageManager().queryIntentServices(_serviceIntent, 0);
            if (intentServices != null && !intentServices.isEmpty()) {
                // service available to handle that Intent
                appContext.bindService(_serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                
                // The connection callback comes later, on the main thread, and clears this flag.
                mConnecting = true;
                mListener = listener;

                return true;
            }
        }
        return false;
    }
    
    // Call this method as necessary to release the app context
    public void deinit(Context appContext) {
        // mService is left as it is here; the platform does not call onServiceDisconnected for an
        // explicit unbind.
        if (mServiceConn != null && appContext != null) {
            try {
                appContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // let it pass if we are not bound
            }
        }
    }
    
    public void verifyProductIds() throws RemoteException {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add("android.test.purchased");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
    }
    
 
    // Call this method to begin purchase flow; the result arrives in onActivityResult with REQUEST_CODE_START
    public void startPurchase(final Activity context, final Edition edition) throws RemoteException, IntentSender.SendIntentException {
        // The SKU name comes from the edition's tiered selling price, for example a price of 0.99
        // in USD gives usd_product_0.99.
        final String sku = getSkuForEdition(edition);
        
        // record the start of the purchase in the background
        taskStartPurchaseAudit = new FutureTask<PurchaseAudit>(new Callable<PurchaseAudit>() {
            @Override
            public PurchaseAudit call() throws Exception {

                final Money price = edition.getTieredSellingMoney();

                PurchaseAudit pa = new PurchaseAudit();
                // save off the local pointer so we update the server
                mPurchaseAudit = pa;
                pa.type = "play";
                pa.state = "purchasing";
                pa.productId = sku;
                pa.name = edition.name;
                pa.editionUuid = edition.edition_uuid;
                pa.amount = price.value;
                pa.currency = price.currency;
                if (edition.offer != null) {
                    pa.offerId = edition.offer.id;
                }
                
                PurchaseAudit created = BrunoApi.getInstance().startPurchaseAudit(pa);
                
                return created;
            }
        });
        // Runs alongside the SKU check and buy flow below; nothing here waits for it, and a
        // failure shows up only when handleOnActivityResult calls get.
        Application.executeBackground(taskStartPurchaseAudit);
        
        
        // check to see if this product is available
        SkuInfo sku2 = getSkuInfo(context, sku);
        if (sku2 == null) { 
            throw new IabException("Product not available [" + sku + "]");
        }
        
        // use the price reported by Google Play for the payload
        String price = sku2.price;
        // The payload joins account id, edition uuid and the Play price text with |, plus |offer
        // id when the edition has an offer; handleOnActivityResult and recoverPurchases read the
        // edition uuid back as field 1.
        String payload = getPayload(edition, price);
        
        // getSkuInfo above has already thrown if mService was null.
        Bundle buyIntentBundle = mService.getBuyIntent(IAB_API_VERSION, context.getPackageName(), sku, "inapp", payload);
        // A response code with a message marks the audit failed and throws before BUY_INTENT is
        // read.
        raiseResponseCode(buyIntentBundle);
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        
        // The Play dialog returns its result to the activity's onActivityResult, which has to pass
        // it on to handleOnActivityResult.
        context.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_START, new Intent(), 0, 0, 0);
    }
    
    /**
     * A FutureTask runs its body at most once; running it again does nothing, and get keeps
     * returning the outcome of the first run.
     */
    FutureTask<Void> mRecoveryTask = new FutureTask<Void>(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            recoverPurchases();
            return null;
        }
    });
    
    /**
     * Start a task for recovering purchases. This will NOT call 'get()' on the future, so 
     * you must do that if you intend to propagate the exception.
     */
    public void startRecoveryTask() {
        Application.executeBackground(mRecoveryTask);
    }
    
    /**
     * Blocks the caller until recovery finishes; interruption is swallowed, and failures other
     * than a dead service binder are posted through ExceptionHandler rather than rethrown.
     */
    public void waitRecoveryTask() {
        try {
            mRecoveryTask.get();
        } catch (InterruptedException e) {
            // task interrupted
        } catch (ExecutionException e) {
            // could not recover; log it and carry on
            Throwable cause = e.getCause();
            if ( !(cause instanceof DeadObjectException)) {
                ExceptionHandler.postTrace(new StackDump("Could not recover purchases due to "+ e.getMessage(), cause));
            }
        }
    }
    
    // Reports owned but not yet consumed purchases to the server and consumes them
    public void recoverPurchases() throws Exception {
        final Context context = Application.getContext();
        Bundle ownedItems = null;
        String continueString = null;
        int responseCode = 0;
        
        int recoveredItems = 0;
        
        // Returns quietly when the service is not connected yet, with nothing recovered.
        if (mService != null) {
            do { 
                // Each call returns one page; INAPP_CONTINUATION_TOKEN, when present, is passed
                // back to get the next page, and the loop ends when it is absent or the code is
                // not OK.
                ownedItems = mService.getPurchases(IAB_API_VERSION, context.getPackageName(), "inapp", continueString);

                responseCode = ownedItems.getInt("RESPONSE_CODE");
                if (responseCode == IAB_RESULT_OK) {
                    if (mListener != null) {
                        List<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        List<String> ownedSignatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        
                        // Purchase data and signatures are matched by index in the two lists.
                        for (int i = 0; i < ownedSkus.size(); i++) {
                            String receipt = ownedSkus.get(i);
                            String signature = ownedSignatures.get(i);

                            JSONObject p = new JSONObject(receipt);
                            String purchaseToken = p.getString("purchaseToken");
                            String developerPayload = p.getString("developerPayload");
                            // Field 1 of the payload written by getPayload is the edition uuid; a
                            // payload with no | throws here and ends the whole recovery.
                            String editionUuid = developerPayload.split("\\|")[1];
                            
                            mLastReceipt = new Receipt();
                            mLastReceipt.data = receipt;
                            mLastReceipt.signature = signature;
                            mLastReceipt.editionUuid = editionUuid;
    
                            // The server is told before the purchase is consumed, so if this call
                            // throws the purchase stays owned and is found again by the next
                            // recovery.
                            BrunoApi.getInstance().purchase(mLastReceipt);
                            // May be deferred by consumePurchase until the service is bound again.
                            consumePurchase(context, purchaseToken);

                            recoveredItems++;
                        }
                    }
                    continueString = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    if (continueString != null) Log.d(TAG, "  INAPP_CONTINUATION_TOKEN: " + ownedItems.getString("INAPP_CONTINUATION_TOKEN"));
                }
                else {
                    // failure or success up
                    continueString = null;
                }
            } while (continueString != null);
            // After the loop ownedItems is the last page read, so a failing code with a message
            // marks the audit failed and throws here.
            raiseResponseCode(ownedItems);

            if (recoveredItems > 0) {
                // Only runs when at least one item was posted and consumed.
                BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
            }
        }
        
        
    }

    /**
     * The Play Store package is set explicitly because newer Android releases reject binding with
     * an implicit service intent.
     */
    private final Intent _serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND") 
    	{{
    		setPackage("com.android.vending");
    	}};

    /**
     * Bound to the Looper of the thread that builds the controller; consumePurchase posts its
     * retries here.
     */
    Handler mHandler = new Handler();
       
    /**
     * updatePurchaseAudit sends states only while this audit has a type, which startPurchase sets.
     */
    PurchaseAudit mPurchaseAudit = new PurchaseAudit();
    
    /**
     * Returns 0 for OK and for any code without a message; every caller reads 0 as no error.
     */
    private int responseCodeToStringId(int responseCode) {
        int result = 0;
        if (responseCode == IAB_RESULT_USER_CANCELED) {
            result = R.string.iab_result_user_canceled;
        } else if (responseCode == IAB_RESULT_BILLING_UNAVAILABLE) {
            result = R.string.iab_result_billing_unavailable;
        } else if (responseCode == IAB_RESULT_ITEM_UNAVAILABLE) {
            result = R.string.iab_result_item_unavailable;
        } else if (responseCode == IAB_RESULT_DEVELOPER_ERROR) {
            result = R.string.iab_result_developer_error;
        } else if (responseCode == IAB_RESULT_ERROR) {
            result = R.string.iab_result_error;
        } else if (responseCode == IAB_RESULT_ITEM_ALREADY_OWNED) {
            result = R.string.iab_result_item_already_owned;
        } else if (responseCode == IAB_RESULT_ITEM_NOT_OWNED) {
            result = R.string.iab_result_item_not_owned;
        }
        return result;
    }
    
    /**
     * Never returns null, unlike parseResponseCode: code 2, for example, gives the text Unknown
     * Response Code: 2.
     */
    private String responseCodeToString(int responseCode) {
        int stringId = responseCodeToStringId(responseCode);
        String result = null;
        if (stringId > 0) {
            result = Application.getContext().getString(stringId);
        } else {
            result = "Unknown Response Code: " + responseCode;
        }
        return result;
    }
    
    /**
     * Returns null for success or for any code without a message, which raiseResponseCode takes to
     * mean no error.
     */
    private String parseResponseCode(Bundle bundle) {
        int responseCode = bundle.getInt("RESPONSE_CODE", 0); // default to success so we don't cause any problems
        
        int stringId = responseCodeToStringId(responseCode);
        
        String result = null;
        if (stringId > 0) {
            result = Application.getContext().getString(stringId);
        }
        return result;
    }
    
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mService makes getSkuInfo throw and sends consumePurchase into its
            // rebind-and-retry path.
            mService = null;
            mConnecting = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mConnecting = false;
            mService = IInAppBillingService.Stub.asInterface(service);
            
            if (mListener != null) {
                mListener.onServiceConnected(mService, InAppBillingController.this);
                // The SKU lookup calls the remote service, so it runs off the main thread, and its
                // failures are only logged.
                Application.executeBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            findInitialStoreSku();
                        } catch (Exception e) {
                            Utils.sendAndLog("could not get the Play Store currency", e);
                        }
                    }
                });
            }
        }
    };


    private void raiseResponseCode(Bundle bundle) {
        String error = parseResponseCode(bundle);
        if (null != error) {
            updatePurchaseAudit("failed", error);
            // The audit update is queued before the throw, so the server hears of the failure even
            // if the caller swallows the exception.
            throw new IabException(error);
        }
    }

    private String getPayload(Edition edition, String price) {
        String result = BrunoApi.getAccountId() + "|" + edition.edition_uuid + "|" + price;
        if (edition.offer != null) { 
            result += "|" + edition.offer.id;
        }
        return result;
    }

    /**
     * Asks Play for the details of a single SKU and returns the entry whose productId matches, or
     * null when none does.
     */
    private SkuInfo getSkuInfo(final Context context, String sku) throws RemoteException {
        if (mService == null) {
            throw new IabException("In App Billing not ready, yet.");
        }
        SkuInfo result = null;

        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(sku);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuDetails = mService.getSkuDetails(IAB_API_VERSION, context.getPackageName(), "inapp", querySkus);
        raiseResponseCode(skuDetails);
        int response = skuDetails.getInt("RESPONSE_CODE");
        // raiseResponseCode has already thrown for any code with a message, so this is false only
        // for codes it does not know.
        if (response == IAB_RESULT_OK) {
            ArrayList<String> skuDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");
            for (String details : skuDetailsList) {
                SkuInfo skuInfo = SkuInfo.parse(details);
                
                if (sku.equals(skuInfo.productId)) {
                    result = skuInfo;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Play prices the lowest USD tier's SKU in the user's own currency, which the listener takes as
     * the Play Store currency.
     */
    void findInitialStoreSku() throws RemoteException {
        // getTierPrices throws IllegalArgumentException until parsePriceTiers has loaded USD
        // tiers; the task in onServiceConnected logs that failure. The first USD tier is used,
        // which is the lowest when the list is ascending.
        String sku = getSkuForPrice(new Money(getTierPrices("USD").get(0), "USD"));
        // The listener receives null when Play has no entry for that SKU.
        mListener.onInitialStoreSkuFound(getSkuInfo(Application.getContext(), sku));
    }

    private String getSkuForEdition(Edition edition) {
        return getSkuForPrice(edition.getTieredSellingMoney());
    }

    private String getSkuForPrice(Money price) {
        // Only zeros right after the dot are removed: 5.00 becomes 5, while 0.99 and 1.50 stay as
        // they are; so USD at 5.00 gives usd_product_5.
        String priceString = price.toStringWithoutSymbol().replaceAll("\\.0+$", "");

        // Locale.US keeps the lowercasing independent of the device language.
        return String.format("%s_product_%s", price.currency, priceString).toLowerCase(Locale.US);
    }
    
    // A listening activity should override onActivityResult(...) and call this method directly.
    public synchronized boolean handleOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        boolean result = false;
        
        // was this our request?
        if (requestCode == REQUEST_CODE_START) {
        	
            try
			{
				// Blocks until the audit started in startPurchase has been posted, so later
				// updates carry the server copy; if that post failed, the error is traced and
				// false is returned with nothing recorded.
				PurchaseAudit postedPurchaseAudit = taskStartPurchaseAudit.get();
				mPurchaseAudit = postedPurchaseAudit;
			}
			catch (InterruptedException ex)
			{
                ExceptionHandler.postTrace(new StackDump("Could not post initial purchase audit data due to " + ex.getMessage()));
    		    return result; // no dice today - can't post the initial state
			}
			catch (ExecutionException ex)
			{
                ExceptionHandler.postTrace(new StackDump("Could not post initial purchase audit data due to " + ex.getMessage(), ex.getCause()));
    		    return result; // no dice today - can't post the initial state
			}
            
            mLastReceipt = null;
            
            if (null == data) {
                String error = "Could not get payment info from Google";
                alert(activity, error);
            } else {
                // A missing RESPONSE_CODE defaults to 0, which counts as OK below.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                
                mPurchaseAudit.base64Data = purchaseData;
                mPurchaseAudit.signature = dataSignature;
                
                if (resultCode == Activity.RESULT_OK && responseCode == IAB_RESULT_OK) {
                    
                    // Queued before the payload is parsed, so the audit reads okay even if parsing
                    // fails below and no receipt is kept.
                    updatePurchaseAudit("okay", null);

                    try {
                        JSONObject p = new JSONObject(purchaseData);
                        String purchaseToken = p.getString("purchaseToken");
                        String developerPayload = p.getString("developerPayload");
                        // Same payload layout as in recoverPurchases: field 1 is the edition uuid.
                        String editionUuid = developerPayload.split("\\|")[1];
                        // Consumed only once the server has accepted the receipt (postReceipt).
                        mLastReceipt = new Receipt();
                        mLastReceipt.data = purchaseData;
                        mLastReceipt.signature = dataSignature;
                        mLastReceipt.editionUuid = editionUuid;
                        mLastReceipt.purchaseToken = purchaseToken;

                    }
                    catch (JSONException e)
                    {
                        Utils.sendAndLog("could not parse purchaseData: " + purchaseData, e);
                    }
                }
                else if (resultCode == Activity.RESULT_OK) {
                    String error = responseCodeToString(responseCode);                    
                    updatePurchaseAudit("failed", error + " (responseCode: " + responseCode + ")");
                    alert(activity, error);
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    
                    // A cancel with a nonzero code records its message; a plain back-out with code
                    // 0 records no reason.
                    if (responseCode > 0) {
                        String error = responseCodeToString(responseCode);
                        updatePurchaseAudit("cancelled", error + " (responseCode: " + responseCode + ")");                    
                    }
                    else {
                        updatePurchaseAudit("cancelled", null);
                    }

                } else {
                    String error = responseCodeToString(responseCode);
                    
                    updatePurchaseAudit("failed", error + " (responseCode: " + responseCode + ")");

                    ExceptionHandler.postTrace(new IabException(error));
                    alert(activity, error);
                }
                
            } // end if data is nil
            
            // True for every REQUEST_CODE_START result that got past the audit wait, whatever the
            // outcome.
            result = true;
        } // end if our request
        
        return result;
    } 

    /**
     * Changes the shared audit at once, then sends it in the background: a create while it has no
     * server id, otherwise an update. Each queued task reads the shared object when it runs, not a
     * copy taken at queue time.
     */
    void updatePurchaseAudit(final String state, final String reason) {
        
        if (mPurchaseAudit != null && mPurchaseAudit.type != null) {            
            mPurchaseAudit.state = state;
            mPurchaseAudit.errorDescription = reason;
            
            FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    if (mPurchaseAudit.id == null) {
                        BrunoApi.getInstance().startPurchaseAudit(mPurchaseAudit);                        
                    }
                    else {
                        BrunoApi.getInstance().updatePurchaseAudit(mPurchaseAudit);
                    }
                    
                    return null;
                }
            });
            Application.executeBackground(task);
        }
    }
    
    private void consumePurchase(final Context context, final String purchaseToken) {
        // the context may belong to an activity that is already finishing,
        // so we must be sure that the context we use is still alive
        if (mService == null || context == null || ((context instanceof Activity) && ((Activity) context).isFinishing())) {
        
            // rebind if the service is not connected, then retry shortly
            if ( ! mConnecting ) {
                mConnecting = true;
                Application.getContext().bindService(_serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            }

            
            // Retries every 250 ms with the application context until the service is connected
            // again; each retry runs the same checks from the top.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    consumePurchase(Application.getContext(), purchaseToken);
                }
            }, 250);
            return;
        }
        
        // Sent only once a live service and context are at hand, so deferred retries do not repeat
        // it.
        updatePurchaseAudit("consuming", null);

        try {
            int consumeResponse = mService.consumePurchase(IAB_API_VERSION, context.getPackageName(), purchaseToken);

            // A code with a message counts as failure; 0 or an unknown code counts as consumed.
            int stringId = responseCodeToStringId(consumeResponse);                    
            if (stringId > 0) {
                updatePurchaseAudit("consume_failed",  context.getString(stringId) + "(consumeResponse: " + consumeResponse + ")");
                ExceptionHandler.postTrace(new StackDump("consumeResponse returned unexpected result: " + context.getString(stringId)));
            } else {
                updatePurchaseAudit("consumed", null);
            }
        } catch (AndroidException e) {
            updatePurchaseAudit("consume_error", e.getMessage());                                        
            ExceptionHandler.postTrace(e);
        }
    }
    
    public Receipt getLastReceipt() {
        return mLastReceipt;
    }

    // Posts the receipt, then consumes the purchase; a refused receipt stays owned for recovery.
    public OrderItem postReceipt(Context context, Receipt receipt) throws ConnectException, RestException {
        // Only receipts built by handleOnActivityResult carry purchaseToken; recoverPurchases
        // passes its token to consumePurchase directly.
        OrderItem result = BrunoApi.getInstance().purchase(receipt);
        consumePurchase(context, receipt.purchaseToken);
        return result;
    }
    
    /**
     * Posts to the UI thread through ActivityUtil, so it can be called from any thread that
     * handles a result.
     */
    private void alert(Activity activity, String message) {
        final String finalMessage = message;
        final Activity finalActivity = activity;
        ActivityUtil.runOnUiThreadSafely(finalActivity, new Runnable() {
            @Override
            public void run() {
                ActivityUtil.showMessage(finalActivity, "Oops", finalMessage);    
            }
        });
        
    }

    /**
     * Tier lists per currency code in the order the server sends them; getTierPrice takes the
     * first tier at or above a price, so each list must be ascending.
     */
    static private Map<String, List<Double>> _priceTiers = new HashMap<String, List<Double>>();
    /**
     * Outer key is the source currency, inner key the price in that currency; the chosen
     * Play-currency tier is the value.
     */
    static private Map<String, Map<Double, Money>> _bestPriceCache = new HashMap<String, Map<Double, Money>>();
    
    /**
     * Appends to lists already present, so parsing the same imports twice duplicates each tier; a
     * JSON error stops partway and is only logged, keeping the tiers read so far.
     */
    public static void parsePriceTiers(JSONObject imports) {
        try {
            JSONObject currencies = imports.getJSONObject("currencies");
            
            Iterator<String> iter = currencies.keys();
            while (iter.hasNext()) {
                String currencyCode = iter.next();
                List<Double> prices = _priceTiers.get(currencyCode);
                if (null == prices) {
                    prices = new ArrayList<Double>();
                    _priceTiers.put(currencyCode, prices);
                }
                JSONArray priceList = currencies.getJSONArray(currencyCode);
                for (int i=0; i<priceList.length();i++) {
                    prices.add(priceList.getDouble(i));
                }
            }
        }
        catch (JSONException e) {
            Utils.sendAndLog("could not parse tier data: " + imports, e);
        }
    }
    
    // given a price in a currency, return the user's tier price
    public static Money getTierPrice(Double dollarPrice, String currencyCode) {
        Money result = null;
        
        Map<Double, Money> map = _bestPriceCache.get(currencyCode);
        if (map == null) {
            map = new HashMap<Double, Money>();
            _bestPriceCache.put(currencyCode, map);
        }
        // On a cache hit the exchange and tier search are skipped.
        result = map.get(dollarPrice);

        if (result == null) {
            // The cache key does not include this currency, so clearCache must be called when it
            // changes.
            String playCurrencyCode = Application.getCurrency();
            
            List<Double> tiers = _priceTiers.get(playCurrencyCode);
            
            // to find the price, we convert the price to the Google Play
            // user's currency, and then look up the next highest price tier 
            Money exchanged = Currency.exchange(dollarPrice, currencyCode, playCurrencyCode);
            
            //
            // The exchange rates used above are not Google's, so a price that sits right on a tier value
            // can occasionally be bumped to the next tier because of a small difference.
            //
            
            if (tiers != null) {
                // Example: tiers 0.99, 1.99, 2.99 and an exchanged 1.50 give 1.99; above the top
                // tier the loop ends on the last one, so 5.00 gives 2.99.
                Double best = null;
                for (Double price : tiers) {
                    best = price;
                    if (price >= exchanged.value)
                        break;
                }
                // best is still null only for an empty tier list; then, as with a currency that
                // has no tiers, null is returned and nothing is cached.
                if (best != null) {
                    result = new Money(best, playCurrencyCode);
                    map.put(dollarPrice, result);
                }
            }
        }
        
        return result;
    }
    
    public static void clearCache() {
        _bestPriceCache.clear();
    }
    
    public static List<Double> getTierPrices(String currencyCode) {
        // Unlike getTierPrice, a currency with no tiers is an error here rather than a null
        // result.
        List<Double> prices = _priceTiers.get(currencyCode);
        if (prices == null)
            throw new IllegalArgumentException("No prices for currency " + currencyCode);
        
        return prices;
        
    }
    
}
