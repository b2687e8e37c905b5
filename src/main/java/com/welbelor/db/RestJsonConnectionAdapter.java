/*
 * Sends requests to the configured REST server through NetworkUtil. URLs are built from a base
 * address that is read once from preferences, and headers carry basic auth plus a JSON content
 * type. Text GETs can be served from a disk cache keyed by the full URL, and successful network
 * responses are saved back to that cache. Entity GETs, POST, PUT and DELETE always use the secure
 * base and the network, and can carry extra headers serialized as JSON into a single header. The
 * auth string is held in memory and loaded lazily from preferences; clearing it also removes the
 * stored copy.
 */
package com.welbelor.db;

import com.welbelor.core.Application;
import com.welbelor.preference.AccountPref;
import com.welbelor.preference.AppPref;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.util.DiskCache;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.RestException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.json.JSONObject;

public class RestJsonConnectionAdapter {

    private static final String TAG = NetworkUtil.TAG;

    private static final boolean DEBUG = false;

    private static final String CONTENT_TYPE = "Content-Type";

    static final String AUTH_HEADER_KEY = "Authorization";

    /**
     * Format for the Authorization value, where %s takes the already encoded credentials; for
     * example, encoded "abc" gives "basic abc".
     */
    static final String AUTH_HEADER_VALUE = "basic %s";

    private static final String REST_PATH = "";

    /** Header carrying the extra headers as a JSON string */
    static final String PF_HEADERS = "PF_HEADERS";

    static final String FILTER = "filter";

    /**
     * When true, doGet reads the disk cache before the network even while connected; it is toggled
     * by useDiskCache.
     */
    boolean mUseDiskCache = false;

    /**
     * Encodes email and password through NetworkUtil, then stores the result like the other
     * overload.
     */
    public void setAuthHeader(String email, String password) {
        setAuthHeader(NetworkUtil.encodeAuthString(email, password));
    }

    /**
     * Setting null also deletes the persisted auth string, so getAuthHeader cannot reload it and
     * secure requests go out without Authorization.
     */
    public void setAuthHeader(String base64encoded) {
        authHeader = base64encoded;
        if (authHeader == null) {
            PreferenceManager.getInstance().remove(AccountPref.AUTH_STRING);
        }
    }

    /**
     * Returns the basic auth header, loading it from the preferences if not
     * yet set
     */
    public String getAuthHeader() {
        // Preferences are consulted only while the in-memory value is null, so a value set through
        // setAuthHeader stays until it is replaced.
        if (authHeader == null) {
            authHeader = PreferenceManager.getInstance()
                    .getString(AccountPref.AUTH_STRING, null);
        }
        return authHeader;
    }

    String baseSecureUrl, baseInsecureUrl;

    String authHeader;

    HttpClient conn;

    DiskCache<String> diskCache;

    public RestJsonConnectionAdapter() {
        super();
        // The base URL is fixed at construction, so later changes to the remote-server preference
        // need a new adapter.
        baseSecureUrl = REST_PATH
                + PreferenceManager.getInstance().getString(AppPref.REMOTE_SERVER,
                        Application.DEFAULT_REMOTE_SERVER);
        baseInsecureUrl = baseSecureUrl.replace("https://", "http://");
        conn = Application.getHttpClient();
        diskCache = new DiskCache<String>("832ed6b8553353a4a00609f17590e2bb");
    }

    /**
     * Builds a fresh mutable map for each request, so setPfHeader can add or override entries
     * without affecting other requests.
     */
    Map<String, String> getBaseHeader(boolean isSecure) {
        Map<String, String> result = new HashMap<String, String>();

        // Credentials are attached only to secure requests, which keeps them off the plain-HTTP
        // base.
        if (getAuthHeader() != null && isSecure) {
            result.put(AUTH_HEADER_KEY, String.format(AUTH_HEADER_VALUE, getAuthHeader()));
        }

        // Default content type, which setPfHeader may replace.
        result.put(CONTENT_TYPE, "text/json");

        return result;
    }

    Map<String, String> getBaseHeader() {
        return getBaseHeader(true);
    }

    public String doGet(String path) throws ConnectException, RestException {

        return doGet(path, true);
    }

    public String doGet(String path, boolean isSecure) throws ConnectException, RestException {
        return doGet(path, isSecure, false);
    }

