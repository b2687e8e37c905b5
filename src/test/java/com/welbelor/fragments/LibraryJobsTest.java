package com.welbelor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.peldevo.dlreader.jni.RMActivationRecord;
import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.pf.inktera.activities.account.AccountActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.activeandroid.query.Select;
import com.welbelor.activemodels.NetworkQueue;
import com.welbelor.core.BackgroundNetworkService;
import com.welbelor.core.DownloadNotice;
import com.welbelor.core.DownloadService;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class LibraryJobsTest extends AppTestBase {
	static final String EMAIL = "reader@example.com", PASSWORD = "readerpass";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, kept across runServices calls, so a running service
	 * receives later intents on the same instance.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	/** J30: the library grid shows my books, tells of new ones, refreshes, sorts and filters. */
	@Test
	public void j30_libraryGrid() throws Exception {
		signIn();
		BookstoreActivity store = openLibrary();
		final GridView grid = (GridView) store.findViewById(R.id.item_grid);
		assertTrue(waitFor(() -> titles(grid).equals(Arrays.asList("A Field Guide to Quiet Places"))));
		// The first load reports the new item in a dialog; dismissing it lets dialog() find the
		// next one.
		assertEquals("A Field Guide to Quiet Places has been added to the library.", message(dialog()));
		dialog().dismiss();

		// bought on another device: the refresh button brings it in, with its access code
		api("POST", "v1/account/order_items.json", "{\"edition_uuid\":\"110\"}");
		// Menu item 0 is the refresh action.
		store.getMenu().performIdentifierAction(store.getMenu().getItem(0).getItemId(), 0);
		assertTrue(waitFor(() -> titles(grid).size() == 3));
		// The purchase brings two items: the book and its access code.
		assertEquals(Arrays.asList("A Field Guide to Quiet Places", "Strengths at Work", "Strengths Assessment Access Code"), titles(grid));

		choose(store, R.id.library_sort_by, LibraryItemGridFragment.LIBRARY_SORT_TITLE);
		assertTrue(waitFor(() -> titles(grid).equals(Arrays.asList("A Field Guide to Quiet Places", "Strengths Assessment Access Code", "Strengths at Work"))));
		choose(store, R.id.library_sort_by, LibraryItemGridFragment.LIBRARY_SORT_AUTHOR); // Gallup, Hale, Marsh
		assertTrue(waitFor(() -> titles(grid).equals(Arrays.asList("Strengths Assessment Access Code", "Strengths at Work", "A Field Guide to Quiet Places"))));
		choose(store, R.id.library_filter_by, LibraryItemGridFragment.LIBRARY_VIEW_DOWNLOAD_ONLY);
		// Nothing is downloaded yet, so the downloaded filter is empty and its label counts 0.
		assertTrue(waitFor(() -> grid.getCount() == 0));
		assertEquals("Downloaded (0)", ((TextView) store.findViewById(R.id.library_filter_by)).getText().toString());
		choose(store, R.id.library_filter_by, LibraryItemGridFragment.LIBRARY_VIEW_ARCHIVED_ONLY);
		assertTrue(waitFor(() -> titles(grid).size() == 3));
		// With none downloaded, all three items count as archived.
		assertEquals("Archived (3)", ((TextView) store.findViewById(R.id.library_filter_by)).getText().toString());
	}

	/** J31: a tapped book downloads through DownloadService; notification and cell follow it to the end. */
	@Test
	public void j31_download() throws Exception {
		signIn();
		BookstoreActivity store = openLibrary();
		final GridView grid = (GridView) store.findViewById(R.id.item_grid);
		assertTrue(waitFor(() -> titles(grid).size() == 1));
		final OrderItem item = (OrderItem) grid.getItemAtPosition(0);
		final View cell = grid.getChildAt(0);
		// A task holding the engine's queue keeps the download from getting past the activation
		// step while its progress is checked.
		CountDownLatch engineBusy = new CountDownLatch(1);
		com.welbelor.core.Application.submitRMSDKOperation(() -> {
			try {
				engineBusy.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			grid.performItemClick(cell, 0, grid.getItemIdAtPosition(0));
			runServices();
			// while the Adobe ID is activated the download is under way in the notification and the cell
			assertTrue(waitFor(() -> String.valueOf(notificationText(9001)).endsWith("% complete") && progressShown(cell)));
		} finally {
			// Released in finally so the engine's queue is freed even when the wait above fails.
			engineBusy.countDown();
		}
		assertTrue(waitFor(() -> item.isDownloaded() && "Download complete".equals(notificationText(9001)) && !progressShown(cell)));
		try (ZipFile epub = new ZipFile(item.getLocalPath())) {
			// The downloaded file is a zip whose "mimetype" entry names the EPUB type.
			assertEquals("application/epub+zip", new String(epub.getInputStream(epub.getEntry("mimetype")).readAllBytes(), StandardCharsets.US_ASCII));
		}
	}

	/** J32: a downloaded book archived (the file goes), then deleted (from the account and the grid). */
	@Test
	public void j32_archiveAndDelete() throws Exception {
		signIn();
		BookstoreActivity store = openLibrary();
		final GridView grid = (GridView) store.findViewById(R.id.item_grid);
		final OrderItem item = download(grid, 0);

		longPress(grid, 0);
		// Index 1 is Archive; the file is removed before clickOnItem returns.
		shadowOf(dialog()).clickOnItem(1); // Read, Archive, Delete
		assertFalse(item.isDownloaded());
		assertEquals("Book archived", ShadowToast.getTextOfLatestToast());
		store.findViewById(R.id.library_filter_by).performClick();
		// Item 1 of the filter dialog is the downloaded filter, now back to 0.
		assertEquals("Downloaded (0)", shadowOf(dialog()).getItems()[1].toString());
		dialog().dismiss();

		longPress(grid, 0);
		// An archived book offers only Download and Delete, so index 1 is now Delete.
		shadowOf(dialog()).clickOnItem(1); // Download, Delete
		assertEquals("Delete A Field Guide to Quiet Places from this device?", message(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> grid.getCount() == 0 && "Book deleted".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(texts(store.findViewById(R.id.library_container)).contains("Your library is empty."));
		// Deletion reaches the account on the server, whose item list is then empty.
		assertEquals("[]", api("GET", "v1/account/order_items.json", null));
	}

	/** J33: an item with a Gallup access code shows the code, opens the assessment site and mails the directions. */
	@Test
	public void j33_gallupAccessCode() throws Exception {
		api("POST", "v1/account/order_items.json", "{\"edition_uuid\":\"110\"}");
		signIn();
		BookstoreActivity store = openLibrary();
		final GridView grid = (GridView) store.findViewById(R.id.item_grid);
		assertTrue(waitFor(() -> titles(grid).size() == 3));
		assertEquals("Strengths Assessment Access Code", titles(grid).get(2));

		// Position 2 is the access-code item in the library's order.
		grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
		AlertDialog codeDialog = dialog();
		assertEquals("Strengths Assessment Access Code", shadowOf(codeDialog).getTitle().toString());
		String code = ((TextView) codeDialog.findViewById(R.id.access_code)).getText().toString();
		assertTrue(code, code.matches("GX-\\d{6}"));
		click(codeDialog, DialogInterface.BUTTON_POSITIVE); // Go to website
		Intent site = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		// The site is opened with the shown code as its query parameter.
		assertEquals("http://127.0.0.1:8080/api/gallup/assessment?code=" + code, site.getDataString());

		grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
		click(dialog(), DialogInterface.BUTTON_NEGATIVE); // Email directions
		assertTrue(waitFor(() -> "Email sent to reader@example.com".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** J34: a call queued while offline is kept and sent by BackgroundNetworkService when it is due again. */
	@Test
	public void j34_networkQueue() throws Exception {
		signIn();
		NetworkQueue row;
		// The send fails while offline, so the call stays queued with a later next try.
		network(false);
		try {
			BrunoApi.getInstance().addNewsletter("monthly");
			pushQueue();
			row = new Select().from(NetworkQueue.class).where("uri = ?", "v1/account/newsletters.json").executeSingle();
			// A failed send moves the next try more than 50 seconds ahead.
			assertTrue(row.getNextTryAt().getTime() > System.currentTimeMillis() + 50000);
		} finally {
			// Restored in finally so a failed assertion does not leave later steps offline.
			network(true);
		}
		// Online but not yet due: the pass must not send it.
		pushQueue(); // online, but not due yet
		assertFalse(api("GET", "v1/account.json", null).contains("monthly"));

		// Moved into the past, as though the retry interval had gone by.
		row.setNextTryAt(new Date(System.currentTimeMillis() - 1)); // a minute later
		row.save();
		pushQueue();
		// The sent row is deleted and no other row is queued.
		assertNull(new Select().from(NetworkQueue.class).executeSingle());
		assertTrue(api("GET", "v1/account.json", null).contains("monthly"));
		assertTrue(BrunoApi.getInstance().getCurrentAccount().newsletters.contains("monthly"));
	}

	/** J35: the Adobe ID is made and activated before the download; the DRM item is refused and the error shown. */
	@Test
	public void j35_adobeActivation() throws Exception {
		// The credit pays for the order of edition 108 with redeem set.
		api("POST", "v2/account/redeem_anything.json", "{\"pin_code\":\"CREDIT10\"}");
		api("POST", "v1/account/order_items.json", "{\"edition_uuid\":\"108\",\"redeem\":true}");
		signIn();
		BookstoreActivity store = openLibrary();
		final GridView grid = (GridView) store.findViewById(R.id.item_grid);
		assertTrue(waitFor(() -> titles(grid).size() == 2));
		OrderItem drm = (OrderItem) grid.getItemAtPosition(1);
		assertEquals("Ashes of the Archive", drm.getName().toString());

		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		runServices();
		// The Adobe ID is activated first; only then is fulfillment refused and the error shown.
		assertTrue(waitFor(() -> dialog() != null && "Adobe error".equals(String.valueOf(shadowOf(dialog()).getTitle()))));
		assertEquals(app.getString(R.string.LIC_FULFILLMENT_REFUSED), message(dialog()));
		assertFalse(drm.isDownloaded());
		String adobeId = BrunoApi.getInstance().getCurrentAccount().adobeEmail;
		// The Adobe ID generated for the account.
		assertEquals("acct5001@readerhost.example", adobeId);
		assertTrue(AdobeApi.getInstance().isActivated(adobeId));
		assertEquals("/sdcard/.adobe-digital-editions/activation.xml", AdobeApi.getInstance().getActivationFile().getPath());
	}

	/** J36: joining from the account screen needs an activation; the multi-activation dialog activates another Adobe ID. */
	@Test
	public void j36_joinAccounts() throws Exception {
		signIn();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().visible().get();
		final TextView adobeRow = (TextView) account.findViewById(R.id.adobeIdSub);
		assertTrue(waitFor(() -> "Join another Adobe ID".equals(adobeRow.getText().toString())));
		// Before any activation, joining shows the not-activated error; the neutral button closes
		// it.
		account.findViewById(R.id.adobeInfo).performClick();
		assertTrue(waitFor(() -> dialog() != null && "Adobe error".equals(String.valueOf(shadowOf(dialog()).getTitle()))));
		assertEquals(app.getString(R.string.ADEPT_CORE_USER_NOT_ACTIVATED), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);

		// a download activates the account's own Adobe ID; then a book fulfilled for another Adobe ID asks for that one
		BookstoreActivity store = openLibrary();
		OrderItem book = download((GridView) store.findViewById(R.id.item_grid), 0);
		// A notice shaped like the service's RM error, naming another Adobe user in its error
		// text.
		DownloadNotice rm = new DownloadNotice(DownloadService.MSG_DOWNLOAD_RM_ERROR, book.id);
		rm.setRmErrors(new ArrayList<>(Arrays.asList("E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER http://127.0.0.1:8080/api/adept BR-9001 other@adobe.example")));
		// Sent as DownloadService's notice broadcast, so the library handles it as it would a real
		// one.
		app.sendBroadcast(new Intent(DownloadService.DOWNLOAD_NOTICE_INTENT).putExtra(DownloadService.NOTICE_EXTRA, rm));
		assertTrue(waitFor(() -> dialog() != null && find(dialog().getWindow().getDecorView(), WebView.class) != null));
		final AlertDialog multi = dialog();
		assertEquals(app.getString(R.string.adobe_fulfill_as_another_user), ((TextView) multi.findViewById(R.id.reason)).getText().toString());
		final WebView join = find(multi.getWindow().getDecorView(), WebView.class);
		assertTrue(waitFor(() -> join.getUrl() != null));
		// The WebView loads no page in the test, so onPageFinished is called here to hide the
		// progress bar.
		shadowOf(join).getWebViewClient().onPageFinished(join, join.getUrl()); // the join page is up
		assertTrue(waitFor(() -> multi.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
		((EditText) multi.findViewById(R.id.email)).setText("other@adobe.example");
		((EditText) multi.findViewById(R.id.password)).setText("otherpass");
		multi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// activated through the engine; the download starts again for that Adobe user id
		final List<Intent> started = new ArrayList<>();
		// Services are polled until one carries "adobe_user_id"; started.add returns true, so the
		// first match ends the wait.
		assertTrue(waitFor(() -> {
			Intent i = shadowOf(app).getNextStartedService();
			return i != null && i.hasExtra("adobe_user_id") && started.add(i);
		}));
		RMActivationRecord other = AdobeApi.isEmailActivated("other@adobe.example");
		// The restarted download uses the user id of the engine's activation for the other email.
		assertEquals(other.getUserID(), started.get(0).getStringExtra("adobe_user_id"));
		assertFalse(multi.isShowing());

		// the account screen lists the added Adobe ID, not the generated one
		account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		final TextView row = (TextView) account.findViewById(R.id.adobeIdSub);
		assertTrue(waitFor(() -> "Joined with other@adobe.example".equals(row.getText().toString())));
	}

	// ---- helpers ----

	static void signIn() throws Exception {
		BrunoApi.getInstance().signin(EMAIL, PASSWORD);
		BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
	}

	/** A call to the stand-in server as the reader, from another device. */
	static String api(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/api/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "basic " + Base64.getEncoder().encodeToString((EMAIL + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Taps the book's cell and runs the download service it starts, to the end. */
	OrderItem download(GridView grid, int position) {
		// The cell must be laid out before it can be tapped.
		assertTrue(waitFor(() -> grid.getChildCount() > position));
		OrderItem item = (OrderItem) grid.getItemAtPosition(position);
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		runServices();
		assertTrue(waitFor(() -> item.isDownloaded() && !progressShown(grid.getChildAt(position))));
		return item;
	}

	static void longPress(GridView grid, int position) {
		// The grid's long-click listener is called directly with the arguments a long press
		// passes.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
	}

	BookstoreActivity openLibrary() {
		BookstoreActivity store = Robolectric.buildActivity(BookstoreActivity.class, BookstoreActivity.newIntentAtLibrary(app)).setup().visible().get();
		store.tapLibraryTab();
		return store;
	}

	/** Has the queued calls pushed (BackgroundNetworkService) and waits until the service stops. */
	void pushQueue() {
		BackgroundNetworkService.startPushing();
		runServices();
		// The service stops itself when its pass over the queue is done.
		assertTrue(waitFor(() -> shadowOf(services.get(BackgroundNetworkService.class).get()).isStoppedBySelf()));
	}

	/** The device's network goes down or up (the app's check caches its answer for a second). */
	static void network(boolean up) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means offline.
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// Waits until the app's own check agrees, so the next step sees the new state.
		assertTrue(waitFor(() -> NetworkUtil.isNetworkConnected(app) == up));
	}

	/** Runs the services the app started, as the system does: one instance per service class. */
	void runServices() {
		// Drains every started intent, including those the services start while running.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent() == null) {
				continue; // the Play Store's billing service, bound by the host setup
			}
			Class<? extends Service> type;
			try {
				type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ServiceController<? extends Service> s = services.get(type);
			// A service that stopped itself is replaced by a new instance, as the system would
			// create one for the next start.
			if (s == null || shadowOf(s.get()).isStoppedBySelf()) {
				services.put(type, s = Robolectric.buildService(type, i).create());
			}
			// A live service gets the new intent on the same instance.
			s.withIntent(i).startCommand(0, 1);
		}
	}

	/** The titles the grid's cells show. */
	static List<String> titles(GridView grid) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView t = (TextView) grid.getChildAt(i).findViewById(R.id.item_front_title);
			// Only titles that are shown count.
			if (t.isShown()) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	static boolean progressShown(View cell) {
		View p = cell.findViewById(R.id.item_detail_progress_layout);
		// False when the cell has no progress layout.
		return p != null && p.getVisibility() == View.VISIBLE;
	}

	CharSequence notificationText(int id) {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** Taps the sort or filter label and picks the choice at the position. */
	static void choose(BookstoreActivity store, int label, int position) {
		store.findViewById(label).performClick();
		shadowOf(dialog()).clickOnItem(position);
	}

	/** The alert dialog on top (the Spinners' progress dialogs left out). */
	static AlertDialog dialog() {
		return (AlertDialog) dialog(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog));
	}

	/** Presses the dialog's button; the dialog hands the press on through the main looper. */
	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// The button's handler runs on the main looper; idling it makes the press take effect
		// before click returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(AlertDialog d) {
		CharSequence m = shadowOf(d).getMessage();
		// Null when the dialog has no message.
		return m == null ? null : m.toString();
	}
}
