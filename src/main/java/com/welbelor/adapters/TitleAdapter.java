/*
 * Fills grid item views with Title data for an ArrayAdapter: cover image, name, contributors,
 * price, discount label and offer badge. Each inflated view carries a ViewHolder under the
 * HOLDER_ID tag and the bound Title as its plain tag. getView first resets the view to a
 * placeholder state through clearView. It then either binds the cover at once from
 * CoverImageManager's cache or loads it on a background pool and binds it later, only if the view
 * still shows the same Title. updateView applies or reverts any offer on the Title before it
 * builds the price text.
 */
package com.welbelor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.CoverImageManager;
import com.welbelor.model.Offer;
import com.welbelor.model.Title;
import com.welbelor.util.Analytics;
import com.welbelor.util.Theme;
import com.welbelor.util.ThemeUtils;
import com.welbelor.util.Utils;

import java.util.List;

public class TitleAdapter extends ArrayAdapter<Title> {

    private static final boolean DEBUG = false;
    private static final String TAG = Application.TAG("TitleAdapter");
    private static final int HOLDER_ID = R.id.item_grid;
    /**
     * Layout resource inflated for every new item view; the adapter does its own inflation, so the
     * resource id passed to the superclass is never used.
     */
    int mItemLayoutId;

    public TitleAdapter(Context context, int rsrcItemLayout, List<Title> titles) {
        super(context, -1, titles);
        mItemLayoutId = rsrcItemLayout;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = null;
        // Only freshly inflated views get a ViewHolder here; a recycled convertView already
        // carries the one set when it was first inflated, which clearView and updateView read back
        // through HOLDER_ID.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(mItemLayoutId, null);

            ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.item_front_title);
            holder.authorView = (TextView) view.findViewById(R.id.item_front_author);
            holder.imageView = (ImageView) view.findViewById(R.id.item_front_image);
            holder.statusView = (TextView) view.findViewById(R.id.item_front_sash);
            holder.priceView = (TextView) view.findViewById(R.id.item_front_price);
            holder.readingProgress = (ProgressBar) view.findViewById(R.id.item_front_reading_progress);
            holder.offerView = view.findViewById(R.id.offer_badge);
            holder.originallyView = (TextView) view.findViewById(R.id.item_front_originally);
            view.setTag(HOLDER_ID, holder);
        } else {
            view = convertView;
        }

        final Title title = getItem(position);
        // Reset before any cover is known so a recycled view never shows the previous row's cover,
        // price or badge; the Title set as plain tag right after is what the background callback
        // compares against.
        clearView(view, title);
        view.setTag(title);

        CoverImageManager cm = CoverImageManager.getInstance();
        // Cache hit: bind synchronously and without animation; on a miss the dimmed placeholder
        // stays until the background load below finishes.
        final Bitmap bitmap = cm.getCachedImage(title.thumbnailUrl);
        if (bitmap != null) {
            updateView(view, title, bitmap, false /*animate*/);
        } else {
            new Spinner<View, View>(getContext(), null) {

                Bitmap bitmap;

                @Override
                protected View run(View... param) throws Exception {
                    View v = param[0];
                    // Don't do fetchImage -- we are already executing on a thread pool
                    this.bitmap = CoverImageManager.getInstance().getImage(title.thumbnailUrl);
                    return v;
                }

                @Override
                protected void onSuccess(View view) {
                    // Validate that we are viewing the row represented by the updated view.
                    if (title == view.getTag()) {
                        // For example, if the view was reused for position 10 while position 3's
                        // cover was loading, its tag is now position 10's Title and this result is
                        // dropped; a null bitmap also leaves the placeholder in place.
                        if (this.bitmap != null) {
                            updateView(view, title, this.bitmap, true /* animate */);
                        }
                    }
                    // The bitmap reference is dropped once bound so the finished task no longer
                    // holds it.
                    this.bitmap = null;
                }


            }.executeOnExecutor(Application.getLiFoThreadPoolExecutor(), view);

        }

        return view;
    }

    /**
     * Does nothing when title is null; otherwise each holder view is put back to its unbound
     * state, which updateView later fills in.
     */
    private void clearView(View view, Title title) {

        if (title != null) {

            view.setTag(R.id.item_front_title, title);

            ViewHolder holder = (ViewHolder) view.getTag(HOLDER_ID);
            TextView titleView = holder.titleView;
            if (titleView != null) {
                titleView.setText(title.getSpannedName());
                titleView.setVisibility(View.VISIBLE);
            }

            TextView authorView = holder.authorView;
            if (authorView != null) {
                authorView.setText(title.contributors);
                authorView.setVisibility(View.VISIBLE);
            }


            ImageView imageView = holder.imageView;
            if (imageView != null) {
                imageView.setImageResource(R.drawable.book_cover);
                imageView.setBackgroundResource(0);
                // The placeholder is dimmed to alpha 100 of 255; updateView sets 255 when the real
                // cover arrives.
                imageView.getDrawable().setAlpha(100);
            }
            TextView statusView = holder.statusView;
            TextView priceView = holder.priceView;
            {

                statusView.setVisibility(View.GONE);
                priceView.setVisibility(View.GONE);
            }
            ProgressBar readingProgress = holder.readingProgress;
            if (readingProgress != null) {
                readingProgress.setVisibility(View.GONE);
            }
            View offerView = holder.offerView;
            if (offerView != null) {
                offerView.setVisibility(View.GONE);
            }

            TextView origViewPrice = holder.originallyView;
            if (origViewPrice != null) {
                origViewPrice.setVisibility(View.GONE);
            }
        }
    }

    private void updateView(View view, Title title, Bitmap bitmap, boolean animate) {

        // Recorded each time a cover is bound, from both the cached and the background path, so a
        // recycled row counts again when rebound.
        Analytics.viewingCover(title);

        ViewHolder holder = (ViewHolder) view.getTag(HOLDER_ID);
        Theme theme = Theme.getInstance();

        {// covers
            ImageView imageView = holder.imageView;
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.getDrawable().setAlpha(255);
                // The shadow background is added only when the theme asks for it; clearView has
                // already removed any earlier one.
                if (theme.hasImageShadows()) {
                    imageView.setBackgroundResource(R.drawable.shadow);
                }
            }
        }

        TextView offerView = (TextView) holder.offerView;
        if (offerView != null) {
            // When an offer applies, the title's price is adjusted (and restored once none does)
            // before the price text is built below, so this must stay ahead of getSpannedPrice.
            Offer offer = Application.getOfferController().toggleOfferView(offerView, title.id);
            if (offer != null) {
                title.adjustWithOffer(offer);
                ThemeUtils.setBackgroundSafe(offerView, theme.getGridOfferBadge());
            } else {
                title.revertOffer();
            }
        }

        TextView statusView = holder.statusView;
        TextView priceView = holder.priceView;
        TextView origViewPrice = holder.originallyView;

        // In media-rewards mode no price, status or original price is shown at all.
        if (Utils.isMediaRewards()) {
            statusView.setVisibility(View.GONE);
            priceView.setVisibility(View.GONE);
            if (origViewPrice != null) {
                origViewPrice.setVisibility(View.GONE);
            }
        } else {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(title.getSpannedPrice());
            priceView.setTextColor(theme.getBoldTextColor());
            // The original price appears only for a discounted Title and only when the layout has
            // that view; otherwise it stays hidden from clearView.
            if (origViewPrice != null && title.isDiscounted()) {
                origViewPrice.setVisibility(View.VISIBLE);
                origViewPrice.setText(title.getOrignallyLabel());
                // OR-ing in the strike-through flag keeps the view's other paint flags.
                origViewPrice.setPaintFlags(origViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * Caches the findViewById lookups for one inflated view; a field is null when the item layout
     * has no view with that id, which is why several uses check first.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView authorView;
        TextView statusView;
        TextView priceView;
        ProgressBar readingProgress;
        View offerView;
        TextView originallyView;
    }
}
