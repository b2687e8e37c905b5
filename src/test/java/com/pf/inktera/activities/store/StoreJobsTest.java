/*
 * Robolectric tests of the store jobs J2–J10 run from BookstoreActivity, followed by static
 * helpers that StoreRulesTest imports too. A test launches BookstoreActivity through launch,
 * follows each activity the app starts with follow or nextStarted, and reads category rows, the
 * title grid and the detail's accordion through the helpers. Loads are asynchronous, so each
 * expectation is polled with waitFor. grid returns null until its container is shown, which lets
 * the same poll cover "not yet shown" and "loaded".
 */
package com.pf.inktera.activities.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.pf.inktera.activities.account.LoginActivity;
import com.welbelor.core.Application;
import com.welbelor.dialogs.SetTimeDialog;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Node;
import com.welbelor.model.Title;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The store jobs J2-J10 from BookstoreActivity against the stand-in server. */
public class StoreJobsTest extends AppTestBase {
	/**
	 * Title names that several tests look for in grids and detail pages.
	 */
	static final String LIGHTHOUSE = "The Lighthouse Keeper's Daughter", CLOCKMAKER = "The Clockmaker's Bargain";

	/** Each test is a fresh start of the app's process: its static first-start state is reset. */
	/** J2: a category opens its sub-categories, a leaf its grid (30 a page, more on scroll); Back returns. */
	@Test
	public void j2_browse() {
		BookstoreActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
		tapNode(a, "Fiction");
		assertTrue(waitFor(() -> nodeNames(a).contains("Mystery") && nodeNames(a).contains("Fantasy")));
		a.onBackPressed();
		assertTrue(waitFor(() -> nodeNames(a).contains("Nonfiction")));
		tapNode(a, "Harbor Tales");
		// The first page holds exactly DEFAULT_GRID_PAGE_SIZE titles, and the category list is
		// hidden while the grid shows.
		assertTrue(waitFor(() -> grid(a) != null && grid(a).getCount() == Application.DEFAULT_GRID_PAGE_SIZE));
		assertEquals(View.GONE, a.findViewById(R.id.nodes_fragment).getVisibility());
		scrollToEnd(grid(a));
		// Scrolling to the end loads the rest: 34 = a full page of 30 plus 4.
		assertTrue(waitFor(() -> grid(a).getCount() == 34));
		// Back from a leaf's grid brings the category list back and hides the grid.
		a.onBackPressed();
		assertTrue(waitFor(() -> a.findViewById(R.id.nodes_fragment).getVisibility() == View.VISIBLE && nodeNames(a).contains("Fiction")));
		assertEquals(View.GONE, a.findViewById(R.id.editions_fragment).getVisibility());
	}

	/** J3: the filter dialog's choice reloads the grid and the category counts with the filter in the query. */
	@Test
	public void j3_filter() {
		BookstoreActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
		tapNode(a, "Harbor Tales");
		assertTrue(waitFor(() -> grid(a) != null && grid(a).getCount() == Application.DEFAULT_GRID_PAGE_SIZE));
		AlertDialog filters = openFilters(a);
		choose(filters, R.id.languages, "Español");
		filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The Spanish filter leaves 11 of the category's 34 titles, and the filter button's label
		// shows the choice.
		assertTrue(waitFor(() -> grid(a).getCount() == 11));
		assertEquals("Español", ((TextView) a.findViewById(R.id.price_filter)).getText().toString());
		a.onBackPressed();
		// The category counts are reloaded with the filter too, so the row reads "Harbor Tales
		// 11".
		assertTrue(waitFor(() -> counts(a).contains("Harbor Tales 11")));
		filters = openFilters(a);
		choose(filters, R.id.price, "Free");
		filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With price "Free" every count is 0, including a top category.
		assertTrue(waitFor(() -> counts(a).contains("Harbor Tales 0") && counts(a).contains("Nonfiction 0")));
	}

