/*
 * Shows a paged grid of titles and opens a title's detail page when one is tapped. Subclasses
 * supply each page through getPage, and loadNext runs it through a Spinner, appends the results to
 * the adapter and uses the server total to decide whether more pages remain. Scrolling near the
 * end, activity creation, reloadData and a local refresh broadcast all start loads. mIsLoadingMore
 * lets only one request run at a time, and mReloadPending holds back a reload until that request
 * ends. Socket events are heard only between onResume and onPause, and an offers change redraws
 * the grid.
 */
package com.welbelor.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.adapters.TitleAdapter;
import com.welbelor.core.Application;
import com.welbelor.core.SocketClient;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.PagedTitle;
import com.welbelor.model.Title;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.CssApplier;
import com.welbelor.util.CssMap;
import com.welbelor.util.Theme;
import com.welbelor.util.ThemeUtils;

import java.util.ArrayList;

import org.json.JSONObject;

abstract public class EditionGridFragmentBase extends NodeHolderFragmentBase implements SocketClient.EventListener{

    final public static boolean DEBUG = false;
    protected static final String ARG_NAME = "gridTitle";
    public static final int ABSURD_HEIGHT = 9999;
    private static final String TAG = Application.TAG("EditionGridFragmentBase");
    BrunoApi mApi;
    TitleAdapter mAdapter;
    final ArrayList<Title> mTitles=new ArrayList<>();
    String mExtraQuery;
    String mGridTitle;
    int mPage=0;
    /**
     * mHasMore turns false once paging ends, mIsLoadingMore stays true from the start of a request
     * until endLoad, and mReloadPending marks a reload asked for during a request.
     */
    boolean mHasMore=true, mIsLoadingMore=false, mReloadPending=false;
    String mNodeStyle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its adapter and titles when the activity is recreated, which
        // is why the adapter is built only when it is missing.
        setRetainInstance(true);
        mApi=BrunoApi.getInstance();

        if (mAdapter == null) {
            mAdapter = new TitleAdapter(getActivity(), R.layout.item_front, mTitles);
        }

