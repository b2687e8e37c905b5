/*
 * Maps media format codes to display names kept in two static tables filled once at class load.
 * Short names merge the open and DRM variants, so "epub" and "eepub" both give "ePub".
 */
package com.welbelor.model;

import java.util.HashMap;
import java.util.Map;

public class MediaFormat {
	//---- Format Constants and Methods for Retrieving Long and Short Names
	static final Map<String, String> longNames = new HashMap<String, String>(); 
	static final Map<String, String> shortNames = new HashMap<String, String>();
	static {
		longNames.put("epub", "Open ePub");
		longNames.put("eepub", "Adobe DRM ePub");
		longNames.put("pdf", "Open PDF");
		longNames.put("epdf", "Adobe DRM PDF");
		longNames.put("mp3", "MP3 Audio");
		longNames.put("mp4", "MP4 Video");
		
		shortNames.put("epub", "ePub");
		shortNames.put("eepub", "ePub");
		shortNames.put("pdf", "PDF");
		shortNames.put("epdf", "PDF");
		shortNames.put("mp3", "MP3");
		shortNames.put("mp4", "Video");
	}
	/**
	 * A code with no table entry, including null, falls back to itself: "xyz" returns "xyz", while
	 * "epdf" returns "Adobe DRM PDF".
	 */
	static String formatToLong(String format) { 
		String name = longNames.get(format);
		return name == null ? format : name; 
	}
	static String formatToShort(String format) { 
		String name = shortNames.get(format);
		return name == null ? format : name; 
	}
}
