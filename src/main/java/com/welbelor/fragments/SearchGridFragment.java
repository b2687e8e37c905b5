/*
 * Shows a paged grid of search results for a set of terms, with an optional encoded query sent
 * alongside the current filter options. Arguments are read in onCreate. onResume hooks the filter
 * header so that applying a filter reloads the grid. Each getPage call fetches the next 30
 * results.
 */
package com.welbelor.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.welbelor.core.Application;
import com.welbelor.dialogs.FilterDialog;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.PagedTitle;
import com.welbelor.util.Strings;
import com.welbelor.util.Utils;

public class SearchGridFragment extends EditionGridFragmentBase {
    private static final String TAG = Application.TAG("SearchGridFragment");
    public static final boolean DEBUG = false;

    private static final String ARG_TERMS = "search.terms";
    private static final String ARG_QUERY = "search.query";

    String mTerms;
    String mQuery;
    FilterDialog mFilter;

    public static SearchGridFragment newInstance(String terms, String query) {
        SearchGridFragment frag = new SearchGridFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TERMS, terms);
        // The "gridTitle" entry holds the "searching for" text that is shown before any results
        // arrive.
        bundle.putString("gridTitle", Application.getContext().getString(R.string.searching_for_x, terms));
        if (query != null) {
            // search query for encodedQuery
            bundle.putString(ARG_QUERY, query);
        }
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTerms = getArguments().getString(ARG_TERMS);
        mQuery = getArguments().getString(ARG_QUERY);
    }

    @Override
    public void onResume() {
        super.onResume();
        mFilter = BookstoreActivity.updateFilterHeader(getActivity(), getView(), mGridTitle);
        // The reload runs only while the fragment is attached and has a view, so a filter applied
        // after the view is gone does nothing.
        mFilter.setApplier(new FilterDialog.ApplyFilterListener() {
            @Override
            public void onApply(FilterDialog dialog) {
                if (getActivity() != null && getView() != null) {
                    reloadData();
                }
            }
        });
    }

    @Override
    protected synchronized PagedTitle getPage() throws Exception {
        // mPage is post-incremented, so the first call asks for offset 0 and the next for offset
        // 30. Because the method is synchronized, the read and increment happen under the instance
        // lock.
        return BrunoApi.getInstance().search(mTerms, Utils.getThumbSize(), 30, mPage ++ * 30, FilterDialog.toOptionList().add("encodedQuery", mQuery));
    }

    @Override
    protected void updateGridTitle(PagedTitle page) {
        super.updateGridTitle(page);
        if (getActivity() != null) {
            TextView title = (TextView) getActivity().findViewById(R.id.filter_title);
            // This replaces the filter title with a count such as "found 1.2k results for terms",
            // using the humanized total row count of the page.
            title.setText(getString(R.string.found_x_results_for_y, Strings.humanize(page.totalRows.longValue()), mTerms));
            title.setVisibility(View.VISIBLE);
        }
    }
}
