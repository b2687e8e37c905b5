package com.welbelor.fragments;

import static com.welbelor.fragments.LibraryJobsTest.api;
import static com.welbelor.fragments.LibraryJobsTest.choose;
import static com.welbelor.fragments.LibraryJobsTest.network;
import static com.welbelor.fragments.LibraryJobsTest.signIn;
import static com.welbelor.fragments.LibraryJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.welbelor.activemodels.NetworkQueue;
import com.welbelor.core.BackgroundNetworkService;
import com.welbelor.core.DownloadService;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.preference.DownloadPref;
import com.welbelor.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules under the library jobs (J30, J31, J34): sort and filter, the kept download queue, the network queue's retries. */
public class LibraryRulesTest extends AppTestBase {
	/**
	 * CODE is the access code that comes with WORK's edition and shares its book file; the sort
	 * and filter expectations below depend on that.
	 */
	static final String GUIDE = "A Field Guide to Quiet Places", WORK = "Strengths at Work", CODE = "Strengths Assessment Access Code";

	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void ownTwoBooks() throws Exception {
		// Buying edition 110 adds WORK and its access code to the account before sign-in, so the
		// library loads with three titles.
		api("POST", "v1/account/order_items.json", "{\"edition_uuid\":\"110\"}"); // with its access code
		signIn();
	}

	/** Recent puts downloaded books first (an access code, sharing its book's file, after it); the filters split on the file; both choices are kept. */
	@Test
	public void sortAndFilter_followTheDownloadsAndAreKept() {
		BookstoreActivity store = openLibrary();
		GridView grid = bookGrid(store);
		// Position 1 is WORK in the first order (GUIDE, WORK, CODE).
		OrderItem work = tap(grid, 1);
		// The tap only starts the service; run delivers that start intent so the download actually
		// happens.
		run(DownloadService.class);
		assertTrue(waitFor(work::isDownloaded));

		choose(store, R.id.library_sort_by, LibraryItemGridFragment.LIBRARY_SORT_RECENT);
		// WORK is the only download, so it comes first and CODE follows it on the same file;
		// GUIDE, never downloaded, comes last.
		assertTrue(waitFor(() -> titles(grid).equals(Arrays.asList(WORK, CODE, GUIDE))));
		choose(store, R.id.library_filter_by, LibraryItemGridFragment.LIBRARY_VIEW_ARCHIVED_ONLY);
		assertTrue(waitFor(() -> titles(grid).equals(Arrays.asList(GUIDE))));
		// The label counts the items the filter keeps: only GUIDE has no file.
		assertEquals("Archived (1)", filterLabel(store));
		choose(store, R.id.library_filter_by, LibraryItemGridFragment.LIBRARY_VIEW_DOWNLOAD_ONLY);
		assertTrue(waitFor(() -> titles(grid).equals(Arrays.asList(WORK, CODE))));
		assertEquals("Downloaded (2)", filterLabel(store));
		choose(store, R.id.library_sort_by, LibraryItemGridFragment.LIBRARY_SORT_TITLE);
		// Sorting by title keeps the download filter, so CODE and WORK come out alphabetically.
		assertTrue(waitFor(() -> titles(grid).equals(Arrays.asList(CODE, WORK))));

		// the library opened again shows the same choices
		BookstoreActivity again = openLibrary();
		// bookGrid is not used here because it waits for the first order, and this library opens
		// already sorted by title.
		GridView againGrid = (GridView) again.findViewById(R.id.item_grid);
		assertTrue(waitFor(() -> titles(againGrid).equals(Arrays.asList(CODE, WORK))));
		assertEquals("Downloaded (2)", filterLabel(again));
	}

	/** A book tapped offline is not marked pending, so a tap once the network is back downloads it. */
	@Test
	public void download_tappedOffline_startsByATapOnceOnline() {
		GridView grid = bookGrid(openLibrary());
		network(false);
		OrderItem work = tap(grid, 1);
		// Offline, the tap must not leave the item marked downloading, or the later tap would be
		// treated as already in progress.
		assertFalse(work.isDownloading);
		network(true);
		tap(grid, 1);
		run(DownloadService.class);
		assertTrue(waitFor(work::isDownloaded));
	}

