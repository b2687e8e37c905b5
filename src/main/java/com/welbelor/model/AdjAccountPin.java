/*
 * A pin record of the shape sketched below, with its code, state and validity window, linked to an
 * AdjBatch. parse reads each scalar field with its current value as the fallback argument. The
 * nested batch object is parsed separately into its own model.
 */
package com.welbelor.model;

import com.welbelor.db.JsonHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/*
{
	"pin_id": 123,
	"pin_code": "AABBCCD",
	"state": "open",
	"created_at": "...",
	"begin_at": "...",
	"end_at": "...",
	"auto_edition_uuid": "1234",
	"batch": { ... }
}
 */
public class AdjAccountPin extends Model {

	public Long pinId;
	public String pinCode;
	public String state;
	public Date createdAt;
	public Date beginAt;
	public Date endAt;
	public String autoEditionUuid;
	/**
	 * The batch that issued this pin, filled from the nested "batch" object.
	 */
	public AdjBatch batch;


	@Override
	public void parse(JSONObject json) throws JSONException {
		super.parse(json);

		pinId = JsonHelper.optLong(json, "pin_id", pinId);
		pinCode = JsonHelper.optString(json, "pin_code", pinCode);
		state = JsonHelper.optString(json, "state", state);
		createdAt = JsonHelper.optDateTime(json, "created_at", createdAt);
		beginAt = JsonHelper.optDateTime(json, "begin_at", beginAt);
		endAt = JsonHelper.optDateTime(json, "end_at", endAt);
		autoEditionUuid = JsonHelper.optString(json, "auto_edition_uuid", autoEditionUuid);
		// Only the batch is read without a fallback; the nested object is built into a fresh
		// AdjBatch.
		batch = JsonHelper.optModel(json, "batch", AdjBatch.class);
	}
}