        mGridTitle = getArguments().getString(ARG_NAME);
    }

    protected void updateGridTitle(PagedTitle page){ //stub
    }

    /**
     * Returns the next page of titles and is called from the Spinner's run; if it throws,
     * onException ends the load.
     */
    protected abstract PagedTitle getPage() throws Exception;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.item_grid, container, false);

        // When a node style is set, its CSS rules for the ".banner img" selector are applied to
        // the background image view.
        if (mNodeStyle!=null){
            CssApplier.applyStyle(view.findViewById(R.id.css_bg_image), ".banner img",
                    CssMap.compile(mNodeStyle), getActivity());
        }

        GridView gridView= (GridView) view.findViewById(R.id.item_grid);
        gridView.setClipChildren(false);
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped title's id and filters, together with the fragment's extra query, are
                // passed to the detail screen.
                Title title= (Title) parent.getItemAtPosition(position);
                BookDetailActivity.startActivity(getActivity(), title.id, mExtraQuery, title.filters);
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A load starts when fewer than 15 items lie beyond the visible ones; for example,
                // first 40, visible 10 and total 60 gives 50 > 45. loadNext ignores calls while a
                // request is in flight.
                if (mHasMore && firstVisibleItem + visibleItemCount > totalItemCount - 15){
                        loadNext(true);
                }
            }
        });

        ThemeUtils.setBackgroundSafe(gridView, Theme.getInstance().getGridBgDrawable());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance whose paging has already ended gets a new view here, so only the
        // progress indicator needs hiding.
        if (mHasMore) {
            loadNext();
        } else {
            getView().findViewById(R.id.item_grid_progress).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister call in onPause, so socket events arrive only
        // while the fragment is resumed.
        Application.registerSocketEvents(this);
        if (mAdapter!=null && mAdapter.getCount()>0)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.unregisterSocketEvents(this);
    }

    public void reloadData(){
        // A reload requested while a page is in flight runs once that request has finished.
        if (mIsLoadingMore) {
            mReloadPending = true;
            return;
        }
        // Clearing the adapter and resetting the page state makes loadNext start again from the
        // first page.
        mAdapter.clear();
        mPage=0;
        mHasMore=true;
        loadNext();
    }

    private void loadNext() {
        loadNext(false);
    }

    /**
     * Ends the page request in flight and runs a reload asked for meanwhile; true when it did.
     */
    private boolean endLoad() {
        // The flag is cleared first so that the reloadData call below runs at once instead of
        // being deferred again.
        mIsLoadingMore = false;
        if (!mReloadPending) return false;
        mReloadPending = false;
        reloadData();
        return true;
    }

    BroadcastReceiver _refreshTitleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any refresh-titles local broadcast reloads the grid; the receiver is removed again in
        // onDetach.
        LocalBroadcastManager.getInstance(activity).registerReceiver(_refreshTitleReceiver,
                new IntentFilter(getString(R.string.notify_refresh_titles)));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_refreshTitleReceiver);
    }

    /**
     * @param onScroll - when true, the next page is loaded even if mPage * 30 exceeds the adapter count
     */
    private void loadNext(boolean onScroll) {
        // Only one request runs at a time, and none starts without a view to show progress in.
        if (mIsLoadingMore || getView() == null) return;

        // Without onScroll, a page loads only while mPage * 30 does not exceed the adapter count;
        // for example, mPage 1 with 20 items gives 30 > 20, so only the progress view is hidden.
        if (onScroll || mPage*30 <= mAdapter.getCount()) {
            mIsLoadingMore = true;
            View progress = getView().findViewById(R.id.item_grid_progress);
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }

            Spinner<Void, PagedTitle> getPageSpinner = new Spinner<Void, PagedTitle>(getActivity(), null) {
                @Override
                protected PagedTitle run(Void... params) throws Exception {
                    // The offer cache is initialised before each page is fetched.
                    Application.getOfferController().initOfferCache();
                    return getPage();
                }

                @Override
                protected void onSuccess(PagedTitle result) {
                    // The view is read before endLoad, which may start a reload.
                    View v = EditionGridFragmentBase.this.getView();
                    // A true endLoad means a reload has already restarted paging, so this stale
                    // result is dropped.
                    if (endLoad() || result == null) return;

                    for (Title e : result.getTitles()) {
                        mAdapter.add(e);
                    }

                    if (mHasMore) {
                        // Paging stops on an empty page or once the loaded count reaches the
                        // server total, e.g. 60 loaded of 60 total rows; reloadData resets it.
                        mHasMore = result.getTitles().size() > 0 && mTitles.size() < result.getTotalRows();
                    }
                    // The fragment may have lost its view or activity while the request ran;
                    // the titles are kept and the view is updated when it is recreated.
                    if (v == null || EditionGridFragmentBase.this.getActivity() == null) return;

                    mAdapter.notifyDataSetChanged();

                    v.findViewById(R.id.item_grid_progress).setVisibility(View.GONE);

                    updateGridTitle(result);
                    // The no-items message is based on the adapter count after the new titles were
                    // added.
                    toggleNoItemView(EditionGridFragmentBase.this.getActivity(), v, mGridTitle, mAdapter != null ? mAdapter.getCount() : 0);
                }

                @Override
                protected void onException(Exception exception) {
                    super.onException(exception);
                    View v = EditionGridFragmentBase.this.getView();
                    if (endLoad()) return;
                    if (v == null || EditionGridFragmentBase.this.getActivity() == null) return;
                    // After a failure, paging stays stopped until reloadData resets mHasMore.
                    mHasMore = false;
                    v.findViewById(R.id.item_grid_progress).setVisibility(View.GONE);
                }
            };
            getPageSpinner.execute();
        } else {
            if (getView() != null)
            getView().findViewById(R.id.item_grid_progress).setVisibility(View.GONE);
        }
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public void setExtraQuery(String extraQuery) {
        mExtraQuery = extraQuery;
    }

    /**
     * Shows the no-items message with the quoted grid title only when the count is zero, and hides
     * it when items exist or no title is given.
     */
    public static void toggleNoItemView(Activity activity, View v, String gridTitle, int size) {
        TextView noItemsMsg = (TextView) v.findViewById(R.id.no_items_for_x);
        if (gridTitle == null) {
           noItemsMsg.setVisibility(View.GONE);
        } else if (noItemsMsg != null && size == 0) {
            noItemsMsg.setText(activity.getString(R.string.no_items_for_x, "\""+ gridTitle +".\""));
            noItemsMsg.setVisibility(View.VISIBLE);
        } else {
            if (noItemsMsg != null) {
                noItemsMsg.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onEvent(String event, JSONObject json) {
        // Only offer changes matter here; the redraw is posted to the UI thread and skipped once
        // the adapter or activity is gone.
        if ("offers:changed".equals(event)) {
            ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mAdapter != null && getActivity() != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
