/*
 * Shows one list built from the open book, either its marks and notes or its table of contents,
 * chosen by the SHOW extra. The rows are filled off the main thread by a Spinner task; the adapter
 * is attached only in onSuccess, once the rows are complete. Each row's title and subtitle go into
 * mRows, and its location goes into mLocations at the same index. A tap looks up that index and
 * sends the location back as the result Intent's action.
 */
package com.pf.inktera.activities.rmsdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.peldevo.dlreader.jni.RMBook;
import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.model.Bookmark;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.rmsdk.RmsdkBookmarks;
import com.welbelor.rmsdk.TocIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the open book's marks and notes (SHOW "marks") or its contents (SHOW "overview"). A
 * pick returns RESULT_OK with the location as the result Intent's action.
 */
public class ContentsAndMarksActivity extends BaseActivity {

	public static final String EXTRA_SHOW = "SHOW";
	public static final String EXTRA_LIBRARY_ITEM_ID = "LIBRARY_ITEM_ID";
	public static final String SHOW_MARKS = "marks";
	public static final String SHOW_OVERVIEW = "overview";

	private static final String ROW_TITLE = "title";
	private static final String ROW_SUBTITLE = "subtitle";

	boolean mShowMarks;
	Long mLibraryItemId;
	ListView mListView;
	/**
	 * mRows and mLocations are parallel lists that only addRow fills, so list position N matches
	 * mLocations entry N.
	 */
	final List<Map<String, String>> mRows = new ArrayList<Map<String, String>>();
	final List<String> mLocations = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mShowMarks = SHOW_MARKS.equals(getIntent().getStringExtra(EXTRA_SHOW));
		// If the extra is missing, the -1 default is boxed and later passed as the item id to
		// getLocalOrderItem.
		mLibraryItemId = getIntent().getLongExtra(EXTRA_LIBRARY_ITEM_ID, -1);

		setContentView(R.layout.rmsdk_contents_and_marks);

		mListView = (ListView) findViewById(R.id.contents_list);
		TextView emptyText = (TextView) findViewById(R.id.contents_empty);
		emptyText.setText(mShowMarks ? R.string.contents_no_marks : R.string.contents_no_toc);
		mListView.setEmptyView(emptyText);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The location string becomes the Intent's action, so the caller reads the pick
				// with getAction().
				setResult(RESULT_OK, new Intent(mLocations.get(position)));
				finish();
			}
		});

		new Spinner<Void, Void>(this) {
			@Override
			protected Void run(Void... params) throws Exception {
				if (mShowMarks) {
					loadMarks();
				} else {
					loadContents();
				}
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
				// Both lists are complete here, so the adapter sees every row and positions line
				// up with mLocations.
				mListView.setAdapter(new SimpleAdapter(ContentsAndMarksActivity.this, mRows,
						android.R.layout.simple_list_item_2, new String[] { ROW_TITLE, ROW_SUBTITLE },
						new int[] { android.R.id.text1, android.R.id.text2 }));
			}
		}.execute();
	}

	@Override
	protected String getActionBarTitle() {
		return getString(mShowMarks ? R.string.marks_and_notes : R.string.table_of_contents);
	}

	private void addRow(String title, String subtitle, String location) {
		Map<String, String> row = new HashMap<String, String>();
		row.put(ROW_TITLE, title);
		row.put(ROW_SUBTITLE, subtitle);
		mRows.add(row);
		mLocations.add(location);
	}

	/**
	 * Bookmarks and highlights in page order; a note shows after the page number.
	 */
	void loadMarks() {
		OrderItem item = BrunoApi.getInstance().getLocalOrderItem(mLibraryItemId);
		if (item != null) {
			for (Bookmark bm : new RmsdkBookmarks(item).getAllMarksSortedByPage()) {
				// With a page, the page label and a note give "page: note"; with no page, the
				// label is "", so a note shows as ": note".
				String page = bm.getPage() != null ? getString(R.string.contents_page_x, bm.getHumanPage()) : "";
				String subtitle = bm.annotation != null && bm.annotation.length() > 0 ? page + ": " + bm.annotation : page;
				addRow(bm.snippet, subtitle, bm.startLocation);
			}
		}
	}

	/**
	 * The contents come from the book the reader has open, read on the RMSDK thread.
	 */
	void loadContents() {
		final RMBook book = Application.getCurrentBook();
		if (book != null) {
			// The one-element array lets the Runnable hand the index back to this thread.
			final TocIndex[] index = new TocIndex[1];
			Application.executeRMSDKOperation(new Runnable() {
				public void run() {
					index[0] = new TocIndex(book.getRootOfToc());
				}
			});
			// If executeRMSDKOperation returns before the Runnable has set index[0], no rows are
			// added.
			if (index[0] != null) {
				for (TocIndex.Entry entry : index[0].getEntries()) {
					// Contents rows have no subtitle; the entry's bookmark serves as the location
					// returned on a tap.
					addRow(entry.title, null, entry.bookmark);
				}
			}
		}
	}
}
