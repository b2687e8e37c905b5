package com.pf.inktera.activities.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Sections of a page as an accordion: each group is a label from the groups list, with exactly
 * one child, the view stored under that label. Opening a group closes the one open before it.
 * The lists are the caller's own and are read live, so the caller calls notifyDataSetChanged
 * after changing them.
 */
public class AccordionListAdapter extends BaseExpandableListAdapter {

	final ExpandableListView mListView;
	final List<String> mGroups;
	final Map<String, View> mChildren;

	public AccordionListAdapter(ExpandableListView listView, List<String> groups, Map<String, View> children) {
		mListView = listView;
		mGroups = groups;
		mChildren = children;

		// This takes over the list's group expand listener. A listener set on the list later
		// replaces it and ends the one-open-group rule.
		mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapses every other open group, so at most one group is open once this
				// returns.
				for (int i = 0; i < getGroupCount(); i++) {
					if (i != groupPosition && mListView.isGroupExpanded(i)) {
						mListView.collapseGroup(i);
					}
				}
			}
		});
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public String getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public View getChild(int groupPosition, int childPosition) {
		// Every label needs a view in the map. Equal labels would share one view, so labels should
		// be unique.
		return mChildren.get(getGroup(groupPosition));
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, hence no stable ids: they move with the groups when the caller
		// reorders the list.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView label = (TextView) convertView;
		if (label == null) {
			// The platform's group row leaves room for the list's expand indicator.
			label = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		label.setText(getGroup(groupPosition));
		return label;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The stored view is shown as is; a recycled view of another group is never reused.
		return getChild(groupPosition, childPosition);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are not list items to select. Their stored views handle their own touches.
		return false;
	}
}