    public String doGet(String path, boolean isSecure, boolean useMemCache) throws ConnectException,
            RestException {

        // For example, path "items/5" with isSecure true yields the secure base followed by
        // "/items/5"; this exact string is also the disk-cache key.
        String url = (isSecure ? baseSecureUrl : baseInsecureUrl) + "/" + path;

        String body = null;
        // The cache is tried first when it is forced or when the device reports no connection; an
        // IOException on read is ignored and treated as a miss.
        if (mUseDiskCache || !NetworkUtil.isNetworkConnected(Application.getContext())) {
            try {
                body = diskCache.get(url);
            } catch (IOException e) {
            }
        }
        // On a cache miss the network is still attempted, even when the device reports being
        // offline.
        if (body == null) {
            try {
                body = NetworkUtil.get(conn, url, getBaseHeader(isSecure));
                if (body != null) {
                    // Only non-null bodies are cached, keyed by the full URL, so secure and
                    // insecure fetches of one path are stored separately.
                    diskCache.put(url, body);
                }
            } catch (ConnectException ce) {
                // fall back to the cached response when offline
                try {
                    body = diskCache.get(url);
                } catch (IOException e) {
                }
                // Rethrowing the original ConnectException reports the connection failure when no
                // cached copy exists; RestExceptions are not caught here and skip this fallback.
                if (body == null) {
                    throw ce;
                }
            }
        }

        return body;
    }

    /**
     * Always uses the secure base with the auth header and bypasses the disk cache.
     */
    public HttpEntity doGetAsEntity(String path) throws ConnectException, RestException {
        String url = baseSecureUrl + "/" + path;
        return NetworkUtil.getAsEntity(conn, url, getBaseHeader());
    }

    /**
     * The extra header's entries (minus Content-Type) are passed as the value
     * of the PF_HEADERS header
     */
    public HttpEntity doGetAsEntity(String path, JSONObject extraHeader) throws ConnectException,
            RestException {
        String url = baseSecureUrl + "/" + path;

        Map<String, String> base = getBaseHeader();
        // Extra headers are merged after the base ones, so a Content-Type inside extraHeader
        // overrides the default.
        setPfHeader(base, extraHeader);

        return NetworkUtil.getAsEntity(conn, url, base);
    }

    /**
     * The extra header's entries (minus Content-Type) are passed as the value
     * of the PF_HEADERS header
     */
    public String doPost(String path, JSONObject extraHeader, String body) throws ConnectException,
            RestException {
        String url = baseSecureUrl + "/" + path;

        Map<String, String> base = getBaseHeader();
        setPfHeader(base, extraHeader);

        return NetworkUtil.post(conn, url, base, body);
    }

    /**
     * The extra header's entries (minus Content-Type) are passed as the value
     * of the PF_HEADERS header
     */
    public String doPut(String path, JSONObject extraHeader, String body) throws ConnectException,
            RestException {
        String url = baseSecureUrl + "/" + path;

        Map<String, String> base = getBaseHeader();
        setPfHeader(base, extraHeader);

        return NetworkUtil.put(conn, url, base, body);
    }

    /**
     * The extra header's entries (minus Content-Type) are passed as the value
     * of the PF_HEADERS header. A 404 response is ignored.
     */
    public void doDelete(String path, JSONObject extraHeader) throws ConnectException, RestException {
        String url = baseSecureUrl + "/" + path;

        Map<String, String> base = getBaseHeader();
        setPfHeader(base, extraHeader);

        try {
            NetworkUtil.delete(conn, url, base);
        } catch (RestException re) {
            // Only a 404 is swallowed, so deleting a resource that is already gone counts as
            // success; any other status propagates.
            if (re.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                throw re;
            }
        }
    }

    private void setPfHeader(Map<String, String> baseHeader, JSONObject pfHeaders) {
        if (pfHeaders != null) {
            // remove mutates the caller's JSONObject; Content-Type is taken out before
            // serialization so it is sent as a real header rather than inside PF_HEADERS.
            Object contentType = pfHeaders.remove(CONTENT_TYPE);
            if (contentType != null) {
                baseHeader.put(CONTENT_TYPE, contentType.toString());
            }
            // All remaining entries travel as one JSON string; for example, {"x":"1"} becomes the
            // PF_HEADERS value.
            baseHeader.put(PF_HEADERS, pfHeaders.toString());
        }
    }

    /**
     * Returns the client obtained from Application at construction, which every request of this
     * adapter uses.
     */
    public HttpClient getHttpClient() {
        return conn;
    }

    /**
     * Use this to enable, disable use of disk cache
     */
    public void useDiskCache(boolean b) {
        // Affects only doGet, because the other request methods never read the cache.
        mUseDiskCache = b;
    }
}
