/*
 * Runs the reading screen for a library item, either a reflowable book or a PDF. It works out
 * which item and file to open, loads it into the shared RMBook held by DLReaderApplication on the
 * book-operation thread (Application.submitRMSDKOperation), and renders the current location into
 * a new bitmap. That bitmap is shown in one PageView child of a ViewFlipper. Touches go to
 * ZoomController and then to a GestureDetector, whose fling and tap callbacks turn pages, follow
 * links or toggle an overlay holding the page slider and the brightness and font controls.
 * Book-thread results reach the views through mHandler posts, and the fields mLoadCount,
 * mLoadingPage, mDisableTouchEvent and mIsRedrawing block input while that work is pending. The
 * reading position is saved after a delay through LastPositionController; bookmark datasets are
 * pulled once after a load and pushed in onPause.
 */
package com.pf.inktera.activities.rmsdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.RMBookAdapter;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLinkInfo;
import com.peldevo.dlreader.jni.RMSurface;
import com.nullwire.trace.ExceptionHandler;
import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.activemodels.LastPosition;
import com.welbelor.aws.DataSuperset;
import com.welbelor.aws.RemoteWinsCallback;
import com.welbelor.aws.SyncProvider;
import com.welbelor.core.Application;
import com.welbelor.dirty.DirtyWordsController;
import com.welbelor.model.Account;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.rmsdk.JoinAccountDialog;
import com.welbelor.rmsdk.MultiActAccountDialog;
import com.welbelor.rmsdk.TocDialog;
import com.welbelor.rmsdk.TocIndex;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.SafeFileOutputStream;
import com.welbelor.util.Theme;
import com.welbelor.util.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own gesture listener, as the LastPositionController delegate that receives remote
 * positions, and as the ZoomController listener that gets pinch callbacks.
 */
