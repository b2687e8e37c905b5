/*
 * Base fragment for an edition's detail screen. It fills the title, author, price and discount
 * text, wires the buy and redeem buttons, and builds the product-detail table from an Edition. It
 * also reacts to download-service callbacks by showing or hiding a progress overlay. The download
 * manager is bound with this fragment as its listener in onResume and unbound in onPause. Shared
 * state ties the pieces together. mEdition drives every view update, and mOrderItem is cached by
 * customerAlreadyPurchased and then read by the click handlers and the download restart.
 * refreshViews only works after initCommonEditionData has recorded a layout.
 */
package com.welbelor.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.rmsdk.ReaderActivity;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.welbelor.core.Application;
import com.welbelor.core.DownloadListener;
import com.welbelor.core.DownloadManager;
import com.welbelor.core.DownloadService;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Edition;
import com.welbelor.model.Offer;
import com.welbelor.model.OrderItem;
import com.welbelor.rmsdk.JoinAccountDialog;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.Strings;
import com.welbelor.util.Theme;
import com.welbelor.util.ThemeUtils;
import com.welbelor.util.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

abstract public class EditionDetailBase extends Fragment implements DownloadListener {
    static final private String TAG = Application.TAG("EditionDetailBase");
    static final private boolean DEBUG = false;

    /**
     * Owned by this fragment and bound or unbound on each resume and pause, so download callbacks
     * only flow between those two calls.
     */
    final DownloadManager mDownloadManager = new DownloadManager();
    Edition mEdition;
    BrunoApi mApi;
    /**
     * Filled lazily by customerAlreadyPurchased when a matching local order is found. Once it is
     * non-null the edition is treated as owned without scanning again.
     */
    OrderItem mOrderItem;
    String mExtraQuery;
    Offer mOffer;
    /**
     * Created once and reused, so onDetach can remove the same instance it registered.
     */
    Runnable mOfferExpireListener;
    View mOfferView;

