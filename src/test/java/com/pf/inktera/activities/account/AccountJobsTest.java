/*
 * Runs account flows end to end under Robolectric. Each test starts the screen a user would reach,
 * types into fields and clicks views, then checks both the UI (dialogs, toasts, started intents,
 * result codes) and the server's state through direct HTTP calls. start builds activities and
 * records each ActivityController in a shared identity map, so resume can later pause and resume
 * that same instance. follow turns the app's latest started intent into a live activity. Each
 * start and click ends with idle, and freshStatics empties the controller map before every test.
 */
package com.pf.inktera.activities.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.welbelor.activemodels.NetworkQueue;
import com.welbelor.core.Application;
import com.welbelor.core.BackgroundNetworkService;
import com.welbelor.dialogs.PasswordDialog;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.ResponsePref;
import com.welbelor.util.Theme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The account jobs J11-J23, each started the way a user reaches it. */
public class AccountJobsTest extends AppTestBase {

	@Before
	public void freshProcess() throws Exception {
		freshStatics();
	}

	/** J11: the library tab needs an account; an anonymous one is made for this device. */
	@Test
	public void j11_anonymousAccount() throws Exception {
		// Opening the store at the library tab is what makes the account; the wait polls until
		// getCurrentAccount is non-null.
		start(BookstoreActivity.class, BookstoreActivity.newIntentAtLibrary(RuntimeEnvironment.getApplication()));
		assertTrue(waitFor(() -> BrunoApi.getInstance().getCurrentAccount() != null));
		Account a = BrunoApi.getInstance().getCurrentAccount();
		assertTrue(BrunoApi.isAnonymous());
		// The email is also the assertion message, so a failure shows the generated address.
		assertTrue(a.email, a.email.startsWith("anonymous_"));
		assertFalse(BrunoApi.isAccessKey());
		// the login saved with it is the account's own: the server answers as that account
		assertEquals(a.id, BrunoApi.getInstance().refreshAccount().id);
		// Posting the same device key again must return the same account id, so the account is
		// tied to this device.
		String again = http("POST", "v1/account.json", null, null, "{\"device_key\":\"" + Application.getUUID() + "\"}");
		assertTrue(again, again.contains("\"id\":" + a.id));
	}

