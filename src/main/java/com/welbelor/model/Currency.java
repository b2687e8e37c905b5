/*
 * Holds static currency data for the app: exchange rates read once from the bundled
 * exchange_rates.json asset, and a fixed table from two-letter country codes to currency codes.
 * Both maps are filled in the static initializer, rates first and then the country table, before
 * any method can run. exchange converts a price using two entries of the rate map and rounds the
 * result to the target currency's default fraction digits from java.util.Currency. getCurrency
 * looks up the country table case-insensitively and throws rather than returning null. Neither map
 * is synchronized, and both are only written during class initialization.
 */
package com.welbelor.model;

import com.welbelor.core.Application;
import com.welbelor.util.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Currency {

    /**
     * Rate per currency code, keyed exactly as in the JSON file. exchange divides one entry by
     * another, so every rate must be quoted against the same base unit.
     */
    static Map<String, Double> rates = new HashMap<String, Double>();
    /**
     * Upper-case country code to currency code, filled once by initCountryToCurrency and only read
     * afterwards.
     */
    static Map<String, String> countryToCurrecy = new HashMap<String, String>();

    static {
        // Any failure here, including a missing asset, bad JSON or a non-numeric rate, becomes an
        // IllegalArgumentException thrown from a static initializer. Java reports that as
        // ExceptionInInitializerError on first use of the class, and later uses fail with
        // NoClassDefFoundError. Application.getContext() must therefore already return a usable
        // context before this class is first touched.
        try {
            InputStream is = Application.getContext().getAssets().open("exchange_rates.json");
            // Bytes are decoded with the platform default charset. That is enough for a file of
            // currency codes and numbers.
            String body = new String(Utils.toByteArray(is));
            loadJSON(new JSONObject(body));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        initCountryToCurrency();
    }

    /**
     * Copies every top-level key of the object into rates as a double. An existing key is
     * overwritten, so calling this again merges new values into the old map instead of replacing
     * it. The first value getDouble cannot read as a number aborts the loop with
     * IllegalArgumentException, and rates already added by earlier keys stay in the map.
     */
    static void loadJSON(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Double rate;
            try {
                rate = json.getDouble(key);
                rates.put(key, rate);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

    }

    /**
     * Converts a price between currencies, rounded to the target currency's fraction digits.
     */
    public static Money exchange(Double price, String from, String to) {
        // A null price gives a null Money, not a Money with a null amount.
        if (price == null) {
            return null;
        }

        Double result = price;
        // A same-currency request, or a price that is zero or below, skips both the rate lookup
        // and the rounding. Such a price is wrapped as is in the target currency, so an unrounded
        // input stays unrounded. Both codes must be keys in rates when conversion does run; a
        // missing one makes rates.get return null, and unboxing it throws.
        if (!from.equals(to) && price > 0) {

            // Multiplying by the target rate and dividing by the source rate cancels the shared
            // base. Example: price 10, rates from=1.1 and to=0.9 gives 10 * 0.9 / 1.1 = 8.1818...
            result = price * rates.get(to) / rates.get(from);
            String code = to;
            // getInstance throws IllegalArgumentException for a string that is not an ISO 4217
            // code, so a key that exists in rates can still fail here.
            java.util.Currency currency = java.util.Currency.getInstance(code);
            Integer index = currency.getDefaultFractionDigits();
            // getDefaultFractionDigits is 2 for most currencies and 0 for currencies such as JPY.
            // It is -1 for pseudo-currencies, and those also take the whole-number branch.
            if (index > 0) {

                double ratio = Math.pow(10, index);
                // Scales up, rounds half up to a long, then divides back as a double. Continuing
                // the example with 2 digits: 8.1818 * 100 = 818.18, which rounds to 818, giving
                // 8.18. The result is still binary floating point, so it is not an exact decimal.
                result = Math.round(result * ratio) / ratio;
            } else {
                // Zero fraction digits: 8.1818 rounds to 8 and is stored as 8.0.
                result = (double) Math.round(result);
            }
        }

        return new Money(result, to);
    }

    /**
     * Returns the currency code for a two-letter country code in any letter case. A null or
     * unmapped country throws IllegalArgumentException instead of returning null, so callers need
     * not check the result.
     */
    public static String getCurrency(String country) {
        if (country == null) {
            throw new IllegalArgumentException("Cannot lookup currency for NULL country.");
        }

        String result = countryToCurrecy.get(country.toUpperCase(Locale.US));
        if (result == null) {
            throw new IllegalArgumentException("Could not find currency for country: " + country);
        }
        return result;
    }

    /**
     * Fills the country table with one put per country. HashMap.put replaces any earlier value for
     * the same key, so only the last entry for a code counts. The keys are upper case, matching
     * the upper-casing done in getCurrency.
     */
    private static void initCountryToCurrency() {
        countryToCurrecy.put("AD", "EUR");
        countryToCurrecy.put("AE", "AED");
        countryToCurrecy.put("AF", "AFN");
        countryToCurrecy.put("AG", "XCD");
        countryToCurrecy.put("AI", "XCD");
        countryToCurrecy.put("AL", "ALL");
        countryToCurrecy.put("AM", "AMD");
        countryToCurrecy.put("AN", "ANG");
        countryToCurrecy.put("AO", "AOA");
        countryToCurrecy.put("AQ", "NOK");
        countryToCurrecy.put("AR", "ARS");
        countryToCurrecy.put("AS", "USD");
        countryToCurrecy.put("AT", "EUR");
        countryToCurrecy.put("AU", "AUD");
        countryToCurrecy.put("AW", "AWG");
        countryToCurrecy.put("AX", "EUR");
        countryToCurrecy.put("AZ", "AZN");
        countryToCurrecy.put("BA", "BAM");
        countryToCurrecy.put("BB", "BBD");
        countryToCurrecy.put("BD", "BDT");
        countryToCurrecy.put("BE", "EUR");
        countryToCurrecy.put("BF", "XOF");
        countryToCurrecy.put("BG", "BGN");
        countryToCurrecy.put("BH", "BHD");
        countryToCurrecy.put("BI", "BIF");
        countryToCurrecy.put("BJ", "XOF");
        countryToCurrecy.put("BL", "EUR");
        countryToCurrecy.put("BM", "BMD");
        countryToCurrecy.put("BN", "BND");
        countryToCurrecy.put("BO", "BOB");
        countryToCurrecy.put("BQ", "USD");
        countryToCurrecy.put("BR", "BRL");
        countryToCurrecy.put("BS", "BSD");
        countryToCurrecy.put("BT", "BTN");
        countryToCurrecy.put("BV", "NOK");
        countryToCurrecy.put("BW", "BWP");
        countryToCurrecy.put("BY", "BYR");
        countryToCurrecy.put("BZ", "BZD");
        countryToCurrecy.put("CA", "CAD");
        countryToCurrecy.put("CC", "AUD");
        countryToCurrecy.put("CD", "CDF");
        countryToCurrecy.put("CF", "XAF");
        countryToCurrecy.put("CG", "XAF");
        countryToCurrecy.put("CH", "CHF");
        countryToCurrecy.put("CI", "XOF");
        countryToCurrecy.put("CK", "NZD");
        countryToCurrecy.put("CL", "CLP");
        countryToCurrecy.put("CM", "XAF");
        countryToCurrecy.put("CN", "CNY");
        countryToCurrecy.put("CO", "COP");
        countryToCurrecy.put("CR", "CRC");
        countryToCurrecy.put("CS", "EUR");
        countryToCurrecy.put("CU", "CUP");
        countryToCurrecy.put("CV", "CVE");
        countryToCurrecy.put("CW", "ANG");
        countryToCurrecy.put("CX", "AUD");
        countryToCurrecy.put("CY", "EUR");
        countryToCurrecy.put("CZ", "CZK");
        countryToCurrecy.put("DE", "EUR");
        countryToCurrecy.put("DJ", "DJF");
        countryToCurrecy.put("DK", "DKK");
        countryToCurrecy.put("DM", "XCD");
        countryToCurrecy.put("DO", "DOP");
        countryToCurrecy.put("DZ", "DZD");
        countryToCurrecy.put("EC", "USD");
        countryToCurrecy.put("EE", "EUR");
        countryToCurrecy.put("EG", "EGP");
        countryToCurrecy.put("EH", "MAD");
        countryToCurrecy.put("ER", "ERN");
        countryToCurrecy.put("ES", "EUR");
        countryToCurrecy.put("ET", "ETB");
        countryToCurrecy.put("FI", "EUR");
        countryToCurrecy.put("FJ", "FJD");
        countryToCurrecy.put("FK", "FKP");
        countryToCurrecy.put("FM", "USD");
        countryToCurrecy.put("FO", "DKK");
        countryToCurrecy.put("FR", "EUR");
        countryToCurrecy.put("FX", "EUR");
        countryToCurrecy.put("GA", "XAF");
        countryToCurrecy.put("GB", "GBP");
        countryToCurrecy.put("GD", "XCD");
        countryToCurrecy.put("GE", "GEL");
        countryToCurrecy.put("GF", "EUR");
        countryToCurrecy.put("GH", "GHS");
        countryToCurrecy.put("GG", "GBP");
        countryToCurrecy.put("GI", "GIP");
        countryToCurrecy.put("GL", "DKK");
        countryToCurrecy.put("GM", "GMD");
        countryToCurrecy.put("GN", "GNF");
        countryToCurrecy.put("GP", "EUR");
        countryToCurrecy.put("GQ", "XAF");
        countryToCurrecy.put("GR", "EUR");
        countryToCurrecy.put("GS", "GBP");
        countryToCurrecy.put("GT", "GTQ");
        countryToCurrecy.put("GU", "USD");
        countryToCurrecy.put("GW", "XOF");
        countryToCurrecy.put("GY", "GYD");
        countryToCurrecy.put("HK", "HKD");
        countryToCurrecy.put("HM", "AUD");
        countryToCurrecy.put("HN", "HNL");
        countryToCurrecy.put("HR", "HRK");
        countryToCurrecy.put("HT", "HTG");
        countryToCurrecy.put("HU", "HUF");
        countryToCurrecy.put("ID", "IDR");
        countryToCurrecy.put("IE", "EUR");
        countryToCurrecy.put("IL", "ILS");
        countryToCurrecy.put("IM", "GBP");
        countryToCurrecy.put("IN", "INR");
        countryToCurrecy.put("IO", "USD");
        countryToCurrecy.put("IQ", "IQD");
        countryToCurrecy.put("IR", "IRR");
        countryToCurrecy.put("IS", "ISK");
        countryToCurrecy.put("IT", "EUR");
        countryToCurrecy.put("JE", "GBP");
        countryToCurrecy.put("JM", "JMD");
        countryToCurrecy.put("JO", "JOD");
        countryToCurrecy.put("JP", "JPY");
        countryToCurrecy.put("KE", "KES");
        countryToCurrecy.put("KG", "KGS");
        countryToCurrecy.put("KH", "KHR");
        countryToCurrecy.put("KI", "AUD");
        countryToCurrecy.put("KM", "KMF");
        countryToCurrecy.put("KN", "XCD");
        countryToCurrecy.put("KP", "KPW");
        countryToCurrecy.put("KR", "KRW");
        countryToCurrecy.put("KW", "KWD");
        countryToCurrecy.put("KY", "KYD");
        countryToCurrecy.put("KZ", "KZT");
        countryToCurrecy.put("LA", "LAK");
        countryToCurrecy.put("LB", "LBP");
        countryToCurrecy.put("LC", "XCD");
        countryToCurrecy.put("LI", "CHF");
        countryToCurrecy.put("LK", "LKR");
        countryToCurrecy.put("LR", "LRD");
        countryToCurrecy.put("LS", "LSL");
        countryToCurrecy.put("LT", "LTL");
        countryToCurrecy.put("LU", "EUR");
        countryToCurrecy.put("LV", "LVL");
        countryToCurrecy.put("LY", "LYD");
        countryToCurrecy.put("MA", "MAD");
        countryToCurrecy.put("MC", "EUR");
        countryToCurrecy.put("MD", "MDL");
        countryToCurrecy.put("ME", "EUR");
        countryToCurrecy.put("MF", "EUR");
        countryToCurrecy.put("MG", "MGA");
        countryToCurrecy.put("MH", "USD");
        countryToCurrecy.put("MK", "MKD");
        countryToCurrecy.put("ML", "XOF");
        countryToCurrecy.put("MM", "MMK");
        countryToCurrecy.put("MN", "MNT");
        countryToCurrecy.put("MO", "MOP");
        countryToCurrecy.put("MP", "USD");
        countryToCurrecy.put("MQ", "EUR");
        countryToCurrecy.put("MR", "MRO");
        countryToCurrecy.put("MS", "XCD");
        countryToCurrecy.put("MT", "EUR");
        countryToCurrecy.put("MU", "MUR");
        countryToCurrecy.put("MV", "MVR");
        countryToCurrecy.put("MW", "MWK");
        countryToCurrecy.put("MX", "MXN");
        countryToCurrecy.put("MY", "MYR");
        countryToCurrecy.put("MZ", "MZN");
        countryToCurrecy.put("NA", "NAD");
        countryToCurrecy.put("NC", "XPF");
        countryToCurrecy.put("NE", "XOF");
        countryToCurrecy.put("NF", "AUD");
        countryToCurrecy.put("NG", "NGN");
        countryToCurrecy.put("NI", "NIO");
        countryToCurrecy.put("NL", "EUR");
        countryToCurrecy.put("NO", "NOK");
        countryToCurrecy.put("NP", "NPR");
        countryToCurrecy.put("NR", "AUD");
        countryToCurrecy.put("NU", "NZD");
        countryToCurrecy.put("NZ", "NZD");
        countryToCurrecy.put("OM", "OMR");
        countryToCurrecy.put("PA", "PAB");
        countryToCurrecy.put("PE", "PEN");
        countryToCurrecy.put("PF", "XPF");
        countryToCurrecy.put("PG", "PGK");
        countryToCurrecy.put("PH", "PHP");
        countryToCurrecy.put("PK", "PKR");
        countryToCurrecy.put("PL", "PLN");
        countryToCurrecy.put("PM", "EUR");
        countryToCurrecy.put("PN", "NZD");
        countryToCurrecy.put("PR", "USD");
        countryToCurrecy.put("PS", "ILS");
        countryToCurrecy.put("PT", "EUR");
        countryToCurrecy.put("PW", "USD");
        countryToCurrecy.put("PY", "PYG");
        countryToCurrecy.put("QA", "QAR");
        countryToCurrecy.put("RE", "EUR");
        countryToCurrecy.put("RO", "RON");
        countryToCurrecy.put("RS", "RSD");
        countryToCurrecy.put("RU", "RUB");
        countryToCurrecy.put("RW", "RWF");
        countryToCurrecy.put("SA", "SAR");
        countryToCurrecy.put("SB", "SBD");
        countryToCurrecy.put("SC", "SCR");
        countryToCurrecy.put("SD", "SDG");
        countryToCurrecy.put("SE", "SEK");
        countryToCurrecy.put("SG", "SGD");
        countryToCurrecy.put("SH", "SHP");
        countryToCurrecy.put("SI", "EUR");
        countryToCurrecy.put("SJ", "NOK");
        countryToCurrecy.put("SK", "EUR");
        countryToCurrecy.put("SL", "SLL");
        countryToCurrecy.put("SM", "EUR");
        countryToCurrecy.put("SN", "XOF");
        countryToCurrecy.put("SO", "SOS");
        countryToCurrecy.put("SR", "SRD");
        countryToCurrecy.put("SS", "USD");
        countryToCurrecy.put("ST", "STD");
        countryToCurrecy.put("SV", "SVC");
        countryToCurrecy.put("SX", "ANG");
        countryToCurrecy.put("SY", "SYP");
        countryToCurrecy.put("SZ", "SZL");
        countryToCurrecy.put("TC", "USD");
        countryToCurrecy.put("TD", "XAF");
        countryToCurrecy.put("TF", "EUR");
        countryToCurrecy.put("TG", "XOF");
        countryToCurrecy.put("TH", "THB");
        countryToCurrecy.put("TJ", "TJS");
        countryToCurrecy.put("TL", "USD");
        countryToCurrecy.put("TK", "NZD");
        countryToCurrecy.put("TM", "TMT");
        countryToCurrecy.put("TN", "TND");
        countryToCurrecy.put("TO", "TOP");
        countryToCurrecy.put("TR", "TRY");
        countryToCurrecy.put("TT", "TTD");
        countryToCurrecy.put("TV", "AUD");
        countryToCurrecy.put("TW", "TWD");
        countryToCurrecy.put("TZ", "TZS");
        countryToCurrecy.put("UA", "UAH");
        countryToCurrecy.put("UG", "UGX");
        countryToCurrecy.put("UM", "USD");
        countryToCurrecy.put("US", "USD");
        countryToCurrecy.put("UY", "UYU");
        countryToCurrecy.put("UZ", "UZS");
        countryToCurrecy.put("VA", "EUR");
        countryToCurrecy.put("VC", "XCD");
        countryToCurrecy.put("VE", "VEF");
        countryToCurrecy.put("VG", "USD");
        countryToCurrecy.put("VI", "USD");
        countryToCurrecy.put("VN", "VND");
        countryToCurrecy.put("VU", "VUV");
        countryToCurrecy.put("WF", "XPF");
        countryToCurrecy.put("WS", "WST");
        countryToCurrecy.put("YE", "YER");
        countryToCurrecy.put("YT", "EUR");
        countryToCurrecy.put("ZA", "ZAR");
        countryToCurrecy.put("ZM", "USD");
        countryToCurrecy.put("ZW", "BWP");
    }
}
