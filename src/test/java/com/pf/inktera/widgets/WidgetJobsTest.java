package com.pf.inktera.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.pf.inktera.activities.rmsdk.ReaderActivity;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.welbelor.core.DownloadService;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.preference.WidgetPref;
import com.welbelor.util.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** The home-screen widgets (J46, J47), placed and driven through ShadowAppWidgetManager. */
public class WidgetJobsTest extends AppTestBase {
	/**
	 * Widget ids from createWidget exist only in this shadow manager, so every lookup of a
	 * widget's views goes through it.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/** J46: the launcher widget shows the first downloaded book, then the one last read; its buttons open the library and the store. */
	@Test
	public void j46_launcherWidget() throws Exception {
		// With true, the edition "110" is bought first, so the library holds three items in the
		// order the trailing comment gives; index 1 is never downloaded here.
		List<OrderItem> items = signIn(true); // A Field Guide to Quiet Places, the access code, Strengths at Work
		// Items 0 and 2 are downloaded in that order before the widget exists; with nothing read
		// yet, the widget must show item 0, the first downloaded.
		download(items.get(0));
		download(items.get(2));
		// createWidget has the provider draw at once, so the title below is checked without
		// waiting.
		int id = widgets.createWidget(LauncherAppWidgetProvider.class, R.layout.widget_launcher);
		assertEquals("A Field Guide to Quiet Places", text(id, R.id.widget_launcher_book_title));

		Intent library = click(id, R.id.widget_launcher_library_btn);
		assertEquals(BookstoreActivity.class.getName(), library.getComponent().getClassName());
		// The library button's intent carries the string resource id R.string.library under
		// "mShowTab"; the store button's intent has no such extra, which hasExtra tells apart from
		// a default of 0.
		assertEquals(R.string.library, library.getIntExtra("mShowTab", 0));
		Intent store = click(id, R.id.widget_launcher_store_btn);
		assertEquals(BookstoreActivity.class.getName(), store.getComponent().getClassName());
		assertFalse(store.hasExtra("mShowTab"));

		// reading another book makes it the last read one, and the reader has the widget redrawn
		Activity libraryScreen = Robolectric.buildActivity(Activity.class).setup().get();
		ReaderActivity.startActivity(libraryScreen, items.get(2));
		Robolectric.buildActivity(ReaderActivity.class, shadowOf(libraryScreen).getNextStartedActivity()).setup().visible();
		// The reader redraws the widget without the test driving it, so the new title is polled
		// for.
		assertTrue(waitFor(() -> "Strengths at Work".equals(text(id, R.id.widget_launcher_book_title))));
		// Boxed so assertEquals compares it with the item's id as objects.
		assertEquals(items.get(2).id, (Long) click(id, R.id.widget_launcher_whole_view).getLongExtra("libraryItemId", 0));
	}

