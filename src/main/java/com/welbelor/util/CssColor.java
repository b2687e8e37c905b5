/*
 * Turns a color string into an Android ARGB int. Exact matches in a small name table win;
 * otherwise a leading "#" with three or four hex digits is expanded to eight, and the result goes
 * to Color.parseColor. Null or unparsable input yields 0, the same int as "clear".
 */
package com.welbelor.util;

import android.graphics.Color;
import android.util.Log;

import com.welbelor.core.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * convert CSS color name and hex color to fixed color integer
 */
public class CssColor {
    public static String TAG = Application.TAG("CssColor");
    public static boolean DEBUG = false;
    
    /**
     * Lookup is case-sensitive on these lowercase keys, so "Red" misses here and is left to
     * Color.parseColor.
     */
    static Map<String, Integer> NAME_TO_COLOR_MAP = new HashMap<String, Integer>();
    
    static {
        NAME_TO_COLOR_MAP.put("black", Color.BLACK);
        NAME_TO_COLOR_MAP.put("white", Color.WHITE);
        NAME_TO_COLOR_MAP.put("gray", 0xFF808080);
        NAME_TO_COLOR_MAP.put("red", Color.RED);
        NAME_TO_COLOR_MAP.put("green", Color.GREEN);
        NAME_TO_COLOR_MAP.put("blue", Color.BLUE);
        NAME_TO_COLOR_MAP.put("cyan", Color.CYAN);
        NAME_TO_COLOR_MAP.put("yellow", Color.YELLOW);
        NAME_TO_COLOR_MAP.put("magenta", Color.MAGENTA);
        NAME_TO_COLOR_MAP.put("orange", 0xFFFF8000);
        NAME_TO_COLOR_MAP.put("purple", 0xFF800080);
        NAME_TO_COLOR_MAP.put("brown", 0xFF996633);
        NAME_TO_COLOR_MAP.put("clear", Color.TRANSPARENT);
    }
    
    /**
     * Checks membership in the name table only, so hex strings and other names that
     * Color.parseColor accepts still return false.
     */
    public static boolean isColorName(String value) {
        return NAME_TO_COLOR_MAP.containsKey(value);
    }
    
    public static int parseColor(String value) {
        if(value == null)
            return 0;
        
        Integer namedColor = NAME_TO_COLOR_MAP.get(value);
        if(namedColor != null)
            return namedColor;
        
        // In the four-digit form the first digit is alpha, so "#8f00" becomes "#88ff0000",
        // half-transparent red; strings of any other length pass through unchanged.
        String parsable = value;
        // Short forms double each digit as CSS does, e.g. "#f80" becomes "#ffff8800".
        if(value.indexOf("#") == 0) {
            // expand short forms to #aarrggbb
            if(value.length() == 4)
                parsable = "#ff" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
            else if(value.length() == 5)
                parsable = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3) + value.charAt(4) + value.charAt(4);
        }
        try {
            return Color.parseColor(parsable);
        }
        catch(IllegalArgumentException e) {
            // The error is logged and swallowed rather than passed to the caller.
            Log.e(TAG, "Could not parse color due to " + e.getMessage() + ", parsable: " + parsable);
        }
        return 0;
    }
}
