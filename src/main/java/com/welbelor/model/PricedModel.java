/*
 * Keeps a catalogue item's prices parsed from JSON and turns them into cached display text.
 * Selling and suggested prices become Money either straight from the item's currency, when the
 * theme enables Interswitch, or through tier pricing, which tries carrier billing and then in-app
 * billing. adjustWithOffer swaps in an offer price and saves the first original price, and
 * revertOffer puts it back. Every change to sellingPrice goes through clearCache, which resets
 * only the spanned and display price strings, so the originally label and credits text keep their
 * first computed values.
 */
package com.welbelor.model;

import android.annotation.SuppressLint;
import android.text.Html;
import android.text.Spanned;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.core.CarrierBillingController;
import com.welbelor.core.InAppBillingController;
import com.welbelor.db.JsonHelper;
import com.welbelor.util.Theme;
import com.welbelor.util.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PricedModel extends Model {
    /**
     * Read from the same keys as sellingPrice and currency, but no method here reassigns it, so it
     * keeps the parsed value through offers and updates.
     */
    private Double nativeSellingPrice;
    private String nativeCurrency;
    public Date releaseDate;
    public Double suggestedPrice;
    private Double sellingPrice;
    public String currency;
    public Offer offer;

    private String _offerBadgeText;
    /**
     * Non-null only while an offer is applied; revertOffer uses it to restore the price and as its
     * signal that there is anything to undo.
     */
    private Double _originalSellingPrice;

    Spanned _spannedPrice;
    String _originally;
    String _credits = null;
    private String _cachedDisplayPrice;

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        releaseDate = JsonHelper.optDateOnly(json, "release_date");
        suggestedPrice = JsonHelper.optDouble(json, "suggested_price");
        sellingPrice = JsonHelper.optDouble(json, "selling_price");
        currency = JsonHelper.optString(json, "currency");
        nativeSellingPrice = JsonHelper.optDouble(json, "selling_price");
        nativeCurrency = JsonHelper.optString(json, "currency");
    }

    public boolean isFree() {
        // A missing price counts as free, the same as 0.0.
        return sellingPrice == null || sellingPrice == 0.0;
    }

    /**
     * Compares the converted Money values, not the raw doubles, so tier rounding decides the
     * result; false if either conversion gives null.
     */
    public boolean isDiscounted() {
        Money suggested = getSuggestedMoney();
        Money selling = getSellingMoney();
        return (suggested != null && selling != null && (selling.value < suggested.value));
    }

    public String getOrignallyLabel() {
        if (_originally == null) {
            // Built once and never reset by clearCache, so it keeps the first suggested price it
            // formatted.
            _originally = Application.getContext().getString(R.string.originally_x, getSuggestedMoney());
        }
        return _originally;
    }

    @SuppressLint("StringFormatMatches")
    public Spanned getSpannedPrice() {
        if (_spannedPrice == null) {
            String price;
            // Pre-release wins over free: an item with no release date shows the pre-release text
            // even at price 0.
            if (this.isPreRelease()) {
                price = Application.getContext().getString(R.string.pre_release);
            } else if (isFree()) {
                price = Application.getContext().getString(R.string.free);
            } else {
                price = getDisplayPrice();
            }
            _spannedPrice = Html.fromHtml( Application.getContext().getString(R.string.from_price, price) );
        }
        return _spannedPrice;
    }

    public Money getSuggestedMoney() {
        return getPriceMoney(suggestedPrice);
    }

    public Money getSellingMoney() {
        return getPriceMoney(sellingPrice);
    }

    public Money getNativeSellingMoney() {
        return new Money(nativeSellingPrice, nativeCurrency);
    }

    /**
     * With Interswitch the raw amount and item currency are used as they are; otherwise the amount
     * is mapped to a billing tier.
     */
    private Money getPriceMoney(Double amount) {
        if (Theme.getInstance().enableInterswitch()) {
            return new Money(amount, currency);
        }
        return getTieredPriceMoney(amount);
    }

    public Money getTieredSellingMoney() {
        return getTieredPriceMoney(sellingPrice);
    }

    /**
     * Carrier billing is asked first only when enabled; a null from it, or a disabled biller,
     * falls back to in-app billing, which may itself return null.
     */
    public Money getTieredPriceMoney(Double amount) {
        Money result=null;
        CarrierBillingController carrierBiller = Application.getCarrierBiller();
        if (carrierBiller.isEnabled()) {
            result = carrierBiller.getTierPrice(amount, currency);
        }
        if (result == null) {
            result = InAppBillingController.getTierPrice(amount, currency);
        }
        return result;
    }

    public String getDisplayPrice() {
        if (_cachedDisplayPrice == null) {
            Money money = getSellingMoney();
            if (money != null) {
                _cachedDisplayPrice = money.toString();
            } else {
                // A null Money is cached as this fixed text, so later calls don't retry the
                // conversion until clearCache runs.
                _cachedDisplayPrice = "Not Available";
            }
        }
        return _cachedDisplayPrice;
    }

    private void clearCache() {
        _spannedPrice = null;
        _cachedDisplayPrice = null;
    }

    public void adjustWithOffer(Offer offer) {
        Account account = BrunoApi.getInstance().getCurrentAccount();
        // Re-applying the same offer, or having no account or country, changes nothing; an offer
        // with no price for the country is also ignored below.
        if (this.offer == offer || account == null || account.country == null) {
            return;
        }
        Double offerPrice = offer.getSellingPrice(account.country);
        if (offerPrice != null) {
            this.offer = offer;
            // Read before sellingPrice changes so the badge can show the old price.
            String originalDisplayPrice = getDisplayPrice();
            // Saved so revertOffer can restore it. A second, different offer keeps the price saved
            // before the first offer.
            if (_originalSellingPrice == null) {
                _originalSellingPrice = sellingPrice;
            }
            sellingPrice = offerPrice;
            // Clears the caches so the next call formats offerPrice instead of returning the old
            // cached string.
            clearCache();
            String newDisplayPrice = getDisplayPrice();
            // For example, original 9.99: offer 0 gives the free badge, 4.99 gives the
            // was-and-sale badge, 12.00 gives the plain sale badge.
            if (sellingPrice <= 0) {
                _offerBadgeText = Application.getContext().getString(R.string.free_offer);
            } else if (_originalSellingPrice > offerPrice) {
                _offerBadgeText = Application.getContext().getString(R.string.was_x_on_sale_y, originalDisplayPrice, newDisplayPrice);
            } else {
                _offerBadgeText = Application.getContext().getString(R.string.on_sale_x,  newDisplayPrice);
            }
        }
    }

    public void revertOffer() {
        // Does nothing when no offer has been applied.
        if (_originalSellingPrice != null) {
            clearCache();
            sellingPrice = _originalSellingPrice;
            offer = null;
            _offerBadgeText = null;
            _originalSellingPrice = null;
        }
    }

    public String getOfferBadgeText() {
        return _offerBadgeText;
    }

    public void updateSellingPrice(PricedModel updatedModel) {
        // Copies only the selling price; any applied offer and saved original price are left as
        // they are.
        clearCache();
        sellingPrice = updatedModel.sellingPrice;
    }

    public boolean isPreRelease() {
        // No release date counts as pre-release, and the check uses the current time on each call.
        return (releaseDate == null) || releaseDate.after(new Date());
    }

    public boolean isReleased() {
        return !isPreRelease();
    }

    /**
     * Returns null outside media rewards mode or when the pin type lacks any of the three needed
     * values; a missing default pin type falls back to MEDIA_CREDIT.
     */
    public String getDisplayCredits() {
        if (Utils.isMediaRewards()) {
            if (_credits == null) {
                Account account = BrunoApi.getInstance().getCurrentAccount();
                PinType type = account.defaultPinType;
                if (type == null) {
                    type = PinType.MEDIA_CREDIT;
                }
                if (type.dollarToData != null && type.surchargeCurrency != null && type.surchargeDollars != null) {
                    Money baseDollars = Currency.exchange(sellingPrice, currency, type.surchargeCurrency);
                    // Rounded up. For example, 10.0 exchanged, with dollarToData 2.0 and surcharge
                    // 1.0, gives ceil(20.0 + 1.0) = 21. Cached once it is set.
                    _credits = String.valueOf(
                            (int) Math.ceil(
                                    (baseDollars.value*type.dollarToData) +
                                            type.surchargeDollars
                            )
                    );
                }
            }
        }
        return _credits;
    }

    /**
     * Rounded to the nearest whole percent from the converted selling value and the raw suggested
     * price; for example suggested 20.0 and selling 15.0 give round(25.0) = 25.
     */
    public long getDiscountPercent() {
        long discount = 0;
        Money roundedPrice = getSellingMoney();
        if (roundedPrice != null) {
            Double roundedValue = getSellingMoney().value;
            discount = Math.round((suggestedPrice - roundedValue) / suggestedPrice * 100);
        }
        return discount;
    }

}
