package com.welbelor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.adapters.NodeGalleryAdapter;
import com.welbelor.core.Application;
import com.welbelor.core.SocketClient;
import com.welbelor.dialogs.FilterDialog;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Node;
import com.welbelor.model.PagedTitle;
import com.welbelor.model.Title;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.CssApplier;
import com.welbelor.util.OptionList;
import com.welbelor.util.Theme;
import com.welbelor.util.ThemeUtils;
import com.welbelor.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment that shows a list of Nodes from Browse or Search. A {@code Node} is a
 * recursive list, containing sub categories (classifications). Along with
 * the drilldown support, this fragment can show a gallery of related titles
 * in the list header.
 */
public class NodesFragment extends Fragment implements SocketClient.EventListener {
    private static final String TAG = Application.TAG("NodesFragment");
    private static final boolean DEBUG = false;

    /** When this fragment starts, load the Node with this code */
    private static final String ARG_NODE = "node.id";
    private static final String ARG_QUERY = "node.query";
    private static final String ARG_GALLERY_NODE = "gallery.node.id";

    /** When set the title of this fragment will be set to this string */
    private static final String HEADER_TEXT = "back_text";

    /** Save the last position of this fragment if a view destroy is triggered */
    private static final String SAVE_LAST_POSITION = "SAVE_LAST_POSITION";

    /** Reserved node id that loads the featured list */
    public static final String FEATURED_NODE_ID = "featured";

    /** Loading indicator shown while data is fetched */
    View mLoadingView;

    /** List of child nodes */
    ListView mListView;

    /** Header text from the arguments, may be null */
    String mHeaderText;

    /** node parent code to search for */
    Long mParentCode;

    /** node parent code to load gallery */
    String mGalleryNodeId;

    /** If we're loading from search add extra query params as encodedQuery */
    String mExtraQuery;

    /** null until loaded */
    Node mNode;

    long[] mCheckouts;

    /** Header row that opens all titles within this Node. Also includes the Counts. */
    View mSubtitleView;

    Long mLastSelectedNodeId;

    /** Main adapter, maintains state of the current list view */
    ArrayAdapter<Node> mNodeAdapter;

    /** Titles shown in the gallery header */
    final ArrayList<Title> mGalleryItems = new ArrayList<Title>();

    /** Adapter to hold gallery items */
    NodeGalleryAdapter mGalleryAdapter;

    /** Gallery header that allows sliding through related titles in the list */
    Gallery mGalleryLayout;

    /** Position of gallery selected, -1 means auto select */
    int mGallerySelected = -1;

    /** Everything we'd normally need for a list */
    final ArrayList<Node> mNodes = new ArrayList<Node>();

    /** Default for the saved last position */
    final int HEADER_POSITION_OFFSET = 2;
    int mLastPosition = HEADER_POSITION_OFFSET;

    /** Set to true once we detect at least one valid text style/css */
    boolean mHasStyles = false;

    /**
     * True while initData is loading
     */
    boolean runningInitListData = false;

