/*
 * Wraps the app's REST backend in one shared BrunoApi object. Each call builds a relative URL,
 * adds catalog filters, supported formats, pre-release days and country/currency parameters, then
 * sends it through one RestJsonConnectionAdapter and turns the JSON reply into model objects with
 * JsonHelper. Account calls such as create, sign in, refresh, change email or password and PIN
 * login all end in saveLocalAccount. That method sets the adapter's auth header and stores the
 * account JSON and credentials in preferences, so later requests use the same identity. The
 * current account, order items and coupons are cached in fields and backed by stored JSON, so the
 * local getters answer without a request. reset and deregister replace the singleton, and the new
 * instance starts with empty caches.
 */
package com.welbelor.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.activemodels.NetworkQueue;
import com.welbelor.aws.DataSuperset;
import com.welbelor.aws.SyncProvider;
import com.welbelor.core.Application;
import com.welbelor.core.BackgroundNetworkService;
import com.welbelor.core.CoverImageManager;
import com.welbelor.core.InAppBillingController;
import com.welbelor.db.JsonHelper;
import com.welbelor.db.RestJsonConnectionAdapter;
import com.welbelor.preference.AccountPref;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.ResponsePref;
import com.welbelor.util.Analytics;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.OptionList;
import com.welbelor.util.RestException;
import com.welbelor.util.SafeFileOutputStream;
import com.welbelor.util.Strings;
import com.welbelor.util.Theme;
import com.welbelor.util.Utils;

import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance and reset because the constructor is private. All
 * per-account caches below therefore live in the current singleton.
 */
public class BrunoApi {
	public static final String TAG = Application.TAG("BrunoApi");	
	private static final boolean DEBUG=false;
	/**
	 * Option key whose value is a ready-made query fragment. appendQuery adds that value as it is,
	 * with no "key=" in front of it.
	 */
	public static final String ENCODED_QUERY = "encodedQuery";
	public static final String MAX_PRICE = "max_price";
	public static final String MIN_PRICE = "min_price";
	public static final String MIN_LEXILE = "min_lexile";
	public static final String MAX_LEXILE = "max_lexile";	
	public static final String FORMATS = "formats";
	public static final String LANGUAGES = "languages";
	public static final String PRE_RELEASE_DAYS = "pre";

	/**
	 * The current singleton. getInstance creates it lazily, reset and deregister replace it, and
	 * both static methods are synchronized on the class.
	 */
	private static BrunoApi instance;

	public static int CONTENT_ACSM = 1;
	public static int CONTENT_RAW = 2;

	/**
	 * One adapter is shared by every request, so its auth header is the session identity.
	 * setAuthString, saveLocalAccount and signin set it, and deregister clears it.
	 */
	final RestJsonConnectionAdapter rest = new RestJsonConnectionAdapter();

	public synchronized static BrunoApi getInstance() {
		if (instance==null) {
			instance = new BrunoApi();
		}
		return instance;
	}
	
	/**
	 * Replaces the instance unconditionally and drops all cached accounts, order items and coupons
	 * held in fields. Callers that kept the old instance still see its fields.
	 */
	public synchronized static BrunoApi reset() {
		instance = new BrunoApi();
		return instance;
	}
	
	/**
	 * True when no account is stored locally or the stored account reports itself as anonymous. It
	 * goes through getCurrentAccount, so the first call may parse the saved account JSON.
	 */
	public static boolean isAnonymous() {
		return getInstance().getCurrentAccount()==null || getInstance().getCurrentAccount().isAnonymous();
	}
	
	private BrunoApi() {}

