package com.welbelor.dialogs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A line with two thumbs selecting a range between the absolute bounds given to the constructor.
 * Values are of the bounds' own type (Integer, Long, Float or Double); whole types are rounded.
 * Setting a value from code does not notify the listener; dragging does, on release or, with
 * setNotifyWhileDragging(true), at every move.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;
    /**
     * Opaque ARGB colour for the selected segment, the thumb rings and a pressed thumb.
     */
    private static final int ACTIVE_COLOR = 0xff33b5e5;

    /**
     * Kept only for its type, so toValue can give values back as Integer, Long, Float or Double.
     */
    private final T mAbsoluteMin;
    /**
     * All arithmetic is done in double for every supported type.
     */
    private final double mAbsMin, mAbsMax;
    /**
     * The selection as fractions of the range: 0 is the absolute minimum and 1 the maximum. The
     * clamps in the setters and trackTouch keep 0 <= mNormalizedMin <= mNormalizedMax <= 1.
     */
    private double mNormalizedMin = 0d, mNormalizedMax = 1d;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius, mLineHeight, mDefaultWidth;
    private int mPressedThumb = NO_THUMB;
    private boolean mNotifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> mListener;

    /**
     * Only absoluteMin's type is checked; absoluteMax is just read as a double. Equal bounds
     * normalize every value to 0, so both thumbs sit at the left end.
     */
    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        if (!(absoluteMin instanceof Integer || absoluteMin instanceof Long
                || absoluteMin instanceof Float || absoluteMin instanceof Double)) {
            throw new IllegalArgumentException("unsupported number type: " + absoluteMin.getClass());
        }
        mAbsoluteMin = absoluteMin;
        mAbsMin = absoluteMin.doubleValue();
        mAbsMax = absoluteMax.doubleValue();

        float density = context.getResources().getDisplayMetrics().density;
        mThumbRadius = 12 * density;
        mLineHeight = 4 * density;
        mDefaultWidth = 200 * density;
        setFocusable(true);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    /**
     * Kept between the absolute minimum and the selected maximum.
     */
    public void setSelectedMinValue(T value) {
        // The minimum cannot pass the current maximum, so when moving both values above the
        // current maximum, set the maximum first.
        mNormalizedMin = clamp(normalize(value), 0d, mNormalizedMax);
        invalidate();
    }

    /**
     * Kept between the selected minimum and the absolute maximum.
     */
    public void setSelectedMaxValue(T value) {
        // Example: with a selection of 0.2 to 0.4, setting the maximum to 0.1 leaves it at 0.2.
        mNormalizedMax = clamp(normalize(value), mNormalizedMin, 1d);
        invalidate();
    }

    private double normalize(T value) {
        // With bounds 10..50, the value 20 gives 0.25. Equal bounds give 0 to avoid dividing by
        // zero.
        return mAbsMax == mAbsMin ? 0d : (value.doubleValue() - mAbsMin) / (mAbsMax - mAbsMin);
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // The inverse of normalize: 0.25 with bounds 10..50 gives 20. Whole types round, so 0.6
        // with Integer bounds 10..11 gives 11.
        double v = mAbsMin + normalized * (mAbsMax - mAbsMin);
        if (mAbsoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
        if (mAbsoluteMin instanceof Long) return (T) Long.valueOf(Math.round(v));
        if (mAbsoluteMin instanceof Float) return (T) Float.valueOf((float) v);
        return (T) Double.valueOf(v);
    }

    private static double clamp(double v, double low, double high) {
        return Math.max(low, Math.min(high, v));
    }

    private float lineLeft() {
        // Inset by one thumb radius at each end, so thumbs at 0 and 1 are drawn whole.
        return getPaddingLeft() + mThumbRadius;
    }

    private float lineWidth() {
        // Never negative, even when the view is narrower than two thumb radii plus padding.
        return Math.max(0f, getWidth() - getPaddingRight() - mThumbRadius - lineLeft());
    }

    private float toX(double normalized) {
        return (float) (lineLeft() + normalized * lineWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) mDefaultWidth : MeasureSpec.getSize(widthMeasureSpec);
        // The height is one thumb diameter plus padding. The width takes what the parent offers,
        // and the default only when unspecified.
        int height = (int) (2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = toX(mNormalizedMin), maxX = toX(mNormalizedMax);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.GRAY);
        // The grey full line is drawn first, so the selected segment and then the thumbs lie on
        // top of it.
        canvas.drawRect(lineLeft(), cy - mLineHeight / 2, lineLeft() + lineWidth(), cy + mLineHeight / 2, mPaint);
        mPaint.setColor(ACTIVE_COLOR);
        canvas.drawRect(minX, cy - mLineHeight / 2, maxX, cy + mLineHeight / 2, mPaint);

        drawThumb(canvas, minX, cy, mPressedThumb == MIN_THUMB);
        drawThumb(canvas, maxX, cy, mPressedThumb == MAX_THUMB);
    }

    private void drawThumb(Canvas canvas, float x, float cy, boolean pressed) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(pressed ? ACTIVE_COLOR : Color.WHITE);
        // Drawn at 0.8 of the radius, while thumbAt accepts touches up to two radii from the
        // centre.
        canvas.drawCircle(x, cy, mThumbRadius * 0.8f, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mLineHeight / 2);
        mPaint.setColor(ACTIVE_COLOR);
        canvas.drawCircle(x, cy, mThumbRadius * 0.8f, mPaint);
    }

    /**
     * The thumb under x, the nearer one when both are in reach. Thumbs on the same spot give the
     * one that can still move towards x.
     */
    private int thumbAt(float x) {
        float dMin = Math.abs(x - toX(mNormalizedMin));
        float dMax = Math.abs(x - toX(mNormalizedMax));
        // At density 2, a touch within 48 px of a thumb's centre picks it.
        float reach = 2 * mThumbRadius;
        if (dMin > reach && dMax > reach) return NO_THUMB;
        if (dMin < dMax) return MIN_THUMB;
        if (dMax < dMin) return MAX_THUMB;
        // At equal distance, thumbs at 1 can only move left, so the minimum thumb is taken; thumbs
        // at 0 give the maximum thumb.
        if (mNormalizedMax >= 1d) return MIN_THUMB;
        if (mNormalizedMin <= 0d) return MAX_THUMB;
        return x < toX(mNormalizedMin) ? MIN_THUMB : MAX_THUMB;
    }

    private void trackTouch(MotionEvent event) {
        // x is mapped onto the line and clamped, so a touch left of the line gives 0. A line of no
        // width gives 0 instead of dividing by zero.
        double n = lineWidth() <= 0f ? 0d : clamp((event.getX() - lineLeft()) / lineWidth(), 0d, 1d);
        if (mPressedThumb == MIN_THUMB) {
            // A dragged thumb stops at the other thumb rather than passing it.
            mNormalizedMin = Math.min(n, mNormalizedMax);
        } else if (mPressedThumb == MAX_THUMB) {
            mNormalizedMax = Math.max(n, mNormalizedMin);
        }
        invalidate();
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, toValue(mNormalizedMin), toValue(mNormalizedMax));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = thumbAt(event.getX());
                // Touches away from both thumbs get the default View handling.
                if (mPressedThumb == NO_THUMB) return super.onTouchEvent(event);
                setPressed(true);
                ViewParent parent = getParent();
                // Stops a scrolling parent from taking the drag over.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != NO_THUMB) {
                    trackTouch(event);
                    if (mNotifyWhileDragging) notifyListener();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPressedThumb != NO_THUMB) {
                    // The release position counts, and the listener then gets the final values.
                    trackTouch(event);
                    mPressedThumb = NO_THUMB;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the values reached so far and notifies no one.
                mPressedThumb = NO_THUMB;
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }
}
