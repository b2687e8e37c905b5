/*
 * Names app-wide values; clearAllExceptDeviceKey leaves this whole group untouched.
 */
package com.welbelor.preference;

public enum AppPref implements Saveable {
    REMOTE_SERVER,
    UUID,
    /**
     * Stored under ".deviceKey" rather than its constant name.
     */
    deviceKey(".deviceKey"),
    ;
    String key;

    private AppPref() {
        this.key = this.toString();
    }

    private AppPref(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
