/*
 * Robolectric tests of the purchase rules on the book detail screen. They cover which payment
 * options appear, the password and release gates, what the confirmation says about the balance and
 * the card, keeping a refused Play receipt, and how an Interswitch answer reaches the page. Each
 * test signs in or stays anonymous, opens a title by id, taps buy, then awaits dialogs found by a
 * view id or text and presses their buttons, all through PurchaseJobsTest's static helpers.
 * Results are read from the activity's shadow, toasts, the account and orders held by BrunoApi,
 * and the activity's mOrderItem.
 */
package com.pf.inktera.activities.store;

import static com.pf.inktera.activities.store.PurchaseJobsTest.await;
import static com.pf.inktera.activities.store.PurchaseJobsTest.button;
import static com.pf.inktera.activities.store.PurchaseJobsTest.dialogWith;
import static com.pf.inktera.activities.store.PurchaseJobsTest.dialogWithView;
import static com.pf.inktera.activities.store.PurchaseJobsTest.open;
import static com.pf.inktera.activities.store.PurchaseJobsTest.press;
import static com.pf.inktera.activities.store.PurchaseJobsTest.signIn;
import static com.pf.inktera.activities.store.PurchaseJobsTest.tapBuy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.pf.inktera.activities.account.RegisterAndBillingActivity;
import com.welbelor.core.Application;
import com.welbelor.fragments.InterswitchFragment;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.PaymentMethod;
import com.welbelor.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.billing.PlayStoreBillingService;

public class PurchaseRulesTest extends AppTestBase {
	@Before
	public void freshProcess() {
		// Runs before every test, so the order counts asserted below (one owned item for the
		// reader, two after a purchase) start from the same state each time.
		PurchaseJobsTest.freshAppProcess();
	}

