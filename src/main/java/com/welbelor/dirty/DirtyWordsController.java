/*
 * Finds configured phrases among the words on the current reader screen and hides them.
 * filterDirtyWords walks the screen's words through a sliding queue, matches the longest
 * configured phrase that starts at the head of the queue, and records each hit together with its
 * page boxes. renderToView then shows the page bitmap, wrapped in CleanDrawable when there are
 * hits. onSingleTapUp maps a tap onto a hit box and shows a two-second tooltip with the
 * replacement text. The clean level is stored in preferences and decides which phrases are loaded;
 * choosing a new level reloads them.
 */
package com.welbelor.dirty;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMContentIterator;
import com.peldevo.dlreader.jni.RMContentIteratorFlags;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMRangeInfo;
import com.peldevo.dlreader.jni.RMSurface;
import com.pf.bruno.R;
import com.pf.inktera.activities.rmsdk.PageView;
import com.pf.inktera.activities.rmsdk.ReaderActivity;
import com.pf.inktera.widgets.TipAbsView;
import com.welbelor.core.Application;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.ReaderPref;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DirtyWordsController {

    public static final String  TAG  = Application.TAG("DirtyWords");
    public static final boolean DEBUG = false;
    public static final float   DENSITY = Application.getContext().getResources().getDisplayMetrics().density;

    /**
     * Largest word count among the loaded phrases, which sets how many words the queue holds
     * before it tries to match.
     */
    int maxWordCount = 0;
    List<ConfigPhrase> configPhrases;
    /**
     * Each entry holds a native location that must be released when the entry leaves the queue.
     */
    List<WordEntry> wordQueue = new ArrayList<WordEntry>();
    /**
     * Phrases grouped by word count, so a queue of n words is compared only with phrases of n
     * words.
     */
    SparseArrayCompat<List<ConfigPhrase>> configsByCount = new SparseArrayCompat<List<ConfigPhrase>>();
    List<DirtyPhrase> dirtyPhrases = new ArrayList<DirtyPhrase>();


    int cleanLevel;

    /**
     * The default is the second-to-last label; with four labels, for example, it is level 2.
     */
    public int getDefaultLevel() {
        String[] removeLevel = Application.getContext().getResources().getStringArray(R.array.clean_levels);
        int defaultLevel = removeLevel.length-2;
        return defaultLevel;
    }

    public DirtyWordsController() {
        // -1 marks the first run; the default level is written back so the dialog can check-mark
        // it.
        cleanLevel = PreferenceManager.getInstance().getInt(ReaderPref.CLEAN_LEVEL, -1);
        if (cleanLevel == -1) {
            PreferenceManager.getInstance().put(ReaderPref.CLEAN_LEVEL, getDefaultLevel());
            cleanLevel = getDefaultLevel();
        }
        loadLevel(cleanLevel);
    }

    public void setCleanLevel(int cleanLevel) {
        this.cleanLevel = cleanLevel;
        PreferenceManager.getInstance().put(ReaderPref.CLEAN_LEVEL, cleanLevel);
        loadLevel(cleanLevel);
    }

    private void loadLevel(int cleanLevel) {
        configPhrases = Config.getInstance().fetch(cleanLevel);

        // The map is rebuilt from the newly fetched phrases so phrases from the previous level do
        // not remain.
        configsByCount.clear();
        for (ConfigPhrase phrase : configPhrases) {
            if (phrase.wordCount > maxWordCount) {
                maxWordCount = phrase.wordCount;
            }
            List<ConfigPhrase> list = configsByCount.get(phrase.wordCount);
            if (list == null) {
                list = new ArrayList<ConfigPhrase>();
                configsByCount.put(phrase.wordCount, list);
            }
            list.add(phrase);
        }
    }

    public void filterDirtyWords(ReaderActivity readerActivity, RMBook book) {
        long t0 = System.currentTimeMillis();
        wordQueue.clear();
        // Both lists are emptied so hits from the previous screen do not carry over; with no
        // phrases loaded, the scan is skipped and renderToView shows the plain page.
        dirtyPhrases.clear();

        if (!configPhrases.isEmpty()) {
            iterateWordsOnScreen(readerActivity, book);
            // Tooltips left from the previous screen are removed once the new scan is done.
            clearAllTips(readerActivity);
        }

    }

    public void renderToView(PageView pagevew, RMSurface surface) {

        if (dirtyPhrases.isEmpty()) {
            BitmapDrawable surfaceBitmap =
                    new BitmapDrawable(Application.getContext().getResources(), surface.getBitmap());
            pagevew.setImageDrawable(surfaceBitmap);
        } else {
            BitmapDrawable surfaceBitmap =
                    new CleanDrawable(surface.getBitmap(), dirtyPhrases);
            pagevew.setImageDrawable(surfaceBitmap);
        }
    }


    private void iterateWordsOnScreen(ReaderActivity readerActivity, RMBook book) {

        RMLocation locStart = null;
        RMLocation locEnd = null;
        RMContentIterator mainIterator = null;
        try {
            locStart = book.getLocationFromBookmark(book.getStartOfCurrentScreen());
            locEnd   = book.getLocationFromBookmark(book.getEndOfCurrentScreen());
        } catch (Exception e) {
            Utils.sendAndLog("could not get location information", e);
        }
        // Without both screen bounds nothing is scanned, and dirtyPhrases stays empty.
        if (locStart == null || locEnd == null) return;

        mainIterator = book.getContentIterator(locStart);
        // The location taken before next() is where the returned word starts, so each queued word
        // records its own start.
        RMLocation locCurrent    = mainIterator.getCurrentLocation();
        do {

            String word = mainIterator.next(RMContentIteratorFlags.JOIN_ALPHA | RMContentIteratorFlags.IGNORE_TRAILING_SPACE | RMContentIteratorFlags.IGNORE_TRAILING_PUNCTUATION |RMContentIteratorFlags.IGNORE_SOFT_HYPHEN);
	        if (word == null) break;

            wordQueue.add(new WordEntry(word, locCurrent));
            // Matching starts once the queue holds a full window; each attempt removes at least
            // one word, so the queue never grows past the window.
            if (wordQueue.size() >= maxWordCount) {
                processWordQueue(readerActivity, book);
            }
            locCurrent = mainIterator.getCurrentLocation();
        } while (locEnd.compareTo(locCurrent) > 0);

        // The words left near the end of the screen are matched with ever shorter windows until
        // the queue is empty.
        while (!wordQueue.isEmpty()){
            processWordQueue(readerActivity, book);
        }

        locStart.release();
        locEnd.release();
        locCurrent.release();
        mainIterator.release();
    }

    /**
     * On a hit, the matched words leave the queue and the search goes on after them; otherwise
     * only the head word is dropped. For example, if the queue [a, b, c] matches "a b", only c is
     * left.
     */
    private void processWordQueue(ReaderActivity readerActivity, RMBook book) {
        List<String> wordsOnly = new ArrayList<String>();
        for (WordEntry entry : wordQueue) {
            wordsOnly.add(entry.word);
        }
        DirtyPhrase found = checkWords(wordsOnly);
        if (found != null) {
            RMLocation startLoc = wordQueue.get(0).location;
            int foundWordCount = found.config.wordCount;
            RMLocation endLoc;
            // For EPUB, the end is found by stepping over the last matched word; for other
            // formats, it is found by advancing as many characters as the joined phrase.
            if (RMBook.RMMimeTypes.EPUB.equals(book.getMimeType())) {
                RMLocation startOfEnd = wordQueue.get(foundWordCount-1).location;
                endLoc = endOfWord(book, startOfEnd);
            } else {
                endLoc = endOfPhase(book, startLoc, found.phrase);
            }
            // The range runs from the start of the first matched word to the computed end and
            // gives the on-page boxes.
            RMRangeInfo rangeInfo = book.getRangeInfo(startLoc, endLoc);
            found.setBoxes(rangeInfo);
            dirtyPhrases.add(found);

            for (int i=0; i<foundWordCount; i++) {
                wordQueue.remove(0).location.release();
            }
            rangeInfo.release();
        } else {
            wordQueue.remove(0).location.release();
        }
    }


    /**
     * Tries the whole list, then drops the last word and tries again, so the longest phrase
     * starting at the head wins; [x, y, z] is tried with 3, then 2, then 1 word.
     */
    private DirtyPhrase checkWords(List<String> wordsOnly) {


        List<ConfigPhrase> group = configsByCount.get(wordsOnly.size());
        if (group != null) {
            for (ConfigPhrase phrase : group) {
                if (phrase.isMatch(wordsOnly)) {
                    // The words are joined with single spaces, and endOfPhase uses the length of
                    // this text as a character count.
                    String regex = TextUtils.join(" ", wordsOnly);
                    return new DirtyPhrase(regex, phrase);
                }
            }
        }

        if (wordsOnly.size() > 1) {
            return checkWords(wordsOnly.subList(0, wordsOnly.size()-1));
        }

        return null;
    }


    private RMLocation endOfWord(RMBook book, RMLocation startPos) {
        RMContentIterator it = book.getContentIterator(startPos);
        it.next(RMContentIteratorFlags.JOIN_ALPHA | RMContentIteratorFlags.JOIN_NUMERIC);
        try {
            return it.getCurrentLocation();
        } finally {
            it.release();
        }
    }


    private RMLocation endOfPhase(RMBook book, RMLocation startPos, String regex) {
        RMContentIterator it = book.getContentIterator(startPos);
        // Collapsing whitespace keeps the single-space join aligned with the page text when words
        // are separated by more than one space.
        it.getNextNCharsAndCollapseWhitespace(regex.length());
        try {
            return it.getCurrentLocation();
        }finally {
            it.release();
        }
    }


    /**
     * The boxes are in page space, so each one is mapped through the navigation matrix before it
     * is compared with the tap; the first box that contains the tap wins.
     */
    public boolean onSingleTapUp(View touchd, final ReaderActivity readerActivity, float xP, float yP)
    {
        Matrix matrix = readerActivity.getNavMatrix();
        for (DirtyPhrase dp : dirtyPhrases) {
            for (RectF box : dp.boxes) {
                RectF clickBox = new RectF();
                matrix.mapRect(clickBox, box);
                if (clickBox.contains(xP, yP)) {
                    popupAlternative(touchd, readerActivity, dp, clickBox);
                    return true;
                }
            }
        }
        return false;
    }


    @SuppressLint("NewApi")
    private void popupAlternative(final View touchd, final ReaderActivity readerActivity, final DirtyPhrase dp, RectF clickBox) {
        // The tooltip points at the center of the box, raised by the dot radius so it sits just
        // above the dot.
        popupAlternative(touchd, readerActivity, dp, clickBox.centerX(), clickBox.centerY() - CleanDrawable.radius );
    }


    @SuppressLint("NewApi")
    private void popupAlternative(final View touchd, final ReaderActivity readerActivity, final DirtyPhrase dp, float tX, float tY) {
        clearAllTips(readerActivity);
        popupUsingToolTipView(touchd, readerActivity, dp, tX, tY);
    }


    void popupUsingToolTipView(final View touchd, final ReaderActivity readerActivity, final DirtyPhrase dp,
                               float tX, float tY) {

        TextView view = (TextView) LayoutInflater.from(readerActivity).inflate(android.R.layout.simple_list_item_1, null);
        view.setText(dp.config.replacement);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        view.setBackgroundColor(Color.WHITE);
        // The replacement text uses the cover color on white, and the tip takes the dot color, so
        // the tooltip matches the marker it came from.
        view.setTextColor(CleanDrawable.bgPaint.getColor());

        final TipAbsView tip = new TipAbsView(readerActivity, view);
        tip.setColor(CleanDrawable.dotPaint.getColor());
        tip.addToFrameLayout(readerActivity.getCurrentPageView(), new PointF(tX, tY));


        // The tooltip is removed after 2000 ms; the delay runs on the background handler, then
        // moves to the UI thread and does nothing if the activity is finishing.
        Application.getBackgroundHandler().postDelayed(new Runnable() {
        	public void run() {
        		ActivityUtil.runOnUiThreadSafely(readerActivity, new Runnable() {
					@Override
					public void run() {
						if (!readerActivity.isFinishing()) {
							tip.remove(readerActivity.getCurrentPageView());
						}
					}}				
        		);
        	}}, 2000);
    }



	
	
    /**
     * Runs on the UI thread, so it can be called from any thread.
     */
    public void clearAllTips(final ReaderActivity readerActivity) {
		ActivityUtil.runOnUiThreadSafely(readerActivity, new Runnable() {
			@Override
			public void run() {
				TipAbsView.removeAll(readerActivity.getCurrentPageView());
			}
		});
    }
    
	public void presentCleanOptions(ReaderActivity readerActivity) {
        CleanOptionsDialog dialog = new CleanOptionsDialog();
        dialog.show(
        		readerActivity.getSupportFragmentManager(),
        		CleanOptionsDialog.TAG );
	}


	/**
	 * The dialog's list position is used directly as the clean level.
	 */
	public void onCleanOptionSelected(ReaderActivity readerActivity, int position, String selectedLevel) {
		setCleanLevel(position);	
	}

}