	/** Downloads queued from the library (its access code skipped) are kept, and a service started again after dying downloads them. */
	@Test
	public void downloadQueue_keptAcrossARestart() {
		List<OrderItem> library = BrunoApi.getInstance().getLocalOrderItems();
		assertEquals(Arrays.asList(GUIDE, CODE, WORK), library.stream().map(i -> i.getName().toString()).collect(Collectors.toList()));
		// The indices follow the order asserted above: 0 is GUIDE and 2 is WORK; CODE at 1 is
		// expected to be skipped.
		OrderItem guide = library.get(0), work = library.get(2);

		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the process dies before the download task gets to run
		DownloadService.startDownload(library);
		run(DownloadService.class).destroy();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The kept queue is the ids joined by commas in library order, for example "3,5", and
		// holds no access code.
		assertEquals(guide.id + "," + work.id, PreferenceManager.getInstance().getString(DownloadPref.DOWNLOAD_QUEUE, ""));

		// The service is created without an intent, so only the saved queue can start the
		// downloads.
		Robolectric.buildService(DownloadService.class).create(); // started again (sticky) by the system
		assertTrue(waitFor(() -> guide.isDownloaded() && work.isDownloaded()));
		// The saved queue is emptied once every queued book has downloaded.
		assertEquals("", PreferenceManager.getInstance().getString(DownloadPref.DOWNLOAD_QUEUE, ""));
	}

	/** A queued call answered 400 or 404 is dropped (a DELETE's 404 counts as done); a 500 is kept for later, then dropped on a 401. */
	@Test
	public void networkQueue_permanentErrorsDropped_serverErrorsRetried() throws Exception {
		NetworkQueue.post("v1/account/last_positions.json", "{}"); // 400: no item_key
		NetworkQueue.put("v1/account/no_such_thing.json", "{}"); // 404
		NetworkQueue.delete("v1/account/last_positions/order_item-999.json"); // 404 on a DELETE
		NetworkQueue.post("v2/account/redeem_anything.json", "{\"viewing_title_id\":\"x\"}"); // the server fails on it: 500
		pushQueue();
		NetworkQueue row = new Select().from(NetworkQueue.class).executeSingle();
		assertEquals("v2/account/redeem_anything.json", row.getUri());
		// Of the four queued calls, only the one answered 500 may remain.
		assertNull(new Select().from(NetworkQueue.class).where("uri != ?", row.getUri()).executeSingle());
		// A 500 is retried no sooner than 50 seconds later (50000 ms), so the next push skips the
		// row until it is due.
		assertTrue(row.getNextTryAt().getTime() > System.currentTimeMillis() + 50000);

		// a minute later, the password having been changed on another device: 401
		api("PUT", "v1/account.json", "{\"password\":\"changed\"}");
		// Setting the next try 1 ms in the past makes the row due now, so the test does not wait a
		// minute.
		row.setNextTryAt(new Date(System.currentTimeMillis() - 1));
		row.save();
		pushQueue();
		assertNull(new Select().from(NetworkQueue.class).executeSingle());
	}

	// ---- helpers ----

	BookstoreActivity openLibrary() {
		BookstoreActivity store = Robolectric.buildActivity(BookstoreActivity.class, BookstoreActivity.newIntentAtLibrary(app)).setup().visible().get();
		store.tapLibraryTab();
		return store;
	}

	/** The library's grid once it shows the books in their first order. */
	static GridView bookGrid(BookstoreActivity store) {
		GridView grid = (GridView) store.findViewById(R.id.item_grid);
		assertTrue(waitFor(() -> titles(grid).equals(Arrays.asList(GUIDE, WORK, CODE))));
		return grid;
	}

	/** Taps the cell at the position and gives its item. */
	static OrderItem tap(GridView grid, int position) {
		// Assumes the grid is not scrolled, so child index and adapter position are the same cell.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		return (OrderItem) grid.getItemAtPosition(position);
	}

	static String filterLabel(BookstoreActivity store) {
		return ((TextView) store.findViewById(R.id.library_filter_by)).getText().toString();
	}

	/** Runs the started intents for the service in one instance, as the system does (others are left out). */
	<T extends Service> ServiceController<T> run(Class<T> type) {
		ServiceController<T> s = null;
		// This drains every started service intent; intents for other services are consumed and
		// lost.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				// The first matching intent creates the service and later ones reuse that
				// instance; each is started with flags 0 and startId 1.
				s = (s == null ? Robolectric.buildService(type, i).create() : s).withIntent(i).startCommand(0, 1);
			}
		}
		// Null when no intent for the type was started.
		return s;
	}

	/** Has the queued calls pushed and waits until BackgroundNetworkService stops itself. */
	void pushQueue() {
		BackgroundNetworkService.startPushing();
		ServiceController<BackgroundNetworkService> s = run(BackgroundNetworkService.class);
		assertTrue(waitFor(() -> shadowOf(s.get()).isStoppedBySelf()));
	}
}
