/*
 * Robolectric tests of the account rules: which screens open without an account, what anonymous,
 * registered and access-key accounts are offered, when the password is asked again, which form
 * inputs are refused before anything is sent, and how a refused card leaves a new registration in
 * place. Every test starts from reset statics and drives real activities through the helpers
 * shared from AccountJobsTest. Those helpers start screens, type and click, read the next activity
 * the app started, and call the server directly. A direct call returns the status code first and
 * then the body, so the tests check server state without going through the app.
 */
package com.pf.inktera.activities.account;

import static com.pf.inktera.activities.account.AccountJobsTest.click;
import static com.pf.inktera.activities.account.AccountJobsTest.fillCard;
import static com.pf.inktera.activities.account.AccountJobsTest.http;
import static com.pf.inktera.activities.account.AccountJobsTest.message;
import static com.pf.inktera.activities.account.AccountJobsTest.nextStarted;
import static com.pf.inktera.activities.account.AccountJobsTest.signIn;
import static com.pf.inktera.activities.account.AccountJobsTest.start;
import static com.pf.inktera.activities.account.AccountJobsTest.text;
import static com.pf.inktera.activities.account.AccountJobsTest.type;
import static com.pf.inktera.activities.account.AccountJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.welbelor.core.Application;
import com.welbelor.db.JsonHelper;
import com.welbelor.dialogs.PasswordDialog;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules the account jobs rest on. */
public class AccountRulesTest extends AppTestBase {

	/**
	 * The four rows that only a registered account gets; each test checks them all together,
	 * either all GONE or all VISIBLE.
	 */
	private static final int[] ACCOUNT_ROWS = { R.id.btnDeregisterDevice, R.id.btnEditAccountInfo, R.id.btnEditBillingInfo, R.id.btnUnsubscribe };

	/**
	 * Runs before every test, so a signed-in account or a password timer left by an earlier test
	 * cannot leak in; the tests below assume no current account when they begin.
	 */
	@Before
	public void freshProcess() throws Exception {
		AccountJobsTest.freshStatics();
	}

