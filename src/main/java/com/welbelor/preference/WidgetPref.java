/*
 * Names the widget's saved search terms and category, each stored under its constant name in the
 * WidgetPref preference group.
 */
package com.welbelor.preference;

    public enum WidgetPref implements Saveable {
        SEARCH_TERMS,
        CATEGORY,
        ;
        String key;

        private WidgetPref() {
            this.key = this.toString();
        }

        private WidgetPref(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
