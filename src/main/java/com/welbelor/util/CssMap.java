/*
 * Parses a simple CSS text into a map from each selector string to its declarations, kept in
 * source order as {property, value} pairs. Braces split selectors from bodies, semicolons split
 * declarations, and the first colon splits each pair, so "a { color: red; }" gives "a" ->
 * [["color", "red"]].
 */
package com.welbelor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

public class CssMap extends HashMap<String, List<String[]>> {
    private static final long serialVersionUID = 20140305L;
    
    /**
     * a quick and dirty parser of CSS rules into selector -> list of {property, value}
     */
    public static CssMap compile(String styles) {
        if(styles == null)
            return null;
        
        CssMap results = new CssMap();
        
        Scanner selectorScanner = new Scanner(styles);
        selectorScanner.useDelimiter("\\s*(\\{|\\})\\s*");
        while(selectorScanner.hasNext()) {
            String selector = selectorScanner.next().trim();
            // Selectors and bodies must alternate; a trailing selector without a body makes next()
            // throw NoSuchElementException.
            String values = selectorScanner.next().trim();
            
            // A selector seen again appends to its earlier list instead of replacing it.
            List<String[]> props = results.get(selector);
            if(props == null)
                props = new ArrayList<String[]>();
            
            Scanner valueScanner = new Scanner(values);
            valueScanner.useDelimiter("\\s*;\\s*");
            while(valueScanner.hasNext()) {
                String keyValue = valueScanner.next();
                int colon = keyValue.indexOf(":");
                // Entries without a colon are dropped, and splitting at the first colon keeps
                // "url(a:b)" whole as a value.
                if(colon > -1) {
                    String key = keyValue.substring(0, colon).trim();
                    String value = keyValue.substring(colon+1).trim();
                    props.add(new String[]{key, value});
                }
            }
            
            results.put(selector, props);
        }
        return results;
    }
}