	/** With Play billing the options offer the card (to add) and Play at its tier price, not Interswitch (brand-gated). */
	@Test
	public void paymentOptionsWithPlayBilling() throws Exception {
		signIn("reader@example.com", "readerpass");
		BookDetailActivity a = open("101");
		// Play billing is found asynchronously, and the options dialog depends on it, so the test
		// waits before tapping buy.
		assertTrue(waitFor(Application::isGooglePlayEnabled));
		tapBuy(a);
		Dialog options = await(() -> dialogWithView(R.id.button_container));
		assertNotNull(button(options, "$4.99"));
		// The lookup by label returns null, so no Interswitch button was built for this brand.
		assertNull(button(options, a.getString(R.string.billing_method_interswitch)));
		button(options, "Add Credit/Debit Card").performClick();
		// getNextStartedActivityForResult takes the recorded start off the queue, so the card
		// button must have started the billing screen for a result.
		assertEquals(StoreUpdateBillingActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** A device whose Play Store offers no billing: the card is the only way, so no choice is shown. */
	@Test
	public void withoutPlayBillingTheCardScreenOpensAtOnce() throws Exception {
		// Denying the billing permission to the app makes Play billing unavailable, which the last
		// assertion checks.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("com.android.vending.BILLING");
		signIn("reader@example.com", "readerpass");
		BookDetailActivity a = open("101");
		tapBuy(a);
		// peekNextStartedActivityForResult leaves the start queued, so the following get still
		// returns the same intent.
		assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
		assertEquals(StoreUpdateBillingActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertNull(dialogWithView(R.id.button_container));
		assertTrue(!Application.isGooglePlayEnabled());
	}

	/** The confirmation tells what the balance pays and what the card is charged. */
	@Test
	public void confirmationAmountsFromBalanceAndCard() throws Exception {
		signIn("coupon@example.com", "couponpass");
		// A card is stored for this account before the title opens, so the options offer the card
		// on file with its last four digits.
		PaymentMethod card = new PaymentMethod();
		card.ccNumber = "4111111111111111";
		card.expireMm = "12";
		card.expireYy = "30";
		card.cardCode = "123";
		card.billingZip = "10001";
		BrunoApi.getInstance().createPaymentMethod(card);
		BookDetailActivity a = open("109");
		assertTrue(waitFor(Application::isGooglePlayEnabled));
		tapBuy(a);
		button(await(() -> dialogWithView(R.id.button_container)), "Use Card on File XXX1111").performClick();
		// Choosing the card asks for the account password before any confirmation.
		Dialog password = await(() -> dialogWithView(R.id.password));
		((TextView) password.findViewById(R.id.password)).setText("couponpass");
		press(password, DialogInterface.BUTTON_POSITIVE);
		Dialog confirm = await(() -> dialogWith(a.getString(R.string.dialog_purchase_title)));
		// The price fits inside the $20.00 balance, so the confirmation names the balance only and
		// no card charge.
		assertTrue(PurchaseJobsTest.texts(confirm).contains("Buy \"Small Engines\" with your balance of $20.00?\n\nAll sales are final."));
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> a.mOrderItem != null));
		// The balance drops from 20.00 to 7.01, so this title cost 20.00 − 7.01 = 12.99.
		assertEquals(7.01, BrunoApi.getInstance().getCurrentAccount().couponBalance, 0.001);

		// No password dialog is awaited here: after the earlier password, the card choice goes
		// straight to the confirmation.
		BookDetailActivity b = open("108");
		tapBuy(b);
		button(await(() -> dialogWithView(R.id.button_container)), "Use Card on File").performClick();
		confirm = await(() -> dialogWith(b.getString(R.string.dialog_purchase_title)));
		// The balance no longer covers the price, so the card pays the rest: 7.99 − 7.01 = 0.98.
		assertTrue(PurchaseJobsTest.texts(confirm).contains(
				"Buy \"Ashes of the Archive\" for $7.99? Your balance of $7.01 is used first and your card on file is charged $0.98.\n\nAll sales are final."));
	}

	/** A pre-release title is not sold; an owned one opens the library from buy and redeem alike, with no new order. */
	@Test
	public void noSaleBeforeReleaseNorTwice() throws Exception {
		signIn("reader@example.com", "readerpass");
		BookDetailActivity a = open("107");
		tapBuy(a);
		// Idling the main looper lets the posted toast appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Title has not been released, yet", ShadowToast.getTextOfLatestToast());
		// A filter that accepts any dialog finds none, so nothing was offered for sale.
		assertNull(dialog(d -> true));

		BookDetailActivity b = open("103");
		tapBuy(b);
		// Title 103 is already owned, so buy opens the store activity (the library) instead of an
		// order.
		assertEquals(BookstoreActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		b.findViewById(R.id.item_detail_redeem).performClick();
		assertEquals(BookstoreActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(b.mOrderItem);
		// The server still holds a single order item for this account, so neither tap added one.
		assertEquals(1, BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize()).size());
	}

	/** A wrong password stops a card purchase before the confirmation. */
	@Test
	public void passwordGateBeforeCardPurchase() throws Exception {
		signIn("card@example.com", "cardpass");
		BookDetailActivity a = open("101");
		assertTrue(waitFor(Application::isGooglePlayEnabled));
		tapBuy(a);
		button(await(() -> dialogWithView(R.id.button_container)), "Use Card on File").performClick();
		Dialog password = await(() -> dialogWithView(R.id.password));
		TextView field = (TextView) password.findViewById(R.id.password);
		field.setText("wrong");
		press(password, DialogInterface.BUTTON_POSITIVE);
		// The password check answers asynchronously, so the field's error is polled for.
		assertTrue(waitFor(() -> field.getError() != null));
		assertEquals(a.getString(R.string.login_invalid_credentials), field.getError().toString());
		assertNull(dialogWith(a.getString(R.string.dialog_purchase_title)));
	}

	/** An anonymous buyer is asked to make an account; after registering with a card the purchase goes on. */
	@Test
	public void anonymousBuyerRegistersAndThePurchaseGoesOn() throws Exception {
		BookDetailActivity a = open("101");
		assertTrue(waitFor(Application::isGooglePlayEnabled));
		tapBuy(a);
		// The negative button declines making an account first and goes on to the payment options.
		press(await(() -> dialogWith(a.getString(R.string.create_account_first))), DialogInterface.BUTTON_NEGATIVE);
		button(await(() -> dialogWithView(R.id.button_container)), "Add Credit/Debit Card").performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// Without an account, adding a card starts the combined register-and-billing screen rather
		// than StoreUpdateBillingActivity.
		assertEquals(RegisterAndBillingActivity.class.getName(), started.intent.getComponent().getClassName());

		// The screen is built from the recorded intent, as the system would launch it.
		RegisterAndBillingActivity r = Robolectric.buildActivity(RegisterAndBillingActivity.class, started.intent).setup().visible().get();
		((TextView) r.findViewById(R.id.EmailEditText)).setText("new@example.com");
		((TextView) r.findViewById(R.id.FirstNameEditText)).setText("Nia");
		((TextView) r.findViewById(R.id.LastNameEditText)).setText("New");
		((TextView) r.findViewById(R.id.PasswordEditText)).setText("newpass");
		((TextView) r.findViewById(R.id.PasswordRepeatEditText)).setText("newpass");
		((TextView) r.findViewById(R.id.billing_info_card_number)).setText("4111111111111111");
		((Spinner) r.findViewById(R.id.billing_info_expiration_mm)).setSelection(12);
		((Spinner) r.findViewById(R.id.billing_info_expiration_yy)).setSelection(5);
		((TextView) r.findViewById(R.id.billing_info_card_verification)).setText("123");
		((TextView) r.findViewById(R.id.billing_info_zip_code)).setText("10001");
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(510); // a tap apart from the buy tap: taps within 500 ms are ignored
		r.findViewById(R.id.CreateAccountButton).performClick();
		assertTrue(waitFor(r::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());

		// Handing RESULT_OK back to the book page resumes the purchase and leads to the
		// confirmation.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		Dialog confirm = await(() -> dialogWith(a.getString(R.string.dialog_purchase_title)));
		assertTrue(PurchaseJobsTest.texts(confirm).contains("Buy \"The Lighthouse Keeper's Daughter\" with your balance of $5.00?\n\nAll sales are final."));
	}

	/** A Play purchase whose receipt the server refuses stays owned: recovery posts it once the server takes it. */
	@Test
	public void refusedPlayReceiptIsKeptForRecovery() throws Exception {
		signIn("reader@example.com", "readerpass");
		BookDetailActivity a = open("101");
		assertTrue(waitFor(Application::isGooglePlayEnabled));
		// Play reports the purchase as paid while the server still refuses the charge, which leads
		// to the "unpaid" answer below.
		PlayStoreBillingService.setPaid(true);
		tapBuy(a);
		button(await(() -> dialogWithView(R.id.button_container)), "$4.99").performClick();
		assertTrue(waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != null));
		// Completes the buy flow the book page started through the intent sender.
		assertTrue(PlayStoreBillingService.finishBuyFlow(a));
		assertNotNull(await(() -> dialogWith("unpaid")));
		assertNull(a.mOrderItem);

		server.setChargesPaid(true);
		Application.getInAppBillingController().recoverPurchases();
		// Once the server accepts charges, recovery posts the kept receipt: the reader's earlier
		// order plus this one makes 2.
		assertEquals(2, BrunoApi.getInstance().getLocalOrderItems().size());
	}

	/**
	 * J29's join (Interswitch is offered only by a brand whose theme enables it): the payment page's
	 * answer reaches the book page from the bridge thread once the page is shown (not while it only begins
	 * to load); unpaid it is shown, paid the order item is made.
	 */
	@Test
	public void interswitchResponseReachesTheBookPage() throws Exception {
		signIn("reader@example.com", "readerpass");
		BookDetailActivity a = open("101");
		// The page only begins to load, so its answer must not show a dialog.
		payByInterswitch(a, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialogWith("unpaid"));
		// The page is now shown, and the unpaid answer appears with its transaction reference.
		payByInterswitch(a, true);
		assertNotNull(await(() -> dialogWith("The payment was not completed (unpaid)\n\nTxnRef: ISW-")));
		assertNull(a.mOrderItem);

		server.setChargesPaid(true);
		payByInterswitch(a, true);
		// With charges paid, the answer makes the order item, bringing the local total to 2.
		assertTrue(waitFor(() -> BrunoApi.getInstance().getLocalOrderItems().size() == 2));
	}

	/**
	 * Shows the payment page as purchaseViaInterswitch does and plays it: the page begins to load, is
	 * shown when shown is set, and its script answers.
	 */
	private static void payByInterswitch(BookDetailActivity a, boolean shown) throws Exception {
		// Built from the edition's uuid and the account's access key.
		final InterswitchFragment f = InterswitchFragment.newInstance(a.getEdition().edition_uuid, BrunoApi.getInstance().getCurrentAccount().accessKey);
		f.show(a.getSupportFragmentManager(), InterswitchFragment.TAG);
		// Idling runs the fragment transaction, so its view exists and the WebView has loaded the
		// payment URL.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) f.getView().findViewById(R.id.interswitch_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// onPageStarted alone marks the page as loading but not shown.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		if (shown) {
			// doUpdateVisitedHistory is the step that counts as the page being shown.
			shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, url, false);
		}
		String page;
		// The page's HTML is fetched from the server directly to get the script the WebView would
		// run.
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Captures the quoted string argument of the page's onPaymentResponse call, escapes
		// included.
		Matcher call = Pattern.compile("NativeAndroid\\.onPaymentResponse\\((\".*\")\\);").matcher(page);
		assertTrue(call.find());
		// Wrapping the quoted literal in brackets parses it as a one-element JSON array, which
		// undoes its escapes and yields the raw response.
		final String response = new JSONArray("[" + call.group(1) + "]").getString(0);
		// The response is delivered on a separate thread, as a JavaScript bridge call arrives off
		// the main thread; join waits only for that call, and callers idle or poll for the work it
		// posts.
		Thread bridge = new Thread(() -> f.onPaymentResponse(response));
		bridge.start();
		bridge.join();
	}
}
