package com.pf.inktera.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welbelor.util.ActivityUtil;

/**
 * A WebView with a GestureListener which will notify its parent
 * (SnappyHorizontalScrollView) of fling events
 *
 * Used to implement paginated scrolling display of the web view
 */
public class ScrollyWebView extends OverscrollWebView {

    /**
     * The parent is found on the first touch event, not in the constructor, because the view
     * hierarchy is not complete until then.
     */
    private SnappyHorizontalScrollView mParent;

    MotionEvent lastEvent;

    public ScrollyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFlingDetector = new GestureDetector(context, mFlingListener);
    }

    /**
     * Implements the Gesture Listener to detect, confirm, and pass on
     * horizontal fling events.
     *
     * Fling events in the vertical direction are discarded.
     */
    final GestureDetector.SimpleOnGestureListener mFlingListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean handled = false;

            // Only flings that are mostly horizontal are claimed. A vertical fling returns false
            // and goes on to the WebView's own scrolling.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                // horizontal movement
                if (velocityX > 0 && overScrollLeft)
                    mParent.moveLeft();
                else {
                    // A leftward fling moves the parent right only when the content has reached
                    // its right edge. Otherwise the WebView scrolls its own content.
                    if (velocityX < 0 && overScrollRight) {
                        mParent.moveRight();
                    }
                }
                handled = true;
            }
            return handled;
        }
    };

    GestureDetector mFlingDetector;

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // if we don't have a parent, look for one - done on the first
        // touch event, since any time prior to that is too early
        // to hit the search...
        if (null == mParent) {
            mParent = (SnappyHorizontalScrollView) ActivityUtil.findClassParent(SnappyHorizontalScrollView.class, this);
        }

        // if we still don't have a parent, skip it...
        if (null == mParent)
            return super.onTouchEvent(e);

        int action = e.getAction();

        // touch begins the DOWN event. This can be cancelled with an UP event,
        // or a MOVE event. Notification must come from this view to know
        // when the screen is being touched
        if (MotionEvent.ACTION_DOWN == action) {
            // recompute the overscroll edges
            calcOverscroll();
            // On DOWN, the parent is told a touch is in progress and is asked not to intercept.
            // The WebView then gets the whole gesture and can decide later whether it is a page
            // fling.
            mParent.setTouching(true);
            // keep the parent from intercepting this gesture
            mParent.requestDisallowInterceptTouchEvent(true);
            return super.onTouchEvent(e);
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {

            // recompute the overscroll edges
            calcOverscroll();

            // let the parent landing view handle up/cancel events
            mParent.requestDisallowInterceptTouchEvent(false);
            // On UP or CANCEL, intercepting is allowed again and touching is cleared, so the
            // parent can snap to a page.
            mParent.setTouching(false);
        } else if (MotionEvent.ACTION_MOVE == action) {
            mParent.setTouching(true);
        }

        // let them gesturize, if they feel like it
        mFlingDetector.onTouchEvent(e);

        return super.onTouchEvent(e);
    }
}
