/*
 * Adds name, formats, edition IDs and thumbnail data to a priced catalogue title. Its own
 * sellingPrice and currency fields hide the ones in PricedModel, so inherited price methods use
 * the parent's fields, filled by super.parse, while code holding a Title reads these copies. The
 * HTML-rendered name is built lazily and cached.
 */
package com.welbelor.model;

import android.text.Html;
import android.text.Spanned;

import com.welbelor.db.JsonHelper;
import com.welbelor.util.OptionList;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Title extends PricedModel {
    public String name;
    public String title_uuid;
    public String contributors;
    public Double sellingPrice;
    public String currency;
    public List<String> formats;
    public List<String> edition_uuids;
    public Long metaEditionId;
    public String thumbnailUrl;
    public OptionList filters;

    Spanned _spannedName;

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        name = JsonHelper.optString(json, "name");
        title_uuid = JsonHelper.optString(json, "title_uuid");
        contributors = JsonHelper.optString(json, "contributors");
        sellingPrice = JsonHelper.optDouble(json, "selling_price");
        // Falls back to "USD" when the key is absent; the parent's currency has no such default.
        currency = JsonHelper.optString(json, "currency", "USD");
        formats = JsonHelper.optStringArray(json, "formats");
        edition_uuids = JsonHelper.optStringArray(json, "edition_uuids");
        metaEditionId = JsonHelper.optLong(json, "meta_edition_id");
        thumbnailUrl = JsonHelper.optString(json, "thumbnail_url");
    }

    public Spanned getSpannedName() {
        // A null name is never cached, so each call returns null again.
        if (_spannedName == null && name != null) {
            _spannedName = Html.fromHtml(name);
        }
        return _spannedName;
    }

    public boolean hasThumbnail() {
        // A URL containing the missing-cover marker counts as having no thumbnail.
        return (thumbnailUrl != null && !thumbnailUrl.contains("book_cover_missing"));
    }

    public String analyticKey() {
        // For example id 42 and name "Atlas" give "42 / Atlas"; a null part prints as "null".
        return id + " / " + name;
    }

    public String editionAnalyticKey() {
        return metaEditionId + " / " + name;
    }
}
