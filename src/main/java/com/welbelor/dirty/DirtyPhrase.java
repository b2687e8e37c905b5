/*
 * Ties matched page text to the config entry it matched and to the page rectangles it covers; the
 * drawable paints over these rectangles and the controller tests taps against them.
 */
package com.welbelor.dirty;

import android.graphics.RectF;
import android.util.Log;

import com.peldevo.dlreader.jni.RMRangeInfo;

public class DirtyPhrase {

    public static final String TAG = DirtyWordsController.TAG;
    public static final boolean DEBUG = true;
	
	String phrase;
	/**
	 * Null until setBoxes runs; the controller sets the boxes before adding the phrase to its
	 * list.
	 */
	RectF[] boxes;
	ConfigPhrase config;
	public DirtyPhrase(String phrase, ConfigPhrase config) {
		this.phrase = phrase;
		this.config = config;
	}

	/**
	 * Each rectangle is copied because the controller releases the range info right after this
	 * call; with DEBUG on, every box is logged.
	 */
	public void setBoxes(RMRangeInfo rangeInfo) {
		
		boxes = new RectF[rangeInfo.getBoxCount()];
		for (int i=0; i<rangeInfo.getBoxCount(); i++) {
            RectF r = rangeInfo.getBox(i, false);
            boxes[i] = new RectF(r);
            if (DEBUG) Log.d(TAG, "[setBoxes] "+
             		"word: "+ phrase + "\t " +
            		"i: "+ i +", " +
                    "left: "+ (int)r.left + ", " +
                    "top: "+ (int)r.top + ", "+
                    "right: "+ (int)r.right + ", "+
                    "bottom: "+ (int)r.bottom + ", "+
                    "width: "+ (int)r.width() + ", "+
                    "height: "+ (int)r.height());

		}
	}



}