    @Override
    public void onResume() {
        super.onResume();
        // Passes this fragment as the DownloadListener, so the callback methods below receive the
        // service's events.
        mDownloadManager.doBindService(getActivity(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mDownloadManager.doUnbindService(getActivity());
    }

    public Edition getEdition() {
        return mEdition;
    }

    public BookDetailActivity getBookDetailActivity() {
        return (BookDetailActivity) getActivity();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getBookDetailActivity casts the host, so attaching to an activity of any other class
        // throws ClassCastException here.
        getBookDetailActivity().setCurrentFragment(this);
    }

    LayoutInflater mInflater;
    ViewGroup mViewContainer;

    /**
     * Held weakly so the fragment does not keep an inflated layout alive. Once it is cleared,
     * refreshViews does nothing.
     */
    WeakReference<View> mLayoutView;
    /**
     * Re-runs initCommonEditionData on the last layout given to it. It does nothing before the
     * first call, after the layout is collected, or while mEdition is null.
     */
    public void refreshViews() {
        if(mLayoutView != null && mLayoutView.get() != null && mEdition != null)
            initCommonEditionData(mLayoutView.get(), mEdition);
    }

    /**
     * Runs from the offer-expiry runnable. It reverts the edition to its non-offer state and
     * redraws, but skips both steps when the fragment has no activity.
     */
    public void expireOffer() {
        if(getActivity() != null && mEdition != null) {
            mEdition.revertOffer();
            refreshViews();
        }
    }

    /**
     * Records the layout for later refreshes, then sets text and button state in a fixed order of
     * cases: pre-release, free, media rewards, then ordinary priced. The click handlers check
     * ownership when clicked rather than now, so a purchase made after this call still changes
     * what a click does.
     */
    public void initCommonEditionData(View layout, Edition edition) {
        mLayoutView = new WeakReference<>(layout);
        // Applied before any price or label is read, so every text below reflects the offer
        // currently in effect.
        edition.adjustCurrentOffer();
        TextView publisherText;

        ((TextView)layout.findViewById(R.id.item_detail_author)).setText(edition.getJoinContributors());
        ((TextView)layout.findViewById(R.id.item_detail_title)).setText(edition.getSpannedName());

        publisherText = (TextView)layout.findViewById(R.id.item_detail_publisher);
        // The publisher view is absent in some layouts; the discount text is treated the same way
        // below.
        if (publisherText != null) {
            publisherText.setText(edition.publisher);
        }
        TextView discountText = (TextView)layout.findViewById(R.id.discountText);
        final Button buyButton = (Button)layout.findViewById(R.id.item_detail_buy);
        Button redeemButton = (Button)layout.findViewById(R.id.item_detail_redeem);

        // init redeem link if needed
        TextView redeemLink = (TextView)layout.findViewById(R.id.item_redeem_link);
        // The same linkText goes onto both the button and the link, because only one of them is
        // made visible further down.
        Theme.RedeemOption redeemOption = Theme.getInstance().getRedeemOption();
        if (redeemButton != null) {
            redeemButton.setText(redeemOption.linkText);
        }
        if (redeemLink != null) {
            redeemLink.setText(redeemOption.linkText);
        }

        // Runs before the labels are set; it only changes the buttons' order in their container.
        swapBuyAndRedeemIfNeeded(layout, buyButton);

        // This branch and the redeem setup below call methods on redeemButton and redeemLink
        // directly, so the layout must contain both. The discount text is still set, then the
        // button label is overwritten and both buttons are disabled.
        if (edition.isPreRelease()) {
            setDiscountTextIfNeeded(edition, discountText, buyButton);
            buyButton.setText(R.string.pre_release);
            ThemeUtils.setBackgroundSafe(buyButton, Theme.getInstance().getDisabledButtonBg());
            buyButton.setEnabled(false);
            redeemButton.setVisibility(View.INVISIBLE);
            redeemButton.setEnabled(false);
        } else if (edition.isFree()) {
            if (discountText != null) {
                discountText.setVisibility(View.GONE);
            }
            buyButton.setText(R.string.free);
        } else if (Utils.isMediaRewards()) {
            // For media rewards, do not show price, only "Buy",
            if (discountText != null) {
                discountText.setVisibility(View.GONE);
            }
            // Price is left off the button in this mode; newProductDetails adds it as a table row
            // instead.
            if (buyButton != null) {
                buyButton.setText(R.string.book_detail_buy);
            }
        } else {
            setDiscountTextIfNeeded(edition, discountText, buyButton);
        }

        // If the edition is owned, a click opens the reader when the item is downloaded and the
        // library otherwise. If it is not owned, the purchase is handed to the host activity.
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(customerAlreadyPurchased()) {
                    if(mOrderItem.isDownloaded()) {
                        // The extra analytics ids are set just for this one tap event and cleared
                        // straight after, so they do not attach to later events.
                        Analytics.setOtherGaIds(mOrderItem);
                        Analytics.tapEvent("Read / Downloaded");
                        Analytics.clearOtherGaIds();
                        ReaderActivity.startActivity(getActivity(), mOrderItem);
                    } else {
                        BookstoreActivity.startActivityAtLibrary(getActivity());
                    }
                } else {
                    getBookDetailActivity().onClickPurchase(buyButton);
                }
            }
        });

        // Picks which view receives the redeem click handler: the link when the option's location
        // is "link", otherwise the button. The other view is hidden.
        View redeemClicker = redeemButton;
        if (redeemOption.location == "link") {
            redeemClicker = redeemLink;
            redeemButton.setVisibility(View.GONE);
            redeemLink.setVisibility(View.VISIBLE);
            redeemLink.setTextColor(redeemOption.linkColor);
        } else {
            redeemButton.setVisibility(View.VISIBLE);
            redeemLink.setVisibility(View.GONE);
        }

