/*
 * Makes a horizontal scroller, whose first child is a ViewGroup of items, settle on an item. When
 * a touch ends it snaps to the nearest item edge if that edge is close enough. A horizontal fling
 * moves one item left or right of the item that was centred when the finger went down. The shared
 * flag mIsTouching gates all snapping, and nested views such as SquareViewPager can set it through
 * setTouching. The item container is cached in mFirstChild the first time it is needed.
 */
package com.pf.inktera.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.welbelor.core.Application;

public class SnappyHorizontalScrollView extends HorizontalScrollView {


    /**
     * Snap threshold as a fraction of the closest child's width: a 400 px child snaps only when
     * its nearest edge is under 100 px away.
     */
    private static final int SNAP_WIDTH_DIVISOR = 4;
	
	ViewGroup mFirstChild;
	GestureDetector mTapDetector;
	GestureDetector mFlingDetector;
	int mOnDownChildIdx;
	/**
	 * Starts true, so no snap can happen until a touch has ended or setTouching(false) is called.
	 */
	private boolean mIsTouching = true;

	private static final String TAG = Application.TAG("SnappyHorizontalScrollView");
	private static final boolean DEBUG = false;

	public SnappyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		this.mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
            	// Records which item was centred at touch-down; moveLeft and moveRight step from
            	// this index, not from the scroll position at fling time.
            	mOnDownChildIdx = getCurrentChildIdx();
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent upEvent) {
                // Returning true here makes onInterceptTouchEvent return false on a tap's up
                // event, so the tap reaches the child instead of being intercepted.
                return true;
            }
        });

        this.mFlingDetector = new GestureDetector(context, this.mFlingListener);
	}
	
	
	
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			// Only onSingleTapUp returns true, so every event except a completed tap falls through
			// to the normal HorizontalScrollView interception.
			if (!mTapDetector.onTouchEvent(ev)) {
				return super.onInterceptTouchEvent(ev);
			}
		} catch (IllegalArgumentException e) {
		}
		
		return result;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    boolean result = true;
	    int action = ev.getAction();
	    
	    final int actionMasked = action & MotionEvent.ACTION_MASK;
        switch (actionMasked) {
            // Clearing the flag before snapToPosition matters, because snapToPosition and
            // snapToChild do nothing while mIsTouching is true.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:{
                //we are interested in capturing single finger events only
                //2+ finger event are not of interest
                //android considers a few actions as potentially 2-finger presses
                //not just ACTION_POINTER_DOWN
                this.mIsTouching = false;
                snapToPosition();
                
                break;
            }
            case MotionEvent.ACTION_MOVE:
                //we are interested in capturing single finger events only
                //2+ finger event are not of interest
                //android considers a few actions as potentially 2-finger presses
                //not just ACTION_POINTER_DOWN
                this.mIsTouching = true;
            	break;
        }
	    
	    // When the fling detector reports a handled horizontal fling, the superclass never sees
	    // the event and the result stays true. That keeps the default fling scroll from fighting
	    // the item step.
	    if (!mFlingDetector.onTouchEvent(ev)){
	    	try {
	    	    result = super.onTouchEvent(ev);	
	    	} catch (IllegalArgumentException e) {
	    		result = false;
	    	}
	    }
	    
	    return result;
	}

	
	public void setTouching(boolean touching){
		this.mIsTouching = touching;
	}
	
	
    /**
     * Allows you to snap to the closest edge
     * 
     * @return true if we smoothscrolled to an edge.
     */
    public boolean snapToPosition(){
        
    	boolean matchedEdge = false;
    	
        if(this.mIsTouching){
            return matchedEdge;
        }
        
        
        int currentX = getScrollX();
        int rightX = currentX + this.getWidth();
        
        View closestChild = null;
		int closestChildIdx = 0;
        int closestDist = Integer.MAX_VALUE;
        
        if (this.mFirstChild == null){
			this.mFirstChild = (ViewGroup)this.getChildAt(0);
		}
        
		// Compares the view's left edge with each child's left and the view's right edge with each
		// child's right, keeping the smallest gap. With equal gaps the earlier child wins. With no
		// children closestChild stays null and the method returns false.
		for (int i = 0; i < this.mFirstChild.getChildCount(); i++) {
			View childView = this.mFirstChild.getChildAt(i);
			int left = childView.getLeft();
			int right = childView.getLeft() + childView.getMeasuredWidth();
			int distL = dist(currentX, left);
			int distR = dist(rightX, right);
			int distMin = Math.min(distL, distR);

			if (closestChild == null || distMin < closestDist) {
				closestChildIdx = i;
				closestChild = childView;
				closestDist = distMin;
			}
		}

		// For example, scrollX 950, a child at left 1000 and 400 px wide gives a gap of 50, which
		// is under 400/4 = 100, so it snaps.
		if(closestChild != null && closestDist < closestChild.getWidth()/SNAP_WIDTH_DIVISOR){
            snapToChild(closestChild, closestChildIdx);
            matchedEdge = true;
        }

        return matchedEdge;
        
    }
    
    public void moveLeft(){
    	// Clamped at index 0, so moveLeft from the first item stays on it. moveRight likewise
    	// stops at the last index.
    	int newIdx = Math.max(0, mOnDownChildIdx-1);
    	snapToChild(newIdx);
    }
    
    public void moveRight(){
    	int newIdx = Math.min(mFirstChild.getChildCount()-1, mOnDownChildIdx+1);
    	snapToChild(newIdx);
    }
    
    public int getCurrentChildIdx(){
        if (this.mFirstChild == null){
            this.mFirstChild = (ViewGroup)this.getChildAt(0);
        }
        
    	// Uses the horizontal midpoint of the viewport. With scrollX 500 and width 1000 it tests x
    	// = 1000 against each child's [left, right]. If no child contains it, the result is 0.
    	int currentX = (int) (this.getScrollX() + this.getMeasuredWidth() * 0.5f);
    	
    	for (int i = 0; i < this.mFirstChild.getChildCount(); i++) {
			View childView = this.mFirstChild.getChildAt(i);
			int left = childView.getLeft();
	        int right = childView.getRight();
	        
	        if (currentX >= left && currentX <= right){
	        	return i;
	        }
    	}
    	
    	return 0;
    }

    public void snapToChild(int childIdx) {
        snapToChild(null, childIdx);
    }
    

	private void snapToChild(View bestChild, int bestChildIdx) {
		// Ignored while a finger is down, so calls made mid-gesture, flings included, have no
		// effect until mIsTouching is false.
		if (!this.mIsTouching){
			if (this.mFirstChild == null){
				this.mFirstChild = (ViewGroup)this.getChildAt(0);
			}
			
			if (bestChild == null){
				bestChild = this.mFirstChild.getChildAt(bestChildIdx);
			}

			
			//if the child is not the first or the last, then center it on the screen
			if (bestChildIdx > 0 && bestChildIdx < this.mFirstChild.getChildCount()-1){
				int widthDisplayed = getWidth();
				int widthBestChild = bestChild.getMeasuredWidth();
				
				//if the child is too wide, just left align
				if (widthBestChild > widthDisplayed){

					smoothScrollTo(bestChild.getLeft(), 0);
				} else {
				
					// Centres the child. In a 1080 px viewport, a 600 px child at left 2000
					// scrolls to 2000 - 240 = 1760.
					smoothScrollTo(bestChild.getLeft() - (widthDisplayed - widthBestChild)/2, 0);
				}
				
			} else { //first or last child, left align it
				smoothScrollTo(bestChild.getLeft(), 0);
			}
			
		}
	}
    
	
	  final GestureDetector.SimpleOnGestureListener mFlingListener = new GestureDetector.SimpleOnGestureListener() {
	        @Override
	        public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
	            
	        	boolean result = false;
	        	
	        	// Only mostly-horizontal flings count. A positive velocityX means the finger moved
	        	// right, which reveals the previous item.
	        	if (Math.abs(velocityX) > Math.abs(velocityY)){

	        		result = true;
	            	
		        	if (velocityX > 0) {
		        		moveLeft();
		        	} else {
			        	moveRight();
		        	}
	        	} 
	        	
	            return result;
	        }

	    };
	
	
	
	
	private int dist(int px, int py){
		return Math.abs(px - py);
	}
	
	
	
}
