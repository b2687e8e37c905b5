/*
 * Tracks whether the web view's horizontal scroll sits at its left or right edge by refreshing two
 * flags after each scroll change. It also pauses, resumes or destroys the page as the window's
 * visibility changes.
 */
package com.pf.inktera.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.welbelor.core.Application;

/**
 * A WebView that is aware of its viewport and knows when it is over scrolling
 *
 * Also, will auto-pause and auto-resume animations (gifs, html5, etc.) when visibility
 * is set to gone (and vice versa).
 *
 */
public class OverscrollWebView extends WebView {
    private static final boolean DEBUG = false;
    private static final String TAG = Application.TAG("OverscrollWebView");

    public OverscrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Edge flags read by subclasses in this package. Before any scroll they claim the left edge
     * only.
     */
    boolean overScrollLeft = true;
    boolean overScrollRight = false;

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        calcOverscroll();
    }

    void calcOverscroll() {
        final int scrollbarPos = getVerticalScrollbarWidth();
        final int size = computeHorizontalScrollExtent();
        // The scrollbar width is taken off both the range and the right edge. For example, extent
        // 300, range 900, no scrollbar and offset 600 give a right edge of 900, which reaches the
        // range, so overScrollRight is true.
        final int range = computeHorizontalScrollRange() - scrollbarPos;
        final int offset = computeHorizontalScrollOffset();
        final int offsetRight = offset + size - scrollbarPos;
        overScrollLeft = offset <= 0;
        overScrollRight = offsetRight >= range;
    }

    private boolean mIsGone = false;

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.GONE) {
            this.mIsGone = true;
            try {
                // Called by reflection. Any failure, such as the method being absent, is ignored
                // and the page keeps running.
                WebView.class.getMethod("onPause").invoke(this);
            } catch (Exception e) {
            }
        } else if (visibility == View.VISIBLE) {
            this.mIsGone = false;
            try {
                WebView.class.getMethod("onResume").invoke(this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroyed only when the last window visibility seen was GONE, so a view detached while
        // visible stays usable.
        if (mIsGone) {
            try {
                this.destroy();
            } catch (Throwable t) {
            }
        }
    }
}
