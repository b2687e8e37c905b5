/*
 * Adapter base that keeps items in a shown list and a hidden list and exposes only the shown one
 * for count, items and views. It starts with every passed item hidden until showAll or a filter
 * moves them. Filtering pools both lists, splits them with the subclass's filterByRow, sorts the
 * matches and swaps both lists in on publish. The subclass is told when results vanish or return.
 */
package com.pf.inktera.activities.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.welbelor.core.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SimpleFilteredAdapter<T extends Comparable<T>>  extends ArrayAdapter<T> implements Filterable {
	private static final String TAG = Application.TAG("SimpleFilteredAdapter");
	protected Context mContext;
	protected List<T> mShown, mHidden;
	protected LayoutInflater mInflater;
	protected Filter filter;
	/**
	 * Tracks whether matches are currently announced, so noResultsCallback fires once on the first
	 * empty result and resultsCallback fires once matches come back; a filter going from three
	 * matches to none to two calls noResults then results.
	 */
	protected boolean resultsShown = true;
    public static final boolean DEBUG = false;
	
	public SimpleFilteredAdapter(final Context context, final List<T> objects) {
		super(context, 0, objects);
		mHidden = objects;
		mShown = new ArrayList<T>();
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewFromObject(mShown.get(position), convertView);
	}

	@Override
	public T getItem(int position) {
		return mShown.get(position);
	}
	
	protected abstract View getViewFromObject(final T obj, final View convertView);
	protected abstract boolean filterByRow(final CharSequence constraint, final T item);
	protected abstract void noResultsCallback();
	protected abstract void resultsCallback();
	
	/**
	 * Carries both the matches and the non-matches through FilterResults.values so publishResults
	 * can swap both lists at once.
	 */
	private class Wrapper {
		List<T> toShow, toHide;
	}

    @Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence prefix, FilterResults results) {
					mShown = ((Wrapper) results.values).toShow;
					mHidden = ((Wrapper) results.values).toHide;
					if (resultsShown && results.count == 0 && prefix != null && prefix.length() > 0) {
						resultsShown = false;
						noResultsCallback();
					}
					else if (prefix == null || prefix.length() == 0 || (!resultsShown && results.count > 0)) {
						// An empty or cleared constraint always reports results, even though that
						// branch shows nothing.
						resultsShown = true;
						resultsCallback();
					}
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					Wrapper wrapper = new Wrapper();
					wrapper.toHide = new ArrayList<T>();
					wrapper.toShow = new ArrayList<T>();
					if (constraint != null && constraint.toString().length() > 0) {
						// Both current lists are scanned, so narrowing or widening the text
						// re-tests every item regardless of the previous filter.
						for (int i = 0; i < mShown.size(); i++) {
							T t = mShown.get(i);
							if (filterByRow(constraint, t)) {
								wrapper.toShow.add(t);
							} else {
								wrapper.toHide.add(t);
							}
						}
						
						for(int i = 0; i < mHidden.size(); i ++){
							
							T t = mHidden.get(i);
							if(filterByRow(constraint, t)){
								wrapper.toShow.add(t);
							}else{
								wrapper.toHide.add(t);
							}
						}						
						results.values = wrapper;
						results.count = wrapper.toShow.size();
					}
					else {
						synchronized(mShown){
						  wrapper.toShow = new ArrayList<T>();
						  // With no constraint every item moves into the hidden list, which is
						  // changed in place, and the shown list comes back empty with a count of
						  // zero.
						  mHidden.addAll(mShown); 
						  wrapper.toHide = mHidden;
						  results.values = wrapper;
						  results.count = wrapper.toShow.size();
						}
					}
					// Only the matches are sorted, by the items' natural order; the hidden list
					// keeps its accumulated order.
					Collections.sort(((Wrapper)results.values).toShow);
					return results;
				}
			};
		}
		return filter;
	}
	
	public void showAll() {
		mShown = mHidden;
		mHidden = new ArrayList<T>();
		notifyDataSetChanged();
	}
	
	/*
	 * Returns size of displayed list. This is important because when filtering,
	 * the number of displayed items is not the size of the backing list any more.
	 */
	@Override
	public int getCount() {
		return mShown.size();
	}

}