	/** J47: the carousel widget is set to a store list on its configure screen, then pages through the list's titles. */
	@Test
	public void j47_booksCarouselWidget() throws Exception {
		int id = widgets.createWidget(BooksAppWidgetProvider.class, R.layout.widget_books);
		// The configure screen gets the widget's id as EXTRA_APPWIDGET_ID, as a launcher passes
		// it.
		Activity configure = Robolectric.buildActivity(WidgetBookListConfigureActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// The list dialog only appears once the store lists are loaded.
		assertTrue(waitFor(() -> listDialog() != null));
		shadowOf(listDialog()).clickOnItem(1); // Fiction, Nonfiction, Harbor Tales
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// RESULT_OK with the same widget id is what lets the launcher keep the widget.
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The choice is kept per widget: both keys end in the widget id, and a new list starts at
		// position 0.
		SharedPreferences prefs = app.getSharedPreferences(WidgetPref.CATEGORY.name(), Context.MODE_PRIVATE);
		assertEquals("Nonfiction", prefs.getString("widget_list_id_" + id, null));
		assertEquals(0, prefs.getInt("widget_list_position_" + id, -1));

		assertTrue(waitFor(() -> "A Field Guide to Quiet Places".equals(text(id, R.id.widget_books_title_text))));
		assertEquals("Nonfiction", text(id, R.id.widget_books_list_name_text));
		// The shown position is one-based: stored position 0 reads "1".
		assertEquals("1", text(id, R.id.widget_books_position_text));
		click(id, R.id.widget_books_next_btn);
		assertTrue(waitFor(() -> "Small Engines".equals(text(id, R.id.widget_books_title_text)) && "2".equals(text(id, R.id.widget_books_position_text))));
		click(id, R.id.widget_books_prev_btn);
		assertTrue(waitFor(() -> "1".equals(text(id, R.id.widget_books_position_text))));
		// Prev from the first title wraps to the last one, shown as 3.
		click(id, R.id.widget_books_prev_btn); // wraps to the list's end
		assertTrue(waitFor(() -> "Strengths at Work".equals(text(id, R.id.widget_books_title_text)) && "3".equals(text(id, R.id.widget_books_position_text))));

		// the system's next update (or a restart) shows the widget's saved list and position again
		View shown = widgets.getViewFor(id);
		// Without this the shadow reapplies the update to the existing view, and the identity
		// check below could not tell that the widget was drawn anew.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// The update broadcast goes straight to the provider; the fresh view can only show
		// "Strengths at Work" if the saved list and position are read back.
		widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		assertTrue(waitFor(() -> widgets.getViewFor(id) != shown && "Strengths at Work".equals(text(id, R.id.widget_books_title_text))));

		Intent detail = click(id, R.id.widget_books_buy_view);
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The same edition uuid that signIn posts.
		assertEquals("110", detail.getStringExtra("mTitleIdOrUuid"));
	}

	/** A reader whose books are not downloaded gets the no-books layout; a tap opens the library. */
	@Test
	public void launcherWidget_noDownloadedBook() throws Exception {
		// Nothing is bought or downloaded, so the launcher widget falls back to its no-books
		// layout.
		signIn(false);
		int id = widgets.createWidget(LauncherAppWidgetProvider.class, R.layout.widget_launcher);
		assertEquals(app.getString(R.string.widget_launcher_no_books_downloaded), text(id, R.id.widget_launcher_minor_text));
		assertEquals(R.string.library, click(id, R.id.widget_launcher_whole_view).getIntExtra("mShowTab", 0));
	}

	// ---- helpers ----

	/** Signs in as the seed's reader (optionally after buying Strengths at Work elsewhere); the library's items. */
	static List<OrderItem> signIn(boolean buyAnother) throws Exception {
		if (buyAnother) {
			// Posted with basic auth before the app signs in, so refreshOrderItems already sees
			// the purchase; any status below 400 counts as success.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/api/v1/account/order_items.json").openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Authorization", "basic " + Base64.getEncoder().encodeToString("reader@example.com:readerpass".getBytes(StandardCharsets.UTF_8)));
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write("{\"edition_uuid\":\"110\"}".getBytes(StandardCharsets.UTF_8));
			}
			assertTrue(c.getResponseCode() < 400);
		}
		BrunoApi.getInstance().signin("reader@example.com", "readerpass");
		BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
		// Callers index into this list, so its order is the library's order after the refresh.
		return BrunoApi.getInstance().getLocalOrderItems();
	}

	/** Downloads the item through DownloadService, run as the system would. */
	void download(OrderItem item) {
		DownloadService.startDownload(app, item, null, null);
		Intent started;
		// Services started earlier are skipped until the DownloadService intent comes up.
		while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(DownloadService.class.getName())) {
		}
		// Flags 0 and start id 1, as for a first start by the system.
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
		assertTrue(waitFor(item::isDownloaded));
	}

	String text(int widgetId, int viewId) {
		TextView t = (TextView) widgets.getViewFor(widgetId).findViewById(viewId);
		// Null when the widget's current layout has no such view, as with the no-books layout.
		return t == null ? null : t.getText().toString();
	}

	/** Taps the widget's view; the intent its PendingIntent started (an activity), or null after a broadcast. */
	Intent click(int widgetId, int viewId) {
		// Cleared first so an activity started by an earlier tap is not taken for this one.
		shadowOf(app).clearNextStartedActivities();
		View v = widgets.getViewFor(widgetId).findViewById(viewId);
		// performClick is true only when the view has a click handler, so a view without a
		// PendingIntent fails here.
		assertTrue(v.performClick());
		return shadowOf(app).getNextStartedActivity();
	}

	static AlertDialog listDialog() {
		// ProgressDialog is itself an AlertDialog, hence its exclusion.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}
}
