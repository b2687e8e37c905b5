/*
 * Robolectric tests, using native graphics, of the book reader on one downloaded book. They cover
 * opening and paging, the table of contents, dog-ears, highlights with notes, last-position sync,
 * reading options, links, mark sync and the word filter. downloadBook signs in, fetches the order
 * items and runs the download service by hand, and start opens the reader the way a library screen
 * would. Book state lives on the queue behind submitRMSDKOperation, so settle keeps switching
 * between that queue and the main looper, and onRmsdk reads the book on that queue. Touches are
 * built as MotionEvents sent to the reader frame.
 */
package com.pf.inktera.activities.rmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.TextRange;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLinkInfo;
import com.peldevo.dlreader.jni.RMRange;
import com.pf.bruno.R;
import com.pf.inktera.AppTestBase;
import com.pf.inktera.widgets.TipAbsView;
import com.welbelor.activemodels.LastPosition;
import com.welbelor.aws.SyncProvider;
import com.welbelor.core.BackgroundNetworkService;
import com.welbelor.core.DownloadService;
import com.welbelor.dirty.CleanDrawable;
import com.welbelor.dirty.CleanOptionsDialog;
import com.welbelor.dirty.DirtyWordsController;
import com.welbelor.model.Bookmark;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.ReaderPref;
import com.welbelor.rmsdk.RmsdkBookmarks;
import com.welbelor.rmsdk.TocDialog;
import com.welbelor.util.Utils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The reader's jobs (J37-J45) on the seed reader's book 103 (order item 9001) from the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest extends AppTestBase {
	/**
	 * The order item every test downloads. ITEM_KEY is the same id in the form LastPosition uses
	 * as its key.
	 */
	static final long ITEM = 9001;
	static final String ITEM_KEY = "order_item-9001";

	/** Signs in as the seed's reader and downloads order item 9001 through DownloadService. */
	static OrderItem downloadBook() throws Exception {
		// The order matters: signing in comes before the refresh, and the refresh fills the local
		// list that getLocalOrderItem reads.
		BrunoApi.getInstance().signin("reader@example.com", "readerpass");
		BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
		OrderItem item = BrunoApi.getInstance().getLocalOrderItem(ITEM);
		DownloadService.startDownload(RuntimeEnvironment.getApplication(), item, null, null);
		// Robolectric does not run a requested service on its own, so the download service is run
		// by hand.
		runService(DownloadService.class);
		assertTrue(waitFor(item::isDownloaded));
		background();
		return item;
	}

	/** Waits until the app's background queue has run what was posted to it so far (such as the sign-in's new sync identity). */
	static void background() {
		// A one-element array lets the lambda set the flag. The marker is queued behind whatever
		// is already posted, and the wait ends once the marker has run.
		final boolean[] done = new boolean[1];
		com.welbelor.core.Application.executeBackground(() -> done[0] = true);
		assertTrue(waitFor(() -> done[0]));
	}

	/** Runs the service the app last asked to start, as the system would. */
	static void runService(Class<? extends android.app.Service> service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		// Skips started services of other classes until one of the requested class turns up; call
		// it only after that service has been requested.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(service.getName()));
		// Creates the service from the intent the app sent and delivers one start with flags 0 and
		// start id 1.
		Robolectric.buildService(service, started).create().startCommand(0, 1);
	}

	/** Opens the reader as the library does and waits until its first page shows. */
	static ActivityController<ReaderActivity> start(OrderItem item) {
		// A plain activity stands in as the caller, so ReaderActivity.startActivity builds the
		// intent exactly as the app does. The reader is then built from that intent.
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		ReaderActivity.startActivity(library, item);
		ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class,
				shadowOf(library).getNextStartedActivity()).setup().visible();
		final ReaderActivity reader = controller.get();
		// Each poll idles the main looper for 100 ms. The reader counts as ready when nothing is
		// loading, touches are enabled and the page has a drawable.
		assertTrue(waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return reader.mLoadCount == 0 && !reader.mDisableTouchEvent && reader.getCurrentPageView().getDrawable() != null;
		}));
		return controller;
	}

	static ReaderActivity open(OrderItem item) {
		return start(item).get();
	}

	/** Lets the reader's work run: its RMSDK tasks, what they post back, and ms of the main looper's time. */
	static void settle(long ms) throws Exception {
		// Runs ms/100 + 1 rounds, so settle(300) does four. Each round waits on an empty task so
		// the book tasks queued ahead of it are taken first, then idles the looper for 100 ms to
		// run what they posted back.
		for (long t = 0; t <= ms; t += 100) {
			DLReaderApplication.submitRMSDKOperation(() -> { }).get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** A finger down at (x, y), held for holdMs, then moved to (toX, toY) and lifted there. */
	static void touch(ReaderActivity reader, float x, float y, long holdMs, float toX, float toY) throws Exception {
		View frame = reader.findViewById(R.id.reader_frame);
		// Every event of a gesture shares the down time, as Android expects. Waiting holdMs after
		// the down lets a long press fire; j40 uses 800 ms.
		long down = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		settle(holdMs);
		// A move is sent only when the end point differs, so a tap is just a down and an up.
		if (toX != x || toY != y) {
			frame.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, toX, toY, 0));
			settle(300);
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
		settle(300);
	}

	static void tap(ReaderActivity reader, float x, float y) throws Exception {
		touch(reader, x, y, 0, x, y);
	}

	static void tapRight(ReaderActivity reader) throws Exception {
		View frame = reader.findViewById(R.id.reader_frame);
		// A tap 10 px inside the right edge at mid-height lands in the right third; the left-third
		// tap in the tests uses x = 10.
		tap(reader, frame.getWidth() - 10, frame.getHeight() / 2);
	}

	static void tapMiddle(ReaderActivity reader) throws Exception {
		View frame = reader.findViewById(R.id.reader_frame);
		tap(reader, frame.getWidth() / 2, frame.getHeight() / 2);
	}

	static void click(ReaderActivity reader, int id) throws Exception {
		reader.findViewById(id).performClick();
		settle(300);
	}

	/**
	 * The book is read on its own operation queue. get() blocks until the task ends and wraps any
	 * failure in an ExecutionException.
	 */
	static <T> T onRmsdk(Callable<T> c) throws Exception {
		return DLReaderApplication.submitRMSDKOperation(c).get();
	}

	static int page(ReaderActivity reader) throws Exception {
		// Page numbers start at 0; page 0 is shown to the reader as "Page 1 of 3".
		return onRmsdk(() -> (int) reader.dlreader.currentBook.getCurrentPageNumber());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The view box of the first match of the text on the page shown, found through the book's search. */
	static RectF boxOf(ReaderActivity reader, String text) throws Exception {
		// Searches from the start to the end of the current screen. The match's locations become
		// bookmarks, and the first text box of that range is returned.
		return onRmsdk(() -> {
			RMBook book = reader.dlreader.currentBook;
			RMRange r = book.search(book.getStartOfCurrentScreen(), book.getEndOfCurrentScreen(), 0, text);
			return new TextRange(r.getStartLocation().getBookmark(), r.getEndLocation().getBookmark()).getTextBoxes(book, true).get(0);
		});
	}

	/** The view under v that shows this title: an action bar action, or a button's text. */
	static View action(View v, String title) {
		// A view matches by its content description (as action bar items have) or as a clickable
		// TextView with the same text. The search goes depth-first in child order and returns the
		// first match.
		if (v.getContentDescription() != null && title.contentEquals(v.getContentDescription())
				|| v instanceof TextView && title.contentEquals(((TextView) v).getText()) && v.isClickable()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = action(((ViewGroup) v).getChildAt(i), title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Opens the overlay's Options dialog and picks an entry. */
	static void viewOption(ReaderActivity reader, String entry) throws Exception {
		// The middle tap toggles the overlay, so it is sent only when the overlay is hidden.
		if (reader.findViewById(R.id.reader_overlay).getVisibility() != View.VISIBLE) {
			tapMiddle(reader);
		}
		action(reader.findViewById(R.id.reader_overlay), "Options").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Options", shadowOf(dialog).getTitle().toString());
		List<CharSequence> items = java.util.Arrays.asList(shadowOf(dialog).getItems());
		// The entry is picked by its label.
		shadowOf(dialog).clickOnItem(items.indexOf(entry));
		settle(300);
	}

	static boolean dogEared(ReaderActivity reader) {
		View dogEar = reader.getCurrentPageView().mDogEarView;
		return dogEar != null && dogEar.getVisibility() == View.VISIBLE;
	}

	static List<Bookmark> marks() {
		return new RmsdkBookmarks(BrunoApi.getInstance().getLocalOrderItem(ITEM)).getAllMarksSortedByPage();
	}

	/**
	 * Samples every second column of every fourth row and stops at the first pixel that is not
	 * white, which is enough to tell that some text was drawn.
	 */
	static boolean hasInk(BitmapDrawable page) {
		Bitmap b = page.getBitmap();
		for (int y = 0; y < b.getHeight(); y += 4) {
			for (int x = 0; x < b.getWidth(); x += 2) {
				if (b.getPixel(x, y) != Color.WHITE) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * J37: the book opens on its first page with its title; the right and left thirds page, the middle shows the overlay;
	 * the slider jumps and the overlay's back button returns to the page it was opened on.
	 */
	@Test
	public void j37_openAndPage() throws Exception {
		ReaderActivity reader = open(downloadBook());
		assertEquals("A Field Guide to Quiet Places", reader.getSupportActionBar().getTitle());
		assertEquals(0, page(reader));
		assertTrue(hasInk((BitmapDrawable) reader.getCurrentPageView().getDrawable()));

		tapRight(reader);
		assertEquals(1, page(reader));
		View frame = reader.findViewById(R.id.reader_frame);
		tap(reader, 10, frame.getHeight() / 2);
		assertEquals(0, page(reader));

		tapMiddle(reader);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_overlay).getVisibility());
		// Page index 0 shows as "Page 1 of 3".
		assertEquals("Page 1 of 3", text(reader, R.id.rmsdk_page_numbers));
		SeekBar slider = (SeekBar) reader.findViewById(R.id.rmsdk_slider);
		// setProgress alone moves only the bar. The jump happens in the listener's
		// onStopTrackingTouch, so the call is made by hand; progress 2 means page index 2.
		slider.setProgress(2);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		settle(300);
		assertEquals(2, page(reader));
		assertEquals("Page 3 of 3", text(reader, R.id.rmsdk_page_numbers));
		// On the last page a right tap stays on the page and shows a toast.
		tapRight(reader);
		assertEquals(2, page(reader));
		assertEquals("No more pages", ShadowToast.getTextOfLatestToast());
		// Back returns to the page the overlay was opened on (0), not the one the slider reached.
		click(reader, R.id.rmsdk_back_to_page);
		assertEquals(0, page(reader));
		assertEquals("Page 1 of 3", text(reader, R.id.rmsdk_page_numbers));
	}

	/** J38: the table of contents lists the chapters; picking one jumps there and keeps it as the last position. */
	@Test
	public void j38_tocJump() throws Exception {
		ReaderActivity reader = open(downloadBook());
		viewOption(reader, "Table of Contents");
		Fragment toc = reader.getSupportFragmentManager().findFragmentByTag(TocDialog.TAG);
		ListView list = (ListView) toc.getView().findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Home Port", list.getAdapter().getItem(2));
		// Position 2 and id 2 pick the third chapter.
		list.performItemClick(null, 2, 2);
		settle(1200);
		assertEquals(2, page(reader));
		// The saved locator must equal that chapter's bookmark. Saving happens after the jump, so
		// the test waits for it to appear.
		String chapter3 = reader.mTocIndex.getEntries().get(2).bookmark;
		assertTrue(waitFor(() -> LastPosition.find(ITEM_KEY) != null));
		assertEquals(chapter3, LastPosition.find(ITEM_KEY).getLocator());
	}

	/** J39: the marks action dog-ears the page; the marks list shows the mark and jumps to it; the action again removes it. */
	@Test
	public void j39_bookmarks() throws Exception {
		ReaderActivity reader = open(downloadBook());
		// Two right taps reach page index 2, so the mark list later shows "Page 3".
		tapRight(reader);
		tapRight(reader);
		action(reader.getWindow().getDecorView(), "Marks").performClick();
		settle(300);
		assertTrue(dogEared(reader));
		assertEquals(1, marks().size());
		assertTrue(marks().get(0).isDogEar());
		View frame = reader.findViewById(R.id.reader_frame);
		// A dog-ear belongs to one page, so the previous page shows none.
		tap(reader, 10, frame.getHeight() / 2);
		assertEquals(1, page(reader));
		assertFalse(dogEared(reader));

		viewOption(reader, "Marks and Notes");
		// The reader asks for the marks list for a result. The list activity is built from that
		// intent, and its result is handed back with receiveResult, as the system would.
		Intent show = shadowOf(reader).getNextStartedActivityForResult().intent;
		final ContentsAndMarksActivity contents = Robolectric.buildActivity(ContentsAndMarksActivity.class, show).setup().visible().get();
		final ListView list = (ListView) contents.findViewById(R.id.contents_list);
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Page 3", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("subtitle"));
		list.performItemClick(null, 0, 0);
		assertTrue(contents.isFinishing());
		shadowOf(reader).receiveResult(show, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
		// The jump reloads the page, so the test waits for loading to end before reading the page.
		assertTrue(waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return reader.mLoadCount == 0 && !reader.mDisableTouchEvent;
		}));
		assertEquals(2, page(reader));
		assertTrue(dogEared(reader));

		// The same action on a dog-eared page removes the mark, leaving no marks at all.
		action(reader.getWindow().getDecorView(), "Marks").performClick();
		settle(300);
		assertFalse(dogEared(reader));
		assertTrue(marks().isEmpty());
	}

	/**
	 * J40: a long press highlights the word and dragging widens the highlight; a tap on it offers a note, written in
	 * EditNoteActivity and kept with the mark.
	 */
	@Test
	public void j40_highlightAndNote() throws Exception {
		ReaderActivity reader = open(downloadBook());
		// An 800 ms press on the first word becomes a long press, and dragging to the second word
		// widens the highlight to the text from one to the other.
		RectF word = boxOf(reader, "morning"), to = boxOf(reader, "grey");
		touch(reader, word.centerX(), word.centerY(), 800, to.centerX(), to.centerY());
		assertEquals(1, marks().size());
		assertEquals("morning came in grey", marks().get(0).snippet);
		// A highlighted page is drawn as a LayerDrawable, and layer 1 is the highlight.
		assertTrue(reader.getCurrentPageView().getDrawable() instanceof LayerDrawable);

		// A tap on a highlighted word opens a menu whose first item adds a note.
		tap(reader, word.centerX(), word.centerY());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add note", shadowOf(menu).getItems()[0].toString());
		shadowOf(menu).clickOnItem(0);
		Intent edit = shadowOf(reader).getNextStartedActivityForResult().intent;
		final EditNoteActivity note = Robolectric.buildActivity(EditNoteActivity.class, edit).setup().visible().get();
		assertTrue(waitFor(() -> "morning came in grey".equals(text(note, R.id.edit_note_snippet))));
		((TextView) note.findViewById(R.id.edit_note_text)).setText("Grey light over the water");
		action(note.getWindow().getDecorView(), note.getString(R.string.edit_note_save)).performClick();
		assertTrue(waitFor(note::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
		// The note's result is handed back by hand. Once the mark has an annotation, its layer
		// takes the note color.
		shadowOf(reader).receiveResult(edit, Activity.RESULT_OK, shadowOf(note).getResultIntent());
		settle(300);
		assertEquals("Grey light over the water", marks().get(0).annotation);
		LayerDrawable page = (LayerDrawable) reader.getCurrentPageView().getDrawable();
		assertEquals(HighlightDrawable.NOTE_COLOR, ((HighlightDrawable) page.getDrawable(1)).mPaint.getColor());
	}

	/** J41: the remote position is offered on opening; the place the slider reaches is saved, pushed to the server and restored on reopening. */
	@Test
	public void j41_lastPosition() throws Exception {
		OrderItem item = downloadBook();
		// The controller is kept so the reader can be paused, stopped and destroyed later.
		ActivityController<ReaderActivity> controller = start(item);
		ReaderActivity reader = controller.get();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The server holds a position for this item, so opening offers it. Accepting moves the
		// reader to page index 1.
		assertEquals("You last read to 40% on another device. Go there now?", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(300);
		assertEquals(1, page(reader));

		tapMiddle(reader);
		SeekBar slider = (SeekBar) reader.findViewById(R.id.rmsdk_slider);
		slider.setProgress(2);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		settle(1200);
		assertTrue(waitFor(() -> "Page 3".equals(LastPosition.find(ITEM_KEY).getHumanProgress())));
		String place = LastPosition.find(ITEM_KEY).getLocator();
		// Ending the reader saves the position. The background queue and the network service then
		// push it, and each remoteGet failure counts as not yet pushed.
		controller.pause().stop().destroy();
		background();
		runService(BackgroundNetworkService.class);
		assertTrue(waitFor(() -> {
			try {
				return place.equals(LastPosition.remoteGet(ITEM_KEY).getLocator());
			} catch (Exception e) {
				return false;
			}
		}));
		assertEquals("Page 3", LastPosition.remoteGet(ITEM_KEY).getHumanProgress());

		// Clears earlier dialogs, so a null below means reopening offered nothing once the local
		// and remote places agree.
		ShadowAlertDialog.reset();
		ReaderActivity again = open(item);
		assertEquals(2, page(again));
		settle(300);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** J42: font size, night mode, serif/sans, justification, orientation lock and brightness from the overlay. */
	@Test
	public void j42_readingOptions() throws Exception {
		// Manual brightness mode at 128 gives the window a known starting point. One increase
		// gives 0.6 and two reductions give 0.4, so each click moves brightness by 0.1.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		ReaderActivity reader = open(downloadBook());
		tapMiddle(reader);
		double pages = onRmsdk(() -> reader.dlreader.currentBook.getPageCount());
		// Five clicks on larger font bring the scale option to 7, so the smaller click gives 6.
		// Larger text needs more pages.
		for (int i = 0; i < 5; i++) {
			click(reader, R.id.rmsdk_larger_font);
		}
		assertEquals(7, PreferenceManager.getInstance().getInt(ReaderPref.SCALE_OPTION, -1));
		assertTrue(onRmsdk(() -> reader.dlreader.currentBook.getPageCount()) > pages);
		click(reader, R.id.rmsdk_smaller_font);
		assertEquals(6, PreferenceManager.getInstance().getInt(ReaderPref.SCALE_OPTION, -1));

		// Night mode adds a color filter to the page and makes the frame black; a second click
		// removes the filter.
		click(reader, R.id.rmsdk_day_night_mode);
		assertTrue(reader.findViewById(R.id.rmsdk_day_night_mode).isSelected());
		assertNotNull(reader.getCurrentPageView().mImageView.getColorFilter());
		assertEquals(Color.BLACK, ((ColorDrawable) reader.findViewById(R.id.reader_frame).getBackground()).getColor());
		click(reader, R.id.rmsdk_day_night_mode);
		assertNull(reader.getCurrentPageView().mImageView.getColorFilter());

		click(reader, R.id.rmsdk_serif_san_serif);
		click(reader, R.id.rmsdk_justify);
		assertTrue(reader.findViewById(R.id.rmsdk_serif_san_serif).isSelected());
		assertTrue(reader.findViewById(R.id.rmsdk_justify).isSelected());
		// With serif and justify both selected, the options helper reports the TV media type.
		assertEquals(RMBook.CSSMediaType.TV, reader.mOptionsHelper.getCssMediaType());

		// The lock toggles between portrait and unspecified orientation.
		click(reader, R.id.rmsdk_lock_orientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
		click(reader, R.id.rmsdk_lock_orientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, reader.getRequestedOrientation());

		click(reader, R.id.rmsdk_increase_brightness);
		assertEquals(0.6f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		click(reader, R.id.rmsdk_reduce_brightness);
		click(reader, R.id.rmsdk_reduce_brightness);
		assertEquals(0.4f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	/** J43: a tap on a link inside the book slides forward to its target; a link out of the book is viewed. */
	@Test
	public void j43_links() throws Exception {
		ReaderActivity reader = open(downloadBook());
		// The first link on the first page leads inside the book.
		RectF next = reader.mTouchHelper.mLinks[0].getRects()[0];
		assertEquals(RMLinkInfo.RMLinkInfoTypes.INTERNAL, reader.mTouchHelper.mLinks[0].getType());
		// The flipper cycles through three page views, so a forward slide shows child (child + 1)
		// % 3.
		int child = ((ViewFlipper) reader.findViewById(R.id.page_flipper)).getDisplayedChild();
		tap(reader, next.centerX(), next.centerY());
		settle(1000);
		assertEquals(1, page(reader));
		assertEquals((child + 1) % 3, ((ViewFlipper) reader.findViewById(R.id.page_flipper)).getDisplayedChild());

		tapRight(reader);
		// On page index 1 the first link points out of the book; tapping it starts an ACTION_VIEW
		// intent for its address.
		RMLinkInfo out = reader.mTouchHelper.mLinks[0];
		assertEquals(RMLinkInfo.RMLinkInfoTypes.URI, out.getType());
		tap(reader, out.getRects()[0].centerX(), out.getRects()[0].centerY());
		Intent view = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:8080/titles/103", view.getDataString());
	}

	/** J44: the server's marks come in through the bookmark migration; marks made in the reader are synchronized when it pauses. */
	@Test
	public void j44_bookmarkSync() throws Exception {
		OrderItem item = downloadBook();
		// The migration is run from a plain activity, and background() waits for it. Its metadata
		// key then holds a timestamp, and the one server mark is stored locally.
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		com.welbelor.core.Application.migrateBookmarksIfNeeded(library);
		background();
		Dataset meta = com.welbelor.core.Application.getSyncProvider().getMetaDataset();
		assertNotNull(meta.get(SyncProvider.MetaKeys.bm_migrated_ts_1_to_2.toString()));
		assertEquals(1, marks().size());
		assertEquals("The morning came in grey", marks().get(0).snippet);

		ActivityController<ReaderActivity> controller = start(item);
		ReaderActivity reader = controller.get();
		// The migrated mark is on the first page, so the reader opens on a dog-eared page.
		assertTrue(dogEared(reader));
		tapRight(reader);
		action(reader.getWindow().getDecorView(), "Marks").performClick();
		settle(300);
		// Dog-earing the next page makes two marks. The marks dataset stays modified until pausing
		// the reader syncs it, and then it holds both.
		assertEquals(2, marks().size());
		final Dataset marks = com.welbelor.core.Application.getSyncProvider().getDataset("marks01");
		assertTrue(SyncProvider.isModified(marks));
		controller.pause();
		assertTrue(waitFor(() -> !SyncProvider.isModified(marks)));
		assertEquals(2, marks.getAll().size());
	}

	/** J45: the clean-reader filter marks a listed phrase on the page, a tap shows its replacement, and "No filtering" turns it off. */
	@Test
	public void j45_cleanReader() throws Exception {
		ReaderActivity reader = open(downloadBook());
		// what loadBook does for brands whose theme gives a word list
		reader.mDirtyController = new DirtyWordsController();
		tapRight(reader);
		// The right tap redraws with the filter, so the new page's drawable is a CleanDrawable.
		assertTrue(reader.getCurrentPageView().getDrawable() instanceof CleanDrawable);
		RectF phrase = boxOf(reader, "Oh my god");
		tap(reader, phrase.centerX(), phrase.centerY());
		TipAbsView tip = null;
		// The tip is one of the page view's children; the last TipAbsView found is kept.
		for (int i = 0; i < reader.getCurrentPageView().getChildCount(); i++) {
			if (reader.getCurrentPageView().getChildAt(i) instanceof TipAbsView) {
				tip = (TipAbsView) reader.getCurrentPageView().getChildAt(i);
			}
		}
		assertNotNull(tip);
		assertTrue(texts(tip).contains("oh my goodness"));

		// the clean-mode button's action, wired for those brands
		reader.mDirtyController.presentCleanOptions(reader);
		settle(300);
		Fragment clean = reader.getSupportFragmentManager().findFragmentByTag(CleanOptionsDialog.TAG);
		ListView levels = (ListView) clean.getView().findViewById(R.id.list);
		assertEquals("Strong and mild words \u2713", levels.getAdapter().getItem(2));
		levels.performItemClick(null, 0, 0);
		settle(300);
		assertFalse(reader.getCurrentPageView().getDrawable() instanceof CleanDrawable);
		assertEquals(0, PreferenceManager.getInstance().getInt(ReaderPref.CLEAN_LEVEL, -1));
	}
}
