package com.pf.inktera.activities.rmsdk;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.peldevo.dlreader.jni.RMBook;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.ReaderPref;

/**
 * The reading options, kept in ReaderPref: font scale step (SCALE_OPTION), night mode
 * (DAY_OPTION), sans serif font (FONT_OPTION), ragged right alignment (ALIGN_OPTION) and the
 * locked orientation (LOCK_OPTION). Each toggle marks its button selected while the option is on.
 */
public class OptionsHelper {

	/**
	 * Font scale steps; SCALE_OPTION holds the index of the chosen one.
	 */
	static final float[] SCALES = { 0.7f, 0.85f, 1.0f, 1.15f, 1.3f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f };

	/**
	 * Index 2 is scale 1.0f.
	 */
	static final int DEFAULT_SCALE_OPTION = 2;

	/**
	 * The font family and the alignment reach the renderer's style sheet as its CSS media type:
	 * [font][alignment], serif 0 / sans serif 1, justified 0 / ragged right 1.
	 */
	static final RMBook.CSSMediaType[][] CSS_MEDIA_TYPES = {
			{ RMBook.CSSMediaType.SCREEN, RMBook.CSSMediaType.PRINT },
			{ RMBook.CSSMediaType.HANDHELD, RMBook.CSSMediaType.TV } };

	ReaderActivity mReaderActivity;

	/**
	 * Applies the saved font scale to a newly loaded book. Runs on the RMSDK thread; PDFs are
	 * zoomed by the page matrix instead.
	 */
	public void setup(ReaderActivity readerActivity, RMBook book) {
		// The methods that use mReaderActivity (toggleLock, applyNightMode, updateUI) need setup
		// to have run first.
		mReaderActivity = readerActivity;
		if (book.getMimeType() != RMBook.RMMimeTypes.PDF) {
			readerActivity.setScale(SCALES[getScaleOption()]);
		}
	}

	int getOption(ReaderPref pref) {
		return PreferenceManager.getInstance().getInt(pref, 0);
	}

	int getScaleOption() {
		int option = PreferenceManager.getInstance().getInt(ReaderPref.SCALE_OPTION,
				DEFAULT_SCALE_OPTION);
		// Clamps a stored value to the array, e.g. 12 gives 9 (3.0f) and -3 gives 0 (0.7f).
		return Math.max(0, Math.min(option, SCALES.length - 1));
	}

	boolean toggle(ReaderPref pref, ImageButton button) {
		// A stored 0 becomes 1. Any other value becomes 0.
		boolean on = getOption(pref) == 0;
		PreferenceManager.getInstance().put(pref, on ? 1 : 0);
		button.setSelected(on);
		return on;
	}

	public boolean isMaxScale() {
		return getScaleOption() >= SCALES.length - 1;
	}

	public boolean isMinScale() {
		return getScaleOption() <= 0;
	}

	public Float setScaleBigger() {
		return setScaleOption(getScaleOption() + 1);
	}

	public Float setScaleSmaller() {
		return setScaleOption(getScaleOption() - 1);
	}

	Float setScaleOption(int option) {
		// Clamped again, so setScaleBigger at index 9 stores 9 and returns 3.0f.
		option = Math.max(0, Math.min(option, SCALES.length - 1));
		PreferenceManager.getInstance().put(ReaderPref.SCALE_OPTION, option);
		return SCALES[option];
	}

	public RMBook.CSSMediaType getCssMediaType() {
		// Both options must be 0 or 1 to index the array. toggle only ever stores 0 or 1.
		return CSS_MEDIA_TYPES[getOption(ReaderPref.FONT_OPTION)][getOption(ReaderPref.ALIGN_OPTION)];
	}

	public void toggleNightMode(ImageButton button, ViewGroup readerLayout) {
		applyNightMode(toggle(ReaderPref.DAY_OPTION, button), readerLayout);
	}

	public void toggleFontMode(ImageButton button) {
		toggle(ReaderPref.FONT_OPTION, button);
	}

	public void toggleAlignment(ImageButton button) {
		toggle(ReaderPref.ALIGN_OPTION, button);
	}

	/**
	 * Locks the reader to the orientation it shows, or unlocks it.
	 */
	public void toggleLock(ImageButton button) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		// Any saved lock means this tap unlocks. Otherwise it locks to the current configuration,
		// and any orientation that is not landscape locks to portrait.
		if (getLockedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			orientation = mReaderActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		PreferenceManager.getInstance().put(ReaderPref.LOCK_OPTION, orientation);
		button.setSelected(orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		mReaderActivity.setRequestedOrientation(orientation);
	}

	int getLockedOrientation() {
		return PreferenceManager.getInstance().getInt(ReaderPref.LOCK_OPTION,
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	void applyNightMode(boolean nightMode, ViewGroup readerLayout) {
		mReaderActivity.setColorFilter(nightMode);
		readerLayout.setBackgroundColor(nightMode ? Color.BLACK : Color.WHITE);
	}

	/**
	 * Shows the saved options on the overlay's buttons and applies night mode and the
	 * orientation lock. Runs on the main thread once the book is shown.
	 */
	public void updateUI(ImageButton dayNightMode, ImageButton fontType,
			ImageButton justification, ViewGroup readerLayout, ImageButton lockOrientation) {
		boolean nightMode = getOption(ReaderPref.DAY_OPTION) == 1;
		int orientation = getLockedOrientation();

		dayNightMode.setSelected(nightMode);
		fontType.setSelected(getOption(ReaderPref.FONT_OPTION) == 1);
		justification.setSelected(getOption(ReaderPref.ALIGN_OPTION) == 1);
		lockOrientation.setSelected(orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		applyNightMode(nightMode, readerLayout);
		// UNSPECIFIED hands the orientation back to the system.
		mReaderActivity.setRequestedOrientation(orientation);
	}

	/**
	 * Forgets every saved reading option.
	 */
	public void resetOptions() {
		// The scale index is cleared too, so getScaleOption falls back to DEFAULT_SCALE_OPTION.
		PreferenceManager.getInstance().clear(ReaderPref.class);
	}
}