    /**
     * Creates a new instance to handle Nodes for the Browse or Search pages. Optionally
     * pass in a search query string to provide refinement and filtering.
     *
     * @param nodeId - code of parent node to search for
     * @param query - search query string
     */
    public static NodesFragment newInstance(String headerText, Long nodeId, String query) {
        NodesFragment frag = new NodesFragment();
        Bundle bundle = new Bundle();
        bundle.putString(HEADER_TEXT, headerText);
        // This overload unboxes nodeId, so passing null throws; use the four-argument overload for
        // a root list.
        bundle.putLong(ARG_NODE, nodeId);
        if (query != null) bundle.putString(ARG_QUERY, query);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Creates a new instance to handle Nodes for the Browse or Search pages. Optionally
     * pass in a search query string or gallery parent node.
     *
     * @param nodeId - code of parent node to search for
     * @param query - search query string
     * @param galleryNodeId - used to load related items, or {@code FEATURED_NODE_ID} (optional)
     */
    public static NodesFragment newInstance(String headerText, Long nodeId, String query, String galleryNodeId) {
        NodesFragment frag = new NodesFragment();
        Bundle bundle = new Bundle();
        if (headerText != null) bundle.putString(HEADER_TEXT, headerText);
        if (nodeId != null) bundle.putLong(ARG_NODE, nodeId);
        if (query != null) bundle.putString(ARG_QUERY, query);
        if (galleryNodeId != null) bundle.putString(ARG_GALLERY_NODE, galleryNodeId);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mNode, the adapters and the loaded lists across
        // configuration changes, so onCreateView can find data already present.
        setRetainInstance(true);
        if (getArguments() != null) {
            mHeaderText = getArguments().getString(HEADER_TEXT);
            // A missing node id reads back as the -1 default, so -1 can never be passed through as
            // a real parent code; it is turned back into null for the root list.
            mParentCode = getArguments().getLong(ARG_NODE, -1);
            if (mParentCode == -1)
                mParentCode = null; // support null nodes
            mGalleryNodeId = getArguments().getString(ARG_GALLERY_NODE);
            if (mGalleryNodeId == null) {
                // With no explicit gallery node, the gallery loads from the parent node; when the
                // parent is null this yields the string "null", not a null id.
                mGalleryNodeId = String.valueOf(mParentCode);
            }
            mExtraQuery = getArguments().getString(ARG_QUERY);
        }
        // The -1 resource id is never inflated by the base class because getView is fully
        // overridden.
        mNodeAdapter = new ArrayAdapter<Node>(getActivity(), -1, mNodes) {
            @Override @SuppressLint("NewApi")
            public View getView(int position, View convertView, ViewGroup parent) {
                Node node = getItem(position);
                // When any node carries a style, rows are always inflated fresh, since CSS from
                // one node would otherwise leak into a recycled row for another.
                if (convertView == null || mHasStyles) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_with_counts, null);
                }
                TextView tv = (TextView) convertView.findViewById(R.id.list_item_text);
                tv.setText(node.getName());
                CssApplier.applyStyle(tv, ".label", node.getCssMap(), getActivity());

                tv = (TextView) convertView.findViewById(R.id.list_item_right);
                if (node.hideCounts) {
                    tv.setText(null);
                } else {
                    tv.setText(node.getHumanizeTotalCount());
                    CssApplier.applyStyle(tv, ".count", node.getCssMap(), getActivity());
                }
                if (node.isLeaf()) {
                    removeNextCarrot(tv);
                } else {
                	addNextCarrot(getActivity(), tv);
                }
                CssApplier.applyStyle(convertView, ".row", node.getCssMap(), getActivity());
                return convertView;
            }
        };
        mGalleryAdapter = new NodeGalleryAdapter(getActivity(), mGalleryItems, false);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.node_list_with_header, container, false);
		mListView = (ListView) v.findViewById(R.id.list_view);
		mLoadingView = v.findViewById(R.id.loading);
		// An empty adapter means first load, which onResume starts; otherwise the view was
		// recreated over retained data and is reloaded, sliding in from the other side.
		if (mNodeAdapter.getCount() == 0) {
		    v.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in));
		} else {
		    reloadData(mParentCode);
            v.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_in));
		}
		// This null check is ineffective, because the next line calls mListView without one.
		if (mListView != null) mListView.clearChoices();
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (savedInstanceState != null) {
		    mLastPosition = savedInstanceState.getInt(SAVE_LAST_POSITION, HEADER_POSITION_OFFSET);
		}
		return v;
	}

    @Override
    public void onResume() {
        super.onResume();
        initData(mParentCode, false);
        Application.registerSocketEvents(this);
        if (mGalleryAdapter != null && mGalleryAdapter.getCount() > 0) {
            mGalleryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.unregisterSocketEvents(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The gallery and subtitle belong to the old view hierarchy; they are inflated again for
        // the new one.
        mGalleryLayout = null;
        mSubtitleView = null;
    }

    /**
     * Adds a right arrow drawable to the text view.
     * @param context activity
     * @param tv to draw the arrow
     */
    public static void addNextCarrot(Activity context, TextView tv) {
    	if (tv != null && context != null) {
    		tv.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.spacing_medium));
    		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.list_item_carat, 0);
		}
	}

    /**
     * Sets drawables to zero decorations.
     */
    public static void removeNextCarrot(TextView tv) {
        if (tv != null) {
            tv.setCompoundDrawablePadding(0);
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Clears and re-fetches all data.
     */
    public void reloadData() {
        reloadData(mParentCode);
    }

    /**
     * Clears and re-fetches all data.
     */
    public void reloadData(final Long parentNodeCode) {
        // mNodeAdapter is created in onCreate, so before that a reload is a no-op; mNodes is
        // cleared too because the adapter wraps that same list.
        if (mNodeAdapter != null) {
            mNodeAdapter.clear();
            mNodes.clear();
            mGalleryItems.clear();
            mGalleryAdapter.clear();
            initData(parentNodeCode, true);
        }
    }

    /**
     * Use Spinner util to load and process the node data
     * @param parentCode of node to load, null if root list
     */
    public void initData(final Long parentCode, final boolean forceReset) {
        // Only one load runs at a time; a call made while one is in flight is dropped, including a
        // forced reset, not queued.
        if (runningInitListData == false) {
            runningInitListData = true;
        } else {
            return;
        }
        if (mLoadingView != null && !getResources().getBoolean(R.bool.bookstore_sidebar)) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        Spinner<Void, List<Node>> spinner = new Spinner<Void, List<Node>>(getActivity(), null) {
            @Override
            protected List<Node> run(Void... params) throws Exception {
                // The background work locks the fragment, the same monitor as the synchronized
                // initListView, so list setup never overlaps a fetch.
                synchronized (NodesFragment.this) {
                    BrunoApi api = BrunoApi.getInstance();
                    // An already loaded node is reused unless forceReset is set, so onResume does
                    // not re-fetch after returning from a child screen.
                    if (mNode == null || forceReset) {
                        OptionList options = FilterDialog.toOptionList();
                        options.add("encodedQuery", mExtraQuery);
                        mNode = api.getNode(parentCode, options);
                    }
                    if (mNode == null) {
                        // Raising here routes a failed fetch through onException, which hides the
                        // spinner and clears the running flag.
                        throw new NullPointerException("Node is not available");
                    }
                    // auto populate gallery with related items
                    if (mNode.siteUrl == null && !getResources().getBoolean(R.bool.bookstore_sidebar) && mGalleryItems.isEmpty() && mGalleryNodeId != null) {
                        Application.getOfferController().initOfferCache();
                        OptionList options;
                        if (FEATURED_NODE_ID.equals(mGalleryNodeId)) {
                           // no filters are applied to the featured gallery
                            options = new OptionList("encodedQuery", mExtraQuery);
                        } else {
                            options = FilterDialog.toOptionList();
                            options.add("encodedQuery", mExtraQuery);
                        }
                        // One page of up to 100 titles from offset 0; titles without a thumbnail
                        // are dropped, so the gallery may hold fewer.
                        PagedTitle page = api.getListTitles(mGalleryNodeId, Utils.getThumbSize(), 100, 0, options);
                        for (Title title : page.getTitles()) {
                            if (title.hasThumbnail()) mGalleryItems.add(title);
                        }
                    }
                    return mNode.getNodes();
                }
            }
            @Override
            protected void onException(Exception e) {
                try {
                    super.onException(e);
                    if (mLoadingView != null) mLoadingView.setVisibility(View.GONE);
                } finally {
                    // The flag is cleared in finally so a failing error handler cannot lock out
                    // every later load.
                    runningInitListData = false;
                }
            }
            @Override
            protected void onSuccess(List<Node> nodes) {
                try {
                    // The fragment may have been detached while the fetch ran; returning early
                    // still clears the flag in finally.
                    if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    if (mGalleryItems.size() > 0) {
                        initGalleryLayout();
                    }
                    // An empty or null result keeps the rows already shown instead of clearing
                    // them.
                    if (nodes != null && nodes.size() > 0) {
                        mNodeAdapter.clear();
                        // The styles flag is recomputed from the new rows alone; a single styled
                        // node turns off row recycling for the whole list.
                        mHasStyles = false;
                        for (Node node : nodes) {
                            if (node != null) {
                                mNodeAdapter.add(node);
                                if (node.style != null) mHasStyles = true;
                            }
                        }
                    }
                    // auto-add header button
                    if (mHeaderText != null) {
                        initSubtitleView(mNode);
                    }
                    initListView(mListView);
                    if (!getResources().getBoolean(R.bool.bookstore_sidebar)) {
                        if (mNode != null && mNode.hideCounts) {
                            // A node that hides counts passes a count of 1 so the empty view is
                            // not shown for it.
                            EditionGridFragmentBase.toggleNoItemView(getActivity(), getView(), null, 1);
                        } else {
                            EditionGridFragmentBase.toggleNoItemView(getActivity(), getView(), mHeaderText, mNode != null ? mNode.getTotalCount().intValue() : 0);
                        }
                    }
                } finally {
                    if (getView() != null) {
                    }
                    runningInitListData = false;
                }
            }
        };
        spinner.execute();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_LAST_POSITION, mLastPosition);
    }

	/**
	 * Inline the gallery in the header.
	 */
	private void initGalleryLayout() {
		if (mGalleryLayout == null) {
			mGalleryLayout = (Gallery) LayoutInflater.from(getActivity()).inflate(R.layout.node_gallery, null);

			// initialize items before doing anything else
			mGalleryLayout.setAdapter(mGalleryAdapter);
			mGalleryLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Title t = (Title) parent.getItemAtPosition(position);
                    BookDetailActivity.startActivity(getActivity(), t.id, mExtraQuery, t.filters);
				}
			});

			// If a background drawable for the gallery is set in the theme, apply it
			ThemeUtils.setBackgroundSafe(mGalleryLayout, Theme.getInstance().getGalleryBgDrawable());
		}else{
			mGalleryAdapter.notifyDataSetChanged();
		}
		// With more than two titles the gallery starts on the second one, so neighbours show on
		// both sides; a saved choice other than -1 is kept.
		if (mGallerySelected == -1 && mGalleryAdapter.getCount() > 2) {// swipe to next
			mGallerySelected = 1;
		}
		mGalleryLayout.setSelection(mGallerySelected, true);
	}

    /**
     * Inflate a special button that opens all titles of the node, with its total count.
     * Not shown when no header text is given.
     */
    private void initSubtitleView(final Node node) {
        // The subtitle row is built once, only for a node with at least one title; later calls
        // only refresh its count.
        if (node != null && node.getTotalCount() >= 1 && mSubtitleView == null) {
            mSubtitleView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_with_counts, null);
            mSubtitleView.setBackgroundColor(Color.LTGRAY);
            TextView tv = (TextView) mSubtitleView.findViewById(R.id.list_item_text);
            if (node.siteUrl != null) {
                tv.setText(mHeaderText);
            } else {
                tv.setText(getString(R.string.category_all_books_name, mHeaderText));
            }
            CssApplier.applyStyle(tv, ".label", node.getCssMap(), getActivity());
            tv = (TextView) mSubtitleView.findViewById(R.id.list_item_right);
            if (node.hideCounts) {
                tv.setText(null);
            } else {
                tv.setText(node.getHumanizeTotalCount());
                CssApplier.applyStyle(tv, ".count", node.getCssMap(), getActivity());
            }
            mSubtitleView.setClickable(true);
			mSubtitleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BookstoreActivity bookstore = (BookstoreActivity) getActivity();
					if (bookstore != null) {
						// Marking the node as the all-titles entry tells the activity to open
						// every title rather than drill into children.
						node._allNode = true;
						bookstore.onNodeSelected(node);
					}
				}
			});
			CssApplier.applyStyle(mSubtitleView, ".row", node.getCssMap(), getActivity());
		}
        // update existing subtitle view
        if (mSubtitleView != null) {
            TextView count = (TextView) mSubtitleView.findViewById(R.id.list_item_right);
            if (count != null && node != null) {
                // This refresh writes the count even when the node hides counts, unlike the first
                // build above.
                count.setText(node.getHumanizeTotalCount());
            }
        }
	}

    /**
	 * Setup the listview, setting up the callback for clicks.
	 */
	private synchronized void initListView(final ListView listView) {
    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Node node = (Node) listView.getItemAtPosition(position);
                if (node != null) {
                    BookstoreActivity bookstore = (BookstoreActivity) getActivity();
                    // Search refinements carry down into child nodes that have no query of their
                    // own.
                    if (node != null && node.extraQuery == null && mExtraQuery != null) {
                        node.extraQuery = mExtraQuery;
                    }
                    bookstore.onNodeSelected(node);
                }
            }
		});
        // Header views can only be added while no adapter is attached, so the adapter is detached
        // first; once a header exists this setup is skipped.
        if (listView.getHeaderViewsCount() == 0) {
            listView.setAdapter(null);
            if (mGalleryLayout != null && !getResources().getBoolean(R.bool.bookstore_sidebar)) {
                try {
                    // The gallery goes above the subtitle row because headers appear in the order
                    // they are added.
                    listView.addHeaderView(mGalleryLayout);
                } catch (IllegalStateException e) {
                    // Ignored, can't add a view if adapter is attached.
                }
            }
            if (mSubtitleView != null) {
                try {
                    listView.addHeaderView(mSubtitleView);
                } catch (IllegalStateException e) {
                    // Ignored, can't add a view if adapter is attached.
                }
            }

            listView.setAdapter(mNodeAdapter);
            listView.setDividerHeight(1);
            listView.setDivider(getResources().getDrawable(R.drawable.list_separator));
        }
	}

	@Override
	public void onEvent(String key, JSONObject object) {
        // Offer changes can alter gallery prices, so the gallery is redrawn on the UI thread.
        if ("offers:changed".equals(key)) {
            ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
                @Override
                public void run() {
                    if (mGalleryAdapter != null && getActivity() != null) {
                        try {
                            mGalleryAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

}
