/*
 * Compares the current library against the item ids stored at the previous check, stores the
 * current ids for the next check, and shows a dialog naming the first new item. The ids are saved
 * as one comma-separated preference before any dialog is shown, so an item found new now is not
 * new at the next check, even if no dialog appears. On the very first check nothing is stored yet,
 * so every item counts as new.
 */
package com.welbelor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.model.OrderItem;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.StorePref;
import com.welbelor.util.ActivityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Detects library items added since the last check and tells the user about them
 */

public class NewLibraryItemController {

    private static final String TAG = Application.TAG("NewLibraryItem");
    private static final boolean DEBUG = false;

    /**
     * Returns the new items only when the dialog is posted; with no new items, no message, or a
     * missing or finishing activity it returns an empty list.
     */
    public List<OrderItem> notifyChangesSinceLastTime(final Activity activity, List<OrderItem> libraryItems) {
        List<OrderItem> newItems = getNewItems(libraryItems);
        saveOverPreviousItems(libraryItems);
        if (newItems.size() > 0) {

            final String message = compileNewItemsMessage(newItems);
            if (message != null && activity != null && !activity.isFinishing()) {
                ActivityUtil.runOnUiThreadSafely(activity, new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.library_title)
                                .setMessage(message)
                                .setNeutralButton(R.string.okay, null)
                                .show();
                    }
                });
                return newItems;
            }
        }
        return Collections.emptyList();
    }

    private String compileNewItemsMessage(List<OrderItem> newItems) {
        String message;
        OrderItem first = newItems.get(0);

        // Three or more new items show the count of the others; for example, 4 new items name the
        // first and 3 others.
        if (newItems.size() == 1) {
            message = Application.getContext().getString(R.string.x_has_been_added_to_the_library, first.getName());
        } else if (newItems.size() == 2) {
            message = Application.getContext().getString(R.string.x_and_1_other_has_been_added_to_the_library, first.getName());
        } else {
            message = Application.getContext().getString(R.string.x_and_y_others_have_been_added_to_the_library, first.getName(), newItems.size() - 1);
        }
        return message;
    }

    private void saveOverPreviousItems(List<OrderItem> libraryItems) {
        List<Long> ids = new ArrayList<>(libraryItems.size());
        for (OrderItem item : libraryItems) {
            ids.add(item.id);
        }
        // An empty library saves an empty string, which getPreviousItemIds splits into one empty
        // entry and skips, giving no ids.
        String delimited = TextUtils.join(",", ids);
        PreferenceManager.getInstance().put(StorePref.PREVIOUS_LIBRARY_ITEMS, delimited);
    }

    private List<Long> getPreviousItemIds() {
        String previousItemPref = PreferenceManager.getInstance().getString(StorePref.PREVIOUS_LIBRARY_ITEMS, null);
        List<Long> previousItemIds = new ArrayList<>();
        if (previousItemPref != null) {
            for (String id : previousItemPref.split(",")) {
                if (!TextUtils.isEmpty(id)) {
                    // Long.valueOf throws on an entry that is not a number.
                    previousItemIds.add(Long.valueOf(id));
                }
            }
        }
        return previousItemIds;
    }

    private List<OrderItem> getNewItems(List<OrderItem> libraryItems) {
        List<Long> previousItemIds = getPreviousItemIds();
        List<OrderItem> newItems = new ArrayList<>();
        for (OrderItem item : libraryItems) {
            // contains compares boxed ids with equals, so they match by value; for example, stored
            // 3,5 with a library of 3,5,8 gives only 8.
            if (!previousItemIds.contains(item.id)) {
                newItems.add(item);
            }
        }
        return newItems;
    }
}
