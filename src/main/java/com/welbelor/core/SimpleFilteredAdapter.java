/*
 * Backs a filterable list with two lists, and only the shown list is seen by getView, getItem and
 * getCount. Every item starts hidden; showAll brings the hidden items into view, and the filter
 * rebuilds both lists from a query. Subclasses supply the row views, the per-row match test and
 * the callbacks that fire when results appear or vanish.
 */
package com.welbelor.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Filtered adapter of the required types.
 * 
 * Items matching the filter are shown, the rest are kept hidden.
 */
public abstract class SimpleFilteredAdapter<T extends Comparable<T>> extends ArrayAdapter<T> implements Filterable {

	protected LayoutInflater mInflater;
	protected Context mContext;
	protected Filter filter;

	protected List<T> mShown;
	protected List<T> mHidden;

	/**
	 * Whether the last published state had results, so each callback fires once per change instead
	 * of on every publish.
	 */
	protected boolean resultsShown = true;

	private static final String TAG = Application.TAG("SimpleFilteredAdapter");
	private static final boolean DEBUG = false;

	public SimpleFilteredAdapter(Context context, List<T> objects) {
		super(context, 0, objects);

		mHidden = objects;
		mShown = new ArrayList<T>();
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return this.getViewFromObject(mShown.get(position), convertView);
	}

	@Override
	public T getItem(int position) {
		return mShown.get(position);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					mShown = ((Wrapper) results.values).toShow;
					mHidden = ((Wrapper) results.values).toHide;

					// Example: while results are shown, a query matching nothing calls
					// noResultsCallback once, and further fruitless queries do not repeat it until
					// a query matches again or the text is cleared.
					if (resultsShown && results.count == 0 && constraint != null && constraint.length() > 0) {
						resultsShown = false;
						noResultsCallback();
					} else if (constraint == null || constraint.length() == 0 || (!resultsShown && results.count > 0)) {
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

					// A non-empty query tests every item from both lists, so narrowing and
					// widening queries both work from the full set.
					if (constraint != null && constraint.toString().length() > 0) {
						for (int i = 0; i < mShown.size(); ++i) {
							T candidate = mShown.get(i);

							if (filterByRow(constraint, candidate)) {
								wrapper.toShow.add(candidate);
							} else {
								wrapper.toHide.add(candidate);
							}
						}

						for (int i = 0; i < mHidden.size(); ++i) {
							T candidate = mHidden.get(i);

							if (filterByRow(constraint, candidate)) {
								wrapper.toShow.add(candidate);
							} else {
								wrapper.toHide.add(candidate);
							}
						}

						results.values = wrapper;
						results.count = wrapper.toShow.size();
					} else {
						// An empty query hides everything: the shown items are appended in place
						// to the existing hidden list, which becomes the new hidden list, and
						// nothing is shown.
						synchronized (mShown) {
							wrapper.toShow = new ArrayList<T>();

							mHidden.addAll(mShown);

							wrapper.toHide = mHidden;
							results.values = wrapper;
							results.count = wrapper.toShow.size();
						}
					}

					// Shown items are sorted by their natural order, which is why T must be
					// Comparable.
					Collections.sort(((Wrapper) results.values).toShow);

					return results;
				}
			};
		}

		return filter;
	}

	public void showAll() {
		// The hidden list becomes the shown one, and a new empty hidden list is started.
		mShown = mHidden;
		mHidden = new ArrayList<T>();

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mShown.size();
	}

	protected abstract View getViewFromObject(T object, View convertView);

	protected abstract boolean filterByRow(CharSequence constraint, T candidate);

	protected abstract void resultsCallback();

	protected abstract void noResultsCallback();

	private class Wrapper {
		List<T> toShow;
		List<T> toHide;
	}

}
