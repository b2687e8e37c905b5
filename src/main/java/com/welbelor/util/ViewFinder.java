/*
 * Collects descendant views a Selector accepts, depth-first, so each match comes before matches
 * inside it. The root itself is not tested, and a null root yields an empty list.
 */
package com.welbelor.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewFinder {

	public interface Selector {
		public boolean select(View v);
	}

	public static List<View> find(ViewGroup p, Selector selector) {
		List<View> views = new ArrayList<View>();
		if (p == null) {
			return views;
		}
		for(int i=0;i<p.getChildCount();i++) {
			View child = p.getChildAt(i);
			if (selector.select(child)) {
				views.add(child);
			}
			if (child instanceof ViewGroup) {
				views.addAll(find((ViewGroup) child, selector));
			}
		}
		return views;
	}
}
