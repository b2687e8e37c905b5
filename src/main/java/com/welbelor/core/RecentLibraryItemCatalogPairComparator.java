/*
 * Orders library items with downloaded ones first and the newest local file first among them; all
 * others are ordered by ascending absolute id.
 */
package com.welbelor.core;

import com.welbelor.model.OrderItem;

import java.io.File;
import java.util.Comparator;

public class RecentLibraryItemCatalogPairComparator implements Comparator<OrderItem> {
    public static final String TAG = Application.TAG("COMPARATOR");
    private static final boolean DEBUG = false;

    @Override
    public int compare(OrderItem lhs, OrderItem rhs) {
        int result;

        if (lhs.isDownloaded() && !rhs.isDownloaded()) {
            result = -1;
        } else if (rhs.isDownloaded() && !lhs.isDownloaded()) {
            result = 1;
        } else if (lhs.isDownloaded() && rhs.isDownloaded()) {
            // File.lastModified returns 0 for a missing file, so such items sort after downloaded
            // items whose files exist.
            File lFile = new File(lhs.getLocalPath());
            long lMod = lFile.lastModified();
            File rFile = new File(rhs.getLocalPath());
            long rMod = rFile.lastModified();
            // The result is positive when the rhs file is newer, so that item sorts ahead: lMod
            // 1000 and rMod 5000 give 1.
            result = (int) Math.signum(rMod - lMod);
        } else {
            // Neither is downloaded: order by absolute id
            long lhsId = Math.abs(lhs.id);
            long rhsId = Math.abs(rhs.id);
            // Example: ids -7 and 3 compare as 7 and 3, giving 1.
            result = lhsId == rhsId ? 0 : (lhsId < rhsId ? -1 : 1);
        }

        /* On a tie, an item that is not an access code comes before one that is. */

        if (result == 0) {
            result = Boolean.compare(lhs.isAccessCode, rhs.isAccessCode);
        }

        return result;
    }
}
