/*
 * A ViewPager whose height constraint is copied from its width constraint, so it measures square.
 * Inside a SnappyHorizontalScrollView it keeps that scroller's touching flag set and blocks
 * interception for the length of a gesture, then releases both on up or cancel.
 */
package com.pf.inktera.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.welbelor.util.ActivityUtil;

/**
 * Pager that maintains a square aspect ratio, based off
 * the parent layout's width.
 *
 */
public class SquareViewPager extends ViewPager {

	
	
	private SnappyHorizontalScrollView mParent;
	
	public SquareViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// An exact width spec of 720 px yields a 720 × 720 pager.
		heightMeasureSpec = widthMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
		//if we're inside a snappy scroller, tell it not to mess with us
		if (mParent == null){
			// The lookup result is cached, and it is retried on each event while it is still null.
			mParent = (SnappyHorizontalScrollView)ActivityUtil.findClassParent(SnappyHorizontalScrollView.class, this);
		}
		
		boolean result;
		
		if (mParent == null){
			result = super.onTouchEvent(e);
		} else {
			
			int action = e.getAction();
			
			// The action is compared unmasked, so multi-pointer actions go to the final branch and
			// leave the parent's state unchanged.
			if (action == MotionEvent.ACTION_DOWN ){
				mParent.setTouching(true);
				mParent.requestDisallowInterceptTouchEvent(true);
				result = super.onTouchEvent(e);
			} else 
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

				mParent.requestDisallowInterceptTouchEvent(false);
				// Clearing the flag lets the scroller's own up handling, or a later snapToChild,
				// snap again.
				mParent.setTouching(false);
				result = super.onTouchEvent(e);
			} else 
			if (action == MotionEvent.ACTION_MOVE ){
	            mParent.setTouching(true);
				result = super.onTouchEvent(e);
			} else {
				result = super.onTouchEvent(e);
			}
			
		}
		
		
		return result;
		
	}
	
	
	
}
