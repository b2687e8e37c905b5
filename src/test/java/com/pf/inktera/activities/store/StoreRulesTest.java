package com.pf.inktera.activities.store;

import static com.pf.inktera.activities.store.StoreJobsTest.grid;
import static com.pf.inktera.activities.store.StoreJobsTest.launch;
import static com.pf.inktera.activities.store.StoreJobsTest.openFeatured;
import static com.pf.inktera.activities.store.StoreJobsTest.openFilters;
import static com.pf.inktera.activities.store.StoreJobsTest.choose;
import static com.pf.inktera.activities.store.StoreJobsTest.scrollToEnd;
import static com.pf.inktera.activities.store.StoreJobsTest.tapNode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.sun.net.httpserver.HttpServer;
import com.welbelor.core.Application;
import com.welbelor.core.OfferController;
import com.welbelor.db.JsonHelper;
import com.welbelor.dialogs.FilterDialog;
import com.welbelor.fragments.PriceFilter;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Offer;
import com.welbelor.model.Title;
import com.welbelor.util.CssApplier;
import com.welbelor.util.CssMap;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.RestException;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules the store jobs rest on: paging, the filter query, offer counters and expiry, start tabs, styles. */
public class StoreRulesTest extends AppTestBase {
	/** Pages of 30 load on scroll; a filter applied after the list reached its end reloads every page of the filtered list. */
	@Test
	public void gridPagingAndFilterReload() {
		BookstoreActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
		tapNode(a, "Harbor Tales");
		assertTrue(waitFor(() -> grid(a) != null && grid(a).getCount() == Application.DEFAULT_GRID_PAGE_SIZE));
		scrollToEnd(grid(a));
		assertTrue(waitFor(() -> grid(a).getCount() == 34));
		android.app.AlertDialog filters = openFilters(a);
		choose(filters, R.id.price, "Not free");
		filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> grid(a).getCount() == Application.DEFAULT_GRID_PAGE_SIZE));
		scrollToEnd(grid(a));
		assertTrue(waitFor(() -> grid(a).getCount() == 34));
		assertEquals("min_price=0.01&max_price=" + PriceFilter.getPriceFilters()[0].maxPrice, FilterDialog.toQuery());
	}

	/** The stored choices make the query: price bounds, the language's code; the label sums them up. */
	@Test
	public void filterQuery() {
		BookstoreActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
		assertEquals("min_price=0.0&max_price=" + PriceFilter.getPriceFilters()[0].maxPrice, FilterDialog.toQuery());
		android.app.AlertDialog filters = openFilters(a);
		choose(filters, R.id.price, "Free");
		choose(filters, R.id.languages, "Español");
		filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("min_price=0.0&max_price=0.0&languages=es", FilterDialog.toQuery());
		assertEquals("Free,Español", ((TextView) a.findViewById(R.id.price_filter)).getText().toString());
		assertTrue(waitFor(() -> StoreJobsTest.counts(a).containsAll(List.of("Fiction 0", "Nonfiction 0", "Harbor Tales 0"))));
	}

	/** The detail's counters follow the channel: another device joining and leaving the edition. */
	@Test
	public void offerCountersFromTheChannel() throws Exception {
		BookDetailActivity d = openFeatured(StoreJobsTest.launch(new Intent(Intent.ACTION_MAIN)).get());
		View root = d.getWindow().getDecorView();
		// the edition's one view is this app's join: only then does the count include it
		assertTrue(waitFor(() -> texts(root).containsAll(List.of("50", "remaining", "viewing now", "viewed")) && counter(root, R.id.offer_viewed).equals("1")));
		// the server's channel outlives the app of each test, so devices of earlier tests may still be counted
		int viewers = Integer.parseInt(viewing(root));
		SocketIO other = new SocketIO(RuntimeEnvironment.getApplication().getString(R.string.socket_url));
		other.connect(new Joiner(other));
		assertTrue(waitFor(() -> viewing(root).equals(String.valueOf(viewers + 1))));
		other.disconnect();
		assertTrue(waitFor(() -> viewing(root).equals(String.valueOf(viewers))));
	}

	/** An offer's expiry runs the callbacks registered on the cached offer: by its ttl (moved by a later one), or when its pins reach zero; a title gets its own price back. */
	@Test
	public void offerExpiry() throws Exception {
		Account anonymous = new Account();
		anonymous.deviceKey = Application.getUUID();
		BrunoApi.getInstance().createAnonymous(anonymous);
		OfferController offers = Application.getOfferController();
		offers.initOfferCache();
		AtomicInteger expired = new AtomicInteger();

		offers.onEvent("offer:12:views", new JSONObject("{\"total\":3,\"live\":2}"));
		offers.onEvent("offers:changed", new JSONObject().put("offer", offer(12, 104, 50, 5).toString()));
		Offer cached = offers.getOffer(104L);
		assertEquals(Long.valueOf(2), cached.viewers);
		assertEquals(Long.valueOf(3), cached.viewed);
		cached.addOnExpired(expired::incrementAndGet);
		offers.onEvent("offer:12:views", new JSONObject("{\"total\":4,\"live\":3}"));
		assertSame(cached, offers.getOffer(104L));
		assertEquals(Long.valueOf(3), cached.viewers);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, expired.get());
		assertNull(offers.getOffer(104L));

		offers.onEvent("offers:changed", new JSONObject().put("offer", offer(13, 101, 10, 3600).toString()));
		offers.getOffer(101L).addOnExpired(expired::incrementAndGet);
		offers.onEvent("offer:13", offer(13, 101, 0, 3600));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, expired.get());
		assertNull(offers.getOffer(101L));

		offers.onEvent("offers:changed", new JSONObject().put("offer", offer(14, 102, 10, 3600).toString()));
		offers.getOffer(102L).addOnExpired(expired::incrementAndGet);
		offers.onEvent("offers:changed", new JSONObject().put("offer", offer(14, 102, 10, 3).toString())); // ended early
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, expired.get());

		// a title under two offers in turn gets its own price back once they end
		Title title = JsonHelper.fromJson(Title.class, "{\"id\":105,\"selling_price\":9.99,\"currency\":\"USD\"}");
		title.adjustWithOffer(JsonHelper.fromJson(Offer.class, offer(15, 105, 10, 3600).toString()));
		title.adjustWithOffer(JsonHelper.fromJson(Offer.class, offer(16, 105, 10, 3600).put("selling_prices", new JSONObject().put("us", 1.99)).toString()));
		title.revertOffer();
		assertEquals("$9.99", title.getDisplayPrice());
	}

	/** A server error gives its connection back: more errors in a row than the pool holds still leave the next request an answer. */
	@Test
	public void serverErrorsFreeTheirConnections() throws Exception {
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/", x -> {
			x.sendResponseHeaders(500, 2);
			x.getResponseBody().write("{}".getBytes());
			x.close();
		});
		failing.start();
		String url = "http://localhost:" + failing.getAddress().getPort() + "/error.json";
		Future<Integer> errors = Executors.newSingleThreadExecutor().submit(() -> {
			int count = 0;
			for (int i = 0; i <= Application.MAX_HTTP_CONNECTIONS; i++) {
				try {
					NetworkUtil.get(Application.getHttpClient(), url, null);
				} catch (RestException e) {
					count++;
				}
			}
			return count;
		});
		try {
			assertEquals(Application.MAX_HTTP_CONNECTIONS + 1, (int) errors.get(20, TimeUnit.SECONDS));
		} finally {
			failing.stop(0);
		}
	}

	/** A cold start from a library link (widget, notification) opens the Library tab. */
	@Test
	public void coldStartTab() {
		BookstoreActivity a = launch(BookstoreActivity.newIntentAtLibrary(RuntimeEnvironment.getApplication())).get();
		assertTrue(a.findViewById(R.id.library_container).isShown());
		assertTrue(!a.findViewById(R.id.store_container).isShown());
	}

	/** Node styles: font sizes with units, short hex colours doubled in gradients. */
	@Test
	public void cssStyles() {
		android.app.Activity a = Robolectric.setupActivity(android.app.Activity.class);
		TextView label = new TextView(a);
		label.setLayoutParams(new android.view.ViewGroup.LayoutParams(0, 0));
		CssApplier.applyStyle(label, ".label", CssMap.compile(".label { font-size: 18px; height: 20px; background: linear-gradient(to right, #f80, #0000ff) }"), a);
		assertEquals(18 * a.getResources().getDisplayMetrics().scaledDensity, label.getTextSize(), 0.01);
		assertEquals(Math.round(20 * a.getResources().getDisplayMetrics().density), label.getLayoutParams().height);
		assertArrayEquals(new int[] {0xffff8800, 0xff0000ff}, ((GradientDrawable) label.getBackground()).getColors());
	}

	static String viewing(View root) {
		return counter(root, R.id.offer_viewers);
	}

	static String counter(View root, int id) {
		View counter = root.findViewById(id);
		return counter == null ? "" : ((TextView) counter.findViewById(R.id.counter_value)).getText().toString();
	}

	static JSONObject offer(long id, long titleId, long pins, long ttl) throws Exception {
		return new JSONObject().put("id", id).put("name", "Sale").put("title_id", titleId).put("package_name", "*").put("max_allowed", 50)
				.put("pins", pins).put("selling_prices", new JSONObject().put("us", 0.99)).put("ttl", ttl);
	}

	/** Another device on the event channel, looking at the Clockmaker's edition. */
	static class Joiner implements IOCallback {
		final SocketIO socket;

		Joiner(SocketIO socket) {
			this.socket = socket;
		}

		@Override
		public void onConnect() {
			try {
				socket.emit("join", new JSONObject().put("edition_id", 1104));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void onDisconnect() {
		}

		@Override
		public void onMessage(String data, IOAcknowledge ack) {
		}

		@Override
		public void onMessage(JSONObject json, IOAcknowledge ack) {
		}

		@Override
		public void on(String event, IOAcknowledge ack, Object... args) {
		}

		@Override
		public void onError(SocketIOException socketIOException) {
		}
	}
}
