package com.pf.inktera.activities.rmsdk;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.peldevo.dlreader.TextRange;
import com.welbelor.model.Bookmark;

import java.util.List;

/**
 * Paints the text boxes of one highlight (its TextRange laid out on the current screen) over the
 * page, in page coordinates. A highlight that carries a note is painted in the note colour.
 */
public class HighlightDrawable extends Drawable {

	/**
	 * Both colours are ARGB with alpha 0x66 (102 of 255, about 40%), so the text stays visible
	 * underneath.
	 */
	static final int HIGHLIGHT_COLOR = 0x66FFD700;

	static final int NOTE_COLOR = 0x6633B5E5;

	Bookmark mBookmark;

	List<RectF> mBoxes;

	Paint mPaint = new Paint();

	public HighlightDrawable(Bookmark bookmark, TextRange textRange, List<RectF> boxes, String snippet) {
		mBookmark = bookmark;
		mBoxes = boxes;
		// The colour is fixed here. A note added or removed later shows only in a new drawable.
		mPaint.setColor(TextUtils.isEmpty(bookmark.annotation) ? HIGHLIGHT_COLOR : NOTE_COLOR);
	}

	public Bookmark getBookmark() {
		return mBookmark;
	}

	/**
	 * Whether the point, in view coordinates, falls in one of the boxes once mapped by the
	 * matrix the page is shown with.
	 */
	public boolean contains(Matrix matrix, float x, float y) {
		// A single RectF is reused for every mapped box.
		RectF clickBox = new RectF();
		for (RectF box : mBoxes) {
			matrix.mapRect(clickBox, box);
			if (clickBox.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas) {
		for (RectF box : mBoxes) {
			// Boxes are drawn unmapped, so the canvas must already carry the page transform.
			canvas.drawRect(box, mPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// The paint colours carry alpha.
		return PixelFormat.TRANSLUCENT;
	}
}
