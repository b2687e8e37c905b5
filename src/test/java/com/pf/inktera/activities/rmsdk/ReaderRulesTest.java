package com.pf.inktera.activities.rmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.welbelor.activemodels.LastPosition;
import com.welbelor.aws.SyncProvider;
import com.welbelor.core.Application;
import com.welbelor.model.Bookmark;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.ReaderPref;
import com.welbelor.rmsdk.RmsdkBookmarks;
import com.welbelor.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the reader's jobs rest on: font scale bounds, the marks' page order, the remote position's offer, the bookmark migrations. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderRulesTest extends AppTestBase {

	/** Signs in as the seed's reader and waits for the background work it starts (the new sync identity). */
	static OrderItem signIn() throws Exception {
		BrunoApi.getInstance().signin("reader@example.com", "readerpass");
		BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
		ReaderJobsTest.background();
		return BrunoApi.getInstance().getLocalOrderItem(ReaderJobsTest.ITEM);
	}

	/** The font size steps stop at the smallest and the largest scale, each with a toast. */
	@Test
	public void fontScaleBounds() throws Exception {
		// Opens the downloaded book and taps the middle of the page so the font buttons show.
		ReaderActivity reader = ReaderJobsTest.open(ReaderJobsTest.downloadBook());
		ReaderJobsTest.tapMiddle(reader);
		// Three taps are enough to reach option 0; the tap that finds no smaller option shows the
		// toast.
		for (int i = 0; i < 3; i++) {
			ReaderJobsTest.click(reader, R.id.rmsdk_smaller_font);
		}
		assertEquals("Smallest font size reached", ShadowToast.getTextOfLatestToast());
		// Option 0 is stored and maps to scale 0.7.
		assertEquals(0, PreferenceManager.getInstance().getInt(ReaderPref.SCALE_OPTION, -1));
		assertEquals(0.7f, reader.mScale, 0.001f);
		// Cleared so the null check below sees only toasts from the larger-font taps.
		ShadowToast.reset();
		// Nine steps go from option 0 to option 9 (0.7 to 3.0) without a toast, so there are ten
		// options.
		for (int i = 0; i < 9; i++) {
			ReaderJobsTest.click(reader, R.id.rmsdk_larger_font);
		}
		assertNull(ShadowToast.getLatestToast());
		assertEquals(3.0f, reader.mScale, 0.001f);
		// A tenth tap finds no larger option: the toast shows and the option stays 9.
		ReaderJobsTest.click(reader, R.id.rmsdk_larger_font);
		assertEquals("Largest font size reached", ShadowToast.getTextOfLatestToast());
		assertEquals(9, PreferenceManager.getInstance().getInt(ReaderPref.SCALE_OPTION, -1));
		assertEquals(3.0f, reader.mScale, 0.001f);
	}

	/** The marks list shows the item's marks by page, whatever order they were made in, and none of another item's. */
	@Test
	public void bookmarkOrdering() throws Exception {
		OrderItem item = signIn();
		RmsdkBookmarks marks = new RmsdkBookmarks(item);
		// Marks are made out of page order (2, 1, 0) so the list has to sort them.
		marks.addBookmark("#pos=300", 2, "Home Port");
		marks.addHighlight("#pos=150", "#pos=157", "Halfway", 1, 1);
		marks.addBookmark("#pos=0", 0, "Arrival");
		// Index 1 is the page-1 highlight, so the getter already returns marks by page.
		Bookmark note = marks.getBookmarks().get(1);
		note.annotation = "the middle";
		marks.updateBookmark(note);
		// A mark for another order item, in the same sync store, that must not reach this item's
		// list.
		Bookmark other = new Bookmark();
		other.orderItemId = 90010L;
		other.setPage(0);
		other.snippet = "another book";
		Application.getSyncProvider().putBookmark(other);

		Intent show = new Intent(Robolectric.setupActivity(Activity.class), ContentsAndMarksActivity.class)
				.putExtra(ContentsAndMarksActivity.EXTRA_SHOW, ContentsAndMarksActivity.SHOW_MARKS)
				.putExtra(ContentsAndMarksActivity.EXTRA_LIBRARY_ITEM_ID, item.id);
		ContentsAndMarksActivity contents = Robolectric.buildActivity(ContentsAndMarksActivity.class, show).setup().get();
		final ListView list = (ListView) contents.findViewById(R.id.contents_list);
		// The adapter is set after the marks load, not in setup.
		assertTrue(waitFor(() -> list.getAdapter() != null));
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			rows.add(row.get("title") + " / " + row.get("subtitle"));
		}
		// Stored pages are 0-based and shown 1-based; an annotation follows the page after a
		// colon.
		assertEquals(java.util.Arrays.asList("Arrival / Page 1", "Halfway / Page 2: the middle", "Home Port / Page 3"), rows);
	}

	/**
	 * The server's position is offered when there is no local one, or when it is elsewhere and newer; not when it is the
	 * same place, older, or when the server has none.
	 */
	@Test
	public void lastPositionChoice() throws Exception {
		OrderItem item = signIn();
		Intent open = new Intent().putExtra(ReaderActivity.EXTRA_LIBRARY_ITEM_ID, item.id);
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).create().get();
		// The same locator as the server's position, so a local row holding it counts as the same
		// place.
		String key = item.getItemKey(), remote = "OEBPS/chapter2.xhtml#point(/1/4/2:0)";
		// One hour in milliseconds, 3,600,000.
		long hour = 3600 * 1000;

		// No local row yet, so the offer shows.
		assertTrue(offered(reader, key));
		// Same place and older: no offer.
		assertFalse(offered(reader, saveLocal(key, remote, new Date(System.currentTimeMillis() - hour))));
		// Elsewhere and older: offered.
		assertTrue(offered(reader, saveLocal(key, "#pos=0", new Date(System.currentTimeMillis() - hour))));
		// Elsewhere but newer than the server's: no offer.
		assertFalse(offered(reader, saveLocal(key, "#pos=0", new Date(System.currentTimeMillis() + hour))));
		// A key the server holds no position for.
		assertFalse(offered(reader, "order_item-1"));
	}

	/**
	 * Writes or overwrites the item's local position row and returns the key, so a call can be
	 * passed straight to offered.
	 */
	static String saveLocal(String key, String locator, Date updatedAt) {
		LastPosition row = LastPosition.findOrCreate(key);
		row.setLocator(locator);
		row.setUpdatedAt(updatedAt);
		row.save();
		return key;
	}

	/** Whether the reader's last position controller offers the server's position for the item. */
	static boolean offered(ReaderActivity reader, String key) {
		// Clears earlier dialogs so only this controller's offer can be found.
		ShadowAlertDialog.reset();
		new LastPositionController(reader, key);
		ReaderJobsTest.background();
		waitFor(() -> true);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The message prefix tells the offer apart from any other alert.
		return offer != null && shadowOf(offer).getMessage().toString().startsWith("You last read to 40%");
	}

	/** Marks kept per item in the first sync layout move into the marks superset once; the server's marks are not fetched again. */
	@Test
	public void bookmarkMigrations() throws Exception {
		OrderItem item = signIn();
		SyncProvider sync = Application.getSyncProvider();
		Bookmark legacy = new Bookmark();
		legacy.orderItemId = item.id;
		legacy.setPage(1);
		legacy.snippet = "Middle Passage";
		legacy.startLocation = "#pos=120";
		legacy.isDogEar = true;
		legacy.isFurthestPage = false;
		// Stores the mark in the per-item dataset, the first sync layout.
		sync.getBookmarksDataset(item.id).put(legacy.ensureSyncUuid(), legacy.toSyncJson());
		final Dataset meta = sync.getMetaDataset();
		// With the v1 stamp set, the run below takes the 1-to-2 step, after which this stamp is
		// gone.
		meta.put(SyncProvider.MetaKeys.bm_migrated_ts_v1.toString(), "1");

		Activity library = Robolectric.setupActivity(Activity.class);
		Application.migrateBookmarksIfNeeded(library);
		ReaderJobsTest.background();
		assertTrue(meta.get(SyncProvider.MetaKeys.bm_migrated_ts_1_to_2.toString()) != null);
		assertNull(meta.get(SyncProvider.MetaKeys.bm_migrated_ts_v1.toString()));
		List<String> names = new ArrayList<String>();
		for (com.amazonaws.mobileconnectors.cognito.DatasetMetadata d : sync.getDatasetMetadataList()) {
			names.add(d.getDatasetName());
		}
		// The per-item dataset is removed once its marks have moved.
		assertFalse(names.contains("oi:" + item.id + ":bm"));
		List<Bookmark> marks = new RmsdkBookmarks(item).getBookmarks();
		assertEquals(1, marks.size());
		assertEquals("Middle Passage", marks.get(0).snippet);
		// Superset keys are the item's prefix followed by the mark's sync UUID.
		assertTrue(sync.getBookmarkDataSuperset().containsKey(Bookmark.getDataSupersetPrefix(item.id) + legacy.syncUuid));

		// A second run must leave one mark, not copy it again.
		Application.migrateBookmarksIfNeeded(library);
		ReaderJobsTest.background();
		assertEquals(1, new RmsdkBookmarks(item).getBookmarks().size());
	}
}
