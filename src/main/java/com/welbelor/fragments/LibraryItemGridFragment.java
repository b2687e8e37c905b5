/*
 * Shows the account's order items in a grid and turns taps and long-presses into reading,
 * downloading, cancelling, archiving, deleting, or access-code actions. updateViews is the central
 * rebuild: it loads the full local list from BrunoApi, recounts it into the filter labels, sorts
 * it, then refills mEntries with the chosen subset and notifies the adapter. Download state
 * arrives through mDownloadListener, which is bound to the download service between onResume and
 * onPause. Each callback sets the matching item's isDownloading and percentDownloaded and redraws
 * only that visible cell. Network refreshes, deletes and e-mails do their work in a progress
 * Spinner's run method and touch views in onSuccess.
 */
package com.welbelor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.activities.rmsdk.ReaderActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.welbelor.adapters.LibraryItemAdapter;
import com.welbelor.core.Application;
import com.welbelor.core.DownloadListener;
import com.welbelor.core.DownloadManager;
import com.welbelor.core.DownloadService;
import com.welbelor.core.RecentLibraryItemCatalogPairComparator;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Gallup;
import com.welbelor.model.OrderItem;
import com.welbelor.preference.AccountPref;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.rmsdk.JoinAccountDialog;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.RestException;
import com.welbelor.util.Theme;
import com.welbelor.util.ThemeUtils;
import com.welbelor.util.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The sort and filter choices and the three counts persist on this object. Grid views and the
 * adapter are rebuilt by each onCreateView.
 */
public class LibraryItemGridFragment extends Fragment {
  private static final String TAG = Application.TAG("LibraryItemGridFragment");
  private static final boolean DEBUG = false;
  GridView mGridView;
  LibraryItemAdapter mAdapter;
  /**
   * The list handed to the adapter at creation. updateViews clears and refills this same instance
   * rather than assigning a new list, and it holds only the filtered, sorted subset, not every
   * order item.
   */
  final List<OrderItem> mEntries = new ArrayList<OrderItem>();
  /**
   * Static, so it is shared by every instance in the process. autoRefreshDataIfNeeded clears it on
   * first use, so at most one automatic refresh happens until the process restarts.
   */
  private static boolean shouldAutoCheckOnce = true;
  protected static final int CONTENTS_REQ_CODE = 1;
  /**
   * Binds mDownloadListener to the download service in onResume and unbinds in onPause, so
   * progress callbacks reach this fragment only while it is resumed.
   */
  private final DownloadManager mDownloadManager = new DownloadManager();

  /**
   * Each value equals a position in the library_sort_options array, because the sort dialog stores
   * the clicked position directly as mSortBy. handleSort treats every value other than 1 or 2 as
   * recent.
   */
  public static final int LIBRARY_SORT_RECENT = 0;
  public static final int LIBRARY_SORT_TITLE = 1;
  public static final int LIBRARY_SORT_AUTHOR = 2;

  /**
   * These values index FILTER_OPTIONS and the three labelled slots written by updateFilterSpinner,
   * so the filter array must keep exactly this order.
   */
  public static final int LIBRARY_VIEW_ALL = 0;
  public static final int LIBRARY_VIEW_DOWNLOAD_ONLY = 1;
  public static final int LIBRARY_VIEW_ARCHIVED_ONLY = 2;

  /**
   * SORT_OPTIONS stays as loaded. FILTER_OPTIONS entries are overwritten with "label (count)"
   * strings each time the counts change.
   */
  String[] SORT_OPTIONS;
  String[] FILTER_OPTIONS;

  /**
   * Both are read from account preferences in onCreate and written back whenever the user picks a
   * new option, so the choice survives restarts.
   */
  int mSortBy;
  int mFilterBy;

  // init with zeros, but these should be updated soon after update getLocalOrderItems
  int mCountPurchased;
  int mCountDownloaded;
  /**
   * updateCounts keeps archived equal to purchased minus downloaded. Archive and delete adjust
   * downloaded and archived by hand between full recounts.
   */
  int mCountArchived;

  Spinner mSortSpinner;

  private View mLoadingView;
  private TextView mSortText;
  private TextView mFilterText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A retained fragment keeps its fields across activity recreation. Only the view hierarchy is
    // rebuilt.
    setRetainInstance(true);

