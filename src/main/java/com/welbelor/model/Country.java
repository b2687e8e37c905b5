package com.welbelor.model;

/**
 * A country as the geocoding service names it: the ISO 3166 code and the full name.
 */
public class Country {
	public String shortName;
	public String longName;

	/**
	 * Nothing is checked here; either name may be null.
	 */
	public Country(String shortName, String longName) {
		this.shortName = shortName;
		this.longName = longName;
	}
}
