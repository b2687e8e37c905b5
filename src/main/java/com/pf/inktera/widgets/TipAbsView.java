/*
 * Draws a tip bubble and a diamond pointer as absolutely positioned children of an overlay that
 * fills a FrameLayout. The bubble is kept inside the parent horizontally and placed below or above
 * an anchor point, depending on the room above it. Positions are recomputed on every measure pass.
 * For that reason addToFrameLayout must set mParentRef and mAnchor before the first measure, and
 * setColor only takes effect on a following measure. The overlay fades in when it is added.
 */
package com.pf.inktera.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.pf.bruno.R;
import com.welbelor.core.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Shows a tip with an anchor point
 *
 */
public class TipAbsView extends AbsoluteLayout {	

	
	View mContentView;
	ImageView mDiamondView;
	/**
	 * Rewritten by clampY on each measure. TOP means the bubble hangs below the anchor with the
	 * diamond on its top edge.
	 */
	int mCarrotGravity = Gravity.BOTTOM;
	WeakReference<FrameLayout> mParentRef;
	PointF mAnchor;
	/**
	 * White means no tint is applied.
	 */
	int mColor = Color.WHITE;
	
	private static final String TAG = Application.TAG("TipView");
	private static final boolean DEBUG = false;
	
	public TipAbsView(Context context, View contentView) {
		super(context);
		this.mContentView = contentView;

		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		this.mDiamondView = createDiamondView(context);
		
	}
	
	protected ImageView createDiamondView(Context context){
		ImageView view =  new ImageView(context);
		Drawable bg = getResources().getDrawable(R.drawable.tip_diamond);
		int size = getDiamondSize();
		bg.setBounds(0,0,size,size);
		view.setBackgroundDrawable(bg);
		view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		
		return view;
	}


	int getDiamondSize(){
		return getResources().getDimensionPixelSize(R.dimen.tip_diamond_size);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec 0 is UNSPECIFIED with size 0, so the children measure at their natural size before
		// being positioned.
		super.onMeasure(0, 0);
		setPositions(this.mContentView.getMeasuredWidth(), this.mContentView.getMeasuredHeight());
		setColors();
		
		View parent = this.mParentRef.get();
		// The overlay then takes the parent's full measured size, so the absolute coordinates are
		// in the parent's space.
		this.setMeasuredDimension(parent.getMeasuredWidth(), parent.getMeasuredHeight());
	}


	void setColors(){
		if(this.mColor != Color.WHITE){
			// MULTIPLY tints the white artwork toward mColor. The content view's own background is
			// replaced with the tip border before it is tinted.
			this.mDiamondView.getBackground().setColorFilter(this.mColor, PorterDuff.Mode.MULTIPLY);
			this.mContentView.setBackgroundResource(R.drawable.tip_border);
	    	this.mContentView.getBackground().setColorFilter(this.mColor, PorterDuff.Mode.MULTIPLY);
		}
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}


	private void setPositions(int contentViewWidth, int contentViewHeight){
		
		int x = clampX(contentViewWidth);
		int y = clampY(contentViewHeight);
		int d = getDiamondSize();
		int dr = d/2;
		//center the diamond horizontally on the anchor
		int diamondLeftX = (int) mAnchor.x - dr;
		
		if(mCarrotGravity == Gravity.TOP){
			
			// Below the anchor the diamond's top sits at the anchor, and the bubble starts half a
			// diamond lower, so the diamond overlaps its top edge.
			setAbsolutePosition(this.mContentView, x, y+dr);
			setAbsolutePosition(this.mDiamondView, diamondLeftX, y);
		} else {
			setAbsolutePosition(this.mContentView, x, y-dr);
			// Above the anchor the bubble ends half a diamond above it, and the diamond's top sits
			// at anchor.y - d, straddling the bubble's bottom edge.
			setAbsolutePosition(this.mDiamondView, diamondLeftX, y + contentViewHeight - d);
		} 
		 
		
	}


	private int clampX(int contentViewWidth) {
		int halfWidth = contentViewWidth/2;

		int x;
		
		FrameLayout parent = mParentRef.get();
		// For a parent 1000 px wide and a 400 px bubble, anchor x 100 gives 0, anchor x 900 gives
		// 600, and anchor x 500 gives 300 (centred).
		if (this.mAnchor.x < halfWidth){
			x = 0;
		} else if (this.mAnchor.x > parent.getWidth() - halfWidth){
			x = parent.getWidth() - contentViewWidth;
		} else {
			x = (int)(this.mAnchor.x - halfWidth);
		}
		return x;
	}
	
	private int clampY(int contentViewHeight) {

		int y;
		
		// With a 200 px bubble, anchor y 150 lacks room above, so y = 150 with TOP. Anchor y 500
		// gives y = 300 with BOTTOM.
		if (this.mAnchor.y < contentViewHeight){
			y = (int)this.mAnchor.y;
			mCarrotGravity = Gravity.TOP;
		} else {
			y = (int)this.mAnchor.y - contentViewHeight;
			mCarrotGravity = Gravity.BOTTOM;
		}
		
		return y;
		
	}

	public void addToFrameLayout(FrameLayout parent, PointF anchor) {
		this.mParentRef = new WeakReference<FrameLayout>(parent);
		this.mAnchor = anchor;
		
		// The diamond is added first so the bubble draws over its overlapping half.
		this.addView(this.mDiamondView);
		this.addView(this.mContentView);
		
		parent.addView(this);
		
		this.displayAnimated();
	}



	void setAbsolutePosition(View view, int x, int y){
		LayoutParams params = new LayoutParams(view.getMeasuredWidth(), view.getMeasuredHeight(), x, y); 
		view.setLayoutParams(params);
	}


	public static void removeAll(FrameLayout parent){
		// Walks backwards so removing a child does not shift the indices still to be visited.
		for(int i = parent.getChildCount() - 1; i >= 0; i--){
			View view = parent.getChildAt(i);
			if(view instanceof TipAbsView){
				parent.removeViewAt(i);
			}
		}
	}
	
	public void remove(FrameLayout parent){
		if (parent != null){
			parent.removeView(this);
		}
	}
	
	void displayAnimated(){

		Collection<Animator> animators = new ArrayList<Animator>();

		animators.add(ObjectAnimator.ofFloat(this, "alpha", 0f, 1f));

		for(Animator anim: animators){
			// A 250 ms fade from transparent. The overshoot interpolator pushes alpha briefly past
			// 1 before it settles.
			anim.setDuration(250);
			anim.setInterpolator(new OvershootInterpolator());
		}

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(animators);
		animatorSet.start();
	}

	public void setColor(int color) {
		this.mColor = color;
	}

}
