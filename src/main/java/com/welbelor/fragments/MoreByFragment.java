/*
 * Shows, in the edition grid, a single page of titles already passed in through the arguments, so
 * no request is made for it.
 */
package com.welbelor.fragments;

import android.os.Bundle;

import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.model.PagedTitle;

public class MoreByFragment extends EditionGridFragmentBase {
    private static final String ARG_TITLES = "mPagedTitle";
    PagedTitle mPagedTitles;


    public static MoreByFragment newInstance(PagedTitle pagedEdition, String moreByTitle) {
        MoreByFragment frag=new MoreByFragment();
        Bundle args=new Bundle();
        args.putParcelable(ARG_TITLES, pagedEdition);
        args.putString(ARG_NAME, Application.getContext().getString(R.string.searching_for_more_by_x, moreByTitle));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPagedTitles =getArguments().getParcelable(ARG_TITLES);
    }

    /**
     * Clearing mHasMore before returning stops onSuccess from computing it again, so the grid
     * never asks for a second page.
     */
    @Override
    protected synchronized PagedTitle getPage() throws Exception {
        mHasMore=false; //Loaded in onCreate
        return mPagedTitles;
    }
}
