package com.pf.inktera.activities.rmsdk;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLinkInfo;
import com.welbelor.core.Application;

/**
 * Keeps the links of the screen last drawn and finds the one under a tap.
 */
public class TouchHelper {

	RMLinkInfo[] mLinks = new RMLinkInfo[0];

	/**
	 * Reads the links of the current screen. Runs on the RMSDK thread, after the screen is drawn.
	 */
	public void refresh() {
		RMBook book = Application.getCurrentBook();
		// Without a current book the list is empty, so getLinkInfoAt returns null.
		mLinks = book != null ? book.getPageLinks() : new RMLinkInfo[0];
	}

	/**
	 * The link whose box holds the tap, or null. Boxes are in page coordinates; the nav matrix
	 * maps them to the view, as for the tap.
	 */
	public RMLinkInfo getLinkInfoAt(ReaderActivity readerActivity, float x, float y) {
		Matrix matrix = readerActivity.getNavMatrix();
		RectF clickBox = new RectF();
		for (RMLinkInfo link : mLinks) {
			// Links without boxes cannot be tapped.
			if (link.getRects() == null) {
				continue;
			}
			for (RectF box : link.getRects()) {
				matrix.mapRect(clickBox, box);
				if (clickBox.contains(x, y)) {
					// When boxes overlap, the first link in array order wins.
					return link;
				}
			}
		}
		return null;
	}
}
