/*
 * Base for JSON-backed models. parse keeps the raw object, and update, getGaId and parceling all
 * reuse it. Subclasses call super.parse first, so id and lock_version are read before their own
 * fields. Parceling stores the raw JSON and class name, and CREATOR rebuilds by reparsing, so only
 * data in the stored JSON survives.
 */
package com.welbelor.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.welbelor.db.JsonHelper;
import com.welbelor.util.Analytics;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple object model parsed from JSON.
 *
 */
public abstract class Model implements Parcelable, Analytics.GaHolder {
	public Long id;
	public Long lockVersion;
	protected JSONObject jsonObject;
	
	public void parse(JSONObject data) throws JSONException {
		// When these keys are absent, the current id and lock version are kept, so a partial
		// update does not clear them.
		this.id = JsonHelper.optLong(data, "id", this.id);
		this.lockVersion = JsonHelper.optLong(data, "lock_version", this.lockVersion);
		this.jsonObject = data;
	}
	
	/**
	 * Reparses the other model's stored JSON into this one; a JSONException surfaces as
	 * IllegalArgumentException.
	 */
	public void update(Model model) {
		// Assumes the appropriate nested structure has been updated in this model
		try {
			this.parse(model.jsonObject);
		}
		catch(JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public void update(JSONObject jsonObject) {
		try {
			this.parse(jsonObject);
		}
		catch(JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	private String[] _gaIds;
	
	/**
	 * Reads the ga_id string array once and caches it; with no stored JSON the result is an empty
	 * array.
	 */
	public String[] getGaId() {
		if(_gaIds == null) {
			if(this.jsonObject == null) {
				_gaIds = new String[0];
			}
			else {
				try {
					List<String> ids = JsonHelper.optStringArray(this.jsonObject, "ga_id");
					_gaIds = ids.toArray(new String[ids.size()]);
				} catch(JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return _gaIds;
	}
	
	@Override
	public boolean equals(Object o) {
		// Requires the same class and equal non-null ids, so two distinct models with null ids are
		// never equal.
		return o == this || (o != null && this.getClass() == o.getClass() &&
			// ids might be null
			((Model) o).id != null && this.id != null &&
			((Model) o).id.equals(this.id));
	}
	
	@Override
	public int hashCode() {
		// Uses the low 32 bits of id, so 1 and 4294967297 hash alike. A null id hashes to
		// Integer.MIN_VALUE.
		return this.id == null ? Integer.MIN_VALUE : this.id.intValue();
	}
	
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Model> CREATOR = new Creator<Model>() {
		
		@Override
		public Model[] newArray(int size) {
			return new Model[size];
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Model createFromParcel(Parcel source) {
			// Instantiates the named class through its no-argument constructor, then reparses the
			// raw JSON. Either failure becomes IllegalArgumentException.
			Bundle bundle = source.readBundle();
			String rawJson = bundle.getString(PARCEL_RAW_JSON);
			String modelClass = bundle.getString(PARCEL_MODEL_CLASS);

			Model model;
			try {
				model = ((Class<Model>) Class.forName(modelClass)).newInstance();
			} catch(Exception e) {
				throw new IllegalArgumentException(e);
			}
			
			try {
				model.parse(new JSONObject(rawJson));
			} catch(JSONException e) {
				throw new IllegalArgumentException(e);
			}
			
			
			return model;
		}
	};
	
	private static final String PARCEL_RAW_JSON = "raw";
	private static final String PARCEL_MODEL_CLASS = "class";

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putString(PARCEL_RAW_JSON, this.jsonObject.toString());
		bundle.putString(PARCEL_MODEL_CLASS, this.getClass().getCanonicalName());
		
		dest.writeBundle(bundle);
	}
}
