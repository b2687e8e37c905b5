package com.pf.inktera.activities.rmsdk;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pf.bruno.R;

/**
 * One page of the ViewFlipper. The rendered page is shown by an ImageView inside this frame, so
 * tips (TipAbsView) and the dog-ear can be laid over it; the image calls are passed to that view.
 */
public class PageView extends FrameLayout {

	ImageView mImageView;

	ImageView mDogEarView;

	public PageView(Context context) {
		this(context, null);
	}

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new ImageView(context);
		// The page image is child 0 and fills the frame, so every later child is drawn above it.
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setImageDrawable(Drawable drawable) {
		mImageView.setImageDrawable(drawable);
	}

	public Drawable getDrawable() {
		return mImageView.getDrawable();
	}

	public void setImageMatrix(Matrix matrix) {
		mImageView.setImageMatrix(matrix);
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		mImageView.setScaleType(scaleType);
	}

	/**
	 * The filter reaches only the page image, not the dog-ear or tips.
	 */
	public void setColorFilter(ColorFilter colorFilter) {
		mImageView.setColorFilter(colorFilter);
	}

	/**
	 * Shows or hides the dog-ear in the top right corner of a bookmarked page.
	 */
	public void showDogEar(boolean show) {
		// Created on first show. At index 1 it sits just above the image and below any tips
		// already added.
		if (show && mDogEarView == null) {
			mDogEarView = new ImageView(getContext());
			mDogEarView.setImageResource(R.drawable.rmsdk_dog_ear);
			addView(mDogEarView, 1, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		if (mDogEarView != null) {
			// Hiding uses GONE and keeps the view for reuse.
			mDogEarView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
