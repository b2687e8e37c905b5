/*
 * Holds an ordered list of two-element {name, value} string arrays, for example built by chaining
 * add("a", 1).add("b", "x"), and prints them as "a => 1, b => x". Pairs with a null name or value
 * are silently dropped. The list parcels itself with writeList, and CREATOR rebuilds it with
 * readList into a fresh instance.
 */
package com.welbelor.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class OptionList extends ArrayList<String[]> implements Parcelable {
	private static final long serialVersionUID = 20130830L;
	
	public OptionList() {
		super();
	}
	
	public OptionList(String name, String value) {
		super();
		add(name, value);
	}
	
	public OptionList(String name, Object value) {
		super();
		add(name, value);
	}
	
	public OptionList add(String name, String value) {
		if (name != null && value != null) {
			add(new String[] {name, value});
		}
		return this;
	} 
	
	/**
	 * Values are converted with toString when added, so later changes to the object are not
	 * reflected in the list.
	 */
	public OptionList add(String name, Object value) {
		if (name != null && value != null) {
			add(new String[] {name, value.toString()});
		}
		return this;
	} 
	
	public String toString() {
		List<String> strings = new ArrayList<String>(size());
		for(String[] pair : this) {
			StringBuilder sb = new StringBuilder();
			sb.append(pair[0]).append(" => ").append(pair[1]);
			strings.add(sb.toString());
		}
		return TextUtils.join(", ", strings);
	}
	
	public static final Parcelable.Creator<OptionList> CREATOR = new Parcelable.Creator<OptionList>() {
		public OptionList createFromParcel(Parcel in) {
			OptionList options = new OptionList();
			in.readList(options, OptionList.class.getClassLoader());
			return options;
	   }
	
	   public OptionList[] newArray(int size) {
	       return new OptionList[size];
	   }
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// writeList stores each String[] element, and createFromParcel reads them back in the same
		// order.
		out.writeList(this);
	}
}
