/*
 * Holds a bookmark together with an integer y value, both public and mutable.
 */
package com.welbelor.rmsdk;

import com.welbelor.model.Bookmark;

public class RmsdkBookmarkPlacePair {
	public Bookmark bookmark;
	public Integer y;
	
	public RmsdkBookmarkPlacePair(Bookmark b, Integer y) {
		this.y = y;
		this.bookmark = b;
	}
}
