/*
 * Supplies pages of titles for one store node to the grid base class, 30 titles per page.
 * newInstance stores the node id, an optional grid title, the query and the style in the
 * arguments, and onCreate copies them into inherited fields.
 */
package com.welbelor.fragments;

import android.os.Bundle;

import com.welbelor.core.Application;
import com.welbelor.dialogs.FilterDialog;
import com.welbelor.model.PagedTitle;
import com.welbelor.util.OptionList;
import com.welbelor.util.Utils;

public class EditionGridFragment extends EditionGridFragmentBase {       
    private static final String TAG = Application.TAG("EditionGridFragment");

    private static final String ARG_NODE = "node.node";
    private static final String ARG_QUERY = "node.query";
    private static final String ARG_STYLE = "node.style";

    /**
     * gridTitle is written only when it is non-null; the other three keys are always written, even
     * when null.
     */
    public static EditionGridFragment newInstance(final String nodeId, final String gridTitle, final String query, final String nodeStyle) {
        final EditionGridFragment result = new EditionGridFragment();

        final Bundle args = new Bundle();
        args.putString(ARG_NODE, nodeId);
        if(gridTitle != null) {
	    args.putString("gridTitle", gridTitle);
        }
        args.putString(ARG_QUERY, query);
        args.putString(ARG_STYLE, nodeStyle);

        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mNodeId = getArguments().getString(ARG_NODE);

		mExtraQuery = getArguments().getString(ARG_QUERY);

		mNodeStyle = getArguments().getString(ARG_STYLE);
    }

    /**
     * Each call returns the next page and advances mPage; with mPage at 2 it requests 30 titles
     * from offset 60 and leaves mPage at 3. Being synchronized, two calls cannot read the same
     * page number. The filter dialog's options, plus the query as encodedQuery, go with the
     * request.
     */
    @Override
    protected synchronized PagedTitle getPage() throws Exception {
    	OptionList options = FilterDialog.toOptionList();

    	options.add("encodedQuery", mExtraQuery);
    	
    	return mApi.getListTitles(mNodeId, Utils.getThumbSize(), 30, mPage++ * 30, options);
    }
}