        // Mirrors the buy handler for owned editions. Otherwise it logs a Redeem tap tagged with
        // the edition's ids and delegates to onClickRedeem.
        redeemClicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(customerAlreadyPurchased()) {
                    if (mOrderItem.isDownloaded())
                        ReaderActivity.startActivity(getActivity(), mOrderItem);
                    else
                        BookstoreActivity.startActivityAtLibrary(getActivity());
                } else {
                    Analytics.setOtherGaIds(mEdition);
                    Analytics.tapEvent("Redeem");
                    Analytics.clearOtherGaIds();
                    getBookDetailActivity().onClickRedeem();
                }
            }
        });
    }

    /**
     * When the discount percent is positive and a separate discount view exists, that view shows
     * the suggested price with the percent and the button keeps the plain buy label. Without the
     * view, the button itself shows display price and percent; for example, 20 gives the
     * item_detail_price_with_discount string filled with that price and 20. A zero or negative
     * percent hides the discount view.
     */
    private void setDiscountTextIfNeeded(Edition edition, TextView discountText, Button buyButton) {
        if(edition.getDiscountPercent() > 0) {
            if(discountText != null) {
                String discount = getString(R.string.store_book_detail_price_with_discount, Strings.formatMoney(edition.suggestedPrice, edition.currency), edition.getDiscountPercent());
                discountText.setText(discount);
                discountText.setVisibility(View.VISIBLE);
                buyButton.setText(edition.getBuyLabel());
            } else {
                buyButton.setText(getString(R.string.item_detail_price_with_discount, edition.getDisplayPrice(), edition.getDiscountPercent()));
            }
        } else {
            if(discountText != null)
                discountText.setVisibility(View.GONE);
            buyButton.setText(edition.getBuyLabel());
        }
    }

    /**
     * In media-rewards mode, if the buy button is the container's first child, it is removed and
     * re-added at the end, after its sibling. A second call on the same layout makes no change,
     * because the button is no longer first.
     */
    private void swapBuyAndRedeemIfNeeded(View layout, Button buyButton) {
        if (Utils.isMediaRewards()) {
            ViewGroup group = ((ViewGroup)layout.findViewById(R.id.item_detail_button_container));

            if (buyButton == group.getChildAt(0)) {
                group.removeViewAt(0);
                group.addView(buyButton);
            }
        }
    }

    /**
     * Returns null when there is no context. Otherwise it returns a freshly inflated table whose
     * rows appear in call order: fixed fields, extents, languages, lexile, then price.
     */
    View newProductDetails(Activity context, Edition title) {
        View layout = null;
        if(context == null)
            return layout;

        layout = LayoutInflater.from(context).inflate(R.layout.product_detail_table, null);
        TableLayout table = (TableLayout) layout.findViewById(R.id.product_detail_table);

        Date releaseDate = title.releaseDate;
        String publisher = title.publisher;
        // The release date is formatted with the pattern from the PUBLISHER_DATE_FORMAT resource
        // and appended in parentheses, giving the form "Publisher (date)".
        if(releaseDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.PUBLISHER_DATE_FORMAT));
            publisher += " (" + sdf.format(releaseDate) + ")";
        }
        addProductDetail(table, R.string.title, title.name);
        addProductDetail(table, R.string.by, title.getJoinContributors());
        addProductDetail(table, R.string.book_detail_publisher, publisher);
        addProductDetail(table, R.string.book_detail_format, title.getHumanFormat());
        addProductDetail(table, R.string.book_detail_isbn, title.getJoinISBN());
        addProductDetail(table, R.string.book_detail_subjects, title.getJoinSubjects());

        // Every extents key becomes a row with a titleized label, except language, which is
        // skipped in favour of the languages row below. file_size is read as bytes and divided by
        // 1024 as a long, so 5000 becomes 4 before humanize. A non-numeric size throws
        // NumberFormatException.
        if(title.extents != null) {
            String key, value;
            JSONObject ext = title.extents;
            Iterator<?> keys = ext.keys();
            while(keys.hasNext()) {
                key = keys.next().toString();
                value = ext.optString(key);
                if(value == null || value == "null")
                    continue;
                if(key.equals("file_size")) {
                    addProductDetail(table, Strings.titleize(key), Strings.humanize(Long.parseLong(value)/1024) + " KB");
                } else if (key.equals("language")) {
                    // Do nothing since we use the languages instead
                } else {
                    addProductDetail(table, Strings.titleize(key), value);
                }
            }
        }

        if (title.getJoinedLanguages() != null) {
            String label = "Language";
            // The label is plural for any count other than one, so zero codes also give
            // "Languages".
            if (title.languageCodes.size() != 1) {
                label += "s";
            }
            addProductDetail(table, label, title.getJoinedLanguages());
        }

        if (title.lexiles != null && title.lexiles.length() > 0) {
            addProductDetail(table, getString(R.string.lexile), title.lexiles);
        }

        if (Utils.isMediaRewards()) {
            addProductDetail(table, R.string.book_detail_price, title.getDisplayPrice());
        }

        // publisher statement
        String sellerStmt = title.sellerStatement;
        // The statement's text is set only when it is non-null and non-empty.
        final TextView sellerStatementView = ((TextView) layout.findViewById(R.id.product_detail_publisher_statement));
        if (sellerStmt != null && !sellerStmt.equals("")) {
            sellerStatementView.setText(sellerStmt);
            sellerStatementView.setVisibility(View.VISIBLE);
        } else {
            sellerStatementView.setVisibility(View.VISIBLE);
        }

        return layout;
    }

    /**
     * Inflates a new row on every call and appends it at the end of the table, so the order of
     * calls is the display order.
     */
    private void addProductDetail(TableLayout table, String label, CharSequence value) {
        TableRow row = (TableRow) LayoutInflater.from(table.getContext()).inflate(R.layout.product_detail_row, null, false);
        TextView labelView = (TextView) row.findViewById(R.id.product_detail_cell_1);
        TextView valueView = (TextView) row.findViewById(R.id.product_detail_cell_2);
        labelView.setText(label);
        valueView.setText(value);
        table.addView(row);
    }

    /**
     * Resolves the label from resources, then defers to the string overload.
     */
    private void addProductDetail(TableLayout table, int resourceId, CharSequence value) {
        String label = table.getResources().getString(resourceId);
        addProductDetail(table, label, value);
    }

    /**
     * Returns false without an edition and true at once when an order item is cached. Otherwise it
     * scans the local order items, matching on edition uuid or on the nested edition's id, and
     * caches the first match in mOrderItem. With no match, mOrderItem stays null, so the next call
     * scans again.
     */
    private boolean customerAlreadyPurchased() {
        if(mEdition == null)
            return false;
        if(mOrderItem != null)
            return true;
        boolean has = false;
        List<OrderItem> items = BrunoApi.getInstance().getLocalOrderItems();
        for(OrderItem item : items) {
            if(item.editionUuid.equals(mEdition.edition_uuid) || item.edition.id.equals(mEdition.id)) {
                mOrderItem = item;
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Trims first, so leading and trailing newlines do not become paragraph tags; for example,
     * "a\nb\n" becomes "a<p/>b".
     */
    String cleanupHtml(String s) {
        s = s.trim();
        s = s.replace("\n", "<p/>");
        return s;
    }

    /**
     * Redraws the button state from the current ownership state and does nothing without a view.
     * It first re-enables buy and hides the credit indicator and redeem link, so each branch only
     * turns on what it needs.
     */
    public void togglePurchasedView() {
        View view = getView();
        if(view == null)
            return;
        final Button buyButton = (Button)view.findViewById(R.id.item_detail_buy);
        final Button redeemButton = (Button)view.findViewById(R.id.item_detail_redeem);
        final TextView redeemLink = (TextView)view.findViewById(R.id.item_redeem_link);

        buyButton.setEnabled(true);

        final TextView creditIndicator = (TextView) view.findViewById(R.id.credit_indicator);
        creditIndicator.setVisibility(View.GONE);

        if (redeemLink != null) {
            redeemLink.setVisibility(View.GONE);
        }
        // Owned editions show Read Now once downloaded and View Library before that, and the
        // redeem button is hidden.
        if(customerAlreadyPurchased()) {
            ThemeUtils.setBackgroundSafe(buyButton, Theme.getInstance().getBuyButtonBg());
            if(mOrderItem.isDownloaded()) {
                buyButton.setText(R.string.book_detail_read_now);
            } else {
                buyButton.setText(R.string.book_detail_view_library);
            }
            redeemButton.setVisibility(View.INVISIBLE);
            redeemButton.setEnabled(false);
        } else {
            if(mEdition.isPreRelease()) {
                ThemeUtils.setBackgroundSafe(buyButton, Theme.getInstance().getDisabledButtonBg());
                buyButton.setEnabled(false);
                redeemButton.setVisibility(View.INVISIBLE);
                redeemButton.setEnabled(false);
            } else if (mEdition.isFree()) {
                ThemeUtils.setBackgroundSafe(buyButton, Theme.getInstance().getBuyButtonBg());
                redeemButton.setVisibility(View.INVISIBLE);
                redeemButton.setEnabled(false);
            } else {
                String credits = mEdition.getDisplayCredits();
                if (credits != null) {
                    creditIndicator.setVisibility(View.VISIBLE);
                    creditIndicator.setText(credits);
                } else {
                    creditIndicator.setVisibility(View.GONE);
                }
                ThemeUtils.setBackgroundSafe(buyButton, Theme.getInstance().getBuyButtonBg());
                ThemeUtils.setBackgroundSafe(redeemButton, Theme.getInstance().getRedeemButtonBg());
                buyButton.setText(mEdition.getBuyLabel());
                Theme.RedeemOption redeemOption = Theme.getInstance().getRedeemOption();
                if (redeemOption.location == "link") {
                    redeemButton.setVisibility(View.GONE);
                    redeemButton.setEnabled(false);
                    redeemLink.setVisibility(View.VISIBLE);
                } else {
                    redeemButton.setVisibility(View.VISIBLE);
                    redeemButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Orders navigation labels: the offer label first, then known labels by their position in the
     * list, and unknown labels compared case-insensitively among themselves. The list is read from
     * resources on the first comparison and kept in this static comparator from then on.
     */
    static final Comparator<String> NAV_ITEM_COMPARATOR = new Comparator<String>() {
        String SORTED_NAV_LIST_RESOURCES[];

        @Override
        public int compare(String object1, String object2) {
            Context ctx = Application.getContext();
            if (SORTED_NAV_LIST_RESOURCES == null) {
                // Known navigation items in their display order; other items
                // are still sorted without breaking the order of these.
                SORTED_NAV_LIST_RESOURCES =  new String[]{
                    ctx.getString(R.string.book_detail_offer),
                    ctx.getString(R.string.book_detail_synopsis),
                    ctx.getString(R.string.book_detail_editorial_reviews),
                    ctx.getString(R.string.book_detail_read_except),
                    ctx.getString(R.string.book_detail_more_in_series),
                    ctx.getString(R.string.book_detail_more_by_author),
                    ctx.getString(R.string.book_detail_related),
                    ctx.getString(R.string.book_detail_about_the_author),
                    ctx.getString(R.string.book_detail_product_detail)
                };
            }
            int c;
            String offerStr = ctx.getString(R.string.book_detail_offer);
            if (offerStr.equals(object1)) {
                // These extreme values make the offer label sort ahead of whichever label it is
                // compared with.
                c = Integer.MIN_VALUE + 1; //primary key always come first
            } else if (offerStr.equals(object2)) {
                c = Integer.MAX_VALUE; //primary key always come first
            } else {
                // An unknown label gets index -1 here. Against a known label at index 3 the result
                // is 3 - (-1) = 4, so the known label sorts after the unknown one.
                int obj1idx = ArrayUtils.indexOf(SORTED_NAV_LIST_RESOURCES, object1);
                int obj2idx = ArrayUtils.indexOf(SORTED_NAV_LIST_RESOURCES, object2);
                if (obj1idx == ArrayUtils.INDEX_NOT_FOUND &&
                        obj2idx == ArrayUtils.INDEX_NOT_FOUND) {
                    // neither item is a known one, so give them a relative
                    // order by simple string comparison
                    c = object1.compareToIgnoreCase(object2);
                } else {
                    // for known items we return the numeric difference
                    // of their positions in the known order
                    c = ArrayUtils.indexOf(SORTED_NAV_LIST_RESOURCES, object1) -
                            ArrayUtils.indexOf(SORTED_NAV_LIST_RESOURCES, object2);
                }
            }
            return c;
        }
    };
    /**
     * Sorts the caller's list in place.
     */
    void sortNavItems(List<String> categories) {
        Collections.sort(categories, NAV_ITEM_COMPARATOR);
    }

    public void setExtraQuery(String s) {
        mExtraQuery = s;
    }

    /**
     * @param offer       the offer to listen to, to react to expiry.
     */
    public void onOfferChanged(Offer offer) {
        // Registers the expiry runnable on the given offer. mOffer keeps only the latest offer,
        // and that is the one onDetach unregisters from.
        mOffer = offer;
        if(mOfferExpireListener == null)
            mOfferExpireListener = new Runnable() {
                public void run() {
                    expireOffer();
                }
            };
        mOffer.addOnExpired(mOfferExpireListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering stops a later expiry from calling expireOffer on a detached fragment.
        if(mOffer != null && mOfferExpireListener != null) {
            mOffer.removeOnExpired(mOfferExpireListener);
        }
    }

    /**
     * Shows or hides the download progress.
     * @param on    whether to show the progress
     * @return the progress bar, or null when there is no view
     */
    public ProgressBar toggleProgressBar(boolean on) {
        // With on set, this darkens the cover with fade_black, shows the progress layout, saves
        // the buy label in a tag keyed by the button id and shows the downloading text. With on
        // cleared, it undoes each step; that path calls the views without null checks, so the
        // layout must contain them. It returns the progress bar so callers can set its mode.
        View progressLayout;
        ProgressBar progressBar = null;
        View view = getView();

        if(view == null)
            return progressBar;
        progressLayout = view.findViewById(R.id.item_detail_progress_layout);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        Button buy = (Button)view.findViewById(R.id.item_detail_buy);
        ImageView imageview = (ImageView) view.findViewById(R.id.item_detail_image);

        if(on) {
            if(imageview != null) {
                imageview.setColorFilter(getResources().getColor(R.color.fade_black), PorterDuff.Mode.SRC_ATOP);
            }
            if(progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);
            }
            if(buy != null) {
                // Saving the current label lets the off branch restore it. A second on-call saves
                // the downloading text instead, which is why the callbacks below follow an
                // off-call with togglePurchasedView.
                buy.setTag(R.id.item_detail_buy, buy.getText());
                ThemeUtils.setBackgroundSafe(buy, Theme.getInstance().getDisabledButtonBg());
                buy.setText(R.string.library_downloading);
            }
        } else {
            imageview.setColorFilter(null);
            progressLayout.setVisibility(View.GONE);
            ThemeUtils.setBackgroundSafe(buy, Theme.getInstance().getBuyButtonBg());
            if(buy.getTag(R.id.item_detail_buy) != null)
                buy.setText((CharSequence) buy.getTag(R.id.item_detail_buy));
        }
        return progressBar;
    }

    @Override
    public void downloadCanceled(long downloadId) {

    }

    @Override
    public void downloadFinished(long downloadId) {
        // Callbacks can arrive while the fragment has no activity or view, so each handler returns
        // early in that case.
        if(getActivity() == null || getView() == null)
            return;
        // togglePurchasedView runs after the progress overlay is hidden, so the final label and
        // background come from the ownership state rather than only from the saved tag.
        toggleProgressBar(false);
        togglePurchasedView();
    }

    @Override
    public void downloadUpdate(long downloadId, int progress) {
        // Updates apply only to an owned edition. downloadStarting runs first to make sure the
        // overlay is shown; its indeterminate mode and zero progress are then replaced by the
        // reported value.
        View view = getView();
        if(getActivity() == null || getView() == null || !customerAlreadyPurchased())
            return;

        downloadStarting(downloadId);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
    }

    @Override
    public void generalError(long downloadId, String errorMessage) {
        if(getActivity() == null || getView() == null)
            return;

        toggleProgressBar(false);
        // A request-expired error is recognised by substring match against the resource text and
        // gets the time dialog. Every other message gets a generic error dialog.
        if(errorMessage.contains(getString(R.string.E_ADEPT_REQUEST_EXPIRED))) {
            ActivityUtil.showTimeDialog(getActivity(), errorMessage);
        } else {
            ActivityUtil.showErrorDialog(getActivity(), getString(R.string.error), errorMessage);
        }
    }

    @Override
    public void onDownloadRMException(long downloadId, final ArrayList<String> rmErrors) {
        if(getActivity() == null || getView() == null)
            return;

        toggleProgressBar(false);

        final AdobeApi adobe = AdobeApi.getInstance();
        // AdobeApi handles the RM errors. When its join-account dialog succeeds, the dialog is
        // dismissed and the download of mOrderItem restarts for the returned user id. Its
        // PendingIntent opens the library.
        adobe.handleErrors(getActivity(), rmErrors, new JoinAccountDialog.OnSuccessListener() {
            public void onSuccess(final DialogInterface dialog, String email, final String userId, String vendor) {
                dialog.dismiss();
                PendingIntent pending = PendingIntent.getActivity(
                    getActivity(), 0, BookstoreActivity.newIntentAtLibrary(getActivity()), 0);

                DownloadService.startDownload(getActivity(), mOrderItem, pending, userId);
            }
        });
    }

    @Override
    public void networkError(long downloadId) {
        if(getActivity() == null || getView() == null)
            return;
        toggleProgressBar(false);
        ActivityUtil.showErrorDialog(getActivity(), getString(R.string.error), getString(R.string.library_network_problem));
    }

    @Override
    public void serviceReady() {

    }

    @Override
    public void downloadPending(long downloadId) {
        if(getActivity() == null || getView() == null)
            return;

        // Only owned editions react. The purchased state is drawn first, then an indeterminate bar
        // is shown because no progress value is known yet.
        if(customerAlreadyPurchased()) {
            togglePurchasedView();
            ProgressBar pb = toggleProgressBar(true);
            pb.setIndeterminate(true);
        }
    }

    @Override
    public void cancelFailed() {

    }

    @Override
    public void downloadStarting(long downloadId) {
        final View view = getView();
        // Shows the overlay with an indeterminate bar at zero progress. downloadUpdate calls this
        // on every update before setting the real value.
        if(getActivity() == null || getView() == null || !customerAlreadyPurchased())
            return;
        View progressLayout = view.findViewById(R.id.item_detail_progress_layout);
        progressLayout.setVisibility(View.VISIBLE);
        ProgressBar pb = toggleProgressBar(true);
        pb.setIndeterminate(true);
        pb.setProgress(0);
    }

    @Override
    public void allDownloadsFinished() {
        // Clears the overlay and redraws the buttons, as downloadFinished does.
        if(getActivity() == null || getView() == null)
            return;

        toggleProgressBar(false);
        togglePurchasedView();
    }

    @Override
    public void serviceFinishing() {
        // Resets the screen the same way when the service stops, so no stale progress overlay
        // stays up.
        if(getActivity() == null || getView() == null)
            return;

        toggleProgressBar(false);
        togglePurchasedView();
    }
}
