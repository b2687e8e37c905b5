/*
 * Base for paged list responses that cross Android parcels by storing only the raw JSON and the
 * concrete class name. writeToParcel puts both in a Bundle. CREATOR loads that class by
 * reflection, creates it through its no-argument constructor and calls parse on the stored JSON. A
 * subclass therefore needs a public no-argument constructor and a parse that rebuilds all of its
 * state from that JSON.
 */
package com.welbelor.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Paged implements Parcelable {

    public static final Parcelable.Creator<Paged> CREATOR = new Parcelable.Creator<Paged>() {
        @SuppressWarnings("unchecked")
        public Paged createFromParcel(Parcel in) {
            Bundle bundle = in.readBundle();

            String raw = bundle.getString(PARCEL_RAW_JSON);
            String className = bundle.getString(PARCEL_MODEL_CLASS);

            Paged paged = null;
            try {
                Class<? extends Paged> clazz =
                        (Class<? extends Paged>) Class.forName(className);
                // A missing class or a failed instantiation surfaces as IllegalArgumentException.
                paged = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }

            try {
                JSONObject jsonObject = new JSONObject(raw);
                paged.parse(jsonObject);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }

            return paged;
        }

        public Paged[] newArray(int size) {
            return new Paged[size];
        }
    };
    private static final String PARCEL_MODEL_CLASS = "class";
    private static final String PARCEL_RAW_JSON = "raw";

    public Long totalRows;

    private JSONObject jsonObject;

    public void parse(JSONObject jsonObject) throws JSONException {
        // total_rows is required, because getLong throws without it. The object is kept so it can
        // be parceled later.
        totalRows = jsonObject.getLong("total_rows");
        this.jsonObject = jsonObject;
    }

    public Long getTotalRows() {
        return totalRows;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        Bundle b = new Bundle();
        // Needs parse to have run first; otherwise jsonObject is null.
        b.putString(PARCEL_RAW_JSON, jsonObject.toString());
        b.putString(PARCEL_MODEL_CLASS, getClass().getCanonicalName());

        parcel.writeBundle(b);
    }
}
