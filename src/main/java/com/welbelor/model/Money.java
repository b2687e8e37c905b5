package com.welbelor.model;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * An amount in an ISO 4217 currency.
 */
public class Money {
	public Double value;
	public String currency;

	public Money(Double value, String currency) {
		this.value = value;
		this.currency = currency;
	}

	/**
	 * The amount with the currency symbol and the currency's fraction digits, in the device
	 * locale: 2.5 USD gives "$2.50", 300 JPY gives "¥300" in English.
	 */
	@Override
	public String toString() {
		// Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217,
		// and NullPointerException for null.
		java.util.Currency c = java.util.Currency.getInstance(currency);
		// Uses the device locale, so symbol position and separators vary; in a French locale 2.5
		// USD has a decimal comma.
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(c);
		format.setMinimumFractionDigits(getFractionDigits(c));
		format.setMaximumFractionDigits(getFractionDigits(c));
		return format.format(value);
	}

	/**
	 * The bare amount with the currency's fraction digits, '.' as separator and no grouping, e.g.
	 * "2.00" or "1500.00"; product ids are built from it.
	 */
	public String toStringWithoutSymbol() {
		int digits = getFractionDigits(java.util.Currency.getInstance(currency));
		// Locale.US fixes '.' as the separator whatever the device locale, as product ids need one
		// form.
		return String.format(Locale.US, "%." + digits + "f", value);
	}

	private static int getFractionDigits(java.util.Currency c) {
		// Pseudo-currencies report -1: shown as whole numbers.
		return Math.max(0, c.getDefaultFractionDigits());
	}
}
