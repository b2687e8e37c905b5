/*
 * Shows one book edition as a header with cover and metadata above a list of section titles, plus
 * a detail area that renders the chosen section. onCreate reads the arguments set by newInstance,
 * onCreateView builds the list and placeholder text, and onActivityCreated starts loadMetadata.
 * That fetches the edition on a background Spinner, then fills mNavDataMap, copies its keys into
 * mNavItems and selects the first section. A second task may swap in a larger cover, and offer
 * callbacks add or remove an offer section in the same map.
 */
package com.welbelor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.CoverImageManager;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Edition;
import com.welbelor.model.Offer;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.Theme;
import com.welbelor.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditionDetailLandFragment extends EditionDetailBase {

	private static final String TAG = Application.TAG("EditionDetailLand >>");
	private static final boolean DEBUG = false;

	ScrollView mScroller;
	WebView mWebView;
	/**
	 * Cover width in pixels, set by initNavList. It is sent to getEdition to size the larger
	 * cover, and it decides whether that fetch happens at all.
	 */
	int mCoverWidth;
	
	ArrayAdapter<String> mNavAdapter;
	/**
	 * The adapter is built over this same list instance, so notifyListChanges refills it in place
	 * with clear and addAll rather than replacing it.
	 */
	final List<String> mNavItems = new ArrayList<String>();
	String mTitleIdOrUuid;
	Boolean mForPurchase;

	/**
	 * Maps a section title to its content: a View for the scroller, a String of HTML for the
	 * WebView, or a Fragment for the fragment container. updateSectionDetailView branches on that
	 * type. HashMap key order is not stable, which is why notifyListChanges sorts the titles.
	 */
	@SuppressLint("UseSparseArrays") 
	final Map<String, Object> mNavDataMap = new HashMap<String, Object>();
	
	View mItemDetailHeader;
	/**
	 * Read by handleProgressSpinner and the larger-image callback. While it is above zero the
	 * progress view stays visible; at zero it is hidden.
	 */
	int mPendingThreadCount = 0;
	/**
	 * Set once the larger cover is shown. If the metadata task finishes later, this stops it from
	 * putting the smaller thumbnail back over the larger cover.
	 */
	boolean largerImageLoaded = false;
	View mFragmentView;

	/**
	 * The argument keys match the field names that onCreate reads back. Because the values are
	 * kept in the fragment's arguments, they are available again when the fragment is recreated.
	 */
	static public EditionDetailLandFragment newInstance(String titleOrIsbn, boolean forPurchase) {
		
		final EditionDetailLandFragment pane = new EditionDetailLandFragment();
		
		final Bundle extras = new Bundle();
		extras.putString("mTitleIdOrUuid", titleOrIsbn);
		extras.putBoolean("mForPurchase", forPurchase);

		pane.setArguments(extras);
		return pane;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mApi = BrunoApi.getInstance();
		mTitleIdOrUuid = getArguments().getString("mTitleIdOrUuid");
		mForPurchase = getArguments().getBoolean("mForPurchase");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mInflater = inflater;
		mViewContainer = container;

		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		final View root = inflater.inflate(R.layout.item_detail, container, false);
		
		mWebView = (WebView) root.findViewById(R.id.item_detail_webview); 
		ActivityUtil.initWebViewFullBrowser(mWebView);
		
		mScroller = (ScrollView) root.findViewById(R.id.item_detail_scroller); 
		mFragmentView = root.findViewById(R.id.item_detail_fragment);
		
		// This must run before onActivityCreated calls loadMetadata, because loadMetadata reads
		// mNavAdapter.getCount() and the adapter is only created here.
		initNavList(root);
		clearView(root);
		
		return root;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		updateItem(mTitleIdOrUuid);
	}


	private void initNavList(View root) {
		
		final ListView listview = (ListView) root.findViewById(R.id.item_detail_navigation);
		
		//
		// Setup data
		//
		
		if (mNavAdapter == null) {

			mNavAdapter = new ArrayAdapter<String>(getActivity(), 
					                               R.layout.store_category, 
					                               mNavItems) {
				@Override
				public View getView(int position, View v, ViewGroup parent) {
					// Reuses the recycled row when there is one. The code casts the inflated
					// list_item root straight to a TextView.
					if (v == null) {
						v = LayoutInflater.from(getContext()).inflate(R.layout.list_item, null);
					}
					TextView tv = (TextView)v;
					String resourceId = getItem(position);
					tv.setText(resourceId);
					return v;
				}
			};
	
	
			//
			// Setup item & header views
			//
			
			final LayoutInflater inflater = LayoutInflater.from(getActivity());

			mItemDetailHeader = inflater.inflate(R.layout.item_detail_header, null);
			ImageView cover = (ImageView) mItemDetailHeader.findViewById(R.id.item_detail_image);
			
			// Example of the dynamic width: widthPixels 1280 and spacing_large 16 give availWidth
			// 1248. In landscape that becomes roundPixals(411, 20), and in portrait
			// roundPixals(624, 20). Any other orientation leaves mCoverWidth at 0, so
			// loadLargerImage does nothing.
			if (getResources().getBoolean(R.bool.detail_image_dynamic_w)) {
				
				final Configuration c = getResources().getConfiguration();
				
				if (cover != null) {
					
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					final float availWidth = metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.spacing_large) * 2;
					
					if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
						mCoverWidth = Utils.roundPixals((int)(availWidth * 0.5f), 20);
						cover.setMaxWidth(mCoverWidth);
						cover.setMaxHeight((int)(metrics.heightPixels * 0.5f));
					}
					else if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						mCoverWidth = Utils.roundPixals((int)(availWidth * 0.33f), 20);
						cover.setMaxWidth(mCoverWidth);
						cover.setMaxHeight((int)(metrics.heightPixels * 0.66f));
					}				
				}
			}
			else {
				// The fixed-width branch uses the cover view without the null check used in the
				// dynamic branch.
				mCoverWidth = getResources().getDimensionPixelSize(R.dimen.detail_image_w);
				cover.setMaxWidth(mCoverWidth);
			}
			
			// The header is added as non-selectable, and it takes list position 0, so every
			// section row sits one position below its index in mNavItems.
			listview.addHeaderView(mItemDetailHeader, null, false);
			listview.setAdapter(mNavAdapter);
			
	
			//
			// Setup item click handler
			//
	
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							// getItemAtPosition allows for the header, so the string returned is
							// the section title that was tapped.
							final String resourceId = (String)arg0.getItemAtPosition(arg2);
							updateSectionDetailView(resourceId);
							listview.setItemChecked(arg2, true);
						}
					});
		}
	}


	/**
	 * Puts placeholder text and the default cover into the header and hides the buttons.
	 * updateView shows the buttons again once the edition has loaded.
	 */
	private void clearView(View root) {
		
		TextView textview = (TextView)root.findViewById(R.id.item_detail_author);
		textview.setText(R.string.loading_results);

		textview = (TextView)root.findViewById(R.id.item_detail_title);
		textview.setText("");
		
		textview = (TextView)root.findViewById(R.id.item_detail_publisher);
		textview.setText("");
		
		ImageView cover = (ImageView)root.findViewById(R.id.item_detail_image);
		if (cover != null) {
			cover.setImageResource(R.drawable.book_cover);
			cover.setBackgroundResource(0);
		}
		
		textview = (TextView)root.findViewById(R.id.item_detail_section_title);
		if (textview != null) {
			textview.setText(R.string.loading_results);
		}
		
		root.findViewById(R.id.item_detail_button_container).setVisibility(View.GONE);
	}

	
	/**
	 * Called from both background callbacks. It does nothing once the fragment has lost its view
	 * or activity, because a result can arrive after the fragment is detached.
	 */
	private void updateView(Edition edition, Bitmap image) {
		
		final View root = getView();
		if (root != null && getActivity() != null) {
			
			initCommonEditionData(root, edition);
		
			root.findViewById(R.id.item_detail_button_container).setVisibility(View.VISIBLE);

			//
			// Setup cover image
			//
			
			ImageView cover = (ImageView) root.findViewById(R.id.item_detail_image);
			// A null bitmap leaves the placeholder cover in place, and the shadow background is
			// applied only together with a real image.
			if (cover != null && image != null) {
				cover.setImageBitmap(image);
				if (Theme.getInstance().hasImageShadows()) {
					cover.setBackgroundResource(R.drawable.shadow);
				}
			}
			
			togglePurchasedView();
		}
	}

	
	private void updateSectionDetailView(String resourceId) {
		
		final View root = getView();
		if (root != null && getActivity() != null) {

			final TextView textview = (TextView) root.findViewById(R.id.item_detail_section_title);
			textview.setText(resourceId);

			// Exactly one of the scroller, WebView or fragment container is made visible,
			// depending on the type of the stored content. A title with no entry falls through to
			// the toast.
			final Object data = mNavDataMap.get(resourceId);
			if (data instanceof View) {
				mFragmentView.setVisibility(View.GONE);
				mWebView.setVisibility(View.GONE);
				mScroller.setVisibility(View.VISIBLE);
				mScroller.scrollTo(0, 0);
				// Children are removed first because a ScrollView holds only one child, and a
				// previous section's view may still be attached.
				mScroller.removeAllViews();
				mScroller.addView((View)data);
			}
			else if (data instanceof String) {
				mWebView.scrollTo(0, 0);
	            mFragmentView.setVisibility(View.GONE);
				mScroller.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
				// The HTML is wrapped with the normalized style before loading. A null base URL
				// means relative links in it have nothing to resolve against.
				mWebView.loadDataWithBaseURL(null, Utils.wrapHtmlWithNormalziedStyle((String) data), "text/html", "utf-8", "about:blank");
				mWebView.setBackgroundColor(getResources().getColor(R.color.vc_light_gray));
			}
			else if (data instanceof Fragment) {
				mScroller.setVisibility(View.GONE);
				mFragmentView.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
				try {
					final FragmentManager fragmentManager = getFragmentManager();
					final Fragment found = fragmentManager.findFragmentById(R.id.item_detail_fragment);
					final Fragment frag = (Fragment) data;
					final FragmentTransaction ft = fragmentManager.beginTransaction();
					// If the stored fragment is already in the container, it is shown instead of
					// replaced, so it is not torn down and rebuilt.
					if (found != null && found == frag) {
						ft.show(frag);
					} else {
						ft.replace(R.id.item_detail_fragment, (Fragment) data);
					}
					// commit throws IllegalStateException after the activity has saved its state.
					// The catch below drops that case silently, so the section simply stays
					// unrendered.
					ft.commit();
				} catch (IllegalStateException e) {
					// Eat the exception
                }
			}
			else {
				// Reached for any title whose map value is not a View, String or Fragment,
				// including a title with no entry.
				Toast.makeText(getActivity(), "Unknown detail request for: " + resourceId, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	public void updateItem(String titleIdOrUuid) {
		
		loadMetadata(titleIdOrUuid);
	}
	
	
	private void loadLargerImage(final Edition edition) {
		
		// A larger image is fetched only when the computed cover width is bigger than the width
		// used for covers in lists. Otherwise the thumbnail from loadMetadata is kept.
		if (mCoverWidth > getResources().getDimensionPixelSize(R.dimen.cover_image_landscape_list_w)) {

			// This runs on the executor from Application.getLiFoThreadPoolExecutor rather than
			// through execute, so it can finish before or after the metadata task.
			new Spinner<Void, Bitmap>(getActivity(), null) {
				@Override
				protected Bitmap run(Void... params) throws Exception {
					Bitmap bitmap = null;
					if (getView() != null && getActivity() != null) {
						// The edition is fetched again with mCoverWidth so that its thumbnailUrl
						// points at an image of that width.
						Edition data = mApi.getEdition(edition.id, mCoverWidth);
						bitmap = CoverImageManager.getInstance().getImage(data.thumbnailUrl);
					}
					return bitmap;
				}
				@Override
				protected void onSuccess(Bitmap bitmap) {
					if (getView() != null && getActivity() != null && mEdition != null && getView() != null) {
						updateView(mEdition, bitmap);
						largerImageLoaded = true;
						final View progress = getView().findViewById(R.id.item_detail_navigation_progress);
						// The progress view is hidden only when no other work is pending.
						if (mPendingThreadCount == 0) progress.setVisibility(View.GONE);
					}
				}			
			}.executeOnExecutor(Application.getLiFoThreadPoolExecutor());			
		}
	}

	
	/**
	 * Called at the end of notifyListChanges. It shows a loading state while work is pending;
	 * otherwise it renders and checks the first section, or shows a no-results message when there
	 * are no sections.
	 */
	public void handleProgressSpinner() {
		
		final View root = getView();
		if (root != null && getActivity() != null) {
			final View progress = root.findViewById(R.id.item_detail_navigation_progress);
			final TextView sectionTitle = (TextView)root.findViewById(R.id.item_detail_section_title);
			
			if (sectionTitle != null) {
				
				if (mPendingThreadCount > 0) {
					progress.setVisibility(View.VISIBLE);
					sectionTitle.setText(R.string.loading_results);
				} else {
					progress.setVisibility(View.INVISIBLE);
					if (!mNavItems.isEmpty()) {
						updateSectionDetailView(mNavItems.get(0));
						final ListView listView = (ListView)root.findViewById(R.id.item_detail_navigation);
						if (listView != null) {
							listView.setItemChecked(0, true);
						}
					} else {
						sectionTitle.setText(R.string.no_more_results);
					}
				}
			}
		}
	}
	
	private void loadMetadata(final String titleIdOrUuid) {

		// Only load once; the adapter is filled after the first load
		if (mNavAdapter.getCount() <= 0) {

			new Spinner<Void, Bitmap>(getActivity(), null) {
				@Override
				protected Bitmap run(Void... params) throws Exception {
					Bitmap image = null;
					if (getView() != null && getActivity() != null) {
						
						final int moreByContributors = getResources().getInteger(R.integer.max_by_contributors);
						final int moreInSeries = getResources().getInteger(R.integer.max_in_series);
						
						final BookDetailActivity activity = getBookDetailActivity();
						if (activity != null && !activity.isFinishing()) {
							// mEdition is assigned on the background thread and read later by the
							// callbacks.
							mEdition = BrunoApi.getInstance().getBestEdition(titleIdOrUuid, Utils.getThumbSize(), 
																	    	moreInSeries, moreByContributors, 
																	    	activity.getFilters());
							Analytics.viewingEdition(mEdition);
							activity.setEdition(mEdition);
							// Starts the larger-cover task from inside this one, so either task's
							// result can reach updateView first.
							loadLargerImage(mEdition);						
							image = CoverImageManager.getInstance().getImage(mEdition.thumbnailUrl);
						}
					}
					return image;
				}
				@Override
				protected void onSuccess(Bitmap image) {
					if (getView() != null && getActivity() != null && mEdition != null) {
						// The larger cover already won if the second task finished first, so the
						// thumbnail is not applied.
						if (largerImageLoaded == false) {
							updateView(mEdition, image);
						}
						final LayoutInflater inflator = LayoutInflater.from(getActivity());
						initNavData(inflator);
						notifyListChanges();
					}
				}			
			}.execute();
		}
	}


	/**
	 * Rebuilds the section map from mEdition, keyed by localized titles. Text sections are HTML
	 * strings; for example, two excerpts become "source1<p/>text1<hr/>source2<p/>text2<hr/>"
	 * before cleanupHtml. Series, author and related sections are fragments, and product details
	 * are a view.
	 */
	private void initNavData(final LayoutInflater inflator) {
		
		mNavDataMap.clear();
		
		if (!mEdition.excerpts.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Edition.Excerpt excerpt : mEdition.excerpts) {
				sb	.append(excerpt.source)
					.append("<p/>")
					.append(excerpt.text)
					.append("<hr/>");
			}
			mNavDataMap.put(getString(R.string.book_detail_read_except), cleanupHtml(sb.toString()));
		}

		if (mEdition.synopsis != null) {
			mNavDataMap.put(getString(R.string.book_detail_synopsis), cleanupHtml(mEdition.synopsis));
		}
		
		if (mEdition.firstChapter != null) {
			mNavDataMap.put(getString(R.string.book_detail_first_chapter), cleanupHtml(mEdition.firstChapter));
		}
			
		if (!mEdition.reviews.isEmpty()) {
			final String review = mEdition.getReviewHtml();
			if (review != null) {
				mNavDataMap.put(getString(R.string.book_detail_editorial_reviews), cleanupHtml(review));
			}
		}
		
		if (!mEdition.authorBios.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Edition.Bio bio : mEdition.authorBios) {
				sb	.append(bio.bio).append("<p/>");
			}
			mNavDataMap.put(getString(R.string.book_detail_about_the_author), cleanupHtml(sb.toString()));
		}

		if ( mEdition.moreInSeries != null && 
			(mEdition.moreInSeries.totalRows > 0) ) {
			// Added only when the series result has at least one row; a null or empty result adds
			// no section.
			mNavDataMap.put(getString(R.string.book_detail_more_in_series), MoreByFragment.newInstance(mEdition.moreInSeries, getString(R.string.book_detail_more_in_series)));
		}
		
		if ( mEdition.moreByContributors != null &&
			(mEdition.moreByContributors.totalRows > 0) ) {
			mNavDataMap.put(getString(R.string.book_detail_more_by_author), MoreByFragment.newInstance(mEdition.moreByContributors, getString(R.string.book_detail_more_by_author)));
		}

		if (Theme.getInstance().showRelated()) {
			final Fragment recommended = MoreRecommendedFragment.newInstance(mTitleIdOrUuid, mExtraQuery);
			mNavDataMap.put(getString(R.string.book_detail_related), recommended);
		}
		
		// Annotation keys are put directly into the map, so a key equal to one of the section
		// titles replaces that section's content.
		if (mEdition.annotations != null && !mEdition.annotations.isEmpty()) {
			for (Map.Entry<String, String> annotation : mEdition.annotations.entrySet()) {
				mNavDataMap.put(annotation.getKey(), annotation.getValue());
			}
		}
		
		// This entry is always added, so after initNavData the map and mNavItems are never empty.
		final View details = newProductDetails(getActivity(), mEdition);
		mNavDataMap.put(getString(R.string.book_detail_product_detail), details);
	}
	
	/**
	 * The first offer builds an offer view and adds it as a section. Later offers refresh that
	 * same view in place, so the section list only changes once.
	 */
	@Override
	public void onOfferChanged(Offer offer) {
		super.onOfferChanged(offer);
		final Activity activity = getActivity();
		if (activity != null && getView() != null) {
			if (!activity.isFinishing()) {
				if (mEdition != null) {
					if (mOfferView == null) {
						mOfferView  = Application.getOfferController().attachOffer(this, mEdition, offer, mInflater, mViewContainer);
						mNavDataMap.put(getString(R.string.book_detail_offer), mOfferView);
						notifyListChanges();
					} else {
						Application.getOfferController().assignViews(mOfferView);
						Application.getOfferController().updateViews(offer);
						mOfferView.requestLayout();
					}
				}
			}
		}
	}
	
	/**
	 * The titles are copied from the map keys, sorted, and then handleProgressSpinner selects the
	 * first one.
	 */
	private void notifyListChanges() {
		mNavItems.clear();
		mNavItems.addAll(mNavDataMap.keySet());
		mNavAdapter.notifyDataSetChanged();
		sortNavItems(mNavItems);
		handleProgressSpinner();
	}

	/**
	 * Removes the offer section and clears mOfferView, so the next onOfferChanged attaches a fresh
	 * view instead of updating the removed one.
	 */
	@Override
	public void expireOffer() {
		if (getActivity() != null) {
			mNavDataMap.remove(getString(R.string.book_detail_offer));
			notifyListChanges();
			mOfferView = null;
			super.expireOffer();
		}
	}
}
