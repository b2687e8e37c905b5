/*
 * Maps country codes to Play Store currency codes and currency codes to filter price levels, using
 * two static tables filled once at class load. The lookups upper-case their input before reading a
 * table, except getCountryForCurrency, and fall back to US dollars, false or null when a code is
 * missing. The country table answers the country questions and the reverse currency lookup, while
 * the currency table alone decides currency support and supplies the levels.
 */
package com.welbelor.util;

import java.util.HashMap;
import java.util.Map;

public class Country {

    /**
     * Fallback country, used by callers of this class; the lookups here fall back to
     * DEFAULT_CURRENCY instead.
     */
    public static final String DEFAULT_COUNTRY = "US";
    /**
     * Returned by getPlayStoreCurrency for a null or unknown country, so that method never returns
     * null.
     */
    public static final String DEFAULT_CURRENCY = "USD";

    /**
     * ISO 3166-1 alpha-2 to 4217 currency codes
     */
    static Map<String, String> playCurrencyMap;

    static {
        // Keys are upper-case two-letter country codes, and many keys share a value, for example
        // every euro country maps to EUR, so the map cannot be inverted one-to-one.
        playCurrencyMap = new HashMap<>();
        playCurrencyMap.put("US", "USD");
        playCurrencyMap.put("AU", "AUD");
        playCurrencyMap.put("AT", "EUR");
        playCurrencyMap.put("BE", "EUR");
        playCurrencyMap.put("BR", "BRL");
        playCurrencyMap.put("CA", "CAD");
        playCurrencyMap.put("CZ", "CZK");
        playCurrencyMap.put("DK", "DKK");
        playCurrencyMap.put("EE", "EUR");
        playCurrencyMap.put("FI", "EUR");
        playCurrencyMap.put("FR", "EUR");
        playCurrencyMap.put("DE", "EUR");
        playCurrencyMap.put("GR", "EUR");
        playCurrencyMap.put("HK", "HKD");
        playCurrencyMap.put("IN", "INR");
        playCurrencyMap.put("IE", "EUR");
        playCurrencyMap.put("IL", "ILS");
        playCurrencyMap.put("IT", "EUR");
        playCurrencyMap.put("JP", "JPY");
        playCurrencyMap.put("LU", "EUR");
        playCurrencyMap.put("MX", "MXN");
        playCurrencyMap.put("NL", "EUR");
        playCurrencyMap.put("NZ", "NZD");
        playCurrencyMap.put("NO", "NOK");
        playCurrencyMap.put("PL", "PLN");
        playCurrencyMap.put("PT", "EUR");
        playCurrencyMap.put("RU", "RUB");
        playCurrencyMap.put("SG", "SGD");
        playCurrencyMap.put("SK", "EUR");
        playCurrencyMap.put("SI", "EUR");
        playCurrencyMap.put("KR", "KRW");
        playCurrencyMap.put("ES", "EUR");
        playCurrencyMap.put("SE", "SEK");
        playCurrencyMap.put("CH", "CHF");
        playCurrencyMap.put("GB", "GBP");
        playCurrencyMap.put("AE", "AED");
        playCurrencyMap.put("BG", "BGN");
        playCurrencyMap.put("BO", "BOB");
        playCurrencyMap.put("LI", "CHF");
        playCurrencyMap.put("CL", "CLP");
        playCurrencyMap.put("CO", "COP");
        playCurrencyMap.put("CR", "CRC");
        playCurrencyMap.put("EG", "EGP");
        playCurrencyMap.put("CY", "EUR");
        playCurrencyMap.put("LT", "EUR");
        playCurrencyMap.put("HU", "HUF");
        playCurrencyMap.put("ID", "IDR");
        playCurrencyMap.put("KZ", "KZT");
        playCurrencyMap.put("LB", "LBP");
        playCurrencyMap.put("MA", "MAD");
        playCurrencyMap.put("MY", "MYR");
        playCurrencyMap.put("NG", "NGN");
        playCurrencyMap.put("PE", "PEN");
        playCurrencyMap.put("PH", "PHP");
        playCurrencyMap.put("PK", "PKR");
        playCurrencyMap.put("QA", "QAR");
        playCurrencyMap.put("RO", "RON");
        playCurrencyMap.put("SA", "SAR");
        playCurrencyMap.put("TH", "THB");
        playCurrencyMap.put("TR", "TRY");
        playCurrencyMap.put("TW", "TWD");
        playCurrencyMap.put("UA", "UAH");
        playCurrencyMap.put("VN", "VND");
        playCurrencyMap.put("ZA", "ZAR");
    }

    /**
     * ISO 4217 currency codes to filter levels
     */
    static Map<String, int[]> currencyFilterLevels;

