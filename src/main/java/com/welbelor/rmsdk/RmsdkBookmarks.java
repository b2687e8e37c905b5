/*
 * Keeps an in-memory list of one library item's bookmarks and highlights, loaded from local
 * storage at construction, and mirrors each add, update and removal to the application's sync
 * provider. The two add methods push to the provider before touching the list, so an exception
 * from the provider leaves the list unchanged. Update and remove change the list first. Callers
 * read either the live list or a sorted copy.
 */
package com.welbelor.rmsdk;

import com.welbelor.core.Application;
import com.welbelor.model.Bookmark;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.util.RestException;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RmsdkBookmarks {
	private static String TAG = Application.TAG("RMSDKBM");
	private static final boolean DEBUG = false;
	
	List<Bookmark> bookmarks = new ArrayList<Bookmark>();
	OrderItem libraryItem;
	
	/**
	 * Furthest-page marks are left out, so the list holds only marks the user placed.
	 */
	public RmsdkBookmarks(OrderItem item) {
		libraryItem = item;
		bookmarks.clear();
		for (Bookmark bm : BrunoApi.getInstance().getLocalBookmarks(libraryItem.id)) {
			if (!bm.isFurthestPage)
				bookmarks.add(bm);
		}
	}
	public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

	public void addBookmark(String bookmark, int pageNumber, String text) throws ConnectException, RestException {
		Bookmark bm = new Bookmark();
		bm.orderItemId = libraryItem.id;
		bm.setPage(pageNumber);
		bm.endPage = pageNumber;
		bm.snippet = text;
		bm.startLocation = bookmark;
		bm.endLocation = bookmark;
		bm.isDogEar = true;
		bm.isFurthestPage = false;
		Application.getSyncProvider().putBookmark(bm);
		// List.remove uses Bookmark's equals, so a mark equal to this one is replaced instead of
		// listed twice, and the new mark ends up last.
		bookmarks.remove(bm);
		bookmarks.add(bm);
	}
	
	public void addHighlight(String startBookmark, String endBookmark, String text, int pageNumber, int endPageNumber) throws ConnectException, RestException {
		Bookmark bm = new Bookmark();
		bm.orderItemId = libraryItem.id;
		bm.setPage(pageNumber);
		bm.endPage = endPageNumber;
		bm.snippet = text;
		bm.startLocation = startBookmark;
		bm.endLocation = endBookmark;
		bm.isDogEar = false;
		bm.isFurthestPage = false;
		Application.getSyncProvider().putBookmark(bm);
		bookmarks.add(bm);
	}
	
	public void updateBookmark(Bookmark updatedBookmark) throws ConnectException, RestException {
		bookmarks.remove(updatedBookmark);
		bookmarks.add(updatedBookmark);
		Application.getSyncProvider().putBookmark(updatedBookmark);
	}

	public List<Bookmark> getAllMarksSortedByPage() {
		ArrayList<Bookmark> allMarks = new ArrayList<Bookmark>();
		allMarks.addAll(bookmarks);
		// Only the copy is sorted, using Bookmark's natural ordering, so the held list keeps its
		// insertion order.
		Collections.sort(allMarks);
		
		return allMarks;
	}
	
	public void removeMark(Bookmark bookmark) throws ConnectException, RestException {
		bookmarks.remove(bookmark);
		Application.getSyncProvider().removeBookmark(bookmark);		
	}
}
