/*
 * A list adapter that binds OrderItem rows to a layout showing title, author, cover and reading
 * progress. getView tags each recycled view with its item and rebinds only when that tag changes.
 * Covers come from an in-memory map keyed by item. When no entry exists, a background Spinner
 * loads the cover from the item's local image file, downloading the file first if needed. Both the
 * background step and the UI-thread completion recheck the view's tag, so a view recycled for
 * another item is not painted with a stale cover. Reading progress comes from the item's
 * LastPosition.
 */
package com.welbelor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.activemodels.LastPosition;
import com.welbelor.core.Application;
import com.welbelor.core.CoverImageManager;
import com.welbelor.model.OrderItem;
import com.welbelor.util.Theme;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LibraryItemAdapter extends ArrayAdapter<OrderItem> {
	private static final String TAG = Application.TAG("LibraryItemAdapter");
	
	public static final boolean DEBUG = false;
	int mItemLayoutId;
		
	/**
	 * Synchronized because background tasks write it while getView reads it on the UI thread.
	 * Lookups use OrderItem equality, while the tag checks in getView use identity.
	 */
	Map<OrderItem,Bitmap> mRows = Collections.synchronizedMap(new HashMap<OrderItem,Bitmap>());
	private final List<OrderItem> mLibraryItems;
	
	public LibraryItemAdapter(Context context, int itemLayoutId, List<OrderItem> objects) {
		// A resource id of -1 is passed because getView inflates mItemLayoutId itself.
		super(context, -1, objects);
		
		// The same list reference given to super; getLibraryItem scans it.
		mLibraryItems = objects;
		
		mItemLayoutId = itemLayoutId;
	}
	
	public View getView(int position, View v, ViewGroup parent) {
		if (v==null) {
			v = LayoutInflater.from(getContext()).inflate(mItemLayoutId, null);
		}
		final OrderItem libraryItem = getItem(position);
		
		// A view already tagged with this exact item is returned untouched, so nothing is reloaded
		// for it.
		if (v.getTag()==null || libraryItem != v.getTag()) {
			// Placeholders are reset before the tag changes, so a recycled view never briefly
			// shows the previous item's cover or text.
			clearView(v);
			v.setTag(libraryItem);
			// TODO Send off to another thread we can cancel?
	
			if (mRows.get(libraryItem)!=null) {
				updateView(v,mRows.get(libraryItem),libraryItem);
			} else {
				
				new Spinner<View,View>(getContext(),null) {
					Bitmap bitmap;
					@Override
					protected View run(View... params) throws Exception {
            final View v = params[0];
            // The view may have been recycled for another item before this task ran; in that case
            // nothing is loaded.
            if (libraryItem == v.getTag()) {
              File localFile = new File(libraryItem.getLocalImagePath());
              // The file is checked again after the download, because the save may not produce a
              // file.
              if (!localFile.isFile()) {
                CoverImageManager.getInstance().saveImageFromNetwork(libraryItem.thumbnailUrl,localFile);
              }

              if (localFile.isFile()) {
                bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
              } else {
                bitmap = CoverImageManager.getInstance().getImage(libraryItem.thumbnailUrl); // this should cache locally
              }

              // Null results are not cached, so the next bind of this item tries again.
              if (bitmap != null) {
                mRows.put(libraryItem, bitmap);
              }
            }

            return v;
					}
					
					@Override
					protected void onSuccess(View v) {
						// The tag is rechecked on the UI thread, because the view may have been
						// rebound while the load ran.
						if (libraryItem == v.getTag()) {
							updateView(v,bitmap, libraryItem);
						}
						bitmap=null; // trying to help 
					}
				}.executeOnExecutor(Application.getLiFoThreadPoolExecutor(), v);
			}
		}
		return v;
	}
	
	private void clearView(View v) {
		TextView titleView = (TextView) v.findViewById(R.id.item_front_title);
		if (titleView!=null) {
			titleView.setText(null);
			titleView.setVisibility(View.INVISIBLE);
		}
		TextView authorView = (TextView) v.findViewById(R.id.item_front_author);
		if (authorView!=null) {
			authorView.setText(R.string.loading_results);
		}
		ImageView imageView = (ImageView) v.findViewById(R.id.item_front_image);
		if (imageView!=null) {
			imageView.setImageResource(R.drawable.book_cover);
		}
		TextView statusView = (TextView) v.findViewById(R.id.item_front_sash);
		if (statusView!=null) {
			statusView.setVisibility(View.GONE);
		}
		ProgressBar readingProgress = (ProgressBar) v.findViewById(R.id.item_front_reading_progress);
		if (readingProgress!=null) {
			readingProgress.setVisibility(View.INVISIBLE);
		}
		View badge = v.findViewById(R.id.offer_badge);
		if(badge!=null){
			badge.setVisibility(View.GONE);
		}
		View price = v.findViewById(R.id.item_front_price);
		if (price!=null) {
			price.setVisibility(View.GONE);
		}
		View orig = v.findViewById(R.id.item_front_originally);
		if (orig!=null) {
			orig.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the item under a second tag key as well as the plain tag. The reading bar is shown
	 * only for downloaded items.
	 */
	private void updateView(View v, Bitmap bitmap, OrderItem libraryItem) {
		if (libraryItem!=null) {
			v.setTag(R.id.item_front_title,libraryItem);

			TextView titleView = (TextView) v.findViewById(R.id.item_front_title);
			if (titleView!=null) {
				titleView.setText(libraryItem.getName() == null? null:libraryItem.getName());
				titleView.setVisibility(View.VISIBLE);
			}

			TextView authorView = (TextView) v.findViewById(R.id.item_front_author);
			if (authorView!=null) {
				authorView.setText(libraryItem.getAuthor());
				authorView.setVisibility(View.VISIBLE);
			}
			updateDownloadProgressView(v,libraryItem,bitmap);
			ProgressBar readingProgress = (ProgressBar) v.findViewById(R.id.item_front_reading_progress);
			if(readingProgress!=null){
				if(libraryItem.isDownloaded()){
					readingProgress.setVisibility(View.VISIBLE);
					updateReadingProgress(libraryItem,readingProgress);
				} else {
					readingProgress.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Picks one of three states. Downloaded or access-code items get a fully opaque cover, an
	 * optional theme shadow and a hidden progress layout. Downloading items get the stub inflated
	 * and an indeterminate bar. All others get a faded cover. When bitmap is null, the current
	 * drawable stays, such as the placeholder set by clearView.
	 */
	public ImageView updateDownloadProgressView(View v, OrderItem libraryItem, Bitmap bitmap) {
		ImageView imageView = (ImageView) v.findViewById(R.id.item_front_image);
		if (bitmap!=null) {
			imageView.setImageBitmap(bitmap);
		}

		if (libraryItem.isDownloaded() || libraryItem.isAccessCode) {
      imageView.getDrawable().setAlpha( 0xff );
      if (Theme.getInstance().hasImageShadows()) {
        imageView.setBackgroundResource(R.drawable.shadow); // todo figure out best place to set this, doesnt line right otherwise
      }
      imageView.setColorFilter(null);
      View progress = v.findViewById(R.id.item_detail_progress_layout);
      if (progress != null) progress.setVisibility(View.GONE);
		} else {
      if (libraryItem.isDownloading) {
        imageView.setBackgroundResource(0);
        imageView.setPadding(0,0,0,0);
        View progressLayout = v.findViewById(R.id.item_detail_progress_layout);
        // The stub is inflated only when no progress layout is found, so repeat calls reuse the
        // existing layout.
        if (progressLayout == null) {
          progressLayout = ((ViewStub)v.findViewById(R.id.item_front_progress_stub)).inflate();
        }
        progressLayout.setVisibility(View.VISIBLE);
        ProgressBar bar = (ProgressBar)progressLayout.findViewById(R.id.progress_bar);
        if (bar != null) {
          bar.setIndeterminate(true);
        }

      } else {
        // An alpha of 64 out of 255 draws the cover at about a quarter opacity.
        imageView.getDrawable().setAlpha(64);

        imageView.setBackgroundResource(0);
        imageView.setPadding(0,0,0,0);
        imageView.setColorFilter(null);
        View progress = v.findViewById(R.id.item_detail_progress_layout);
        if (progress != null) progress.setVisibility(View.GONE);
      }
		}
		return imageView;
	}
	
	/**
	 * A stored progress of 0.374 becomes 37.4, which rounds to 37. With no progress, access-code
	 * items hide the bar and other items show 0. Any exception is swallowed, which leaves the bar
	 * as it was.
	 */
	public static void updateReadingProgress(OrderItem libraryItem, ProgressBar readingProgress) {
		try{
			LastPosition lp = libraryItem.getLastPosition();
			if(lp!=null && lp.getProgress()!=null){
				readingProgress.setVisibility(View.VISIBLE);
				readingProgress.setProgress((int) Math.round(lp.getProgress() * 100));
			} else {
				if(libraryItem.isAccessCode) {
					readingProgress.setVisibility(View.INVISIBLE);
				} else {
					readingProgress.setProgress(0);
					readingProgress.setVisibility(View.VISIBLE);
				}
			}
		}catch (Exception e) {
		}
	}
	
	/**
	 * Linear scan in list order; returns the first item whose id equals Id, or null when none
	 * does.
	 */
	public OrderItem getLibraryItem(int Id){
		for(OrderItem item: mLibraryItems){
			if(item.id == Id){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Long overload comparing with equals; returns the first match or null.
	 */
	public OrderItem getLibraryItem(Long Id){
		for(OrderItem item: mLibraryItems){
			if(item.id.equals(Id)){
				return item;
			}
		}
		return null;
	}

}
