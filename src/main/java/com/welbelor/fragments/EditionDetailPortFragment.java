/*
 * Shows a title's detail page as a header with the cover and common edition data, above an
 * accordion of sections such as synopsis, reviews, excerpts, series and author links, bios,
 * annotations, product details and an offer. onCreate reads the title id and purchase flag from
 * the arguments. onCreateView builds fresh views and clears the group state, and onActivityCreated
 * creates the adapter and calls populateBookDetailHeader. That method loads the best edition and
 * its thumbnail in a background Spinner; updateView then fills the header once and
 * populateExpandableList adds the groups. mGroups and mChildren are shared with the adapter, and
 * mProcessing counts running loads so the progress bar hides only when it reaches zero.
 */
package com.welbelor.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.pf.inktera.activities.store.MoreByActivity;
import com.pf.inktera.activities.store.MoreRecommendedActivity;
import com.pf.inktera.activities.utils.AccordionListAdapter;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.CoverImageManager;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Edition;
import com.welbelor.model.Offer;
import com.welbelor.model.PagedTitle;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.Theme;
import com.welbelor.util.ThemeUtils;
import com.welbelor.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@NoLoginRequired
public class EditionDetailPortFragment extends EditionDetailBase {
	private static final String TAG = Application.TAG("EditionDetailPort");
	private static final boolean DEBUG = false;

	/**
	 * Defaults forPurchase to true.
	 */
	public static EditionDetailPortFragment newInstance(final String titleIdOrUuid) {
		return newInstance(titleIdOrUuid, true);
	}

	/**
	 * Arguments are stored under the field names and read back in onCreate, so Android can restore
	 * them when it recreates the fragment.
	 */
	public static EditionDetailPortFragment newInstance(final String titleIdOrUuid, final boolean forPurchase) {
		final EditionDetailPortFragment result = new EditionDetailPortFragment();

		final Bundle args = new Bundle();
		args.putString("mTitleIdOrUuid", titleIdOrUuid);
		args.putBoolean("mForPurchase", forPurchase);
		result.setArguments(args);

		return result;
	}

	// Parameters
	String mTitleIdOrUuid;
	/**
	 * Always assigned from getBoolean in onCreate, which yields false when the key is absent.
	 */
	Boolean mForPurchase;

	// Shared data
	final List<String> mGroups = new ArrayList<String>();
	/**
	 * Keyed by the same label strings held in mGroups, so the adapter and the click listener can
	 * find a group's child view from its position.
	 */
	@SuppressLint("UseSparseArrays") final HashMap<String, View> mChildren = new HashMap<String, View>();
	ExpandableListView mListView;
	AccordionListAdapter mAccordionListAdapter;

	/**
	 * Each Spinner increments this before it runs and decrements it in onSuccess;
	 * handleProgressSpinner reads it to decide whether the bar stays visible.
	 */
	AtomicInteger mProcessing = new AtomicInteger(0);
	ProgressBar mProgressBar;
	ImageView mBookCoverView;
	ViewGroup mBookDetailView;
	/**
	 * Pixel width chosen for the cover in onCreateView. It is also the size requested for the
	 * larger cover and is compared against the landscape list cover width.
	 */
	int mCoverWidth;
	/**
	 * Thumbnail downloaded together with the edition; updateView shows it first.
	 */
	Bitmap mThumb;
	/**
	 * Larger cover, or the thumbnail itself on narrow layouts; it is passed to updateView when the
	 * edition is already loaded.
	 */
	Bitmap mBigger;
	Handler mHandler = new Handler();

	/**
	 * reentry guard
	 */
	boolean populateBookDetailHeaderRunnning = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi = BrunoApi.getInstance();

		mTitleIdOrUuid = getArguments().getString("mTitleIdOrUuid");
		mForPurchase = getArguments().getBoolean("mForPurchase");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mInflater = inflater;
		mViewContainer = container;

		final View result = inflater.inflate(R.layout.store_book_detail_list, container, false);

		// Each new layout gets its own list, progress bar, header, adapter and groups.
		mAccordionListAdapter = null;
		mOfferView = null;
		mGroups.clear();
		mChildren.clear();

		mListView = (ExpandableListView) result.findViewById(R.id.accordion_list);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setHeaderDividersEnabled(false);

