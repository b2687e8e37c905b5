// Stand-in for the Google Play Store's in-app billing service (the host's part behind
// IInAppBillingService). It answers unpaid: billing is supported, SKU details ("usd_product_2.99")
// are priced from the app's assets/play_price_matrix.json, the buy flow ends cancelled
// (RESULT_CANCELED, RESPONSE_CODE 1 = user canceled) and nothing is owned. Only a test's own call
// to setPaid(true) makes the buy flow succeed with a purchase that getPurchases then lists until it
// is consumed. install() binds it for the app under Robolectric; finishBuyFlow() plays the Play
// Store's buy screen for an activity that started the BUY_INTENT.
package stubs.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	private static final String PLAY = "com.android.vending";
	private static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";
	private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ALREADY_OWNED = 7, NOT_OWNED = 8;
	private static final Pattern SKU = Pattern.compile("([a-z]{3})_product_(\\d+(?:\\.\\d+)?)");

	private static volatile boolean sPaid;

	private final Context mContext;
	/** Purchase token -> purchase data, for purchases made and not consumed yet. */
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	private int mOrders;

	private PlayStoreBillingService(Context context) {
		mContext = context;
	}

	/** For tests only: whether the buy flow ends paid. install() sets it back to unpaid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	/**
	 * Makes the Play Store's billing service available to the app: the intent InAppBillingController
	 * binds resolves and connects to a new instance, and the app holds the billing permission.
	 */
	public static PlayStoreBillingService install(Application app) {
		sPaid = false;
		PlayStoreBillingService service = new PlayStoreBillingService(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PLAY);
		ComponentName component = new ComponentName(PLAY, "com.android.vending.billing.InAppBillingService");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PLAY;
		info.serviceInfo.name = component.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service);
		shadowOf(app).grantPermissions("com.android.vending.BILLING");
		return service;
	}

	/**
	 * The buy screen's answer: delivers the result of the activity's last BUY_INTENT to its
	 * onActivityResult. False when the activity started none.
	 */
	public static boolean finishBuyFlow(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || !(request.intentSender instanceof RoboIntentSender)) {
			return false;
		}
		Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		if (buy == null || !BUY_ACTION.equals(buy.getAction())) {
			return false;
		}
		Intent data = new Intent().putExtras(buy);
		int result = buy.getIntExtra("RESPONSE_CODE", USER_CANCELED) == OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		shadowOf(activity).callOnActivityResult(request.requestCode, result, data);
		return true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Play answers 3 (billing unavailable) for an API version it does not support. This stub
		// gives OK for any version and type.
		return OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			Double price = price(sku);
			if (price != null) {
				String currency = sku.substring(0, 3).toUpperCase(Locale.US);
				NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
				format.setCurrency(Currency.getInstance(currency));
				try {
					details.add(new JSONObject().put("productId", sku).put("type", "inapp").put("price", format.format(price))
							.put("price_currency_code", currency).put("title", sku).put("description", sku).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (price(sku) == null) {
			return response(ITEM_UNAVAILABLE);
		}
		Intent buy = new Intent(BUY_ACTION).setPackage(PLAY);
		if (!sPaid) {
			buy.putExtra("RESPONSE_CODE", USER_CANCELED);
		} else {
			for (String owned : mOwned.values()) {
				if (owned.contains("\"productId\":\"" + sku + "\"")) {
					return response(ALREADY_OWNED);
				}
			}
			mOrders++;
			String token = "token." + mOrders;
			String purchase;
			try {
				purchase = new JSONObject().put("orderId", "order." + mOrders).put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			mOwned.put(token, purchase);
			// Play signs the purchase data with the app's key. Here the signature is the fixed
			// text "unsigned".
			buy.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "unsigned");
		}
		Bundle result = response(OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mOrders, buy, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), purchases = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String purchase : mOwned.values()) {
			try {
				skus.add(new JSONObject(purchase).getString("productId"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			purchases.add(purchase);
			signatures.add("unsigned");
		}
		Bundle result = response(OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? OK : NOT_OWNED;
	}

	/** The SKU's price when it names a tier of the price matrix for its currency, else null. */
	private Double price(String sku) {
		Matcher matcher = SKU.matcher(sku);
		if (!matcher.matches()) {
			return null;
		}
		double price = Double.parseDouble(matcher.group(2));
		try (InputStream in = mContext.getAssets().open("play_price_matrix.json"); Scanner scanner = new Scanner(in, "UTF-8")) {
			JSONArray tiers = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("currencies")
					.optJSONArray(matcher.group(1).toUpperCase(Locale.US));
			for (int i = 0; tiers != null && i < tiers.length(); i++) {
				if (Math.abs(tiers.getDouble(i) - price) < 0.005) {
					return tiers.getDouble(i);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read play_price_matrix.json", e);
		}
		return null;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
