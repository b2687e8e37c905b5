/*
 * An asset entry with its group, price strings, rank and metadata. It can nest further AdjAssets
 * as its selectables. parse copies asset_id into both the base id and assetId.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjAsset extends Model {

	public Long assetId;
	public String group;
	/**
	 * Both lists start as immutable empty lists, so adding to them before parse replaces them
	 * throws UnsupportedOperationException.
	 */
	public List<String> prices = Collections.emptyList();
	public Long rank;
	public Edition metaEdition;
	public Title metaTitle;
	public List<AdjAsset> selectables = Collections.emptyList();

	@Override
	public void parse(JSONObject json) throws JSONException {
		super.parse(json);

		// The base id is set from asset_id. Its fallback is assetId as it stood before this parse,
		// because the next line updates assetId only afterwards.
		id = JsonHelper.optLong(json, "asset_id", assetId);
		assetId = JsonHelper.optLong(json, "asset_id", assetId);
		group = JsonHelper.optString(json, "group", group);
		// prices, rank and the nested models are read without a fallback argument, unlike assetId
		// and group.
		prices = JsonHelper.optStringArray(json, "prices");
		rank = JsonHelper.optLong(json, "rank");
		metaEdition = JsonHelper.optModel(json, "meta_edition", Edition.class);
		metaTitle = JsonHelper.optModel(json, "meta_title", Title.class);
		// Each selectable is parsed as a full AdjAsset, so selectables can nest to any depth the
		// JSON has.
		selectables = JsonHelper.optArray(json, "selectables", AdjAsset.class);
	}
}