		mProgressBar = (ProgressBar) result.findViewById(R.id.store_book_detail_loading_progress);

		// Inflated with each new layout; it is attached to the list later as a header.
		mBookDetailView = (ViewGroup) inflater.inflate(R.layout.store_book_detail, null);

		final ImageView cover = (ImageView)mBookDetailView.findViewById(R.id.item_detail_image);

		// With this flag set, the cover takes half the usable width in portrait and a third in
		// landscape, where usable width is the screen width minus both default margins, passed
		// through Utils.roundPixals with 20. For example, a 1080 px screen with 16 px margins
		// leaves 1048, so portrait starts from 524. Any other orientation leaves mCoverWidth as it
		// was.
		if (getResources().getBoolean(R.bool.detail_image_dynamic_w))
		{
			final Configuration config = getResources().getConfiguration();


			if(cover != null) {
				final DisplayMetrics m = getResources().getDisplayMetrics();
				float availWidth = m.widthPixels - (getResources().getDimensionPixelSize(R.dimen.default_margin) * 2);

				if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					mCoverWidth = Utils.roundPixals(((int) (availWidth * 0.5f)), 20);
					cover.setMinimumWidth(mCoverWidth);
				}
				else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					mCoverWidth = Utils.roundPixals(((int) (availWidth * 0.33f)), 20);
					cover.setMinimumWidth(mCoverWidth);
				}
			}

		}
		else
		{
			// Otherwise the width comes from a fixed dimension, and the header's first two
			// children get weights 0.55 and 0.45; the casts require both children to carry
			// LinearLayout.LayoutParams.
			mCoverWidth = getResources().getDimensionPixelSize(R.dimen.detail_image_w);
			cover.setMinimumWidth(mCoverWidth);

			LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) mBookDetailView.getChildAt(0).getLayoutParams();
			llParams.weight = 0.55f;

			llParams = (LinearLayout.LayoutParams) mBookDetailView.getChildAt(1).getLayoutParams();
			llParams.weight = 0.45f;
		}

		ThemeUtils.setBackgroundSafe(mBookDetailView, Theme.getInstance().getGridBgDrawable());

		return result;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onCreateView nulls the adapter, so each new view gets a new adapter bound to its own
		// list and the cleared groups.
		if (mAccordionListAdapter == null)
		{
			mAccordionListAdapter = new AccordionListAdapter(mListView, mGroups, mChildren);
		}

		// Reuses an edition that is already loaded, or starts loading one.
		populateBookDetailHeader();
	}

	/**
	 * If the cover is no wider than the landscape list cover, the thumbnail is reused and nothing
	 * is fetched. Otherwise a Spinner fetches the larger image while mBigger is still null, sets
	 * it on imageView and updates the spinner. With no view or activity, nothing happens.
	 */
	protected void loadBiggerImage(final Long editionId, final ImageView imageView) {
		if( getView() != null && getActivity() != null) {
			if(mCoverWidth <= getResources().getDimensionPixelSize(R.dimen.cover_image_landscape_list_w)) {
				// prevent large covers for smaller devices, just use the thumbs
				mBigger = mThumb;
			} else {
				mProcessing.incrementAndGet();

				new Spinner<Void, Void>(getActivity(), null) {
					@Override
					protected Void run(final Void... params) throws Exception {
						// can take a while. The first time
						if(mBigger == null) {
							// The edition is requested again with mCoverWidth as the size, and its
							// thumbnailUrl is downloaded as the larger image.
							final Edition biggerEdition = BrunoApi.getInstance().getEdition(editionId, mCoverWidth);
							if(biggerEdition != null) {
								mBigger = CoverImageManager.getInstance().getImage(biggerEdition.thumbnailUrl);
							}
						}

						return null;
					}

					@Override
					protected void onSuccess(final Void result) {
						// Decremented before handleProgressSpinner so this finished load no longer
						// keeps the bar visible.
						mProcessing.decrementAndGet();

						if(mBigger != null) {
							imageView.setImageBitmap(mBigger);
							if (Theme.getInstance().hasImageShadows()) imageView.setBackgroundResource(R.drawable.shadow);
						}

						handleProgressSpinner();
					}
				}.execute();
			}
		}
	}

	/**
	 * With mEdition already set, for example after the view is recreated, only updateView runs.
	 * Otherwise, unless a load is already running, the bar is shown and the edition is fetched in
	 * the background.
	 */
	private void populateBookDetailHeader() {
		if(getActivity() != null) {

			if(mEdition != null) {
				updateView(mEdition, mBigger);
			} else if(!populateBookDetailHeaderRunnning) {
				mProgressBar.setVisibility(View.VISIBLE);
				populateBookDetailHeaderRunnning = true;

				mProcessing.incrementAndGet();

				new Spinner<Void, Void>(getActivity(), null) {
					@Override
					protected Void run(final Void... params) throws Exception {
						// Skips the fetch when getBookDetailActivity returns null or an edition
						// has been set meanwhile.
						if(getBookDetailActivity() == null || mEdition != null) {
							return null;
						}
						// Resource limits passed to getBestEdition as the counts for series and
						// contributor titles.
						final int moreByContributors = getResources().getInteger(R.integer.max_by_contributors);
						final int moreInSeries = getResources().getInteger(R.integer.max_in_series);
						final BookDetailActivity a = getBookDetailActivity();
						if(a != null && !a.isFinishing()) {
							mEdition = BrunoApi.getInstance().getBestEdition(mTitleIdOrUuid, Utils.getThumbSize(), moreInSeries, moreByContributors, a.getFilters());
							Analytics.viewingEdition(mEdition);
							// The activity receives the edition as well, and the thumbnail is
							// downloaded here so the header can show it as soon as the load
							// finishes.
							a.setEdition(mEdition);
							mThumb = CoverImageManager.getInstance().getImage(mEdition.thumbnailUrl);
						}
						return null;
					}

					@Override
					protected void onSuccess(final Void result) {
						mProcessing.decrementAndGet();

						try {
							if( getActivity() == null || getView() == null) {
								return;
							}
							// Without an edition the title cannot be shown. A toast appears if the
							// activity is still running, and the activity is closed either way.
							if(mEdition == null) {
								if(getActivity() != null && !getActivity().isFinishing()) {
									Toast.makeText(getActivity(), getString(R.string.book_detail_book_unavailable), Toast.LENGTH_LONG).show();
								}
								getActivity().finish();
								return;
							}
							updateView(mEdition, mThumb);
						} finally {
							// Runs on the early returns too, so the guard is cleared and a later
							// call can retry.
							populateBookDetailHeaderRunnning = false;
							handleProgressSpinner();
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Fills the header, shows the bitmap or the missing-cover image, and starts the larger-cover
	 * load. It then attaches the header and the adapter, wires group clicks and builds the groups.
	 * addHeaderView comes before setAdapter, which older Android versions require.
	 */
	public void updateView(final Edition edition, final Bitmap bitmap) {
		// A null adapter means the header and groups have not been built yet, so repeat calls
		// for the same view do nothing.
		if (mListView.getAdapter() == null ) {
			initCommonEditionData(mBookDetailView, edition);

			mBookCoverView = (ImageView)mBookDetailView.findViewById(R.id.item_detail_image);
			if (mBookCoverView != null)
			{
				if (bitmap != null)
				{
					mBookCoverView.setImageBitmap(bitmap);
					if (Theme.getInstance().hasImageShadows()) mBookCoverView.setBackgroundResource(R.drawable.shadow);
				}
				else
				{
					mBookCoverView.setImageResource(R.drawable.book_cover_missing);
				}
			}

			loadBiggerImage(edition.id, mBookCoverView);

			mListView.addHeaderView(mBookDetailView, null, false);
			mListView.setAdapter(mAccordionListAdapter);
			// Only groups whose child carries both a title tag and a data tag, as set by
			// addObjectNavItem, act on a click: a PagedTitle opens MoreByActivity, a Runnable
			// runs, and any other type throws. Returning true stops those groups from expanding;
			// text groups return false and expand normally.
			mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(final ExpandableListView parent, final View view, final int groupPosition, final long id) {
					final View v = mChildren.get(mGroups.get(groupPosition));
					final String title = (String)v.getTag(R.id.item_detail_title);
					final Object data = v.getTag(R.id.item_detail_fragment);

					if(title != null && data != null) {
						if(data instanceof PagedTitle) {
							MoreByActivity.startActivity(getActivity(), title, (PagedTitle)data);
						} else if(data instanceof Runnable) {
							((Runnable)data).run();
						} else {
							throw new IllegalArgumentException("unexpected data type: " + data.getClass());
						}
						return true;
					}
					return false;
				}
			});

			togglePurchasedView();
			populateExpandableList();
		}
	}

	/**
	 * Adds each section that has content through addListItemAtPosition, which re-sorts all groups
	 * after every add. The final order therefore comes from sortNavItems, not from the order of
	 * these calls. Finally it applies any offer already known for the title and expands the first
	 * group.
	 */
	public void populateExpandableList() {
		if(getActivity() == null || getView() == null) {
			return;
		}

		mProgressBar.setVisibility(View.VISIBLE);

		if(mEdition.synopsis != null && mEdition.synopsis != null && mEdition.synopsis.length() > 0) {
			// Text sections go through cleanupHtml and are shown as HTML in WebViews.
			addListItem(getString(R.string.book_detail_synopsis), cleanupHtml(mEdition.synopsis));
		}

		if(!mEdition.reviews.isEmpty()) {
			StringBuilder sb = new StringBuilder();

			for(Edition.Review review : mEdition.reviews) {
				sb.append("<blockquote>")
				  .append(review.review)
				  .append("<div class='cite'>- ").append(review.source).append("</div>")
				  .append("</blockquote>");
			}

			String review = mEdition.getReviewHtml();
			// A null review HTML adds no group.
			if (review != null) {
				addListItem(getString(R.string.book_detail_editorial_reviews), cleanupHtml(review));
			}
		}

		// Each excerpt adds its source, a paragraph break, its text and a rule; two excerpts give
		// source1<p/>text1<hr/>source2<p/>text2<hr/>.
		if(!mEdition.excerpts.isEmpty()) {
			final StringBuilder sb = new StringBuilder();

			for(final Edition.Excerpt excerpt : mEdition.excerpts) {
				sb.append(excerpt.source)
				  .append("<p/>")
				  .append(excerpt.text)
				  .append("<hr/>");
			}

			if(sb.length() > 0) {
				addListItem(getString(R.string.book_detail_read_except), cleanupHtml(sb.toString()));
			}
		}

		// Series and author links need at least one row, and they become navigation groups rather
		// than text.
		if(mEdition.moreInSeries != null && mEdition.moreInSeries.totalRows > 0) {
			addObjectNavItem(getString(R.string.book_detail_more_in_series), mEdition.moreInSeries);
		}

		if(mEdition.moreByContributors != null && mEdition.moreByContributors.totalRows > 0) {
			addObjectNavItem(getString(R.string.book_detail_more_by_author), mEdition.moreByContributors);
		}

		// The theme decides whether this group appears; a click opens recommendations for the
		// title id with mExtraQuery.
		if(Theme.getInstance().showRelated()) {
			addObjectNavItem(getString(R.string.book_detail_related), new Runnable() {
				@Override
				public void run() {
					MoreRecommendedActivity.startActivity(getActivity(), mTitleIdOrUuid, getString(R.string.book_detail_related), mExtraQuery);
				}
			});
		}

		if(!mEdition.authorBios.isEmpty()) {
			final StringBuilder sb = new StringBuilder();

			for(final Edition.Bio bio : mEdition.authorBios) {
				sb.append(bio.bio)
					.append("<p/>");
			}

			if(sb.length() > 0) {
				addListItem(getString(R.string.book_detail_about_the_author), cleanupHtml(sb.toString()));
			}
		}

		if(mEdition.annotations != null && !mEdition.annotations.isEmpty()) {
			for(final Map.Entry<String, String> annotation : mEdition.annotations.entrySet()) {
				// Each annotation becomes its own group, labelled by its key plus a trailing
				// space, and its WebView is set up for full browsing.
				final WebView view = addListItem(annotation.getKey() + " ", annotation.getValue());
				ActivityUtil.initWebViewFullBrowser(view);
			}
		}

		final View details = newProductDetails(getActivity(), mEdition);
		// Product details are a plain view, so they are added directly without a WebView.
		addListItemAtPosition(getString(R.string.book_detail_product_detail), details);

		// An offer the controller already holds is applied now; later changes arrive through
		// onOfferChanged.
		final Offer offer = Application.getOfferController().getOffer(mEdition.titleId);
		if(offer != null) {
			onOfferChanged(offer);
		}

		expandFirstGroup();
	}

	/**
	 * Returns the added WebView, or null with no group added when the fragment has no activity or
	 * view. The content is wrapped with normalized styles and loaded with about:blank as its
	 * history URL.
	 */
	private WebView addListItem(final String stringId, final String contents) {
		final WebView webview;

		if(getActivity() != null && getView() != null) {
			webview = new WebView(Application.getContext());
			webview.loadDataWithBaseURL(null, Utils.wrapHtmlWithNormalziedStyle(contents), "text/html", "utf-8", "about:blank");
			addListItemAtPosition(stringId, webview);
		} else {
			webview = null;
		}

		return webview;
	}

	/**
	 * The label is the key in both collections. After adding, all groups are re-sorted and the
	 * adapter is told to refresh.
	 */
	private void addListItemAtPosition(final String stringId, final View child) {
		mGroups.add(stringId);
		mChildren.put(stringId, child);

		sortNavItems(mGroups);
		mAccordionListAdapter.notifyDataSetChanged();
	}

	private void removeListItem(final Integer stringId) {
		// groups are keyed by the resolved label, not the resource id
		final String label = getString(stringId);
		// A label that is not present leaves both collections unchanged.
		mGroups.remove(label);
		mChildren.remove(label);

		sortNavItems(mGroups);
		mAccordionListAdapter.notifyDataSetChanged();
	}

	/**
	 * switch the progress spinners on/off according to the state variables
	 */
	private void handleProgressSpinner() {
		if(getView() != null && getActivity() != null) {
			if(mProcessing.intValue() == 0) {
				mProgressBar.setVisibility(View.GONE);

			} else {
				mProgressBar.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * The frame only carries the label and the PagedTitle or Runnable as tags. The click listener
	 * in updateView reads those tags, so the frame itself is never expanded.
	 */
	public void addObjectNavItem(final String stringId, final Object result) {
		final String label = stringId;

		// this is just here to allow sticking data into the view
		final FrameLayout layout = new FrameLayout(getActivity());
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		layout.setTag(R.id.item_detail_title, label);
		layout.setTag(R.id.item_detail_fragment, result);
		addListItemAtPosition(stringId, layout);
	}

	/**
	 * Expands and selects group 0 on the UI thread; since groups are sorted, that is whichever
	 * label sorts first. Any exception from the list is ignored, and with no groups nothing is
	 * posted.
	 */
	private void expandFirstGroup() {
		if(mGroups.size() > 0) {
			ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
				@Override
				public void run() {
					try
					{
						if(mListView != null) {
							mListView.expandGroup(0);
							mListView.setSelection(0);
						}
					}
					catch(Exception ex)
					{
						// ignored
					}

				}
			});
		}
	}

	/**
	 * Needs a live activity, a view and a loaded edition. The first offer wraps the view attached
	 * by the offer controller in a new frame and adds it as a group. Later calls rebind the
	 * controller to that frame and refresh it in place.
	 */
	@Override
	public void onOfferChanged(final Offer offer) {
		super.onOfferChanged(offer);

		if (getActivity() != null && getView() != null && !getActivity().isFinishing() && mEdition != null) {
			if(mOfferView == null) {
				// offer has just arrived
				mOfferView = new FrameLayout(getActivity());
				mOfferView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

				((FrameLayout)mOfferView).addView(Application.getOfferController().attachOffer(this, mEdition, offer, mInflater, mViewContainer));
				addListItemAtPosition(getString(R.string.book_detail_offer), mOfferView);
				expandFirstGroup();

			} else {
				// this is an update about a change to an existing offer
				Application.getOfferController().assignViews(mOfferView);
				Application.getOfferController().updateViews(offer);

				mOfferView.requestLayout();
			}
		}
	}

	/**
	 * Removes the offer group by its label and re-expands group 0. mOfferView is cleared so the
	 * next offer builds a new group.
	 */
	@Override
	public void expireOffer() {
		if(getActivity() != null) {
			removeListItem(R.string.book_detail_offer);
			expandFirstGroup();
			mOfferView = null;
			super.expireOffer();
		}
	}

}
