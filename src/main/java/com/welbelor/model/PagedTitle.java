/*
 * Holds one page of titles: parse reads total_rows through Paged and then the titles array. Until
 * then getTitles returns an empty, immutable list.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PagedTitle extends Paged {

    List<Title> titles = Collections.emptyList();

    public void parse(JSONObject jsonObject) throws JSONException {
        super.parse(jsonObject);

        titles = JsonHelper.optArray(jsonObject, "titles", Title.class);
    }

    public List<Title> getTitles() {
        return titles;
    }
}
