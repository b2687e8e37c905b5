/*
 * Applies CSS-like style rules to Android views: each property name is turned into the name of a
 * public static apply method here, which reflection finds and calls with the view, the raw value
 * and the activity. Sizes, font size, colours, backgrounds, gradients and click targets are
 * handled; unknown properties and failures in an applier are dropped quietly, logged only when
 * DEBUG is set. Background images load through the cover image manager, using the view's tag to
 * drop results for a URL the view no longer wants. Href values become click listeners that open an
 * external link, a title's detail screen or a store node.
 */
package com.welbelor.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.CoverImageManager;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Node;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CssApplier {

    /**
     * Log tag shared by every message in this class; it reads CssParser, not CssApplier.
     */
    public static String TAG = Application.TAG("CssParser");
    public static boolean DEBUG = false;
    /**
     * Created when the class is first initialized, so it posts to the looper of that thread; the
     * image callbacks below rely on it to reach the view's thread.
     */
    private static Handler handler = new Handler();

    /**
     * parses an app:// URL, return the ID portion if the pattern matches
     * @return "app://title/(.*)"
     */
    final static Pattern TITLE_PATTERN = Pattern.compile("app://title/(.*)");

    /**
     * parses an app:// URL, return the NODE ID and name portions, if the pattern matches
     * @return "app://node/(\d+)\??(.*)"
     */
    final static Pattern NODE_PATTERN = Pattern.compile("app:\\/\\/node\\/(\\d+)\\??(.*)");

    /**
     * Does nothing if any argument is null or the class has no rules in the map; rules run in list
     * order, so a later rule for the same view can undo an earlier one.
     */
    public static void applyStyle(View target, String cssClass, CssMap cssmap, Activity activity) {
        if(cssmap == null || target == null || cssClass == null || activity == null) return;
        List<String[]> keyValues = cssmap.get(cssClass);
        if(keyValues != null) {
            // properties are assumed to be camelCase except for css properties
            // with a hyphen in it ('-')
            for(String kv[] : keyValues) {
                // Each entry is a pair: index 0 is the property name, index 1 its raw value.
                applyProperty(target, kv[0], kv[1], activity);
            }
        }
    }

    /**
     * Dispatches one property by name, so adding support for a property means adding a public
     * static method taking (View, String, Activity) whose name matches what this builds; getMethod
     * never finds private helpers.
     */
    private static void applyProperty(View target, String key, String value, Activity activity) {
        // Hyphens become underscores before camelizing, which is how a key such as font-size is
        // meant to reach applyFontSize.
        String methodName = "apply" + Strings.camelize(key.replace("-", "_"));
        try {
            Method applier = CssApplier.class.getMethod(methodName, View.class, String.class, Activity.class);
            // The methods are static, so the receiver argument is ignored.
            applier.invoke(CssApplier.class, target, value, activity);
        } catch (NoSuchMethodException e) {
            if (DEBUG)      Log.e(TAG, "Method " + methodName + " not found! key => " + key + ", value => " + value);
        } catch (Exception e) {
            // Reflection wraps an applier's own exception in InvocationTargetException, so its
            // cause is unwrapped for the log; any failure only skips this one property.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (DEBUG)      Log.e(TAG, "Could not invoke due to " + cause.getMessage() + ". key => " + key + ", value => `" + value + "`", cause.getCause());
        }
    }

    /**
     * Keeps only the digits, so "48px" becomes 48 and "-5px" becomes 5, and "1.5em" becomes 15. A
     * value with no digits, such as "auto", makes parseInt throw, and applyProperty's catch then
     * skips the property.
     */
    private static int toDips(String value) {
        int result = 0;
        if (value != null) {
            value = value.replaceAll("\\D","");
            final int px = Integer.parseInt(value);
            // Zero short-circuits to 0 without reading display metrics.
            if(px != 0) result = toDips(px);
        }
        return result;
    }

    /**
     * Treats the number as dp and returns whole pixels: 48 on a density 2.0 screen gives 96.
     */
    private static int toDips(int px) {
        final DisplayMetrics dm = Application.getContext().getResources().getDisplayMetrics();
        final float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, dm);
        return Math.round(dp);
    }


    /**
     * Needs the view to already have layout params; a null there throws and the property is
     * skipped.
     */
    public static void applyHeight(View target, String value, Activity activity) {
        if (target.getContext() != null) {
            final ViewGroup.LayoutParams params = target.getLayoutParams();
            params.height = toDips(value);
            target.setLayoutParams(params);
            // Asks for a new layout pass so the new height shows; applyWidth only sets the params.
            target.requestLayout();
        }
    }

    public static void applyWidth(View target, String value, Activity activity) {
        if (target.getContext() != null) {
            final ViewGroup.LayoutParams params = target.getLayoutParams();
            params.width = toDips(value);
            target.setLayoutParams(params);
        }
    }

    /**
     * Parses after removing everything but digits and dots, so "14px" becomes 14.0; a value with
     * two dots fails to parse and is skipped.
     */
    public static void applyFontSize(View target, String value, Activity activity) {
        // The value is passed as scaled pixels, the setTextSize default unit; its unit is stripped.
        if (target instanceof TextView) {
            ((TextView)target).setTextSize(Float.parseFloat(value.replaceAll("[^\\d.]", "")));
        }
    }

    /**
     * Named colours go through CssColor, values starting with '#' through the platform parser,
     * which accepts #RRGGBB and #AARRGGBB; anything else, such as rgb(...), leaves the background
     * unchanged.
     */
    public static void applyBackgroundColor(View target, String value, Activity activity) {
        if (CssColor.isColorName(value)) {
            target.setBackgroundColor(CssColor.parseColor(value));
        } else if (value.indexOf("#") == 0) {
            try {
                target.setBackgroundColor(Color.parseColor(value));
            } catch (IllegalArgumentException e) {
                if (DEBUG)      Log.d(TAG, e.getMessage() + ". value => " + value);
            }
        }
    }


    /**
     * The order of checks matters: a colour name wins first, then a leading '#', then a leading
     * url, and only then linear-gradient found anywhere in the value.
     */
    @SuppressLint("NewApi")
    public static void applyBackground(View target, String value, Activity activity){
        if (CssColor.isColorName(value)) {
            target.setBackgroundColor(CssColor.parseColor(value));
        } else if (value.indexOf("#") == 0) {
            try {
                target.setBackgroundColor(Color.parseColor(value));
            } catch (IllegalArgumentException e) {
                if (DEBUG)      Log.d(TAG, e.getMessage() + ". value => " + value);
            }
        } else if (value.indexOf("url") == 0) {
            setBackgroundCoverImage(target, value);
        } else if (value.contains("linear-gradient")) {

            final Drawable gradient = generateGradient(value);
            if (gradient != null) {
                // setBackground exists from API 16; older versions use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    target.setBackground(gradient);
                } else {
                    target.setBackgroundDrawable(gradient);
                }
            }

        } else {
            if (DEBUG)      Log.d(TAG, "Can't handle background value => " + value);
        }
    }

    /**
     * The view's tag stores the URL it last asked for, so asking again for the same URL does
     * nothing, and a view reused for another URL ignores the older result.
     */
    private static void setBackgroundCoverImage(final View view, final String value) {
        final String url = betweenParens(value);
        String workingUrl = (String) view.getTag(R.id.css_bg_image);
        if (workingUrl == null || !workingUrl.equals(url)) {
            view.setTag(R.id.css_bg_image, url);
            // Cached files are decoded synchronously.
            if (CoverImageManager.getInstance().hasImageFile(url)) {
                Bitmap bitmap = CoverImageManager.getInstance().getImage(url);
                setBackgroundBitmap(view, bitmap);
            } else {
                // Files not cached are fetched off the calling thread.
                Application.getLiFoThreadPoolExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again before loading, since the view may have been given a
                            // new URL while this task waited.
                            String workingUrl = (String) view.getTag(R.id.css_bg_image);
                            if (workingUrl != null && workingUrl.equals(url)) {
                                final Bitmap bitmap = CoverImageManager.getInstance().getImage(workingUrl);

                                // The bitmap is applied on the handler's thread, after one more
                                // tag check in case the URL changed during the load.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String workingUrl = (String) view.getTag(R.id.css_bg_image);
                                        if (workingUrl != null && workingUrl.equals(url)) {
                                            setBackgroundBitmap(view, bitmap);
                                        }
                                    }
                                });
                            }
                        }catch (Throwable t){
                            // Logged even without DEBUG, unlike the other failures in this class.
                            Log.e(TAG, "Cannot get image due to " + t.getMessage(), t);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the bitmap in the view itself if it is an ImageView, else in a view found by the
     * css_bg_image id, the same id used as the tag key; only without either does it become the
     * view's background.
     */
    @SuppressLint("NewApi")
    private static void setBackgroundBitmap(View target, Bitmap bitmap) {
        ImageView imgView = null;
        if (target instanceof ImageView) {
            imgView = (ImageView)target;
        }

        if (imgView == null) {
            imgView = (ImageView)target.findViewById(R.id.css_bg_image);
        }

        if(imgView != null) {
            imgView.setImageBitmap(bitmap);
            imgView.setVisibility(View.VISIBLE);
        } else {
            final BitmapDrawable drawable = new BitmapDrawable(Application.getContext().getResources(), bitmap);
            if (Build.VERSION.SDK_INT >= 16) {
                target.setBackground(drawable);
            } else {
                target.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * Uses only the platform colour parser, so colour names known to CssColor but not to the
     * platform throw and are skipped by applyProperty.
     */
    public static void applyColor(View target, String value, Activity activity) {
        if (target instanceof TextView) {
            ((TextView)target).setTextColor(Color.parseColor(value));
        }
    }


    private static String betweenParens(final String value) {
        String url = value;
        int startParen = value.indexOf("(");
        if(startParen > -1) {
            int endParen = value.indexOf(")", startParen + 1);
            if(endParen > startParen) {
                url = value.substring(startParen+1, endParen);
            }
        }

        return url;
    }

    private static Drawable generateGradient(final String moreRules) {
        if (moreRules == null) return null;
        final String definition = betweenParens(moreRules);
        // For "linear-gradient(to right, #fff, #000)" this gives the tokens "to right", " #fff"
        // and " #000".
        String[] tokens = definition.split(",");
        GradientDrawable.Orientation delegate = GradientDrawable.Orientation.TOP_BOTTOM;
        // The first token is always taken as the direction and never parsed as a colour; any
        // mention of right means left to right, otherwise top to bottom.
        if (tokens[0].contains("right")) {
            delegate = GradientDrawable.Orientation.LEFT_RIGHT;
        }

        // One colour per token after the first, so the example gives two colours.
        int[] colors = new int[tokens.length - 1];
        for (int i = 0; i < tokens.length - 1; i++) {
            colors[i] = CssColor.parseColor(tokens[i+1].trim());
            if (DEBUG)      Log.d(TAG, "[generateGradient] color[" + i + "] => 0x" + Integer.toHexString(colors[i]));
        }

        return new GradientDrawable(delegate, colors);
    }


    /**
     * Parses an app://title URL. If the href does not match, {@code null} is returned.
     *
     * @param href - app://title/{whatever}
     * @return the {whatever}
     */
    public static String parseTitleIdOrUuid(final String href) {
        final Matcher m = TITLE_PATTERN.matcher(href);
        return m.matches() ? m.group(1) : null;
    }

    /**
     * Parses a node url such as app://node/237?name=YA%20Bestsellers and returns ["237", "name=YA%20Bestsellers"]
     * @param href - app://node/{id}?{name}
     * @return the node id and the part after '?', or null if the href does not match
     */
    public static String[] parseNodeIdAndName(final String href) {
        final Matcher m = NODE_PATTERN.matcher(href);
        String[] result = null;
        if(m.matches()) {
            final String nodeId = m.group(1);
            final String name = m.group(2);
            result = new String[] {nodeId, name};
        }
        return result;
    }

    /**
     * Acts only when the value contains url; the href inside the parentheses is tried as a web
     * link, then a title link, then a node link, and the first match binds the click.
     */
    public static void applyHref(View target, final String value, final Activity activity) {
        if(value.contains("url")) {
            // http(s) link, app://title/{id or uuid} or app://node/{id}
            final String href = betweenParens(value);
            // A leading http covers both http and https links.
            if(href.indexOf("http") == 0) {
                bindClickExternal(target, href);
            } else {
                final String titleIdOrUuid = parseTitleIdOrUuid(href);
                if(titleIdOrUuid != null) {
                    bindClickTitle(target, href, titleIdOrUuid);
                } else {
                    final String[] nodeIdAndName = parseNodeIdAndName(href);
                    if (nodeIdAndName != null) {
                        // An id too long for a long throws here, and applyProperty's catch then
                        // skips the property.
                        final Long nodeId = Long.valueOf(nodeIdAndName[0]);
                        final String nodeName = nodeIdAndName[1];
                        bindClickNode(target, href, nodeId, nodeName, activity);
                    } else {
                        if (DEBUG)      Log.e(TAG, "Could not identify href => " + href);
                    }
                }
            }
        }
    }

    private static void bindClickNode(final View target, final String href, final Long nodeId, final String nodeName, final Activity activity) {
        // Replaces any background set earlier, so a background rule applied after href is the one
        // that stays visible.
        target.setBackgroundResource(android.R.drawable.list_selector_background);
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The node id reaches run through execute's argument list.
                new Spinner<Long, Node>(activity, activity.getString(R.string.spinner_loading_x, nodeName)){
                    @Override
                    protected Node run(Long... args) throws Exception {
                        Node node = null;
                        // Skips the API call when the view is detached or the activity is closing,
                        // and then yields a null node.
                        if (target.getContext() != null && !activity.isFinishing()) {
                            final Long nodeId = args[0];
                            node = BrunoApi.getInstance().getNode(nodeId, null);
                        }
                        return node;
                    }

                    @Override
                    protected void onSuccess(Node result) {
                        // Navigates only when a node came back, the screen is still live and the
                        // activity is a bookstore screen; otherwise the tap just ends.
                        if (result != null && target.getContext() != null && !activity.isFinishing() && activity instanceof BookstoreActivity) {
                            // Extra analytics ids are set only around this one event and cleared
                            // right after it.
                            Analytics.setOtherGaIds(result);
                            Analytics.uxEvent("href", href);
                            Analytics.clearOtherGaIds();
                            BookstoreActivity store = (BookstoreActivity)activity;
                            store.onNodeSelected(result);
                        }
                    }

                    @Override
                    protected void onException(Exception e) {
                        // errors are ignored
                    }
                }.execute(nodeId);
            }
        });
    }

    private static void bindClickTitle(final View target, final String href, final String titleUuid) {
        // Same selector background as the other click bindings, replacing any earlier background.
        target.setBackgroundResource(android.R.drawable.list_selector_background);
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (target.getContext() != null) {
                        Analytics.uxEvent("href", href);
                        // Opens the detail screen with the parsed id or UUID and null for the
                        // other two arguments.
                        BookDetailActivity.startActivity(target.getContext(), titleUuid, null, null);
                    }
                } catch (Throwable t) {
                    if (DEBUG)      Log.e(TAG, "Could not launch href " + href, t);
                }
            }
        });
    }

    private static void bindClickExternal(final View target, final String href) {
        // Same selector background as the other click bindings, replacing any earlier background.
        target.setBackgroundResource(android.R.drawable.list_selector_background);
        target.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    if (target.getContext() != null) {
                        Analytics.uxEvent("href", href);
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(href));
                        // The catch around this also covers the case where no installed app can
                        // open the link.
                        target.getContext().startActivity(i);
                    }
                } catch (Throwable t) {
                    if (DEBUG)      Log.e(TAG, "Could not launch href " + href, t);
                }
            }
        });
    }
}
