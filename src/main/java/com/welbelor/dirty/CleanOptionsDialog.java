/*
 * Shows the clean levels from the clean_levels string array and puts a check mark beside the level
 * saved in preferences. A tap on any other level passes its index and label to the hosting
 * ReaderActivity and logs the choice. Every tap closes the dialog, including a tap on the current
 * level or a tap made while the activity is gone or finishing.
 */
package com.welbelor.dirty;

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
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.ReaderPref;
import com.welbelor.util.Analytics;

public class CleanOptionsDialog extends DialogFragment {
	
	public static final String TAG = Application.TAG("CleanOptionsDialog");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Sherlock_Light_Dialog);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, and its list is filled later in
		// onActivityCreated, once getView() can find it.
		View v = inflater.inflate(R.layout.toc_dialog, null, false);
		getDialog().setTitle(R.string.how_clean);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		String[] removeLevel = getActivity().getResources().getStringArray(R.array.clean_levels);
		// The saved level is used directly as an index into the label array, so levels and list
		// positions must stay in the same order.
		final int currentLevel = PreferenceManager.getInstance().getInt(ReaderPref.CLEAN_LEVEL, 0);
		// Only the current level's label gets the check mark, and that row is never forwarded, so
		// no label passed on carries the suffix.
		removeLevel[currentLevel] += " \u2713";
		
		ArrayAdapter<String> removeAlert = new ArrayAdapter<String>(getActivity(),
		        android.R.layout.simple_list_item_1, removeLevel);

		final String[] cleanOptions = removeLevel;
		ListView lv = (ListView) getView().findViewById(R.id.list);
        lv.setAdapter(removeAlert);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// If the activity is detached, finishing or not a reader, the choice is dropped
				// and the dialog only closes.
				if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof ReaderActivity ) 
				{
					if (position != currentLevel) 
					{
						ReaderActivity readerActivity = (ReaderActivity) getActivity();
						String selectedLevel = cleanOptions[position];
						
						readerActivity.onCleanOptionSelected(position, selectedLevel);
					
						Analytics.uxEvent("Clean Level", selectedLevel);
					}
				}
				dismiss();
			}
		});
	}
	
	
	
}