    SORT_OPTIONS = getResources().getStringArray(R.array.library_sort_options);
    FILTER_OPTIONS = getResources().getStringArray(R.array.library_filter_options);

    // Defaults apply on first use: recent order and the unfiltered view.
    mSortBy = PreferenceManager.getInstance().getInt(AccountPref.LIBRARY_SORT, LIBRARY_SORT_RECENT);
    mFilterBy = PreferenceManager.getInstance().getInt(AccountPref.LIBRARY_FILTER, LIBRARY_VIEW_ALL);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.library_grid, container, false);
    ThemeUtils.setBackgroundSafe(view, Theme.getInstance().getLibraryBgDrawable());

    mGridView = (GridView)view.findViewById(R.id.item_grid);
    // Each cell uses the item_front layout over mEntries. The grid starts empty until updateViews
    // fills the list on resume.
    mAdapter = new LibraryItemAdapter(getActivity(), R.layout.item_front, mEntries);
    mGridView.setAdapter(mAdapter);
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // The item comes from the adapter, so it is one of the currently filtered entries.
        OrderItem libraryItem = (OrderItem)parent.getItemAtPosition(position);

        // The checks run in order, so an access-code item never reaches the reader or a download.
        // A downloaded item opens the reader, an in-progress item may be cancelled, and anything
        // else starts a download.
        if (libraryItem.isAccessCode) {
          showAccessCodeDialog(libraryItem);
        } else if (libraryItem.isDownloaded()) {
          ReaderActivity.startActivity(getActivity(), libraryItem);
        } else if (libraryItem.isDownloading) {
          // A negative percent means queued but not yet started, because downloadPending and every
          // error callback set -1. Once downloadStarting sets 1, a tap only shows the
          // cannot-cancel toast.
          if (libraryItem.percentDownloaded < 0) {
            DownloadService.cancelDownload(getActivity(), libraryItem);
          } else {
            Toast.makeText(getActivity(), R.string.cant_cancel_running_download, Toast.LENGTH_SHORT).show();
          }
        } else {
          startDownload(libraryItem);
        }
      }
    });

    // Returning true consumes the long-press, so the normal click handler does not also fire for
    // the same touch.
    mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
        OrderItem libraryItem = (OrderItem)parent.getItemAtPosition(position);
        if (libraryItem.isAccessCode) {
          showGallupDialog(getActivity(), libraryItem);
        } else if (libraryItem.isDownloaded()) {
          showDownloadedDialog(getActivity(), libraryItem);
        } else {
          // This branch receives every item that is neither an access code nor downloaded,
          // including one that is currently downloading.
          showArchivedDialog(getActivity(), libraryItem);
        }
        return true;
      }
    });

    mLoadingView = view.findViewById(R.id.loading);
    mLoadingView.setVisibility(View.GONE);

    // Despite their names, both "spinners" are text views that open single-choice dialogs when
    // clicked.
    initFilterSpinner(view);
    initSortSpinner(view);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The grid is rebuilt from the local store before the service is bound, so progress callbacks
    // can find their items through mAdapter.getLibraryItem.
    updateViews();
    // Paired with doUnbindService in onPause. Binding in onResume keeps the bind and unbind calls
    // balanced.
    mDownloadManager.doBindService(getActivity(), mDownloadListener);
  }

  @Override
  public void onPause() {
    super.onPause();
    mDownloadManager.doUnbindService(getActivity());
  }

  private void initSortSpinner(View view) {
    mSortText = (TextView)view.findViewById(R.id.library_sort_by);
    mSortText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Sort by");
        // The current mSortBy is pre-checked. The clicked position is both the SORT_OPTIONS index
        // and the sort constant.
        builder.setSingleChoiceItems(SORT_OPTIONS, mSortBy, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int position) {
            mSortText.setText(SORT_OPTIONS[position]);
            mSortBy = position;

            // Only the already filtered mEntries is re-sorted in place. Filtering does not depend
            // on order, so no reload from the store is needed.
            handleSort(mEntries, position);

            mAdapter.notifyDataSetChanged();

            // remember
            PreferenceManager.getInstance().put(AccountPref.LIBRARY_SORT, position);

            ActivityUtil.dismissNoException(dialogInterface);
          }

        });
        builder.create().show();
      }
    });
  }

  /**
   * Used for LIBRARY_SORT_RECENT and for any unrecognised sort value.
   */
  static final Comparator<OrderItem> SORT_RECENT = new RecentLibraryItemCatalogPairComparator();

  static final Comparator<OrderItem> SORT_TITLE = new Comparator<OrderItem>() {
    @Override
    public int compare(OrderItem li1, OrderItem li2) {
      // Compares titles case-insensitively, so "apple" and "Apple" compare equal and keep their
      // previous relative order.
      return li1.getName().toString().compareToIgnoreCase(li2.getName().toString());
    }
  };

  static final Comparator<OrderItem> SORT_AUTHOR = new Comparator<OrderItem>() {
    @Override
    public int compare(OrderItem li1, OrderItem li2) {
      // Authors compare case-insensitively, and items without an author sort after every named
      // one. Two null authors compare equal. For example, authors [null, "b", "A"] end up as ["A",
      // "b", null].
      return li1.getAuthor() == null && li2.getAuthor() == null ? 0 : li1.getAuthor() == null ? 1
                                                                                              : li2.getAuthor() == null ? -1 : li1.getAuthor().toString()
                                                                                                                                  .compareToIgnoreCase(
                                                                                                                                      li2.getAuthor()
                                                                                                                                         .toString());
    }
  };

  /**
   * Sorts the given list in place. Collections.sort is stable, so items with equal keys keep the
   * order they had before.
   */
  void handleSort(List<OrderItem> items, int sortBy) {

    if (sortBy == LIBRARY_SORT_TITLE) {
      Collections.sort(items, SORT_TITLE);
    } else if (sortBy == LIBRARY_SORT_AUTHOR) {
      Collections.sort(items, SORT_AUTHOR);
    } else {
      Collections.sort(items, SORT_RECENT);
    }
  }

  private void initFilterSpinner(View view) {
    mFilterText = (TextView)view.findViewById(R.id.library_filter_by);
    mFilterText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.view_options);
        // The clicked position is both the FILTER_OPTIONS index and the filter constant.
        builder.setSingleChoiceItems(FILTER_OPTIONS, mFilterBy, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int position) {
            mFilterText.setText(FILTER_OPTIONS[position]);
            mFilterBy = position;

            // A full updateViews is needed here, not a filter on mEntries. mEntries holds only the
            // previous subset, and a wider filter must start from every local item.
            updateViews();

            // remember
            PreferenceManager.getInstance().put(AccountPref.LIBRARY_FILTER, position);

            ActivityUtil.dismissNoException(dialogInterface);
          }
        });
        builder.create().show();
      }
    });
  }

  /**
   * Every item that is not downloaded counts as archived, including one still downloading. For
   * example, 10 items with 4 downloaded give 10 purchased, 4 downloaded and 6 archived.
   */
  private void updateCounts(List<OrderItem> items) {
    mCountPurchased = items.size();
    mCountDownloaded = 0;
    for (OrderItem item : items) {
      if (item.isDownloaded()) {
        mCountDownloaded++;
      }
    }
    mCountArchived = mCountPurchased - mCountDownloaded;
    // Only the label strings change here. The caller decides when they are shown.
    updateFilterSpinner();
  }

  private void updateFilterSpinner() {
    String countFormat = "%s (%d)";
    // The base labels are re-read from resources each time, so repeated calls do not stack counts.
    // A label X with a count of 4 becomes "X (4)" rather than "X (3) (4)".
    String[] options = getResources().getStringArray(R.array.library_filter_options);
    FILTER_OPTIONS[0] = String.format(countFormat, options[0], mCountPurchased);
    FILTER_OPTIONS[1] = String.format(countFormat, options[1], mCountDownloaded);
    FILTER_OPTIONS[2] = String.format(countFormat, options[2], mCountArchived);
  }

  /**
   * Appends to adapterItems without clearing it, so the caller must clear first. The order of
   * allItems is kept, which is why updateViews sorts before filtering.
   */
  void handleFilter(List<OrderItem> adapterItems, List<OrderItem> allItems, int filterBy) {
    if (filterBy == LIBRARY_VIEW_ALL) {
      adapterItems.addAll(allItems);
    } else {
      for (OrderItem item : allItems) {
        if (filterBy == LIBRARY_VIEW_DOWNLOAD_ONLY && item.isDownloaded()) {
          adapterItems.add(item);
        } else if (filterBy == LIBRARY_VIEW_ARCHIVED_ONLY && !item.isDownloaded()) {
          adapterItems.add(item);
        }
      }
    }
  }

  /**
   * Does nothing without an account id, and shows a toast when offline. The optional afterRefresh
   * runs only after a successful refresh while the fragment still has a view and a live activity.
   * Any exception it throws is logged and not rethrown.
   */
  public void refreshLibraryItems(final Runnable afterRefresh) {
    if (BrunoApi.getAccountId() != null) {
      if (Application.isNetworkConnected()) {
        new com.pf.inktera.activities.utils.Spinner<Void, Void>(getActivity(), getString(R.string.refreshing)) {
          @Override
          protected Void run(Void... params) throws Exception {
            // The remote calls are skipped if the fragment has already lost its view or activity
            // by the time the work runs.
            if (getView() != null && getActivity() != null) {
              refreshRemoteData();
            }
            return null;
          }

          @Override
          protected void onSuccess(Void result) {
            // Views are touched only while the fragment still has a view and its activity is not
            // finishing.
            if (getView() != null && getActivity() != null && !getActivity().isFinishing()) {
              updateViews();
              if (afterRefresh != null) {
                try {
                  afterRefresh.run();
                } catch (Exception e) {
                  Log.e(TAG, "could not run after runnable", e);
                }
              }
            }
          }

        }.execute();
      } else {
        Toast.makeText(getActivity(), "Can't refresh without network connection", Toast.LENGTH_LONG).show();
      }
    }
  }

  private void updateViews() {
    // There is a case where the fragment isn't added
    if (getView() != null && getActivity() != null) {
      // This is always the full local list. The filter is applied later into mEntries.
      List<OrderItem> items = BrunoApi.getInstance().getLocalOrderItems();

      // Counts are taken before the filter label is set two lines below, so the label shows the
      // fresh numbers.
      updateCounts(items);
      // The full list is sorted before filtering so that mEntries inherits the chosen order.
      handleSort(items, mSortBy);
      mFilterText.setText(FILTER_OPTIONS[mFilterBy]);
      // The same list instance is cleared and refilled, then the adapter is notified once after
      // filtering.
      mEntries.clear();
      handleFilter(mEntries, items, mFilterBy);
      mAdapter.notifyDataSetChanged();

      TextView gridTitle = (TextView)getView().findViewById(R.id.filter_title);
      if (gridTitle != null) {
        // Shown only while the library is empty.
        if (items.isEmpty()) {
          gridTitle.setText(R.string.no_items_purchased);
          gridTitle.setVisibility(View.VISIBLE);
        } else {
          gridTitle.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * When online, creates an anonymous account and passes a callback that reloads the grid and
   * starts downloads for the items that callback reports as new. The grid is always refreshed from
   * local data right away as well, so with a network it refreshes twice.
   */
  public void onShowTab() {
    if (getActivity() != null && !getActivity().isFinishing()) {
      if (NetworkUtil.isNetworkConnected(getActivity())) {
        BrunoApi.createAnonymousAccount(getActivity(), getString(R.string.setting_up_library), new Runnable() {
          @Override
          public void run() {
            List<OrderItem> newItems = updateViewsAndNotifyChanges();
            DownloadService.startDownload(newItems);
          }
        });
      }
      updateViewsAndNotifyChanges();
    }
  }

  /**
   * The order is reload grid, then migrate bookmarks, then compare with the previous visit. The
   * returned items are what onShowTab hands to DownloadService.startDownload.
   */
  private List<OrderItem> updateViewsAndNotifyChanges() {
    updateViews();
    Application.migrateBookmarksIfNeeded(getActivity());
    return notifyChangesSinceLastTime();
  }

  /**
   * Compares against a fresh read of the full local list, not the filtered mEntries, so items
   * hidden by the current filter still count.
   */
  private List<OrderItem> notifyChangesSinceLastTime() {
    return new NewLibraryItemController().notifyChangesSinceLastTime(getActivity(), BrunoApi.getInstance()
                                                                                            .getLocalOrderItems());
  }

  void autoRefreshDataIfNeeded() {
    // only auto refresh once per run and network is available
    if (shouldAutoCheckOnce && NetworkUtil.isNetworkConnected(getActivity())) {
      // The flag is cleared before the refresh starts, so a failed or still-running refresh does
      // not trigger another automatic one.
      shouldAutoCheckOnce = false;
      refreshLibraryItems(null);
    }
  }

  /**
   * Fills the gallup_access_code layout with the gallup name and code. The website and e-mail
   * buttons lead to the same handlers as the long-press menu.
   */
  void showAccessCodeDialog(final OrderItem libraryItem) {

    LayoutInflater factory = LayoutInflater.from(getActivity());
    final View view = factory.inflate(R.layout.gallup_access_code, null);

    TextView beforeAccessCode = (TextView)view.findViewById(R.id.title);
    // The gallup name is formatted into the your_access_code_is string, and the dialog title shows
    // it too.
    beforeAccessCode.setText(getString(R.string.your_access_code_is, libraryItem.gallup.name));

    TextView accessCode = (TextView)view.findViewById(R.id.access_code);
    accessCode.setText(libraryItem.gallup.accessCode);

    new AlertDialog.Builder(getActivity()).setTitle(libraryItem.gallup.name)
                                          .setIcon(0)
                                          .setView(view)
                                          .setCancelable(true)
                                          .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                              ActivityUtil.dismissNoException(dialog);
                                            }
                                          })
                                          .setPositiveButton(getString(R.string.go_to_website),
                                                             new DialogInterface.OnClickListener() {
                                                               @Override
                                                               public void onClick(DialogInterface dialog,
                                                                                   int whichButton) {
                                                                 onClickGoToWebsite(libraryItem);
                                                               }
                                                             })
                                          .setNegativeButton(R.string.email_directions,
                                                             new DialogInterface.OnClickListener() {
                                                               @Override
                                                               public void onClick(DialogInterface dialog,
                                                                                   int whichButton) {
                                                                 onClickEmailDirections(libraryItem);
                                                               }
                                                             })
                                          .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                              ActivityUtil.dismissNoException(dialog);
                                            }
                                          })
                                          .show();
  }

  /**
   * String.replace swaps every literal "{{access_code}}" in the target URL for the code. A
   * template "x/{{access_code}}" with code "A1" becomes "x/A1", which is then opened with
   * ACTION_VIEW.
   */
  void onClickGoToWebsite(OrderItem libraryItem) {
    Gallup gallup = libraryItem.gallup;
    String finder = "{{access_code}}";
    String targetUrl = gallup.targetUrl.replace(finder, gallup.accessCode);
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
    startActivity(browserIntent);
  }

  /**
   * Anonymous accounts get a message and no request. Otherwise the e-mail is sent inside the
   * Spinner's run, and onSuccess reports the current account's address.
   */
  void onClickEmailDirections(final OrderItem libraryItem) {
    if (BrunoApi.isAnonymous()) {
      // don't allow anonymous emails
      ActivityUtil.showMessage(getActivity(),
                               getString(R.string.email),
                               getString(R.string.no_email_please_register_or_sign));
      return;
    }
    new com.pf.inktera.activities.utils.Spinner<Void, Void>(getActivity(), getString(R.string.spinner_sending)) {
      @Override
      protected void onSuccess(Void result) {
        String message = getString(R.string.email_sent_to_x, BrunoApi.getInstance().getCurrentAccount().email);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
      }

      @Override
      protected Void run(Void... params) throws Exception {
        // The send is skipped if the fragment has lost its view or activity before the work runs.
        if (getView() != null && getActivity() != null) {
          BrunoApi.getInstance().sendGallupEmail(libraryItem.gallup);
        }
        return null;
      }
    }.execute();
  }

  /**
   * Menu positions follow itemsMark: 0 opens the website and 1 e-mails directions, the same two
   * actions as the access-code dialog's buttons.
   */
  public void showGallupDialog(final Activity context, final OrderItem libraryItem) {
    final CharSequence[] itemsMark = { context.getString(R.string.go_to_website),
        context.getString(R.string.email_directions) };

    new AlertDialog.Builder(context).setTitle(context.getString(R.string.view_options))
                                    .setItems(itemsMark, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int item) {
                                        switch (item) {
                                          case 0: // website
                                            onClickGoToWebsite(libraryItem);
                                            break;
                                          case 1: // email
                                            onClickEmailDirections(libraryItem);
                                            break;
                                        }
                                      }
                                    })
                                    .show();
  }

  /**
   * Menu positions follow itemsMark: 0 reads, 1 archives and 2 asks to delete. Read opens
   * ReaderActivity with the item's id under the "libraryItemId" extra.
   */
  public void showDownloadedDialog(final Activity context, final OrderItem libraryItem) {
    final CharSequence[] itemsMark = { context.getString(R.string.library_options_read),
        context.getString(R.string.library_options_archive), context.getString(R.string.library_options_delete) };

    new AlertDialog.Builder(context).setTitle(context.getString(R.string.view_options))
                                    .setItems(itemsMark, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int item) {
                                        switch (item) {
                                          case 0: // read
                                          {
                                            Intent intent = new Intent(context, ReaderActivity.class);
                                            intent.putExtra("libraryItemId", libraryItem.id);
                                            context.startActivity(intent);
                                            break;
                                          }
                                          case 1: // archive
                                          {
                                            archiveItem(context, libraryItem);
                                            break;
                                          }
                                          case 2: // delete
                                          {
                                            showDeleteDialog(context, libraryItem);
                                            break;
                                          }
                                        }
                                      }

                                      // Archives through BrunoApi and moves one item from
                                      // downloaded to archived without recounting. For example,
                                      // counts 4 and 6 become 3 and 7. Only this cell is redrawn
                                      // and mEntries is not refiltered, so the item stays in the
                                      // grid until the next updateViews.
                                      private void archiveItem(final Activity context, final OrderItem libraryItem) {
                                        BrunoApi.getInstance().archiveOrderItem(libraryItem);
                                        Toast.makeText(context, R.string.library_archive_complete, Toast.LENGTH_SHORT)
                                             .show();
                                        mCountDownloaded--;
                                        mCountArchived++;
                                        updateFilterSpinner();
                                        updateDownloadProgress(libraryItem);
                                      }
                                    })
                                    .show();
  }

  /**
   * Menu positions follow itemsMark: 0 starts a download and 1 asks to delete.
   */
  public void showArchivedDialog(final Activity context, final OrderItem libraryItem) {
    final CharSequence[] itemsMark = { context.getString(R.string.library_options_download),
        context.getString(R.string.library_options_delete) };
    new AlertDialog.Builder(context).setTitle(context.getString(R.string.view_options))
                                    .setItems(itemsMark, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int item) {
                                        switch (item) {
                                          case 0: // download
                                            startDownload(libraryItem);
                                            break;
                                          case 1: // delete
                                            showDeleteDialog(context, libraryItem);
                                            break;
                                        }

                                      }
                                    })
                                    .show();
  }

  /*
   * Show the Delete Confirmation
   */
  public void showDeleteDialog(Context context, final OrderItem orderItem) {
    // The negative button keeps the item. The positive button runs the delete inside a Spinner and
    // reloads the grid in onSuccess.
    final AlertDialog dialog = new AlertDialog.Builder(context)
                                              .setTitle(context.getString(R.string.library_options_delete))
                                              .setIcon(0)
                                              .setMessage(context.getString(R.string.library_delete_confirmation,
                                                                            orderItem.edition.name))
                                              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                  ActivityUtil.dismissNoException(dialog);
                                                }
                                              })
                                              .setNegativeButton(R.string.library_keep,
                                                                 new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialog,
                                                                                       int whichButton) {
                                                                     ActivityUtil.dismissNoException(dialog);
                                                                   }
                                                                 })
                                              .setPositiveButton(R.string.library_delete,
                                                                 new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialog,
                                                                                       int whichButton) {
                                                                     new com.pf.inktera.activities.utils.Spinner<Void, Void>(getActivity(),
                                                                                             getString(R.string.library_deleting)) {
                                                                       @Override
                                                                       protected void onSuccess(Void result) {
                                                                         // The grid is reloaded so the deleted item
                                                                         // disappears and all three counts are recomputed
                                                                         // from the store.
                                                                         updateViews();
                                                                         Toast.makeText(this.context,
                                                                                        R.string.library_delete_complete,
                                                                                        Toast.LENGTH_SHORT).show();
                                                                       }

                                                                       @Override
                                                                       protected Void run(Void... params) throws Exception {
                                                                         // There is a case where the fragment isn't added
                                                                         if (getView() != null &&
                                                                             getActivity() != null) {
                                                                           // A downloaded item is archived before it is
                                                                           // deleted, and its count comes off downloaded; any
                                                                           // other item comes off archived. The purchased count
                                                                           // is left to updateViews in onSuccess.
                                                                           if (orderItem.isDownloaded()) {
                                                                             BrunoApi.getInstance()
                                                                                     .archiveOrderItem(orderItem);
                                                                             mCountDownloaded--;
                                                                           } else {
                                                                             mCountArchived--;
                                                                           }
                                                                           updateFilterSpinner();
                                                                           BrunoApi.getInstance()
                                                                                   .deleteOrderItem(orderItem);
                                                                         }
                                                                         return null;
                                                                       }
                                                                     }.execute();

                                                                   }
                                                                 }).create();

    dialog.show();
  }

  /**
   * Shows the network dialog and returns false when offline. Otherwise the download service gets a
   * PendingIntent that opens the bookstore at the library. adobeUserId is null from a tap and
   * comes from the join-account dialog after an RM error.
   */
  private boolean startDownload(OrderItem libraryItem, String adobeUserId) {
    if (!Application.isNetworkConnected()) {
      ActivityUtil.showNetworkDialog(getActivity());
      return false;
    }
    PendingIntent contentIntent = PendingIntent.getActivity(getActivity(),
                                                            0,
                                                            BookstoreActivity.newIntentAtLibrary(getActivity()),
                                                            0);

    DownloadService.startDownload(getActivity(), libraryItem, contentIntent, adobeUserId);
    return true;
  }

  /**
   * Marks the item pending at once so the grid shows it queued before the service reports back,
   * but only when a download was started.
   */
  private void startDownload(OrderItem libraryItem) {
    if (startDownload(libraryItem, null)) {
      // update the display immediately
      mDownloadListener.downloadPending(libraryItem.id);
    }
  }

  private View findLibraryItemView(Long libraryItemId) {

    // Only visible cells are searched, so the result is null for any item scrolled out of view.
    for (int i = mGridView.getFirstVisiblePosition(); i <= mGridView.getLastVisiblePosition(); i++) {
      // child indices are relative to the first visible position
      View childAt = mGridView.getChildAt(i - mGridView.getFirstVisiblePosition());

      if (childAt != null) {
        // Each cell's OrderItem is read from the tag stored under the item_front_title key. Any
        // cell without such a tag is passed over.
        Object tag = childAt.getTag(R.id.item_front_title);
        if (tag instanceof OrderItem) {
          OrderItem libraryItem = (OrderItem)tag;

          // equals compares the boxed ids by value. Using == on the two Long objects would compare
          // references instead.
          if (libraryItemId.equals(libraryItem.id)) {
            return childAt;
          }
        }
      }
    }

    return null;
  }

  /**
   * Nothing happens when the item is not on screen. Otherwise the redraw of that one cell is
   * handed to ActivityUtil.runOnUiThreadSafely with the activity, not a full notifyDataSetChanged.
   */
  private void updateDownloadProgress(final OrderItem libraryItem) {
    final View view = findLibraryItemView(libraryItem.id);

    if (view != null) {
      ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
        @Override
        public void run() {
          mAdapter.updateDownloadProgressView(view, libraryItem, null);
        }
      });
    }
  }

  /**
   * Callbacks drive each item's state: pending sets downloading with -1, starting sets 1, updates
   * set the reported percent, and finished clears downloading. Cancel and every error clear
   * downloading and reset to -1. The tap handler reads these fields to decide whether a cancel is
   * allowed.
   */
  DownloadListener mDownloadListener = new DownloadListener() {
    @Override
    public void serviceReady() {

    }

    @Override
    public void networkError(long libraryItemId) {
      // getLibraryItem can return null when the item is not among the adapter's entries. In that
      // case only the error dialog is shown.
      OrderItem libraryItem = mAdapter.getLibraryItem(libraryItemId);
      if (libraryItem != null) {
        libraryItem.isDownloading = false;
        libraryItem.percentDownloaded = -1;
        updateDownloadProgress(libraryItem);
      }
      ActivityUtil.showErrorDialog(getActivity(),
                                   getString(R.string.error),
                                   getString(R.string.library_network_problem));
    }

    @Override
    public void generalError(long libraryItemId, String string) {
      OrderItem libraryItem = mAdapter.getLibraryItem(libraryItemId);
      if (libraryItem != null) {
        libraryItem.isDownloading = false;
        libraryItem.percentDownloaded = -1;
        updateDownloadProgress(libraryItem);
      }

      // pull out error codes
      if (string.contains(LibraryItemGridFragment.this.getString(R.string.E_ADEPT_REQUEST_EXPIRED))) {
        ActivityUtil.showTimeDialog(getActivity(), string);
      } else {

        ActivityUtil.showErrorDialog(getActivity(), getString(R.string.error), string);
      }
    }

    @Override
    public void onDownloadRMException(long orderItemId, ArrayList<String> errorMessages) {
      final OrderItem libraryItem = mAdapter.getLibraryItem(orderItemId);

      if (libraryItem != null) {
        libraryItem.isDownloading = false;
        libraryItem.percentDownloaded = -1;
        updateDownloadProgress(libraryItem);
      }

      // The error messages go to AdobeApi. When its join-account dialog succeeds, the same item is
      // downloaded again with the returned user id.
      AdobeApi.getInstance().handleErrors(getActivity(), errorMessages, new JoinAccountDialog.OnSuccessListener() {
        @Override
        public void onSuccess(DialogInterface dialog, String email, String userId, String vendor) {
          dialog.dismiss();
          startDownload(libraryItem, userId);
        }
      });
    }

    @Override
    public void downloadUpdate(long libraryItemId, int percent) {
      OrderItem libraryItem = mAdapter.getLibraryItem(libraryItemId);
      if (libraryItem != null) {
        libraryItem.isDownloading = true;
        libraryItem.percentDownloaded = percent;
        updateDownloadProgress(libraryItem);
      }
    }

    @Override
    public void downloadStarting(long libraryItemId) {
      OrderItem libraryItem = mAdapter.getLibraryItem(libraryItemId);
      if (libraryItem != null) {
        libraryItem.isDownloading = true;
        // 1 rather than 0 keeps the percent non-negative, so a tap now shows the cannot-cancel
        // toast instead of cancelling.
        libraryItem.percentDownloaded = 1;
        updateDownloadProgress(libraryItem);
      }
    }

    @Override
    public void downloadPending(long libraryItemId) {
      OrderItem libraryItem = mAdapter.getLibraryItem(libraryItemId);
      if (libraryItem != null) {
        libraryItem.isDownloading = true;
        // -1 marks the item queued, which keeps it cancellable from a tap.
        libraryItem.percentDownloaded = -1;
        updateDownloadProgress(libraryItem);
      }
    }

    @Override
    public void downloadFinished(long libraryItemId) {
      OrderItem libraryItem = mAdapter.getLibraryItem(libraryItemId);
      if (libraryItem != null) {
        libraryItem.isDownloading = false;
        updateDownloadProgress(libraryItem);
        // The whole grid is rebound because the finished item now takes the downloaded path in
        // taps and filters.
        mAdapter.notifyDataSetChanged();
      }
      // the finished book counts as downloaded from now on (archiving adjusts these counts by hand)
      updateCounts(BrunoApi.getInstance().getLocalOrderItems());
    }

    @Override
    public void downloadCanceled(long libraryItemId) {
      OrderItem libraryItem = mAdapter.getLibraryItem(libraryItemId);
      if (libraryItem != null) {
        libraryItem.isDownloading = false;
        libraryItem.percentDownloaded = -1;
        updateDownloadProgress(libraryItem);
      }
    }

    @Override
    public void cancelFailed() {
      // This comes from the service, so the toast matches the one shown when a tap tries to cancel
      // a running download.
      Toast.makeText(getActivity(), R.string.cant_cancel_running_download, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void allDownloadsFinished() {
      // The whole grid is rebound once the service reports nothing left to download.
      mAdapter.notifyDataSetChanged();
    }

    @Override
    public void serviceFinishing() {
    }
  };

  /**
   * The three refreshes run in order: account, order items at the device thumbnail size, then
   * bookmarks. The first exception skips the rest and propagates to the Spinner's run.
   */
  private void refreshRemoteData() throws ConnectException, RestException, IOException {
    BrunoApi.getInstance().refreshAccount();
    BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
    BrunoApi.getInstance().refreshBookmarks();
  }

}
