/*
 * Drives BookDetailActivity's purchase paths end to end: open a title's page, tap buy, find each
 * dialog that appears by its text or a view id, fill it in and press its buttons, then check
 * mOrderItem, the started DownloadService, the balance or the order item counts. The static
 * helpers below are shared with PurchaseRulesTest. lastTap is the one piece of shared state, and
 * it is reset before every test.
 */
package com.pf.inktera.activities.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.welbelor.core.Application;
import com.welbelor.core.DownloadService;
import com.welbelor.model.BrunoApi;
import com.welbelor.util.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.billing.PlayStoreBillingService;

public class PurchaseJobsTest extends AppTestBase {
	/**
	 * Time of the last buy tap in milliseconds; it is static, so it would carry over between tests
	 * without the reset.
	 */
	private static long lastTap;

	@Before
	public void freshProcess() {
		freshAppProcess();
	}

	/** J24: a free title: the order item is made and DownloadService is started for its download. */
	@Test
	public void j24_freeTitle() {
		BookDetailActivity a = open("103");
		tapBuy(a);
		assertTrue(waitFor(() -> a.mOrderItem != null));
		Intent started;
		// Drains the started-services queue until it reaches a DownloadService intent, skipping
		// other services and intents with no component; if none is found the loop ends on null,
		// which the next assertion rejects.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (started != null && (started.getComponent() == null || !DownloadService.class.getName().equals(started.getComponent().getClassName())));
		assertNotNull(started);
		// The boxed Long makes both sides Objects for the comparison; if the extra is missing, the
		// default -1 cannot match an id.
		assertEquals(a.mOrderItem.id, (Long) started.getLongExtra("book_id", -1));
	}