    static {
        // Every array has five ascending ints starting at 0. Most currencies share {0, 2, 8, 18,
        // 48}, while BRL, DKK, HKD and INR use 3 as the second level and PLN uses its own array.
        // Each put stores a separate array except where noted, so changing one entry does not
        // change another.
        currencyFilterLevels = new HashMap<>();
        currencyFilterLevels.put("USD", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("AUD", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("EUR", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("BRL", new int[]{0, 3, 8, 18, 48});
        currencyFilterLevels.put("CAD", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("CZK", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("DKK", new int[]{0, 3, 8, 18, 48});
        currencyFilterLevels.put("HKD", new int[]{0, 3, 8, 18, 48});
        currencyFilterLevels.put("INR", new int[]{0, 3, 8, 18, 48});
        currencyFilterLevels.put("ILS", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("JPY", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("MXN", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("NZD", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("NOK", new int[]{0, 2, 8, 18, 48});

        // Kept in a local before the put; it is still only the one array stored under PLN.
        int[] plnPrices = new int[]{0, 2, 7, 14, 40};
        currencyFilterLevels.put("PLN", plnPrices);

        currencyFilterLevels.put("RUB", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("SGD", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("KRW", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("SEK", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("CHF", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("GBP", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("TWD", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("HUF", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("AED", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("BGN", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("BOB", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("CLP", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("COP", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("CRC", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("EGP", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("IDR", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("LBP", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("MAD", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("MYR", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("PEN", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("PHP", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("PKR", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("RON", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("SAR", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("THB", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("TRY", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("UAH", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("VND", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("ZAR", new int[]{0, 2, 8, 18, 48});

        currencyFilterLevels.put("KZT", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("NGN", new int[]{0, 2, 8, 18, 48});
        currencyFilterLevels.put("QAR", new int[]{0, 2, 8, 18, 48});
    }

    /**
     * @param iso3166 input
     * @return ISO4217 currency code
     */
    public static String getPlayStoreCurrency(String iso3166) {
        // Always ends non-null: null input, or a code missing from the table, yields
        // DEFAULT_CURRENCY.
        String result;

        if (iso3166 == null) {
            result = DEFAULT_CURRENCY;
        } else {
            // The key is upper-cased first, so "gb" becomes "GB" and returns "GBP", while "XX"
            // finds nothing and falls through to USD.
            result = playCurrencyMap.get(iso3166.toUpperCase());
            if (result == null) {
                result = DEFAULT_CURRENCY;
            }
        }

        return result;
    }

    /**
     * @param currency Currency code
     *
     * @return Country, ISO 3166
     */
    public static String getCountryForCurrency(String currency) {
        // Stays null when no country uses the currency.
        String result = null;

        // Linear scan over the country table; for a currency shared by several countries, such as
        // EUR, the key returned depends on HashMap iteration order and is not fixed to any one
        // country.
        for (Map.Entry<String, String> entry : playCurrencyMap.entrySet()) {
            // Exact, case-sensitive comparison with no upper-casing, so "usd" finds nothing and a
            // null currency never matches.
            if(entry.getValue().equals(currency)) {
                result = entry.getKey();
                break;
            }
        }

        // For example "JPY" returns "JP", the only country mapped to it.
        return result;
    }

    /**
     * @param iso3166 - ISO 3166-1 country
     * @return - is this country supported by Google Play Store?
     */
    public static boolean isSupportedCountry(String iso3166) {
        // A null code counts as unsupported instead of throwing.
        if(iso3166 == null) {
            return false;
        } else {
            // Support means only that the upper-cased code is a key of the country table, e.g.
            // "de" is supported.
            return playCurrencyMap.containsKey(iso3166.toUpperCase());
        }
    }

    /**
     * @param iso4217 - ISO 4217 currency
     * @return - is this currency supported?
     */
    public static boolean isSupportedCurrency(String iso4217) {
        // Checks the filter-level table, not the country table, so currency support and country
        // support are decided by different maps.
        if(iso4217 == null) {
            return false;
        } else {
            // Upper-cased like the country checks, so "eur" is supported.
            return currencyFilterLevels.containsKey(iso4217.toUpperCase());
        }
    }

    /** Gets filter levels for a currency, or null if it is not supported
     * @param iso4217 - ISO 4217 currency
     * @return price levels for filtering purposes
     */
    public static int[] getFilterLevels(String iso4217) {
        // Null input gives null, the same result as an unknown currency.
        if(iso4217 == null) {
            return null;
        } else {
            // Returns the table's own array, not a copy, so a caller writing into it changes the
            // levels every later caller sees.
            return currencyFilterLevels.get(iso4217.toUpperCase());
        }
    }
}
