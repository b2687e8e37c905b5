/*
 * Fills the edition grid with one page of recommendations fetched from BrunoApi for a given
 * edition id or UUID. The extra query is passed along both to that request and to the detail pages
 * opened from the grid.
 */
package com.welbelor.fragments;

import android.os.Bundle;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.PagedTitle;
import com.welbelor.util.OptionList;
import com.welbelor.util.Utils;

/**
 * just extends {@link com.welbelor.fragments.EditionGridFragmentBase} to display the recommendations
 * for the {@link com.welbelor.model.Title} with the specified {@link #ARG_EDITION_ID}
 */
public class MoreRecommendedFragment extends EditionGridFragmentBase {

    private static final String ARG_EDITION_ID = "mEditionId";

    String mEditionIdOrUuid;

    public static MoreRecommendedFragment newInstance(String editionIdOrUuid, String extraQuery) {
        MoreRecommendedFragment frag = new MoreRecommendedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EDITION_ID, editionIdOrUuid);
        args.putString(ARG_NAME, Application.getContext().getString(R.string.searching_for_more_by_x, "Subject"));
        args.putString("mExtraQuery", extraQuery);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEditionIdOrUuid = getArguments().getString(ARG_EDITION_ID);
        // The extra query is read back from the arguments here because the base class only
        // receives it through setExtraQuery otherwise.
        mExtraQuery = getArguments().getString("mExtraQuery");
    }

    @Override
    protected synchronized PagedTitle getPage() throws Exception {
        // Clearing mHasMore here, before onSuccess checks it, stops paging after this first
        // result.
        mHasMore = false; //single page only
        // The request asks for the thumbnail size and the supported formats, and adds the extra
        // query under encodedQuery.
        return BrunoApi.getInstance().getRecommended(mEditionIdOrUuid,
                Utils.getThumbSize(),
                new OptionList("formats", getString(R.string.supported_formats)).add("encodedQuery", mExtraQuery));
    }
}
