/*
 * Picks one branding profile for the running app and hands it out as a process-wide singleton, so
 * UI code can ask it for colors, backgrounds, badges, tab labels, URLs and feature switches
 * without checking which app build it is in. The base class holds the default answers and each
 * nested subclass overrides only what differs for one build. On the first getInstance call, each
 * subclass in the themes array is asked in order whether it matches, mostly by comparing the app
 * package name; the first match, or a plain base instance when none match, is kept for the life of
 * the process. Redeem and log-in options and one subscription list are built lazily from string
 * resources on first request and then reused by the same object.
 */
package com.welbelor.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.pf.bruno.R;
import com.welbelor.core.Application;

public class Theme {

    /**
     * Null until the first getInstance call; after that it never changes, so the theme is chosen
     * once per process and later package or state changes are not seen.
     */
    private static Theme instance;

    /**
     * Needs Application.getContext() to be usable before the first call, because the matches
     * checks read the package name from it; after the first call it returns the stored object
     * without reading anything.
     */
    public static final Theme getInstance() {
        if (instance == null) {
            // Order matters: the scan stops at the first subclass whose matches returns true, so
            // an earlier array entry wins over any later one that would also match.
            for (Theme t : themes) {
                if (t.matches()) {
                    instance = t;
                    break;
                }
            }
            // The base class is not in the themes array and its matches returns false, so it is
            // only reached here, when no subclass claims the running package.
            if (instance == null) {
                instance = new Theme(); //default theme
            }
        }
        return instance;
    }

    /**
     * Subclasses decide selection here; the base answer of false keeps the default from ever
     * matching ahead of a subclass.
     */
    public boolean matches() {
        return false;
    }

    public boolean showFilters() {
        return true;
    }

    public boolean showStore() {
        return true;
    }

    public boolean showLexiles() {
        return false;
    }

    public Drawable getGridBgDrawable() {
        return ThemeUtils.getDrawable(R.drawable.tiledbackground_light);
    }

    public Drawable getGalleryBgDrawable() {
        return ThemeUtils.getDrawable(R.drawable.node_gallery_background);
    }

    /**
     * The base returns null here and no subclass shown overrides it, so callers always get null
     * and must cope with it.
     */
    public Drawable getGalleryItemBackground() {
        return null;
    }

    /**
     * Builds a new ColorDrawable from the color resource on every call, so callers never share one
     * drawable object and its bounds or state.
     */
    public Drawable getDetailBackground() {
        int bg = ThemeUtils.getColor(R.color.vc_light_background);
        return new ColorDrawable(bg);
    }

    public Drawable getLibraryBgDrawable() {
        return ThemeUtils.getDrawable(R.drawable.tiledbackground_light);
    }

    public int getBoldTextColor() {
        return 0xffa90000;
    }

    public int getFilterLabelColor() {
        return 0xffa2ba48;
    }

    public Drawable getBuyButtonBg() {
        return ThemeUtils.buttonDrawable(0xff48881b);
    }

    public Drawable getRedeemButtonBg() {
        return ThemeUtils.buttonDrawable(ThemeUtils.getColor(R.color.darker_gray));
    }

    public Drawable getDisabledButtonBg() {
        return ThemeUtils.buttonDrawable(0xffAAAAAA);
    }

    public boolean showRelated() {
        return true;
    }

    /**
     * An empty array rather than null, so callers can loop over the result without a null check;
     * only one subclass below returns entries.
     */
    public SubscribeOption[] getSubscribeOptions() {
        return new SubscribeOption[0];
    }

    public Drawable getGridOfferBadge() {
        return ThemeUtils.getDrawable(R.drawable.offer_badge_small);
    }

    /**
     * The offer badge is inset by the medium spacing dimension, which getDimensionPixelSize turns
     * from the resource value into whole pixels for the current screen density before it reaches
     * ThemeUtils.insetDrawable.
     */
    public Drawable getBigOfferBadge() {
        Resources res = Application.getContext().getResources();
        int spacing = res.getDimensionPixelSize(R.dimen.spacing_medium);
        return ThemeUtils.insetDrawable(spacing, R.drawable.offer_badge_big);
    }

    public boolean enableSkipBeforeBuy() {
        return true;
    }

    public boolean enableSkipBeforeFree() {
        return true;
    }

    /**
     * Package-private cache shared by the base getter and every override of getRedeemOption;
     * whichever getter runs first on the singleton fills it, and later calls reuse it.
     */
    RedeemOption _redeemOption;