public class ReaderActivity extends BaseActivity implements GestureDetector.OnGestureListener,
		LastPositionController.DelegateListener, ZoomController.ZoomListener {

	/**
	 * Frame layout that reloads the book whenever it changes size, which covers both the first
	 * layout and rotation.
	 */
	public static class RmsdkFrameLayout extends FrameLayout {

		public RmsdkFrameLayout(Context context) {
			super(context);
		}

		public RmsdkFrameLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Only reacts when hosted directly by ReaderActivity; in any other context the size
			// change is just passed to FrameLayout.
			if (getContext() instanceof ReaderActivity) {
				ReaderActivity rmsdkReaderActivity = (ReaderActivity) getContext();
				// A finishing activity is skipped so that no book load is started while it is
				// being torn down; the width handed to loadBook is two pixels less than the new
				// width.
				if (!rmsdkReaderActivity.isFinishing()) {
					// Reader is already active, this layout has changed size or
					// device rotated
					rmsdkReaderActivity.loadBook(w - 2, h);
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------------

	private static final String TAG = Application
			.TAG("ReaderActivity");

	private static final boolean DEBUG = false;

	/**
	 * Used as a debounce delay for saving the reading position, not for prefetching:
	 * saveCurrentPlace restarts this one-second timer on every page change.
	 */
	private static final int PREFETCH_DELAY_MS = 1000;

	public static final String JUMP_TO_EXTRA = "jumpToExtra";
	public static final String EXTRA_BOOK_PATH = "bookPath";
	public static final String EXTRA_LIBRARY_ITEM_ID = "libraryItemId";

	/**
	 * PDFs are always rendered at this fixed width, with a height of 1.5 times the width (1280 x
	 * 1920), and then scaled onto the screen with mNavMatrix.
	 */
	private static final int MAX_PDF_RESOLUTION = 1280;

	/**
	 * Only the library item id is put in the intent; onCreate turns it back into a Long, and
	 * initLibraryItem resolves the item and its file path when the book loads.
	 */
	public static void startActivity(Context context, OrderItem libraryItem) {
		Intent intent = new Intent(context, ReaderActivity.class);
		intent.putExtra(EXTRA_LIBRARY_ITEM_ID, libraryItem.id);
		context.startActivity(intent);
		Analytics.reading(libraryItem);
	}

	BookmarkController mBookmarkController;

	DisplayMetrics metrics;

	private boolean useAdobeStyling = false;

	private boolean useFlipAnimation = true;

	/**
	 * -1 means no value has been taken from the system setting yet; after the first change it
	 * holds a percentage kept between 10 and 100 by changeBrightness.
	 */
	private int brightness = -1;

	private GestureDetector detector;

	private ViewFlipper pageFlipper;

	private ViewSwitcher bookToggle;

	private TextView loadingText;

	private ViewGroup readerLayout;

	private LinearLayout readerOverlay;

	private SeekBar pageSlider;

	private TextView pageNumbers;

	private ImageButton backToPageButton, increaseBrightness, decreaseBrightness,
			increaseFontSize, decreaseFontSize, fontType, dayNightMode,
			justification, lockOrientation;

	/**
	 * Copy of currentBookmark taken each time the overlay opens, so the back-to-page button can
	 * return there after the slider has moved the book.
	 */
	private String savedPage;

	String jumpToExtra;

	DirtyWordsController mDirtyController;

	String bookPath;

	Handler mHandler = new Handler();

	DLReaderApplication dlreader;

	private RMBookAdapter mBookAdapter;

	ZoomController mZoomController = new ZoomController();

	/**
	 * Null when the intent carried no item id, because the -1 default is replaced with null in
	 * onCreate.
	 */
	Long libraryItemId;

	/**
	 * Size of the bitmap each page is rendered into: screen size for reflowable books, fixed 1280
	 * x 1920 for PDFs.
	 */
	int mImageWidth;

	int mImageHeight;

	/**
	 * Read from the saved state bundle in onRestoreInstanceState.
	 */
	int mOldWidth;

	int mOldHeight;

	MenuItem mMarkMenu;

	/**
	 * Location string of the page on screen; it is updated after each move, jump or slider stop,
	 * and loadBook reopens the book at it.
	 */
	private String currentBookmark;

	// Last position sync
	private OrderItem libraryItem;
	private LastPositionController mLastPositionController;

	// for managing the mux between swipe and pan operations
	float[] mLastValidImageMatrix;

	/**
	 * Edge result of the last clipPan call; for PDFs, onFling only turns the page when this is not
	 * PAN_STOP_NONE.
	 */
	int mPanStop;

	private static final int PAN_STOP_NONE = 0;
	private static final int PAN_STOP_LEFT = 1;
	private static final int PAN_STOP_RIGHT = 2;
	private static final int PAN_STOP_TOP = 3;
	private static final int PAN_STOP_BOTTOM = 4;

	/**
	 * Set by loadBook from the size passed by the layout; page-turn tap zones, pan clipping and
	 * the fit-width scale all use it.
	 */
	int mScreenWidth;

	int mScreenHeight;

	double mXOffset;

	double mYOffset;

	float mScale;

	final static int NOTE_EDIT_CODE = 2;

	final static int CONTENTS_REQ_CODE = 1;

	final static int SEARCH_CODE = 3;

	private static final int DISABLE_TOUCH_DELAY = 500;

	/**
	 * Pixels kept free around a PDF page when clipZoom works out the smallest allowed scale.
	 */
	final static int CLIP_ZOOM_PADDING = 24;

	TocIndex mTocIndex;

	// for managing the mux between double taps and long touches on pages
	// that can get really slow
	final Runnable enableFlingRunnable = new Runnable() {
		// Posted by disableFling to let flings and single taps through again once the delay has
		// passed.
		public void run() {
			mDisableTouchEvent = false;
		}
	};

	/**
	 * While true, onFling and onSingleTapUp consume the event without acting; loadBook and
	 * closeBook set it, and hideLoading's fade-out clears it.
	 */
	boolean mDisableTouchEvent = false;

	/**
	 * Number of book loads still pending; loadBook increments it and decrements it on failure or
	 * once the main-thread update runs, and menus, keys, option buttons and touches are ignored
	 * while it is above zero.
	 */
	int mLoadCount = 0;

	OptionsHelper mOptionsHelper = new OptionsHelper();

	private static final int BOOKMARK_WAIT_SAVE_THRESHOLD_MS = 1000;

	/**
	 * Set only when a remote bookmark sync succeeds, so a failed pull is tried again on the next
	 * load.
	 */
	boolean mPulledBookmarksFromRemote = false;

	TouchHelper mTouchHelper = new TouchHelper();

	JoinAccountDialog mJoinAccountDialog;

	/**
	 * Shown after a delay (100 or 200 ms) so fast page renders never flash the indicator;
	 * hidePagerLoader removes the pending post.
	 */
	Runnable mShowPageLoadingRunnable = new Runnable() {
		public void run() {
			findViewById(R.id.page_loading).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Guards moveBy so that only one page turn is in flight at a time; hidePagerLoader clears it.
	 */
	boolean mLoadingPage = false;

	// convention for all of our activities to have an onCreate that initializes
	// a book id
	public void onCreate(Bundle savedInstanceState) {

		// Intent.getExtras() returns null when the intent has no extras, so the activity must be
		// started with at least one extra, as startActivity does.
		super.onCreate(savedInstanceState);
		bookPath = getIntent().getExtras().getString(EXTRA_BOOK_PATH);
		jumpToExtra = getIntent().getExtras().getString(JUMP_TO_EXTRA);
		// The -1 default marks a missing id and is turned into null just below, so later code can
		// test libraryItemId for null.
		libraryItemId = getIntent().getExtras().getLong(EXTRA_LIBRARY_ITEM_ID,
				-1);

		if (libraryItemId == -1) {
			libraryItemId = null;
		}

		// The layout must be set before initViews looks up its views, and initViews must run
		// before setListeners attaches listeners to those fields; the book itself is loaded later
		// through loadBook.
		setContentView(R.layout.rmsdk_reader);

		detector = new GestureDetector(this, this);

		mBookmarkController = new BookmarkController(this);

		metrics = getResources().getDisplayMetrics();

		initViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the delegate so the position controller no longer holds this destroyed activity
		// as its delegate.
		if (mLastPositionController != null) {
			mLastPositionController.setDelegate(null);
			mLastPositionController = null;
		}
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.app_name);
	}

	void initViews() {
		readerLayout = (ViewGroup) findViewById(R.id.reader_frame);
		pageFlipper = (ViewFlipper) findViewById(R.id.page_flipper);
		readerOverlay = (LinearLayout) findViewById(R.id.reader_overlay);
		pageSlider = (SeekBar) findViewById(R.id.rmsdk_slider);
		pageNumbers = (TextView) findViewById(R.id.rmsdk_page_numbers);
		backToPageButton = (ImageButton) findViewById(R.id.rmsdk_back_to_page);
		increaseBrightness = (ImageButton) findViewById(R.id.rmsdk_increase_brightness);
		decreaseBrightness = (ImageButton) findViewById(R.id.rmsdk_reduce_brightness);
		increaseFontSize = (ImageButton) findViewById(R.id.rmsdk_larger_font);
		decreaseFontSize = (ImageButton) findViewById(R.id.rmsdk_smaller_font);
		dayNightMode = (ImageButton) findViewById(R.id.rmsdk_day_night_mode);
		fontType = (ImageButton) findViewById(R.id.rmsdk_serif_san_serif);
		lockOrientation = (ImageButton) findViewById(R.id.rmsdk_lock_orientation);
		justification = (ImageButton) findViewById(R.id.rmsdk_justify);
		bookToggle = (ViewSwitcher) findViewById(R.id.book_toggle);
		loadingText = (TextView) findViewById(R.id.loading_text);
	}

	/********* MENU STUFF ************/

	public boolean onCreateOptionsMenu(Menu menu) {
		// Two items are added in code before reading_menu is inflated, so the bookmark and
		// contents icons come first in the action bar.
		MenuInflater inflater = getSherlock().getMenuInflater();

		mMarkMenu = menu.add(R.string.rmsdk_marks);
		mMarkMenu.setIcon(R.drawable.navbar_bookmark_add);
		mMarkMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mMarkMenu
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Toggles the bookmark for the page now on screen and then hides the
						// overlay.
						mBookmarkController.toggleBookmark(getCurrentPageView());
						dismissOverlay();
						return true;
					}
				});

		MenuItem contentsMenu = menu.add(R.string.rmsdk_contents).setIcon(
				R.drawable.navbar_lists);
		contentsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		contentsMenu
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						createDialog();
						return true;
					}
				});

		inflater.inflate(R.menu.reading_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu selection is swallowed while a book load is pending.
		return mLoadCount == 0 ? super.onOptionsItemSelected(item) : true;
	}

	public void onBtnMenuClick(View v) {
		createDialog();
	}

	public void onBtnSearchClick(View v) {
	}

	// ------------------------------------------------------------------------------------------------
	// New touch event handling code
	// ------------------------------------------------------------------------------------------------

	@SuppressLint("ClickableViewAccessibility")
	private void setListeners() {
		// The last progress value is kept in the listener, so onStopTrackingTouch jumps to the
		// page the user let go on, while onProgressChanged only updates the label.
		pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progress;

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				slideStopChange(progress);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				this.progress = progress;
				slideChange(progress);
			}
		});

		backToPageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnToPage();
			}
		});
		increaseBrightness.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				increaseBrightness();
			}
		});
		decreaseBrightness.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				decreaseBrightness();
			}
		});
		increaseFontSize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				increaseFontSize();
			}
		});
		decreaseFontSize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				decreaseFontSize();
			}
		});
		dayNightMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Display options are ignored during a load; otherwise the helper changes the
				// setting and the current location is rendered again to show it.
				if (mLoadCount <= 0) {
					mOptionsHelper.toggleNightMode(dayNightMode, readerLayout);
					redrawToCurrentView();
				}
			}
		});
		fontType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mLoadCount <= 0) {
					mOptionsHelper.toggleFontMode(fontType);
					redrawToCurrentView();
				}
			}
		});
		lockOrientation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mOptionsHelper.toggleLock(lockOrientation);
			}
		});
		justification.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mLoadCount <= 0) {
					mOptionsHelper.toggleAlignment(justification);
					redrawToCurrentView();
				}
			}
		});

		final ImageButton cleanModeButton = (ImageButton) this
				.findViewById(R.id.rmsdk_clean_mode);

		// The clean-mode button is wired only when the theme defines a dirty word URL; otherwise
		// it is hidden.
		if (Theme.getInstance().dirtyWordUrl() != null) {
			if (cleanModeButton != null) {
				cleanModeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDirtyController != null) {
							mDirtyController.presentCleanOptions(ReaderActivity.this);
						}
					}
				});
			}
		} else {
			cleanModeButton.setVisibility(View.GONE);
		}

		mZoomController.setListener(this);

		readerLayout.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(final View v, final MotionEvent e) {

				// Returning false while a page is loading, a book is loading or a redraw is
				// running leaves the event unhandled by the reader.
				if (mLoadingPage || mLoadCount > 0 || mIsRedrawing) {
					return false;
				}

				try {
					// ZoomController turns the event into a transform matrix and records its mode
					// and drag direction, which the PDF branch reads.
					Matrix m = mZoomController.onTouch(e, ReaderActivity.this);

					if (libraryItem.isPDF()) {
						// mode 1 is panning, mode 2 is zooming
						if (mZoomController.mode == 1) {
							mPanStop = clipPan(m);
						} else if (mZoomController.mode == 2) {
							clipZoom(m);
							disableFling(DISABLE_TOUCH_DELAY);
						}
						drawCurrentImageMatrix(m);
					} else {

						// For reflowable books the bookmark controller sees every touch except
						// during a pinch.
						if (mZoomController.getMode() != 2)
							mBookmarkController.onTouch(e);
					}
				} catch (IllegalArgumentException ex) {
					// ignored
				}

				// The gesture detector is always fed the event and the result is always true, so
				// the layout keeps receiving the rest of the touch sequence.
				if (detector.onTouchEvent(e)) {
					return true;
				} else
					return true;
			}
		});
	}

	/*********** MENU STUFF ***********/

	public void onZoomIn(ZoomController zc) {
		// A pinch on a reflowable book changes the font size instead of the matrix; PDF pinches
		// are handled through the matrix in the touch listener.
		if (!libraryItem.isPDF()) {
			decreaseFontSize();
			disableFling(DISABLE_TOUCH_DELAY);
		}
	}

	public void onZoomOut(ZoomController zc) {
		if (!libraryItem.isPDF()) {
			increaseFontSize();
			disableFling(DISABLE_TOUCH_DELAY);
		}
	}

	// Handle the back key. We're treating the DPad as prev/next as well
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are only handled when no load is pending; Back sets a cancelled result and still
		// falls through to super so the activity closes, while the D-pad turns pages and consumes
		// the key.
		if (mLoadCount == 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				setResult(RESULT_CANCELED, null);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				moveForward();
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				moveBackward();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A cancelled result only needs work for note editing, where the page is drawn again; the
		// loading screen is hidden for any cancelled result.
		if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case NOTE_EDIT_CODE:
				redrawToCurrentView();
				break;
			}
			hideLoading();
			return;
		}

		switch (requestCode) {
		case CONTENTS_REQ_CODE:
			// The contents screen returns a location in the intent action; storing it in
			// currentBookmark makes the reload below open the book there.
			currentBookmark = intent.getAction();
			loadBook(mScreenWidth, mScreenHeight);
			break;
		case SEARCH_CODE:
			dismissOverlay();
			String start = intent.getExtras().getString("START");
			String end = intent.getExtras().getString("END");
			hideLoading();
			break;
		case NOTE_EDIT_CODE:
			// need to draw after updating the DB here, otherwise the
			// annotations will not draw
			showPagerLoader();
			Application.executeRMSDKOperation(new Runnable() {
				public void run() {
					try {
						refreshBookmarksAndRedraw();
					} catch (Throwable t) {
						Utils.sendAndLog("could not redraw screen", t);
					}
				}
			});

			break;
		default:
			hideLoading();
		}
	}

	private void drawCurrentImageMatrix(Matrix m) {
		// The matrix is copied into mNavMatrix, the same instance the book was given in loadBook,
		// so the book and the visible page share the pan and zoom state.
		mNavMatrix.set(m);
		PageView image = getCurrentPageView();
		image.setScaleType(ImageView.ScaleType.MATRIX);
		image.setImageMatrix(mNavMatrix);
		if (mDirtyController != null) {
			// Word tips are placed for the old matrix, so they are cleared when the page moves.
			mDirtyController.clearAllTips(this);
		}
	}

	/**
	 * Calling this again before the timer fires removes the pending enable and restarts the delay,
	 * so repeated pinch steps keep flings blocked.
	 */
	private void disableFling(int millis) {
		mDisableTouchEvent = true;
		mHandler.removeCallbacks(enableFlingRunnable);
		mHandler.postDelayed(enableFlingRunnable, millis);
	}

	// Keeps the page inside the screen while panning and returns which edge
	// (PAN_STOP_*) stopped the pan, or PAN_STOP_NONE.
	private int clipPan(Matrix m) {
		// Example with an 800 px screen and a 1280 px page at scale 1: dragging right with
		// translation 30 leaves a gap on the left, so it is reset to 0 with PAN_STOP_RIGHT;
		// dragging left to -500 puts the right edge at 780, so the translation becomes -480 with
		// PAN_STOP_LEFT.
		int rval = 0;
		float[] values = new float[9];
		m.getValues(values);

		float xx = values[Matrix.MSCALE_X];
		float skewx = values[Matrix.MSKEW_X];
		float x0 = values[Matrix.MTRANS_X];

		float skewy = values[Matrix.MSKEW_Y];
		float yy = values[Matrix.MSCALE_Y];
		float y0 = values[Matrix.MTRANS_Y];

		float width = mImageWidth * xx;
		float height = mImageHeight * yy;

		float x1 = x0;
		float x2 = width + x0;
		float y1 = y0;
		float y2 = y0 + height;

		float x_dir = mZoomController.x_dir;
		float y_dir = mZoomController.y_dir;

		// A page narrower than the screen is kept fully on screen; a wider page is kept so that it
		// always covers the screen.
		if (width < mScreenWidth) {
			if (x_dir > 0 && x2 > mScreenWidth) {
				values[Matrix.MTRANS_X] = mScreenWidth - width;
				rval = PAN_STOP_RIGHT;
			} else if (x_dir < 0 && x1 < 0) {
				values[Matrix.MTRANS_X] = 0;
				rval = PAN_STOP_LEFT;
			}
		} else {
			if (x_dir > 0 && x1 > 0) {
				values[Matrix.MTRANS_X] = 0;
				rval = PAN_STOP_RIGHT;
			} else if (x_dir < 0 && x2 < mScreenWidth) {
				values[Matrix.MTRANS_X] = mScreenWidth - width;
				rval = PAN_STOP_LEFT;
			}
		}

		// The vertical check runs after the horizontal one, so when both edges stop the pan the
		// vertical edge is the value returned.
		if (height < mScreenHeight) {
			if (y_dir > 0 && y2 > mScreenHeight) {
				values[Matrix.MTRANS_Y] = mScreenHeight - height;
				rval = PAN_STOP_BOTTOM;
			} else if (y_dir < 0 && y1 < 0) {
				values[Matrix.MTRANS_Y] = 0;
				rval = PAN_STOP_TOP;
			}
		} else {
			if (y_dir > 0 && y1 > 0) {
				values[Matrix.MTRANS_Y] = 0;
				rval = PAN_STOP_BOTTOM;
			} else if (y_dir < 0 && y2 < mScreenHeight) {
				values[Matrix.MTRANS_Y] = mScreenHeight - height;
				rval = PAN_STOP_TOP;
			}
		}

		// The clamped values are written back into the caller's matrix, which
		// drawCurrentImageMatrix then applies.
		m.setValues(values);
		return rval;
	}

	private void clipZoom(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);

		float xx = values[Matrix.MSCALE_X];
		float skewx = values[Matrix.MSKEW_X];
		float x0 = values[Matrix.MTRANS_X];

		float skewy = values[Matrix.MSKEW_Y];
		float yy = values[Matrix.MSCALE_Y];
		float y0 = values[Matrix.MTRANS_Y];

		// The smallest allowed scale fits the page inside the screen less the padding. Example: an
		// 800 x 1200 screen and a 1280 x 1920 page give 776/1280 = 0.606 and 1176/1920 = 0.6125,
		// so scales below 0.606 are rejected.
		float maxXZoom = (float) (mScreenWidth - CLIP_ZOOM_PADDING)
				/ mImageWidth;
		float maxYZoom = (float) (mScreenHeight - CLIP_ZOOM_PADDING)
				/ mImageHeight;
		float maxZoom = Math.min(maxXZoom, maxYZoom);

		// A non-positive limit, which happens when the screen is no bigger than the padding, skips
		// the check entirely.
		if (maxZoom > 0.0f && (xx < maxZoom || yy < maxZoom)) {
			// restore the last good matrix
			if (mLastValidImageMatrix != null) {
				m.setValues(mLastValidImageMatrix);
			} else {
				m.set(mNavMatrix);
			}
		} else {
			// The fresh values array from this call becomes the new fallback, so it always holds
			// the most recent accepted zoom.
			mLastValidImageMatrix = values;
		}
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// While flings are disabled the event is consumed without turning the page.
		if (mDisableTouchEvent)
			return true;

		boolean isPdf = libraryItem.isPDF();

		// A PDF fling only turns the page when the preceding pan was stopped by an edge; otherwise
		// the drag was just a pan.
		if (isPdf && mPanStop == PAN_STOP_NONE) {
			return true;
		}

		final float absVelocityX = Math.abs(velocityX);
		final float absVelocityY = Math.abs(velocityY);

		// Both thresholds scale with density. Example: at density 2 the swipe must be mostly
		// horizontal, faster than 160 px/s and longer than 160 px.
		if (e1 != null && e2 != null && absVelocityX > absVelocityY && // horizontal
																		// motion
				absVelocityX > 80 * metrics.density && // at a decent speed
				Math.abs(e1.getX() - e2.getX()) > 80 * metrics.density // for
																		// a
																		// decent
																		// length
		) {
			// A negative horizontal velocity is a right-to-left swipe, which moves forward.
			if (velocityX < 0) {
				moveForward();
			} else {
				moveBackward();
			}
			return true;
		} else {
			return false;
		}
	}

	public void onLongPress(MotionEvent e) {
		// The bookmark controller receives the raw touch coordinates of the long press.
		mBookmarkController.onLongPress(e.getX(), e.getY());
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// Taps are consumed without action while touch is disabled after loads, pinches and book
		// closes.
		if (mDisableTouchEvent) {
			return true;
		}

		float x0 = e.getX();
		float y0 = e.getY();

		PageView pageView = getCurrentPageView();
		// Priority order: a link under the finger, then the dirty word controller, then the
		// bookmark controller, and only then the page-turn zones.
		RMLinkInfo linkInfo = mTouchHelper.getLinkInfoAt(this, x0, y0);

		if (linkInfo != null) {
			// Links of type 1 jump inside the book; any other type is opened as an external URL.
			if (linkInfo.getType() == 1) {
				onInternalLinkPressed(linkInfo.getData());
			} else {
				onExternalLinkPressed(linkInfo.getData());
			}
		} else if (mDirtyController != null
				&& mDirtyController.onSingleTapUp(readerLayout, this, x0, y0)) {
			// consumed by dirty word controller
		} else if (mBookmarkController
				.onSingleTapUp(pageView, x0, y0)) {
			// consumed by bookmark controller
		} else {
			// Integer math splits the screen into thirds. Example: width 900 turns forward for x
			// above 600, back for x below 300, and toggles the overlay in between.
			boolean pageForward = x0 > mScreenWidth * 2 / 3;
			boolean pageBackward = x0 < mScreenWidth / 3;

			if (pageForward) {
				moveForward();
			} else if (pageBackward) {
				moveBackward();
			} else {
				toggleOverlay();
			}
		}
		return true;
	}

	public PageView getCurrentPageView() {
		// The flipper's children are PageView instances, so the displayed child is cast directly.
		return (PageView) pageFlipper.getCurrentView();
	}

	public float getNavScale() {
		// Reads only the horizontal scale, since the navigation matrix is scaled uniformly by
		// fitDocumentWidth and the zoom buttons.
		float[] values = new float[9];
		mNavMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public Matrix getNavMatrix() {
		return mNavMatrix;
	}

	// ------------------------------------------------------------------------------------------------
	// RMSDK General Methods
	// ------------------------------------------------------------------------------------------------

	private void closeBook() {
		// Touch is disabled at once, while closing the book and clearing the shared reference
		// happen on the book-operation thread after any queued work.
		mDisableTouchEvent = true;

		Application.submitRMSDKOperation(new Runnable() {
			public void run() {
				if (dlreader.currentBook != null) {
					dlreader.currentBook.close();
					dlreader.currentBook = null;
				}
			}
		});
	}

	private void processErrorsAndClose(final Vector<String> stateErrors,
			Vector<String> processErrors) {
		// State errors are checked before process errors. Only state errors can be recovered from
		// through activation, so that branch runs on the UI thread, where dialogs can be shown.
		if (stateErrors != null && stateErrors.size() > 0) {

			AdobeApi.logErrors(stateErrors);

			ActivityUtil.runOnUiThreadSafely(this, new Runnable() {
				@Override
				public void run() {
					if (!handleUserNotActivatedIfNeeded(stateErrors)) {
						closeBook();
						showErrorThenFinish(getString(R.string.adobe_error),
								AdobeApi.getWorstError(stateErrors));
					}
				}
			});
		} else if (processErrors != null && processErrors.size() > 0) {

			AdobeApi.logErrors(processErrors);

			closeBook();
			showErrorThenFinish(getString(R.string.adobe_error),
					AdobeApi.getWorstError(processErrors));
		} else {
			// With no errors reported but the book still not loaded, the failure is only logged
			// and the activity finishes without a dialog.
			if (!dlreader.currentBook.isLoaded()) {
				Log.e(TAG,
						String.format("Failed to load book at %s.\n No error message provided.",
										dlreader.currentBook.getFileUrl()));
				closeBook();
				finish();
			}
		}
	}

	public void showErrorThenFinish(final String title, final String message) {

		// Posted to the main handler so it can be called from the book-operation thread; the
		// dialog cannot be cancelled, and its OK button finishes the activity.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					new AlertDialog.Builder(ReaderActivity.this)
							.setTitle(title)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(
									R.string.okay,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).show();
				}
			}
		});
	}

	private boolean handleUserNotActivatedIfNeeded(
			Vector<String> stateErrors) {

		// The most severe error is split on spaces: the first token is the error code, and for the
		// not-activated case the second and third tokens are the book's user id and operator URL,
		// hence the length check of at least 3.
		String[] error = dlreader.getMostSevereError(stateErrors).split(" ");

		String errorCode = error[0];

		// The error returned was that the account has not been activated. We
		// need to know the USER ID that should be
		// activated in the specified Adobe OPERATOR.
		final Account account = BrunoApi.getInstance().getCurrentAccount();

		if (errorCode.equals("E_ADEPT_CORE_USER_NOT_ACTIVATED")
				&& (error.length >= 3) && dlreader.isOnline()) {

			// An activated device asks the user to join the book's account; otherwise the stored
			// account credentials are used for activation, unless the account is user managed.
			if (DRMProcessorClient.getInstance().isDeviceActivated()) {
				// prompt the user to join the account the book belongs to
				String bookUserID = error[1];
				String operatorURL = error[2];
				activateJoinAccount(bookUserID, operatorURL);
			} else if (account.adobeEmail != null
					&& account.adobePassword != null
					&& !account.isUserManagedAdobe()) {
				// try with the account username and password
				new Spinner<Void, Void>(this,
						getString(R.string.adobe_activating_this_could_take_a_minute)) {
					protected Void run(Void... params) throws Exception {
						AdobeApi.getInstance().activateAdobe(
								account.adobeEmail, account.adobePassword,
								"open-book");
						return null;
					}

					protected void onSuccess(Void result) {
						if (AdobeApi.hasErrors()) {
							showErrorThenFinish(getString(R.string.adobe_error),
									AdobeApi.getWorstError());
						} else {
							// Successful activation reloads the book at the current screen size; a
							// reported error ends the activity instead.
							loadBook(mScreenWidth, mScreenHeight);
						}
					};
				}.execute();
			} else {
				// No recovery path applies, so the caller closes the book and shows the error.
				return false;
			}

			// Returns true once one of the branches above acts, so the caller does not close the
			// book.
			return true;
		}

		return false;

	}

	private void activateJoinAccount(String bookUserID, String operatorURL) {
		// The dialog is kept in a field; on success it reloads the book with the new account
		// before dismissing itself.
		mJoinAccountDialog = new MultiActAccountDialog(bookUserID,
				operatorURL);
		mJoinAccountDialog
				.setReason("A password is required to open this book.");
		mJoinAccountDialog.setOnSuccess(new JoinAccountDialog.OnSuccessListener() {
			public void onSuccess(DialogInterface dialog, String email,
					String userId, String vendor) {
				loadBook(mScreenWidth, mScreenHeight);
				dialog.dismiss();
			}
		});

		mJoinAccountDialog.show(getSupportFragmentManager(),
				JoinAccountDialog.TAG);
	}

	/**
	 * Loads the book at bookPath and shows its starting page.
	 * 
	 * @param newWidth
	 * @param newHeight
	 */
	void loadBook(int newWidth, int newHeight) {
		// Touch stays disabled until hideLoading's fade-out finishes after the first page is
		// drawn.
		mDisableTouchEvent = true;
		showLoading();
		// Resolves libraryItem and bookPath first, because the position controller and the PDF
		// check below depend on them.
		initLibraryItem();

		// The position controller is created only once per activity, even though loadBook runs
		// again on every size change.
		if (mLastPositionController == null && libraryItem != null) {
			mLastPositionController = new LastPositionController(this,
					libraryItem.getItemKey());
			mLastPositionController.setDelegate(this);
		}

		mScreenWidth = newWidth;
		mScreenHeight = newHeight;

		// PDFs use the fixed 1280 x 1920 render size whatever the screen; reflowable books render
		// at exactly the screen size.
		if (libraryItem.isPDF()) {
			mImageWidth = MAX_PDF_RESOLUTION;
			mImageHeight = (int) ((double) mImageWidth * 3 / 2);
		} else {
			mImageWidth = newWidth;
			mImageHeight = newHeight;
		}

		if (!Application.isContentPathAvailable()) {
			showErrorThenFinish(getString(R.string.error),
					"SD Card unavailable.");
		} else {
			dlreader = Application.getDLReader();
			dlreader.initializeRMSDK();

			// Determine the type of tablet/phone
			metrics = getResources().getDisplayMetrics();

			// Counted before the work is queued, so input is blocked for the whole time the load
			// waits on the book-operation thread.
			mLoadCount++;

			Application.submitRMSDKOperation(new Runnable() {
				public void run() {
					try {
						// The previously open book, if any, is closed before the shared reference
						// is replaced.
						if (dlreader.currentBook != null) {
							dlreader.currentBook.close();
						}
						dlreader.currentBook = new RMBook(bookPath, Math.min(
								metrics.xdpi, metrics.ydpi));
						mBookAdapter = new RMBookAdapter(dlreader.currentBook);

						dlreader.currentBook.load();
						// A load counts as failed only when the book is not loaded and a renderer
						// cannot be created either; the counter is released before the errors are
						// reported.
						if (!dlreader.currentBook.isLoaded()
								&& !dlreader.currentBook.createRenderer()) {
							mLoadCount--;
							processErrorsAndClose(
									dlreader.currentBook.getStateErrorMessages(),
									dlreader.currentBook.getProcessErrorMessages());
						} else {
							dlreader.currentBook.getMetadata();
							dlreader.currentBook.setDimensions(mImageWidth,
									mImageHeight);

							// The book is given mNavMatrix itself, so later pan and zoom changes
							// to that matrix are shared with it.
							dlreader.currentBook
									.setNavigationMatrix(mNavMatrix);

							setMarginsIfNeeded(dlreader.currentBook);
							dlreader.currentBook.setPageNumberDisplay(false);

							if (libraryItem.isPDF()) {
								dlreader.currentBook
										.setPageMode(RMBook.PagingMode.HARD_PAGES);
							} else {
								dlreader.currentBook.setRendererViewport(
										mImageWidth, mImageHeight);
							}

							// if a word tip URL is set for this theme
							if (Theme.getInstance().dirtyWordUrl() != null && mDirtyController == null) {
								mDirtyController = new DirtyWordsController();
							}

							mOptionsHelper.setup(ReaderActivity.this,
									dlreader.currentBook);

							mTocIndex = new TocIndex(
									dlreader.currentBook
									.getRootOfToc());
							mBookmarkController.refreshLocal(libraryItem);

							// The starting position must be set before the first surface is
							// rendered just below.
							jumpToBestStartingPosition();

							final RMSurface surface = getRMSurface(dlreader.currentBook);

							mHandler.post(new Runnable() {
								public void run() {
									// When several loads overlap, such as during quick rotations,
									// only the update that brings the counter to zero fits the
									// page, sets the title and shows it.
									mLoadCount--;

									if (mLoadCount <= 0) {
	
										if (libraryItem.isPDF()) {
											fitDocumentWidth();
										}
	
										// change the title and show the page on the screen.
										updateActionBar();
										updatePageOnMain(surface);
	
										hideLoading();
										mOptionsHelper.updateUI(dayNightMode,
												fontType, justification,
												readerLayout,
												lockOrientation);
									}
								}
							});

							// Remote bookmarks are requested after the main-thread update has been
							// posted, so a slow network never delays the first page.
							pullBookmarksFromRemoteOnce();
						}
					} catch (Throwable t) {
						// Any failure during loading ends the activity with an error dialog and is
						// also reported through Utils.sendAndLog.
						showErrorThenFinish(getString(R.string.error),
								"Couldn't load the book due to " + t.getMessage());
						Utils.sendAndLog("Could not load book", t);
					}
				}
			});
		}
	}

	void setMarginsIfNeeded(RMBook book) {
		// Only reflowable books get margins. getDimension returns pixels, so dividing by density
		// gives density-independent units. Example: a 48 dp header at density 2 is 96 px, giving
		// 48 plus half of the horizontal margin (7), a top margin of 55.
		if (!libraryItem.isPDF()) {
			float horizontalMargin = 14;
			float topMargin = getResources().getDimension(
							R.dimen.rmsdk_reader_header_height) / metrics.density;
			float bottomMargin = getResources().getDimension(
							R.dimen.rmsdk_reader_footer_height)
					/ metrics.density;

			book.setMargins(topMargin + (horizontalMargin * .5f),
					horizontalMargin, bottomMargin
							+ (horizontalMargin * .5f), horizontalMargin);
		}
	}

	private void initLibraryItem() {
		// A book path from the intent is used as given; otherwise the item comes from the id, or
		// from the last read book when no id was passed.
		if (bookPath == null) {
			if (libraryItemId != null) {
				// fetch the locally stored item
				libraryItem = BrunoApi.getInstance().getLocalOrderItem(
						libraryItemId);
				bookPath = libraryItem.getLocalPath();
			} else {
				libraryItem = BrunoApi.getInstance().getLastReadBook();
				if (libraryItem != null) {
					bookPath = libraryItem.getLocalPath();
				}
			}
		}

		// Only an item opened by id is recorded as the last read book, and the home-screen widget
		// is refreshed to match.
		if (libraryItemId != null) {
			BrunoApi.getInstance().setLastReadBook(libraryItemId);
			com.pf.inktera.widgets.LauncherAppWidgetProvider.refresh();
		}

		Application.getContext().setCurrentLibraryItem(libraryItem);
	}

	@Override
	protected void onPause() {
		// Leaving the screen pushes a pending reading position and any modified bookmark datasets.
		super.onPause();
		if (mLastPositionController != null) {
			mLastPositionController.pushLastPositionIfNeeded();
		}

		pushBookmarksToRemoteIfModified();
	}

	// ------------------------------------------------------------------------------------------------
	// Annotation Methods
	// ------------------------------------------------------------------------------------------------

	/**
	 * pushes modified bookmark datasets to the remote
	 */
	private void pushBookmarksToRemoteIfModified() {
		// Without an item id there are no remote bookmarks to sync.
		if (libraryItemId == null) {
			return;
		}

		Application.executeBackground(
				new Runnable() {
					public void run() {
				try {
					SyncProvider syncProvider = Application.getSyncProvider();
					DataSuperset dataSuperset = syncProvider.getBookmarkDataSuperset();
					// Only datasets marked as modified are synchronized, with remote values
					// winning any conflict, on a background thread.
					for (Dataset dataset : dataSuperset.getUsedDatasets()) {				
						if (SyncProvider.isModified(dataset)) {
							syncProvider.synchronizeRemoteWins(dataset);
						}
					}
				} catch (Throwable t) {
					Utils.sendAndLog("could not sync data", t);
				}
			}
		});
	}

	private void pullBookmarksFromRemoteOnce() {
		// if we've yet to get bookmarks from the remote
		if (!mPulledBookmarksFromRemote &&
			NetworkUtil.isNetworkConnected(getActivity()) &&
			// and there's an item ID on which to lookup remote bookmarks
			libraryItemId != null) {

			Application.executeBackground(new Runnable() { public void run() {
				try {

					Application.getSyncProvider().refreshDatasetMetadata();
					final DataSuperset dataSuperset = Application.getSyncProvider().getBookmarkDataSuperset();

					Application.getSyncProvider().synchronizeIfPossible(dataSuperset, new RemoteWinsCallback() {
						@Override public void onSuccess(Dataset dataset, List<Record> updated) {
							super.onSuccess(dataset, updated);
							mPulledBookmarksFromRemote = true;

							// The page is redrawn only when the sync actually changed records.
							if (updated != null && !updated.isEmpty()) {
								refreshBookmarksAndRedraw();
							}
						}
					});
				} catch (Throwable t) {
					Utils.sendAndLog("could not get bookmarks from dataset", t);
				}
			}});
		}
	}

	private void createDialog() {
		final String items[] = getResources().getStringArray(
				R.array.reader_dialog_items);
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.view_options))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int item) {
						// The chosen row is matched by comparing its text with the string
						// resources, so the array entries must equal those strings.
						String selected = items[item];
						if (selected.equals(getString(R.string.table_of_contents))) {
							TocDialog dialog = new TocDialog(mTocIndex);
							dialog.show(getSupportFragmentManager(),
									TocDialog.TAG);

						} else if (selected
								.equals(getString(R.string.marks_and_notes))) {
							showMarks();
							dismissOverlay();
						}
					}
				}).show();
	}

	private void showMarks() {
		// Opens ContentsAndMarksActivity in marks mode; its result comes back under
		// CONTENTS_REQ_CODE and reopens the book at the chosen location.
		Intent dialog = new Intent(this, ContentsAndMarksActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("SHOW", "marks");
		bundle.putLong("LIBRARY_ITEM_ID", libraryItem.id);
		dialog.putExtras(bundle);
		startActivityForResult(dialog, CONTENTS_REQ_CODE);
	}

	private void showOverview() {
		// Same screen as showMarks but in overview mode, with the same result handling.
		Intent dialog = new Intent(this, ContentsAndMarksActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("SHOW", "overview");
		bundle.putLong("LIBRARY_ITEM_ID", libraryItem.id);
		dialog.putExtras(bundle);
		startActivityForResult(dialog, CONTENTS_REQ_CODE);
	}

	private void moveBy(final int pageIncrement, final boolean moveScreens) {
		// A page turn that starts while another is in flight is dropped instead of queued.
		if (mLoadingPage) {
			return;
		}

		mLoadingPage = true;

		Analytics.setOtherGaIds(libraryItem);

		if (pageIncrement > 0) {
			Analytics.uxEvent("Page Turn / Forward",
					libraryItem.analyticKeyReading());
		} else {
			Analytics.uxEvent("Page Turn / Back",
					libraryItem.analyticKeyReading());
		}

		Analytics.clearOtherGaIds();

		// The loading indicator only appears if the turn takes more than 200 ms.
		mHandler.postDelayed(mShowPageLoadingRunnable, 200);

		Application.submitRMSDKOperation(new Runnable() { public void run() {
			RMBook book = Application.getCurrentBook();
			RMSurface surface = null;
			// Without moveScreens the current location is rendered as is, which is used after a
			// link jump has already moved the book; otherwise the book steps one screen, and the
			// surface stays null when there is no next or previous screen.
			if (!moveScreens) {
				surface = getRMSurface(book);
			} else {
				if (pageIncrement > 0) {
					if (book.nextScreen()) {
						surface = getRMSurface(book);
					}
				} else {
					if (book.previousScreen())
						surface = getRMSurface(book);
				}
			}

			// The location is read even when the move failed, so currentBookmark always matches
			// where the book is.
			currentBookmark = book.getCurrentLocation();

			onMoveBySuccess(pageIncrement, surface);
		}});
	}

	protected void onMoveBySuccess(final int pageIncrement,
			final RMSurface surface) {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					// A null surface means the book is at its start or end, so a toast is shown
					// and the displayed page is left alone.
					if (surface == null) {
						if (ReaderActivity.this == null
								|| isFinishing())
							return;
						Toast.makeText(
								getApplicationContext(),
								getResources().getText(
										R.string.rmsdk_no_more_pages),
								Toast.LENGTH_SHORT).show();
					} else {
						// The new page is drawn into the neighbouring flipper child before the
						// flip, so the slide animation reveals the new content.
						int incChild = incChild(pageIncrement);
						PageView nextPage = (PageView) pageFlipper
								.getChildAt(incChild);
						drawToPageView(nextPage, surface);
						handlePageAnimation(pageIncrement);
						saveCurrentPlace();
					}
				} finally {
					// The progress bar and loader are updated in every case, which also clears
					// mLoadingPage so the next turn can start.
					updateReadingProgressBar();
					hidePagerLoader();
				}
			}
		});
	}

	public void handlePageAnimation(int pageIncrement) {
		// Forward turns slide in from the right and back turns from the left; with
		// useFlipAnimation off, the flipper changes child without new animations being set.
		if (pageIncrement > 0) {
			if (useFlipAnimation) {
				pageFlipper.setInAnimation(this, R.anim.slide_left_in);
				pageFlipper.setOutAnimation(this, R.anim.slide_left_out);
			}
			pageFlipper.showNext();
		} else {
			if (useFlipAnimation) {
				pageFlipper.setInAnimation(this, R.anim.slide_right_in);
				pageFlipper.setOutAnimation(this, R.anim.slide_right_out);
			}
			pageFlipper.showPrevious();
		}
	}

	public void showPagerLoader() {
		// Delayed so a fast redraw finishes before the indicator would show; hidePagerLoader
		// cancels it.
		mHandler.postDelayed(mShowPageLoadingRunnable, 100);
	}

	public void hidePagerLoader() {
		// Removing the pending post first stops a late indicator from appearing after the page is
		// already shown.
		mHandler.removeCallbacks(mShowPageLoadingRunnable);
		View view = findViewById(R.id.page_loading);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		mLoadingPage = false;
	}

	/**
	 * Reads the page on the RMSDK thread and reports it on a background thread. Example: page 45
	 * of 180 (zero based) is saved as progress 0.25 with the label "Page 46", as the overlay
	 * shows it.
	 */
	Runnable mCurrentPlaceSaver = new Runnable() {
		public void run() {
			// Nothing is saved before the first load has created the position controller and
			// resolved the item.
			if (mLastPositionController == null || libraryItem == null) {
				return;
			}

			Application.submitRMSDKOperation(new Runnable() { public void run() {
				try {
					final double pageNum = dlreader.currentBook
							.getCurrentPageNumber();

					final double total = Math.ceil(dlreader.currentBook
							.getPageCount());

					Application.executeBackground(new Runnable() { public void run() {
						try {
							String humanLocation = "Page "
									+ (Math.round(pageNum) + 1);

							mLastPositionController.onChangeLastPosition(
									libraryItem.getItemKey(),
									currentBookmark, pageNum / total,
									humanLocation);
						} catch (Throwable t) {
							Utils.sendAndLog("could not save position", t);
						}
					}});
				} catch (Throwable t) {
					Utils.sendAndLog("could not save position", t);
				}
			}});
		}
	};

	private void saveCurrentPlace() {
		// Removing and reposting the saver means rapid page turns save only once, one second after
		// the last turn.
		mHandler.removeCallbacks(mCurrentPlaceSaver);
		mHandler.postDelayed(mCurrentPlaceSaver, PREFETCH_DELAY_MS);
	}

	private int incChild(int pageIncrement) {
		// Wraps around the flipper's children. Example with 3 children: from child 2 moving +1
		// gives 3, which wraps to 0; from child 0 moving -1 gives -1, which wraps to 2.
		int child = pageFlipper.getDisplayedChild();
		child += pageIncrement;

		if (child < 0) {
			child = pageFlipper.getChildCount() - 1;
		} else if (child == pageFlipper.getChildCount()) {
			child = 0;
		}
		return child;
	}

	// ------------------------------------------------------------------------------------------------
	// Reader Overlay Methods
	// ------------------------------------------------------------------------------------------------

	private void moveForward() {
		// Both directions step whole screens and animate the flip.
		moveBy(1, true);
	}

	private void moveBackward() {
		moveBy(-1, true);
	}

	// Overlay the book with the controls
	private void toggleOverlay() {
		// The single-tap middle zone uses this to switch the overlay and action bar on and off.
		if (readerOverlay.isShown()) {
			dismissOverlay();
		} else {
			showOverlay();
		}
	}

	private void showOverlay() {
		readerOverlay.setVisibility(View.VISIBLE);
		// Fades the overlay in, shows the action bar and refreshes the slider so the controls
		// match the current page.
		if (!readerOverlay.isShown())
			readerOverlay.startAnimation(AnimationUtils.loadAnimation(
					ReaderActivity.this, android.R.anim.fade_in));

		// Show the ActionBar
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.show();
		}

		// refresh the page slider and page numbers
		updateReadingProgressBar();

		if (currentBookmark != null) {
			// Remembers where reading stopped so returnToPage can go back after the slider was
			// used.
			savedPage = new String(currentBookmark);
		}
	}

	private void dismissOverlay() {
		// Hide ActionBar
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.hide();
		}

		if (readerOverlay.isShown()) {
			// The overlay is only set to GONE when the fade-out ends, so it stays visible during
			// the animation.
			Animation anim = AnimationUtils.loadAnimation(ReaderActivity.this,
					android.R.anim.fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					readerOverlay.setVisibility(View.GONE);
				}
			});
			readerOverlay.startAnimation(anim);
		}
	}

	private void slideChange(final int progress) {
		// Only the page label follows the slider while dragging; the page count is read on the
		// book-operation thread and the text is set on the main thread.
		Application.submitRMSDKOperation(new Runnable() { public void run() {
			final int total = (int) Math.ceil(dlreader.currentBook
					.getPageCount());
			final int fProgress = progress;

			mHandler.post(new Runnable() { public void run() {
				pageNumbers.setText(getResources().getString(
						R.string.rmsdk_page_of, fProgress + 1, total));
			}});
		}});
	}

	private void slideStopChange(final int progress) {
		// The progress value is the zero-based page the book jumps to; the new location is saved
		// and the page drawn through updatePageOnMain.
		Application.submitRMSDKOperation(new Runnable() { public void run() {
			final int fProgress = progress;
			showPagerLoader();
			dlreader.currentBook.jumpToPage(fProgress);
			currentBookmark = dlreader.currentBook.getCurrentLocation();
			RMSurface surface = getRMSurface(dlreader.currentBook);

			updatePageOnMain(surface);
			saveCurrentPlace();
		}});
	}

	public void updateReadingProgressBar() {
		Application.submitRMSDKOperation(new Runnable() { public void run() {
			// The page count is rounded up and the current page rounded to the nearest whole page
			// before the slider is set. Example: a count of 179.3 gives 180 pages.
			final int total = (int) Math.ceil(dlreader.currentBook
					.getPageCount());
			final int current = (int) Math.round(dlreader.currentBook
					.getCurrentPageNumber());
			mHandler.post(new Runnable() { public void run() {
				slideSet(current, total);
			}});
		}});
	}

	private void slideSet(int current, int total) {
		// An empty book (total 0) leaves the slider untouched. Example: current 45 of 180 shows
		// page 46 of 180, sets max to 179 and progress to 45.
		if (total > 0) {
			String pageXofY = String.format(getResources().getString(
					R.string.rmsdk_page_of), current + 1, total);
			pageNumbers.setText(pageXofY);
			pageSlider.setMax(total - 1);
			pageSlider.setProgress(current);
		}
	}

	private void returnToPage() {
		// Jumps back to the location saved when the overlay opened and keeps the overlay visible.
		gotoLocation(savedPage);
		showOverlay();
	}

	// ------------------------------------------------------------------------------------------------
	// Brightness and Font Size Methods
	// ------------------------------------------------------------------------------------------------

	private void increaseBrightness() {
		// Brightness moves in steps of 10 percentage points.
		changeBrightness(10);
	}

	private void decreaseBrightness() {
		changeBrightness(-10);
	}

	private void increaseFontSize() {
		// PDFs zoom the shared matrix by 1.2 and copy it into the zoom controller, so the next
		// pinch starts from the new scale; reflowable books step the font scale instead.
		if (mLoadCount <= 0) {
			if (libraryItem.isPDF()) {
				mNavMatrix.postScale(1.2f, 1.2f);
				mZoomController.matrix.set(mNavMatrix);
				drawCurrentImageMatrix(mNavMatrix);
			} else {
				// At the largest font scale a toast is shown and nothing is redrawn.
				if (mOptionsHelper.isMaxScale()) {
					Toast.makeText(this, R.string.max_font_size_reached,
							Toast.LENGTH_SHORT).show();
					return;
				}

				final Float scale = mOptionsHelper.setScaleBigger();

				// The scale is applied on the book-operation thread, before the current location
				// is rendered again.
				Application.submitRMSDKOperation(new Runnable() { public void run() {
					setScale(scale);
					redrawToCurrentView();
				}});
			}
		}
	}

	private void decreaseFontSize() {
		if (mLoadCount <= 0) {
			if (libraryItem.isPDF()) {
				// Divides by the same 1.2 factor, so one zoom in followed by one zoom out returns
				// the page to its previous scale.
				mNavMatrix.postScale(1.f / 1.2f, 1.f / 1.2f);
				mZoomController.matrix.set(mNavMatrix);
				drawCurrentImageMatrix(mNavMatrix);
			} else {
				if (mOptionsHelper.isMinScale()) {
					Toast.makeText(this, R.string.min_font_size_reached,
							Toast.LENGTH_SHORT).show();
					return;
				}

				final Float scale = mOptionsHelper.setScaleSmaller();

				Application.submitRMSDKOperation(new Runnable() { public void run() {
					setScale(scale);
					redrawToCurrentView();
				}});
			}
		}
	}

	/**
	 * Blocks touch input while a redraw is pending; redrawToCurrentView sets it and its
	 * book-thread work clears it once the surface has been handed to the main thread.
	 */
	boolean mIsRedrawing = false;

	private void redrawToCurrentView() {
		if (!mIsRedrawing) {
			mIsRedrawing = true;
		}
		// The current location is rendered again at the current settings and handed to
		// updatePageOnMain.
		showPagerLoader();

		Application.submitRMSDKOperation(new Runnable() { public void run() {
			RMSurface surface = getRMSurface(dlreader.currentBook);

			updatePageOnMain(surface);

			mIsRedrawing = false;
		}});
	}

	void setScale(float scale) {
		// Scales above 5 are capped. Example: 6.2 becomes 5.0 for both the stored value and the
		// book.
		scale = Math.min(scale, 5.0f);
		mScale = scale;
		mScaleMatrix.setScale(scale, scale);
		dlreader.currentBook.setScale(scale);
	}

	/**
	 * Shared navigation transform: the book receives it in loadBook, and the page views display
	 * through it for PDFs.
	 */
	Matrix mNavMatrix = new Matrix();

	Matrix mScaleMatrix = new Matrix();

	private void toggleAdobeStyling() {
		// Flips the useAdobeStyling flag, shows a toast for the new state and reloads the book at
		// the current image size.
		useAdobeStyling = !useAdobeStyling;
		Toast.makeText(
				getApplicationContext(),
				useAdobeStyling ? R.string.adobe_styling_is_on
						: R.string.adobe_styling_is_off, Toast.LENGTH_SHORT)
				.show();
		showLoading();
		loadBook(mImageWidth, mImageHeight);
	}

	public void setColorFilter(boolean nightMode) {
		if (nightMode) {
			// Each colour channel becomes 255 minus 0.35 times the sum of red, green and blue,
			// with alpha unchanged. Example: white (765 total) gives -12.75, clamped to 0, black
			// gives 255, and mid grey 128 gives about 121.
			float inverted = -255 / 255f * 0.35f;
			float[] array = new float[] { inverted, inverted, inverted, 0, 255,
					inverted, inverted, inverted, 0, 255, inverted, inverted,
					inverted, 0, 255, 0, 0, 0, 1, 0 };

			ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
					array);

			// Every flipper child gets the filter, not just the visible one, so the next page
			// shown during a flip matches.
			for (int i = pageFlipper.getChildCount() - 1; i >= 0; i--) {
				PageView pageView = (PageView) pageFlipper.getChildAt(i);
				pageView.setColorFilter(colorFilter);
			}

		} else {
			for (int i = pageFlipper.getChildCount() - 1; i >= 0; i--) {
				((PageView) pageFlipper.getChildAt(i)).setColorFilter(null);
			}
		}
	}

	@SuppressWarnings("unused")
	private void debugWritePNG(Bitmap bitmap) {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/pngs/page_%d.png";

		String pathToImage = String.format(path, System.currentTimeMillis());

		try {
			FileOutputStream fos = new SafeFileOutputStream(pathToImage);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
		}
	}

	private void drawToPageView(RMSurface surface) {
		drawToPageView(getCurrentPageView(), surface);
	}

	private void drawToPageView(PageView pageImageView, RMSurface surface) {
		@SuppressWarnings("unused")
		long start = System.currentTimeMillis();

		// A null surface or a surface without a bitmap leaves the view unchanged.
		if (surface != null) {
			if (surface.getBitmap() == null)
				return;

			// With a dirty word controller present it draws the page itself; otherwise the bitmap
			// is wrapped in a drawable.
			if (mDirtyController != null) {
				mDirtyController.renderToView(pageImageView, surface);
			} else {
				BitmapDrawable bmDrawable = new BitmapDrawable(Application
						.getContext().getResources(), surface.getBitmap());
				pageImageView.setImageDrawable(bmDrawable);
			}

			// Bookmark marks are added after the page image is set, so they belong to the new
			// page.
			mBookmarkController.renderToView(pageImageView);

			// Each PDF page draw resets the navigation matrix to fit the screen width, so zoom
			// does not carry over between pages.
			if (libraryItem.isPDF()) {
				fitDocumentWidth();
				pageImageView.setScaleType(ImageView.ScaleType.MATRIX);
				pageImageView.setImageMatrix(mNavMatrix);
			}
		}
	}

	private void showLoading() {
		// The switcher holds the page flipper and the loading view; it only advances when the
		// flipper is showing, so repeated calls are harmless.
		if (bookToggle.getCurrentView().getId() == R.id.page_flipper) {
			bookToggle.showNext();
			loadingText.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	private void hideLoading() {
		// Only acts while the loading view is showing; the switch back, overlay dismissal and
		// touch re-enable all wait for the fade-out to end.
		if (bookToggle.getCurrentView().getId() == R.id.rmsdk_book_loading) {
			Animation anim = AnimationUtils.loadAnimation(ReaderActivity.this,
					android.R.anim.fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bookToggle.showNext();
					dismissOverlay();
					mDisableTouchEvent = false;
				}
			});
			bookToggle.getCurrentView().startAnimation(anim);
		}
	}

	// Brightness Behavior
	// If the system brightness is set, load that value
	// If the value was not set, load the default value
	// When brightness is changed, don't write anything to the system
	// preferences.
	private void changeBrightness(int incBy) {
		// Get the System Brightness
		// If it is set to Auto (-1), prompt the user and then return if we
		// can't set it
		int systemBrightness = getSystemBrightness();
		// -1 means automatic brightness or no readable setting, so a dialog is shown and the local
		// value is reset instead of changed.
		if (systemBrightness == -1) {
			ActivityUtil.showBrightnessDialog(this);
			brightness = -1;
			return;
		}

		// Increment the brightness and ensure its within bounds
		if (brightness == -1) {
			brightness = systemBrightness;
		}
		// Starts from the system value the first time. Example: system 128 of 255 is 50%, so +10
		// gives 60; from 95 a +10 step is capped at 100 with a toast, and from 15 a -10 step is
		// raised to 10.
		brightness += incBy;
		if (brightness > 100) {
			brightness = 100;
			toastOnUIThread(getString(R.string.max_brightness_reached));

		} else if (brightness < 10) {
			brightness = 10;
			toastOnUIThread(getString(R.string.min_brightness_reached));
		}

		// apply the window brightness on the UI thread
		mHandler.post(new Runnable() {
			public void run() {
				try {
					setBrightness(brightness);
				} catch (Exception ex) {
					toastOnUIThread("error changing brightness: "
							+ ex.getMessage());
				}
			}
		});
	}

	private void toastOnUIThread(final String message) {
		// Posted to the main handler so callers on any thread can show a toast; nothing is shown
		// once the activity is finishing.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (ReaderActivity.this == null
							|| isFinishing())
						return;
					Toast.makeText(ReaderActivity.this, message,
							Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
					// ignore failures to show the toast
				}
			}
		});
	}

	private int getSystemBrightness() {
		// Converts the 0 to 255 system value to a percentage. Example: 128 / 2.55 rounds to 50;
		// automatic mode or a missing setting returns -1.
		int systemBrightness = -1;
		try {
			// Check system settings, if it's on auto return -1
			int mode = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			if (mode != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				systemBrightness = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
				systemBrightness = Math.round(systemBrightness / 2.55f);
			}

		} catch (Settings.SettingNotFoundException e) {
			ExceptionHandler.postTrace(e);
		}
		return systemBrightness;
	}

	private void setBrightness(int brightness) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Only the window's brightness changes, never the system setting. Example: 60 gives 0.6;
		// the 0.05 floor is never reached because changeBrightness keeps values at 10 or above.
		float screenBrightness = Math.max(0.05f, ((float) brightness) / 100);
		params.screenBrightness = screenBrightness;
		getWindow().setAttributes(params);
	}

	// ------------------------------------------------------------------------------------------------
	// Draw Methods
	// ------------------------------------------------------------------------------------------------

	private RMSurface getBitmap(String location, RMBook book) {
		// A null location opens the first page; either way the new position is rendered straight
		// away.
		if (location != null) {
			book.jumpToLocation(location);
		} else {
			book.jumpToPage(0);
		}

		RMSurface surface = getRMSurface(book);

		return surface;
	}

	/**
	 * Renders the current location of the book into a new surface.
	 * 
	 * @param book
	 * @return
	 */
	private RMSurface getRMSurface(RMBook book) {
		// A new ARGB_8888 bitmap is made for each render. Example: a 1280 x 1920 PDF page uses
		// 1280 x 1920 x 4 = 9,830,400 bytes.
		Bitmap bm = Bitmap.createBitmap(mImageWidth, mImageHeight,
				Bitmap.Config.ARGB_8888);
		try {
			// The CSS media type from the options helper must be set before drawing so colour and
			// font choices show in the render.
			book.setCSSMediaType(mOptionsHelper.getCssMediaType());
			RMSurface surface = new RMSurface(bm, "", getResources()
					.getConfiguration().orientation,
					book.getCurrentLocation());
			book.draw(surface);

			// Link hit areas, word filtering and bookmark detection are refreshed after each draw
			// so they match the page just rendered.
			mTouchHelper.refresh();

			if (mDirtyController != null) {
				mDirtyController.filterDirtyWords(this, book);
			}
			mBookmarkController.checkForBookmarks(this, book);

			return surface;
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so callers on the book-operation thread see
			// an IllegalArgumentException.
			throw new IllegalArgumentException("could not create RMSurface", e);
		}
	}

	// ------------------------------------------------------------------------------------------------
	// RMSDK Listener Methods
	// ------------------------------------------------------------------------------------------------

	public byte[] getDeviceKey() {
		// Each of these three accessors throws IllegalAccessError when called; sendMessage ignores
		// its arguments.
		throw new IllegalAccessError();
	}

	public String getExternalStoragePath() {
		throw new IllegalAccessError();
	}

	public String getUUID() {
		throw new IllegalAccessError();
	}

	public void sendMessage(int type, String message, int bytes) {
	}

	private void onInternalLinkPressed(final String newLoc) {
		Application.submitRMSDKOperation(new Runnable() { public void run() {
			String currentLoc = dlreader.currentBook.getCurrentLocation();
			// A positive comparison means the link target comes before the current location, so
			// the page is shown with a backward animation, otherwise with a forward one.
			int diff = dlreader.currentBook.compareLocations(currentLoc, newLoc);
			dlreader.currentBook.jumpToLocation(newLoc);
			if (diff > 0) {
				moveBy(-1, false);
			} else {
				moveBy(1, false);
			}
			mHandler.post(new Runnable() { public void run() {
				// A hidden overlay is flashed for 700 ms to show the new page number; an open
				// overlay stays open and is refreshed.
				if (!readerOverlay.isShown()) {
					showOverlay();
					mHandler.postDelayed(new Runnable() { public void run() {
						dismissOverlay();
					}}, 700);
				} else {
					showOverlay();
				}
			}});
		}});
	}

	private void onExternalLinkPressed(String extLink) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The link is URL-decoded as UTF-8 before parsing; any failure, including no app to
			// handle it, only shows a toast.
			i.setData(Uri.parse(URLDecoder.decode(extLink, "UTF-8")));
			startActivity(i);

			Analytics.setOtherGaIds(libraryItem);
			Analytics.uxEvent("href", extLink);
			Analytics.clearOtherGaIds();
		} catch (Exception e) {
			Toast.makeText(this, "Could not start " + extLink,
					Toast.LENGTH_SHORT).show();
		}
	}

	// ------------------------------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------------------------------

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The image size is stored under the mOldWidth and mOldHeight keys and read back by
		// onRestoreInstanceState.
		super.onSaveInstanceState(outState);

		outState.putInt("mOldWidth", mImageWidth);
		outState.putInt("mOldHeight", mImageHeight);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mOldWidth = savedInstanceState.getInt("mOldWidth", 0);
		mOldHeight = savedInstanceState.getInt("mOldHeight", 0);
	}

	private void fitDocumentWidth() {
		// Scales the rendered page so its width fills the screen. Example: an 800 px screen and a
		// 1280 px page give 0.625, which makes the page 1200 px tall; the zoom controller is
		// synced to the same matrix.
		float scale = (float) mScreenWidth / mImageWidth;
		mNavMatrix.setScale(scale, scale);
		mZoomController.matrix.set(mNavMatrix);
	}

	// last position delegate
	public void onJumpToRemotePosition(String locator) {
		// Called by LastPositionController when a remote position should be shown.
		gotoLocation(locator);
	}

	public void gotoLocation(final String location) {
		Application.submitRMSDKOperation(new Runnable() { public void run() {
			// The jump and render run on the book-operation thread; the position is saved only
			// when a surface was produced.
			showPagerLoader();
			RMSurface surface = getBitmap(location, dlreader.currentBook);
			if (surface != null) {
				currentBookmark = location;
				saveCurrentPlace();
			}
			updatePageOnMain(surface);
		}});
	}

	public void updatePageOnMain(final RMSurface surface) {
		// Drawing, the progress update and hiding the loader run on the main thread in that order,
		// and hiding the loader also clears mLoadingPage.
		mHandler.post(new Runnable() { public void run() {
			drawToPageView(surface);
			updateReadingProgressBar();
			hidePagerLoader();
		}});
	}

	public void onCleanOptionSelected(int position, String label) {
		// A chosen clean option is passed to the dirty word controller and the page is rendered
		// again to apply it.
		if (mDirtyController != null) {
			mDirtyController.onCleanOptionSelected(this, position, label);
			redrawToCurrentView();
		}
	}

	private void updateActionBar() {
		// Posted so it can be called from the book-operation thread; the title comes from the
		// loaded book.
		mHandler.post(new Runnable() {
			public void run() {
				ActionBar bar = getSupportActionBar();
				if (bar != null) {
					bar.setTitle(dlreader.currentBook.getTitle());
				}
			}
		});
	}

	private void jumpToBestStartingPosition() {
		// The stored last position is used only when no location is already set, so a location
		// from the contents screen or an earlier load wins; then the intent's jump target, then
		// currentBookmark, then the first page.
		if (currentBookmark == null && libraryItem != null && libraryItem.getLastPosition() != null) {
			LastPosition lastPosition = libraryItem.getLastPosition();
			dlreader.currentBook.jumpToLocation(lastPosition.getLocator());
		} else if (jumpToExtra != null) {
			dlreader.currentBook.jumpToLocation(jumpToExtra);
		} else if (currentBookmark != null) {
			dlreader.currentBook.jumpToLocation(currentBookmark);
		} else {
			dlreader.currentBook.jumpToPage(0);
		}
		
		// The extra is cleared so later reloads, such as after rotation, reopen at the current
		// location instead of the original target.
		currentBookmark = dlreader.currentBook.getCurrentLocation();
		jumpToExtra = null;
	}

	private void refreshBookmarksAndRedraw() {
		// Local bookmarks are reloaded before the redraw so the new page shows the updated marks.
		mBookmarkController.refreshLocal(libraryItem);
		redrawToCurrentView();
	}
}