	/** J25: a PIN credits the balance, which pays for the title: the order item is made, the balance drops. */
	@Test
	public void j25_buyWithBalance() throws Exception {
		signIn("reader@example.com", "readerpass");
		BookDetailActivity a = open("101");
		a.findViewById(R.id.item_detail_redeem).performClick();
		Dialog pin = await(() -> dialogWithView(R.id.pin));
		((TextView) pin.findViewById(R.id.pin)).setText("CREDIT20");
		press(pin, DialogInterface.BUTTON_POSITIVE);
		// The success dialog must be dismissed before the redemption confirmation is looked for.
		press(await(() -> dialogWith(a.getString(R.string.success))), DialogInterface.BUTTON_POSITIVE);
		press(await(() -> dialogWith(a.getString(R.string.confirm_your_redemption))), DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> a.mOrderItem != null));
		// Expected balance after the PIN's credit and the title's price are both applied.
		assertEquals(15.0, BrunoApi.getInstance().getCurrentAccount().balance, 0.001);
	}

	/** J26: the card on file is answered unpaid: the error shows, no order item; paid, the item is made. */
	@Test
	public void j26_buyWithCard() throws Exception {
		signIn("card@example.com", "cardpass");
		BookDetailActivity a = open("101");
		tapBuy(a);
		// Buttons are matched by prefix, so the card's masked digits are part of the match here
		// but not on the second pass.
		button(await(() -> dialogWithView(R.id.button_container)), "Use Card on File XXX1111").performClick();
		Dialog password = await(() -> dialogWithView(R.id.password));
		((TextView) password.findViewById(R.id.password)).setText("cardpass");
		press(password, DialogInterface.BUTTON_POSITIVE);
		Dialog confirm = await(() -> dialogWith(a.getString(R.string.dialog_purchase_title)));
		assertTrue(texts(confirm).contains("Buy \"The Lighthouse Keeper's Daughter\" for $4.99? Your card on file will be charged $4.99.\n\nAll sales are final."));
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertNotNull(await(() -> dialogWith("unpaid")));
		assertNull(a.mOrderItem);
		// Refreshing from the server and finding no order items shows that the unpaid charge made
		// none.
		assertTrue(BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize()).isEmpty());

		server.setChargesPaid(true);
		tapBuy(a);
		// This pass goes from the card button straight to the purchase confirmation, without the
		// password step the first pass needed.
		button(await(() -> dialogWithView(R.id.button_container)), "Use Card on File").performClick();
		press(await(() -> dialogWith(a.getString(R.string.dialog_purchase_title))), DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> a.mOrderItem != null));
		assertEquals(1, BrunoApi.getInstance().getLocalOrderItems().size());
	}

	/** J27: Google Play is offered; its buy flow ends cancelled (no order item); paid, the receipt makes one. */
	@Test
	public void j27_googlePlay() throws Exception {
		signIn("reader@example.com", "readerpass");
		BookDetailActivity a = open("101");
		// The price button only matters once the Play service is enabled and reports its currency.
		assertTrue(waitFor(() -> Application.isGooglePlayEnabled() && "USD".equals(Application.playStoreCurrency)));
		tapBuy(a);
		button(await(() -> dialogWithView(R.id.button_container)), "$4.99").performClick();
		assertTrue(waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != null));
		// Kept so the second wait ends only when a different request object appears, rather than
		// matching this cancelled one.
		final ShadowActivity.IntentSenderRequest cancelled = shadowOf(a).getLastIntentSenderRequest();
		assertTrue(PlayStoreBillingService.finishBuyFlow(a));
		// Runs the main looper's queued work so the cancelled result is handled before the order
		// item is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.mOrderItem);
		assertEquals(1, BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize()).size());

		// Both the billing stub and the server must answer paid for the receipt to produce an
		// order item.
		PlayStoreBillingService.setPaid(true);
		server.setChargesPaid(true);
		tapBuy(a);
		button(await(() -> dialogWithView(R.id.button_container)), "$4.99").performClick();
		assertTrue(waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != cancelled));
		assertTrue(PlayStoreBillingService.finishBuyFlow(a));
		assertTrue(waitFor(() -> a.mOrderItem != null));
		// One more local order item than the count after the cancelled flow.
		assertEquals(2, BrunoApi.getInstance().getLocalOrderItems().size());
	}

	/** J28: carrier billing: the number's carrier, the zip and PIN dialogs, and the bill answered unpaid. */
	@Test
	public void j28_carrierBilling() throws Exception {
		signIn("reader@example.com", "readerpass");
		BookDetailActivity a = open("101");
		assertTrue(waitFor(Application::isGooglePlayEnabled));
		tapBuy(a);
		Dialog options = await(() -> dialogWithView(R.id.button_container));
		((TextView) options.findViewById(R.id.bill_new_mdn_text)).setText("555 123 4567");
		options.findViewById(R.id.bill_new_mdn_btn).performClick();
		Dialog zip = await(() -> dialogWithView(R.id.zip_code_edit));
		// The dialog shows the typed number reformatted with a leading 1 and dashes, e.g. "555 123
		// 4567" becomes "1-555-123-4567".
		assertTrue(texts(zip).containsAll(Arrays.asList("1-555-123-4567\nStep 1 of 2", "Enter the billing ZIP code of your Demo Mobile account.")));
		((TextView) zip.findViewById(R.id.zip_code_edit)).setText("10001");
		press(zip, DialogInterface.BUTTON_POSITIVE);
		Dialog pin = await(() -> dialogWithView(R.id.sms_pin_edit));
		assertTrue(texts(pin).contains("A PIN was sent by SMS to 1-555-123-4567. Enter it to charge your Demo Mobile bill."));
		((TextView) pin.findViewById(R.id.sms_pin_edit)).setText("4321");
		((CheckBox) pin.findViewById(R.id.agree_check)).setChecked(true);
		press(pin, DialogInterface.BUTTON_POSITIVE);
		assertNotNull(await(() -> dialogWith("unpaid")));
		assertNull(a.mOrderItem);
		assertEquals(1, BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize()).size());
	}

	// ---- shared with PurchaseRulesTest ----

	/** The test's own tap timer starts afresh with each test. */
	static void freshAppProcess() {
		// With zero, the first tapBuy's wait passes at once, because the current time minus 0 is
		// far over 510.
		lastTap = 0;
	}

	/**
	 * Refreshes order items right after signing in, so the local list matches the server's before
	 * a title is opened.
	 */
	static void signIn(String email, String password) throws Exception {
		BrunoApi.getInstance().signin(email, password);
		BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
	}

	/** The title's page, started with the extra a tap on the title gives it, once its buy button shows. */
	static BookDetailActivity open(String titleId) {
		// The title id goes in the same extra a tap on the title would set.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class).putExtra("mTitleIdOrUuid", titleId);
		final BookDetailActivity a = Robolectric.buildActivity(BookDetailActivity.class, i).setup().visible().get();
		// isShown also requires every ancestor to be visible, so the page must be fully laid out
		// before a test taps buy.
		assertTrue(waitFor(() -> a.getEdition() != null && a.findViewById(R.id.item_detail_buy) != null && a.findViewById(R.id.item_detail_buy).isShown()));
		return a;
	}

	/** Taps buy, a user's tap apart from the last one (the button ignores taps within 500 ms). */
	static void tapBuy(BookDetailActivity a) {
		// Waiting past 510 ms instead of 500 leaves a 10 ms margin over the button's window; the
		// result of the wait is not asserted.
		waitFor(() -> System.currentTimeMillis() - lastTap > 510);
		lastTap = System.currentTimeMillis();
		a.findViewById(R.id.item_detail_buy).performClick();
	}

	/**
	 * Polls until the supplier gives non-null, then calls it once more to return the value, so the
	 * lookup runs again after it succeeds.
	 */
	static <T> T await(Supplier<T> found) {
		assertTrue(waitFor(() -> found.get() != null));
		return found.get();
	}

	static Dialog dialogWith(String text) {
		// All the dialog's texts are joined and searched for a substring, so a fragment such as
		// "unpaid" matches a longer error message.
		return dialog(d -> String.join("\n", texts(d)).contains(text));
	}

	static Dialog dialogWithView(int id) {
		return dialog(d -> d.findViewById(id) != null);
	}

	static List<String> texts(Dialog d) {
		return texts(d.getWindow().getDecorView());
	}

	static void press(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
	}

	static Button button(Dialog d, String prefix) {
		return button(d.getWindow().getDecorView(), prefix);
	}

	/**
	 * Depth-first search in child order that returns the first shown Button whose text starts with
	 * the prefix, or null when none does; a non-ViewGroup view fails the loop test at once and has
	 * no children to scan.
	 */
	private static Button button(View v, String prefix) {
		if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().startsWith(prefix)) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), prefix);
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
