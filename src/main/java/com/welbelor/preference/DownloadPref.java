/*
 * Holds the single key under which the download queue is saved in its own preference group, stored
 * as "DOWNLOAD_QUEUE".
 */
package com.welbelor.preference;

public enum DownloadPref implements Saveable {
        DOWNLOAD_QUEUE,
        ;
        String key;

        private DownloadPref() {
            this.key = this.toString();
        }

        private DownloadPref(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