    /**
     * Strings are read from resources only on the first call, so the returned object keeps the
     * text resolved at that moment; callers get the same instance each time and could see changes
     * other callers make to its public fields.
     */
    public RedeemOption getRedeemOption() {
        if (_redeemOption == null) {
            Resources res = Application.getContext().getResources();
            _redeemOption = new RedeemOption(RedeemOption.DEFAULT,
                                             res.getString(R.string.pin),
                                             res.getString(R.string.redeem),
                                             res.getString(R.string.pin_redemption),
                                             res.getString(R.string.enter_pin_code),
                                             res.getString(R.string.redeem), 0);
        }
        return _redeemOption;
    }

    /**
     * Same lazy caching rule as _redeemOption, but holds the option used for the log-in code
     * prompt.
     */
    RedeemOption _logInCodeOption;

    /**
     * Uses the book code string for the singular, link and alert texts and the ok string for the
     * confirm button, with DEFAULT location and a link color of 0.
     */
    public RedeemOption getLogInCodeOption() {
        if (_logInCodeOption == null) {
            Resources res = Application.getContext().getResources();
            _logInCodeOption = new RedeemOption(RedeemOption.DEFAULT,
                                                res.getString(R.string.book_code),
                                                res.getString(R.string.book_code),
                                                res.getString(R.string.book_code),
                                                res.getString(R.string.enter_book_code),
                                                res.getString(R.string.ok), 0);
        }
        return _logInCodeOption;
    }

    public void overrideFont(Context context) {
    }

    public boolean enableInterswitch() {
        return false;
    }

    /**
     * Derives a per-package path by replacing each dot with a hyphen; the pattern is escaped
     * because replaceAll takes a regex where a bare dot matches any character. Example: package
     * a.b.c gives path a-b-c, placed between the host and home.html, and the URL already ends in a
     * query string, which subclasses rely on when appending.
     */
    public String homeUrl() {
        String packageName = Application.getContext().getPackageName();
        String packagePath = packageName.replaceAll("\\.", "-");
        return "http://homes.example/" + packagePath + "/home.html?t=20150520";
    }

    public boolean hasImageShadows() {
        return true;
    }

    /**
     * The base returns null; only the subclass with showStore off and the merge-style redeem
     * strings supplies a help string.
     */
    public String redirectHelp() {
        return null;
    }

    public String getAboutProductTrademark() {
        return Application.getContext().getString(R.string.inktera_tm);
    }

    public String getHomeTabName() {
        return Application.getContext().getString(R.string.home);
    }

    public String getStoreTabName() {
        return Application.getContext().getString(R.string.store);
    }

    public boolean showHomeTabIfRegistered() {
        return true;
    }

    /**
     * Null in the base; three subclasses below return the same CSV URL instead.
     */
    public String dirtyWordUrl() {
        return null;
    }

    /**
     * Null unless a subclass overrides it; only the last package-matched subclass before the test
     * theme does.
     */
    public String signupUrl() {
        return null;
    }

    /**
     * Neither rootNodeId nor secondTabOption is overridden by any subclass shown, so both are null
     * for every theme.
     */
    public Long rootNodeId() {
        return null;
    }

    public SecondTabOption secondTabOption() {
        return null;
    }

    /**
     * Plain value holder for the text and look of a code redemption prompt; fields are public and
     * mutable and the constructor copies arguments in order without checks.
     */
    public static class RedeemOption {

        /**
         * The two values used for the location field; the base and most overrides pass DEFAULT,
         * and one subclass passes LINK together with a nonzero link color.
         */
        public static final String DEFAULT = "default";
        public static final String LINK = "link";

        public String location;
        public String singular;
        public String linkText;
        public String alertText;
        public String placeholder;
        public String confirmButton;
        public int linkColor;

        public RedeemOption(String location, String singular, String linkText, String alertText, String placeholder, String confirmButton, int linkColor) {
            this.location = location;
            this.singular = singular;
            this.linkText = linkText;
            this.alertText = alertText;
            this.placeholder = placeholder;
            this.confirmButton = confirmButton;
            this.linkColor = linkColor;
        }
    }

    /**
     * Holds a subscription choice as a key, a display label and the value it starts with.
     */
    public static class SubscribeOption {
        public String key;
        public String label;
        public boolean defaultValue;

