/*
 * A gallery adapter that shows Title covers. Unlike LibraryItemAdapter, getView clears and rebinds
 * every call. A bitmap already cached by CoverImageManager is painted at once. Otherwise the image
 * is fetched on a background Spinner, and the result is applied only if the view still carries the
 * same title. clearView computes the cell size from the screen and orientation and stores it in
 * fields that updateView reads when it resizes the cell to the bitmap. Each bind reports the cover
 * to Analytics and refreshes the offer badge.
 */
package com.welbelor.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.CoverImageManager;
import com.welbelor.model.Title;
import com.welbelor.util.Analytics;
import com.welbelor.util.Theme;
import com.welbelor.util.ThemeUtils;
import com.welbelor.util.Utils;

import java.util.List;

public class NodeGalleryAdapter extends ArrayAdapter<Title> {

    private static final String TAG = Application.TAG("NodeGalleryAdapter");
    int mItemLayoutId;
    boolean mShowTitle;
    Animation myFadeInAnimation;
    /**
     * Written by every clearView call and read by updateView; all rows share them, so they hold
     * the size from the latest orientation.
     */
    int imageLayoutHeight=0, imageLayoutLandscapeWidth=0;

    public NodeGalleryAdapter(Context context, List<Title> objects, boolean showTitle) {
        super(context, -1, objects);

        mShowTitle = showTitle;

        // Loaded once and shared by every row that fades in.
        myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
    }

    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.node_gallery_item, null);
        }
        final Title edition = getItem(position);

        // No tag short-cut here, so each getView call resets the view and reloads the cover.
        clearView(v);
        v.setTag(edition);

        Bitmap bitmap = CoverImageManager.getInstance().getCachedImage(edition.thumbnailUrl);
        if (bitmap != null) {
            updateView(v, bitmap, edition, null);
        } else {
            final boolean canDownload = edition.thumbnailUrl != null;
            if (!canDownload) {
                v.findViewById(R.id.node_gallery_progress).setVisibility(View.VISIBLE);
            }

            // pullImage is true only when thumbnailUrl is null, so the fade animation plays only
            // in that case.
            final boolean pullImage = !canDownload;
            new Spinner<View, View>(getContext(), null) {
                Bitmap bitmap;

                @Override
                protected View run(View... params) throws Exception {
                    final View v = params[0];
                    if (edition == v.getTag()) {
                        // getImage is called even when thumbnailUrl is null; a null result leaves
                        // the placeholder in place.
                        bitmap = CoverImageManager.getInstance().getImage(edition.thumbnailUrl);
                        if (bitmap == null) {
                            // TODO Do something different and more interesting for no thumbnail
                        }
                    }

                    return v;
                }

                @Override
                protected void onSuccess(View v) {
                    // The view may now belong to another title; in that case the result is dropped
                    // and the spinner left alone.
                    if (edition == v.getTag()) {
                        v.findViewById(R.id.node_gallery_progress).setVisibility(View.GONE);

                        updateView(v, bitmap, edition, pullImage ? myFadeInAnimation : null);
                    }

                    bitmap = null; // trying to help
                }
            }.executeOnExecutor(Application.getLiFoThreadPoolExecutor(), v);
        }
        return v;
    }

    private void clearView(View v) {
        ImageView imageView = (ImageView) v.findViewById(R.id.node_gallery_image);
        if (imageView != null) {
            imageView.setImageDrawable(null);
            //todo temp measure for default book backgrounds
            imageView.setBackgroundResource(0);

            //get screen details & calculate image layout.
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Configuration config = getContext().getResources().getConfiguration();
            // Portrait: the width is a 2.8th of the screen width and the height is 1.5 times that
            // width, so 1080 wide gives 385 by 577. Landscape: the height is 0.45 of the screen
            // height and the width is two thirds of that, so 1080 tall gives 486 high and 323
            // wide.
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                imageLayoutLandscapeWidth = (int) ((float) display.getWidth() / 2.8);
                imageLayoutHeight = (int) (imageLayoutLandscapeWidth * 1.5);
            } else {
                imageLayoutHeight = (int) ((float) display.getHeight() * .45);
                imageLayoutLandscapeWidth = (int) (imageLayoutHeight * .666666);
            }
            // The gallery cell and the image inside it get the same size, so the image fills the
            // cell.
            Gallery.LayoutParams params = new Gallery.LayoutParams(imageLayoutLandscapeWidth, imageLayoutHeight);
            v.setLayoutParams(params);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(imageLayoutLandscapeWidth, imageLayoutHeight);
            imageView.setLayoutParams(params2);
        }

        View progress = v.findViewById(R.id.node_gallery_progress);
        if (progress != null) progress.setVisibility(View.VISIBLE);

        View badge = v.findViewById(R.id.offer_badge);
        if (badge != null) badge.setVisibility(View.GONE);
    }

    private void updateView(View v, Bitmap bitmap, Title edition, Animation a) {
        if (edition != null) {
            v.setTag(R.id.item_front_title, edition);

            Analytics.viewingCover(edition);

            ImageView imageView = (ImageView) v.findViewById(R.id.node_gallery_image);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);

                // When the ratio reported for the bitmap is anything but 2, the cell becomes a
                // square with imageLayoutHeight on each side; otherwise the portrait-shaped width
                // from clearView is kept.
                if (Utils.getDimensionRatio(bitmap) != 2) {
                    Gallery.LayoutParams params = new Gallery.LayoutParams(imageLayoutHeight, imageLayoutHeight);
                    v.setLayoutParams(params);
                    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(imageLayoutHeight, imageLayoutHeight);
                    imageView.setLayoutParams(params2);
                } else {
                    Gallery.LayoutParams params = new Gallery.LayoutParams(imageLayoutLandscapeWidth, imageLayoutHeight);
                    v.setLayoutParams(params);
                    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(imageLayoutLandscapeWidth, imageLayoutHeight);
                    imageView.setLayoutParams(params2);
                }

                // The themed background is set only when a bitmap arrived, so the placeholder
                // state keeps no background.
                ThemeUtils.setBackgroundSafe(imageView, Theme.getInstance().getGalleryItemBackground());
            }

            if (a != null) imageView.startAnimation(a);

            View progress = v.findViewById(R.id.node_gallery_progress);
            if (progress != null) progress.setVisibility(View.GONE);

            TextView badge = (TextView) v.findViewById(R.id.offer_badge);
            if (badge != null) {
                ThemeUtils.setBackgroundSafe(badge, Theme.getInstance().getGridOfferBadge());
                // The offer controller decides the badge's content and visibility from the title
                // id, after clearView had hidden it.
                Application.getOfferController().toggleOfferView(badge, edition.id);
            }
        }
    }

}
