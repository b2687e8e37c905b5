/*
 * Names the per-account values kept in the AccountPref preference group, from sign-in data and IDs
 * to library filters and saved JSON; PreferenceManager stores each under its key.
 */
package com.welbelor.preference;

public enum AccountPref implements Saveable {
        ACCESS_KEY,
        AUTH_STRING,
        USERNAME,
        EMAIL_ADDRESS,
        PASSWORD_DIGEST,
        ACCOUNT_ID,
        ADOBE_ID,
        ADOBE_PASSWORD,
        LAST_READ_BOOK,
        LIBRARY_FILTER,
        LIBRARY_SORT,
        LAST_SEARCH_QUERY,
        VOICES_LOADED,
        FILTER_PRICE,
        FILTER_LANGAUGES,
        FILTER_LEXILE,
        PLAY_CURRENCY,
        USE_ACCESS_KEY,
        EULA_JSON,
        COGNITO_JSON,
        ;
        String key;

        /**
         * No constant here passes a key, so each is stored under its own name, e.g. ACCESS_KEY
         * under "ACCESS_KEY".
         */
        private AccountPref() {
            this.key = this.toString();
        }

        private AccountPref(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
