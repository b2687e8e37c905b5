/*
 * Names the reading settings kept in the ReaderPref group, such as font, brightness, night mode,
 * orientation lock and alignment; PreferenceManager stores each under its key.
 */
package com.welbelor.preference;

// Saved preference
public enum ReaderPref implements Saveable {
        FONT_SIZE,
        FONT_SCALE,
        BRIGHTNESS_PERCENTAGE,
        FONT_SANS_SERIF,
        NIGHT_MODE,
        ORIENTATION_LOCK,
        RIGHT_JUSTIFY,
        ADOBE_STYLING,
        SCALE_OPTION,
        DAY_OPTION,
        FONT_OPTION,
        ALIGN_OPTION,
        LOCK_OPTION,
        CLEAN_LEVEL,
        ;
        String key;

        /**
         * Every constant here uses this constructor, so each key equals the constant name.
         */
        private ReaderPref() {
            this.key = this.toString();
        }

        private ReaderPref(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
