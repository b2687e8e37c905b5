/*
 * Builds themed UI at run time. It inserts one check box per Theme subscribe option ahead of a
 * given view, then either reads the checked keys back or sends each toggle to BrunoApi as a
 * newsletter change. It also makes button backgrounds from one colour, centred inset bitmaps, and
 * swaps in a custom Typeface.
 */
package com.welbelor.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.util.Theme.SubscribeOption;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThemeUtils {
	
	/**
	 * Holds the target view's parent and the target's child index, so adding at that index places
	 * the new view just before the target.
	 */
	static class InsertionView {
		ViewGroup parent;
		int insertAt;
		
		public InsertionView(Activity a, int beforeViewId) {
			View v = a.findViewById(beforeViewId);
			if (v==null) 
				throw new IllegalArgumentException("Could not found resource id "+beforeViewId+" in activity "+a);
			parent = (ViewGroup) v.getParent();
			insertAt = -1;
			for(int i=0;i<parent.getChildCount();i++) {
				if (parent.getChildAt(i) == v) {
					insertAt = i;
					break;
				}
			}
		}
		
	}
	
	/**
	 * Inserts the subscription check boxes as part of your view layout
	 * @param a the activity holding the layout
	 * @param beforeViewId id of the view the check boxes are inserted before
	 * @return an array of CheckBoxes. They should match the order declared in the theme.
	 */
	public static CheckBox[] appendSubscriptionBoxes(Activity a, int beforeViewId) {
		// With no options nothing is inserted and an empty array is returned, so callers always
		// get a non-null array.
		SubscribeOption[] options = Theme.getInstance().getSubscribeOptions();
		if (options.length == 0)
			return new CheckBox[0];
	
		InsertionView v = new InsertionView(a, beforeViewId);
		CheckBox[] checkboxes = new CheckBox[options.length];
		
		for(int i=0;i<checkboxes.length;i++) {
			SubscribeOption option = options[i];
			CheckBox cb = new CheckBox(a);
			cb.setText(option.label);
			cb.setChecked(option.defaultValue);
			cb.setTag(option);
			cb.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Adding at insertAt + i keeps theme order. With the target at index 2, boxes go to 2,
			// 3 and 4, and the target ends at 5.
			v.parent.addView(cb, v.insertAt + i);
			checkboxes[i] = cb;
		}
		return checkboxes;
	}
	
	/**
	 * Returns the keys of checked boxes in array order. Each box needs a SubscribeOption tag, as
	 * appendSubscriptionBoxes sets, or the cast fails.
	 */
	public static List<String> parseSubscriptions(CheckBox[] boxes) {
		if (boxes==null || boxes.length==0) 
			return Collections.emptyList();
		List<String> ids = new ArrayList<String>();
		for(CheckBox cb : boxes) {
			SubscribeOption option = (SubscribeOption) cb.getTag();
			if (cb.isChecked()) ids.add(option.key);
		}
		return ids;
	}
	
	/**
	 * Each row is inflated from preference_checkbox and starts from the current account's
	 * newsletters. Every change is saved at once through BrunoApi.
	 */
	public static CheckBox[] appendSubscriptionPreferences(Activity a, int beforeViewId) {
		SubscribeOption[] options = Theme.getInstance().getSubscribeOptions();
		if (options.length == 0)
			return new CheckBox[0];
	
		final Account account = BrunoApi.getInstance().getCurrentAccount();
		final InsertionView v = new InsertionView(a, beforeViewId);
		CheckBox[] checkboxes = new CheckBox[options.length];
		
		for(int i=0;i<checkboxes.length;i++) {
			SubscribeOption option = options[i];
			ViewGroup group = (ViewGroup)a.getLayoutInflater().inflate(R.layout.preference_checkbox, null);
			TextView labelBox = (TextView)group.findViewById(R.id.pref_label);
			final CheckBox cb = (CheckBox)group.findViewById(R.id.pref_checkbox);
			// Without a separate label, the check box shows the text itself. A label is made
			// non-clickable so taps reach the row.
			if (labelBox == null) {
				cb.setText(option.label);
			} else {
				labelBox.setText(option.label);
				labelBox.setClickable(false);
			}
			// The initial state is set before the listener is attached, so loading the account's
			// values sends no add or delete calls.
			cb.setChecked(account.hasNewsletter(option.key));
			cb.setTag(option);
			v.parent.addView(group, v.insertAt + i);
			
			group.setClickable(true);
			// A tap anywhere on the row toggles the box, which fires the change listener below.
			group.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cb.setChecked(!cb.isChecked());
				}
			});
			
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Activity a = (Activity)buttonView.getContext();
					if (a != null) {
						BrunoApi api = BrunoApi.getInstance();
						final SubscribeOption option = (SubscribeOption) buttonView.getTag();
						if (isChecked) {
							api.addNewsletter(option.key);
						} else {
							api.deleteNewsletter(option.key);
						}
					}
				}
			});
			
			checkboxes[i] = cb;
		}
		
		return checkboxes;
		
	}
	
	@SuppressLint("NewApi")
	public static final void setBackgroundSafe(View v, Drawable bg) {
		// setBackground exists only from API 16, so older devices take setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16) 
			v.setBackgroundDrawable(bg);
		else
			v.setBackground(bg);
	}

	static final Drawable getDrawable(int id) {
		return Application.getContext().getResources().getDrawable(id);
	}
	
	static final int getColor(int id) {
		return Application.getContext().getResources().getColor(id);
	}
	
	/**
	 * States are matched in order, so pressed and focused come before the empty default set.
	 */
	static final Drawable buttonDrawable(int baseColor) {
		StateListDrawable sl = new StateListDrawable();
		Resources r = Resources.getSystem();
		// The stroke is the display density rounded up. Density 2.625 gives 3, so the radius is 9
		// pixels.
		final int stroke = (int) Math.ceil(r.getDisplayMetrics().density);
		final int radius = stroke * 3;
		int darker = darken(baseColor, 0.75f);
		int main = baseColor;
		int lighter = lighten(baseColor, 0.5f);
		int[] colors = new int[] { lighter, main, main };
		GradientDrawable dd;
		dd = gradientDrawable(radius, darker, darker);
		sl.addState(new int[] {android.R.attr.state_pressed}, dd);
		dd = gradientDrawable(radius, colors);
		// Focused buttons get a border in the lighter colour, as wide as the corner radius.
		dd.setStroke(radius, lighter);
		sl.addState(new int[] {android.R.attr.state_focused}, dd);
		dd = gradientDrawable(radius, colors);
		sl.addState(new int[0], dd);
		return sl;
	}
	
	/**
	 * Scales HSV brightness: factor 0.75 on a value of 0.8 gives 0.6. Alpha is not carried over,
	 * so the result is opaque.
	 */
	static int darken(int color, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= factor;
		int result = Color.HSVToColor(hsv);
		return result;
	}
	
	/**
	 * Scales HSV saturation, so factor 0.5 moves the colour halfway toward grey at the same
	 * brightness. Alpha is dropped as in darken.
	 */
	static int lighten(int color, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[1] *= factor;
		int result = Color.HSVToColor(hsv);
		return result;
	}
	
	static final GradientDrawable gradientDrawable(int radius, int ...colors) {
		GradientDrawable button = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
		button.setShape(GradientDrawable.RECTANGLE);
		button.setCornerRadius(radius);
		return button;	
	}

	/**
	 * The resource must be a bitmap or the cast fails. The bitmap is centred and padded by the
	 * same pixels on every side.
	 */
	public static Drawable insetDrawable(int pixels, int drawableResId) {
		BitmapDrawable bitmap = (BitmapDrawable) Application.getContext().getResources().getDrawable(drawableResId);
    	bitmap.setGravity(Gravity.CENTER);    	
    	return new InsetDrawable(bitmap, pixels);
	}
	
	/**
	 * Overrides the font in the Typeface for custom fonts
	 * @param context
	 * @param defaultFontNameToOverride
	 * @param customFontFileNameInAssets
	 */
	public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
	    // The named static Typeface field is replaced through reflection, with a null receiver
	    // since the field is static. Only text using that face after the call is affected. An
	    // unknown field or missing asset is logged and ignored.
	    try {
	        final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

	        final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
	        defaultFontTypefaceField.setAccessible(true);
	        defaultFontTypefaceField.set(null, customFontTypeface);
	    } catch (Exception e) {
	        Log.e("ThemeUtils", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride, e);
	    }
	}
	
}
