/*
 * Names store and library view state, such as item lists, the last tab and previous library items,
 * each stored under its constant name.
 */
package com.welbelor.preference;

public enum StorePref implements Saveable {
        ITEM_LISTS,
        LAST_TAB,
        PREVIOUS_LIBRARY_ITEMS,
        ;
        String key;

        private StorePref() {
            this.key = this.toString();
        }

        private StorePref(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
