/*
 * Draws the page bitmap, then covers every box of each flagged phrase with a light rounded
 * rectangle and puts a colored dot at the box's center, so the flagged text is hidden behind a
 * marker the reader can tap.
 */
package com.welbelor.dirty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.welbelor.core.Application;

import java.util.ArrayList;
import java.util.List;

public class CleanDrawable extends BitmapDrawable {

	static final Paint bgPaint = new Paint() {
        {
            setColor(0xFFF2F2F2);
        }
    };
    
	static final Paint dotPaint = new Paint() {
        {
            setColor(0xFF6FCCDC);
        }
    };

    /**
     * Three density-independent pixels converted to screen pixels (density 2.0 gives 6 px), used
     * for both the corner rounding and the dot radius.
     */
    static final float radius = 3*Application.getContext().getResources().getDisplayMetrics().density;
    
	List<DirtyPhrase>	dirtyPhrases;
	
	@SuppressWarnings("deprecation")
	public CleanDrawable(Bitmap bitmap, List<DirtyPhrase> dirtyPhrases) {
		super(Application.getContext().getResources(), bitmap);
		// The list is copied because the controller clears its own list at the start of each scan,
		// and that must not wipe what this drawable paints.
		this.dirtyPhrases = new ArrayList<DirtyPhrase>(dirtyPhrases);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		for (DirtyPhrase phrase : dirtyPhrases) {
			for (RectF box : phrase.boxes) {
				canvas.drawRoundRect(box, radius, radius, bgPaint);
				canvas.drawCircle(box.left+box.width()/2, box.top + box.height()/2, radius, dotPaint);
			}
		}
	}

	
	
}
