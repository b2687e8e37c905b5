/*
 * Builds a filters dialog with a price spinner, a language spinner and a lexile range bar. It
 * keeps the chosen values in PreferenceManager and turns the stored values into request
 * parameters. The constructor fills the three controls from the stored preferences, then writes a
 * comma-joined summary into a price_filter view of the host layout, and a tap on that view opens
 * the dialog. Apply runs save(), which stores the selections and refreshes the summary, then tells
 * the ApplyFilterListener. The static toQuery and toOptionList read only the stored preferences,
 * and use LANG_NAMES, which initLangSpinner fills, to map a stored language name to its code.
 */
package com.welbelor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pf.bruno.R;
import com.welbelor.fragments.PriceFilter;
import com.welbelor.preference.AccountPref;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.OptionList;
import com.welbelor.util.Theme;
import com.welbelor.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FilterDialog {
    /**
     * Stored in place of a range when the bar spans the full MIN_LEXILE to MAX_LEXILE range;
     * toQuery and toOptionList then add no lexile parameters.
     */
    public static final String ANY_LEXILE = "Any";
    public static final int MIN_LEXILE = 10;
    public static final int MAX_LEXILE = 2200;
    /**
     * Step the shown range is rounded down to, so a bar value of 237 shows as 230.
     */
    public static final int INC_LEXILE = 10;
    /**
     * Separates min and max both in the lexile text view and in the stored FILTER_LEXILE value,
     * e.g. "230 .. 1990"; every reader splits on it and parses the two halves as integers.
     */
    private static final String LEXILE_DELIMITER = " .. ";
    
    public static final String ANY_LANGUAGE = "Any Language";
    /**
     * Maps each shown language name back to its two-letter code; it is filled only by
     * initLangSpinner, and toQuery and toOptionList depend on it to turn a stored name into a
     * code.
     */
    static final Map<String, String> LANG_NAMES = new HashMap<String, String>();

    /**
     * Called after Apply has written the selections to preferences, with the dialog that was
     * applied.
     */
    public interface ApplyFilterListener {
        public void onApply(FilterDialog dlg);
    }
    
    AlertDialog mDialog;
    Spinner mPriceSpinner;
    Spinner mLanguagesSpinner;
    RangeSeekBar<Integer> mSeekBar;
    TextView mLexileText;
    /**
     * Summary label in the host layout; null when that layout has no price_filter view, and then
     * no summary is written and nothing opens the dialog from the host layout.
     */
    TextView mFilterView;
    /**
     * May be null or replaced through setApplier; show() checks it at the moment Apply is pressed,
     * not when the dialog is built.
     */
    ApplyFilterListener mApplier;
    
    /**
     * The three init calls must run before the summary is built below, because the summary parses
     * the lexile text that initLexile sets. The dialog is created here but is only shown by
     * show().
     */
    public FilterDialog(final Activity context, View mainLayout, ApplyFilterListener applyFilterListener) {
        LayoutInflater factory = LayoutInflater.from(context);
        View filtersLayout = factory.inflate((Utils.isMediaRewards() ? R.layout.filters_lang_first : R.layout.filters), null);
        mApplier = applyFilterListener;

        mPriceSpinner = (Spinner) filtersLayout.findViewById(R.id.price);
        mLanguagesSpinner = (Spinner) filtersLayout.findViewById(R.id.languages);
        mLexileText = (TextView) filtersLayout.findViewById(R.id.lexile_value);
        
        initPriceSpinner(context);
        initLangSpinner(context);
        initLexile(context, (RelativeLayout)filtersLayout.findViewById(R.id.relativeLayout));
        
        // The empty button listeners only make the buttons exist. Cancel closes through
        // AlertDialog's default dismiss and saves nothing, while show() replaces the Apply
        // button's click handling once the dialog is on screen.
        mDialog = new AlertDialog.Builder(context).setInverseBackgroundForced(true).setTitle("Filters").setIcon(null)
                .setView(filtersLayout)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                })
                .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        
        mFilterView = (TextView) mainLayout.findViewById(R.id.price_filter);
        if (mFilterView != null) {
            mFilterView.setEnabled(true);
            mFilterView.setClickable(true);
            mFilterView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    show(context);
                }
            });
            // Same summary rule as save(), but nothing is stored. The first price label,
            // ANY_LANGUAGE and the full lexile range are left out and the rest are joined by
            // commas, so a chosen language Deutsch and range 100 .. 900 give "Deutsch,100 .. 900".
            final String defaultLabel = PriceFilter.getPriceFilters()[0].label;
            StringBuilder sb = new StringBuilder();
            String spinnerData = (String) mPriceSpinner.getSelectedItem();
            if (!defaultLabel.equals(spinnerData)) {
                sb.append(spinnerData);
            } 
            spinnerData = (String) mLanguagesSpinner.getSelectedItem();
            if (!ANY_LANGUAGE.equals(spinnerData)) {
                sb.append(sb.length() > 0 ? "," : "").append(spinnerData);
            }
            spinnerData = mLexileText.getText().toString();
            String[] lexiles = spinnerData.split(LEXILE_DELIMITER);
            int min = Integer.parseInt(lexiles[0]);  
            int max = Integer.parseInt(lexiles[1]); 
            if (MIN_LEXILE != min || MAX_LEXILE != max) {
                sb.append(sb.length() > 0 ? "," : "").append(spinnerData);
            }
            // With all three at their defaults the label shows the all_titles string rather than
            // staying empty.
            if (sb.length() == 0) {
                sb.append(mPriceSpinner.getResources().getString(R.string.all_titles));
            }
            mFilterView.setText(sb);
            if (!Theme.getInstance().showFilters()) {
                mFilterView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lists every PriceFilter label in order. The first one counts as the default, both when
     * nothing is stored and in the summary, which leaves it out.
     */
    void initPriceSpinner(final Activity context) {
        PriceFilter[] priceFilters = PriceFilter.getPriceFilters();
        List<String> spinnerArray = new ArrayList<String>();
        for (PriceFilter pf : priceFilters) {
            spinnerArray.add(pf.label);
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, spinnerArray);
        mPriceSpinner.setAdapter(spinnerArrayAdapter);
        String defaultFilter = priceFilters[0].label;
        // A stored label missing from the list gives position -1 from getPosition; the first
        // entry is selected then.
        defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_PRICE, defaultFilter);
        mPriceSpinner.setSelection(Math.max(0, spinnerArrayAdapter.getPosition(defaultFilter)));
    }

    /**
     * Builds language names from the codes below, each written in its own language (for example
     * "de" becomes Deutsch), with the first letter upper-cased under that locale's rules.
     */
    void initLangSpinner(final Activity context) {
        final String[] languages = {"ab","af","ar","az","be","bg","bn","bs","ca","cs","cy","da","de","el","en","eo","es","et",
                "eu","fa","fi","fo","fr","ga","gu","he","hi","hr","hu","hy","id","ik","is","it","ja","jv","ka","ki","ko","ku","la","lt", 
                "lv","mk","ml","mr","ms","mt","na","nb","nl","nn","no","pl","pt","rm","ro","ru","rw","sh","sk","sl","sq","sr",  
                "st","sv","sw","ta","te","th","tl","tr","uk","ur","uz","vi","zh","zu"};
        List<String> spinnerArray = new ArrayList<String>(languages.length);
        String defaultLangauge = null;
        for (int i=0;i<languages.length;i++) {
            Locale l = new Locale(languages[i]);
            String lang = l.getDisplayLanguage(l);
            lang = lang.substring(0, 1).toUpperCase(l) + lang.substring(1, lang.length());
            spinnerArray.add(lang);
            // If two codes give the same name, the map keeps the later code while the list holds
            // the name twice.
            LANG_NAMES.put(lang, languages[i]);
            // Matches by language code against the device default locale, so the device language
            // is known before the list is sorted by name.
            if (l.getLanguage().equals(Locale.getDefault().getLanguage())) {
                defaultLangauge = lang;
            }
        }
        Collections.sort(spinnerArray);
        // The device language is moved to the top, just below ANY_LANGUAGE, when it is one of
        // the entries built above.
        if (defaultLangauge != null) {
            spinnerArray.remove(defaultLangauge);
            spinnerArray.add(0, defaultLangauge);
        }
        // Added last so it always sits at position 0, above the device language.
        spinnerArray.add(0, ANY_LANGUAGE);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, spinnerArray);
        mLanguagesSpinner.setAdapter(spinnerArrayAdapter);
        String defaultFilter = ANY_LANGUAGE;
        defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_LANGAUGES, defaultFilter);
        // The stored value is a shown name, not a code, so the selection works by matching the
        // adapter's strings; an unknown name falls back to ANY_LANGUAGE at position 0.
        mLanguagesSpinner.setSelection(Math.max(0, spinnerArrayAdapter.getPosition(defaultFilter)));
    }

    /**
     * The body runs only while no bar exists, so a second call adds no second bar to the layout.
     */
    void initLexile(final Activity context, ViewGroup filtersLayout) {
        if (mSeekBar == null) {
            mSeekBar = new RangeSeekBar<Integer>(MIN_LEXILE, MAX_LEXILE, context);
            mSeekBar.setNotifyWhileDragging(true);
            // Rewrites the lexile text on every move while dragging, rounding both ends down to
            // INC_LEXILE, so 237 and 1995 show as "230 .. 1990". save() later reads this text, not
            // the bar.
            mSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                        Integer minValue, Integer maxValue) {
                    mLexileText.setText(String.format("%d%s%d", (minValue / INC_LEXILE) * INC_LEXILE, LEXILE_DELIMITER, (maxValue / INC_LEXILE) * INC_LEXILE));
                }
            });
            // Places the bar to the right of the lexile label and below the languages spinner,
            // with medium spacing on both sides.
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            p.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.lexile_label);
            p.addRule(RelativeLayout.BELOW, R.id.languages);
            p.addRule(RelativeLayout.RIGHT_OF, R.id.lexile_label);
            int margin = context.getResources().getDimensionPixelSize(R.dimen.spacing_medium);
            p.rightMargin = margin;
            p.leftMargin = margin;
            filtersLayout.addView(mSeekBar, p);
            String defaultFilter = ANY_LEXILE;
            // The stored value is either ANY_LEXILE or a "min .. max" string written by save().
            defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_LEXILE, defaultFilter);
            if (ANY_LEXILE.equals(defaultFilter)) {
                mSeekBar.setSelectedMinValue(MIN_LEXILE);
                mSeekBar.setSelectedMaxValue(MAX_LEXILE);
                setLexileText(MIN_LEXILE, MAX_LEXILE);
            } else {
                String[] lexiles = defaultFilter.split(LEXILE_DELIMITER);
                int min = Integer.parseInt(lexiles[0]);  
                int max = Integer.parseInt(lexiles[1]);  
                mSeekBar.setSelectedMinValue(min);
                mSeekBar.setSelectedMaxValue(max);
                setLexileText(min, max);
            }
            // When the theme hides lexiles, the text view is only set to GONE, so it still holds
            // the range that save() and the constructor parse.
            if (!Theme.getInstance().showLexiles()) {
                int[] gone = new int[] {R.id.lexile_seperator, R.id.lexile_label, R.id.lexile_value};
                for(int id : gone) {
                    View v = filtersLayout.findViewById(id);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
                mSeekBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same rounding and format as the drag listener; used to set the first text before any drag.
     */
    void setLexileText(Integer minValue, Integer maxValue) {
        mLexileText.setText(String.format("%d%s%d", (minValue / INC_LEXILE) * INC_LEXILE, LEXILE_DELIMITER, (maxValue / INC_LEXILE) * INC_LEXILE));
    }

    /**
     * Does nothing when the activity is missing or finishing. The Apply listener is attached after
     * mDialog.show() because the button exists only once the dialog is shown. Replacing it also
     * drops AlertDialog's automatic dismiss, so dismiss() is called here by hand.
     */
    public void show(final Activity context) {
        if (context == null || context.isFinishing()) {
            return;
        }
        mDialog.show();
        Button theButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Saving comes first so the listener, and any toQuery or toOptionList it calls,
                // sees the new values.
                save();
                ActivityUtil.runOnUiThreadSafely(context, new Runnable() {
                    @Override
                    public void run() {
                        if (mApplier != null) {
                            mApplier.onApply(FilterDialog.this);
                        }
                    }
                });
                mDialog.dismiss();
            }
        });
    }

    public void setApplier(ApplyFilterListener mApplier) {
        this.mApplier = mApplier;
    }
    
    /**
     * Writes all three selections to preferences and rebuilds the summary by the same rule as the
     * constructor. A full lexile range is stored as ANY_LEXILE rather than as its text "10 ..
     * 2200".
     */
    void save() {
        final PriceFilter[] priceFilters = PriceFilter.getPriceFilters();
        final String defaultLabel = priceFilters[0].label;
        StringBuilder sb = new StringBuilder();
        
        PreferenceManager settings = PreferenceManager.getInstance();
        String spinnerData = (String) mPriceSpinner.getSelectedItem();
        settings.put(AccountPref.FILTER_PRICE, spinnerData);
        
        if (!defaultLabel.equals(spinnerData)) {
            sb.append(spinnerData);
        } 
        
        spinnerData = (String) mLanguagesSpinner.getSelectedItem();
        settings.put(AccountPref.FILTER_LANGAUGES, spinnerData);
        if (!ANY_LANGUAGE.equals(spinnerData)) {
            sb.append(sb.length() > 0 ? "," : "").append(spinnerData);
        }
        
        // Parses the shown text, so the stored range is the rounded one, e.g. "230 .. 1990".
        spinnerData = mLexileText.getText().toString();
        String[] lexiles = spinnerData.split(LEXILE_DELIMITER);
        int min = Integer.parseInt(lexiles[0]);  
        int max = Integer.parseInt(lexiles[1]); 
        if (MIN_LEXILE == min && MAX_LEXILE == max) {
            settings.put(AccountPref.FILTER_LEXILE, ANY_LEXILE);
        } else {
            settings.put(AccountPref.FILTER_LEXILE, spinnerData);
            sb.append(sb.length() > 0 ? "," : "").append(spinnerData);
        }
        
        if (sb.length() == 0) {
            sb.append(mPriceSpinner.getResources().getString(R.string.all_titles));
        }
        if (mFilterView != null) {
            mFilterView.setText(sb);
        }
    }
    
    /**
     * Compares each control's current selection with its stored value in turn: price, then
     * language, then lexile. It returns false only when all three match, and true at the first
     * difference.
     */
    public boolean isChanged() {
        String currentPrice = (String) mPriceSpinner.getSelectedItem();
        final PriceFilter[] priceFilters = PriceFilter.getPriceFilters();
        final String defaultLabel = priceFilters[0].label;
        String defaultFilter = defaultLabel;
        defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_PRICE, defaultFilter);
        if (currentPrice.equals(defaultFilter)) {
            currentPrice = (String) mLanguagesSpinner.getSelectedItem();
            defaultFilter = ANY_LANGUAGE;
            defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_LANGAUGES, defaultFilter);
            if (currentPrice.equals(defaultFilter)) {
                currentPrice = mLexileText.getText().toString();
                defaultFilter = ANY_LEXILE;
                defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_LEXILE, defaultFilter);
                // A full range is stored as ANY_LEXILE but shown as "10 .. 2200", so it is
                // compared in that shown form.
                if (ANY_LEXILE.equals(defaultFilter)) {
                    defaultFilter = String.format("%d%s%d", MIN_LEXILE, LEXILE_DELIMITER, MAX_LEXILE);
                }
                if (currentPrice.equals(defaultFilter)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Builds the query from stored preferences only, never from the controls. min_price and
     * max_price are always added, languages only for a stored name other than ANY_LANGUAGE, and
     * min_lexile and max_lexile only for a stored range, so "100 .. 900" adds
     * &min_lexile=100&max_lexile=900.
     */
    public static String toQuery() {
        final PriceFilter[] priceFilters = PriceFilter.getPriceFilters();
        final String defaultLabel = priceFilters[0].label;
        String defaultFilter = defaultLabel;
        defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_PRICE, defaultFilter);
        PriceFilter priceFilter = null;
        // Keeps the last label that matches; with no match, such as a stored label no longer
        // offered, the first filter is used.
        for (PriceFilter pf : priceFilters) {
            if (defaultFilter.equals(pf.label)) {
                priceFilter = pf;
            }
        }
        if (priceFilter == null) {
            priceFilter = priceFilters[0];
        }
        StringBuilder sb = new StringBuilder();
        sb.append("min_price=").append(priceFilter.getApiMinPrice());
        sb.append("&max_price=").append(priceFilter.getApiMaxPrice());
        defaultFilter = ANY_LANGUAGE;
        defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_LANGAUGES, defaultFilter);
        if (!ANY_LANGUAGE.equals(defaultFilter)) {
            // LANG_NAMES turns the stored shown name back into its code.
            sb.append("&languages=").append(LANG_NAMES.get(defaultFilter));
        }
        defaultFilter = ANY_LEXILE;
        defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_LEXILE, defaultFilter);
        if (!ANY_LEXILE.equals(defaultFilter)) {
            String[] lexiles = defaultFilter.split(LEXILE_DELIMITER);
            sb.append("&min_lexile=").append(lexiles[0]);
            sb.append("&max_lexile=").append(lexiles[1]);
        }
        return sb.toString();
    }
    
    /**
     * Same keys and values as toQuery, collected into an OptionList instead of one string.
     */
    public static OptionList toOptionList() {
        final PriceFilter[] priceFilters = PriceFilter.getPriceFilters();
        final String defaultLabel = priceFilters[0].label;
        String defaultFilter = defaultLabel;
        defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_PRICE, defaultFilter);
        PriceFilter priceFilter = null;
        for (PriceFilter pf : priceFilters) {
            if (defaultFilter.equals(pf.label)) {
                priceFilter = pf;
            }
        }
        if (priceFilter == null) {
            priceFilter = priceFilters[0];
        }
        OptionList opts = new OptionList();
        opts.add("min_price", priceFilter.getApiMinPrice());
        opts.add("max_price", priceFilter.getApiMaxPrice());
        defaultFilter = ANY_LANGUAGE;
        defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_LANGAUGES, defaultFilter);
        if (!ANY_LANGUAGE.equals(defaultFilter)) {
            opts.add("languages", LANG_NAMES.get(defaultFilter));
        }
        defaultFilter = ANY_LEXILE;
        defaultFilter = PreferenceManager.getInstance().getString(AccountPref.FILTER_LEXILE, defaultFilter);
        if (!ANY_LEXILE.equals(defaultFilter)) {
            String[] lexiles = defaultFilter.split(LEXILE_DELIMITER);
            opts.add("min_lexile", lexiles[0]);
            opts.add("max_lexile", lexiles[1]);
        }
        return opts;
    }
}
