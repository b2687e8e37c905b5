/*
 * Models a discount that is filled from a JSON object, with a paged list of titles it applies to.
 * parse runs the superclass parse first, then reads each field through JsonHelper. The getters
 * read the parsed title page and return 0 or null when it or its parts are absent.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Discount extends Model {

    public Long discountId;

    public String discountCode;

    public String description;

    public String state;

    public PagedTitle metaTitles;

    public Date beginAt;

    public Date endAt;

    public Date createdAt;

    public Boolean containsTitle;

    @Override
    public void parse(JSONObject json) throws JSONException {
        // The superclass reads its own fields before the discount-specific ones are read.
        super.parse(json);

        // Each optional field passes its current value as the fallback. Parsing JSON that lacks a
        // key therefore keeps the value already held instead of clearing it.
        discountId = JsonHelper.optLong(json, "discount_id", discountId);
        discountCode = JsonHelper.optString(json, "discount_code", discountCode);
        description = JsonHelper.optString(json, "description", description);
        state = JsonHelper.optString(json, "state", state);

        // Unlike the other fields, meta_titles is required: getJSONObject throws JSONException
        // when the key is missing or is not an object.
        metaTitles = (PagedTitle) JsonHelper.fromJsonAsPaged(PagedTitle.class, json.getJSONObject("meta_titles"));

        beginAt = JsonHelper.optDateTime(json, "begin_at", beginAt);
        endAt = JsonHelper.optDateTime(json, "end_at", endAt);
        createdAt = JsonHelper.optDateTime(json, "created_at", createdAt);
        containsTitle = JsonHelper.optBoolean(json, "contains_title");

    }

    /**
     * Treats a null flag as false.
     */
    public boolean doesContainTitle() {
        return containsTitle != null && containsTitle;
    }

    public long getTitleCount() {
        // Reports the total row count of the title page, which can exceed the number of titles
        // actually loaded.
        return metaTitles == null || metaTitles.totalRows == null ? 0 : metaTitles.totalRows;
    }

    public Title getSingleTitle() {
        // Returns the first loaded title, or null when the page, its row count or its title list
        // is missing or empty.
        return metaTitles == null || metaTitles.totalRows == null || metaTitles.titles == null || metaTitles.titles.isEmpty() ? null : metaTitles.titles.get(0);
    }

    public String getSingleTitleName() {
        // Calls getSingleTitle twice, so both calls must see the same metaTitles for the null
        // check to cover the second one.
        return (getSingleTitle() != null) ? getSingleTitle().getSpannedName().toString() : null;
    }

}