	/** J4: the search action's ACTION_SEARCH shows the results grid, running or on a cold start. */
	@Test
	public void j4_search() {
		ActivityController<BookstoreActivity> c = launch(new Intent(Intent.ACTION_MAIN));
		BookstoreActivity a = c.get();
		// the Play currency's arrival redraws the header, so it comes before the search
		assertTrue(waitFor(() -> Application.playStoreCurrency != null));
		// Pausing, delivering the search intent and resuming is how a search reaches the already
		// running activity.
		c.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Quinn")).resume();
		assertTrue(waitFor(() -> grid(a) != null && titles(grid(a)).contains(LIGHTHOUSE)));
		assertEquals(3, grid(a).getCount());
		assertTrue(waitFor(() -> "Found 3 results for Quinn".equals(((TextView) a.findViewById(R.id.filter_title)).getText().toString())));
		a.onBackPressed();
		assertTrue(waitFor(() -> a.findViewById(R.id.nodes_fragment).getVisibility() == View.VISIBLE && nodeNames(a).contains("Fiction")));

		// A cold start with a search intent; launch waits for categories only on ACTION_MAIN, so
		// the test polls for the grid itself.
		BookstoreActivity cold = launch(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbor tales no. 3")).get();
		assertTrue(waitFor(() -> grid(cold) != null && titles(grid(cold)).contains("Harbor Tales No. 3")));
	}

	/** J5: a title tapped in the gallery opens its detail: header, price and the accordion's sections. */
	@Test
	public void j5_bookDetail() {
		BookstoreActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
		tapNode(a, "Mystery");
		assertTrue(waitFor(() -> grid(a) != null && titles(grid(a)).contains(LIGHTHOUSE)));
		GridView g = grid(a);
		// The item is clicked by its position in the grid's adapter; no child view is needed.
		g.performItemClick(null, titles(g).indexOf(LIGHTHOUSE), 0);
		BookDetailActivity d = follow(BookDetailActivity.class);
		View root = d.getWindow().getDecorView();
		// The accordion fills after the title loads, so its sections are polled for.
		assertTrue(waitFor(() -> groups(d).contains(d.getString(R.string.book_detail_synopsis))));
		assertTrue(texts(root).containsAll(List.of(LIGHTHOUSE, "Mara Quinn", "Gullwing Press", "$4.99")));
		assertTrue(groups(d).containsAll(List.of("Synopsis", "Editorial Reviews", "Read an Excerpt", "More in this Series", "More by this Author",
				"Related Titles", "About the Author", "Product Details")));
	}

	/** J6: the detail's "more by" section opens MoreByActivity, "related" MoreRecommendedActivity; its titles keep the query. */
	@Test
	public void j6_moreByAndRecommended() {
		// The detail is started with an extra query, which the later assertions expect to be
		// carried to the next detail.
		BookDetailActivity.startActivity(launch(new Intent(Intent.ACTION_MAIN)).get(), "101", "languages=en", null);
		BookDetailActivity d = follow(BookDetailActivity.class);
		assertTrue(waitFor(() -> groups(d).contains("Related Titles")));
		tapGroup(d, "More by this Author");
		MoreByActivity more = follow(MoreByActivity.class);
		assertTrue(waitFor(() -> grid(more) != null && titles(grid(more)).contains("Salt and Shadow")));
		assertEquals("More by this Author", more.getSupportActionBar().getTitle());
		tapGroup(d, "Related Titles");
		MoreRecommendedActivity related = follow(MoreRecommendedActivity.class);
		assertTrue(waitFor(() -> grid(related) != null && titles(grid(related)).contains("Salt and Shadow")));
		GridView g = grid(related);
		g.performItemClick(null, titles(g).indexOf("Salt and Shadow"), 0);
		Intent next = nextStarted(BookDetailActivity.class);
		// The title id and the query travel as these two intent extras.
		assertEquals("102", next.getStringExtra("mTitleIdOrUuid"));
		assertEquals("languages=en", next.getStringExtra("mExtraQuery"));
	}

	/** J7: offer events from the server's channel show the offer panel and price; expiry shows "offer expired" and the titles' own prices. */
	@Test
	public void j7_liveOffers() {
		BookstoreActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
		BookDetailActivity d = openFeatured(a);
		assertTrue(waitFor(() -> groups(d).contains("Offer")));
		d.finish();
		// the grid drawn while the offer runs shows it, and opens the book with it
		tapNode(a, "Fantasy");
		assertTrue(waitFor(() -> grid(a) != null && texts(grid(a)).containsAll(List.of("Special", "from $0.99"))));
		GridView g = grid(a);
		g.performItemClick(null, titles(g).indexOf(CLOCKMAKER), 0);
		BookDetailActivity clockmaker = follow(BookDetailActivity.class);
		View root = clockmaker.getWindow().getDecorView();
		// The offered detail shows old and new price and the offer's counters.
		assertTrue(waitFor(() -> groups(clockmaker).contains("Offer") && texts(root).containsAll(List.of("Was $9.99, now $0.99", "50", "remaining", "viewing now"))));
		// The server is told to end the offer; the expiry reaches the app over the event channel.
		server.expireOfferIn(12, 0);
		assertTrue(waitFor(() -> PurchaseJobsTest.dialogWith(clockmaker.getString(R.string.offer_expired_desc)) != null));
		assertTrue(waitFor(() -> !groups(clockmaker).contains("Offer")));
		// Scrolling the accordion back to its top brings the header with the title and price into
		// view.
		accordion(clockmaker).setSelection(0);
		assertTrue(waitFor(() -> texts(root).containsAll(List.of(CLOCKMAKER, "$9.99"))));
		clockmaker.finish();
		// After the detail closes, the store grid redraws with the title's own price.
		assertTrue(waitFor(() -> !texts(g).contains("Special") && texts(g).contains("from $9.99")));
	}

	/** J8: the home tab's app:// links act through ArticleFragment's own link handling. */
	@Test
	public void j8_homeTab() {
		BookstoreActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
		a.tapTab(a.getString(R.string.home));
		// The home tab's WebView is found inside its fragment's view.
		WebView web = find(a.findViewById(R.id.home_fragment), WebView.class);
		assertNotNull(web);
		String home = shadowOf(web).getLastLoadedUrl();
		assertTrue(home.startsWith("http://homes.example/"));
		// the page's home:// bridge runs its own calls alone, and only for a page of the home page's host
		link(web, "home://loadUrl?" + Uri.encode("http://elsewhere.example/"));
		// The link does not load the other host's page, so the last loaded URL is unchanged.
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		link(web, "home://on_ng_ready");
		// on_ng_ready answers the home page by loading a javascript URL that calls
		// Native.completed().
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("Native.completed();"));
		web.loadUrl("http://elsewhere.example/");
		link(web, "home://on_ng_ready");
		// Once another host's page is loaded, on_ng_ready calls nothing back.
		assertEquals("http://elsewhere.example/", shadowOf(web).getLastLoadedUrl());
		link(web, "app://title/104");
		assertEquals("104", nextStarted(BookDetailActivity.class).getStringExtra("mTitleIdOrUuid"));
		link(web, "app://account/sign-in");
		assertNotNull(nextStarted(LoginActivity.class));
		link(web, "app://show/prj");
		assertNotNull(nextStarted(PrintersRowActivity.class));
		link(web, "app://node/11?name=Mystery");
		// A node link switches to the store tab and shows that category's grid.
		assertTrue(waitFor(() -> a.findViewById(R.id.store_container).isShown() && grid(a) != null && titles(grid(a)).contains(LIGHTHOUSE)));
		a.tapTab(a.getString(R.string.home));
		// From the home tab, the store link brings the store container back into view.
		link(web, "app://show/store");
		assertTrue(a.findViewById(R.id.store_container).isShown());
	}