	/** The login gate: with no account a screen without @NoLoginRequired sends the user to sign in; a marked one opens. */
	@Test
	public void loginGate() throws Exception {
		// With no account at all, the edit screen finishes at once and the one activity it starts
		// is the login screen.
		EditAccountInfoActivity edit = start(EditAccountInfoActivity.class, null);
		assertTrue(edit.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The account screen is reachable without an account, and the null shows that no redirect
		// to login was queued.
		AccountActivity account = start(AccountActivity.class, null);
		assertFalse(account.isFinishing());
		assertNull(nextStarted());
		for (int id : ACCOUNT_ROWS) {
			assertEquals(View.GONE, account.findViewById(id).getVisibility());
		}
	}

	/** Anonymous, registered and access-key accounts: what the account screens offer each, and whether a password is asked. */
	@Test
	public void accountStates() throws Exception {
		// An account with only a device key, created as anonymous; this is the state that
		// isAnonymous reports.
		Account anon = new Account();
		anon.deviceKey = Application.getUUID();
		BrunoApi.getInstance().createAnonymous(anon);
		assertTrue(BrunoApi.isAnonymous());
		AccountActivity account = start(AccountActivity.class, null);
		for (int id : ACCOUNT_ROWS) {
			assertEquals(View.GONE, account.findViewById(id).getVisibility());
		}
		// the account-only screens close for it, without sending it to sign in
		assertTrue(start(EditBillingInfoSplashActivity.class, null).isFinishing());
		// Unlike loginGate, the closed screen queues no sign-in screen.
		assertNull(nextStarted());

		// After the helper's sign-in a password check is still required here, whereas the
		// login-screen sign-in in passwordWindow leaves none required.
		signIn("reader@example.com", "readerpass");
		assertFalse(BrunoApi.isAnonymous());
		account = start(AccountActivity.class, null);
		for (int id : ACCOUNT_ROWS) {
			assertEquals(View.VISIBLE, account.findViewById(id).getVisibility());
		}
		assertTrue(PasswordDialog.isCheckRequired());

		// signed in by an access key (a code or a link): no password to ask, no email or password to edit
		BrunoApi.getInstance().signinWithAccesskey("ak-card-5002");
		// An access-key sign-in counts as registered but never asks for a password.
		assertTrue(BrunoApi.isAccessKey());
		assertFalse(BrunoApi.isAnonymous());
		assertFalse(PasswordDialog.isCheckRequired());
		account = start(AccountActivity.class, null);
		assertEquals(View.GONE, account.findViewById(R.id.btnEditAccountInfo).getVisibility());
		// With no check required, the billing row goes straight to the splash screen, and no
		// password dialog is shown.
		click(account.findViewById(R.id.btnEditBillingInfo));
		assertNull(AccountJobsTest.dialog());
		assertEquals(EditBillingInfoSplashActivity.class.getName(), nextStarted().getComponent().getClassName());

		// without the server's flag, an account with no accepted EULA or an anonymous address is anonymous
		assertTrue(parse("{\"id\":1,\"email\":\"anonymous_1@bookvendor.example\",\"eula_accepted_id\":3}").isAnonymous());
		assertTrue(parse("{\"id\":1,\"email\":\"ruth@example.com\"}").isAnonymous());
		// Of the flag-less cases, only a plain address together with an accepted EULA counts as
		// registered.
		assertFalse(parse("{\"id\":1,\"email\":\"ruth@example.com\",\"eula_accepted_id\":3}").isAnonymous());
		// An explicit false flag outweighs an address that looks anonymous.
		assertFalse(parse("{\"id\":1,\"email\":\"anonymous_1@bookvendor.example\",\"anonymous\":false}").isAnonymous());
	}

	/** The password window: asked again only 3 minutes after the last check or sign-in; signing in opens it. */
	@Test
	public void passwordWindow() throws Exception {
		// Signs in through the login screen itself, so this path is the one that opens the
		// password window.
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.login_email, "reader@example.com");
		type(login, R.id.login_password, "readerpass");
		click(login.findViewById(R.id.login_signin));
		assertTrue(waitFor(login::isFinishing));
		// Drains every started activity, so the next nextStarted call below sees only what the
		// password dialog opens.
		while (nextStarted() != null) {
		}
		assertFalse(PasswordDialog.isCheckRequired());
		// The timer field is set by reflection. At 179000 ms (2 min 59 s) the time is inside the
		// 3-minute window and no check is needed; at 181000 ms (3 min 1 s) it is outside and a
		// check is needed.
		ReflectionHelpers.setStaticField(PasswordDialog.class, "lastPasswordNag", System.currentTimeMillis() - 179000);
		assertFalse(PasswordDialog.isCheckRequired());
		ReflectionHelpers.setStaticField(PasswordDialog.class, "lastPasswordNag", System.currentTimeMillis() - 181000);
		assertTrue(PasswordDialog.isCheckRequired());
		// the stored password is taken without asking the server again
		AccountActivity account = start(AccountActivity.class, null);
		// Because a check is now required, the edit row shows the password dialog. Confirming the
		// stored password closes it, opens the edit screen and starts the window again.
		click(account.findViewById(R.id.btnEditAccountInfo));
		android.app.AlertDialog ask = (android.app.AlertDialog) AccountJobsTest.dialog();
		((android.widget.EditText) ask.findViewById(R.id.password)).setText("readerpass");
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(ask.isShowing());
		assertEquals(EditAccountInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(PasswordDialog.isCheckRequired());
	}

	/** Email and password checks before anything is sent; then the server's refusal of a taken email, shown as it comes. */
	@Test
	public void emailAndPasswordValidation() throws Exception {
		CreateNewAccountActivity create = start(CreateNewAccountActivity.class, null);
		// Each row holds the email, password, repeated password and expected toast. The email is
		// the assertion message, so a failure names its case. An address with no dot after the @,
		// a space, or a doubled @ all get the same toast.
		String[][] cases = {
			{ "", "pw", "pw", "You must enter a valid e-mail account to create an account." },
			{ "ruth@example", "pw", "pw", "invalid email" },
			{ "ruth reader@example.com", "pw", "pw", "invalid email" },
			{ "ruth@@example.com", "pw", "pw", "invalid email" },
			{ "ruth@example.com", "", "", "You must enter a password to create an account." },
			{ "ruth@example.com", "pw1", "pw2", "The password entries do not match." },
		};
		for (String[] c : cases) {
			type(create, R.id.EmailEditText, c[0]);
			type(create, R.id.PasswordEditText, c[1]);
			type(create, R.id.PasswordRepeatEditText, c[2]);
			click(create.findViewById(R.id.CreateAccountButton));
			assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
		}
		// No case reached the server, because still no account exists.
		assertNull(BrunoApi.getInstance().getCurrentAccount());
		// Valid input is sent, and the address is already registered. The server's refusal appears
		// in a dialog beginning with the server's own words, and the screen stays open.
		type(create, R.id.EmailEditText, "reader@example.com");
		type(create, R.id.PasswordEditText, "pw");
		type(create, R.id.PasswordRepeatEditText, "pw");
		click(create.findViewById(R.id.CreateAccountButton));
		assertTrue(waitFor(() -> AccountJobsTest.dialog() != null));
		assertTrue(message(AccountJobsTest.dialog()), message(AccountJobsTest.dialog()).startsWith("Email has already been taken"));
		assertFalse(create.isFinishing());

		signIn("reader@example.com", "readerpass");
		EditAccountInfoActivity edit = start(EditAccountInfoActivity.class, null);
		// The edit screen runs the same kind of checks: a bad email, an empty password, then
		// repeated passwords that differ by one letter.
		type(edit, R.id.EmailEditText, "reader.example.com");
		click(withText(edit, R.string.account_change_email_button));
		assertEquals(edit.getString(R.string.account_invalid_email), ShadowToast.getTextOfLatestToast());
		click(withText(edit, R.string.account_change_password_button));
		assertEquals(edit.getString(R.string.account_password_required), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.PasswordEditText, "newpass");
		type(edit, R.id.PasswordRepeatEditText, "newpas");
		click(withText(edit, R.string.account_change_password_button));
		assertEquals(edit.getString(R.string.account_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// The old password still works on the server, which shows that none of the refused edits
		// was sent.
		assertTrue(http("GET", "v1/account.json", "reader@example.com", "readerpass", null).startsWith("200"));
	}

	/** The card form's checks in their order; a card expiring this month is good, last month's is old; the offer in the coupon's currency. */
	@Test
	public void cardChecks() throws Exception {
		signIn("reader@example.com", "readerpass");
		// the stored account as a server in another market answers: a coupon offered in euros
		JSONObject json = new JSONObject(http("GET", "v1/account.json", "reader@example.com", "readerpass", null).substring(4));
		// substring(4) drops the three-digit status and the character after it from the helper's
		// reply, leaving only the JSON body.
		json.put("offered_coupons", new JSONArray().put(new JSONObject("{\"id\":7,\"state\":\"offered\",\"balance\":0,\"currency\":\"EUR\",\"coupon\":{\"id\":1,\"amount\":5.0}}")));
		Account euro = JsonHelper.fromJson(Account.class, json.toString());
		euro.password = "readerpass";
		BrunoApi.getInstance().saveLocalAccount(json.toString(), euro);

		EditBillingInfoActivity form = start(EditBillingInfoActivity.class, null);
		// The coupon's amount of 5.0 is shown in its own currency, EUR, as €5.00.
		assertEquals("Add a card and get €5.00 credit.", text(form, R.id.billing_info_coupon));
		Calendar now = Calendar.getInstance();
		// Month 0 means no month was picked, and it gives the general invalid-field message ahead
		// of the number and code checks. A four-digit card number and a two-digit code each get
		// their own message.
		String[][] cases = {
			{ "4242424242424242", "0", "123", form.getString(R.string.bill_default_invalid_field_message) },
			{ "4242", "12", "123", form.getString(R.string.bill_short_cardnumber) },
			{ "4242424242424242", "12", "12", form.getString(R.string.bill_short_cardcode) },
		};
		for (String[] c : cases) {
			fillCard(form, c[0], Integer.parseInt(c[1]), 1);
			type(form, R.id.billing_info_card_verification, c[2]);
			click(withText(form, R.string.label_save_card));
			assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
		}
		// last month (the year before, where the year list cannot go)
		fillCard(form, "4242424242424242", now.get(Calendar.MONTH) + 1, 1);
		// The year list cannot go back to last year, so the field is set directly to the previous
		// year's last two digits. For a year ending in 01, this gives (year-1)%100 = 0, which is
		// formatted as "00".
		ReflectionHelpers.setField(form, "expYear", String.format("%02d", (now.get(Calendar.YEAR) - 1) % 100));
		click(withText(form, R.string.label_save_card));
		assertEquals(form.getString(R.string.bill_old_exp_message), ShadowToast.getTextOfLatestToast());
		// this month
		fillCard(form, "4242424242424242", now.get(Calendar.MONTH) + 1, 0);
		click(withText(form, R.string.label_save_card));
		assertTrue(waitFor(form::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// Calendar.MONTH counts from 0, so +1 gives the stored month. March is 2+1 = 3, which is
		// saved as "03".
		assertEquals(String.format("%02d", now.get(Calendar.MONTH) + 1), BrunoApi.getInstance().getCurrentAccount().paymentMethod.expireMm);
	}

	/** Register and card in one screen: a refused card leaves the new account registered, and then only the card is sent again. */
	@Test
	public void registerAndCard_refusedCardKeepsTheAccount() throws Exception {
		// The account starts as anonymous, so this screen both registers it and adds the card.
		Account anon = new Account();
		anon.deviceKey = Application.getUUID();
		BrunoApi.getInstance().createAnonymous(anon);
		RegisterAndBillingActivity register = start(RegisterAndBillingActivity.class, null);
		type(register, R.id.EmailEditText, "nina@example.com");
		type(register, R.id.FirstNameEditText, "Nina");
		type(register, R.id.LastNameEditText, "New");
		type(register, R.id.PasswordEditText, "ninapass");
		type(register, R.id.PasswordRepeatEditText, "ninapass");
		// A card number with a letter in it is refused by the server after the registration has
		// already gone through.
		fillCard(register, "4000-0000-0000-00x2", 12, 1);
		click(register.findViewById(R.id.CreateAccountButton));
		assertTrue(waitFor(() -> AccountJobsTest.dialog() != null));
		assertTrue(message(AccountJobsTest.dialog()), message(AccountJobsTest.dialog()).contains("Card number is not valid"));
		AccountJobsTest.dialog().dismiss();
		assertEquals("nina@example.com", BrunoApi.getInstance().getCurrentAccount().email);
		assertFalse(BrunoApi.isAnonymous());
		assertFalse(register.isFinishing());
		// The screen stays open for the card, but it has already set RESULT_OK, so its caller sees
		// the registration.
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// The second submit sends only the card. The server then keeps the number masked down to
		// its last four digits.
		fillCard(register, "4242424242424242", 12, 1);
		click(register.findViewById(R.id.CreateAccountButton));
		assertTrue(waitFor(register::isFinishing));
		assertTrue(http("GET", "v1/account.json", "nina@example.com", "ninapass", null).contains("\"cc_number\":\"XXXXXXXXXXXX4242\""));
	}

	/**
	 * Runs Account.parse on a fresh Account with no server involved, so the anonymous rule can be
	 * checked from JSON alone.
	 */
	private static Account parse(String json) throws Exception {
		Account a = new Account();
		a.parse(new JSONObject(json));
		return a;
	}
}
