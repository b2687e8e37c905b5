/*
 * Flattens a table-of-contents root and its immediate children into a list of entries, each
 * holding a title, a bookmark string and a page position resolved against the reader's current
 * book. getChapterName maps a bookmark to the last entry whose position does not exceed the
 * bookmark's own. It returns "-" when no book is open, the list is empty or the lookup throws.
 */
package com.welbelor.rmsdk;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMTocItem;
import com.nullwire.trace.ExceptionHandler;
import com.welbelor.core.Application;

import java.util.ArrayList;
import java.util.List;

public class TocIndex {
	private static final boolean DEBUG = false;
	public static final String TAG = Application.TAG("TocIndex");

	public class Entry {
		public String title;
		public String bookmark;
		public int page;
		public double position;
		
		public Entry(RMTocItem toc) {
			bookmark = toc.getLocation();
			title = toc.getTitle();
			
			// With no open book, or if the lookup throws, position stays 0.0.
			RMBook book = Application.getDLReader().currentBook;
			if (book != null) {
				try {															
					RMLocation loc = book.getLocationFromBookmark(bookmark);
					position = loc.getPagePosition();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	List<Entry> entries = new ArrayList<Entry>();
	Entry currentEntry = null;
	
	public TocIndex(RMTocItem toc) {
		if (toc != null) {
			if (toc.getLocation() != null) {
				entries.add(new Entry(toc));
			}
	
			appendChildren(toc);
		}
	}
	
	void appendChildren(RMTocItem child) {
		if (child != null) {
			// Only one level below the root is read; grandchildren are not added.
			for (int i = 0;i < child.getChildCount();i++) {
				RMTocItem childToc = child.getChild(i);
				if (childToc.getLocation() != null) {
					entries.add(new Entry(childToc));					
				}
			}
		}
	}

	
	public String getCurrentChapterName() {
		RMBook book = Application.getDLReader().currentBook;
		return book != null ? getChapterName(book.getEndOfCurrentScreen()) : "-";
	}
	
	/*
	 * getChapterName - given a bookmark, return the chapter this locations belongs to. If
	 * we aren't in a chapter return "-"
	 */
	public String getChapterName(String bookmark) {
		RMBook book = Application.getDLReader().currentBook;
		if (book != null) {
			try {															
				// Starting from the first entry means a position before every entry still yields
				// the first title.
				currentEntry = entries.isEmpty() ? null : entries.get(0);
				RMLocation rmLocation = book.getLocationFromBookmark(bookmark);								
				double currentPosition = rmLocation.getPagePosition();
				// The early break assumes entries ascend by position; for positions 0.0, 0.3 and
				// 0.7 and a current 0.5, the loop keeps 0.3 and stops at 0.7.
				for (Entry entry : entries) {										
					if (entry.position > currentPosition)
						break;
					currentEntry = entry;
				} 
				
				if (currentEntry != null) {
					return currentEntry.title;
				}
			} catch (Exception e) {
				ExceptionHandler.postTrace(e);
			}
		}
		
		return "-";
	}
	
	public int getEntryCount() {
		return this.entries.size();
	}
	
	public List<Entry> getEntries() {
		return entries;
	}

}
