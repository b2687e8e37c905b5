package com.pf.inktera.activities.rmsdk;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Turns the touches on the page into a pan (one finger) or a pinch (two fingers) of the page
 * matrix. When a pinch ends the listener hears whether the fingers closed (zoom in) or spread
 * (zoom out).
 */
public class ZoomController {

	public interface ZoomListener {
		void onZoomIn(ZoomController zc);

		void onZoomOut(ZoomController zc);
	}

	static final int NONE = 0;
	static final int PAN = 1;
	static final int PINCH = 2;

	// fingers closer than this (in dp) give no reliable pinch
	private static final float MIN_PINCH_SPACING_DP = 10;

	// a pinch must change the finger spacing by this factor to count as a zoom
	private static final float ZOOM_THRESHOLD = 1.1f;

	public Matrix matrix = new Matrix();

	Matrix savedMatrix = new Matrix();

	public int mode = NONE;

	// direction of the pan since the finger went down
	public float x_dir;

	public float y_dir;

	PointF start = new PointF();

	PointF mid = new PointF();

	float oldDist = 1f;

	float scale = 1f;

	ZoomListener mListener;

	public void setListener(ZoomListener listener) {
		mListener = listener;
	}

	public int getMode() {
		return mode;
	}

	public Matrix onTouch(MotionEvent e, ReaderActivity readerActivity) {
		// 10 dp is 20 px at density 2.0.
		float minSpacing = MIN_PINCH_SPACING_DP
				* readerActivity.getResources().getDisplayMetrics().density;

		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Moves are applied to this saved copy, so each move replaces the last offset instead
			// of adding to it.
			savedMatrix.set(matrix);
			start.set(e.getX(), e.getY());
			x_dir = 0;
			y_dir = 0;
			mode = PAN;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(e);
			// Fingers closer than minSpacing leave the mode at PAN, so the pan carries on.
			if (oldDist > minSpacing) {
				savedMatrix.set(matrix);
				mid.set((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
				scale = 1f;
				mode = PINCH;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == PAN) {
				x_dir = e.getX() - start.x;
				y_dir = e.getY() - start.y;
				matrix.set(savedMatrix);
				matrix.postTranslate(x_dir, y_dir);
			} else if (mode == PINCH) {
				float newDist = spacing(e);
				if (newDist > minSpacing) {
					// Relative to the spacing at pointer down: 200 px narrowing to 100 px gives
					// scale 0.5.
					scale = newDist / oldDist;
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mode == PINCH && mListener != null) {
				// 1 / 1.1 is about 0.909. Scale 0.5 calls onZoomIn, 1.05 calls nothing, and 1.2
				// calls onZoomOut.
				if (scale < 1 / ZOOM_THRESHOLD) {
					mListener.onZoomIn(this);
				} else if (scale > ZOOM_THRESHOLD) {
					mListener.onZoomOut(this);
				}
			}
			// The remaining finger does not pan until a new ACTION_DOWN.
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}

		return matrix;
	}

	private float spacing(MotionEvent e) {
		if (e.getPointerCount() < 2) {
			// 0 is below minSpacing, so a single pointer never changes the pinch.
			return 0;
		}
		float x = e.getX(0) - e.getX(1);
		float y = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
