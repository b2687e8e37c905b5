/*
 * Static helpers that build Apache HttpClient instances and send GET, POST, PUT and DELETE
 * requests through one shared pipeline. Each of these request methods calls execute, which refuses
 * to start without a network or behind a captive portal, adds the standard headers, sends the
 * request with retries on SSL and timeout errors, and turns non-2xx responses into RestException
 * or ConnectException. The String-returning variants read the body as UTF-8 and release the
 * entity, while the AsEntity variants and delete hand the open entity to the caller. Cached
 * user-agent strings, the last request exception, the last network check, and the X-Apk header and
 * server date from successful "user_agent" calls live in static fields.
 */
package com.welbelor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.db.JsonHelper;
import com.welbelor.model.BrunoApi;

import android.util.Base64;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {
	public static final String TAG = Application.TAG("NetworkUtil");
	
	/**
	 * Number of attempts each public request method allows, counting the first one, so a request
	 * that keeps failing with retryable errors is sent at most three times.
	 */
	private static final int MAX_RETRIES = 3;
	private static final boolean DEBUG = false;
	private static final String DATE_HEADER = "Date";
	private static final String X_APK_HEADER = "X-Apk";
	
	/**
	 * Used with matches(), so the whole message must fit; any message containing "ssl" in any
	 * case, such as "SSL handshake aborted", qualifies for a retry.
	 */
	private static final Pattern SSL_RETRY_ERROR_PATTERN = Pattern.compile(".*ssl.*", Pattern.CASE_INSENSITIVE);
	
	/**
	 * When set, this value is returned by both getUserAgent and getSecureUserAgent, bypassing the
	 * two cached strings below.
	 */
	private static String MD64_USER_AGENT;
	private static String USER_AGENT;
	private static String SECURE_USER_AGENT;
	private static String lastXApkHeader;
	
	/**
	 * Holds the most recent exception caught in executeRequest, even when a later retry succeeded,
	 * so it may describe a failure older than the last call.
	 */
	static Exception lastException;
	static AtomicInteger runningCount = new AtomicInteger();
	
	/**
	 * Time in milliseconds of the last real ConnectivityManager query and its answer, used by
	 * isNetworkConnected as a one-second cache.
	 */
	static long lastNetworkCheck = 0l;
	static boolean lastNetworkResponse = false;
	
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
	
	/**
	 * Stays null until a successful "user_agent" response carries a Date header that parses; a
	 * later unparseable header leaves the previous value in place.
	 */
	private static Date lastServerDate = null;

	public static HttpClient newAndroidHttpClient(int maxConnections, SocketFactory sslSocketFactory) {
		HttpParams params = new BasicHttpParams();

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(params, 120 * 1000);

		// Socket buffers of 8 KB for reading and writing.
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Don't handle redirects -- return them to the caller.
		HttpClientParams.setRedirecting(params, false);

		// Sets the client-wide default agent; prepareHeaders also adds a User-Agent header on each
		// request, choosing the secure variant for https URIs.
		HttpProtocolParams.setUserAgent(params, getUserAgent()); 
		
		// Register standard protocols.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", 
				sslSocketFactory
				, 443));

		// The per-route limit and the total limit are the same number, so one host may use the
		// whole pool; with maxConnections of 1, requests from other threads wait for the single
		// pooled connection.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConnections));
		ConnManagerParams.setMaxTotalConnections(params, maxConnections);
		
		final ClientConnectionManager manager;
		
		manager = new ThreadSafeClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(manager, params);
	}
	
	public static HttpClient newAndroidHttpClient(int maxConnections) {
		return newAndroidHttpClient(maxConnections, SSLSocketFactory.getSocketFactory());
	}
	
	/**
	 * Builds a one-connection client with the same default SSL socket factory that the
	 * one-argument overload uses.
	 */
	public static HttpClient newTrustAllHttpClient() {
		return newAndroidHttpClient(1, SSLSocketFactory.getSocketFactory());
	}
	
	/**
	 * Returns the open entity; the caller must read and consume it to release the pooled
	 * connection.
	 */
	public static HttpEntity getAsEntity(HttpClient conn, String uri, Map<String, String> headers) throws ConnectException, RestException {
		HttpGet request = new HttpGet(uri);
		return execute(conn, request, headers, MAX_RETRIES);
	}
	
	public static String get(HttpClient conn, String uri, Map<String, String> headers) throws ConnectException, RestException {
		HttpEntity entity = null;
		
		try {
			entity = getAsEntity(conn, uri, headers);
			// The body is read as UTF-8 before the finally block consumes the entity;
			// RestException from a non-2xx status is thrown before any entity exists and passes
			// through unchanged.
			return Strings.parseString(entity.getContent(), "utf-8");
		} catch (ConnectException e) {
			throw e;
		} catch (IllegalStateException e) {
			// Stream failures while reading a 2xx body are unchecked here, unlike connection
			// failures, which stay ConnectException.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			Utils.consumeNoException(entity);
		}
	}
	
	public static String post(HttpClient conn, String uri, Map<String, String> headers, String data) throws ConnectException, RestException {
		HttpEntity entity = null;
		try {
			entity = postAsEntity(conn, uri, headers, data);
			return Strings.parseString(entity.getContent(), "utf-8");
		} catch (ConnectException e) {
			throw e;
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			Utils.consumeNoException(entity);
		}
	}
	
	/**
	 * The request body is wrapped by createEntity, so the data string is written as UTF-8 when the
	 * request is sent.
	 */
	public static HttpEntity postAsEntity(HttpClient conn, String uri, Map<String, String> headers, String data) throws ConnectException, RestException {
		HttpPost request = new HttpPost(uri);
		request.setEntity(createEntity(data));
		return execute(conn, request, headers, MAX_RETRIES);
	}
	
	public static HttpEntity putAsEntity(HttpClient conn, String uri, Map<String, String> headers, String data) throws ConnectException, RestException {
		HttpPut request = new HttpPut(uri);
		request.setEntity(createEntity(data));
		return execute(conn, request, headers, MAX_RETRIES);
	}
	
	public static String put(HttpClient conn, String uri, Map<String, String> headers, String data) throws ConnectException, RestException {
		HttpEntity entity = null;
		
		try {
			entity = putAsEntity(conn, uri, headers, data);
			return Strings.parseString(entity.getContent(), "utf-8");
		} catch (ConnectException e) {
			throw e;
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			Utils.consumeNoException(entity);
		}
	}
	
	/**
	 * Unlike get, post and put, this returns the raw entity, so the caller is responsible for
	 * consuming it.
	 */
	public static HttpEntity delete(HttpClient conn, String uri, Map<String, String> headers) throws ConnectException, RestException {
		HttpDelete request = new HttpDelete(uri);
		return execute(conn, request, headers, MAX_RETRIES);
	}
	
	public static Exception getLastException() {
		return lastException;
	}
	
	/**
	 * The checks run in a fixed order: network presence, captive portal, retry budget, then
	 * headers, send and response handling. A failure in the first three stages throws
	 * ConnectException before anything is sent.
	 */
	public static HttpEntity execute(HttpClient conn, HttpRequestBase request, Map<String, String> headers, int maxRetries) throws ConnectException, RestException {
		 //If the user isn't connected, don't even bother
		 if (!isNetworkConnected(Application.getContext())) {
		 	throw new ConnectException( "No network connection detected.");
		 }

		//If the user is behind a captive portal, don't even try
		if (CaptivePortalChecker.getInstance().isCaptivePortal()) {
		 	throw new ConnectException("Captive portal detected!!!");
		}
		
		if (maxRetries <= 0)
			throw new ConnectException("maximum retries exceeded");
		
		prepareHeaders(request, headers);
		
		// Returns only once a response object exists; retryable failures are retried inside, and
		// all others surface as ConnectException.
		HttpResponse response = executeRequest(conn, request, maxRetries);
		
		// The X-PF-GA header is handed to Analytics for every response, before the status is
		// checked, so error responses are processed too.
		Analytics.processHeaders(response.getFirstHeader("X-PF-GA"));	
		
		processResponse(request, response);
		HttpEntity entity = response.getEntity();
		
		return entity;
	}

	/**
	 * Check the response status, pull any interesting information from a successful response
	 * and turn failures into exceptions.
	 */
	private static void processResponse(HttpRequestBase request, HttpResponse response) throws RestException, ConnectException, UnexpectedContent {
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		
		if (statusCode >= 200 && statusCode <= 299) {
			// Only successful responses to URIs containing "user_agent" update the stored X-Apk
			// header and server date.
			if(request.getURI().toASCIIString().contains("user_agent")) {
				setLastXApkHeader(response);
				parseDate(response);
			}
			return;
		}
		
		HttpEntity responseEntity = response.getEntity();
		// For a 500 the body is discarded and replaced by a localized message, so callers never
		// see the server's own error text.
		if (statusCode == 500) {
			Utils.consumeNoException(responseEntity);
			throw new RestException(statusCode, Application.getContext().getString(R.string.status_code_500));
		}
		
		// Only 301 and 302 are treated as network problems; because the client does not follow
		// redirects, other 3xx codes fall through to the body handling below.
		if (statusCode >= 301 && statusCode <= 302) {
			Utils.consumeNoException(responseEntity);
			throw new ConnectException(Application.getContext().getString(R.string.network_problem));
		}
		
		Header contentType = response.getLastHeader("Content-Type");
		
		// A ".json" URI answered with a declared non-JSON Content-Type, for example text/html from
		// a proxy page, becomes UnexpectedContent. A missing Content-Type header skips this check.
		if (request.getURI().toString().contains(".json") && 
        	contentType != null &&
        	contentType.getValue() != null && 
        	!contentType.getValue().contains("json")) {
			
			Utils.consumeNoException(responseEntity);
			throw new UnexpectedContent("Unexpected JSON, but received " + contentType.getValue());
			
		}
		
		String body;
		try {
			// Any failure while reading the error body is reported as a ConnectException carrying
			// the original message.
			body = Strings.parseString(responseEntity.getContent(), "utf-8");
		} catch (Exception e) {
			throw new ConnectException(e.getMessage());
		} finally {
			Utils.consumeNoException(responseEntity);
		}
		
		// Example: a 422 whose body is {"errors":"bad token"} yields RestException with body "bad
		// token" and the message "bad token  [422]". A body with no "errors" value, or one that is
		// not valid JSON, is kept whole.
		if (body.startsWith("{") && body.endsWith("}")) {
			JSONObject json;
			try {
				json = new JSONObject(body);
				String errors = JsonHelper.optString(json, "errors");

				if (errors != null) {
					body = errors; // strip off any wrapper
				}
			} catch (JSONException e) {
				// not valid JSON, keep the raw body
			}
		}
		
		throw new RestException(statusCode, body);
	}

	/**
	 * Each failed attempt sleeps 250 ms and recurses with one fewer retry. With maxRetries 3,
	 * three straight SSLExceptions lead to a fourth call with 0, which throws "maximum retries
	 * exceeded".
	 */
	private static HttpResponse executeRequest(HttpClient conn, HttpRequestBase request, int maxRetries) throws ConnectException {
		if (maxRetries <= 0)
			throw new ConnectException("maximum retries exceeded");
		
		HttpResponse response = null;

		try {
			response = conn.execute(request);
		}
		
		/* got an SSL exception. Try again.*/
		catch (SSLException e) {
			lastException = e;
			Utils.sleep(250);
			response = executeRequest(conn, request, maxRetries - 1);
		}
		catch (InterruptedIOException e1) {
			lastException = e1;
			// interrupted or timed out, try again after a short pause. Also use up a retry
			Utils.sleep(250);
			response = executeRequest(conn, request, maxRetries - 1);
		}
		catch (Exception e2) {
			lastException = e2;
			// some other error. look for "ssl" in its message so we can retry
			String exceptionMessage = e2.getMessage();
			// Non-SSL, non-timeout failures such as an unknown host fail at once unless their
			// message matches the ssl pattern; a null message never retries.
			if (exceptionMessage == null || !SSL_RETRY_ERROR_PATTERN.matcher(exceptionMessage).matches()) {
				throw new ConnectException(e2.getMessage());
			} else {
				Utils.sleep(250);

				response = executeRequest(conn, request, maxRetries - 1);
			}
		}
		return response;
	}
	
	private static void prepareHeaders(HttpRequestBase request, Map<String, String> headers) {
		// The scheme is read before the headers are added, so the choice of agent depends only on
		// the request URI.
		boolean secured = "https".equals(request.getURI().getScheme());
		
		if (headers != null) {
			// Caller headers are added first; addHeader appends rather than replaces, so a
			// caller-supplied User-Agent or Connection header ends up alongside the ones added
			// below.
			for (Map.Entry<String, String> pair : headers.entrySet()) {
				request.addHeader(pair.getKey(), pair.getValue());
			}
		}
		
		request.addHeader("User-Agent", secured ? getSecureUserAgent() : getUserAgent());
		request.addHeader("Keep-Alive", "300");
		request.addHeader("Connection", "keep-alive");
		
		// The account header is sent only while an account id is known, for example after sign-in.
		if (BrunoApi.getAccountId() != null)
			request.addHeader("PF_ACCT", BrunoApi.getAccountId().toString());
	}

	/**
	 * The format is not set to lenient; a value such as "Tue, 15 Nov 1994 08:12:31 GMT" parses,
	 * and any ParseException is swallowed so the request still succeeds.
	 */
	private static void parseDate(HttpResponse response) {
		Header lastHeader = response.getLastHeader(DATE_HEADER);
		Date mDate;
		if (lastHeader != null) {
			String strDate = lastHeader.getValue();
			try {
				mDate = SERVER_DATE_FORMAT.parse(strDate);
				lastServerDate = mDate;
			} catch (ParseException e) {}
		}
	}

	/**
	 * The entity is produced on demand by Utf8ContentProducer when the client writes the request.
	 */
	private static HttpEntity createEntity(String postBody) {
		return new EntityTemplate(new Utf8ContentProducer(postBody));
	}
	
	/**
	 * The answer is cached for 1 s after ConnectivityManager was last asked. A null context always
	 * yields false.
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean isConnected = false;

		if (context != null) {
			// Example: with the last check at 5000 ms and the current time at 5600 ms, 5000 >
			// 4600, so the cached answer is returned without asking the system.
			if (lastNetworkCheck > (System.currentTimeMillis() - 1000l)) {
				isConnected = lastNetworkResponse;
			} else {
				lastNetworkCheck = System.currentTimeMillis();
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				isConnected = networkInfo != null && networkInfo.isAvailable();
				lastNetworkResponse = isConnected;
				isConnected = lastNetworkResponse;
			}
		}

		return isConnected;
	}
	
	public static String encodeAuthString(String username, String password) {
		// NO_WRAP keeps the encoded value on one line, as an HTTP header needs; the bytes come
		// from the platform default charset.
		return Base64.encodeToString((username+":"+password).getBytes(), Base64.NO_WRAP);
	}
	
	public static String[] decodeAuthString(String authString) {
		// The split on every colon means a password that contains ":" comes back in several
		// pieces, and split drops trailing empty strings, so "user:" decodes to a one-element
		// array.
		return new String(Base64.decode(authString, Base64.NO_WRAP)).split(":");
	}
	
	public static String getUserAgent() {
		// An md64 agent, once set, overrides the computed one for every later request.
		if (MD64_USER_AGENT != null) { return MD64_USER_AGENT; }
		// The string is built once and cached. If the package lookup throws NameNotFoundException,
		// USER_AGENT stays null, so the lookup is tried again on the next call.
		if (USER_AGENT == null) {
			PackageManager pm = Application.getContext().getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(Application.getContext().getPackageName(), 0);
				USER_AGENT = "packageName/"+pi.packageName;
				USER_AGENT += " versionName/"+pi.versionName+"b"+pi.versionCode;
	
				USER_AGENT += " B.RELEASE/"+android.os.Build.VERSION.RELEASE;
				
				StringBuilder sb = new StringBuilder();
				Build build = new Build();
				
				Class<?> bldCls = Build.class;
				// getFields lists the public fields of Build, and fld.get(build) reads the static
				// ones as well; each becomes " B.NAME/value" with its trimmed, URL-encoded value.
				Field[] bldFields = bldCls.getFields();
	
				for(Field fld : bldFields) {
					String name;
					Object value;
					name = fld.getName();
					try {
						// A field whose value is null throws here and is skipped, so the agent
						// simply lacks that entry.
						value = fld.get(build).toString().trim();
						value = Utils.encodeUrl(value.toString());
						sb.append(" B.").append(name).append("/").append(value);
					} catch (Exception e) {
						// skip fields that can't be read
					}
				}
	
				USER_AGENT += sb.toString();
			} catch (PackageManager.NameNotFoundException e) {
				Utils.sendAndLog("ignoring NameNotFoundException", e);
				
			}
		}
		return USER_AGENT;
	}

	public static String getSecureUserAgent() {
		// The md64 override takes precedence here too, so https requests carry the same agent as
		// http ones once it is set.
		if (MD64_USER_AGENT != null) { return MD64_USER_AGENT; }
		
		if (SECURE_USER_AGENT == null) {
			String basic = getUserAgent();
			
			TelephonyManager telMgr = (TelephonyManager) Application.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// The phone number is appended as MDN only when the TelephonyManager returns one; the
			// WMAC entry with the app UUID is always present.
			String devId = telMgr.getLine1Number();
			StringBuilder sb = new StringBuilder();
			
			sb.append(" WMAC/").append(Application.getUUID());
			
			if (devId != null) {
				sb.append(" MDN/").append(devId);
			}
			
			// Cached after the first build, so later changes to the line number or UUID are not
			// picked up.
			SECURE_USER_AGENT = basic + sb.toString();
		}
		
		return SECURE_USER_AGENT;
	}
	
	public static void setMd64UserAgent(String maximumDecked) {
		String agent = maximumDecked;
		// Example: setMd64UserAgent("abc") makes both agent getters return "md64/abc".
		MD64_USER_AGENT = "md64/"+agent;
	}
	
	public static String getMd64UserAgent() {
		return MD64_USER_AGENT;
	}

	/**
	 * Get the last X-APK header.
	 * @return the last X-APK, NULL if none retrieved
	 */
	public static String getLastXApkHeader() {
		return lastXApkHeader;
	}

	private static void setLastXApkHeader(HttpResponse response) {
		Header lastHeader = response.getLastHeader(X_APK_HEADER);
		if (lastHeader != null) {
			// An absent header leaves the previously stored value untouched rather than clearing
			// it.
			lastXApkHeader = lastHeader.getValue();
		}
	}
	
	public static Date getLastServerDate() {
		return lastServerDate;
	}
	/**
	 * Extends ConnectException, so callers that catch ConnectException also receive content-type
	 * mismatches from processResponse.
	 */
	public static class UnexpectedContent extends ConnectException {

		/** unique identifier for serialization **/
		private static final long serialVersionUID = 20131022L;
		
		public UnexpectedContent(String message) {
			super(message);
		}
	}
}
