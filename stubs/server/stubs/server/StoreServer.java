// Stand-in for the store's backend server: the REST API under R.string.api_url that BrunoApi and the app's controllers call, cover images, book files (EPUB / ACSM), crash reports, the captive-portal check and the event channel for the socket.io stand-in (under /socket). State in memory, seeded from seed.json beside this file.
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer {
	static final String ACCESS_KEY_PASSWORD = "ACCESS_KEY_PASSWORD_PLACEHOLDER";
	static final String JSON = "application/json; charset=utf-8";
	static final String SEED_PATH = "stubs/server/stubs/server/seed.json";
	static final long POLL_MS = 15000, SESSION_MS = 60000;

	private static StoreServer shared;

	final int port;
	final String base;
	HttpServer http;
	ExecutorService pool;
	ScheduledExecutorService timer;
	/** The server of the system class loader's copy of this class, when this copy runs in another loader (a Robolectric sandbox). */
	Object peer;
	volatile boolean chargesPaid;
	/** How far the clock of the answers' Date is off (ms); 0 unless a test sets it. */
	volatile long clockOffsetMs;

	// state, guarded by this
	JSONObject seed;
	final Map<Long, JSONObject> titles = new LinkedHashMap<>();
	final Map<Long, JSONObject> nodes = new LinkedHashMap<>();
	final Map<Long, Acct> accounts = new LinkedHashMap<>();
	final Map<String, JSONObject> pins = new HashMap<>();
	final Map<String, Long> redeemedBy = new HashMap<>();
	final Map<Long, Offer> offers = new LinkedHashMap<>();
	final Map<String, JSONObject> txns = new HashMap<>();
	final Map<Long, JSONObject> audits = new HashMap<>();
	final Map<Long, JSONObject> feedback = new HashMap<>();
	final Map<String, String> userAgents = new HashMap<>();
	final Map<Long, byte[]> epubs = new HashMap<>();
	final List<String> crashReports = new ArrayList<>(), resetRequests = new ArrayList<>(), logs = new ArrayList<>();
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	long seq;

	static class Acct {
		long id, credits, merged;
		String email, password, first, last, deviceKey, accessKey, country = "US", adobeEmail, adobePassword, eulaAt;
		Long eulaId;
		boolean anonymous, adobeGenerated;
		JSONObject payment, prefs = new JSONObject();
		final List<JSONObject> coupons = new ArrayList<>(), items = new ArrayList<>(), bookmarks = new ArrayList<>(), history = new ArrayList<>(), mdns = new ArrayList<>(), adjPins = new ArrayList<>(), joins = new ArrayList<>();
		final Map<String, JSONObject> positions = new LinkedHashMap<>();
		final Map<Long, Integer> discounts = new HashMap<>();
		final Set<String> newsletters = new LinkedHashSet<>();
	}

	static class Offer {
		long id, titleId, accepted, views, begin, end, created;
		int max;
		double price;
		String name;
		boolean endSent;
		boolean live(long now) { return now >= begin && now < end && accepted < max; }
	}

	static class Session {
		final String sid = UUID.randomUUID().toString();
		final List<JSONObject> queue = new ArrayList<>();
		final Set<Long> joined = new HashSet<>();
		boolean watching;
		volatile long seen = System.currentTimeMillis();
	}

	static class Fail extends RuntimeException {
		final int status;
		Fail(int status, String message) { super(message); this.status = status; }
	}

	record Bin(String type, byte[] data) {}

	StoreServer(int port) {
		this.port = port;
		this.base = "http://127.0.0.1:" + port + "/api";
	}

	// ---- start / stop and the test-only switches ----

	/** Starts the server on 127.0.0.1:port once per JVM (further calls return the running one). */
	public static synchronized StoreServer start(int port) {
		if (shared != null) return shared;
		StoreServer s = new StoreServer(port);
		ClassLoader sys = ClassLoader.getSystemClassLoader();
		if (StoreServer.class.getClassLoader() != sys) {
			try {
				s.peer = Class.forName(StoreServer.class.getName(), true, sys).getMethod("start", int.class).invoke(null, port);
			} catch (ReflectiveOperationException e) {
				s.peer = null; // not on the system class path: serve from this copy
			}
		}
		if (s.peer == null) s.listen();
		return shared = s;
	}

	/** The started server on 8080 that tests share. */
	public static StoreServer shared() {
		return start(8080);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("StoreServer listening on http://127.0.0.1:" + (args.length > 0 ? args[0] : "8080"));
		Thread.currentThread().join();
	}

	void listen() {
		reset();
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
		} catch (BindException e) {
			throw new IllegalStateException("port " + port + " is already in use", e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "StoreServer"); t.setDaemon(true); return t; });
		timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "StoreServer-timer"); t.setDaemon(true); return t; });
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		timer.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
	}

	public void stop() {
		synchronized (StoreServer.class) { if (shared == this) shared = null; }
		if (peer != null) { call("stop"); return; }
		if (http != null) http.stop(0);
		if (timer != null) timer.shutdownNow();
		if (pool != null) pool.shutdownNow();
	}

	/** Test-only: whether charges (card, carrier, Interswitch, Play receipts) are paid. Off unless a test turns it on. */
	public void setChargesPaid(boolean paid) {
		if (peer != null) { call("setChargesPaid", paid); return; }
		chargesPaid = paid;
	}

	/** Test-only: ends an offer the given number of seconds from now and tells the watchers. */
	public void expireOfferIn(long offerId, long seconds) {
		if (peer != null) { call("expireOfferIn", offerId, seconds); return; }
		synchronized (this) {
			Offer o = offers.get(offerId);
			if (o == null) throw new IllegalArgumentException("no offer " + offerId);
			o.end = System.currentTimeMillis() + seconds * 1000;
			o.endSent = false;
			broadcastOffer("offers:changed", o);
		}
	}

	/** Test-only: sets the clock of every answer's Date this many ms off the real time. */
	public void setClockOffset(long ms) {
		if (peer != null) { call("setClockOffset", ms); return; }
		clockOffsetMs = ms;
	}

	/** Test-only: back to the seed's state, charges unpaid. */
	public void reset() {
		if (peer != null) { call("reset"); return; }
		synchronized (this) { load(); }
	}

	Object call(String name, Object... args) {
		try {
			for (Method m : peer.getClass().getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(peer, args);
			}
			throw new IllegalStateException(name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- seed ----

	void load() {
		titles.clear(); nodes.clear(); accounts.clear(); pins.clear(); redeemedBy.clear(); offers.clear(); txns.clear(); audits.clear();
		feedback.clear(); epubs.clear(); crashReports.clear(); resetRequests.clear(); logs.clear();
		chargesPaid = false;
		clockOffsetMs = 0;
		seq = 9001;
		try {
			seed = new JSONObject(readSeed());
			for (JSONObject n : each(seed.getJSONArray("nodes"))) nodes.put(n.getLong("id"), n);
			for (JSONObject t : each(seed.getJSONArray("titles"))) addTitle(t);
			JSONObject sh = seed.getJSONObject("shelf");
			for (int i = 0; i < sh.getInt("count"); i++) {
				JSONArray pr = sh.getJSONArray("prices"), lang = sh.getJSONArray("languages");
				addTitle(new JSONObject().put("id", sh.getLong("first_id") + i).put("name", String.format(Locale.US, sh.getString("name"), i + 1))
						.put("authors", sh.get("authors")).put("series", sh.get("series")).put("publisher", sh.get("publisher")).put("release", sh.get("release"))
						.put("price", pr.getDouble(i % pr.length())).put("language", lang.getString(i % lang.length())).put("nodes", new JSONArray().put(sh.getLong("node"))));
			}
			for (JSONObject p : each(seed.getJSONArray("pins"))) pins.put(p.getString("code").toUpperCase(Locale.US), p);
			long now = System.currentTimeMillis();
			for (JSONObject j : each(seed.getJSONArray("offers"))) {
				Offer o = new Offer();
				o.id = j.getLong("id"); o.titleId = j.getLong("title"); o.name = j.getString("name"); o.price = j.getDouble("price");
				o.max = j.getInt("max_allowed"); o.created = now - 60000; o.begin = now - 60000; o.end = now + j.getLong("ttl") * 1000;
				offers.put(o.id, o);
			}
			for (JSONObject j : each(seed.getJSONArray("accounts"))) loadAccount(j, now);
		} catch (JSONException | IOException e) {
			throw new IllegalStateException("bad seed", e);
		}
	}

	String readSeed() throws IOException {
		try (InputStream in = StoreServer.class.getResourceAsStream("seed.json")) {
			if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return Files.readString(Paths.get(SEED_PATH));
	}

	void addTitle(JSONObject t) throws JSONException {
		long id = t.getLong("id");
		String rel = t.getString("release");
		if (rel.startsWith("+")) rel = LocalDate.now().plusDays(Long.parseLong(rel.substring(1))).toString();
		t.put("release_date", rel).put("edition_id", id + 1000).put("title_uuid", String.format("0a11ce00-0000-4000-8000-%012d", id))
				.put("edition_uuid", String.format("0ed17100-0000-4000-8000-%012d", id + 1000)).put("format", t.optBoolean("drm") ? "eepub" : "epub");
		if (!t.has("chapters")) {
			JSONArray chs = new JSONArray();
			JSONArray def = seed.getJSONArray("default_chapters");
			for (int i = 0; i < def.length(); i++) {
				JSONArray c = new JSONArray(), d = def.getJSONArray(i);
				for (int k = 0; k < d.length(); k++) c.put(d.getString(k).replace("%s", t.getString("name")));
				chs.put(c);
			}
			t.put("chapters", chs);
		}
		titles.put(id, t);
	}

	void loadAccount(JSONObject j, long now) throws JSONException {
		Acct a = new Acct();
		a.id = j.getLong("id"); a.email = j.getString("email"); a.password = j.getString("password"); a.first = j.optString("first_name", null);
		a.last = j.optString("last_name", null); a.accessKey = j.getString("access_key"); a.eulaId = seed.getJSONObject("eula").getLong("id"); a.eulaAt = iso(now);
		a.credits = j.optLong("credits");
		accounts.put(a.id, a);
		for (String s : strings(j.optJSONArray("newsletters"))) a.newsletters.add(s);
		if (j.has("card")) a.payment = paymentMethod(j.getJSONObject("card"));
		if (j.has("coupon_balance")) {
			JSONObject c = offerCoupon(a);
			c.put("state", "active").put("balance", j.getDouble("coupon_balance")).put("activated_at", iso(now));
		}
		if (a.credits > 0) history(a, "Credit", "seed", "+" + a.credits, "Opening balance");
		JSONArray owns = j.optJSONArray("owns");
		for (int i = 0; owns != null && i < owns.length(); i++) {
			JSONObject it = grant(a, titles.get(owns.getLong(i)), 0, null);
			for (JSONObject p : each(j.optJSONArray("positions"))) {
				if (p.getLong("item") == owns.getLong(i)) putPosition(a, "order_item-" + it.getLong("id"), p);
			}
			for (JSONObject b : each(j.optJSONArray("bookmarks"))) {
				if (b.getLong("item") != owns.getLong(i)) continue;
				JSONObject bm = new JSONObject(b.toString());
				bm.remove("item");
				long id = seq++;
				a.bookmarks.add(bm.put("id", id).put("sync_uuid", "bm-" + id).put("order_item_id", it.getLong("id")).put("is_dog_ear", true).put("is_furthest_page", false)
						.put("created_at", iso(now)).put("updated_at", iso(now)));
			}
		}
	}

	// ---- HTTP ----

	final class Req {
		final String method, path, body;
		final Map<String, String> q = new HashMap<>();
		final Headers h;
		String api;
		Matcher m;
		Acct viewer;
		boolean viewerKnown;

		Req(HttpExchange x) throws IOException {
			method = x.getRequestMethod();
			h = x.getRequestHeaders();
			path = x.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			String raw = x.getRequestURI().getRawQuery();
			for (String kv : raw == null ? new String[0] : raw.split("&")) {
				String[] p = kv.split("=", 2);
				if (p.length == 2) q.put(dec(p[0]), dec(p[1]));
			}
			body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}

		boolean is(String methods, String regex) {
			if (!method.matches(methods)) return false;
			m = Pattern.compile(regex).matcher(api);
			return m.matches();
		}

		String g(int i) { return dec(m.group(i)); }

		long gl(int i) {
			try { return Long.parseLong(m.group(i)); } catch (NumberFormatException e) { throw new Fail(404, "Not found"); }
		}

		JSONObject json() {
			try { return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body); } catch (JSONException e) { throw new Fail(400, "Malformed request"); }
		}

		String thumb() { return q.getOrDefault("thumbnails", q.get("thumbnail")); }

		/** The account the catalog is priced for: the signed-in one, else the PF_ACCT header's. */
		Acct viewer() {
			if (!viewerKnown) {
				viewerKnown = true;
				try { viewer = auth(this, false); } catch (Fail f) { viewer = null; }
				String pf = h.getFirst("PF_ACCT");
				if (viewer == null && pf != null && pf.matches("\\d+")) viewer = accounts.get(Long.parseLong(pf));
			}
			return viewer;
		}
	}

	static String dec(String s) {
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
	}

	void handle(HttpExchange x) throws IOException {
		Object res;
		int status = 200;
		try {
			res = route(new Req(x));
		} catch (Fail f) {
			status = f.status;
			res = obj("errors", f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			res = obj("errors", String.valueOf(e));
		}
		Bin b = res instanceof Bin ? (Bin) res : new Bin(JSON, String.valueOf(res).getBytes(StandardCharsets.UTF_8));
		x.getResponseHeaders().set("Content-Type", b.type());
		// The JDK server writes its own Date first; an offset clock goes in a later Date field (its name padded, which clients trim).
		if (clockOffsetMs != 0) x.getResponseHeaders().set("Date ", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().plusMillis(clockOffsetMs).atZone(ZoneOffset.UTC)));
		x.sendResponseHeaders(status, b.data().length == 0 ? -1 : b.data().length);
		try (OutputStream os = x.getResponseBody()) { os.write(b.data()); }
	}

	Object route(Req r) throws Exception {
		if (r.path.equals("/not-captive-portal.txt")) return new Bin("text/plain", "ok".getBytes(StandardCharsets.US_ASCII));
		if (r.path.startsWith("/socket/")) return socket(r, r.path.substring(8));
		if (!r.path.startsWith("/api/")) throw new Fail(404, "Not found");
		r.api = r.path.substring(5);
		if (r.is("GET", "covers/([^/]+)\\.png")) return cover(r.g(1), r.q.get("size"));
		synchronized (this) { return api(r); }
	}

	Object api(Req r) throws Exception {
		// catalog
		if (r.is("GET", "v1/titles/lists/([^/]+)\\.json")) return nodeJson(r.g(1).equals("root") ? null : r.gl(1), r);
		if (r.is("GET", "v1/catalog/lists/([^/]+)/titles\\.json")) return paged(filter(listTitles(r.g(1)), r), r, true);
		if (r.is("GET", "v1/titles/search\\.json")) return paged(filter(search(r.q.getOrDefault("q", "")), r), r, true);
		if (r.is("GET", "v1/titles/([^/]+)/best_edition\\.json")) return editionJson(title(r.g(1)), r, intq(r, "more_in_series", 5), intq(r, "more_by_contributors", 5));
		if (r.is("GET", "v1/titles/([^/]+)/recommended\\.json")) return paged(filter(recommended(title(r.g(1))), r), r, true);
		if (r.is("GET", "v1/editions/(\\d+)\\.json")) return editionJson(title(r.g(1)), r, -1, -1);
		if (r.is("GET", "v1/catalog/coupons\\.json")) return coupons();
		if (r.is("POST", "v1/user_agent\\.json")) return userAgent(r);
		if (r.is("POST", "errors/post")) { crashReports.add(r.body); return new Bin("text/plain", "ok".getBytes(StandardCharsets.US_ASCII)); }
		if (r.is("GET", "paydirect")) return paydirect(r);
		if (r.is("GET|POST", "adept(/.*)?")) return new Bin("application/vnd.adobe.adept+xml", "<error xmlns=\"http://ns.adobe.com/adept\" data=\"E_LIC_NOT_AUTHORIZED http://127.0.0.1/api/adept\"/>".getBytes(StandardCharsets.UTF_8));
		// accounts that need no sign-in
		if (r.is("POST", "v1/account\\.json")) return accountJson(createAccount(r.json()));
		if (r.is("POST", "v1/account/reset_password")) return resetPassword(r.body.trim());
		if (r.is("GET", "v1/account/eula\\.json")) return seed.getJSONObject("eula");
		if (r.is("GET", "v1/account/eula/(\\d+)\\.json")) {
			if (r.gl(1) != seed.getJSONObject("eula").getLong("id")) throw new Fail(404, "No such licence agreement");
			return seed.getJSONObject("eula");
		}
		if (r.is("POST", "v2/account/login_and_redeem\\.json")) return loginAndRedeem(r);
		if (r.is("GET", "v1/payvia/carrier\\.json")) return carrierJson(carrierFor(r.q.get("msisdn")), r);
		if (r.is("GET", "v1/payvia/price_tiers\\.json")) return priceTiers(r.q.get("carrier"));
		if (r.is("GET", "v1/payvia/terms_and_conditions")) return new Bin("text/html; charset=utf-8", carrierByCode(r.q.get("carrier")).getString("full_terms").getBytes(StandardCharsets.UTF_8));
		if (r.is("GET", "v1/payvia/detect\\.json")) return detect();
		if (r.is("GET", "v1/payvia/detect_msisdn\\.json")) return obj("redirect_url", base + "/v1/payvia/detect_result.json");
		if (r.is("GET", "v1/payvia/detect_result\\.json")) return obj("detected", false);
		if (r.is("GET", "v1/t/([^/]+)/([^/]+)")) return obj();
		if (r.is("POST", "log_dump\\.json")) {
			JSONObject f = feedback.get(dbl(r.q.get("feedback_id")) == null ? -1L : dbl(r.q.get("feedback_id")).longValue());
			if (f == null) throw new Fail(404, "No such feedback");
			f.put("log_dump", r.body);
			return obj();
		}
		if (r.is("POST", "v1/account/feedback\\.json")) {
			// also from someone without an account (the help screen opens before sign-in): replies go to reply_to
			JSONObject b = r.json(), f = obj("id", seq++, "account_id", r.viewer() == null ? null : r.viewer().id, "subject", b.opt("subject"), "message", b.opt("message"), "reply_type", b.opt("reply_type"), "reply_to", b.opt("reply_to"));
			feedback.put(f.getLong("id"), f);
			return f;
		}
		// signed-in account
		Acct a = auth(r, true);
		if (r.is("GET", "v1/account\\.json")) {
			String prev = r.q.get("prev");
			Acct p = prev != null && prev.matches("\\d+") ? accounts.get(Long.parseLong(prev)) : null;
			if (p != null && p != a && p.anonymous) merge(p, a);
			return accountJson(a);
		}
		if (r.is("PUT", "v1/account\\.json")) return accountJson(updateAccount(a, r.json()));
		if (r.is("GET", "v1/account/order_items\\.json")) {
			JSONArray out = new JSONArray();
			for (JSONObject it : a.items) out.put(itemJson(a, it, r));
			return out;
		}
		if (r.is("POST", "v1/account/order_items\\.json")) return order(a, r.json(), r);
		if (r.is("GET|DELETE", "v1/account/order_items/(\\d+)\\.json")) {
			JSONObject it = item(a, r.gl(1));
			if (r.method.equals("DELETE")) { a.items.remove(it); return obj(); }
			return itemJson(a, it, r);
		}
		if (r.is("GET", "v1/account/order_items/download/(\\d+)")) return download(a, item(a, r.gl(1)));
		if (r.is("GET", "v1/account/bookmarks\\.json")) return new JSONArray(a.bookmarks);
		if (r.is("GET", "v1/account/last_positions\\.json")) return new JSONArray(a.positions.values());
		if (r.is("POST", "v1/account/last_positions\\.json")) {
			JSONObject b = r.json();
			if (b.optString("item_key", "").isEmpty()) throw new Fail(400, "item_key is required");
			return putPosition(a, b.getString("item_key"), b);
		}
		if (r.is("GET|PUT|DELETE", "v1/account/last_positions/(.+)\\.json")) {
			String key = r.g(1);
			if (r.method.equals("PUT")) return putPosition(a, key, r.json());
			JSONObject p = r.method.equals("GET") ? a.positions.get(key) : a.positions.remove(key);
			if (p == null) throw new Fail(404, "No position for " + key);
			return r.method.equals("GET") ? p : obj();
		}
		if (r.is("POST", "v2/account/redeem_anything\\.json")) {
			JSONObject b = r.json();
			return redeem(a, b.optString("pin_code", ""), b.has("viewing_title_id") ? b.getLong("viewing_title_id") : null, r);
		}
		if (r.is("GET", "v1/account/pin_balances\\.json")) return pinBalances(a, r);
		if (r.is("GET", "v1/account/balance_summary\\.json")) return balanceSummary(a);
		if (r.is("GET", "v1/account/balance_history\\.json")) {
			JSONArray out = new JSONArray();
			for (JSONObject t : a.history) if (t.getString("type").equals(r.q.get("type"))) out.put(t);
			return out;
		}
		if (r.is("POST", "v2/account/payment_methods\\.json")) return addPaymentMethod(a, r.json());
		if (r.is("DELETE", "v1/account/payment_methods/(\\d+)\\.json")) {
			if (a.payment == null || a.payment.getLong("id") != r.gl(1)) throw new Fail(404, "No such payment method");
			a.payment = null;
			return obj();
		}
		if (r.is("PUT", "v1/account/newsletters\\.json")) { a.newsletters.addAll(strings(jsonArray(r))); return accountJson(a); }
		if (r.is("POST", "v1/account/newsletters/delete\\.json")) { a.newsletters.removeAll(strings(jsonArray(r))); return accountJson(a); }
		if (r.is("POST", "v1/account/adobe_id\\.json")) {
			JSONObject b = r.json();
			if (b.optString("email", "").isEmpty()) generateAdobeId(a);
			else { a.adobeEmail = b.getString("email"); a.adobePassword = b.optString("password", null); a.adobeGenerated = false; }
			return obj("email", a.adobeEmail, "password", a.adobePassword);
		}
		if (r.is("POST", "v1/account/repair_adobe_id\\.json")) {
			if (a.adobeEmail == null || a.adobeEmail.isEmpty()) generateAdobeId(a);
			return accountJson(a);
		}
		if (r.is("GET", "v1/account/adobe_join\\.js")) return new Bin("application/javascript", ADOBE_JOIN_JS.getBytes(StandardCharsets.UTF_8));
		if (r.is("PUT", "v1/account/adobe_joins\\.json")) { a.joins.add(r.json()); return accountJson(a); }
		if (r.is("PUT", "v1/account/adobe_log\\.json") || r.is("POST", "v1/adobe_activation")) { logs.add(a.id + " " + r.api + " " + r.body); return obj(); }
		if (r.is("POST", "v1/account/cognito\\.json")) {
			return obj("identifier", "us-east-1:" + UUID.nameUUIDFromBytes(("account-" + a.id).getBytes(StandardCharsets.UTF_8)), "token", UUID.randomUUID().toString());
		}
		if (r.is("POST", "v1/account/send_gallup_access_code\\.json")) {
			String code = r.json().optString("access_code");
			for (JSONObject it : a.items) {
				JSONObject gl = it.optJSONObject("gallup");
				if (gl != null && gl.getString("access_code").equals(code)) { gl.put("sent_at", iso(System.currentTimeMillis())); return obj(); }
			}
			throw new Fail(404, "Unknown access code");
		}
		if (r.is("POST", "v1/account/purchase_audits\\.json")) {
			JSONObject pa = r.json().put("id", seq++).put("account_id", a.id);
			audits.put(pa.getLong("id"), pa);
			return pa;
		}
		if (r.is("PUT", "v1/account/purchase_audits/(\\d+)\\.json")) {
			JSONObject pa = audits.get(r.gl(1)), b = r.json();
			if (pa == null || pa.getLong("account_id") != a.id) throw new Fail(404, "No such purchase audit");
			for (Iterator<String> k = b.keys(); k.hasNext(); ) { String key = k.next(); if (!key.equals("id")) pa.put(key, b.get(key)); }
			return pa;
		}
		if (r.is("GET", "v1/account/billable_mdns\\.json")) return new JSONArray(a.mdns);
		if (r.is("POST", "v1/payvia/initiate_purchase\\.json")) return initiatePayvia(a, r.json(), r);
		if (r.is("POST", "v1/payvia/finalize_purchase\\.json")) return finalizePayvia(a, r.json(), r);
		throw new Fail(404, "Not found: " + r.method + " " + r.api);
	}

	// ---- authentication and accounts ----

	Acct auth(Req r, boolean required) {
		String hv = r.h.getFirst("Authorization");
		if (hv == null || !hv.regionMatches(true, 0, "basic ", 0, 6)) {
			if (required) throw new Fail(401, "Please sign in");
			return null;
		}
		String[] up;
		try {
			up = new String(Base64.getDecoder().decode(hv.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		} catch (IllegalArgumentException e) {
			throw new Fail(401, "The email or password is not correct");
		}
		for (Acct a : accounts.values()) {
			if (up.length == 2 && (ACCESS_KEY_PASSWORD.equals(up[1]) ? up[0].equals(a.accessKey) : up[0].equalsIgnoreCase(a.email) && up[1].equals(a.password))) return a;
		}
		throw new Fail(401, "The email or password is not correct");
	}

	Acct newAcct() {
		Acct a = new Acct();
		a.id = seq++;
		a.accessKey = "ak-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		accounts.put(a.id, a);
		return a;
	}

	Acct byEmail(String email) {
		for (Acct a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
		return null;
	}

	Acct createAccount(JSONObject b) throws JSONException {
		String email = b.optString("email", "").trim(), dk = b.optString("device_key", null);
		if (email.isEmpty()) {
			// anonymous: one per device key, its password is its email
			for (Acct a : accounts.values()) if (a.anonymous && dk != null && dk.equals(a.deviceKey)) return a;
			Acct a = newAcct();
			a.anonymous = true;
			a.deviceKey = dk;
			a.email = a.password = "anonymous_" + a.id + "@bookvendor.example";
			return a;
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Email is not valid");
		if (byEmail(email) != null) throw new Fail(400, "Email has already been taken");
		if (b.optString("password", "").isEmpty()) throw new Fail(400, "Password can't be blank");
		long eula = seed.getJSONObject("eula").getLong("id");
		if (b.optLong("eula_accepted_id", -1) != eula) throw new Fail(400, "Please accept the licence agreement");
		Acct a = newAcct();
		a.email = email; a.password = b.getString("password"); a.first = b.optString("first_name", null); a.last = b.optString("last_name", null);
		a.eulaId = eula; a.eulaAt = iso(System.currentTimeMillis()); a.deviceKey = dk;
		a.country = b.optString("country", "US");
		a.adobeEmail = b.optString("adobe_email", null); a.adobePassword = b.optString("adobe_password", null);
		if (b.optJSONObject("preferences") != null) a.prefs = b.getJSONObject("preferences");
		a.newsletters.addAll(strings(b.optJSONArray("newsletters")));
		offerCoupon(a);
		Acct anon = accounts.get(b.optLong("merge_account_id", -1));
		if (anon != null && anon.anonymous) merge(anon, a);
		return a;
	}

	/** Moves what the anonymous account has (books, positions, credit) into the account and removes it. */
	void merge(Acct from, Acct to) throws JSONException {
		for (JSONObject it : from.items) if (owned(to, it.getLong("title_id")) == null) { to.items.add(it); to.merged++; }
		for (Map.Entry<String, JSONObject> p : from.positions.entrySet()) to.positions.putIfAbsent(p.getKey(), p.getValue().put("account_id", to.id));
		to.bookmarks.addAll(from.bookmarks); to.history.addAll(from.history); to.adjPins.addAll(from.adjPins); to.mdns.addAll(from.mdns);
		to.credits += from.credits;
		from.discounts.forEach((k, v) -> to.discounts.merge(k, v, Math::max));
		redeemedBy.replaceAll((k, v) -> v == from.id ? to.id : v);
		if (to.adobeEmail == null) { to.adobeEmail = from.adobeEmail; to.adobePassword = from.adobePassword; to.adobeGenerated = from.adobeGenerated; }
		accounts.remove(from.id);
	}

	Acct updateAccount(Acct a, JSONObject b) throws JSONException {
		if (b.has("email")) {
			String email = b.getString("email").trim();
			Acct other = byEmail(email);
			if (other != null && other != a) throw new Fail(400, "Email has already been taken");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Email is not valid");
			a.email = email;
		}
		if (b.has("password")) {
			if (b.getString("password").isEmpty()) throw new Fail(400, "Password can't be blank");
			a.password = b.getString("password");
		}
		if (b.has("first_name")) a.first = b.getString("first_name");
		if (b.has("last_name")) a.last = b.getString("last_name");
		if (b.has("country")) a.country = b.getString("country");
		if (b.optJSONObject("preferences") != null) a.prefs = b.getJSONObject("preferences");
		if (b.has("email") || b.has("password")) a.anonymous = false;
		return a;
	}

	Object resetPassword(String email) {
		if (email.startsWith("\"")) email = email.replace("\"", "");
		if (byEmail(email) == null) throw new Fail(404, "No account uses that email address");
		resetRequests.add(email);
		return obj();
	}

	void generateAdobeId(Acct a) {
		a.adobeEmail = "acct" + a.id + "@readerhost.example";
		a.adobePassword = UUID.randomUUID().toString().substring(0, 12);
		a.adobeGenerated = true;
	}

	JSONObject accountJson(Acct a) throws JSONException {
		JSONArray offered = new JSONArray(), active = new JSONArray();
		for (JSONObject c : a.coupons) (c.getString("state").equals("offered") ? offered : active).put(c);
		return obj("id", a.id, "email", a.email, "first_name", a.first, "last_name", a.last, "anonymous", a.anonymous, "access_key", a.accessKey,
				"country", a.country, "balance", a.credits, "coupon_balance", couponBalance(a), "offered_coupons", offered, "active_coupons", active,
				"adobe_email", a.adobeEmail, "adobe_password", a.adobePassword, "adobe_generated", a.adobeEmail == null ? null : a.adobeGenerated,
				"eula_accepted_id", a.eulaId, "eula_accepted_at", a.eulaAt, "preferences", a.prefs, "merged_count", a.merged,
				"active_payment_method", a.payment, "default_pin_type", seed.getJSONObject("pin_type"), "newsletters", new JSONArray(a.newsletters));
	}

	JSONObject offerCoupon(Acct a) throws JSONException {
		JSONObject c = seed.getJSONArray("coupons").getJSONObject(0);
		JSONObject ac = obj("id", seq++, "state", "offered", "balance", 0.0, "currency", "USD", "offered_at", iso(System.currentTimeMillis()),
				"coupon", obj("id", c.getLong("id"), "amount", c.getDouble("amount"), "promo_html", c.getString("promo_html")));
		a.coupons.add(ac);
		return ac;
	}

	double couponBalance(Acct a) throws JSONException {
		double sum = 0;
		for (JSONObject c : a.coupons) if (c.getString("state").equals("active")) sum += c.getDouble("balance");
		return round(sum);
	}

	JSONArray coupons() throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : each(seed.getJSONArray("coupons"))) out.put(obj("id", c.get("id"), "amount", c.get("amount"), "promo_html", c.get("promo_html")));
		return out;
	}

	JSONObject paymentMethod(JSONObject b) throws JSONException {
		String cc = b.optString("cc_number", "").replaceAll("[\\s-]", "");
		if (!cc.matches("\\d{12,19}")) throw new Fail(400, "Card number is not valid");
		String mm = b.optString("expire_mm", ""), yy = b.optString("expire_yy", "");
		if (!mm.matches("\\d{1,2}") || !yy.matches("\\d{2}(\\d{2})?")) throw new Fail(400, "Expiry date is not valid");
		LocalDate exp = LocalDate.of(yy.length() == 2 ? 2000 + Integer.parseInt(yy) : Integer.parseInt(yy), Math.max(1, Math.min(12, Integer.parseInt(mm))), 1).plusMonths(1);
		if (exp.isBefore(LocalDate.now())) throw new Fail(400, "The card has expired");
		String type = cc.startsWith("4") ? "visa" : cc.startsWith("5") ? "master" : cc.startsWith("3") ? "american_express" : "discover";
		String now = iso(System.currentTimeMillis());
		return obj("id", seq++, "card_type", type, "state", "active", "cc_number", "X".repeat(cc.length() - 4) + cc.substring(cc.length() - 4),
				"expire_mm", mm, "expire_yy", yy, "billing_address", b.opt("billing_address"), "billing_city", b.opt("billing_city"),
				"billing_state", b.opt("billing_state"), "billing_zip", b.opt("billing_zip"), "created_at", now, "updated_at", now);
	}

	/** Stores the card (never charged here); the first offered coupon becomes active. */
	JSONObject addPaymentMethod(Acct a, JSONObject b) throws JSONException {
		a.payment = paymentMethod(b);
		for (JSONObject c : a.coupons) {
			if (c.getString("state").equals("offered")) {
				c.put("state", "active").put("activated_at", iso(System.currentTimeMillis())).put("balance", c.getJSONObject("coupon").getDouble("amount"));
				history(a, "Coupon", "WELCOME", "+" + money(c.getDouble("balance")), "Coupon activated");
				break;
			}
		}
		return a.payment;
	}

	JSONObject userAgent(Req r) throws Exception {
		String ua = String.valueOf(r.h.getFirst("User-Agent"));
		String md64 = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("MD5").digest(ua.getBytes(StandardCharsets.UTF_8)));
		userAgents.put(md64, ua);
		return obj("md64", md64);
	}

	// ---- catalog ----

	JSONObject title(String idOrUuid) {
		for (JSONObject t : titles.values()) {
			if (idOrUuid.equals(t.optString("id")) || idOrUuid.equals(t.optString("edition_id")) || idOrUuid.equals(t.optString("title_uuid")) || idOrUuid.equals(t.optString("edition_uuid"))) return t;
		}
		throw new Fail(404, "No such title");
	}

	static int intq(Req r, String key, int def) {
		try { return Integer.parseInt(r.q.get(key)); } catch (RuntimeException e) { return def; }
	}

	Set<Long> subtree(long nodeId) {
		Set<Long> ids = new HashSet<>(List.of(nodeId));
		for (boolean grew = true; grew; ) {
			grew = false;
			for (JSONObject n : nodes.values()) if (n.has("parent") && ids.contains(n.optLong("parent")) && ids.add(n.optLong("id"))) grew = true;
		}
		return ids;
	}

	List<JSONObject> listTitles(String listId) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		if (listId.equals("featured")) {
			for (Long id : longs(seed.getJSONArray("featured"))) out.add(titles.get(id));
		} else if (listId.equals("null") || listId.equals("root")) {
			out.addAll(titles.values());
		} else {
			if (!listId.matches("\\d+") || !nodes.containsKey(Long.parseLong(listId))) throw new Fail(404, "No such list");
			Set<Long> ids = subtree(Long.parseLong(listId));
			for (JSONObject t : titles.values()) for (Long n : longs(t.getJSONArray("nodes"))) if (ids.contains(n)) { out.add(t); break; }
		}
		return out;
	}

	List<JSONObject> search(String query) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		String[] words = query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+");
		for (JSONObject t : titles.values()) {
			String hay = (t.getString("name") + " " + authorNames(t) + " " + t.optString("series")).toLowerCase(Locale.ROOT);
			boolean all = Arrays.stream(words).anyMatch(w -> !w.isEmpty());
			for (String w : words) if (!w.isEmpty() && !hay.contains(w)) all = false;
			if (all) out.add(t);
		}
		return out;
	}

	List<JSONObject> recommended(JSONObject t) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		Set<Long> mine = new HashSet<>(longs(t.getJSONArray("nodes")));
		for (JSONObject o : titles.values()) {
			if (o == t) continue;
			for (Long n : longs(o.getJSONArray("nodes"))) if (mine.contains(n)) { out.add(o); break; }
		}
		return out;
	}

	/** Formats, pre-release window, price, language and lexile filters of the query. */
	List<JSONObject> filter(List<JSONObject> in, Req r) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		String formats = r.q.get("formats"), langs = r.q.get("languages");
		LocalDate last = LocalDate.now().plusDays(intq(r, "pre", 0));
		Double min = dbl(r.q.get("min_price")), max = dbl(r.q.get("max_price")), minLex = dbl(r.q.get("min_lexile")), maxLex = dbl(r.q.get("max_lexile"));
		for (JSONObject t : in) {
			String f = t.getString("format");
			// the e-prefixed formats are the Adobe DRM kinds of epub / pdf
			if (formats != null && !Arrays.asList(formats.split(",")).contains(f) && !Arrays.asList(formats.split(",")).contains(f.substring(1))) continue;
			if (LocalDate.parse(t.getString("release_date")).isAfter(last)) continue;
			double p = price(t, r.viewer());
			if ((min != null && p < min) || (max != null && p > max)) continue;
			if (langs != null && !Arrays.asList(langs.split(",")).contains(t.optString("language", "en"))) continue;
			Double lex = dbl(t.optString("lexile", "").replaceAll("\\D", ""));
			if ((minLex != null || maxLex != null) && (lex == null || (minLex != null && lex < minLex) || (maxLex != null && lex > maxLex))) continue;
			out.add(t);
		}
		return out;
	}

	static Double dbl(String s) {
		try { return s == null || s.isEmpty() ? null : Double.valueOf(s); } catch (NumberFormatException e) { return null; }
	}

	JSONObject paged(List<JSONObject> list, Req r, boolean page) throws JSONException {
		int off = page ? Math.max(0, intq(r, "offset", 0)) : 0, lim = page ? intq(r, "limit", 30) : list.size();
		JSONArray out = new JSONArray();
		for (int i = off; i < list.size() && i < off + lim; i++) out.put(titleJson(list.get(i), r));
		return obj("total_rows", list.size(), "titles", out);
	}

	JSONObject nodeJson(Long id, Req r) throws Exception {
		JSONObject n = id == null ? obj("name", "Store", "sort_order", 0) : nodes.get(id);
		if (n == null) throw new Fail(404, "No such list");
		JSONArray kids = new JSONArray(), eds = new JSONArray();
		for (JSONObject c : nodes.values()) {
			if (id == null ? c.has("parent") : c.optLong("parent", -1) != id) continue;
			kids.put(obj("id", c.getLong("id"), "name", c.getString("name"), "sort_order", c.getLong("sort_order"), "node_count", childCount(c.getLong("id")),
					"total_count", filter(listTitles(c.getString("id")), r).size(), "hide_counts", false));
		}
		List<JSONObject> own = filter(listTitles(id == null ? "featured" : id.toString()), r);
		for (int i = 0; i < own.size() && i < 10; i++) eds.put(editionJson(own.get(i), r, -1, -1));
		return obj("id", id, "name", n.getString("name"), "sort_order", n.getLong("sort_order"), "node_count", kids.length(),
				"total_count", id == null ? filter(listTitles("root"), r).size() : filter(listTitles(id.toString()), r).size(), "hide_counts", false, "nodes", kids, "editions", eds);
	}

	int childCount(long id) {
		int n = 0;
		for (JSONObject c : nodes.values()) if (c.optLong("parent", -1) == id) n++;
		return n;
	}

	double price(JSONObject t, Acct viewer) {
		double p = t.optDouble("price", 0);
		Integer pct = viewer == null ? null : viewer.discounts.get(t.optLong("id"));
		return pct == null ? p : round(p * (100 - pct) / 100.0);
	}

	String authorNames(JSONObject t) throws JSONException {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < t.getJSONArray("authors").length(); i++) {
			String[] lf = t.getJSONArray("authors").getJSONArray(i).getString(0).split(",\\s*", 2);
			names.add(lf.length == 2 ? lf[1] + " " + lf[0] : lf[0]);
		}
		return String.join(", ", names);
	}

	String coverUrl(JSONObject t, Req r) {
		String size = r == null ? null : r.thumb();
		return base + "/covers/" + t.optLong("edition_id") + ".png" + (size == null || size.isEmpty() ? "" : "?size=" + size);
	}

	JSONObject titleJson(JSONObject t, Req r) throws JSONException {
		double p = price(t, r.viewer());
		return obj("id", t.getLong("id"), "name", t.getString("name"), "title_uuid", t.getString("title_uuid"), "contributors", authorNames(t),
				"formats", new JSONArray().put(t.getString("format")), "edition_uuids", new JSONArray().put(t.getString("edition_uuid")),
				"meta_edition_id", t.getLong("edition_id"), "thumbnail_url", coverUrl(t, r), "selling_price", p,
				"suggested_price", t.optDouble("suggested", p), "currency", "USD", "release_date", t.getString("release_date"));
	}

	JSONObject editionJson(JSONObject t, Req r, int inSeries, int byAuthor) throws Exception {
		long id = t.getLong("id");
		double p = price(t, r.viewer()), sugg = t.optDouble("suggested", p);
		JSONArray contributors = new JSONArray(), bios = new JSONArray(), ch = t.getJSONArray("chapters");
		for (int i = 0; i < t.getJSONArray("authors").length(); i++) {
			JSONArray au = t.getJSONArray("authors").getJSONArray(i);
			contributors.put(new JSONArray().put("A01").put("By (author)").put(au.getString(0)));
			bios.put(new JSONArray().put("A01").put("By (author)").put(au.getString(1)));
		}
		StringBuilder first = new StringBuilder("<h3>").append(esc(ch.getJSONArray(0).getString(0))).append("</h3>");
		for (int k = 1; k < ch.getJSONArray(0).length(); k++) first.append("<p>").append(esc(ch.getJSONArray(0).getString(k))).append("</p>");
		JSONObject e = obj("id", t.getLong("edition_id"), "meta_title_id", id, "name", t.getString("name"), "edition_uuid", t.getString("edition_uuid"),
				"format", t.getString("format"), "territory", "US", "thumbnail_url", coverUrl(t, r), "publisher", t.opt("publisher"), "series", t.opt("series"),
				"synopsis", t.opt("synopsis"), "first_chapter", first.toString(), "contributors", contributors, "author_bio", bios,
				"excerpts", t.opt("excerpts"), "reviews", t.opt("reviews"), "subjects", t.opt("subjects"), "awards", t.opt("awards"),
				"isbns", t.has("isbn") ? new JSONArray().put(t.getString("isbn")) : null, "languages", t.optString("language", "en"), "lexiles", t.opt("lexile"),
				"prices", new JSONArray().put(obj("territory", "US", "agency", false, "selling_price", p, "suggested_price", sugg, "currency", "USD", "asset_id", id + 2000)),
				"extents", obj("chapters", ch.length(), "file_size", epub(t).length), "annotations", t.opt("annotations"),
				"selling_price", p, "suggested_price", sugg, "currency", "USD", "release_date", t.getString("release_date"));
		if (inSeries >= 0) {
			List<JSONObject> series = new ArrayList<>(), by = new ArrayList<>();
			String mine = authorNames(t);
			for (JSONObject o : titles.values()) {
				if (o == t) continue;
				if (t.has("series") && t.getString("series").equals(o.optString("series"))) series.add(o);
				for (String name : mine.split(", ")) if (authorNames(o).contains(name)) { by.add(o); break; }
			}
			e.put("more_in_series", paged(series.subList(0, Math.min(inSeries, series.size())), r, false).put("total_rows", series.size()));
			e.put("more_by_contributors", paged(by.subList(0, Math.min(byAuthor, by.size())), r, false).put("total_rows", by.size()));
		}
		return e;
	}

	// ---- orders ----

	JSONObject owned(Acct a, long titleId) {
		for (JSONObject it : a.items) if (it.optLong("title_id") == titleId) return it;
		return null;
	}

	JSONObject item(Acct a, long id) {
		for (JSONObject it : a.items) if (it.optLong("id") == id) return it;
		throw new Fail(404, "No such order item");
	}

	JSONObject itemJson(Acct a, JSONObject it, Req r) throws Exception {
		JSONObject t = titles.get(it.getLong("title_id"));
		return obj("id", it.getLong("id"), "edition_uuid", t.getString("edition_uuid"), "title_uuid", t.getString("title_uuid"), "format", t.getString("format"),
				"territory", "US", "selling_price", it.getDouble("price"), "suggested_price", t.optDouble("suggested", 0), "tax_amount", 0.0, "currency", "USD",
				"orderNumber", "BR-" + it.getLong("id"), "meta_edition", editionJson(t, r, -1, -1), "thumbnail_url", coverUrl(t, r),
				"created_at", it.getString("created_at"), "gallup", it.opt("gallup"));
	}

	/** Adds the order item; an offer purchase takes one of the offer's pins and tells the channel. */
	JSONObject grant(Acct a, JSONObject t, double paid, Offer offer) throws JSONException {
		long id = seq++;
		JSONObject it = obj("id", id, "title_id", t.getLong("id"), "price", paid, "created_at", iso(System.currentTimeMillis()), "offer_id", offer == null ? null : offer.id);
		if (t.has("gallup")) {
			JSONObject g = t.getJSONObject("gallup");
			it.put("gallup", obj("access_code", String.format("GX-%06d", (id * 7919) % 1000000), "name", g.getString("name"),
					"cover_url", base + "/covers/gallup-" + t.getLong("id") + ".png", "target_url", g.getString("target_url")));
		}
		a.items.add(it);
		if (offer != null) {
			offer.accepted++;
			broadcastOffer("offer:" + offer.id, offer);
		}
		return it;
	}

	JSONObject buyable(Acct a, String editionUuid) {
		JSONObject t = title(editionUuid == null ? "" : editionUuid);
		if (owned(a, t.optLong("id")) != null) throw new Fail(400, "You already own this title");
		if (LocalDate.parse(t.optString("release_date")).isAfter(LocalDate.now())) throw new Fail(400, "This title is not released yet");
		return t;
	}

	Offer offerFor(JSONObject t, JSONObject b) {
		if (!b.has("offer_id")) return null;
		Offer o = offers.get(b.optLong("offer_id"));
		if (o == null || o.titleId != t.optLong("id") || !o.live(System.currentTimeMillis())) throw new Fail(400, "This offer has ended");
		return o;
	}

	long credits(double price) throws JSONException {
		JSONObject pt = seed.getJSONObject("pin_type");
		return price <= 0 ? 0 : (long) Math.ceil(price * pt.getDouble("dollar_to_data") + pt.getDouble("surcharge_dollars") - 1e-9);
	}

	void unpaid(String how) {
		if (!chargesPaid) throw new Fail(400, how + " was not charged: payments are not enabled here (unpaid)");
	}

	Object order(Acct a, JSONObject b, Req r) throws Exception {
		if (b.has("interswitch_receipt")) {
			unpaid("The Interswitch payment");
			JSONObject tx = txns.get(b.getString("interswitch_receipt"));
			if (tx == null || tx.getLong("account") != a.id) throw new Fail(404, "Unknown Interswitch transaction");
			JSONObject t = buyable(a, tx.getString("edition_uuid"));
			return itemJson(a, grant(a, t, price(t, a), null), r);
		}
		JSONObject t = buyable(a, b.optString("edition_uuid", null));
		Offer offer = offerFor(t, b);
		double price = offer != null ? offer.price : price(t, a);
		if (b.has("play_receipt")) {
			unpaid("The Google Play purchase");
			return itemJson(a, grant(a, t, price, offer), r);
		}
		if (b.has("adj_pin_id")) {
			for (JSONObject p : a.adjPins) {
				if (p.getLong("pin_id") == b.getLong("adj_pin_id") && p.getString("state").equals("active") && p.getString("auto_edition_uuid").equals(t.getString("edition_uuid"))) {
					p.put("state", "used");
					return itemJson(a, grant(a, t, 0, null), r);
				}
			}
			throw new Fail(400, "This gift code cannot be used for this title");
		}
		if (price <= 0) return itemJson(a, grant(a, t, 0, offer), r);
		if (b.optBoolean("redeem")) {
			long need = credits(price);
			if (a.credits < need) throw new Fail(400, "Not enough credit: " + need + " needed, " + a.credits + " left");
			a.credits -= need;
			history(a, "Credit", null, "-" + need, "Bought " + t.getString("name"));
			return itemJson(a, grant(a, t, price, offer), r);
		}
		double cb = couponBalance(a), fromCoupons = Math.min(cb, price);
		if (cb < price) {
			if (a.payment == null) throw new Fail(400, "There is no card on file");
			unpaid("The card on file");
		}
		for (JSONObject c : a.coupons) {
			if (fromCoupons <= 0 || !c.getString("state").equals("active")) continue;
			double take = Math.min(fromCoupons, c.getDouble("balance"));
			c.put("balance", round(c.getDouble("balance") - take));
			fromCoupons = round(fromCoupons - take);
		}
		if (Math.min(cb, price) > 0) history(a, "Coupon", null, "-" + money(Math.min(cb, price)), "Bought " + t.getString("name"));
		return itemJson(a, grant(a, t, price, offer), r);
	}

	Object download(Acct a, JSONObject it) throws Exception {
		JSONObject t = titles.get(it.getLong("title_id"));
		if (!t.optBoolean("drm")) return new Bin("application/epub+zip", epub(t));
		String now = iso(System.currentTimeMillis());
		String acsm = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fulfillmentToken fulfillmentType=\"buy\" auth=\"user\" xmlns=\"http://ns.adobe.com/adept\">"
				+ "<distributor>urn:uuid:00000000-0000-4000-8000-000000000001</distributor><operatorURL>" + base + "/adept</operatorURL>"
				+ "<transaction>BR-" + it.getLong("id") + "</transaction><purchase>" + it.getString("created_at") + "</purchase><expiration>" + now + "</expiration>"
				+ "<resourceItemInfo><resource>urn:uuid:" + t.getString("edition_uuid") + "</resource><resourceItem>0</resourceItem><metadata>"
				+ "<dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + esc(t.getString("name")) + "</dc:title>"
				+ "<dc:creator xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + esc(authorNames(t)) + "</dc:creator>"
				+ "<dc:format xmlns:dc=\"http://purl.org/dc/elements/1.1/\">application/epub+zip</dc:format></metadata>"
				+ "<licenseToken><resource>urn:uuid:" + t.getString("edition_uuid") + "</resource><permissions><display/></permissions></licenseToken></resourceItemInfo>"
				+ "<hmac>" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((a.id + ":" + it.getLong("id")).getBytes(StandardCharsets.UTF_8))) + "</hmac></fulfillmentToken>\n";
		return new Bin("application/vnd.adobe.adept+xml", acsm.getBytes(StandardCharsets.UTF_8));
	}

	// ---- PINs, balances ----

	JSONObject history(Acct a, String type, String pin, String value, String description) throws JSONException {
		JSONObject h = obj("id", seq++, "type", type, "name", type, "pin", pin, "value", value, "description", description, "created_at", iso(System.currentTimeMillis()));
		a.history.add(0, h);
		return h;
	}

	JSONObject redeem(Acct a, String code, Long viewingTitleId, Req r) throws JSONException {
		JSONObject p = pins.get(code.trim().toUpperCase(Locale.US));
		if (p == null) throw new Fail(404, "That code is not valid");
		if (redeemedBy.containsKey(p.getString("code"))) throw new Fail(400, "That code has already been redeemed");
		redeemedBy.put(p.getString("code"), a.id);
		long pinId = p.getString("code").hashCode() & 0xffffffL;
		String now = iso(System.currentTimeMillis()), type = p.getString("type");
		JSONObject row;
		if (type.equals("AccountPin")) {
			a.credits += p.getLong("data");
			history(a, "Credit", p.getString("code"), "+" + p.getLong("data"), "Code redeemed");
			row = obj("id", seq++, "state", "redeemed", "pin_id", pinId, "pin", p.getString("code"), "data", String.valueOf(p.getLong("data")), "balance", String.valueOf(a.credits),
					"redeemed_at", now, "name", "Credit", "data_to_human", p.getLong("data") + " credits");
		} else if (type.equals("Adjustments::AccountPin")) {
			JSONObject t = titles.get(p.getLong("title"));
			row = obj("id", seq++, "pin_id", pinId, "pin_code", p.getString("code"), "state", "active", "created_at", now, "begin_at", now,
					"end_at", iso(System.currentTimeMillis() + 365L * 86400000), "auto_edition_uuid", t.getString("edition_uuid"),
					"batch", obj("id", pinId, "name", p.getString("batch"), "state", "active", "description", p.getString("batch")));
			a.adjPins.add(row);
		} else {
			List<JSONObject> list = new ArrayList<>();
			for (Long id : longs(p.getJSONArray("titles"))) { a.discounts.merge(id, p.getInt("percent"), Math::max); list.add(titles.get(id)); }
			row = obj("id", seq++, "discount_id", pinId, "discount_code", p.getString("code"), "description", p.getString("description"), "state", "active",
					"meta_titles", paged(list, r, false), "begin_at", now, "created_at", now, "end_at", iso(System.currentTimeMillis() + 30L * 86400000),
					"contains_title", viewingTitleId != null && p.getJSONArray("titles").toString().matches(".*\\b" + viewingTitleId + "\\b.*"));
		}
		return obj("type", type, "row", row);
	}

	/** A PIN logs in: the account that redeemed it before, else this device's (new) account redeems it now. */
	JSONObject loginAndRedeem(Req r) throws JSONException {
		JSONObject b = r.json();
		JSONObject p = pins.get(b.optString("pin_code", "").trim().toUpperCase(Locale.US));
		if (p == null) throw new Fail(404, "That code is not valid");
		Long owner = redeemedBy.get(p.getString("code"));
		if (owner != null && accounts.containsKey(owner)) return obj("account", accountJson(accounts.get(owner)));
		Acct a;
		try { a = auth(r, false); } catch (Fail f) { a = null; }
		if (a == null) a = createAccount(obj("device_key", b.optString("device_key", null)));
		JSONObject result = redeem(a, p.getString("code"), null, r);
		return obj("account", accountJson(a), "redeem_result", result);
	}

	JSONArray pinBalances(Acct a, Req r) throws JSONException {
		JSONObject t = title(r.q.getOrDefault("edition_id", ""));
		Double offerId = dbl(r.q.get("offer_id"));
		Offer o = offerId != null ? offerFor(t, obj("offer_id", offerId.longValue())) : null;
		long need = credits(o != null ? o.price : price(t, a));
		return a.credits > 0 && a.credits >= need ? new JSONArray().put(balanceRow(a)) : new JSONArray();
	}

	JSONArray balanceRow(Acct a) {
		return new JSONArray().put("Credit").put(a.credits).put(a.credits + (a.credits == 1 ? " credit" : " credits")).put("Credit");
	}

	JSONArray balanceSummary(Acct a) throws JSONException {
		JSONArray out = new JSONArray().put(balanceRow(a));
		double cb = couponBalance(a);
		if (cb > 0 || !a.coupons.isEmpty()) out.put(new JSONArray().put("Coupon").put(Math.round(cb * 100)).put(money(cb)).put("Coupon balance"));
		return out;
	}

	// ---- carrier billing and Interswitch ----

	JSONObject carrierFor(String msisdn) throws JSONException {
		String digits = msisdn == null ? "" : msisdn.replaceAll("\\D", "");
		for (JSONObject c : each(seed.getJSONArray("carriers"))) if (!digits.isEmpty() && digits.startsWith(c.getString("msisdn_prefix"))) return c;
		throw new Fail(404, "No carrier bills this number");
	}

	JSONObject carrierByCode(String code) throws JSONException {
		for (JSONObject c : each(seed.getJSONArray("carriers"))) if (c.getString("code").equals(code)) return c;
		throw new Fail(404, "No such carrier");
	}

	JSONObject carrierJson(JSONObject c, Req r) throws JSONException {
		return obj("id", c.getLong("id"), "name", c.getString("name"), "code", c.getString("code"), "logo_url", base + "/covers/carrier-" + c.getString("code") + ".png?size=120x40",
				"logo_url_large", base + "/covers/carrier-" + c.getString("code") + ".png?size=240x80", "full_terms", c.getString("full_terms"), "params", c.getJSONObject("params"));
	}

	Object priceTiers(String code) throws JSONException {
		JSONArray tiers = seed.getJSONObject("price_tiers").optJSONArray(code == null ? "" : code);
		if (tiers == null) throw new Fail(404, "No such carrier");
		return tiers;
	}

	JSONObject detect() throws JSONException {
		JSONObject d = obj("url", base + "/v1/payvia/detect_msisdn.json", "campaign_key", "demo", "notification_url", base + "/v1/payvia/notify",
				"basic", Base64.getEncoder().encodeToString("demo:demo".getBytes(StandardCharsets.UTF_8)));
		return obj("data", Base64.getEncoder().encodeToString(d.toString().getBytes(StandardCharsets.UTF_8)));
	}

	JSONObject initiatePayvia(Acct a, JSONObject b, Req r) throws JSONException {
		JSONObject t = buyable(a, b.optString("edition_uuid", null)), c = carrierFor(b.optString("msisdn", null));
		JSONObject params = b.optJSONObject("carrier_params");
		for (Iterator<String> k = c.getJSONObject("params").keys(); k.hasNext(); ) {
			String key = k.next();
			// the carrier names its params as the app reads them ("ZIP"); the app sends them in lower case ("zip")
			if (params == null || params.optString(key.toLowerCase(Locale.US), "").isEmpty()) throw new Fail(400, "Please enter your " + key);
		}
		Offer o = offerFor(t, b);
		String pid = "PV-" + seq++;
		txns.put(pid, obj("account", a.id, "edition_uuid", t.getString("edition_uuid"), "msisdn", b.getString("msisdn"), "carrier", c.getString("code"), "offer_id", o == null ? null : o.id));
		return obj("pid", pid, "state", "pin_sent", "carrier", c.getString("code"), "amount", o != null ? o.price : price(t, a), "currency", "USD");
	}

	JSONObject finalizePayvia(Acct a, JSONObject b, Req r) throws Exception {
		JSONObject tx = txns.get(b.optString("pid"));
		if (tx == null || tx.getLong("account") != a.id) throw new Fail(404, "Unknown carrier transaction");
		if (b.optString("pin", "").trim().isEmpty()) throw new Fail(400, "Please enter the PIN from the text message");
		unpaid("The carrier bill");
		JSONObject t = buyable(a, tx.getString("edition_uuid"));
		Offer o = tx.has("offer_id") ? offers.get(tx.getLong("offer_id")) : null;
		JSONObject it = grant(a, t, o != null ? o.price : price(t, a), o);
		JSONObject c = carrierByCode(tx.getString("carrier"));
		a.mdns.add(obj("id", seq++, "msisdn", tx.getString("msisdn"), "carrier_id", c.getLong("id"), "carrier", carrierJson(c, r)));
		txns.remove(b.getString("pid"));
		return itemJson(a, it, r);
	}

	Object paydirect(Req r) throws JSONException {
		Acct a = null;
		for (Acct x : accounts.values()) if (x.accessKey.equals(r.q.get("access_key"))) a = x;
		if (a == null) throw new Fail(401, "Please sign in");
		JSONObject t = buyable(a, r.q.get("edition_uuid"));
		String ref = "ISW-" + seq++;
		txns.put(ref, obj("account", a.id, "edition_uuid", t.getString("edition_uuid")));
		JSONObject resp = chargesPaid ? obj("type", "success", "description", "Approved", "txn_ref", ref, "payment_ref", "P" + ref)
				: obj("type", "failure", "description", "The payment was not completed (unpaid)", "txn_ref", ref);
		String html = "<html><body><h3>" + esc(t.getString("name")) + " - " + money(price(t, a)) + "</h3><script>NativeAndroid.onPaymentResponse(" + JSONObject.quote(resp.toString()) + ");</script></body></html>";
		return new Bin("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ---- last positions ----

	JSONObject putPosition(Acct a, String key, JSONObject b) throws JSONException {
		String now = iso(System.currentTimeMillis());
		JSONObject p = a.positions.get(key);
		if (p == null) p = obj("id", seq++, "created_at", now);
		p.put("account_id", a.id).put("item_key", key).put("locator", b.optString("locator", "")).put("progress", b.optDouble("progress", 0))
				.put("human_progress", b.optString("human_progress", "")).put("device", b.optString("device", "")).put("updated_at", now);
		a.positions.put(key, p);
		return p;
	}

	// ---- event channel ----

	Object socket(Req r, String op) throws Exception {
		if (op.equals("connect")) {
			Session s = new Session();
			sessions.put(s.sid, s);
			return obj("sid", s.sid);
		}
		Session s = sessions.get(String.valueOf(r.q.get("sid")));
		if (s == null) throw new Fail(404, "Unknown session");
		s.seen = System.currentTimeMillis();
		switch (op) {
		case "poll":
			synchronized (s) {
				if (s.queue.isEmpty() && sessions.containsKey(s.sid)) s.wait(POLL_MS);
				JSONArray out = new JSONArray(s.queue);
				s.queue.clear();
				s.seen = System.currentTimeMillis();
				return out;
			}
		case "emit":
			synchronized (this) {
				JSONObject e = r.json();
				JSONArray args = e.optJSONArray("args");
				onEmit(s, e.optString("name"), args == null || args.optJSONObject(0) == null ? new JSONObject() : args.getJSONObject(0));
			}
			return obj();
		case "disconnect":
			synchronized (this) { drop(s); }
			return obj();
		default:
			throw new Fail(404, "Not found");
		}
	}

	void onEmit(Session s, String name, JSONObject arg) throws JSONException {
		long now = System.currentTimeMillis();
		if (name.equals("watch") && "offers:changed".equals(arg.optString("list"))) {
			s.watching = true;
			for (Offer o : offers.values()) if (o.live(now)) push(s, "offers:changed", obj("offer", offerJson(o).toString()));
		} else if (name.equals("join") || name.equals("leave")) {
			long eid = arg.optLong("edition_id");
			boolean changed = name.equals("join") ? s.joined.add(eid) : s.joined.remove(eid);
			for (Offer o : offers.values()) {
				if (titles.get(o.titleId).optLong("edition_id") != eid || !o.live(now)) continue;
				if (changed && name.equals("join")) o.views++;
				views(o);
			}
		}
	}

	long viewers(Offer o) {
		long eid = titles.get(o.titleId).optLong("edition_id"), live = 0;
		for (Session x : sessions.values()) if (x.joined.contains(eid)) live++;
		return live;
	}

	void views(Offer o) throws JSONException {
		long eid = titles.get(o.titleId).getLong("edition_id");
		JSONObject v = obj("total", o.views, "live", viewers(o));
		for (Session x : sessions.values()) if (x.watching || x.joined.contains(eid)) push(x, "offer:" + o.id + ":views", v);
	}

	void broadcastOffer(String event, Offer o) {
		try {
			long eid = titles.get(o.titleId).getLong("edition_id");
			Object arg = event.equals("offers:changed") ? obj("offer", offerJson(o).toString()) : offerJson(o);
			for (Session x : sessions.values()) if (x.watching || x.joined.contains(eid)) push(x, event, arg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	void push(Session s, String name, Object arg) {
		synchronized (s) {
			s.queue.add(obj("name", name, "args", new JSONArray().put(arg)));
			s.notifyAll();
		}
	}

	void drop(Session s) throws JSONException {
		sessions.remove(s.sid);
		synchronized (s) { s.notifyAll(); }
		Set<Long> left = new HashSet<>(s.joined);
		for (Offer o : offers.values()) if (left.contains(titles.get(o.titleId).getLong("edition_id")) && o.live(System.currentTimeMillis())) views(o);
	}

	JSONObject offerJson(Offer o) throws JSONException {
		JSONObject t = titles.get(o.titleId);
		long now = System.currentTimeMillis();
		boolean live = o.live(now);
		return obj("id", o.id, "name", o.name, "title_id", o.titleId, "edition_id", t.getLong("edition_id"), "edition_uuid", t.getString("edition_uuid"),
				"package_name", "*", "begin_at", iso(o.begin), "end_at", iso(o.end), "published_at", iso(o.begin), "created_at", iso(o.created), "updated_at", iso(now),
				"max_allowed", o.max, "count_accepted", o.accepted, "pins", live ? o.max - o.accepted : 0, "selling_prices", obj("us", o.price),
				"ttl", live ? Math.max(0, (o.end - now) / 1000) : 0, "total", o.views, "live", viewers(o));
	}

	/** Once a second: forgets sessions that stopped polling and announces offers that ran out of time. */
	synchronized void tick() {
		try {
			long now = System.currentTimeMillis();
			for (Session s : new ArrayList<>(sessions.values())) if (now - s.seen > SESSION_MS) drop(s);
			for (Offer o : offers.values()) {
				if (!o.endSent && now >= o.end) {
					o.endSent = true;
					broadcastOffer("offers:changed", o);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---- files: EPUB and cover PNG ----

	byte[] epub(JSONObject t) throws IOException, JSONException {
		byte[] cached = epubs.get(t.getLong("id"));
		if (cached != null) return cached;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		JSONArray ch = t.getJSONArray("chapters");
		String name = esc(t.getString("name")), uid = "urn:uuid:" + t.getString("edition_uuid"), lang = t.optString("language", "en");
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			byte[] mt = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry me = new ZipEntry("mimetype");
			CRC32 crc = new CRC32();
			crc.update(mt);
			me.setMethod(ZipEntry.STORED);
			me.setSize(mt.length);
			me.setCrc(crc.getValue());
			z.putNextEntry(me);
			z.write(mt);
			zip(z, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>\n");
			StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
			for (int i = 0; i < ch.length(); i++) {
				JSONArray c = ch.getJSONArray(i);
				String file = "chapter" + (i + 1) + ".xhtml", head = esc(c.getString(0));
				manifest.append("<item id=\"c").append(i + 1).append("\" href=\"").append(file).append("\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(i + 1).append("\"/>");
				nav.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>").append(head)
						.append("</text></navLabel><content src=\"").append(file).append("\"/></navPoint>");
				StringBuilder body = new StringBuilder();
				for (int k = 1; k < c.length(); k++) body.append("<p>").append(esc(c.getString(k))).append("</p>\n");
				// each chapter links on to the next one; the last links out to the title's page in the store
				body.append(i + 1 < ch.length() ? "<p><a href=\"chapter" + (i + 2) + ".xhtml\">Next: " + esc(ch.getJSONArray(i + 1).getString(0)) + "</a></p>\n"
						: "<p><a href=\"http://127.0.0.1:" + port + "/titles/" + t.getLong("id") + "\">" + name + " in the store</a></p>\n");
				zip(z, "OEBPS/" + file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"" + lang + "\"><head><title>" + head
						+ "</title></head><body><h2>" + head + "</h2>\n" + body + "</body></html>\n");
			}
			zip(z, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + name + "</dc:title><dc:creator>" + esc(authorNames(t)) + "</dc:creator>"
					+ "<dc:language>" + lang + "</dc:language><dc:identifier id=\"uid\">" + uid + "</dc:identifier><dc:publisher>" + esc(t.optString("publisher")) + "</dc:publisher></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>\n");
			zip(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\""
					+ uid + "\"/></head><docTitle><text>" + name + "</text></docTitle><navMap>" + nav + "</navMap></ncx>\n");
		}
		epubs.put(t.getLong("id"), bo.toByteArray());
		return bo.toByteArray();
	}

	static void zip(ZipOutputStream z, String name, String text) throws IOException {
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes(StandardCharsets.UTF_8));
		z.closeEntry();
	}

	/** A plain PNG of one colour: the title's colour from the seed, else one made from the name. */
	Object cover(String name, String size) throws IOException {
		int w = 200, h = 300;
		Matcher m = Pattern.compile("(\\d*)x(\\d*)").matcher(size == null ? "" : size);
		if (m.matches()) {
			if (!m.group(1).isEmpty()) w = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty()) h = Integer.parseInt(m.group(2));
			if (m.group(2).isEmpty()) h = w * 3 / 2;
			else if (m.group(1).isEmpty()) w = h * 2 / 3;
		}
		w = Math.max(1, Math.min(800, w));
		h = Math.max(1, Math.min(1200, h));
		int rgb = 0x406080 ^ (name.hashCode() & 0x3f3f3f);
		synchronized (this) {
			for (JSONObject t : titles.values()) if (name.equals(t.optString("edition_id")) && t.has("color")) rgb = Integer.parseInt(t.optString("color").substring(1), 16);
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + 3 * w];
			for (int x = 0; x < w; x++) { row[1 + 3 * x] = (byte) (rgb >> 16); row[2 + 3 * x] = (byte) (rgb >> 8); row[3 + 3 * x] = (byte) rgb; }
			for (int y = 0; y < h; y++) d.write(row);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		new DataOutputStream(ihdr).writeInt(w);
		new DataOutputStream(ihdr).writeInt(h);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "IDAT", raw.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return new Bin("image/png", png.toByteArray());
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		d.writeInt(data.length);
		d.write(type.getBytes(StandardCharsets.US_ASCII));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	// ---- helpers ----

	/** A JSON object from key/value pairs; null values are left out, collections become arrays. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				Object v = kv[i + 1];
				if (v instanceof Collection) v = new JSONArray((Collection<?>) v);
				if (v != null) o.put((String) kv[i], v);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static List<JSONObject> each(JSONArray a) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
		return out;
	}

	static List<Long> longs(JSONArray a) throws JSONException {
		List<Long> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) out.add(a.getLong(i));
		return out;
	}

	static List<String> strings(JSONArray a) throws JSONException {
		List<String> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.getString(i));
		return out;
	}

	static JSONArray jsonArray(Req r) {
		try { return new JSONArray(r.body); } catch (JSONException e) { throw new Fail(400, "Malformed request"); }
	}

	static String iso(long ms) {
		return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static String money(double v) {
		return String.format(Locale.US, "$%.2f", v);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Helper script injected into the Adobe join-accounts page (JoinAccountDialog calls AdobeJoin.*). */
	static final String ADOBE_JOIN_JS = """
			var AdobeJoin = {
			  parseVendorOptions: function (rowDelim, colDelim) {
			    var sel = document.querySelector('select'), rows = [];
			    if (sel) for (var i = 0; i < sel.options.length; i++) if (sel.options[i].value) rows.push(sel.options[i].value + colDelim + sel.options[i].text);
			    JoinAccountDialog.setVendorOptions(rows.join(rowDelim));
			  },
			  checkForErrors: function () {
			    var errs = document.querySelectorAll('.error, .errorMessage'), msgs = [];
			    for (var i = 0; i < errs.length; i++) msgs.push(errs[i].textContent.trim());
			    JoinAccountDialog.parseErrorMessage(msgs.join('\\n'));
			  },
			  submitForm: function (vendor, email, password) {
			    var f = document.forms[0]; if (!f) return;
			    if (f.elements.vendor) f.elements.vendor.value = vendor;
			    if (f.elements.username) f.elements.username.value = email;
			    if (f.elements.password) f.elements.password.value = password;
			    f.submit();
			  }
			};
			""";
}
