/*
 * Represents a purchased item. parse fills display and pricing fields from a response, while
 * toJSON builds a request body from the purchase inputs callers set. The remaining methods map the
 * item to local file paths, a reading position, a sort order and analytics maps. The name and
 * author come from the nested edition and are cached on first use. copyAsAccessCode makes a
 * variant with a negated id, which changes how it sorts, keeps the file path (absolute id) and
 * drops its reading position.
 */
package com.welbelor.model;

import android.text.Spanned;
import android.text.SpannedString;

import com.google.analytics.tracking.android.MapBuilder;
import com.welbelor.activemodels.LastPosition;
import com.welbelor.core.Application;
import com.welbelor.db.JsonHelper;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem extends Model implements Comparable<OrderItem>, Cloneable {

    public Long adjPinId;
    public Map<String, String> carrierParams;
    public Date createdAt;
    public String currency;
    public Edition edition;
    public String editionUuid;
    public Gallup gallup;
    /**
     * Only copies made by copyAsAccessCode set this to true.
     */
    public boolean isAccessCode = false;
    public boolean isDownloading;

    public String format;
    public String msisdn;
    public Long offerId;
    public String orderNumber;
    public int percentDownloaded;
    public Boolean redeem;
    public Double sellingPrice;
    public Double suggestedPrice;
    public Double taxAmount;
    public String territory;
    public String thumbnailUrl;

    public String titleUuid;

    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        super.parse(jsonObject);

        editionUuid = JsonHelper.optString(jsonObject, "edition_uuid");
        titleUuid = JsonHelper.optString(jsonObject, "title_uuid");
        format = JsonHelper.optString(jsonObject, "format");
        territory = JsonHelper.optString(jsonObject, "territory");

        sellingPrice = JsonHelper.optDouble(jsonObject, "selling_price");
        suggestedPrice = JsonHelper.optDouble(jsonObject, "suggested_price");
        taxAmount = JsonHelper.optDouble(jsonObject, "tax_amount");
        currency = JsonHelper.optString(jsonObject, "currency");
        // The order number is read from the camel-case key orderNumber, unlike the snake-case keys
        // around it.
        orderNumber = JsonHelper.optString(jsonObject, "orderNumber");

        edition = (Edition) JsonHelper.optModel(jsonObject, "meta_edition", Edition.class);
        thumbnailUrl = JsonHelper.optString(jsonObject, "thumbnail_url");
        createdAt = JsonHelper.optDateTime(jsonObject, "created_at");
        gallup = (Gallup) JsonHelper.optModel(jsonObject, "gallup", Gallup.class);
    }

    /**
     * In org.json, put with a null value removes the key, so a null uuid leaves that key out even
     * in the guaranteed part.
     */
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            // GUARANTEED
            o.put("edition_uuid", editionUuid);
            o.put("title_uuid", titleUuid);

            // OPTIONAL
            if (offerId != null) o.put("offer_id", offerId);
            if (redeem != null) o.put("redeem", redeem);
            if (adjPinId != null) o.put("adj_pin_id", adjPinId);
            if (carrierParams != null) o.put("carrier_params", new JSONObject(carrierParams));
            if (msisdn != null) o.put("msisdn", msisdn);

        } catch (JSONException e) {
            // The JSONException is rewrapped as unchecked, so callers need no try block.
            throw new IllegalArgumentException("Problem converting data to JSONObject: " + e.getMessage(), e);
        }
        return o;
    }

    /**
     * Caches filled lazily by the getters, or preset by copyAsAccessCode so that the edition is
     * not consulted.
     */
    Spanned _author;
    Spanned _name;

    /**
     * Needs a non-null edition on the first call unless _name was preset.
     */
    public Spanned getName() {
        if (_name == null) {
            _name = edition.getSpannedName();
        }

        return _name;
    }

    public Spanned getAuthor() {
        if (_author == null) {
            _author = edition.getJoinContributors();
        }

        return _author;
    }

    /**
     * Checks the file at getLocalPath. For ids in the legacy range it also looks under the
     * alternate id and renames that file into place, so later calls find it directly. The result
     * reflects whether the rename actually produced the file.
     */
    public boolean isDownloaded() {
        final File f = new File(getLocalPath());
        boolean result = f.isFile();

        if (!result && isDuplicateLegacyId()) {
            final File fAlternate = new File(getLocalPath(getAlternateId(), format));
            if (fAlternate.isFile()) {
                fAlternate.renameTo(f);
                result = f.isFile();
            }
        }
        return result;
    }

    public boolean isDuplicateLegacyId() {
        // Both bounds are exclusive, so only ids 200001 through 299999 qualify.
        return ((id > 200000) && (id < 300000));
    }

    public Long getAlternateId() {
        // For example, 205000 maps to 5000, 210000 and 250000 map to 310000 and 350000, and an id
        // outside the range is returned unchanged.
        return isDuplicateLegacyId() ? (id < 210000) ? (id - 200000) : (id + 100000) : id;
    }

    public String getLocalPath() {
        // The absolute id makes an access-code copy with a negative id point at the same file as
        // the original.
        return getLocalPath(Math.abs(id), format);
    }

    public static String getLocalPath(Long id, String format) {
        String ext = "epub";
        // Any format containing "pdf" picks the pdf extension; every other format, null included,
        // gets epub.
        if (format != null && format.lastIndexOf("pdf") > -1) {
            ext = "pdf";
        }

        // For example, id 42 with format "pdf" gives PATH_TO_CONTENT/42.pdf.
        return String.format(Application.PATH_TO_CONTENT + File.separator + "%s.%s", id, ext);
    }

    public String getLocalPathSDC() {
        return getLocalPath(Math.abs(id), format) + ".sdc";
    }

    public String getLocalImagePath() {
        // Uses the signed id, so an access-code copy with id -42 gets -42.jpg rather than the
        // original's image path.
        return getLocalImagePath(id);
    }

    public static String getLocalImagePath(Long id) {
        return String.format(Application.PATH_TO_CONTENT + File.separator + "%s.jpg", id);
    }

    public String getItemKey() {
        return "order_item-" + id;
    }

    public LastPosition getLastPosition() {
        // Access-code items never have a stored reading position.
        if (isAccessCode) {
            return null;
        } else {
            return LastPosition.find(getItemKey());
        }
    }

    public Integer getFileSize() {
        return null;
    }

    @Override
    public int compareTo(OrderItem orderItem) {
        // If either side is an access code, items are ordered by absolute id: ids -7 and 5 compare
        // 7 with 5 and give 1. Otherwise names are compared as strings, which needs both names to
        // resolve.
        if (isAccessCode || orderItem.isAccessCode) {
            // access codes use negative IDs, so compare absolute values
            long l1 = Math.abs(id);
            long l2 = Math.abs(orderItem.id);

            return l1 == l2 ? 0 : (l1 < l2 ? -1 : 1);
        } else {
            return getName().toString().compareTo(orderItem.getName().toString());
        }
    }

    public boolean isPDF() {
        return format != null && format.lastIndexOf("pdf") > -1;
    }

    /**
     * clone is shallow, so the copy shares edition, gallup and carrierParams with the original.
     * gallup must be non-null, and null is returned if cloning throws.
     */
    public OrderItem copyAsAccessCode() {
        OrderItem orderItem = null;

        try {
            orderItem = (OrderItem) clone();

            // access codes are marked by a negative ID
            orderItem.id = -id;
            orderItem.isAccessCode = true;
            orderItem.thumbnailUrl = gallup.coverUrl;
            orderItem._name = new SpannedString(gallup.name);
            orderItem._author = new SpannedString("Gallup");
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return orderItem;
    }

    public String analyticKey() {
        return "OI / " + id + " / " + getName().toString();
    }

    public String analyticKeyReading() {
        // Falls back to analyticKey when there is no edition.
        return edition == null ? analyticKey() : edition.id + " / " + getName().toString();
    }

    public Map<String, String> toGaTransaction() {
        // Revenue is sellingPrice plus tax: 4.99 with 0.50 tax gives 5.49. A null tax counts as 0,
        // but sellingPrice is unboxed and must be set. Shipping is fixed at 0.
        return MapBuilder.createTransaction(id.toString(),
                Application.getContext().getPackageName(),
                sellingPrice + (taxAmount == null ? 0 : taxAmount.doubleValue()),
                taxAmount == null ? 0 : taxAmount.doubleValue(), 0d, currency)
                .build();
    }

    public Map<String, String> toGaTransactionItem() {
        // Quantity is fixed at 1, the sku is "E-" plus the edition id, and the format is used as
        // the category.
        return MapBuilder.createItem(id.toString(), getName().toString(), "E-" + edition.id, format, sellingPrice, 1L, currency)
                .build();
    }
}
