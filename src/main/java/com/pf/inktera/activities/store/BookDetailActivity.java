/*
 * Shows one book's detail page and runs every way of buying or redeeming it, from the first tap to
 * the queued download. onCreate takes the title id or uuid from the intent, onResume loads account
 * and offer data, and loadFragments then puts a landscape or portrait detail fragment in the
 * container. That fragment hands the edition back through setEdition, which joins the edition's
 * socket channel so offer events reach onEvent. Purchase paths (card on file, in-app billing,
 * Interswitch, PIN redemption) branch from onClickPurchase and onClickRedeem. Each path ends in
 * startDownload, and the stored mOrderItem blocks any repeat purchase.
 */
package com.pf.inktera.activities.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;
import com.pf.bruno.R;
import com.pf.inktera.BaseBillingActivity;
import com.pf.inktera.activities.account.CreateNewAccountActivity;
import com.pf.inktera.activities.account.LoginActivity;
import com.pf.inktera.activities.account.RegisterAndBillingActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.CarrierBillingController;
import com.welbelor.core.DownloadService;
import com.welbelor.core.InAppBillingController;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.core.SocketClient;
import com.welbelor.db.JsonHelper;
import com.welbelor.dialogs.PasswordDialog;
import com.welbelor.dialogs.RedeemPinDialog;
import com.welbelor.fragments.EditionDetailBase;
import com.welbelor.fragments.EditionDetailLandFragment;
import com.welbelor.fragments.EditionDetailPortFragment;
import com.welbelor.fragments.InterswitchFragment;
import com.welbelor.model.Account;
import com.welbelor.model.AccountPin;
import com.welbelor.model.AdjAccountPin;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Currency;
import com.welbelor.model.Discount;
import com.welbelor.model.Edition;
import com.welbelor.model.InterswitchResponse;
import com.welbelor.model.Money;
import com.welbelor.model.Offer;
import com.welbelor.model.OrderItem;
import com.welbelor.model.PaymentMethod;
import com.welbelor.model.RedeemResult;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.OptionList;
import com.welbelor.util.StackDump;
import com.welbelor.util.Strings;
import com.welbelor.util.Theme;
import com.welbelor.util.ThemeUtils;
import com.welbelor.util.Tracker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request codes passed to startActivityForResult; onActivityResult treats CREATE_ACCOUNT apart
 * from all the others.
 */
@NoLoginRequired
public class BookDetailActivity extends BaseStoreActivity implements SocketClient.EventListener {
	private static final String TAG = Application.TAG("BookDetailActivity");
	private static final boolean DEBUG = false;
	public static final int REQUEST_LOGIN = 1;
	public static final int REQUEST_BOOK_PURCHASE = 2;
	public static final int REQUEST_BILLING_INFO = 3;
	public static final int CREATE_ACCOUNT = 4;
	/**
	 * Dialog ids handled by onCreateDialog: 1 is built here, 2 to 6 come from the carrier biller,
	 * and any other id goes to the superclass.
	 */
	public static final int DIALOG_PAYMENT_OPTIONS = 1;
	public static final int DIALOG_PAYMENT_VERIFY_ZIP_A = 2;
	public static final int DIALOG_PAYMENT_VERIFY_PIN_Z = 3;
	public static final int DIALOG_PAYMENT_SUCCESS = 4;
	public static final int DIALOG_PAYMENT_VERIFY_PRE_PIN = 5;
	public static final int DIALOG_PAYMENT_TERMS_PRIVACY = 6;
	public static final int DIALOG_REDEEM_PIN = 10;
	private static final int GET_ACCOUNT = 2;
	private static final int GET_ACCOUNT_AND_PAYMENT = 4;

	/**
	 * Guards initAccountData so that repeated onResume calls do not start overlapping spinners; it
	 * is cleared on success and on failure.
	 */
	boolean _initAccountDataRunning = false;

	/**
	 * Set through setEdition or restored from saved state, and null until then, so every socket
	 * and purchase step checks it first.
	 */
	Edition mEdition;
	/**
	 * Offer shown for this edition; it is replaced when offer events arrive and is saved with the
	 * instance state.
	 */
	Offer mOffer;

	EditionDetailLandFragment mEditionDetailLandFragment;
	EditionDetailPortFragment mEditionDetailPortFragment;
	/**
	 * Whichever detail fragment last called setCurrentFragment; refresh and button-reset calls go
	 * through it.
	 */
	EditionDetailBase mCurrentFragment;
	/**
	 * Last account PIN redeemed, kept with the PIN text the user typed.
	 */
	AccountPin mLastRedeemed;

	String mTitleIdOrUuid;
    String mExtraQuery;
    OptionList mFilters;

    /**
     * Created in each onResume and attached to an offer in onEvent; onPause detaches it and nulls
     * it.
     */
    Runnable mOfferExpiredListener;

    /**
     * Once the user picks Skip in the create-account dialog, later prompts run their action
     * directly; onClickPurchase and onClickRedeem reset it so each new flow asks again.
     */
    boolean mAccountSkipped = false;

	// Keeps track on which order Item we queued for download.
	OrderItem mOrderItem;

	/**
	 * Continuation run by onActivityResult when a CREATE_ACCOUNT request returns RESULT_OK and the
	 * account is no longer anonymous.
	 */
	Runnable mPostCreateAccountRunnable;

    /**
     * Converts the numeric id with toString, so titleIdOrUuid must not be null.
     */
    public static void startActivity(Context context, Long titleIdOrUuid, String extraQuery, OptionList filters) {
        startActivity(context, titleIdOrUuid.toString(), extraQuery, filters);
    }

