/*
 * One balance entry read from a four-element JSON array and carried across parcels in a Bundle.
 * Equality and hashing use only type, so in a set two entries of the same type count as one even
 * when their amounts differ.
 */
package com.welbelor.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

public class PinBalance implements Parcelable {
	public static final Parcelable.Creator<PinBalance> CREATOR = new Parcelable.Creator<PinBalance>() {
		public PinBalance createFromParcel(Parcel in) {
			final Bundle b = in.readBundle();

			final PinBalance pinBalance = new PinBalance();
			pinBalance.type = b.getString("type");
			// Bundle.getLong returns 0 when the key is absent.
			pinBalance.data = b.getLong("data");
			pinBalance.humanValue = b.getString("humanValue");
			pinBalance.title = b.getString("title");

			return pinBalance;

		}

		public PinBalance[] newArray(int size) {
			return new PinBalance[size];
		}
	};

	// parsed from an array: [type, data, humanValue, title]
	public String type;
	public Long data;
	public String humanValue;
	public String title;

	/**
	 * Needs a non-null type, or equals and hashCode throw.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}

		PinBalance pinBalance = (PinBalance) obj;

		return type.equals(pinBalance.type);
	}

	public int hashCode() {
		return type.hashCode();
	}

	public int describeContents() {
		return 0;
	}

	public void parse(JSONArray jsonArray) throws JSONException {
		// Positions are fixed: type, data, humanValue, title. A shorter array or a wrong element
		// type throws.
		type = jsonArray.getString(0);
		data = jsonArray.getLong(1);
		humanValue = jsonArray.getString(2);
		title = jsonArray.getString(3);
	}

	public void writeToParcel(Parcel parcel, int flags) {
		final Bundle b = new Bundle();
		b.putString("type", type);
		// data is unboxed here, so a null value throws.
		b.putLong("data", data);
		b.putString("humanValue", humanValue);
		b.putString("title", title);

		parcel.writeBundle(b);
	}
}
