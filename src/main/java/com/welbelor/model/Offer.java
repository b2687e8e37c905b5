/*
 * Holds an offer parsed from a JSON response and decides whether it can be used right now. parse
 * copies the keyed fields, keeps the raw selling_prices object, and lets a ttl key reset the begin
 * and end window around the current time. isActive combines that window, a selling price for the
 * current account's country, a package-name match and a positive pin count. Expiry callbacks sit
 * in a concurrent set and onExpired runs them on whatever thread calls it. Price lookups
 * lower-case the country code before reading selling_prices.
 */
package com.welbelor.model;

import com.welbelor.core.Application;
import com.welbelor.db.JsonHelper;

import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer extends Model {

    public Date beginAt;
    public Long countAccepted;
    public Date createdAt;
    public Long editionId;
    public String editionUuid;
    public Date endAt;
    public Long maxAllowed;
    public String name;
    public String packageName;
    public Long pins;
    public Date publishedAt;
    public Long titleId;
    public Date updatedAt;
    public Long ttl;
    public Long viewed;
    public Long viewers;

    /**
     * Maps lower-case country codes to numeric prices; stays null until a response carries
     * selling_prices.
     */
    private JSONObject sellingPrices;

    public Runnable expiredCallback;
    /**
     * Backed by a ConcurrentHashMap so callbacks can be added or removed from other threads while
     * onExpired walks the set; adding the same Runnable twice keeps a single entry.
     */
    private Set<Runnable> _onExpiredRunnables = Collections.newSetFromMap(new ConcurrentHashMap<Runnable, Boolean>());

    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        super.parse(jsonObject);

        beginAt = JsonHelper.optDateTime(jsonObject, "begin_at", beginAt);
        countAccepted = JsonHelper.optLong(jsonObject, "count_accepted", countAccepted);
        createdAt = JsonHelper.optDateTime(jsonObject, "created_at", createdAt);
        editionId = JsonHelper.optLong(jsonObject, "edition_id", editionId);
        editionUuid = JsonHelper.optString(jsonObject, "edition_uuid", editionUuid);
        endAt = JsonHelper.optDateTime(jsonObject, "end_at", endAt);
        maxAllowed = JsonHelper.optLong(jsonObject, "max_allowed", maxAllowed);
        name = JsonHelper.optString(jsonObject, "name", name);
        packageName = JsonHelper.optString(jsonObject, "package_name", packageName);
        publishedAt = JsonHelper.optDateTime(jsonObject, "published_at", publishedAt);
        titleId = JsonHelper.optLong(jsonObject, "title_id", titleId);
        updatedAt = JsonHelper.optDateTime(jsonObject, "updated_at", updatedAt);
        pins = JsonHelper.optLong(jsonObject, "pins", pins);

        // When the key is present but not an object, optJSONObject yields null and so clears any
        // prices held from an earlier parse.
        if (jsonObject.has("selling_prices")) {
            // use optJSONObject to prevent parse exception
            sellingPrices = jsonObject.optJSONObject("selling_prices");
        }

        // a ttl in the response overrides beginAt / endAt relative to now
        parseRealTTL(jsonObject);

        // Viewing counts come from the keys total and live.
        viewed = JsonHelper.optLong(jsonObject, "total", viewed);
        viewers = JsonHelper.optLong(jsonObject, "live", viewers);
    }

    /**
     * Acts only when the response has a ttl; for example, ttl 60 parsed at time T sets the window
     * to T minus 3000 ms through T plus 60000 ms. Without the key, ttl, beginAt and endAt keep
     * their parsed values.
     */
    void parseRealTTL(JSONObject jsonObject) throws JSONException {
        Long ttl = JsonHelper.optLong(jsonObject, "ttl");
        if (null != ttl) {
            long now = new Date().getTime();
            this.ttl = ttl;
            // Date.after is strict, so backdating makes isActive see the window as already open
            // straight after parsing.
            beginAt = new Date(now - (1000 * 3)); // start 3 seconds ago
            endAt = new Date((1000 * ttl) + now); // end ttl seconds from now
        }
    }

    /**
     * All four checks must pass. A ttl of 0 or below fails the first, a null ttl leaves only the
     * dates to decide, and a missing beginAt or endAt also fails it. The account is fetched afresh
     * on every call.
     */
    public boolean isActive() {
        Date now = new Date();

        // ttl not expired and now within beginAt / endAt
        boolean good1a = ttl == null || ttl > 0;
        boolean good1b = beginAt != null && now.after(beginAt) && endAt != null && now.before(endAt);
        boolean good1 = good1a && good1b;

        // account's country has a selling price
        Account account = BrunoApi.getInstance().getCurrentAccount();
        // hasSellingPrice tests only that the key exists, so a price of 0 still counts.
        boolean good2 = account != null && account.country != null && hasSellingPrice(account.country);

        // packageName is '*' or matches this package name
        boolean good3 = packageName != null && Application.getContext().getPackageName().equals(packageName) || "*".equals(packageName);
        
        // pins left
        boolean good4 = (null != pins && pins > 0);

        return good1 && good2 && good3 && good4;
    }

    public void addOnExpired(Runnable r) {
        _onExpiredRunnables.add(r);
    }

    public void removeOnExpired(Runnable r) {
        _onExpiredRunnables.remove(r);
    }

    public void removeAllOnExpired() {
        _onExpiredRunnables.clear();
    }

    /**
     * Iterates over a toArray snapshot, so a callback may remove itself without disturbing the
     * loop; an exception from one callback stops the ones after it.
     */
    public void onExpired() {
        // iterate over a snapshot of the callbacks
        for (Object roObj : _onExpiredRunnables.toArray()) {
            Runnable ro = (Runnable) roObj;
            ro.run();
        }
    }

    /**
     * Uses the application's country rather than the account's. True only when that country's
     * price is exactly 0; a missing entry or missing prices gives false.
     */
    public boolean isFree() {
        if (sellingPrices != null) {
            Double sellingPrice = getSellingPrice(Application.getCountry());
            return sellingPrice != null && sellingPrice == 0;
        }
        return false;
    }

    public boolean isNoLimit() {
        // The limit counts as unlimited only above 999: 1000 gives true, 999 gives false.
        return maxAllowed != null && maxAllowed > 999;
    }

    public boolean hasSellingPrice(String country) {
        return country != null && sellingPrices != null && sellingPrices.has(country.toLowerCase(Locale.US));
    }

    public Double getSellingPrice(String country) {
        if (country != null && sellingPrices != null) {
            // optDouble yields NaN when the key is missing or not numeric, which is turned into
            // null. With {"us": 1.99}, country "US" gives 1.99 and "FR" gives null.
            double v = sellingPrices.optDouble(country.toLowerCase(Locale.US));
            if (!Double.isNaN(v)) {
                return v;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Double getLocalSellingPrice() {
        return getSellingPrice(Application.getCountry());
    }

    @Override
    public String toString() {
        return "#<Offer " + id + ", " + name + ">";
    }
}