        public SubscribeOption(String key, String label, boolean defaultValue) {
            this.key = key;
            this.label = label;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Name and URL pair for an extra tab; no theme shown creates one.
     */
    public static class SecondTabOption {
        public String name;
        public String url;

        public SecondTabOption(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Declared after instance but initialized during class loading, before any getInstance call
     * can read it; adding a new subclass here is what makes it selectable, and its position sets
     * its priority.
     */
    private static final Theme[] themes = {
            new TestTheme(),
            new BookperkTheme(),
            new MediaRewardsTheme(),
            new VoyagerTheme(),
            new EverAfterTheme(),
            new OasisTheme(),
            new JPMorganTheme(),
            new CleanReaderTheme(),
            new AwanaTheme(),
            new CeoReadTheme(),
            new TribBooksTheme(),
    };

    /**
     * Theme for one package that hides filters and related items, uses a solid light background
     * across grid, gallery and detail screens, a link-style promo code prompt, a subscription
     * option and renamed tabs.
     */
    static final class BookperkTheme extends Theme {

        /**
         * Lazily built subscription list, filled on the first getSubscribeOptions call and reused
         * afterwards.
         */
        SubscribeOption[] _subOptions;

        @Override
        public boolean matches() {
            return Application.getContext().getPackageName().equals("com.inktera.bookperk");
        }

        @Override
        public boolean showFilters() {
            return false;
        }

        @Override
        public Drawable getGridBgDrawable() {
            return new ColorDrawable(0xffd8f3fb);
        }

        /**
         * Delegates to getGridBgDrawable, so gallery and detail backgrounds follow any change to
         * the grid color and each call still gets its own ColorDrawable.
         */
        @Override
        public Drawable getGalleryBgDrawable() {
            return getGridBgDrawable();
        }

        @Override
        public int getBoldTextColor() {
            return 0xffff7200;
        }

        @Override
        public Drawable getDetailBackground() {
            return getGridBgDrawable();
        }

        /**
         * Filter labels reuse the bold text color, so both stay in step when that one value
         * changes.
         */
        @Override
        public int getFilterLabelColor() {
            return getBoldTextColor();
        }

        @Override
        public Drawable getBuyButtonBg() {
            return ThemeUtils.buttonDrawable(0xffff7200);
        }

        @Override
        public Drawable getRedeemButtonBg() {
            return ThemeUtils.buttonDrawable(ThemeUtils.getColor(R.color.darker_gray));
        }

        @Override
        public boolean showRelated() {
            return false;
        }

        /**
         * Returns a one-entry array whose default value is true; the label string is read once, on
         * first call.
         */
        @Override
        public SubscribeOption[] getSubscribeOptions() {
            if (_subOptions == null) {
                _subOptions = new SubscribeOption[] {
                        new SubscribeOption("bookperk", Application.getContext().getString(R.string.bookperk_subscribe_label), true),
                };
            }
            return _subOptions;
        }

        @Override
        public Drawable getGridOfferBadge() {
            return ThemeUtils.getDrawable(R.drawable.offer_badge_small_orange);
        }

        @Override
        public Drawable getBigOfferBadge() {
            Resources res = Application.getContext().getResources();
            int spacing = res.getDimensionPixelSize(R.dimen.spacing_medium);
            return ThemeUtils.insetDrawable(spacing, R.drawable.offer_badge_big_orange);
        }

        /**
         * Overrides the base getter but fills the same inherited cache field, so it must be the
         * only redeem getter run on this object, which holds because the singleton is of this
         * class. Unlike the base option it uses LINK as location and passes a nonzero link color.
         */
        @Override
        public RedeemOption getRedeemOption() {
            if (_redeemOption == null) {
                Resources res = Application.getContext().getResources();
                _redeemOption = new RedeemOption(RedeemOption.LINK,
                                                 res.getString(R.string.promo_code),
                                                 res.getString(R.string.enter_promo_code),
                                                 res.getString(R.string.promo_code_redemption),
                                                 res.getString(R.string.enter_promo_code_placeholder),
                                                 res.getString(R.string.enter), 0xff36abe4);
            }
            return _redeemOption;
        }

        @Override
        public String homeUrl() {
            // Builds on the package-based default URL and adds a query parameter.
            String superUrl = super.homeUrl();
            // Example: for package x.y the base URL ends in home.html with a t parameter, and this
            // adds v=2 as a second query parameter joined by an ampersand.
            return superUrl + "&v=2";
        }

        /**
         * The home and store tabs take the offer and browse strings instead of the base home and
         * store strings.
         */
        @Override
        public String getHomeTabName() {
            return Application.getContext().getString(R.string.offer);
        }

        @Override
        public String getStoreTabName() {
            return Application.getContext().getString(R.string.browse);
        }

        /**
         * Returns false where the base returns true; what callers do with the flag is decided
         * outside this class.
         */
        @Override
        public boolean showHomeTabIfRegistered() {
            return false;
        }
    }

    /**
     * Selected by Utils.isMediaRewards rather than a package name comparison, and only swaps the
     * buy and redeem button colors: the buy button gets the base redeem gray and redeem gets a
     * fixed color.
     */
    static final class MediaRewardsTheme extends Theme {

        @Override
        public boolean matches() {
            return Utils.isMediaRewards();
        }

        @Override
        public Drawable getBuyButtonBg() {
            return ThemeUtils.buttonDrawable(ThemeUtils.getColor(R.color.darker_gray));
        }

        @Override
        public Drawable getRedeemButtonBg() {
            return ThemeUtils.buttonDrawable(0xfff37f4d);
        }
    }

    /**
     * Theme that uses a plain background for grid, gallery and detail, and turns off both skip
     * flags; its showFilters override returns the same true as the base.
     */
    static final class VoyagerTheme extends Theme {

        @Override
        public boolean matches() {
            return Application.getContext().getPackageName().equals("com.inktera.voyager");
        }

        @Override
        public boolean showFilters() {
            return true;
        }

        @Override
        public Drawable getGridBgDrawable() {
            return new ColorDrawable(0xffffffff);
        }

        @Override
        public Drawable getGalleryBgDrawable() {
            return getGridBgDrawable();
        }

        @Override
        public int getBoldTextColor() {
            return 0xff6230cc;
        }

        @Override
        public Drawable getDetailBackground() {
            return getGridBgDrawable();
        }

        @Override
        public int getFilterLabelColor() {
            return getBoldTextColor();
        }

        @Override
        public Drawable getBuyButtonBg() {
            // The buy button color is taken from getBoldTextColor, so changing that one value
            // recolors bold text, filter labels and the buy button together.
            return ThemeUtils.buttonDrawable(getBoldTextColor());
        }

        @Override
        public boolean enableSkipBeforeBuy() {
            return false;
        }

        @Override
        public boolean enableSkipBeforeFree() {
            return false;
        }
    }

    /**
     * Theme with filters hidden, a solid background for grid, gallery and detail, matching bold
     * text, filter label and buy button colors, magenta offer badges and both skip flags off.
     */
    static final class EverAfterTheme extends Theme {

        @Override
        public boolean matches() {
            return Application.getContext().getPackageName().equals("com.inktera.everafter");
        }

        @Override
        public boolean showFilters() {
            return false;
        }

        @Override
        public Drawable getGridBgDrawable() {
            return new ColorDrawable(0xffe2e5f0);
        }

        @Override
        public Drawable getGalleryBgDrawable() {
            return getGridBgDrawable();
        }

        @Override
        public int getBoldTextColor() {
            return 0xfff690bd;
        }

        @Override
        public Drawable getDetailBackground() {
            return getGridBgDrawable();
        }

        @Override
        public int getFilterLabelColor() {
            return getBoldTextColor();
        }

        @Override
        public Drawable getBuyButtonBg() {
            return ThemeUtils.buttonDrawable(getBoldTextColor());
        }

        @Override
        public Drawable getGridOfferBadge() {
            return ThemeUtils.getDrawable(R.drawable.offer_badge_small_magenta);
        }

        @Override
        public Drawable getBigOfferBadge() {
            Resources res = Application.getContext().getResources();
            int spacing = res.getDimensionPixelSize(R.dimen.spacing_medium);
            return ThemeUtils.insetDrawable(spacing, R.drawable.offer_badge_big_magenta);
        }

        @Override
        public boolean enableSkipBeforeBuy() {
            return false;
        }

        @Override
        public boolean enableSkipBeforeFree() {
            return false;
        }
    }

    /**
     * Keeps the default look and changes only flags: filters hidden, enableInterswitch on and skip
     * before buy off, while skip before free keeps the base true.
     */
    static final class OasisTheme extends Theme {

        @Override
        public boolean matches() {
            return Application.getContext().getPackageName().equals("com.inktera.oasis");
        }

        @Override
        public boolean showFilters() {
            return false;
        }

        @Override
        public boolean enableInterswitch() {
            return true;
        }

        @Override
        public boolean enableSkipBeforeBuy() {
            return false;
        }
    }

    /**
     * Theme with the store hidden and its own texts for code entry, help and trademark; both code
     * prompts keep DEFAULT location and a link color of 0.
     */
    static final class JPMorganTheme extends Theme {

        @Override
        public boolean matches() {
            return Application.getContext().getPackageName().equals("com.inktera.jpmorgan");
        }

        @Override
        public boolean showStore() {
            return false;
        }

        /**
         * Same lazy cache rule as the base, but the alert and confirm texts come from the merge
         * strings, so on this theme redeeming a code is worded as merging a book code.
         */
        @Override
        public RedeemOption getRedeemOption() {
            if (_redeemOption == null) {
                Resources res = Application.getContext().getResources();
                _redeemOption = new RedeemOption(RedeemOption.DEFAULT,
                                                 res.getString(R.string.book_code),
                                                 res.getString(R.string.book_code),
                                                 res.getString(R.string.merge_jp_book_code),
                                                 res.getString(R.string.enter_jp_placeholder),
                                                 res.getString(R.string.merge), 0);
            }
            return _redeemOption;
        }

        @Override
        public RedeemOption getLogInCodeOption() {
            if (_logInCodeOption == null) {
                Resources res = Application.getContext().getResources();
                _logInCodeOption = new RedeemOption(RedeemOption.DEFAULT,
                                                    res.getString(R.string.book_code),
                                                    res.getString(R.string.book_code),
                                                    res.getString(R.string.enter_jp_book_code),
                                                    res.getString(R.string.enter_jp_placeholder),
                                                    res.getString(R.string.ok), 0);
            }
            return _logInCodeOption;
        }

        /**
         * Reads the string on every call rather than caching it, so it follows the current
         * resource configuration.
         */
        @Override
        public String redirectHelp() {
            Resources res = Application.getContext().getResources();
            return res.getString(R.string.jpm_contact_your_banker);
        }

        @Override
        public String getAboutProductTrademark() {
            return Application.getContext().getString(R.string.jpm_product_trademark);
        }
    }

    /**
     * Theme that hides the store, paints grid, gallery, detail and library backgrounds with one
     * TEAL color, uses RED for bold text, the buy button and offer badges, turns off image shadows
     * and supplies a word list URL.
     */
    static final class CleanReaderTheme extends Theme {

        static final int TEAL = 0xffa9dfe8;
        static final int YELLOW = 0xfff8fee1;
        static final int PURPLE = 0xffb951a0;
        static final int RED = 0xffed1c24;

        @Override
        public boolean matches() {
            return Application.getContext().getPackageName().equals("com.inktera.cleanreader");
        }

        @Override
        public boolean showStore() {
            return false;
        }

        /**
         * Each background getter makes a new ColorDrawable from TEAL instead of delegating to
         * getGridBgDrawable, so changing one screen's color means editing each getter.
         */
        @Override
        public Drawable getGridBgDrawable() {
            return new ColorDrawable(TEAL);
        }

        @Override
        public Drawable getGalleryBgDrawable() {
            return new ColorDrawable(TEAL);
        }

        @Override
        public Drawable getDetailBackground() {
            return new ColorDrawable(TEAL);
        }

        @Override
        public Drawable getLibraryBgDrawable() {
            return new ColorDrawable(TEAL);
        }

        @Override
        public int getBoldTextColor() {
            return RED;
        }

        @Override
        public Drawable getBuyButtonBg() {
            return ThemeUtils.buttonDrawable(RED);
        }

        @Override
        public Drawable getGridOfferBadge() {
            return ThemeUtils.getDrawable(R.drawable.offer_badge_small_red);
        }

        @Override
        public Drawable getBigOfferBadge() {
            Resources res = Application.getContext().getResources();
            int spacing = res.getDimensionPixelSize(R.dimen.spacing_medium);
            return ThemeUtils.insetDrawable(spacing, R.drawable.offer_badge_big_red);
        }

        @Override
        public boolean hasImageShadows() {
            return false;
        }

        /**
         * Fixed URL under the same host as homeUrl, independent of the running package name.
         */
        @Override
        public String dirtyWordUrl() {
            return "http://homes.example/com-inktera-cleanreader/dirty_words.csv";
        }

    }

    /**
     * Matches its own package and copies the same colors, badges, shadow flag and word list URL as
     * the theme above, but keeps the store visible because it does not override showStore.
     */
    static final class AwanaTheme extends Theme {

        static final int TEAL = 0xffa9dfe8;
        static final int YELLOW = 0xfff8fee1;
        static final int PURPLE = 0xffb951a0;
        static final int RED = 0xffed1c24;

        @Override
        public boolean matches() {
            return Application.getContext().getPackageName().equals("com.inktera.awana");
        }

        /**
         * Filter labels are not overridden here, so they keep the base filter label color while
         * bold text uses RED.
         */
        @Override
        public Drawable getGridBgDrawable() {
            return new ColorDrawable(TEAL);
        }

        @Override
        public Drawable getGalleryBgDrawable() {
            return new ColorDrawable(TEAL);
        }

        @Override
        public Drawable getDetailBackground() {
            return new ColorDrawable(TEAL);
        }

        @Override
        public Drawable getLibraryBgDrawable() {
            return new ColorDrawable(TEAL);
        }

        @Override
        public int getBoldTextColor() {
            return RED;
        }

        @Override
        public Drawable getBuyButtonBg() {
            return ThemeUtils.buttonDrawable(RED);
        }

        @Override
        public Drawable getGridOfferBadge() {
            return ThemeUtils.getDrawable(R.drawable.offer_badge_small_red);
        }

        @Override
        public Drawable getBigOfferBadge() {
            Resources res = Application.getContext().getResources();
            int spacing = res.getDimensionPixelSize(R.dimen.spacing_medium);
            return ThemeUtils.insetDrawable(spacing, R.drawable.offer_badge_big_red);
        }

        @Override
        public boolean hasImageShadows() {
            return false;
        }

        /**
         * Points at the same word list path as the two other themes that override this method, so
         * a change to one URL does not reach the others.
         */
        @Override
        public String dirtyWordUrl() {
            return "http://homes.example/com-inktera-cleanreader/dirty_words.csv";
        }

    }

    /**
     * Theme with a plain light background shared by grid, gallery and detail, black bold text, and
     * the package-based home URL with v=2 added.
     */
    static final class CeoReadTheme extends Theme {

        @Override
        public boolean matches() {
            return Application.getContext().getPackageName().equals("com.inktera.ceoread");
        }

        @Override
        public Drawable getGridBgDrawable() {
            return new ColorDrawable(0xfffffbf5);
        }

        @Override
        public Drawable getGalleryBgDrawable() {
            return getGridBgDrawable();
        }

        @Override
        public int getBoldTextColor() {
            return 0xff000000;
        }

        @Override
        public Drawable getDetailBackground() {
            return getGridBgDrawable();
        }

        /**
         * Same result as the first subclass's homeUrl: the base URL built from this package name
         * with an extra v=2 parameter appended.
         */
        @Override
        public String homeUrl() {
            String home = super.homeUrl();
            home += "&v=2";
            return home;
        }
    }

    /**
     * Keeps the default look except for red offer badges and supplies fixed home and signup URLs.
     */
    static final class TribBooksTheme extends Theme {

        @Override
        public boolean matches() {
            return Application.getContext().getPackageName().equals("com.inktera.tribbooks");
        }

        @Override
        public String signupUrl() {
            return "http://homes.example/com-inktera-printersrow/signup.html?t=20150520";
        }

        /**
         * Returns a fixed URL instead of calling the base, so the running package name does not
         * affect it and no v=2 parameter is added.
         */
        @Override
        public String homeUrl() {
            return "http://homes.example/com-inktera-printersrow/home.html?t=20150520";
        }

        @Override
        public Drawable getGridOfferBadge() {
            return ThemeUtils.getDrawable(R.drawable.offer_badge_small_red);
        }

        @Override
        public Drawable getBigOfferBadge() {
            Resources res = Application.getContext().getResources();
            int spacing = res.getDimensionPixelSize(R.dimen.spacing_medium);
            return ThemeUtils.insetDrawable(spacing, R.drawable.offer_badge_big_red);
        }

    }

    /**
     * First entry in the themes array, so it is checked before any other theme; it changes only
     * the word list URL and keeps every other default.
     */
    static final class TestTheme extends Theme {

        static final int TEAL = 0xffa9dfe8;
        static final int YELLOW = 0xfff8fee1;
        static final int PURPLE = 0xffb951a0;
        static final int RED = 0xffed1c24;

        @Override
        public boolean matches() {
            return Application.getContext().getPackageName().equals("com.pf.inktera.test");
        }

        @Override
        public String dirtyWordUrl() {
            return "http://homes.example/com-inktera-cleanreader/dirty_words.csv";
        }

    }
}
