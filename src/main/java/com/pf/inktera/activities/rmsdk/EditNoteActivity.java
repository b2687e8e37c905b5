/*
 * Edits the note on one mark of a library item, found by its sync UUID. onCreate reads the item's
 * marks in a Spinner task and keeps the matching Bookmark and the RmsdkBookmarks that loaded it. A
 * save writes the trimmed note through that same RmsdkBookmarks object. If the mark cannot be
 * found, the screen closes with RESULT_CANCELED.
 */
package com.pf.inktera.activities.rmsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.model.Bookmark;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.rmsdk.RmsdkBookmarks;

import java.util.Date;

/**
 * Edits the note (annotation) of one of the book's marks. Returns RESULT_OK once the mark is
 * saved, RESULT_CANCELED when left unchanged; the reader redraws the page either way.
 */
public class EditNoteActivity extends BaseActivity {

	public static final String EXTRA_LIBRARY_ITEM_ID = "LIBRARY_ITEM_ID";
	/**
	 * Between activities the mark is passed by its sync UUID, not by the object itself.
	 */
	public static final String EXTRA_SYNC_UUID = "SYNC_UUID";

	RmsdkBookmarks mMarks;
	Bookmark mBookmark;
	TextView mSnippetText;
	EditText mNoteEditText;

	/**
	 * Opens the editor for a mark that has been saved through RmsdkBookmarks, for the reader's
	 * NOTE_EDIT_CODE result.
	 */
	public static void startActivityForResult(Activity activity, Bookmark bookmark) {
		Intent intent = new Intent(activity, EditNoteActivity.class);
		intent.putExtra(EXTRA_LIBRARY_ITEM_ID, bookmark.orderItemId);
		// ensureSyncUuid supplies the UUID that onCreate later compares each loaded mark against.
		intent.putExtra(EXTRA_SYNC_UUID, bookmark.ensureSyncUuid());
		activity.startActivityForResult(intent, ReaderActivity.NOTE_EDIT_CODE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rmsdk_edit_note);

		mSnippetText = (TextView) findViewById(R.id.edit_note_snippet);
		mNoteEditText = (EditText) findViewById(R.id.edit_note_text);

		final Long libraryItemId = getIntent().getLongExtra(EXTRA_LIBRARY_ITEM_ID, -1);
		final String syncUuid = getIntent().getStringExtra(EXTRA_SYNC_UUID);

		new Spinner<Void, Bookmark>(this) {
			@Override
			protected Bookmark run(Void... params) throws Exception {
				OrderItem item = BrunoApi.getInstance().getLocalOrderItem(libraryItemId);
				if (item != null) {
					// Kept in a field so that onBtnSaveClick saves through the object the mark
					// came from.
					mMarks = new RmsdkBookmarks(item);
					for (Bookmark bm : mMarks.getBookmarks()) {
						// The first mark with an equal UUID wins; a null syncUuid never matches,
						// so the task returns null.
						if (bm.ensureSyncUuid().equals(syncUuid)) {
							return bm;
						}
					}
				}
				return null;
			}

			@Override
			protected void onSuccess(Bookmark bookmark) {
				if (bookmark == null) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					mBookmark = bookmark;
					mSnippetText.setText(bookmark.snippet);
					mNoteEditText.setText(bookmark.annotation);
				}
			}
		}.execute();
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.edit_note_title);
	}

	public void onBtnSaveClick(View v) {
		// mBookmark stays null until loading succeeds, so a tap on Save before then does nothing.
		if (mBookmark == null || !isSingleClick()) {
			return;
		}
		String note = mNoteEditText.getText().toString().trim();
		// Blank text counts as no note: for example, "  " trims to "" and is stored as null.
		mBookmark.annotation = note.length() > 0 ? note : null;
		mBookmark.updatedAt = new Date();

		new Spinner<Void, Void>(this, getString(R.string.spinner_saving)) {
			@Override
			protected Void run(Void... params) throws Exception {
				mMarks.updateBookmark(mBookmark);
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
				// RESULT_OK is set only after updateBookmark returns without throwing.
				setResult(RESULT_OK);
				finish();
			}
		}.execute();
	}

	public void onBtnCancelClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