	/**
	 * Asks the server for a user-agent token only when none is stored yet. An empty reply stores
	 * nothing, so the next call asks again. A reply without "md64" raises
	 * IllegalArgumentException.
	 */
	public void registerUserAgent() throws ConnectException, RestException {
		String md64 = NetworkUtil.getMd64UserAgent();
		if (md64==null) {
			String json = rest.doPost("v1/user_agent.json", null, "{}");
			if (json!=null && json.length()>0) {
				try {
					JSONObject object = new JSONObject(json);
					md64 = object.getString("md64");
					NetworkUtil.setMd64UserAgent(md64);
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
	}
	
	/**
	 * Takes an already encoded auth string. It goes into the adapter and is also stored under
	 * AUTH_STRING, the same key saveLocalAccount writes.
	 */
	public void setAuthString(String base64encoded) {
		rest.setAuthHeader(base64encoded);
		PreferenceManager.getInstance().put(AccountPref.AUTH_STRING, base64encoded);
	}
	
	/**
	 * A null id falls back to the theme's root node id, and if that is also null the path segment
	 * becomes "root". For example, id 42 requests "v1/titles/lists/42.json" plus options, formats,
	 * site_urls=1, pre and country. An empty reply returns null.
	 */
	public Node getNode(Long nodeId, OptionList options)
			throws ConnectException, RestException {
		String nodeStr;
		if (nodeId==null) {
			nodeId = Theme.getInstance().rootNodeId();
		}
		nodeStr = (nodeId==null) ? "root" : nodeId.toString();
		// Options are added first, right after the base path, so the first of them gets the "?"
		// and every later parameter gets "&".
		StringBuilder url = urlWithOptions(String.format("v1/titles/lists/%s.json", nodeStr), options);
		appendQuery(url, BrunoApi.FORMATS, getSupportedFormats());
		appendQuery(url, "site_urls", "1");
		appendPreRelease(url);
		appendCountry(url);
		
		String json = rest.doGet(url.toString(), false, true);
		Node node = null;
		if (json!=null && json.length()>0) {
			node = JsonHelper.fromJson(Node.class, json);
		}
		return node;
	}

	/**
	 * Reads the day count from an integer resource and adds it as "pre". With a resource value of
	 * 30 the URL gains "pre=30".
	 */
	private void appendPreRelease(StringBuilder url) {
		int days = Application.getContext().getResources().getInteger(R.integer.pre_release_days);
		appendQuery(url, BrunoApi.PRE_RELEASE_DAYS, String.valueOf(days));
	}

	/**
	 * Starts a fresh builder from baseUrl and adds every option to it in iteration order.
	 */
	StringBuilder urlWithOptions(String baseUrl, OptionList options) {
		StringBuilder url = new StringBuilder(baseUrl);
		appendOptions(url, options);
		return url;
	}

	/**
	 * Each OptionList entry is a two-element array, key at index 0 and value at index 1. Null
	 * options leave the URL unchanged.
	 */
	void appendOptions(StringBuilder url, OptionList options) {
		if (options!=null) {
			Iterator<String[]> iter = options.iterator();
			while (iter.hasNext()) {
				String[] kv = iter.next();
				appendQuery(url, kv[0], kv[1]);
			}
		}
	}

	/**
	 * Picks the separator from the URL built so far: "&" once it contains "?" or "&", otherwise
	 * "?". Example: "v1/x.json" plus ("a","1") gives "v1/x.json?a=1", then ("b","2") gives
	 * "v1/x.json?a=1&b=2". Values are appended without URL encoding, so callers must pass them
	 * already encoded.
	 */
	void appendQuery(StringBuilder url, String option, String value) {
		if (url.indexOf("&")>-1 || url.indexOf("?")>-1) {
			url.append("&");
		} else {
			url.append("?");
		}
		if (ENCODED_QUERY.equals(option)) {
			url.append(value);
		} else {
			url.append(option).append("=").append(value);
		}
	}

	/**
	 * The page argument goes straight into "offset", so count 20 and page 40 produce
	 * "limit=20&offset=40". The format string already holds "?", so options follow with "&". Each
	 * parsed title gets the same OptionList as its filters, so later title screens can repeat the
	 * query with the same filters.
	 */
	public PagedTitle getListTitles(Object childNodeId, String thumbSize, int count, int page, OptionList options) throws ConnectException, RestException {
		
		String listId = childNodeId.toString();
		StringBuilder url = urlWithOptions(String.format(Locale.US, "v1/catalog/lists/%s/titles.json?thumbnails=%s&limit=%d&offset=%d", listId, thumbSize, count, page), options);
		appendQuery(url, BrunoApi.FORMATS, getSupportedFormats());
		appendPreRelease(url);
		appendCountry(url);
	
		String json = rest.doGet(url.toString(), false, true);
		PagedTitle pt = null;
		if (json!=null && json.length()>0) {
			pt = JsonHelper.fromJsonAsPaged(PagedTitle.class, json);
			if (pt!=null && pt.titles!=null) {
				for (Title t : pt.titles) {
					t.filters = options;		
				}
			}
		}
		return pt;
	}
	
	/**
	 * The thumbnail size gets an "x" suffix, so thumb 2 becomes "thumbnail=2x". Formats are part
	 * of the format string here rather than added with appendQuery.
	 */
	public Edition getEdition(Long editionId, int thumb)
			throws ConnectException, RestException {
		StringBuilder url = new StringBuilder(String.format(Locale.US, "v1/editions/%d.json?thumbnail=%dx&formats=%s", editionId, thumb, getSupportedFormats() ));
		appendPreRelease(url);
		appendCountry(url);
		String json = rest.doGet(url.toString(), false, true);
		Edition e = null;
		if (json!=null && json.length()>0) {
			e = JsonHelper.fromJson(Edition.class, json);
		}
		return e;
	}
	
	/**
	 * Same request as the overload above but without a thumbnail parameter.
	 */
	public Edition getEdition(Long editionId) throws ConnectException,
			RestException {
		StringBuilder url = new StringBuilder(String.format(Locale.US, "v1/editions/%d.json?formats=%s", editionId, getSupportedFormats()));
		appendPreRelease(url);
		appendCountry(url);
		String json = rest.doGet(url.toString(), false, true);
		Edition e = null;
		if (json!=null && json.length()>0) {
			e = JsonHelper.fromJson(Edition.class, json);
		}
		return e;
	}

	/**
	 * The supported-format list comes from a string resource and is sent as the "formats" value
	 * exactly as written there.
	 */
	private String getSupportedFormats() {
		return Application.getContext().getString(R.string.supported_formats);
	}

	/**
	 * The id is placed in the titles path, not an editions path. maxEditions fills more_in_series,
	 * maxTitles fills more_by_contributors, and annotations is always requested. Options come
	 * before formats, pre-release and country.
	 */
	public Edition getBestEdition(String editionId, String thumbSize, int maxEditions, int maxTitles, OptionList options)
			throws ConnectException, RestException {
		StringBuilder url = urlWithOptions(String.format(Locale.US, "v1/titles/%s/best_edition.json?thumbnail=%s&more_in_series=%d&more_by_contributors=%d&annotations=true", editionId, thumbSize, maxEditions, maxTitles), options);
		appendQuery(url, BrunoApi.FORMATS, getSupportedFormats());
		appendPreRelease(url);
		appendCountry(url);
		String json = rest.doGet(url.toString(), false, true);
		Edition e = null;
		if (json!=null && json.length()>0) {
			e = JsonHelper.fromJson(Edition.class, json);
		}
		return e;
	}

	public PagedTitle search(String query, String thumbSize, int count, int page, OptionList options)
			throws ConnectException, RestException {
		// Only the search text goes through Utils.encodeUrl. thumbSize, count and page are
		// formatted as they are.
		StringBuilder url = urlWithOptions(String.format(Locale.US, "v1/titles/search.json?q=%s&thumbnails=%s&limit=%d&offset=%d", Utils.encodeUrl(query), thumbSize, count, page), options);
		appendQuery(url, BrunoApi.FORMATS, getSupportedFormats());
		appendPreRelease(url);
		appendCountry(url);
		String json = rest.doGet(url.toString(), false, true);
		PagedTitle pt = null;
		if (json!=null && json.length()>0) {
			pt = JsonHelper.fromJsonAsPaged(PagedTitle.class, json);
		}
		return pt;
	}
	
	/**
	 * If the device already holds an anonymous account, its id goes out as mergeAccountId. The
	 * reply carries no password, so the request's password is copied in before saveLocalAccount
	 * builds the auth header from it. Order items and the sync provider are then refreshed. If the
	 * order-item refresh throws, the new account is already saved.
	 */
	public Account createAccount(Account account) throws ConnectException, RestException {
		Account localAcct = getCurrentAccount();
		if (localAcct!=null && localAcct.isAnonymous()) {
			account.mergeAccountId = localAcct.id;
		}
		
		String json = rest.doPost("v1/account.json", null, account.toJSON().toString());
		Account a = null;
		if (json!=null && json.length()>0) {
			a = JsonHelper.fromJson(Account.class, json);
			a.password = account.password;
			saveLocalAccount(json, a);
			refreshOrderItems(Utils.getThumbSize());
			resetSyncProviderInBackground();
		}

		return a;
	}
	
	/**
	 * The returned account's email also becomes its password. saveLocalAccount therefore builds
	 * the auth header from the email used as both user name and password.
	 */
	public Account createAnonymous(Account account) throws ConnectException, RestException {
		String json = rest.doPost("v1/account.json", null, account.toJSON().toString());
		Account a = null;
		if (json!=null && json.length()>0) {
			a = JsonHelper.fromJson(Account.class, json);
			a.password = a.email;
			saveLocalAccount(json, a);
			refreshOrderItems(Utils.getThumbSize());
			resetSyncProviderInBackground();
		}

		return a;
	}

	/**
	 * Every account flow ends here. The marker password selects access-key auth: the header uses
	 * the access key, the password digest is removed and USE_ACCESS_KEY is set. Any other password
	 * selects email auth with an MD5 digest stored. A null password, as in refreshAccount or
	 * repairAdobeId replies, leaves both the header and AUTH_STRING untouched. account.id must be
	 * non-null because it is unboxed.
	 */
	public void saveLocalAccount(String json, Account account) {
		if (account.password!=null) {
			if (account.password.equals(ACCESS_KEY_PASSWORD)) {
				rest.setAuthHeader(account.accessKey, ACCESS_KEY_PASSWORD);
				PreferenceManager.getInstance().remove(AccountPref.PASSWORD_DIGEST);
				PreferenceManager.getInstance().put(AccountPref.USE_ACCESS_KEY, true);
			} else {				
				rest.setAuthHeader(account.email, account.password);
				PreferenceManager.getInstance().put(AccountPref.PASSWORD_DIGEST, Strings.getMd5Hash(account.password));
				PreferenceManager.getInstance().remove(AccountPref.USE_ACCESS_KEY);
			}
			// Stores whatever header the adapter now holds, so AUTH_STRING matches the branch
			// taken above.
			PreferenceManager.getInstance().put(AccountPref.AUTH_STRING, rest.getAuthHeader());
		}
		PreferenceManager.getInstance().put(AccountPref.ACCOUNT_ID, account.id.longValue());		
		PreferenceManager.getInstance().put(ResponsePref.ACCOUNT, json);

		// Both caches are updated in place, so getAccountId and getCurrentAccount don't need to
		// read preferences again.
		_accountId = account.id;
		_currentAccount = account;

	}
	

	/**
	 * Marker password. saveLocalAccount compares against it to tell access-key sessions apart from
	 * email and password sessions.
	 */
	private static String ACCESS_KEY_PASSWORD = "ACCESS_KEY_PASSWORD_PLACEHOLDER";	
	
	/**
	 * Reads the flag that saveLocalAccount sets in its access-key branch and removes in its email
	 * branch.
	 */
	public static boolean isAccessKey() {
		return PreferenceManager.getInstance().getBoolean(AccountPref.USE_ACCESS_KEY, false);
	}
	
	/**
	 * Signs in with the access key as user name and the marker as password, so saveLocalAccount
	 * takes the access-key branch.
	 */
	public Account signinWithAccesskey(String accessKey) throws ConnectException, RestException {
		Account a = signin(accessKey, ACCESS_KEY_PASSWORD);
		return a;
	}
	
	/**
	 * The new credentials are set before the request because GET v1/account.json authenticates
	 * with them. Any known account id is sent as "prev", so id 17 gives "v1/account.json?prev=17".
	 * On RestException or ConnectException the previous header is restored before rethrowing.
	 * Other exceptions and an empty reply leave the new header in place.
	 */
	public Account signin(String username, String password) throws ConnectException, RestException {

		String prevAuthHeader = rest.getAuthHeader();
		try {
			rest.setAuthHeader(username, password);
			Long anonAccountId = getAccountId();	
			OptionList options = null;
			if (anonAccountId!=null) {
				options = new OptionList("prev", anonAccountId);
			}
			StringBuilder url = urlWithOptions("v1/account.json", options);
			String json = rest.doGet(url.toString());
			Account a = null;
			if (json!=null && json.length()>0) {
				a = JsonHelper.fromJson(Account.class, json);
				a.password = password;
				saveLocalAccount(json, a);
				Analytics.txEvent("Account", "Sign In", 1L);
				if (!a.isAnonymous()) {
					Analytics.setRegLevel("reg");
				}
				resetSyncProviderInBackground ();
			}
			return a;	
		} catch (RestException re) {
			rest.setAuthHeader(prevAuthHeader);
			throw re;
		} catch (ConnectException ce) {
			rest.setAuthHeader(prevAuthHeader);
			throw ce;
		}
	}

	/**
	 * Runs the sync-provider reset off the caller's thread and swallows every Throwable. A failed
	 * reset therefore never reaches the caller or the executor.
	 */
	private void resetSyncProviderInBackground () {
		Application.executeBackground(new Runnable () {
			public void run () {
				try {
					Application.resetSyncProvider();
				} catch (Throwable t) {
				}
			}
		});
	}
	
	public Account refreshAccount () throws ConnectException, RestException {
		return refreshAccount(false);
	}

	/**
	 * Sets the analytics registration level and, when present, the subscription level. With
	 * keepAutoItemCount, the cached account's autoItemCount replaces the fetched one, but only if
	 * the cached account has auto-load items. The fetched account has no password, so
	 * saveLocalAccount keeps the current auth header.
	 */
	public Account refreshAccount (boolean keepAutoItemCount) throws ConnectException, RestException {
		
		try {
			String json = rest.doGet("v1/account.json");
			Account a = null;
			if (json!=null && json.length()>0) {
				a = JsonHelper.fromJson(Account.class, json);
				if (a.isAnonymous()) {
					Analytics.setRegLevel("anon");
				} else {
					Analytics.setRegLevel("reg");
					if (a.subLevel != null) {
						Analytics.setSubLevel(a.subLevel);
					}
				}
				if (keepAutoItemCount) {
					if (_currentAccount!=null && _currentAccount.hasAutoLoadItems()) {
						a.autoItemCount = this._currentAccount.autoItemCount;
					}
				}
				saveLocalAccount(json, a);
			}
			return a;
		} catch (RestException re) {
			throw re;
		}
	}

	
	/**
	 * The PUT body carries only the new email. The password is taken as element 1 of the decoded
	 * AUTH_STRING, so the rebuilt header pairs the new email with the old password. It relies on
	 * AUTH_STRING having been stored by an earlier sign-in.
	 */
	public Account changeEmail(String newEmail) throws ConnectException, RestException {
		try {
			Account account = new Account();
			account.email = newEmail;
			String json = rest.doPut("v1/account.json", null, account.toJSON().toString());
			Account a = null;
			if (json!=null && json.length()>0) {
				a = JsonHelper.fromJson(Account.class, json);
				String password = PreferenceManager.getInstance().getString(AccountPref.AUTH_STRING, null);
				password = NetworkUtil.decodeAuthString(password)[1];
				a.password = password;
				saveLocalAccount(json, a);
			}
			return a;				
		} catch (RestException re) {
			throw re;
		}
		
	}

	/**
	 * The new password is copied into the reply before saving, so the header and the stored digest
	 * switch to it together.
	 */
	public Account changePassword (String newPassword) throws ConnectException, RestException {
		try {
			Account account = new Account();
			account.password = newPassword;
			String json = rest.doPut("v1/account.json", null, account.toJSON().toString());
			Account a = null;
			if (json!=null && json.length()>0) {
				a = JsonHelper.fromJson(Account.class, json);
				a.password = newPassword;
				saveLocalAccount(json, a);
			}
			return a;				
		} catch (RestException re) {
			throw re;
		}
	}


	private Account _currentAccount;
	/**
	 * Parses the account lazily from the stored ResponsePref.ACCOUNT JSON and keeps it in the
	 * field. It returns null when nothing was saved and never makes a request.
	 */
	public Account getCurrentAccount() {
		// check local data only
		
		if (_currentAccount==null) {
			String willDoJson = PreferenceManager.getInstance().getString(ResponsePref.ACCOUNT, null);
			if (willDoJson!=null) {
				_currentAccount = JsonHelper.fromJson(Account.class, willDoJson);
			}
		}
		return _currentAccount;
	}
	
	
	public boolean isLoggedIn() {
		// DO NOT ADD OTHER CRITERIA (like checking for anonymous account)
		// it could do more harm than good.
		// your code should do: isLoggedin && isAnonymous to check that
		return getCurrentAccount()!=null;
	}
	
	/**
	 * Passes when the adapter has a header, or when it has none but the cached account has an
	 * access key. Otherwise it throws AssertionError, which is an Error and not a checked
	 * exception. Whenever it returns, it returns true.
	 */
	public boolean assertAuthData() {
		if (rest.getAuthHeader()==null) {
			Account acct = getCurrentAccount();
			if (acct == null || acct.accessKey == null) {
				throw new AssertionError("Authentication data is required but headers/access_key are blank");
			}
		}
		return true;
	}

	/**
	 * The analytics event is sent before the header is cleared. App data, preferences other than
	 * the device key, the Adobe activation file and the content folder are then removed. reset
	 * runs last, so the next getInstance starts with empty caches.
	 */
	public void deregister() {
		Analytics.txEvent("Account", "Deregister", null);
		rest.setAuthHeader(null);
		Application.clearApplicationData();
		PreferenceManager.getInstance().clearAllExceptDeviceKey();
		AdobeApi adobe = AdobeApi.getInstance();
		adobe.getActivationFile().delete();
		clearContentData();		
		BrunoApi.reset();
	}

	private Long _accountId;
	/**
	 * Returns the cached id, or reads ACCOUNT_ID through getAll and converts it with toString and
	 * Long.valueOf, so a stored number or numeric string both work. The id is cached once found.
	 * With nothing stored it returns null.
	 */
	private Long _getAccountId() {
		if (_accountId!=null) {
			return _accountId;
		} else {
			PreferenceManager p = PreferenceManager.getInstance();
			Map<String, ?> ids = p.getAll(AccountPref.ACCOUNT_ID);
			if (ids!=null) {
				Object anonAccountId = ids.get(AccountPref.ACCOUNT_ID.getKey());
				if (anonAccountId!=null) {
					_accountId = Long.valueOf(anonAccountId.toString());
					return _accountId;
				}
			}
		}
		return null;
	} 
	

	public static Long getAccountId() {
		return getInstance()._getAccountId();
	}
	
	/**
	 * The reply's email, password and raw JSON are stored, so the Adobe credentials remain in
	 * preferences.
	 */
	public AdobeIdLink createAdobeIdLink(AdobeIdLink adobeIdLink)
			throws ConnectException, RestException {
		String json = rest.doPost("v1/account/adobe_id.json", null, adobeIdLink.toJSON().toString());
		AdobeIdLink a = null;
		if (json!=null && json.length()>0) {
			a = JsonHelper.fromJson(AdobeIdLink.class, json);
			PreferenceManager.getInstance().put(AccountPref.ADOBE_ID, a.email);
			PreferenceManager.getInstance().put(AccountPref.ADOBE_PASSWORD, a.password);
			PreferenceManager.getInstance().put(ResponsePref.ADOBE_ID_LINK, json);			
		}
		return a;
	}

	/**
	 * A stored EULA is returned whatever the id, so asking for a different id does not fetch
	 * again. Otherwise it fetches by id and falls back to the general EULA when the id is null or
	 * that request returned null. An empty but non-null reply skips the fallback and reaches the
	 * emptiness check, which throws AssertionError. A found EULA is stored for next time.
	 */
	public Eula getEula (Long endUserLicenseId) throws ConnectException, RestException {
		PreferenceManager p = PreferenceManager.getInstance();
		String json = p.getString(AccountPref.EULA_JSON, null);
		if (TextUtils.isEmpty(json)) {
			StringBuilder url = new StringBuilder();
			if (endUserLicenseId != null) {
				url.append("v1/account/eula/").append(endUserLicenseId).append(".json");
				json = rest.doGet(url.toString());
			}
			if (json == null) {
				json = rest.doGet("v1/account/eula.json");
			}
			if (TextUtils.isEmpty(json)) {
				throw new AssertionError("EULA not found for eulaId: " + endUserLicenseId);
			}
			p.put(AccountPref.EULA_JSON, json);
		}
		return JsonHelper.fromJson(Eula.class, json);
	}
	
	
	/**
	 * Starts as an immutable empty list, and getLocalOrderItems treats "empty" as "not loaded
	 * yet".
	 */
	private List<OrderItem> _currentOrderItems = Collections.emptyList();
	
	/**
	 * A non-empty reply is stored as raw JSON and parsed. Missing covers are then downloaded on
	 * the caller's thread, access-code copies are added, and the id index is cleared so
	 * getLocalOrderItem rebuilds it from the new list. An empty reply keeps the previous list.
	 */
	public List<OrderItem> refreshOrderItems(String thumbSize) throws ConnectException, RestException {
		String json = rest.doGet(String.format("v1/account/order_items.json?thumbnails=%s", thumbSize));
		
		if (json!=null && json.length()>0) {
			PreferenceManager.getInstance().put(ResponsePref.ORDER_ITEMS, json);
			_currentOrderItems = JsonHelper.fromJsonAsList(OrderItem.class, json);
			saveOrderImagesIfNeeded();
			copyGallupData();
			lastOrderItemById.clear();
		}
		
		return _currentOrderItems;
	}
	
	/**
	 * Parses the stored JSON whenever the list is empty, so an account with no order items
	 * re-reads preferences on every call. Gallup copies are added the same way refreshOrderItems
	 * adds them, so both paths give the same list shape.
	 */
	public List<OrderItem> getLocalOrderItems() {
		if (_currentOrderItems.isEmpty()) {
			String json = PreferenceManager.getInstance().getString(ResponsePref.ORDER_ITEMS, null);
			if (json != null) {
				_currentOrderItems = JsonHelper.fromJsonAsList(OrderItem.class, json);
				copyGallupData();
			}
		}
		return _currentOrderItems;
	}
	
	/**
	 * Downloads a cover only when its local file is missing and a thumbnail URL exists. I/O errors
	 * are swallowed, so one failed cover neither stops the others nor fails the refresh.
	 */
	private void saveOrderImagesIfNeeded () {
		for (int i = _currentOrderItems.size()-1; i>=0; i--) {
			OrderItem oi = _currentOrderItems.get(i);
			final File f = new File(oi.getLocalImagePath());
			if (!f.isFile() && oi.thumbnailUrl != null) {
				
				try {
					CoverImageManager.getInstance().saveImageFromNetwork(oi.thumbnailUrl, f);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Walks backwards so that inserting at i moves only the current item and those after it, which
	 * have already been visited. Example: [A, G, B] with G gallup gives [A, G', G, B], with the
	 * access-code copy in front of its source. The list must be mutable.
	 */
	private void copyGallupData () {
		for (int i = _currentOrderItems.size()-1; i>=0; i--) {
			OrderItem oi = _currentOrderItems.get(i);
			
			// special handling for any custom gallup orders
			if (oi.gallup != null) {
				OrderItem gallupCode = oi.copyAsAccessCode();
				_currentOrderItems.add(i, gallupCode);
			}
		}

	}

	
	/**
	 * Order-item lookup by id, rebuilt from getLocalOrderItems whenever it is empty. When two
	 * items share an id, the later one in the list wins.
	 */
	private final Map<Long, OrderItem> lastOrderItemById = new HashMap<Long, OrderItem>();
	public OrderItem getLocalOrderItem(Long orderItemId) {
		if (lastOrderItemById.isEmpty()) {
			for (OrderItem oi : getLocalOrderItems()) {
				lastOrderItemById.put(oi.id, oi);
			}
		}
		return lastOrderItemById.get(orderItemId);
	}

	/**
	 * Checks auth data before requesting. A null thumbSize adds no query, so id 5 with "200"
	 * requests "v1/account/order_items/5.json?thumbnail=200". The result does not touch the cached
	 * list or the index.
	 */
	public OrderItem getOrderItem(Long orderItemId, String thumbSize) throws ConnectException, RestException {
		assertAuthData();
		String thumb = "";
		if (thumbSize != null) {
			thumb = String.format(Locale.US, "?thumbnail=%s", thumbSize);
		}
		String json = rest.doGet(String.format(Locale.US, "v1/account/order_items/" + orderItemId + ".json" + thumb));
		OrderItem oi = null;
		if (json!=null && json.length()>0) {
			oi = JsonHelper.fromJson(OrderItem.class, json);
		}
		
		return oi;
	}
	
	
	/**
	 * Removes the item from the in-memory list by equals, rewrites the stored JSON without entries
	 * whose id matches, and only then sends the DELETE. A failing DELETE therefore still leaves
	 * the local removal in place.
	 */
	public void deleteOrderItem(OrderItem orderItem) throws ConnectException, RestException {
		List<OrderItem> orderItems = getLocalOrderItems();
		orderItems.remove(orderItem);
		
		String json = PreferenceManager.getInstance().getString(ResponsePref.ORDER_ITEMS, null);
		try {
			JSONArray jarr = new JSONArray(json);
			JSONArray deleted = new JSONArray("[]");
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject json1 = jarr.getJSONObject(i);
				if (json1.getLong("id") == orderItem.id) {
					continue;
				}
				deleted.put(json1);
			}
			PreferenceManager.getInstance().put(ResponsePref.ORDER_ITEMS, deleted.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		
		rest.doDelete(String.format("v1/account/order_items/%d.json", orderItem.id), null);
	}
	
	List<Bookmark> _currentBookmarks = new ArrayList<Bookmark>();
	
	/**
	 * Replaces the list with the parsed reply, or empties it when the reply is empty.
	 */
	public List<Bookmark> refreshBookmarks() throws ConnectException, RestException {
		String json = rest.doGet("v1/account/bookmarks.json");
		if (json!=null && json.length()>0) {
			_currentBookmarks = JsonHelper.fromJsonAsList(Bookmark.class, json);
		} else {
			_currentBookmarks.clear();
		}
		return _currentBookmarks;
	}
	
	/**
	 * Reads bookmarks from the sync provider's data set, not from _currentBookmarks. It keeps
	 * entries whose key starts with the prefix for this order item. The online flag picks which
	 * provider Application returns.
	 */
	public List<Bookmark> getLocalBookmarks(Long orderItemId) {
		List<Bookmark> matching = new ArrayList<Bookmark>();
		boolean online = NetworkUtil.isNetworkConnected(Application.getContext());
		SyncProvider sync = Application.getSyncProvider(online);
		DataSuperset superset = sync.getBookmarkDataSuperset();
		for (Map.Entry<String, String> entry : superset.entrySet()) {
			if (entry.getKey().startsWith(Bookmark.getDataSupersetPrefix(orderItemId))) {
				Bookmark bm = JsonHelper.fromJson(Bookmark.class, entry.getValue());
				matching.add(bm);
			}
		}
		return matching;
	}
	
	private List<Coupon> _currentCoupons = Collections.emptyList();
	
	/**
	 * Stores and caches the parsed coupons. An empty reply returns null and keeps the previous
	 * cache, unlike getCurrentCoupons, which returns a list.
	 */
	public List<Coupon> getCoupons()
			throws ConnectException, RestException {
		
		StringBuilder url = new StringBuilder(String.format("v1/catalog/coupons.json"));
		appendCountry(url);
		String json = rest.doGet(url.toString(), false, true);
		
		if (json!=null && json.length()>0) {
			PreferenceManager.getInstance().put(ResponsePref.COUPONS, json);
			_currentCoupons = JsonHelper.fromJsonAsList(Coupon.class, json);
			return _currentCoupons;
		}
		
		return null;
	}
	
	/**
	 * Parses stored coupon JSON only while the cache is empty. It returns the empty list when
	 * nothing was stored.
	 */
	public List<Coupon> getCurrentCoupons() {
		if (_currentCoupons.isEmpty()) {
			String json = PreferenceManager.getInstance().getString(ResponsePref.COUPONS, null);
			if (json != null) {
				_currentCoupons = JsonHelper.fromJsonAsList(Coupon.class, json);
			}
		}
		return _currentCoupons;
	}

	
	/**
	 * The v2 endpoint's reply is ignored. refreshAccount then reloads the account so its cached
	 * data includes the new payment method.
	 */
	public void createPaymentMethod(PaymentMethod paymentMethod)
			throws ConnectException, RestException {
		
		StringBuilder url = new StringBuilder(String.format("v2/account/payment_methods.json"));
		appendCountry(url);
		rest.doPost(url.toString(), null, paymentMethod.toJSON().toString());
		refreshAccount();

	}

	/**
	 * Returns true whenever both the DELETE and the account refresh complete without throwing.
	 */
	public boolean deletePaymentMethod(Long id)
			throws ConnectException, RestException {
		StringBuilder url = new StringBuilder(String.format(Locale.US, "v1/account/payment_methods/%d.json", id));
		appendCountry(url);
		rest.doDelete(url.toString(), null);
		refreshAccount();
		return true;
	}

	/**
	 * After a successful order the sale goes to analytics, then the account and order items are
	 * refreshed. An exception from those refreshes reaches the caller even though the order was
	 * already posted.
	 */
	public OrderItem purchase(OrderItem orderItem) throws ConnectException, RestException {
		StringBuilder url = new StringBuilder("v1/account/order_items.json");
		appendCountry(url);
		String json = rest.doPost(url.toString(), null, orderItem.toJSON().toString());
		OrderItem oi = null;
		if (json!=null && json.length()>0) {
			oi = JsonHelper.fromJson(OrderItem.class, json);
			Analytics.sendOrder(oi);
			refreshAccount();
			refreshOrderItems(Utils.getThumbSize());
		}
		return oi;
	}
	
	/**
	 * The store receipt's JSON string is posted as the body without changes. Follow-up steps match
	 * the order-item purchase.
	 */
	public OrderItem purchase(InAppBillingController.Receipt iabReceipt) throws ConnectException, RestException {
		StringBuilder url = new StringBuilder("v1/account/order_items.json");
		appendCountry(url);
		String json = rest.doPost(url.toString(), null, iabReceipt.toJSON());
		OrderItem oi = null;
		if (json!=null && json.length()>0) {
			oi = JsonHelper.fromJson(OrderItem.class, json);
			Analytics.sendOrder(oi);
			refreshAccount();
			refreshOrderItems(Utils.getThumbSize());
		}
		return oi;
	}
	
	/**
	 * The body is built by concatenation, so txnRef is placed between quotes exactly as given.
	 */
	public OrderItem purchase(InterswitchResponse response) throws ConnectException, RestException {
		StringBuilder url = new StringBuilder("v1/account/order_items.json");
		appendCountry(url);
		String body = "{\"interswitch_receipt\":\"" + response.txnRef + "\"}";
		String json = rest.doPost(url.toString(), null, body);
		OrderItem oi = null;
		if (json!=null && json.length()>0) {
			oi = JsonHelper.fromJson(OrderItem.class, json);
			Analytics.sendOrder(oi);
			refreshAccount();
			refreshOrderItems(Utils.getThumbSize());
		}
		return oi;		
	}
	
	/**
	 * onStart gets the entity's content length, which HttpEntity reports as negative when it is
	 * unknown. onProgress gets the running total of bytes written.
	 */
	public static interface ProgressListener {
		public void onStart(long dlSize);
		public void onProgress(long bytesRead);
	}
	
	/**
	 * Reads the Content-Type header before streaming and returns its value once the file is
	 * written.
	 */
	public String download(OrderItem orderItem, String localPath, final ProgressListener listener) 
		throws RestException, IOException {

		StringBuilder url = new StringBuilder(String.format("v1/account/order_items/download/%d", orderItem.id));
		appendCountry(url);
		HttpEntity e = rest.doGetAsEntity(url.toString(), null);
		Header h = e.getContentType();
		getContentWithProgress(localPath, listener, e);
		return h.getValue();
	}

	/**
	 * Copies in 8 KB chunks and reports progress at most once per 500 ms. The last bytes may
	 * arrive without a final onProgress call. Streams are closed and the entity consumed in
	 * finally with no-exception helpers, so a close failure cannot hide a read error.
	 */
	private void getContentWithProgress(String localPath, ProgressListener listener, HttpEntity e)
		throws IOException, FileNotFoundException {
		long totalBytes = e.getContentLength();
		long bytesRead = 0;
		// time of the last progress notification; notifications are throttled to one per 500 ms
		long start = 0;
		listener.onStart(totalBytes);
		SafeFileOutputStream os = null;
		InputStream is = e.getContent();
		try {
			int read;
			os = new SafeFileOutputStream(localPath);
			byte[] buffer = new byte[8192];
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
				bytesRead += read;
				// start begins at 0, so the first chunk always triggers a report. After that, a
				// report happens only once more than 500 ms have passed.
				if (start < (System.currentTimeMillis() - 500)) {
					start = System.currentTimeMillis();
					listener.onProgress(bytesRead);
				}
			}
		} finally {
			Utils.closeNoException(os);
			Utils.closeNoException(is);
			Utils.consumeNoException(e);
		}
	}

	
	/**
	 * Writes the whole entity in one writeTo call with no progress reports. The stream is flushed
	 * and closed, and the content consumed, even when writing fails.
	 */
	public String download(OrderItem orderItem, String localPath) 
		throws RestException, IOException {

		StringBuilder url = new StringBuilder(String.format("v1/account/order_items/download/%d", orderItem.id));
		appendCountry(url);	
		HttpEntity e = rest.doGetAsEntity(url.toString(), null);
		Header h = e.getContentType();
		FileOutputStream fos = new SafeFileOutputStream(localPath);
		try {
			e.writeTo(fos);
		} finally {
			fos.flush();
			fos.close();
			e.consumeContent();
		}
		return h.getValue();
	}
	
	/**
	 * Only the direct children are deleted before the folder itself. File.delete returns false for
	 * a non-empty subfolder and that result is not checked, and every Throwable is swallowed.
	 */
	public void clearContentData () {
        File file = new File(Application.PATH_TO_CONTENT);
        try {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    child.delete();
                }
                file.delete();
            }
 
        } catch (Throwable t) {
 
        }

	}
	
	/**
	 * -1 marks "never set". Otherwise the item is looked up in the local index, so it returns null
	 * if that order item is no longer in the local list.
	 */
	public OrderItem getLastReadBook() {
		PreferenceManager p = PreferenceManager.getInstance();
		Long id = p.getLong(AccountPref.LAST_READ_BOOK, -1L);
		if (id.equals(-1L))
			return null;
		else 
			return getLocalOrderItem(id);
	}
	
	/**
	 * Returns the preference store's result for the write. orderItemId must be non-null because it
	 * is unboxed.
	 */
	public boolean setLastReadBook(Long orderItemId) {
		PreferenceManager p = PreferenceManager.getInstance();
		boolean result;
		result = p.put(AccountPref.LAST_READ_BOOK, orderItemId.longValue());
		return result;
	}
	

	
	/**
	 * Deletes only the downloaded content file. The order item stays in the cached list and in
	 * stored JSON.
	 */
	public void archiveOrderItem(OrderItem orderItem) {
		final File f = new File(orderItem.getLocalPath());
		f.delete();
		getLastReadBook();
	}

	
	
	public Boolean emailAdobePassword(String emailAddress) {
		return true;
	}
	
	public ApkManifest getApkManifest()
			throws ConnectException, RestException {
		String json = rest.doGet("v1/catalog/apk_manifest.json", false);
		ApkManifest am = null;
		if (json!=null && json.length()>0) {
			am = JsonHelper.fromJson(ApkManifest.class, json);
		}
		return am;
	}
	
	/**
	 * The email is posted as a raw body, not wrapped in JSON.
	 */
	public void resetPassword(String email) throws ConnectException, RestException {
		rest.doPost("v1/account/reset_password", null, email);
	}
	
	public Feedback postFeedback(Feedback feedback) throws ConnectException, RestException {
		StringBuilder url = new StringBuilder("v1/account/feedback.json");
		appendCountry(url);
		String json = rest.doPost(url.toString(), null, feedback.toJSON().toString());
		Feedback fb = null;
		if (json!=null && json.length()>0) {
			fb = JsonHelper.fromJson(Feedback.class, json);
		}
		return fb;
	}
	
	/**
	 * Unlike the other catalog calls, it adds options and country but no formats or pre-release
	 * days.
	 */
	public PagedTitle getRecommended(String editionId, String thumbSize, OptionList options) throws ConnectException, RestException {
		StringBuilder url = urlWithOptions(String.format(Locale.US, "v1/titles/%s/recommended.json?thumbnails=%s", editionId, thumbSize), options);
		appendCountry(url);
		String json = rest.doGet(url.toString(), false, true);
		PagedTitle pt = null;
		if (json!=null && json.length()>0) {
			pt = JsonHelper.fromJsonAsPaged(PagedTitle.class, json);
		}
		return pt;
		
	}
	
	/**
	 * Walks results and their address_components and returns the first component whose types
	 * include "country", built from its short and long names. It returns null when no such
	 * component exists. Unparsable JSON is reported and replaced with US.
	 */
	public Country getGeocodeCountry (double lat, double lng) throws ConnectException, RestException {
		String json = NetworkUtil.get(Application.getHttpClient(), String.format("http://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true", lat, lng), null);
		Country c = null;
		// parse the json and extract the country's short and long names.
		try {
			JSONObject root = new JSONObject(json);
			JSONArray allResults = root.getJSONArray("results");
			for (int i = 0; i < allResults.length(); i++) {
				JSONObject allResult = allResults.getJSONObject(i);
				JSONArray components = allResult.getJSONArray("address_components");
				for (int j = 0; j < components.length(); j++) {
					JSONObject component = components.getJSONObject(j);
					List<String> componentTypes = JsonHelper.optStringArray(component, "types");
					for (String type : componentTypes) {
						if ("country".equals(type)) {
							c = new Country(component.getString("short_name"), component.getString("long_name"));
							return c;
						}
					}
				}
			}
		} catch (JSONException je) {
			Utils.sendAndLog("could not parse google response: " + json + ". returning US", je);
			c = new Country("US", "United States");
		}
		return c;
	}
	
	public void track(String invitationId, Long accountId) throws ConnectException, RestException {
		rest.doGet(String.format("v1/t/%s/%s", invitationId, accountId));
	}
	
	/**
	 * "c" is added only when the cached account has a country, while the currency parameter "cr"
	 * is added on every call.
	 */
	private void appendCountry(StringBuilder url) {
		Account a = getCurrentAccount();
		if (a!=null && a.country!=null) {
			appendQuery(url, "c", a.country);
		}
		appendQuery(url, "cr", Application.playStoreCurrency);
	}

	/**
	 * Reads the bundled price matrix asset with the platform default charset. Any failure, I/O or
	 * JSON, becomes IllegalArgumentException.
	 */
	public static JSONObject getLocalPriceTiers () {
		String filename = "play_price_matrix.json";
		try {
			InputStream is = Application.getContext().getAssets().open(filename);
			String priceMatrixJson = new String(Utils.toByteArray(is));
			JSONObject jobj = new JSONObject(priceMatrixJson);
			return jobj;
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot open " + filename, e);
		}
	}
	
	/**
	 * The offer id is optional. The answer is true when the server returns a non-empty JSON array
	 * and false for an empty reply.
	 */
	public boolean hasEnoughPinBalance(Long editionId, Long offerId) throws ConnectException, RestException {
		String url = "v1/account/pin_balances.json?edition_id=" + editionId;
		if (offerId != null) {
			url = url + "&offer_id=" + offerId; 
		}
		String json = rest.doGet(url, true);
		if (json!=null && json.length()>0) {
			try {
				JSONArray jarr;
				jarr = new JSONArray(json);
				return jarr.length() > 0;
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		} else {
			return false;
		}
	}

	/**
	 * The PIN is quoted with JSONObject.quote and the device UUID is added as device_key. The
	 * account from "account" gets the marker password, so saveLocalAccount sets up access-key
	 * auth. Order items are refreshed before the redeem part is read, so redeemed items are
	 * already in the library. It returns null when nothing was redeemed or the reply is empty.
	 */
	public RedeemResult loginAndRedeem(String pin) throws ConnectException, RestException {
		StringBuilder json = new StringBuilder("{\"pin_code\":" + JSONObject.quote(pin));
		json.append(",\"device_key\":\"").append(Application.getUUID()).append("\"");
		json.append("}");
		String resp = rest.doPost("v2/account/login_and_redeem.json", null, json.toString());
		// parse two items into this object
		if (resp!=null && resp.length()>0) {
			Analytics.txEvent("Account", "Log In Code", 1L);
			try {
				JSONObject jobj = new JSONObject(resp);
				Account account = new Account();
				JSONObject accountJson = jobj.getJSONObject("account");
				account.parse(accountJson);
				account.password = ACCESS_KEY_PASSWORD;
				saveLocalAccount(accountJson.toString(), account);
				
				// JSONObject for the redeem portion (if pins redeemed)
				final JSONObject retrieveJson = jobj.optJSONObject("redeem_result"); // if null, then no pins redeemed.
				refreshOrderItems(Utils.getThumbSize());				
				if (retrieveJson != null) {
					RedeemResult result = new RedeemResult();
					result.parse(retrieveJson); // Parse server response
					return result;
				}
			} catch (JSONException je) {
				throw new IllegalArgumentException(je);
			}
		}
		return null;
	}
	
	/**
	 * viewing_title_id is added as a bare JSON number only when given. An empty reply returns
	 * null.
	 */
	public RedeemResult redeemAnyPin (String pin, Long viewingTitleId) throws ConnectException, RestException {
		StringBuilder json = new StringBuilder("{\"pin_code\":" + JSONObject.quote(pin));
		if (viewingTitleId != null) {
			json.append(",\"viewing_title_id\": ").append(viewingTitleId);
		}
		json.append("}");
		
		String s = rest.doPost("v2/account/redeem_anything.json", null, json.toString());
		if (s!=null && s.length()>0) {
			return JsonHelper.fromJson(RedeemResult.class, s);
		}
		return null;
	}
	
	/**
	 * Every element of the reply is itself a JSON array, which PinBalance parses. An empty reply
	 * or empty array gives an immutable empty list.
	 */
	public List<PinBalance> pinSummary () throws ConnectException, RestException {
		String url = "v1/account/balance_summary.json";
		String json = rest.doGet(url, true);
		List<PinBalance> balanceList;
		if (json!=null && json.length()>0) {
			try {
				JSONArray jarr = new JSONArray(json);
				if (jarr.length() > 0) {
					balanceList = new ArrayList<PinBalance>();
					for (int i = 0; i < jarr.length(); i++) {
						JSONArray jitem = jarr.getJSONArray(i);
						PinBalance balance = new PinBalance();
						balance.parse(jitem);
						balanceList.add(balance);
					}
					return balanceList;
				}
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * The type is added to the URL without encoding. Each element is a JSON object, which PinTxn
	 * parses.
	 */
	public List<PinTxn> pinHistory (String balanceType) throws ConnectException, RestException {
		String url = "v1/account/balance_history.json?type=" + balanceType;
		String json = rest.doGet(url, true);
		List<PinTxn> balanceList;
		if (json!=null && json.length()>0) {
			try {
				JSONArray jarr = new JSONArray(json);
				if (jarr.length() > 0) {
					balanceList = new ArrayList<PinTxn>();
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject jitem = jarr.getJSONObject(i);
						PinTxn balance = new PinTxn();
						balance.parse(jitem);
						balanceList.add(balance);
					}
					return balanceList;
				}
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return Collections.emptyList();
	}
	
	public void sendGallupEmail(Gallup gallup) throws ConnectException, RestException {
		StringBuilder url = new StringBuilder("v1/account/send_gallup_access_code.json");
		appendCountry(url);
		rest.doPost(url.toString(), null, gallup.toJSON().toString());
	}
	
	
	/**
	 * The number is appended to the query without encoding.
	 */
	public Carrier getCarrier(String msisdn) throws ConnectException, RestException {
		String url = "v1/payvia/carrier.json?msisdn=" + msisdn;
		String json = rest.doGet(url, true);
		Carrier c = null;
		if (json!=null && json.length()>0) {
			c = JsonHelper.fromJson(Carrier.class, json);
		}
		return c;
	}
	
	/**
	 * Prefers the copy stored by updateCarrierPriceTiers, then the bundled asset. If the asset
	 * can't be read it reports the error and uses "[]".
	 */
	private String getLocalCarrierPriceTiers () {
		String json = PreferenceManager.getInstance().getString(ResponsePref.CARRIER_PRICE_TIERS, null);
		if (json==null) {
			try {
				InputStream is = Application.getContext().getAssets().open("carrier_price_tiers.json");
				byte bytes[] = Utils.toByteArray(is);
				json = new String(bytes);
			} catch (IOException e) {
				Utils.sendAndLog("could not read carrier_price_tiers.json. Returning empty list", e);
				json = "[]";
			}
		}
		return json;
	}
	
	/**
	 * Every Exception from the fetch is caught, so a failed update leaves the previously stored
	 * tiers in place and reaches no caller.
	 */
	public void updateCarrierPriceTiers () throws ConnectException, RestException, IOException {
		try {
			String carrierCode = Application.getContext().getString(R.string.bill_default_carrier_code);
			String json = rest.doGet("v1/payvia/price_tiers.json?carrier=" + carrierCode, false);
			PreferenceManager.getInstance().put(ResponsePref.CARRIER_PRICE_TIERS, json);
		} catch (Exception e) {
			getLocalCarrierPriceTiers(); // the returned value is not used
		}
	}
	
	public List<PriceTier> getCarrierPriceTiers() {
		String json = getLocalCarrierPriceTiers();
		return parseCarrierPriceTiers(json);
	}
	
	/**
	 * Each tier is an array of name, price and optional currency. ["A", 1.5] takes the default
	 * billing currency, while a third element overrides it. An empty string gives an immutable
	 * empty list, and malformed JSON throws IllegalArgumentException.
	 */
	private List<PriceTier> parseCarrierPriceTiers(String json) {
		List<PriceTier> priceTiers;
		if (json!=null && json.length()>0) {
			String defaultCurrencyCode = Application.getContext().getString(R.string.bill_default_currency);
			priceTiers = new ArrayList<PriceTier>();
			try {
				JSONArray jsonArray = new JSONArray(json);
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONArray jsonPriceTier = jsonArray.getJSONArray(i);
						PriceTier priceTier = new PriceTier();
						priceTier.name = jsonPriceTier.getString(0);
						priceTier.price = jsonPriceTier.getDouble(1);
						if (jsonPriceTier.length() > 2) {
							priceTier.currency = jsonPriceTier.getString(2);
						} else {
							priceTier.currency = defaultCurrencyCode;
						}
						priceTiers.add(priceTier);
					}
				}
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		} else {
			priceTiers = Collections.emptyList();
		}
		return priceTiers;
	}
	
	/**
	 * An empty reply gives an immutable empty list instead of null.
	 */
	public List<Mdn> getBillableMdns() throws ConnectException, RestException {
		String url = "v1/account/billable_mdns.json";
		String json = rest.doGet(url, true);
		List<Mdn> mdns;
		if (json!=null && json.length()>0) {
			mdns = JsonHelper.fromJsonAsList(Mdn.class, json);
		} else {
			mdns = Collections.emptyList();
		}
		return mdns;
	}
	
	/**
	 * The backend's "data" field is standard Base64 holding JSON with url, campaign_key,
	 * notification_url and basic. The detect URL is built with notification_url URL-encoded and
	 * called with a Basic header from "basic". Its JSON reply is returned after redirect_url is
	 * fetched. The redirect body is parsed only so a non-JSON body raises
	 * IllegalArgumentException. Each connection has 10-second connect and read timeouts.
	 */
	public JSONObject getDetectUrl() throws ConnectException, RestException, IOException {
		String url = "v1/payvia/detect.json";
		String json = rest.doGet(url, true);
		JSONObject jobj = null;
		if (json!=null && json.length()>0) {
			try {
				JSONObject jsonObjectTmp = new JSONObject(json);
				String data = JsonHelper.optString(jsonObjectTmp, "data");
				String jsonDataStr = new String (Base64.decode(data, 0));
				JSONObject jsonData = new JSONObject(jsonDataStr);
				URL detectUrl = null;
				String detectUrlStr = jsonData.getString("url") +
						"?campaign_key=" + jsonData.getString("campaign_key") +
						"&notification_url=" + URLEncoder.encode(jsonData.getString("notification_url"), "UTF-8");
				detectUrl = new URL(detectUrlStr);
				HttpURLConnection conn = (HttpURLConnection) detectUrl.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.addRequestProperty("Authorization", "Basic " + jsonData.getString("basic"));
				InputStream is = conn.getInputStream();
				String s = Strings.parseString(is, "UTF-8");
				conn.disconnect();
				jobj = new JSONObject(s);
				
				String redirectUrlStr = jobj.getString("redirect_url");
				Uri redirectUri = Uri.parse(redirectUrlStr);
				URL req = new URL(redirectUrlStr);
				HttpURLConnection redirectConn = (HttpURLConnection) req.openConnection();
				redirectConn.setConnectTimeout(10000);
				redirectConn.setReadTimeout(10000);
				is = redirectConn.getInputStream();
				String json2 = Strings.parseString(is, "UTF-8");
				redirectConn.disconnect();
				new JSONObject(json2);
				
			} catch (ConnectException ce) {
				throw ce;
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(e);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return jobj;
	}
	

	/**
	 * Returns the reply as a raw JSONObject, or null when it is empty.
	 */
	public JSONObject initiatePayviaPurchase(OrderItem input) throws ConnectException, RestException  {
		StringBuilder url = new StringBuilder("v1/payvia/initiate_purchase.json");
		appendCountry(url);
		String json = rest.doPost(url.toString(), null, input.toJSON().toString());
		if (json!=null && json.length()>0) {
				try {
					JSONObject jobj = new JSONObject(json);
					return jobj;
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
		}
		return null;
	}
	
	/**
	 * Posts the transaction id as "pid" and the SMS code as "pin". A non-empty reply triggers the
	 * same analytics and refreshes as the other purchase calls.
	 */
	public OrderItem finalizePayviaPurchase (String transID, String smsPin) throws ConnectException, RestException {
		StringBuilder url = new StringBuilder(String.format("v1/payvia/finalize_purchase.json"));
		appendCountry(url);
		JSONObject postData = new JSONObject();
		try {
			postData.put("pid", transID);
			postData.put("pin", smsPin);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		
		
		String json = rest.doPost(url.toString(), null, postData.toString());
		OrderItem oi = null;
		if (json!=null && json.length()>0) {
			oi = JsonHelper.fromJson(OrderItem.class, json);
			Analytics.sendOrder(oi);
			refreshAccount();
			refreshOrderItems(Utils.getThumbSize());			
		}
		return oi;		
	}
	
	/**
	 * Returns the reply body as plain text, or null when it is empty.
	 */
	public String getCarrierTermsAndPrivacy(String carrierCode) throws ConnectException, RestException {
		StringBuilder url = new StringBuilder("v1/payvia/terms_and_conditions?carrier="+carrierCode);
		appendCountry(url);
		String json = rest.doGet(url.toString(), false, true);
		if (json!=null && json.length()>0) {
			return json.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * Creates an audit record and returns the server's version, or null on an empty reply.
	 */
	public PurchaseAudit startPurchaseAudit(PurchaseAudit purchaseAudit) throws ConnectException, RestException {
		StringBuilder sb = new StringBuilder("v1/account/purchase_audits.json");
		appendCountry(sb);
		String json = rest.doPost(sb.toString(), null, purchaseAudit.toJSON().toString());
		PurchaseAudit pa = null;
		if (json!=null && json.length()>0) {
			pa = JsonHelper.fromJson(PurchaseAudit.class, json);
		}
		return pa;		
	}
	
	/**
	 * The audit id goes in the path, and the whole audit is sent with PUT.
	 */
	public PurchaseAudit updatePurchaseAudit(PurchaseAudit purchaseAudit) throws ConnectException, RestException {
		StringBuilder sbUrl = new StringBuilder("v1/account/purchase_audits/"+purchaseAudit.id+".json");
		appendCountry(sbUrl);
		String json = rest.doPut(sbUrl.toString(), null, purchaseAudit.toJSON().toString());
		PurchaseAudit pa = null;
		if (json!=null && json.length()>0) {
			pa = JsonHelper.fromJson(PurchaseAudit.class, json);
		}
		return pa;		
	}
	
	
	/**
	 * Same as the three-argument form, using the standard loading text from resources.
	 */
	public static void createAnonymousAccount(Context context, final Runnable onSuccess) {
		 createAnonymousAccount(context, context.getString(R.string.spinner_loading), onSuccess);
	}
	
	/**
	 * Acts only when no account is stored yet. Otherwise it does nothing and onSuccess is not run.
	 * The Spinner runs createAnonymous with a new device-key account, then calls onSuccess and
	 * swallows any exception it throws.
	 */
	public static void createAnonymousAccount(Context context, String message, final Runnable onSuccess) {
		Account a = BrunoApi.getInstance().getCurrentAccount();
		if (a==null) {
			new Spinner<Void, Void>(context, message) {
				protected Void run(Void... params) throws Exception {
					Account account = new Account();
					account.deviceKey = Application.getUUID();
					BrunoApi.getInstance().createAnonymous(account);
					return null;
					}
				protected void onSuccess(Void result) {
					try {
						if (onSuccess!=null) {
							onSuccess.run();
						}
					} catch (Exception e) {
					}
				}
			}.execute();
		}
	}

	/**
	 * The path has no "v1/" prefix. The dump is posted as the body without changes.
	 */
	public void postLogDump(Long feedbackId, String dump) throws ConnectException, RestException {
		rest.doPost("log_dump.json?feedback_id=" + feedbackId, null, dump);
	}
	
	/**
	 * Changes the cached account's newsletters right away without saving its JSON. It then queues
	 * a PUT of a one-element JSON array and starts the background push. The tag is placed between
	 * quotes as given.
	 */
	public void addNewsletter (String tag) {
		Account account = getCurrentAccount();
		if (account!=null) {
			account.addNewsletter(tag);
		}
		String newJSON = "[\"" + tag + "\"]";
		NetworkQueue.put("v1/account/newsletters.json", newJSON);
		BackgroundNetworkService.startPushing();
	}
	
	/**
	 * Mirrors addNewsletter, but queues a POST to the delete endpoint.
	 */
	public void deleteNewsletter(String tag) {
		Account account = getCurrentAccount();
		if (account!=null) {
			account.deleteNewsletter(tag);
		}
		String newJSON = "[\"" + tag + "\"]";
		NetworkQueue.post("v1/account/newsletters/delete.json", newJSON);
		BackgroundNetworkService.startPushing();
	}
	
	/**
	 * Returns the script text, or null when the reply is empty.
	 */
	public String getAdobeJoinJavascript () throws ConnectException, RestException {
		String json = rest.doGet("v1/account/adobe_join.js", true, false);
		if (json!=null && json.length()>0) {
			return json.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * Nothing is sent here. The record is queued and the background pusher sends it later.
	 */
	public void postAdobeJoinedUser(String uuid, String email, String vendor) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("uuid", uuid);
			jobj.put("email", email);
			jobj.put("vendor", vendor);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		
		// right now just queue it up
		NetworkQueue.put("v1/account/adobe_joins.json", jobj);
		BackgroundNetworkService.startPushing();
	}
	
	/**
	 * Posts an empty object and saves the returned account. The reply has no password, so the auth
	 * header is kept.
	 */
	public Account repairAdobeId () throws ConnectException, RestException {
		StringBuilder url = new StringBuilder("v1/account/repair_adobe_id.json");
		appendCountry(url);
		String json = rest.doPost(url.toString(), null, "{}");
		Account a = null;
		if (json!=null && json.length()>0) {
			a = JsonHelper.fromJson(Account.class, json);
			saveLocalAccount(json, a);
		}

		return a;
	}
	
	/**
	 * Saves the raw reply under COGNITO_JSON before returning the parsed object.
	 */
	public Cognito postCognito () throws ConnectException, RestException {
		StringBuilder url = new StringBuilder("v1/account/cognito.json");
		appendCountry(url);
		String json = rest.doPost(url.toString(), null, "{}");
		Cognito cog = null;
		if (json!=null && json.length()>0) {
			cog = JsonHelper.fromJson(Cognito.class, json);
			PreferenceManager p = PreferenceManager.getInstance();
			p.put(AccountPref.COGNITO_JSON, json);
		}
		return cog;
	}
	
	
	/*
	 * for printerrowjournal
	 */
	public RedirectData getPrintersRowJournal() throws RestException, ClientProtocolException, IOException {
		// The access key is added only when a cached account exists. A reply without cookies
		// returns null. Otherwise the location is fetched with those cookies using a new
		// DefaultHttpClient, and a Location header yields fresh data holding only the joined
		// location. Without that header the first data is returned unchanged.
		Account a = getCurrentAccount();
		String json;
		if (a != null) {
			json  = rest.doGet("tribune/prj_v2_android.json?access_key=" + a.accessKey, true, false);
		} else {
			json  = rest.doGet("tribune/prj_v2_android.json", true, false);
		}

		if (json!=null && json.length()>0) {
			RedirectData data = JsonHelper.fromJson(RedirectData.class, json);
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(data.location);
			if (data.cookies != null) {
				get.addHeader("Cookie", data.cookies);
			} else {
				return null;
			}
			HttpResponse resp = httpClient.execute(get);
			Header locationHeader = resp.getFirstHeader("Location");
			if (locationHeader != null) {
				String newLocation = locationHeader.getValue();
				RedirectData realData = new RedirectData();
				realData.location = joinUrlLocation(data.location, newLocation);
				return realData;
			} else {
				return data;
			}
		} else {
			return null;
		}

	}
	
	/**
	 * A child starting with "/" is joined to the parent's protocol and host. The parent's port,
	 * path and query are dropped. Any other child, relative or absolute, is returned unchanged.
	 */
	private String joinUrlLocation(String parent, String child) throws MalformedURLException {
		if (child.startsWith("/")) {
			URL url = new URL(parent);
			StringBuilder sb = new StringBuilder(url.getProtocol()).append("://").append(url.getHost()).append(child);
			return sb.toString();
		} else {
			return child;
		}
	}
	
}
