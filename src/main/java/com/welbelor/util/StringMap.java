/*
 * A HashMap with String keys and values that adds only a fixed serialVersionUID.
 */
package com.welbelor.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A Serializable HashMap&lt;String,String&gt;.
 */
public class StringMap extends HashMap<String, String> implements Serializable {
	private static final long serialVersionUID = 6551698641900130363L;
}