	/** J12: LoginActivity shows the server's error for a wrong password, then signs in and goes on to the store. */
	@Test
	public void j12_signIn() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.login_email, "reader@example.com");
		type(login, R.id.login_password, "wrong");
		click(login.findViewById(R.id.login_signin));
		// The error dialog only appears once the background sign-in has answered, hence the wait
		// instead of an immediate check.
		assertTrue(waitFor(() -> dialog() != null));
		assertEquals("The email or password is not correct", message(dialog()));
		// A failed sign-in leaves no current account.
		assertNull(BrunoApi.getInstance().getCurrentAccount());
		dialog().dismiss();
		type(login, R.id.login_password, "readerpass");
		click(login.findViewById(R.id.login_signin));
		// A good sign-in finishes the login screen. The store intent is then read from the
		// started-activity queue, not built.
		assertTrue(waitFor(login::isFinishing));
		assertEquals("reader@example.com", BrunoApi.getInstance().getCurrentAccount().email);
		assertFalse(BrunoApi.isAnonymous());
		assertEquals(BookstoreActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** J13: sign out from the account screen clears the account and local data, then exits (the exit is stopped and seen). */
	@Test
	public void j13_signOut() throws Exception {
		signIn("reader@example.com", "readerpass");
		// A file in the content directory shows whether sign-out deletes local content.
		File content = new File(Application.PATH_TO_CONTENT, "book.epub");
		assertTrue(content.createNewFile());
		// The device key is saved first, to show that it survives sign-out.
		byte[] deviceKey = Application.getDeviceKey();
		AccountActivity account = openAccount();
		click(account.findViewById(R.id.btnDeregisterDevice));
		AlertDialog confirm = (AlertDialog) dialog();
		assertEquals(account.getString(R.string.dialog_deregister_message), message(confirm));
		// Confirming calls System.exit. exitStatus blocks the exit and returns the status, which
		// must be 0.
		Integer status = exitStatus(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals(Integer.valueOf(0), status);
		assertFalse(BrunoApi.getInstance().isLoggedIn());
		assertNull(PreferenceManager.getInstance().getString(ResponsePref.ACCOUNT, null));
		assertFalse(content.exists());
		assertArrayEquals(deviceKey, Application.getDeviceKey());
	}

	/** J14: an anonymous user with credit creates an account from the sign-in screen; the credit comes along. */
	@Test
	public void j14_createAccount() throws Exception {
		// The anonymous account and its credit are set up through BrunoApi directly, with no UI.
		Account anon = new Account();
		anon.deviceKey = Application.getUUID();
		BrunoApi.getInstance().createAnonymous(anon);
		BrunoApi.getInstance().redeemAnyPin("CREDIT10", null);
		LoginActivity login = start(LoginActivity.class, null);
		click(login.findViewById(R.id.login_create_account));
		CreateNewAccountActivity create = (CreateNewAccountActivity) follow();
		type(create, R.id.EmailEditText, "nina@example.com");
		type(create, R.id.FirstNameEditText, "Nina");
		type(create, R.id.LastNameEditText, "New");
		type(create, R.id.PasswordEditText, "ninapass");
		// The repeat field is one letter short of the password, so the first attempt must fail
		// with the mismatch toast.
		type(create, R.id.PasswordRepeatEditText, "ninapas");
		click(create.findViewById(R.id.CreateAccountButton));
		assertEquals("The password entries do not match.", ShadowToast.getTextOfLatestToast());
		// The licence link starts LicenseAgreementActivity with from_create set. The intent is
		// only inspected, not built.
		click(create.findViewById(R.id.LicenseTextView));
		Intent eula = nextStarted();
		assertEquals(LicenseAgreementActivity.class.getName(), eula.getComponent().getClassName());
		assertTrue(eula.getBooleanExtra("from_create", false));
		// The repeat now matches, so the same screen can create the account.
		type(create, R.id.PasswordRepeatEditText, "ninapass");
		click(create.findViewById(R.id.CreateAccountButton));
		assertTrue(waitFor(create::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		Account made = BrunoApi.getInstance().getCurrentAccount();
		assertEquals("nina@example.com", made.email);
		assertFalse(BrunoApi.isAnonymous());
		assertEquals(Long.valueOf(3), made.eulaAcceptedId);
		// The 10 credits redeemed while anonymous must now be on the new account.
		assertEquals(10.0, BrunoApi.getInstance().refreshAccount().balance, 0);
		// The server accepts the new email and password over Basic auth. http puts the status code
		// first, hence startsWith("200").
		assertTrue(http("GET", "v1/account.json", "nina@example.com", "ninapass", null).startsWith("200"));
		// back on the sign-in screen the new account counts as signed in
		resume(login);
		assertTrue(login.isFinishing());
	}

	/** J15: lost password from the sign-in screen: an unknown email shows the server's error, a known one the confirmation. */
	@Test
	public void j15_lostPassword() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login.findViewById(R.id.login_lost_password));
		// follow builds the activity that the lost-password link started.
		LostPasswordActivity lost = (LostPasswordActivity) follow();
		type(lost, R.id.lost_password_email, "nobody@example.com");
		// The reset button is found by its label through withText.
		click(withText(lost, R.string.login_reset_password));
		assertTrue(waitFor(() -> dialog() != null));
		assertTrue(message(dialog()), message(dialog()).startsWith("No account uses that email address"));
		dialog().dismiss();
		type(lost, R.id.lost_password_email, "reader@example.com");
		click(withText(lost, R.string.login_reset_password));
		assertTrue(waitFor(() -> dialog() != null));
		assertEquals(lost.getString(R.string.section_password_reset_success, "reader@example.com"), message(dialog()));
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle lets the click's work run before isFinishing is checked.
		idle();
		assertTrue(lost.isFinishing());
	}

	/** J16: edit account behind the password dialog: a taken email is refused, then email and password change. */
	@Test
	public void j16_editAccount() throws Exception {
		signIn("card@example.com", "cardpass");
		AccountActivity account = openAccount();
		click(account.findViewById(R.id.btnEditAccountInfo));
		// Editing first asks for the password in a dialog that is prefilled with the signed-in
		// email.
		AlertDialog ask = (AlertDialog) dialog();
		assertEquals("card@example.com", ((TextView) ask.findViewById(R.id.email)).getText().toString());
		((EditText) ask.findViewById(R.id.password)).setText("nope");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A wrong password puts an error on the field and starts no activity.
		assertTrue(waitFor(() -> ((EditText) ask.findViewById(R.id.password)).getError() != null));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		((EditText) ask.findViewById(R.id.password)).setText("cardpass");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The right password opens EditAccountInfoActivity, prefilled with the current email.
		EditAccountInfoActivity edit = (EditAccountInfoActivity) follow();
		assertEquals("card@example.com", ((EditText) edit.findViewById(R.id.EmailEditText)).getText().toString());
		type(edit, R.id.EmailEditText, "reader@example.com");
		click(withText(edit, R.string.account_change_email_button));
		assertTrue(waitFor(() -> dialog() != null));
		// An email already used by another account is refused with the server's message.
		assertTrue(message(dialog()), message(dialog()).startsWith("Email has already been taken"));
		dialog().dismiss();
		type(edit, R.id.EmailEditText, "carl@example.com");
		click(withText(edit, R.string.account_change_email_button));
		assertTrue(waitFor(edit::isFinishing));
		assertEquals("carl@example.com", BrunoApi.getInstance().getCurrentAccount().email);
		// Resuming the account screen redraws it with the changed email.
		resume(account);
		assertTrue(((TextView) account.findViewById(R.id.registeredText)).getText().toString().endsWith("carl@example.com"));
		// within the password window the edit screen opens at once
		click(account.findViewById(R.id.btnEditAccountInfo));
		edit = (EditAccountInfoActivity) follow();
		type(edit, R.id.PasswordEditText, "carlpass2");
		type(edit, R.id.PasswordRepeatEditText, "carlpass2");
		click(withText(edit, R.string.account_change_password_button));
		assertTrue(waitFor(edit::isFinishing));
		// The new password works against the server directly, and refreshAccount still shows the
		// changed email.
		assertTrue(http("GET", "v1/account.json", "carl@example.com", "carlpass2", null).startsWith("200"));
		assertEquals("carl@example.com", BrunoApi.getInstance().refreshAccount().email);
	}

	/** J17: the card on file is added (the coupon offer shown), a refused replacement keeps it, and it is deleted. */
	@Test
	public void j17_cardOnFile() throws Exception {
		// registered on another device: the card offer (a coupon) waits for a card
		assertTrue(http("POST", "v1/account.json", null, null, "{\"email\":\"nina@example.com\",\"password\":\"ninapass\",\"eula_accepted_id\":3}").startsWith("200"));
		signIn("nina@example.com", "ninapass");
		// Touching the nag starts the password window, so opening billing info below does not stop
		// at the password dialog.
		PasswordDialog.touchPasswordNag();
		AccountActivity account = openAccount();
		assertEquals(account.getString(R.string.account_edit_billing_splash_page_no_card), text(account, R.id.creditCardText));
		click(account.findViewById(R.id.btnEditBillingInfo));
		EditBillingInfoSplashActivity splash = (EditBillingInfoSplashActivity) follow();
		// With no card on file, the splash hides the delete button.
		assertEquals(View.GONE, splash.findViewById(R.id.btnDeleteCard).getVisibility());
		click(withText(splash, R.string.account_edit_billing_splash_page_edit));
		EditBillingInfoActivity card = (EditBillingInfoActivity) follow();
		assertEquals("Add a card and get $5.00 credit.", text(card, R.id.billing_info_coupon));
		// See fillCard for how month 12 and one year ahead map to spinner positions.
		fillCard(card, "4242424242424242", 12, 1);
		click(withText(card, R.string.label_save_card));
		assertTrue(waitFor(card::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
		resume(splash);
		// Back on the splash, the card text shows the last four digits.
		assertEquals(splash.getString(R.string.account_edit_billing_splash_page_card, "4242"), text(splash, R.id.card_on_file_text));
		// a card the server refuses leaves the one on file
		click(withText(splash, R.string.account_edit_billing_splash_page_edit));
		EditBillingInfoActivity bad = (EditBillingInfoActivity) follow();
		// This number has a letter in it, so the server refuses it: an error dialog shows and the
		// form stays open.
		fillCard(bad, "4000-0000-0000-00x2", 12, 1);
		click(withText(bad, R.string.label_save_card));
		assertTrue(waitFor(() -> dialog() != null));
		assertTrue(message(dialog()), message(dialog()).contains("Card number is not valid"));
		assertFalse(bad.isFinishing());
		// The server still holds the first card.
		assertTrue(BrunoApi.getInstance().refreshAccount().paymentMethod.ccNumber.endsWith("4242"));
		// delete
		resume(splash);
		// Deleting asks for confirmation. The wait covers the background delete and the splash
		// redrawing to the no-card text.
		click(splash.findViewById(R.id.btnDeleteCard));
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> text(splash, R.id.card_on_file_text).equals(splash.getString(R.string.account_edit_billing_splash_page_no_card))));
		// Once the card is gone, paymentMethod is null.
		assertNull(BrunoApi.getInstance().refreshAccount().paymentMethod);
	}

	/** J18: the home page's redeem link takes each kind of PIN: credit, a book (adjustment), a discount. */
	@Test
	public void j18_redeemPin() throws Exception {
		// All three codes go through the same home-page link and PIN dialog, through redeem.
		BookstoreActivity store = start(BookstoreActivity.class, BookstoreActivity.newIntentAtHome(RuntimeEnvironment.getApplication()));
		redeem(store, "app://account/redeem-prompt", "CREDIT20");
		// The dialog names the code and the credit, and the server balance is 20.
		assertTrue(waitFor(() -> dialog() != null && message(dialog()).contains("CREDIT20")));
		assertTrue(message(dialog()), message(dialog()).contains("20 credits"));
		assertEquals(20.0, BrunoApi.getInstance().refreshAccount().balance, 0);
		dialog().dismiss();
		redeem(store, "app://account/redeem-prompt", "BOOKGIFT");
		// A book PIN adds the title to the local order items, then starts an activity whose
		// mShowTab extra asks for the library tab.
		assertTrue(waitFor(() -> ownedTitle("Winter Orchard")));
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		assertEquals(R.string.library, nextStarted().getIntExtra("mShowTab", 0));
		redeem(store, "app://account/redeem-prompt", "HALFOFF");
		// A discount PIN reports how many other titles it covers, and edition 101 is then priced
		// at 2.5 for this account.
		assertTrue(waitFor(() -> dialog() != null && message(dialog()).equals(store.getString(R.string.discount_applied_to_x_other_titles, "3"))));
		// The anonymous account is checked over HTTP with its email as both user and password.
		String anon = BrunoApi.getInstance().getCurrentAccount().email;
		assertTrue(http("GET", "v1/editions/101.json", anon, anon, null).contains("\"selling_price\":2.5"));
	}

	/** J19: the balance rows in list order; a row opens its history; refresh redraws from the new account. */
	@Test
	public void j19_balances() throws Exception {
		signIn("coupon@example.com", "couponpass");
		AccountActivity account = openAccount();
		// The account has two balances, so the wait ends once both rows are drawn. balanceRows
		// returns them in child order.
		assertTrue(waitFor(() -> balanceRows(account).size() == 2));
		assertEquals("Credit", text(balanceRows(account).get(0), R.id.title));
		assertEquals("12 credits available", text(balanceRows(account).get(0), R.id.subtitle));
		assertEquals("Coupon balance", text(balanceRows(account).get(1), R.id.title));
		assertEquals("$20.00 available", text(balanceRows(account).get(1), R.id.subtitle));
		// Tapping the first row's title opens its history, which must show the opening entry and
		// the +12.
		click(balanceRows(account).get(0).findViewById(R.id.title));
		BalanceHistoryActivity history = (BalanceHistoryActivity) follow();
		assertTrue(waitFor(() -> texts(history.getWindow().getDecorView()).contains("Opening balance")));
		assertTrue(texts(history.getWindow().getDecorView()).contains("+12"));
		// elsewhere: a card added and a code redeemed; refresh shows both
		String user = "coupon@example.com";
		assertTrue(http("POST", "v2/account/payment_methods.json", user, "couponpass", "{\"cc_number\":\"4111111111115555\",\"expire_mm\":\"12\",\"expire_yy\":\"40\"}").startsWith("200"));
		assertTrue(http("POST", "v2/account/redeem_anything.json", user, "couponpass", "{\"pin_code\":\"CREDIT10\"}").startsWith("200"));
		click(withText(account, R.string.label_refresh_account));
		assertTrue(waitFor(() -> text(account, R.id.creditCardText).endsWith("5555")));
		// 12 credits plus 10 from CREDIT10 gives 22. The row count stays 2, so refresh updates the
		// rows rather than adding more.
		assertTrue(waitFor(() -> text(balanceRows(account).get(0), R.id.subtitle).equals("22 credits available")));
		assertEquals(2, balanceRows(account).size());
	}

	/** J20: the home page's book-code link signs this device in to the account that redeemed the code. */
	@Test
	public void j20_bookCodeLogin() throws Exception {
		// Another account redeems the code first. Typed in lower case on this device, it still
		// signs in to that account.
		assertTrue(http("POST", "v2/account/redeem_anything.json", "coupon@example.com", "couponpass", "{\"pin_code\":\"LOGINCODE\"}").startsWith("200"));
		BookstoreActivity store = start(BookstoreActivity.class, BookstoreActivity.newIntentAtHome(RuntimeEnvironment.getApplication()));
		redeem(store, "app://account/log-in-code", "logincode");
		assertTrue(waitFor(() -> dialog() != null && message(dialog()).equals(store.getString(R.string.tap_any_item))));
		assertEquals("coupon@example.com", BrunoApi.getInstance().getCurrentAccount().email);
		// The session is an access-key login, not a password one.
		assertTrue(BrunoApi.isAccessKey());
		assertEquals(17.0, BrunoApi.getInstance().refreshAccount().balance, 0);
		// After the code login the library container is shown.
		assertEquals(View.VISIBLE, store.findViewById(R.id.library_container).getVisibility());
	}

	/** J21: a brand with newsletters: the account screen's row subscribes and unsubscribes through the queue. */
	@Test
	public void j21_newsletters() throws Exception {
		// Replaces the theme singleton with the nested BookperkTheme, built by reflection, so the
		// account screen shows a newsletter row. AppTestBase resets the singleton afterwards.
		ReflectionHelpers.setStaticField(Theme.class, "instance", ReflectionHelpers.callConstructor(Class.forName(Theme.class.getName() + "$BookperkTheme")));
		signIn("reader@example.com", "readerpass");
		AccountActivity account = openAccount();
		CheckBox box = (CheckBox) account.findViewById(R.id.pref_checkbox);
		assertFalse(box.isChecked());
		// The row starts unchecked, and clicking the box's parent row toggles it.
		click((View) box.getParent());
		assertTrue(box.isChecked());
		// The change is queued as a NetworkQueue row, whose string form is method and path,
		// instead of being sent at once.
		assertEquals("PUT v1/account/newsletters.json", String.valueOf(new Select().from(NetworkQueue.class).executeSingle()));
		// pushQueue runs the background service until the queue is empty; after that the server
		// lists both newsletters.
		pushQueue();
		assertTrue(http("GET", "v1/account.json", "reader@example.com", "readerpass", null).contains("\"newsletters\":[\"weekly\",\"bookperk\"]"));
		// the rows are not added again on resume or refresh
		resume(account);
		click(withText(account, R.string.label_refresh_account));
		assertTrue(waitFor(() -> ShadowToast.showedToast(account.getString(R.string.data_refreshed_from_network))));
		// After the resume and the refresh, the whole window holds exactly one checkbox row.
		assertEquals(1, prefRows(account.getWindow().getDecorView()));
		// Unchecking and pushing again leaves only the weekly newsletter.
		click((View) ((CheckBox) account.findViewById(R.id.pref_checkbox)).getParent());
		pushQueue();
		assertTrue(http("GET", "v1/account.json", "reader@example.com", "readerpass", null).contains("\"newsletters\":[\"weekly\"]"));
	}

	/** J22: licence, privacy and help from the sign-in screen (help sends feedback), about from the account screen. */
	@Test
	public void j22_aboutLicenceHelp() throws Exception {
		// Each link is followed in turn while the login screen's views stay clickable, so every
		// page opens from the same sign-in screen.
		LoginActivity login = start(LoginActivity.class, null);
		click(login.findViewById(R.id.login_license));
		LicenseAgreementActivity eula = (LicenseAgreementActivity) follow();
		// The licence text loads in the background, hence the wait.
		assertTrue(waitFor(() -> text(eula, R.id.license_text).startsWith("Licence agreement")));
		assertTrue(text(eula, R.id.license_text).contains("licensed to you for personal reading"));
		click(login.findViewById(R.id.privacy_link_text));
		PrivacyPolicyActivity privacy = (PrivacyPolicyActivity) follow();
		// The privacy text is the string resource filled with the store name and the support
		// address.
		assertEquals(privacy.getString(R.string.privacy_policy_text, "Bookstore", "support@example.com"), text(privacy, R.id.privacy_text));
		click(login.findViewById(R.id.login_help));
		HelpActivity help = (HelpActivity) follow();
		assertTrue(text(help, R.id.help_text).endsWith("write to support@example.com."));
		type(help, R.id.help_feedback_email, "ruth@example.com");
		type(help, R.id.help_feedback_message, "The lamp went out.");
		click(withText(help, R.string.help_feedback_send));
		// Sending feedback ends with the sent dialog, after the background call.
		assertTrue(waitFor(() -> dialog() != null && message(dialog()).equals(help.getString(R.string.help_feedback_sent))));
		AccountActivity account = openAccount();
		click(withText(account, R.string.account_manage_account_about_text));
		AboutActivity about = (AboutActivity) follow();
		// The version text is the assertion message, so a failure shows what was displayed.
		assertTrue(text(about, R.id.version_text), text(about, R.id.version_text).startsWith("Version "));
	}

	/** J23: after 3 minutes the password is asked again; a 401 (password changed elsewhere) asks to sign in again. */
	@Test
	public void j23_passwordNag() throws Exception {
		signIn("reader@example.com", "readerpass");
		// After a fresh sign-in the password check is required, so billing opens the dialog first
		// and no activity starts yet.
		assertTrue(PasswordDialog.isCheckRequired());
		AccountActivity account = openAccount();
		click(account.findViewById(R.id.btnEditBillingInfo));
		AlertDialog ask = (AlertDialog) dialog();
		assertEquals("reader@example.com", ((TextView) ask.findViewById(R.id.email)).getText().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		((EditText) ask.findViewById(R.id.password)).setText("readerpass");
		// The right password starts the billing splash and clears the check.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(EditBillingInfoSplashActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(PasswordDialog.isCheckRequired());
		// the password changes on another device; the next call gets a 401
		assertTrue(http("PUT", "v1/account.json", "reader@example.com", "readerpass", "{\"password\":\"changed1\"}").startsWith("200"));
		// The refresh now gets a 401. The dialog it opens is told apart from others by its
		// password field.
		click(withText(account, R.string.label_refresh_account));
		assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.password) != null));
		AlertDialog again = (AlertDialog) dialog();
		((EditText) again.findViewById(R.id.password)).setText("changed1");
		// Entering the new password signs in again and shows the success message.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> dialog() != null && message(dialog()).equals(account.getString(R.string.login_successful_again))));
		assertEquals("reader@example.com", BrunoApi.getInstance().refreshAccount().email);
	}

	// ---- helpers, shared with AccountRulesTest ----

	private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<Activity, ActivityController<?>>();

	/** The activities a test started, afresh with each test. */
	static void freshStatics() throws Exception {
		// The map is static, so without this it would keep activities from earlier tests.
		controllers.clear();
	}

	static void signIn(String email, String password) throws Exception {
		// Signs in through BrunoApi directly, with no UI.
		BrunoApi.getInstance().signin(email, password);
	}

	/** The account screen from the store's options menu. */
	static AccountActivity openAccount() {
		// The store's menu may start other activities first. The loop drains started intents until
		// the AccountActivity one. If none matches, i is null and start builds the activity
		// without an intent.
		BookstoreActivity store = start(BookstoreActivity.class, null);
		store.onOptionsItemSelected(store.getMenu().findItem(R.id.account));
		Intent i;
		while ((i = nextStarted()) != null && !i.getComponent().getClassName().equals(AccountActivity.class.getName())) {
		}
		return start(AccountActivity.class, i);
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		// as on a device, a screen that finishes in onCreate goes no further
		ActivityController<T> controller = Robolectric.buildActivity(c, i).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		// Every built activity is recorded, even one that finished in onCreate. The map compares
		// activities by identity, so resume finds the controller that built that same instance.
		controllers.put(controller.get(), controller);
		// idle lets work posted during the lifecycle run before the caller inspects the screen.
		idle();
		return controller.get();
	}

	/** The user comes back to the screen. */
	static void resume(Activity a) {
		// Only works for activities built by start. Any other activity has no controller, and this
		// throws a NullPointerException.
		controllers.get(a).pause().resume();
		idle();
	}

	static Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns, so each started intent is read
		// once; it gives null when none are left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Builds the activity that the app started last. */
	@SuppressWarnings("unchecked")
	static Activity follow() throws Exception {
		// The class is loaded from the intent's component name, so only explicit intents can be
		// followed.
		Intent i = nextStarted();
		assertNotNull("no activity started", i);
		return start((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i);
	}

	static void idle() {
		// Calls waitFor with a condition that is already true, so whatever waitFor does before its
		// first check is the only effect.
		waitFor(() -> true);
	}

	static void click(View v) throws Exception {
		// singleClickTimer is reset to 0 before every click, as AppTestBase does between tests, so
		// clicks in quick succession all start from the same value.
		ReflectionHelpers.setStaticField(BaseActivity.class, "singleClickTimer", 0L);
		// performClick returns false when no click listener ran, so a click that does nothing
		// fails the test.
		assertTrue(v.performClick());
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The view showing the string, e.g. a button without an id. */
	static View withText(Activity a, int stringId) {
		// Searches the whole window from the decor view for a TextView whose text equals the
		// resolved string. The string is the failure message if no view matches.
		View v = withText(a.getWindow().getDecorView(), a.getString(stringId));
		assertNotNull(a.getString(stringId), v);
		return v;
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			// A label that is not clickable returns its parent, so a row whose container holds the
			// listener can still be clicked. A view with no View parent is returned as it is.
			return v.isClickable() || !(v.getParent() instanceof View) ? v : (View) v.getParent();
		}
		// Depth-first in child order, and the first match wins. For a view that is not a group the
		// loop does not run.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The dialog showing on top, other than a progress spinner. */
	static Dialog dialog() {
		// Progress dialogs are skipped, so a spinner showing above an answer does not hide it.
		return dialog(d -> !(d instanceof ProgressDialog));
	}

	static String message(Dialog d) {
		// Only AlertDialogs work here; any other dialog throws ClassCastException. A missing
		// message becomes the text "null" through String.valueOf.
		return String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	/** Runs what BackgroundNetworkService.startPushing asked for, as the system would, until the queue is empty. */
	static void pushQueue() {
		Intent i;
		// Drains every started service intent, but only those for BackgroundNetworkService are
		// run; others are dropped.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(BackgroundNetworkService.class.getName())) {
				// startCommand with flags 0 and start id 1 delivers the intent as the system
				// would.
				Robolectric.buildService(BackgroundNetworkService.class, i).create().startCommand(0, 1);
			}
		}
		// The queue counts as pushed only once no NetworkQueue row is left.
		assertTrue(waitFor(() -> new Select().from(NetworkQueue.class).executeSingle() == null));
	}

	/** Calls the app's backend directly, as another device of the same account would. */
	static String http(String method, String path, String user, String password, String body) throws IOException {
		// The path is appended after the api prefix of the local backend.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/api/" + path).openConnection();
		c.setRequestMethod(method);
		if (user != null) {
			// Basic auth with user:password in UTF-8 and Base64. With no user the request is sent
			// without credentials.
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			// setDoOutput must come before the body is written, and the stream is closed before
			// the response is read.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The result is the status, a space, then the body, for example "200 {...}", which the
		// startsWith("200") checks rely on. From 400 up the body comes from the error stream,
		// because getInputStream throws for those codes.
		int code = c.getResponseCode();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The card form: number, expiry month and years from now, code and zip. */
	static void fillCard(Activity form, String number, int month, int yearsAhead) {
		// Spinner positions: the month is selected at index month and the year at 1 + yearsAhead,
		// so (12, 1) selects index 12 and index 2.
		type(form, R.id.billing_info_card_number, number);
		((Spinner) form.findViewById(R.id.billing_info_expiration_mm)).setSelection(month);
		((Spinner) form.findViewById(R.id.billing_info_expiration_yy)).setSelection(1 + yearsAhead);
		type(form, R.id.billing_info_card_verification, "123");
		type(form, R.id.billing_info_zip_code, "10001");
		// idle lets any listeners on the fields and spinners run before the form is submitted.
		idle();
	}

	/** Taps an app:// link in the home tab's page and enters the code in the dialog it opens. */
	static void redeem(BookstoreActivity store, String link, String code) {
		WebView web = find(store.getSupportFragmentManager().findFragmentById(R.id.home_fragment).getView(), WebView.class);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		// The dialog must hold a pin field; the code is typed in and confirmed, and idle lets the
		// redeem run.
		AlertDialog d = (AlertDialog) dialog();
		((EditText) d.findViewById(R.id.pin)).setText(code);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static boolean ownedTitle(String name) {
		// Matches on the edition name and skips items that have no edition.
		for (OrderItem oi : BrunoApi.getInstance().getLocalOrderItems()) {
			if (oi.edition != null && name.equals(oi.edition.name)) {
				return true;
			}
		}
		return false;
	}

	/** The balance rows of the account screen, top to bottom. */
	static List<View> balanceRows(AccountActivity account) {
		// Rows are searched among the siblings of the edit-account button, picked by a PinBalance
		// tag and kept in child order.
		ViewGroup parent = (ViewGroup) account.findViewById(R.id.btnEditAccountInfo).getParent();
		List<View> rows = new java.util.ArrayList<View>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i).getTag() instanceof com.welbelor.model.PinBalance) {
				rows.add(parent.getChildAt(i));
			}
		}
		return rows;
	}

	private static int prefRows(View v) {
		// Counts the views with the checkbox id across the whole tree, recursively.
		int n = v.getId() == R.id.pref_checkbox ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += prefRows(((ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	/** Runs the action with System.exit stopped; returns the exit status asked for, or null. */
	@SuppressWarnings("removal")
	static Integer exitStatus(Runnable action) {
		// A one-element array lets the anonymous manager hand the status back.
		final Integer[] status = new Integer[1];
		SecurityManager before = System.getSecurityManager();
		// The replacement grants every permission, so only exit is blocked: checkExit records the
		// code and throws to stop the exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			// idle also runs inside the guard, so an exit from work that finishes during idle is
			// caught too.
			action.run();
			idle();
		} catch (SecurityException e) {
			// the exit, stopped
		} catch (RuntimeException e) {
			// Any other runtime exception is rethrown unless an exit status was already recorded.
			if (status[0] == null) {
				throw e;
			}
		} finally {
			// The earlier manager is restored in every case, so later code runs without the guard.
			System.setSecurityManager(before);
		}
		// null means the action never asked to exit.
		return status[0];
	}
}
