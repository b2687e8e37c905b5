/*
 * Builds the price filter options shown to the user, and converts a chosen filter's bounds into
 * the currency the API expects. getPriceFilters always puts three fixed entries first (any, free,
 * not free), then one "under x" entry per filter level. Each filter level is an index into the
 * tier price list for the current currency. Each entry's index equals its position in the returned
 * array.
 */
package com.welbelor.fragments;

import android.content.Context;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.core.InAppBillingController;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Currency;
import com.welbelor.model.PinType;
import com.welbelor.util.Country;
import com.welbelor.util.Strings;
import com.welbelor.util.Utils;

import java.util.List;

public class PriceFilter {
    public int index;
    public String label;
    public Double minPrice;
    public Double maxPrice;
    public String currency;

    private PriceFilter(int index, String label, Double min, Double max, String currency) {
        this.index = index;
        this.label = label;
        this.minPrice = min;
        this.maxPrice = max;
        this.currency = currency;
    }
    /**
     * The tier prices list must not be empty, and every filter level must be a valid index into
     * it. For example, with levels {8, 18} the result has 5 entries, at indices 0 to 4.
     */
    public static PriceFilter[] getPriceFilters() {
        String code = Application.getCurrency();
        // offset is the number of fixed entries placed before the level-based ones.
        int offset = 3, list[] = null;
        Context context = Application.getContext();
        if (Utils.isMediaRewards()) {
            list = new int[] { 8, 18, 28, 38, 48};
        } else {
            list = Country.getFilterLevels(code);
        }
        List<Double> prices = com.welbelor.core.InAppBillingController.getTierPrices(code);
        PriceFilter[] filters = new PriceFilter[list.length + offset];
        filters[0] = new PriceFilter(0, context.getString(Utils.isMediaRewards() ? R.string.credit_filter_any : R.string.price_filter_any), 0.0, prices.get(prices.size() - 1), code);
        filters[1] = new PriceFilter(1, context.getString(R.string.price_filter_free), 0.0, 0.0, code);
        // Not-free spans from 0.01 up to the same last tier price as "Any".
        filters[2] = new PriceFilter(2, context.getString(R.string.price_filter_not_free), 0.01, prices.get(prices.size() - 1), code);
        for (int i = 0; i < list.length; i++) {
            Double max = prices.get(list[i]);
            String usd;
            if (Utils.isMediaRewards()) {
                // Media rewards show credits: for example a max of 9.99 with a rate of 2 gives
                // floor(10.99 * 2) = 21.0, shown as 21 after the next line.
                usd = String.valueOf(Math.floor((max + 1) * PinType.MEDIA_CREDIT.dollarToData));
            } else {
                usd = Strings.formatMoney(max, code);
            }
            // Strips a trailing run of zeros after the decimal point, so "21.0" and "5.00" lose
            // their decimals, while "12.50" is left as it is.
            usd = usd.replaceAll("\\.0+(?!\\d)", "");
            filters[i + offset] = new PriceFilter(i + offset, context.getString(
                    Utils.isMediaRewards() ? R.string.credit_filter_under_x : R.string.price_filter_under_x, usd), 0.0, max, code);
        }
        return filters;
    }

    public Double getApiMinPrice() {
        return toApiPrice(minPrice, currency);
    }

    public Double getApiMaxPrice() {
        return toApiPrice(maxPrice, currency);
    }

    /**
     * Converts from the filter's own currency into the currency of the signed-in account's
     * country. Without an account or country, it uses the application's country instead.
     */
    static Double toApiPrice(Double price, String currency) {
        Account account = BrunoApi.getInstance().getCurrentAccount();
        String apiCurrency;
        if (account != null && account.country != null) {
            apiCurrency = Currency.getCurrency(account.country);
        } else {
            apiCurrency = Currency.getCurrency(Application.getCountry());
        }
        return Currency.exchange(price, currency, apiCurrency).value;
    }
}
