/*
 * Names saved server response data, such as account, coupons, order items, bookmarks and voices,
 * each kept under its constant name in the ResponsePref group.
 */
package com.welbelor.preference;

// Saved preference
    public enum ResponsePref implements Saveable {
        ACCOUNT,
        ADOBE_ID_LINK,
        COUPONS,
        ORDER_ITEMS,
        BOOKMARKS,
        VOICES,
        CARRIER_PRICE_TIERS,
        ;
        String key;

        private ResponsePref() {
            this.key = this.toString();
        }

        private ResponsePref(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
