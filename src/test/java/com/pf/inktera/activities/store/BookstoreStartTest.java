/*
 * Launches the store with a launcher intent and checks its first screen: it waits for the featured
 * text and a five-entry Gallery to appear, then checks the tab and category labels and the
 * gallery's first title.
 */
package com.pf.inktera.activities.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;

import com.pf.inktera.AppTestBase;
import com.welbelor.model.Title;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BookstoreStartTest extends AppTestBase {
	/** J1: the launcher shows the Store tab with the featured gallery and the root's categories. */
	@Test
	public void j1_start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final View root = Robolectric.buildActivity(BookstoreActivity.class, launch).setup().visible().get().getWindow().getDecorView();
		// Gallery is looked up twice, and the null check stops getCount from running before the
		// gallery exists.
		assertTrue(waitFor(() -> texts(root).contains("Harbor Tales") && find(root, Gallery.class) != null && find(root, Gallery.class).getCount() == 5));
		assertTrue(texts(root).containsAll(java.util.Arrays.asList("Store", "Fiction", "Nonfiction")));
		assertEquals("The Clockmaker's Bargain", ((Title) find(root, Gallery.class).getItemAtPosition(0)).name);
	}
}