	/**
	 * Extras are keyed by the field names that onCreate reads back; filters are added only when
	 * present.
	 */
	public static void startActivity(Context context, String titleIdOrUuid, String extraQuery, OptionList filters) {
		Intent i = new Intent(context, BookDetailActivity.class);

		i.putExtra("mTitleIdOrUuid", titleIdOrUuid);
        i.putExtra("mExtraQuery", extraQuery);
        if (filters != null)
            i.putExtra("mFilters", (Parcelable) filters);
		context.startActivity(i);
	}

    /**
     * Sends a generic VIEW intent for the given URI, so the system picks whichever activity
     * handles it.
     */
    public static void launchClient(Context context, String detailUri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(detailUri));
        context.startActivity(i);
    }

    /**
     * Exposes the filter list taken from the launching intent; it stays null when none was passed.
     */
    public OptionList getFilters()
    {
        return mFilters;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail_container);

		Intent intent = getIntent();
        // A VIEW intent's URI wins over the extra: its last path segment becomes the id, e.g. a
        // path ending in /titles/123 gives "123".
        Uri data = intent.getData();

        if (null != data)
        {
            List<String> params = data.getPathSegments();
            mTitleIdOrUuid = params.get(params.size() - 1);
        }

        if (null == mTitleIdOrUuid)
            mTitleIdOrUuid = intent.getStringExtra("mTitleIdOrUuid");
        // Neither source supplied an id, so the page cannot load anything and the activity fails
        // at once.
        if (null == mTitleIdOrUuid)
            throw new IllegalArgumentException("Activity must be starting with either an ItemRecordNumber or EditionId");

        mExtraQuery = intent.getStringExtra("mExtraQuery");
        if (intent.hasExtra("mFilters"))
            mFilters = intent.getParcelableExtra("mFilters");
	}

	/**
	 * Loads the offer cache and, when no account exists yet, creates an anonymous one keyed by the
	 * device UUID, all on the spinner's background step. Fragments are loaded only after that, so
	 * the detail view always finds an account.
	 */
	private void initAccountData()
	{
		if(!_initAccountDataRunning)
		{
			_initAccountDataRunning = true;

			new Spinner<Void, Void>(this) {
				@Override
				protected Void run(Void... params) throws Exception {
					Application.getOfferController().initOfferCache();

					if (BrunoApi.getInstance().getCurrentAccount() == null)
					{
							Account input = new Account();
							input.deviceKey = Application.getUUID();
							BrunoApi.getInstance().createAnonymous(input);
					}
					return null;
				}

				@Override
				protected void onSuccess(Void result) {
					try
					{
						// The activity may have closed while the background work ran; adding
						// fragments then would be pointless.
						if (isFinishing())
							return;

						loadFragments();
						// Warms the carrier and in-app billing controllers now, so their data is
						// ready when a purchase starts.
						Application.getCarrierBiller().getBillableMdns();
						Application.getInAppBillingController();
					}
					finally
					{
						_initAccountDataRunning = false;
					}
				}

				@Override
				protected void onException(Exception exception) {
					_initAccountDataRunning = false;

					super.onException(exception);
				}

			}.execute();
		}

	}

	/**
	 * Puts the fragment chosen by getNewDetailFragmentIfNeeded into the container when the
	 * container is empty or holds a different fragment. A null choice leaves the current fragment
	 * in place. commitAllowingStateLoss lets the swap go through even when it runs after the state
	 * was saved.
	 */
	private void loadFragments() {
		if (!isFinishing()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			EditionDetailBase found = (EditionDetailBase) fragmentManager.findFragmentById(R.id.detail_container);
			EditionDetailBase detailFragment = getNewDetailFragmentIfNeeded();

            if (null != detailFragment)
                detailFragment.setExtraQuery(mExtraQuery);

			// An empty container gets the chosen fragment even when that choice is null.
			if (found == null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(R.id.detail_container, detailFragment);
				ft.commitAllowingStateLoss();
			}
			else if (found != detailFragment && detailFragment != null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(R.id.detail_container, detailFragment);
				ft.commitAllowingStateLoss();
			}
		}
	}

	@Override
	protected String getActionBarTitle() {
		return null;
	}

	/**
	 * Runs on every return to the page, including the manual call from onActivityResult, so
	 * account init, socket registration and the join are repeated each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initAccountData();
		Application.registerSocketEvents(this);
		publishJoinEdition();

        // A new expiry listener per resume; onPause removes the previous one from the offer.
        mOfferExpiredListener = new Runnable() {
            @Override
            public void run() {
                showOfferExpired();
            }
        };
	}

	/**
	 * Edition and offer are parcelled so that, once the activity is recreated,
	 * onRestoreInstanceState can put them back before the fragments ask for them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mEdition != null)
			outState.putParcelable("mEdition", mEdition);
		if (mOffer != null)
			outState.putParcelable("mOffer", mOffer);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Each value overwrites the field only when it was saved, so missing keys leave the fields
		// as they are.
		Edition foundEdition = savedInstanceState.getParcelable("mEdition");
		if (foundEdition != null)
			mEdition = foundEdition;
		Offer foundOffer = savedInstanceState.getParcelable("mOffer");
		if (foundOffer != null)
			mOffer = foundOffer;
	}

	/**
	 * Sends a "join" socket event carrying the edition id so offer events for it reach onEvent; it
	 * does nothing until an edition is set. A JSON failure is rethrown unchecked.
	 */
	public void publishJoinEdition() {
		if (mEdition != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("edition_id", mEdition.id);
				Application.socketEvent("join", json);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Mirror of publishJoinEdition, sent from onPause so a paused page stops getting edition
	 * events.
	 */
	void publishLeaveEdition() {
		if (mEdition != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("edition_id", mEdition.id);
				Application.socketEvent("leave", json);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	@Override
	protected void onPause() {
		// Unregistering and leaving before the listener is dropped keeps events from arriving
		// without an expiry handler.
		super.onPause();
		Application.unregisterSocketEvents(this);
		publishLeaveEdition();

		if (mOffer != null && mOfferExpiredListener != null)
			mOffer.removeOnExpired(mOfferExpiredListener);

		mOfferExpiredListener = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Handles socket events. "offers:changed" is checked first because it also starts with
	 * "offer"; there the new offer counts only if it belongs to the shown edition. Any other
	 * "offer..." event only needs the edition's title to have an offer. Views are refreshed only
	 * in a runnable passed to runOnUiThreadSafely.
	 */
	@Override
	public void onEvent(String event, JSONObject data) {
		if (getActivity() == null || getActivity().isFinishing())
			return;

		if (event.equals("offers:changed")) {
			if (mEdition != null) {
				final Offer offer = Application.getOfferController().getOffer(mEdition.titleId);
				if (offer != null && offer.editionId.equals(mEdition.id)) {
					// Rejoins the edition channel after the offer list changed.
					publishJoinEdition();
					ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
						@Override
						public void run() {
							if (mCurrentFragment != null)
								mCurrentFragment.refreshViews();
						}
					});
                    // The page now tracks this offer, and its expiry shows the expired message
                    // through the listener created in onResume.
                    offer.addOnExpired(mOfferExpiredListener);
                    mOffer = offer;
				}
			}
		} else if (event.startsWith("offer") && mEdition != null && mEdition.titleId != null) {
			final Offer offer = Application.getOfferController().getOffer(mEdition.titleId);
			if (offer != null) {
				ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
					@Override
					public void run() {
						if (mCurrentFragment != null) {
							mCurrentFragment.refreshViews();
							mCurrentFragment.onOfferChanged(offer);
						}
					}
				});
                offer.addOnExpired(mOfferExpiredListener);
                mOffer = offer;
			}
		}
	}

    /**
     * Any failure while showing the message is printed and swallowed, so an expiry that fires
     * while the page is closing cannot crash it.
     */
    private void showOfferExpired() {
        try
        {
            ActivityUtil.showMessage(this, getString(R.string.offer_expired), getString(R.string.offer_expired_desc));
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

	public void setCurrentFragment(EditionDetailBase frag) {
		mCurrentFragment = frag;
	}

	/**
	 * Chooses the detail fragment for the current configuration. When the book_detail_land flag is
	 * set and the container doesn't already hold a landscape fragment, it returns the cached
	 * landscape fragment, creating it if needed. Otherwise it returns the cached portrait
	 * fragment, creating it only when none is cached and the container doesn't hold a portrait
	 * fragment, so the result can be null.
	 */
	private EditionDetailBase getNewDetailFragmentIfNeeded() {
		EditionDetailBase result = (EditionDetailBase) getSupportFragmentManager().findFragmentById(R.id.detail_container);
		EditionDetailBase mEditionDetailLandFragmentX;
		if (getResources().getBoolean(R.bool.book_detail_land)
				&& (result == null || !(result instanceof EditionDetailLandFragment))) {
			if (mEditionDetailLandFragment == null) {
				mEditionDetailLandFragment = EditionDetailLandFragment.newInstance(mTitleIdOrUuid, true);
			}
			mEditionDetailLandFragmentX = mEditionDetailLandFragment;
		}
		else {
			if ((result == null || !(result instanceof EditionDetailPortFragment)) && mEditionDetailPortFragment == null) {
				mEditionDetailPortFragment = EditionDetailPortFragment.newInstance(mTitleIdOrUuid, true);
			}
			mEditionDetailLandFragmentX = mEditionDetailPortFragment;
		}

		return mEditionDetailLandFragmentX;
	}

	/**
	 * The carrier biller gets the edition before the field is set, so both refer to the same
	 * edition.
	 */
	public void setEdition(Edition edition) {
        Application.getCarrierBiller().setEdition(edition);

		mEdition = edition;
		// An offer already known at load is this page's offer too, like one arriving by event.
		if (edition != null)
			mOffer = Application.getOfferController().getOffer(edition.titleId);

		publishJoinEdition();
	}

	/**
	 * Counts as purchased when an order item is already stored, or when a local order item matches
	 * the edition by uuid or by id. A match is cached in mOrderItem, which also disables
	 * onClickPurchase from then on.
	 */
	private boolean customerAlreadyPurchased() {
		if (mEdition != null) {
			if (mOrderItem != null)
				return true;

			List<OrderItem> items = BrunoApi.getInstance().getLocalOrderItems();
			for (OrderItem item : items) {
				if (item.editionUuid.equals(mEdition.edition_uuid) || item.edition.id.equals(mEdition.id)) {
					mOrderItem = item;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Starts a purchase only once per order: it does nothing after an order item exists, on a
	 * repeated click, or before the edition loads. Pre-release titles are refused. Without an
	 * account it creates an anonymous one and calls itself again with the same view.
	 */
	public void onClickPurchase(final View v) {
		if (mOrderItem == null && isSingleClick() && mEdition != null) {
			if (mEdition.isPreRelease())
			{
				Toast.makeText(this, "Title has not been released, yet", Toast.LENGTH_SHORT).show();
				return;
			}

			Tracker.t("tap:buy", mEdition.id);

			Account account = BrunoApi.getInstance().getCurrentAccount();
			if (account == null) {
				BrunoApi.createAnonymousAccount(getActivity(), new Runnable() {
					@Override
					public void run() {
						onClickPurchase(v);
					}
				});
			}
			else if (mEdition.isFree()) {
				Analytics.setOtherGaIds(mEdition);
				Analytics.tapEvent("Buy / Free");
				Analytics.clearOtherGaIds();
				// For free books an anonymous user is asked to create an account unless the theme
				// allows skipping before free titles; either way purchaseBook runs afterwards.
				if (!Theme.getInstance().enableSkipBeforeFree() && BrunoApi.isAnonymous()){
					showCreateAccountDialog(new Runnable() {
						@Override
						public void run() {
							purchaseBook();
						}
					}, R.string.cancel);
				}
				else {
					purchaseBook();
				}
			}
			else {

                mAccountSkipped = false;
				if (BrunoApi.isAnonymous()) {
					Analytics.setOtherGaIds(mEdition);
					Analytics.tapEvent("Buy / anonymous");
					Analytics.clearOtherGaIds();
					// Anonymous buyers see the account prompt, with Skip or Cancel chosen by the
					// theme; only Skip or a finished sign-in lets checkCarrier go on.
					showCreateAccountDialog(new Runnable() {
						@Override
						public void run() {
							checkCarrier();
						}
					}, Theme.getInstance().enableSkipBeforeBuy() ? R.string.skip : R.string.cancel);
				}
				else {
					Analytics.setOtherGaIds(mEdition);
					Analytics.tapEvent("Buy / " + mEdition.analyticKey());
					Analytics.clearOtherGaIds();
					checkCarrier();
				}
			}
		}

	}

	/**
	 * Fetches the carrier and billable MDNs on the spinner's background step; payment options
	 * appear only if that succeeds.
	 */
	private void checkCarrier() {
		new Spinner<Void, Void>(this, getString(R.string.spinner_loading)) {
			@Override
			protected Void run(Void... params) throws Exception {
				CarrierBillingController biller = Application.getCarrierBiller();
				biller.getCarrier();
				biller.getBillableMdns();
				return null;
			}
			
			@Override
			protected void onSuccess(Void result) {
				showPaymentOptions();
			}
		}.execute();
	}

 	/**
 	 * With exactly one allowed billing method the dialog is skipped and that method runs directly;
 	 * otherwise the options dialog is shown.
 	 */
 	public void showPaymentOptions() {
		Account account = BrunoApi.getInstance().getCurrentAccount();
		final int[] allowedOptions = account.getAvailableBillingMethods();
		
		if (allowedOptions.length == 1) {
			int onlyOptionId = allowedOptions[0];
			onClickPaymentOption(onlyOptionId);
		}
		else {
			showDialog(DIALOG_PAYMENT_OPTIONS);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (DIALOG_PAYMENT_OPTIONS == id) {
			dialog = makePaymentOptionsDialog();
		}
		else {
			CarrierBillingController carrierBiller = Application.getCarrierBiller();

			if (DIALOG_PAYMENT_VERIFY_ZIP_A == id) {
				dialog = carrierBiller.makeZipDialogA(this);
			}
			else if (DIALOG_PAYMENT_VERIFY_PIN_Z == id) {
				dialog = carrierBiller.makePinDialogZ(this);
			}
			else if (DIALOG_PAYMENT_SUCCESS == id) {
				dialog = carrierBiller.makeSuccessDialog(this);
			}
			else if (DIALOG_PAYMENT_VERIFY_PRE_PIN == id) {
				dialog = carrierBiller.makePrePinDialog(this);
			}
			else if (DIALOG_PAYMENT_TERMS_PRIVACY  == id) {
				dialog = carrierBiller.makeTermsPrivacyDialog(this);
			}
			else {
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}

	/**
	 * The payment option is identified by its label's string resource id; an id not listed here
	 * only shows a toast.
	 */
	private void onClickPaymentOption(int optionStringId) {
		
		Account account = BrunoApi.getInstance().getCurrentAccount();
		
		if (optionStringId == R.string.billing_method_self) {
			purchaseViaSelf(account);
		}
		else if (optionStringId == R.string.billing_method_play) {
			purchaseViaPlay();
		}
		else if (optionStringId == R.string.billing_method_interswitch) {
			purchaseViaInterswitch();
		}
		else {
			Toast.makeText(BookDetailActivity.this, "You clicked " + getString(optionStringId), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * With no payment method on file it opens the card screen; when that returns OK,
	 * onActivityResult restarts the purchase from onClickPurchase. With a card on file the
	 * password is checked before the confirmation dialog.
	 */
	public void purchaseViaSelf(Account account) {

		// Anonymous users must register and add billing first; the result comes back as
		// CREATE_ACCOUNT and the purchase goes on with the registered account.
		if (account.isAnonymous()) {
			mPostCreateAccountRunnable = new Runnable() {
				@Override
				public void run() {
					purchaseViaSelf(BrunoApi.getInstance().getCurrentAccount());
				}
			};
			startActivityForResult(new Intent(this, RegisterAndBillingActivity.class), CREATE_ACCOUNT);
			return;
		}
		
		if (account.paymentMethod == null) {
			// If no payment available, go to 'add credit card' screen.
			startActivityForResult(new Intent(this, StoreUpdateBillingActivity.class), REQUEST_BILLING_INFO);
		}
		else {
			PasswordDialog.checkPassword(this, new Runnable() {
				@Override
				public void run() {
					showPurchaseDialog(mEdition);
				}
				
			});
		}
	}

	/**
	 * Builds the payment dialog from the layout's fixed buttons, matching each one to an allowed
	 * billing method by comparing its label text. The matched button gets a price or card label
	 * and a click handler; unmatched buttons are hidden, and Cancel is found by its text. The
	 * carrier biller adjusts the dialog last.
	 */
	public Dialog makePaymentOptionsDialog() {
		
		final Account account = BrunoApi.getInstance().getCurrentAccount();
		final int[] allowedOptions = account.getAvailableBillingMethods();
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_payment_options);
		dialog.setTitle(R.string.payment_options);

		ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.button_container);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View child = buttons.getChildAt(i);
			if (child instanceof Button) {
				Button button = (Button) child;
				if (button.getText().equals(getString(R.string.cancel))) {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
				else {
					boolean allowed = false;
					// The loop stops at the first label match, so allowed stays true only for a
					// matching button; an empty allowed list hides every non-cancel button.
					for (final int strId : allowedOptions) {
						allowed = getString(strId).equals(button.getText());
						if (!allowed) 
							continue;

						if (strId == R.string.billing_method_self) {
							PaymentMethod paymentMethod = account.paymentMethod;
							if (paymentMethod != null && paymentMethod.ccNumber != null) {
								String creditCard = paymentMethod.ccNumber;
								int l = creditCard.length();
								// Keeps the last four characters of the card number, e.g.
								// "4111111111111111" gives "1111".
								creditCard = creditCard.substring(l-4, l);
								button.setText("Use Card on File XXX" + creditCard);
							}
							else {
								button.setText("Add Credit/Debit Card");
							}
						}
						else if (strId == R.string.billing_method_play) {
							button.setText(mEdition.getTieredSellingMoney().toString());
						}
						else if (strId == R.string.billing_method_interswitch) {
							Money nativeSelling = mEdition.getNativeSellingMoney();
							// Interswitch shows the native selling price converted into NGN.
							button.setText(Currency.exchange(nativeSelling.value, nativeSelling.currency, "NGN").toString());
						}
						
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								onClickPaymentOption(strId);
							}
						});
						break;
					}
					button.setVisibility(allowed ? View.VISIBLE : View.GONE);
				}
			}
		}
		
		CarrierBillingController carrierBiller = Application.getCarrierBiller();
		carrierBiller.updatePaymentOptionDialog(this, dialog);

		return dialog;
	}

	/**
	 * Picks the confirmation text from the coupon balance. Null or zero uses the card-only
	 * message; for a 5.00 price a balance of 6.00 uses the balance-only message, and 3.00 uses the
	 * split message with 2.00 left for the card.
	 */
	@SuppressWarnings("deprecation")
	public void showPurchaseDialog(final Edition edition) {
		if (this == null || isFinishing())
			return;
		
		String title = edition.name;
		String message;
		Money roundedPrice = edition.getSellingMoney();
		final Account account = BrunoApi.getInstance().getCurrentAccount();

		if (account.couponBalance == null || account.couponBalance <= 0d) {
			message = getString(R.string.dialog_purchase_message_credit_card, title, edition.getDisplayPrice(), edition.getDisplayPrice(), getString(R.string.no_refunds));
			
		}
		else if (account.couponBalance >= roundedPrice.value) {
			message = getString(R.string.dialog_purchase_message_balance, title, Strings.formatMoney(account.couponBalance, account.getPlayStoreCurrency()), getString(R.string.no_refunds));
		}
		else {
			message = getString(R.string.dialog_purchase_message_balance_and_cc, title, edition.getDisplayPrice(), Strings.formatMoney(account.couponBalance, account.getPlayStoreCurrency()), Strings.formatMoney(roundedPrice.value - account.couponBalance, account.getPlayStoreCurrency()), getString(R.string.no_refunds));
		}

		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("  " + getString(R.string.dialog_purchase_title))
			.setIcon(0)
	        .setMessage(message)
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ActivityUtil.dismissNoException(dialog);
				}
	        })
	        .setPositiveButton(Html.fromHtml(getString(R.string.dialog_purchase_ok)), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	purchaseBook();
	            }
	        })
	        .setNegativeButton(R.string.dialog_purchase_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
					ActivityUtil.dismissNoException(dialog);
	            }
	        })
	        .create();
		
    	dialog.show();
	}

    /**
     * Runs skipAction straight away once the user has skipped in this flow. Otherwise it offers
     * create account, sign in, and Skip or Cancel. Both account screens store skipAction as the
     * continuation for the CREATE_ACCOUNT result.
     */
    public void showCreateAccountDialog(final Runnable skipAction, final int skipOrCancel)
    {
        if (mAccountSkipped)
            skipAction.run();
        else
        {
            new AlertDialog.Builder(this)
                    .setTitle("  " + getString(R.string.create_account_first))
                    .setIcon(0)
                    .setMessage(
                            R.string.create_account_first_benifits)
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ActivityUtil.dismissNoException(dialog);
                                }
                            })
                    .setNegativeButton(skipOrCancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // The negative button only continues when its label is Skip;
                                    // with Cancel it just closes.
                                    if (skipOrCancel == R.string.skip) {
                                        mAccountSkipped = true;
                                        skipAction.run();
                                    }
                                }
                            })
                    .setNeutralButton(
                            getString(R.string.login_signin_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    Intent intent = new Intent(
                                            getActivity(),
                                            LoginActivity.class);
                                    getActivity().startActivityForResult(intent, CREATE_ACCOUNT);
                                    mPostCreateAccountRunnable = skipAction;
                                }
                            }).setPositiveButton(R.string.create_account_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(getActivity(), CreateNewAccountActivity.class);
                                    getActivity().startActivityForResult(intent, CREATE_ACCOUNT);
                                    mPostCreateAccountRunnable = skipAction;
                                }
                            }
                    ).show();
        }

    }

	public void onBtnAlreadyPurchasedClick(View v) {
		BookstoreActivity.startActivityAtLibrary(getActivity());
	}

	/**
	 * Every result first requires an account id. In-app billing then gets the first chance to
	 * claim it: a receipt finishes the purchase, and no receipt resets the buy button. Otherwise
	 * an OK result either runs the stored continuation (CREATE_ACCOUNT with a registered account)
	 * or refreshes the page and restarts the purchase flow.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (BrunoApi.getAccountId() == null) {
            ActivityUtil.showErrorDialog(this, getString(R.string.login_required), getString(R.string.login_is_required_to_make_a_purchase));
			return;
		}
		
		// Give the IAB a chance to finish something up.
		InAppBillingController iabController = Application.getInAppBillingController();
		if (iabController != null && iabController.handleOnActivityResult(this, requestCode, resultCode, data)) {
			InAppBillingController.Receipt receipt = iabController.getLastReceipt();
			if (receipt != null) finishPurchase(receipt);
			else enablePurchaseButton();
		}
		
		// Start Purchasing.
		else {
			if (resultCode == RESULT_OK) {
				if (requestCode == CREATE_ACCOUNT && !BrunoApi.isAnonymous()) {
					if (mPostCreateAccountRunnable != null)
						mPostCreateAccountRunnable.run();
				}
				else {
                    // Re-runs resume work such as account init and the socket join so the page
                    // picks up the new account before the purchase restarts.
                    onResume();
					if (mCurrentFragment != null)
						mCurrentFragment.togglePurchasedView();
					touchPasswordNag();
					// The view argument is only used by onClickPurchase's anonymous-account retry,
					// so null is accepted here.
					onClickPurchase(null);
				}
			}
		}
	}

	/**
	 * Both entry points stop if the book is already owned and differ only in the redeem flag
	 * passed to purchaseViaBruno.
	 */
	public void purchaseBook() {
		if (customerAlreadyPurchased()) {
			ActivityUtil.showMessage(this, getString(R.string.book_detail_view_library), getString(R.string.book_detail_already_purchased));
			return;
		}
		purchaseViaBruno(false);
	}

	public void purchaseWithRedemption() {
		if (customerAlreadyPurchased()) {
			ActivityUtil.showMessage(this, getString(R.string.book_detail_view_library), getString(R.string.book_detail_already_purchased));
			return;
		}
		purchaseViaBruno(true);
	}

	private void enablePurchaseButton() {
		if (mCurrentFragment != null) {
			mCurrentFragment.togglePurchasedView();
			mCurrentFragment.refreshViews();
		}
	}

	/**
	 * Disables the buttons, then orders the edition on the background step; the uuid comes in as
	 * the execute parameter. The order carries the edition's offer id when there is one. Success
	 * stores the order item and starts the download; failure first tries the shared payment-error
	 * handler and then restores the buttons.
	 */
	private void purchaseViaBruno(final boolean redeem) {
		togglePurchasingButton(redeem ? R.string.redeeming : R.string.purchasing);
		new Spinner<String, OrderItem>(this, getString(R.string.store_book_downloading)) {
			@Override
			protected OrderItem run(String... params) throws Exception {
				OrderItem input = new OrderItem();
				input.editionUuid = params[0];
				if (mEdition.offer != null)
					input.offerId = mEdition.offer.id;
				if (redeem)
					input.redeem = redeem;
				return BrunoApi.getInstance().purchase(input);
			}

			@Override
			protected void onSuccess(OrderItem result) {
				mOrderItem = result;
				startDownload(mOrderItem);
			}
			
			@Override
			protected void onException(Exception e) {
				if (!BaseBillingActivity.handlePaymentError(getActivity(), e, R.string.card_invalid_purchase_helper)) {
					super.onException(e);
				}
				mCurrentFragment.togglePurchasedView();
			}

		}.execute(mEdition.edition_uuid);
	}

	/**
	 * An adjustment PIN buys its own auto edition. If that edition is not the one shown, the
	 * download is queued with a library notification intent and the user is taken to the library,
	 * clearing the activities above it. Otherwise the download starts here.
	 */
	private void onSuccessAdjustmentPin(final AdjAccountPin adjAccountPin) {
		togglePurchasingButton(R.string.redeeming);
		new Spinner<String, OrderItem>(this, getString(R.string.store_use_auto_edition_uuid)) {
			@Override
			protected OrderItem run(String... params) throws Exception {
				OrderItem input = new OrderItem();
				input.editionUuid = adjAccountPin.autoEditionUuid;
				input.adjPinId = adjAccountPin.pinId;
				return BrunoApi.getInstance().purchase(input);
			}

			@Override
			protected void onSuccess(OrderItem result) {
				mOrderItem = result;

				if (mEdition != null && !adjAccountPin.autoEditionUuid.equals(mEdition.edition_uuid)) {

					Intent i = BookstoreActivity.newIntentAtLibrary(BookDetailActivity.this);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					PendingIntent contentIntent = PendingIntent.getActivity(BookDetailActivity.this, 0, i, 0);
					DownloadService.startDownload(BookDetailActivity.this, mOrderItem, contentIntent, null);
					startActivity(i);
				}
				else
				{
					startDownload(mOrderItem);
				}
			}

			@Override
			protected void onException(Exception e) {
				super.onException(e);
				mCurrentFragment.togglePurchasedView();
			}

		}.execute();
	}

	/**
	 * Only starts the store purchase flow; the outcome returns through onActivityResult, where the
	 * receipt goes to finishPurchase, so onSuccess has nothing to do.
	 */
	private void purchaseViaPlay() {
		togglePurchasingButton(R.string.purchasing);

		new Spinner<Void, Void>(this, getString(R.string.store_waiting_for_payment)) {
			@Override
			protected Void run(Void... params) throws Exception {
				Application.getInAppBillingController().startPurchase(BookDetailActivity.this, mEdition);
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
			}

			@Override
			protected void onException(Exception exception) {
				enablePurchaseButton();
				super.onException(exception);
			}
		}.execute();
	}
	
	/**
	 * Shows the Interswitch payment dialog on the back stack, passing the edition uuid and the
	 * account's access key.
	 */
	private void purchaseViaInterswitch() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		
		Account account = BrunoApi.getInstance().getCurrentAccount();
		InterswitchFragment newFragment = InterswitchFragment.newInstance(mEdition.edition_uuid, account.accessKey);
		newFragment.show(ft, InterswitchFragment.TAG);
	}
	
	/**
	 * Handles a JSON result for the Interswitch flow. The dialog is dismissed first, and dismissal
	 * errors are ignored. Success posts the purchase; a cancel is silent; any other failure shows
	 * the description with its transaction reference.
	 */
	public void onInterswitchResponse(String json) {
		DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag(InterswitchFragment.TAG);
		if (prev != null) {
			try {
				prev.dismiss();
			} catch (Exception e) {
			}
		}
		
		InterswitchResponse response = (InterswitchResponse) JsonHelper.fromJson(InterswitchResponse.class, json);
		if (response.isSuccess()) {
			finishPurchase(response);
		}
		else {
			if (!response.isCancel())
				ActivityUtil.showMessage(this, getString(R.string.error), response.description + "\n\nTxnRef: " + response.txnRef);
		}
	}

	private void finishPurchase(final InterswitchResponse response) {
		new Spinner<Void, OrderItem>(this, getString(R.string.store_book_downloading)) {
			@Override
			protected OrderItem run(Void... params) throws Exception {
				return BrunoApi.getInstance().purchase(response);
			}

			@Override
			protected void onSuccess(OrderItem result) {
				startDownload(result);
			}
			
			@Override
			protected void onException(Exception e) {
				super.onException(e);
				enablePurchaseButton();
			}

		}.execute();
	}

	/**
	 * Locks the buy UI while a purchase runs: the buy button is disabled and relabelled, and the
	 * redeem button and credit indicator are hidden. Each view is looked up by id and may be
	 * absent from the current layout.
	 */
	private void togglePurchasingButton(int stringId) {
		Button buyButton = (Button) findViewById(R.id.item_detail_buy);
		if (buyButton != null) {
			buyButton.setEnabled(false);
			ThemeUtils.setBackgroundSafe(buyButton, Theme.getInstance().getDisabledButtonBg());
			buyButton.setText(stringId);
		}
		
		Button redeemButton = (Button) findViewById(R.id.item_detail_redeem);
		if (redeemButton != null) {
			redeemButton.setVisibility(View.INVISIBLE);
			redeemButton.setEnabled(false);
			ThemeUtils.setBackgroundSafe(redeemButton, Theme.getInstance().getDisabledButtonBg());
		}
		
		TextView creditIndicator = (TextView) findViewById(R.id.credit_indicator);
		if (creditIndicator != null) {
			creditIndicator.setVisibility(View.GONE);
		}
	}



	/**
	 * Sends the in-app billing receipt to the server to get the order item, then downloads it;
	 * payment errors get the same handling as in purchaseViaBruno.
	 */
	private void finishPurchase(final InAppBillingController.Receipt receipt) {
		new Spinner<String, OrderItem>(this, getString(R.string.store_book_downloading)) {
			@Override
			protected OrderItem run(String... params) throws Exception {
				return Application.getInAppBillingController().postReceipt(BookDetailActivity.this, receipt);
			}

			@Override
			protected void onSuccess(OrderItem result) {
				startDownload(result);
			}
			
			@Override
			protected void onException(Exception e) {
				if (!BaseBillingActivity.handlePaymentError(getActivity(), e, R.string.card_invalid_purchase_helper)) {
					super.onException(e);
				}
				enablePurchaseButton();
			}

		}.execute(mEdition.edition_uuid);
	}


    /**
     * Resets the skip flag so the account prompt shows again for this redemption.
     */
    public void onClickRedeem() {
        mAccountSkipped = false;
        checkAccountThenBalanceAndPrompt();
    }

    private void checkAccountThenBalanceAndPrompt()
    {
        if (BrunoApi.isAnonymous())
        {
            showCreateAccountDialog(new Runnable() {
                @Override
                public void run() {
                    checkBalanceAndPrompt();
                }
            }, Theme.getInstance().enableSkipBeforeBuy() ? R.string.skip : R.string.cancel);
        }
        else {
            checkBalanceAndPrompt();
        }
    }

    /**
     * Asks the server whether the PIN balance covers this edition, passing the current offer id
     * when one is known. The anonymous class field carries the answer from the background step to
     * onSuccess. Enough balance offers the redemption; otherwise the PIN entry dialog opens.
     */
    public void checkBalanceAndPrompt() {
        new Spinner<Void, Void>(this, "") {
            boolean hasBalance = false;
            @Override
            protected Void run(Void... params) throws Exception {
                Long offerId = null;
                if (mOffer != null)
                    offerId = mOffer.id;
                hasBalance = BrunoApi.getInstance().hasEnoughPinBalance(mEdition.id, offerId);
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                if (hasBalance) {
                    showRedeemPurchaseDialog();
                } else {
                    showRedeemPinDialog();
                }
            }
        }.execute();
    }

	private void showRedeemPinDialog()
	{
		RedeemPinDialog.showDialog(BookDetailActivity.this, new RedeemPinDialog.EnteredPin() {
			@Override
			public void onEnteredPin(final String pin) {
				postPin(pin);
			}
		});
	}

	/**
	 * The redeem result is checked in order: account PIN, adjustment PIN, then discount, and a
	 * result with none of them does nothing.
	 */
	private void postPin(final String pin) {
		new Spinner<Void, RedeemResult>(this, getString(R.string.redeeming_x, pin)) {
			@Override
			protected RedeemResult run(Void... params) throws Exception {
				return BrunoApi.getInstance().redeemAnyPin(pin, mEdition.titleId);
			}

			@Override
			protected void onSuccess(RedeemResult result) {
				if (result.accountPin != null)
					onSuccessAccountPin(pin, result);
				else if (result.adjAccountPin != null)
					onSuccessAdjustmentPin(result.adjAccountPin);
				else if (result.discount != null)
					onSuccessDiscountCode(result.discount);
			}
		}.execute();
	}

	/**
	 * Sends a local broadcast whose action is the notify_refresh_titles string, so listeners in
	 * the app can reload their titles.
	 */
	public static void notifyRefreshTitles(Context context) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getString(R.string.notify_refresh_titles)));
	}

	/**
	 * If the discount covers this title, it reports how many other titles also benefit and reloads
	 * this price. With a title count of 3 the message says 2 "others", and with 2 it says 1
	 * "other". A discount covering only other titles either reports their number or, for exactly
	 * one, offers to open it. A discount with no titles posts a trace.
	 */
	private void onSuccessDiscountCode(final Discount discount) {
		if (discount.doesContainTitle()) {
			if (discount.getTitleCount() > 1L) {
				long otherCount = discount.getTitleCount()-1L;
				new AlertDialog.Builder(this)
					.setTitle("  " + getString(R.string.discount_applied))
					.setIcon(0)
					.setMessage(getString(R.string.discount_applied_to_this_title_and_x_y, Strings.humanize(otherCount), getString(otherCount != 1L ? R.string.others : R.string.other)))
					.setCancelable(false)
					.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActivityUtil.dismissNoException(dialog);
						}
					})
					.show();
			}
			else {
				new AlertDialog.Builder(this)
						.setTitle("  " + getString(R.string.discount_applied))
						.setIcon(0)
						.setMessage(getString(R.string.discount_applied_to_this_title))
						.setCancelable(false)
						.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ActivityUtil.dismissNoException(dialog);
							}
						})
						.show();
			}
			refreshSellingPrice();
			notifyRefreshTitles(this);
		}
		else if (discount.getTitleCount() > 1L) {
			new AlertDialog.Builder(this)
					.setTitle("  " + getString(R.string.discount_applied))
					.setIcon(0)
					.setMessage(getString(R.string.discount_applied_to_x_other_titles, Strings.humanize(discount.getTitleCount())))
					.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActivityUtil.dismissNoException(dialog);
						}
					})
					.show();
			notifyRefreshTitles(this);
		}
		else if (discount.getTitleCount() == 1L) {
			new AlertDialog.Builder(this)
					.setTitle("  " + getString(R.string.discount_applied))
					.setIcon(0)
					.setMessage(getString(R.string.discount_applied_to_x_go_there, discount.getSingleTitleName()))
					.setCancelable(false)
					.setNegativeButton(R.string.stay_here, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ActivityUtil.dismissNoException(dialog);
						}
					})
					.setPositiveButton(R.string.go_there, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							BookDetailActivity.startActivity(getActivity(), discount.getSingleTitle().title_uuid, null, null);
						}
					})
					.show();
			notifyRefreshTitles(this);
		}
		else {
			ExceptionHandler.postTrace(new StackDump("Discount applied, but has no meta titles?!?"));
		}
	}

	/**
	 * Fetches the edition again and copies only its selling price into the current edition, then
	 * refreshes the fragment.
	 */
	private void refreshSellingPrice() {
		new Spinner<Void, Edition>(this, null) {
			@Override
			protected Edition run(Void... params) throws Exception {
				return BrunoApi.getInstance().getEdition(mEdition.id);
			}

			@Override
			protected void onSuccess(Edition result) {
				mEdition.updateSellingPrice(result);
				if (mCurrentFragment != null)
					mCurrentFragment.refreshViews();
			}
		}.execute();
	}

	/**
	 * Shows what the PIN credited. OK runs the balance check again, which can now lead to the
	 * redemption dialog.
	 */
	private void onSuccessAccountPin(String pin, RedeemResult result) {
		mLastRedeemed = result.accountPin;
		mLastRedeemed.pin = pin;

		String message = getString(R.string.success_pin_redeemed_x_y_z, mLastRedeemed.name, mLastRedeemed.pin, mLastRedeemed.dataToHuman);
		new AlertDialog.Builder(this)
			.setTitle("  " + getString(R.string.success))
			.setIcon(0)
	        .setMessage(message)
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ActivityUtil.dismissNoException(dialog);
				}
	        })
	        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	checkAccountThenBalanceAndPrompt();
	            }
	        })
	        .show();
	}

	private void showRedeemPurchaseDialog() {
		new AlertDialog.Builder(this)
			.setTitle("  " + getString(R.string.confirm_your_redemption))
			.setIcon(0)
	        .setMessage(getString(R.string.do_you_want_to_download_item))
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ActivityUtil.dismissNoException(dialog);
				}
	        })
	        .setPositiveButton(Html.fromHtml(getString(R.string.download)), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	purchaseWithRedemption();
	            }
	        })
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
					ActivityUtil.dismissNoException(dialog);
	            }
	        })
	        .show();
	}

	public Edition getEdition() {
		return mEdition;
	}

	public Offer getOffer() {
		return mOffer;
	}

	/**
	 * A null order item is rejected at once. Storing the item blocks any further purchase. The
	 * download is queued on the UI thread with a pending intent that opens the library.
	 */
	public void startDownload(OrderItem result) {
		if (result == null) {
			throw new NullPointerException("result cannot be null!");
		}
		mOrderItem = result;

		ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
			@Override
			public void run() {
				PendingIntent contentIntent = PendingIntent.getActivity(BookDetailActivity.this, 0,
						BookstoreActivity.newIntentAtLibrary(getActivity()), 0);
				DownloadService.startDownload(BookDetailActivity.this, mOrderItem, contentIntent, null);
			}
		});
	}

}