	/** J9: a title link opens its detail; the auth-cb answer signs in with its access key. */
	@Test
	public void j9_deepLinks() {
		// A title link opens its detail page straight away.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/titles/101")));
		BookDetailActivity d = follow(BookDetailActivity.class);
		assertTrue(waitFor(() -> texts(d.getWindow().getDecorView()).contains(LIGHTHOUSE)));

		BookstoreActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("auth-cb://com.pf.bruno/complete?access_key=ak-reader-5001"))).get();
		// The access key in the callback signs in that account, and the Library tab shows.
		assertTrue(waitFor(() -> BrunoApi.getInstance().getCurrentAccount() != null && "reader@example.com".equals(BrunoApi.getInstance().getCurrentAccount().email)));
		assertTrue(waitFor(() -> a.findViewById(R.id.library_container).isShown()));
	}

	/** J10: a server Date over an hour off the device clock shows SetTimeDialog at start. */
	@Test
	public void j10_clockCheck() {
		// The server's clock runs 2 hours ahead, more than the hour the check allows.
		server.setClockOffset(2 * 3600 * 1000L);
		launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's message is the expired-request text.
		assertEquals(dialog.getContext().getString(R.string.E_ADEPT_REQUEST_EXPIRED), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	// ---- driving the screens ----

	static ActivityController<BookstoreActivity> launch(Intent intent) {
		// A main intent gets the launcher category, as when started from the launcher.
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// The intent is aimed at BookstoreActivity whatever its action.
		intent.setClass(RuntimeEnvironment.getApplication(), BookstoreActivity.class);
		ActivityController<BookstoreActivity> c = Robolectric.buildActivity(BookstoreActivity.class, intent).setup().visible();
		BookstoreActivity a = c.get();
		// Only a main start waits for the category list; search and view intents may never show
		// it.
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			assertTrue(waitFor(() -> nodeNames(a).contains("Fiction")));
		}
		return c;
	}

	/** The next activity the app started, of the given class (others started before it are skipped). */
	static Intent nextStarted(Class<?> cls) {
		Intent i;
		// Drains the application's queue of started activities until one of the class is found; it
		// fails once the queue is empty.
		do {
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull("no " + cls.getSimpleName() + " started", i);
		} while (!cls.getName().equals(i.getComponent().getClassName()));
		return i;
	}

	static <T extends android.app.Activity> T follow(Class<T> cls) {
		// Builds and shows the started activity so the test can drive it; the activity that
		// started it stays alive.
		return Robolectric.buildActivity(cls, nextStarted(cls)).setup().visible().get();
	}

	/** The first title of the store's featured gallery (it is on offer). */
	static BookDetailActivity openFeatured(BookstoreActivity a) {
		Gallery gallery = find(a.findViewById(R.id.nodes_fragment), Gallery.class);
		// The gallery holds 5 featured titles once loaded, and the first one is clicked.
		assertTrue(waitFor(() -> gallery.getCount() == 5));
		gallery.performItemClick(null, 0, 0);
		return follow(BookDetailActivity.class);
	}

	static ListView nodeList(BookstoreActivity a) {
		View nodes = a.findViewById(R.id.nodes_fragment);
		// Null when the categories fragment is not in the layout.
		return nodes == null ? null : (ListView) nodes.findViewById(R.id.list_view);
	}

	static List<String> nodeNames(BookstoreActivity a) {
		List<String> out = new ArrayList<String>();
		ListView list = nodeList(a);
		// An absent list gives an empty list of names, and rows that are not Node items are
		// skipped.
		for (int i = 0; list != null && i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Node) {
				out.add(((Node) list.getItemAtPosition(i)).getName());
			}
		}
		return out;
	}

	/** "name count" of each category row. */
	static List<String> counts(BookstoreActivity a) {
		List<String> out = new ArrayList<String>();
		ListView list = nodeList(a);
		for (int i = 0; list != null && i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Node) {
				Node n = (Node) list.getItemAtPosition(i);
				// For example "Harbor Tales 11" after a language filter.
				out.add(n.getName() + " " + n.getTotalCount());
			}
		}
		return out;
	}

	/** Taps a category row; a category under Fiction is reached through Fiction. */
	static void tapNode(BookstoreActivity a, String name) {
		// A name not in the current rows is looked for one level down under Fiction; a name found
		// nowhere fails the wait.
		if (!nodeNames(a).contains(name)) {
			tapNode(a, "Fiction");
			assertTrue(waitFor(() -> nodeNames(a).contains(name)));
		}
		ListView list = nodeList(a);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Node && name.equals(((Node) item).getName())) {
				// The child view is indexed from the first visible row; if no row has the name,
				// nothing is clicked.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				return;
			}
		}
	}

	static GridView grid(android.app.Activity a) {
		// BookstoreActivity keeps its grid in editions_fragment, and the more-by and recommended
		// screens keep it in detail_container.
		View editions = a.findViewById(R.id.editions_fragment);
		if (editions == null) {
			editions = a.findViewById(R.id.detail_container);
		}
		// Null when the container is missing or hidden, so polling goes on until the grid is
		// actually on screen.
		return editions == null || !editions.isShown() ? null : (GridView) editions.findViewById(R.id.item_grid);
	}

	static List<String> titles(AdapterView<?> grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Assumes every grid item is a Title.
			out.add(((Title) grid.getItemAtPosition(i)).name);
		}
		return out;
	}

	static void scrollToEnd(AbsListView list) {
		// Selecting the last item and then measuring and laying out at the current size brings
		// that position into view; in the paging tests this is what loads the next page.
		list.setSelection(list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	static AlertDialog openFilters(BookstoreActivity a) {
		a.findViewById(R.id.price_filter).performClick();
		// The filter dialog is taken as the most recently shown dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static void choose(AlertDialog dialog, int spinnerId, String label) {
		Spinner spinner = (Spinner) dialog.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Matches the spinner's item by equals, so its items must be the label strings; no
			// match throws an AssertionError.
			if (label.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	static ExpandableListView accordion(BookDetailActivity d) {
		return (ExpandableListView) d.findViewById(R.id.accordion_list);
	}

	static List<String> groups(BookDetailActivity d) {
		List<String> out = new ArrayList<String>();
		ExpandableListView list = accordion(d);
		// Empty when the accordion or its adapter is not there yet, so callers poll until the
		// sections arrive.
		for (int i = 0; list != null && list.getExpandableListAdapter() != null && i < list.getExpandableListAdapter().getGroupCount(); i++) {
			out.add(String.valueOf(list.getExpandableListAdapter().getGroup(i)));
		}
		return out;
	}

	static void tapGroup(BookDetailActivity d, String label) {
		ExpandableListView list = accordion(d);
		int group = groups(d).indexOf(label);
		// Converts the group index to its flat list position, which is what performItemClick
		// takes.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.performItemClick(null, flat, 0);
	}

	static void link(WebView web, String url) {
		// The WebViewClient must claim the URL, so every link here is handled by the app rather
		// than loaded.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		waitFor(() -> true);
	}
}
