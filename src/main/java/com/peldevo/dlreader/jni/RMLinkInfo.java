package com.peldevo.dlreader.jni;

import android.graphics.RectF;

/**
 *	RMLinkInfo returns information about a link in the Reflowable book
 */
public class RMLinkInfo {
	
	private int type;
	private String data;
	private RectF[] rects;
	
	private static final String TAG = "DL Reader [RMLinkInfo] ";
	
	/**
	 * interface containing the possible values to set the type in an RMLinkInfo
	 */
	public interface RMLinkInfoTypes {
		/**
		 * Link is a page-link and the data is a Book Marker string representing the link's destination location
		 */
		public final static int INTERNAL = 1;
		/**
		 * Link is a page-link and the data is a URL predicting a web page and the data pointing to an Internet-based resource
		 */
		public final static int URI = 2;
	}
	
	/**
	 * Stored as given; type is expected to be one of the RMLinkInfoTypes values, and the rects
	 * array is not copied.
	 */
	public RMLinkInfo(int type, String data, RectF[] rects) {
		this.type = type;
		this.data = data;
		this.rects = rects;
	}
	
	/**
	 * Gets the RMLinkInfoType of the link in the book
	 * @return type corresponding to the values in interface RMLinkInfoTypes
	 */
	public int getType() {
		
		return type;
	}
	
	/**
	 * Gets the associated data of a link
	 * @return null if there is no associate data, else the data. If the link is type
	 * 			INTERNAL the data will be a bookmark string, and if the link is type URI
	 * 			then the data will be a URI.
	 */
	public String getData() {
		
		return data;
	}
	
	/**
	 * Gets an array of bounding boxes defining the link text
	 * @return array of RectF bounding boxes
	 */
	public RectF[] getRects() {
		
		return rects;
	}
}
