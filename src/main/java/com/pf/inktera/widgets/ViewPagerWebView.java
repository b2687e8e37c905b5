/*
 * A web view placed inside a ViewPager that blocks the pager from intercepting while it is
 * touched. A horizontal fling pages the pager, but only when the inherited overScrollLeft or
 * overScrollRight flag allows that direction. calcOverscroll runs on down, up and cancel before
 * the pager is locked or released.
 */
package com.pf.inktera.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welbelor.util.ActivityUtil;

public class ViewPagerWebView extends OverscrollWebView{

	
	private ViewPager mParent;
	GestureDetector mFlingDetector;
	MotionEvent lastEvent;
	
	final GestureDetector.SimpleOnGestureListener mFlingListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX,
				float velocityY) {

			boolean result = false;

			if (Math.abs(velocityX) > Math.abs(velocityY)){
				
				result = true;

				// A rightward fling goes back a page and a leftward fling goes forward. For 5
				// pages, forward from index 4 gives (4 + 1) % 5 = 0 and wraps to the first page.
				if (velocityX > 0 && overScrollLeft) {
					int target = mParent.getCurrentItem();
					mParent.setCurrentItem(((target-1)%mParent.getAdapter().getCount()), true);
				} else if (velocityX < 0 && overScrollRight){
					int target = mParent.getCurrentItem();
					mParent.setCurrentItem(((target+1)%mParent.getAdapter().getCount()), true);
				}
				
			}

			// True for any mostly-horizontal fling, even when neither flag allowed a page change.
			return result;
		}

	};
		
	
	
	public ViewPagerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.mFlingDetector = new GestureDetector(context, this.mFlingListener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
		//if we're inside a view pager, tell it not to mess with us
		if (mParent == null){
			mParent = (ViewPager)ActivityUtil.findClassParent(ViewPager.class, this);
		}
		
		boolean result;
		
		if (mParent == null){
			result = super.onTouchEvent(e);
		} else {
			
			int action = e.getAction();
			
			if (action == MotionEvent.ACTION_DOWN ){
				this.calcOverscroll();
				// Stops the pager from taking over while the page is scrolled. The lock is
				// released on up or cancel.
				mParent.requestDisallowInterceptTouchEvent(true);
				result = super.onTouchEvent(e);
			} else {
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					this.calcOverscroll();
					mParent.requestDisallowInterceptTouchEvent(false);
				}
				
				// The detector is fed every event after the down, and its result is ignored, so
				// the web view still handles every event.
				mFlingDetector.onTouchEvent(e);
				result = super.onTouchEvent(e);
			}

		}
		
		
		return result;
		
	}


	
	
}
