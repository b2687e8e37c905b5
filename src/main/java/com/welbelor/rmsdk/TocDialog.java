/*
 * Dialog fragment that lists the titles of a table-of-contents index and, on a tap, asks a hosting
 * ReaderActivity to jump to that entry's bookmark, then closes. Titles are copied once in the
 * constructor, in the same order as the index's entries, so a list position indexes both. A
 * fragment built without an index shows an empty list, and one restored from saved state without
 * an index dismisses itself.
 */
package com.welbelor.rmsdk;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pf.bruno.R;
import com.pf.inktera.activities.rmsdk.ReaderActivity;
import com.welbelor.core.Application;

import java.util.ArrayList;
import java.util.List;

public class TocDialog extends DialogFragment{
	public static final String TAG = Application.TAG("TocDialog");
	TocIndex.Entry selectedEntry;
	TocIndex mTocIndex;
	List<String> itemTitles;
	
	/**
	 * A null index or a null entries list leaves the title list empty.
	 */
	public TocDialog(TocIndex index) {
		mTocIndex = index;
		itemTitles = new ArrayList<String>();
		if (mTocIndex != null && mTocIndex.entries != null) {
			for (TocIndex.Entry e : mTocIndex.entries) {
				itemTitles.add(e.title);
			}
		}
	}
	
	/**
	 * The framework recreates fragments through this no-argument constructor, which is why
	 * onCreate checks for a missing index.
	 */
	public TocDialog() {
		this(null);
	}
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Sherlock_Light_Dialog);
	      // A dialog rebuilt by the framework has no index to show, so it is closed.
	      if (savedInstanceState != null && mTocIndex == null) {
	    	  dismiss();
	      }
	  }
	  
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  View layout = inflater.inflate(R.layout.toc_dialog,null, false);
		  getDialog().setTitle(R.string.table_of_contents);
		  return layout;
	  }
	  
	  @Override
	  public void onActivityCreated(Bundle savedInstanceState) {
		  super.onActivityCreated(savedInstanceState);
		  ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemTitles);
		  ListView listView = (ListView) getView().findViewById(R.id.list);
		  listView.setAdapter(adapter);
		  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				  // The clicked position maps straight into entries because itemTitles was filled
				  // from that list in order.
				  selectedEntry = mTocIndex.entries.get(position);
		    	  if (getActivity() != null && !getActivity().isFinishing()) {
		    	  if (getActivity() instanceof ReaderActivity) {
		    		  ReaderActivity reader = (ReaderActivity) getActivity();
		    		  reader.onJumpToRemotePosition(selectedEntry.bookmark);
		    	  }
		    	  }
		    	  // Dismissed whether or not the host is a reader, so in that case the choice
		    	  // survives only in selectedEntry.
		    	  dismiss();
			  }
		  });
	  }
	  
	  /**
	   * Stays null until an item has been tapped.
	   */
	  public TocIndex.Entry getSelectedEntry() {
		  return selectedEntry;
	  }
}
