/*
 * Copies bookmarks fetched from the server into one sync dataset per order item, with a horizontal
 * progress dialog that advances once per bookmark. It then synchronizes each dataset with
 * remote-wins and records a completion timestamp in the meta dataset. Its needsMigration is fixed
 * to false and migrate is deprecated. The subclasses reuse its progress helpers, syncDataset and
 * the shared mMeta field, and supply their own migrate and commitMigration.
 */
package com.welbelor.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.util.LongSparseArray;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.welbelor.aws.SyncProvider;
import com.welbelor.core.Application;
import com.welbelor.util.ActivityUtil;

import java.util.List;

public class BookmarkMigrator0to1
{
  private static final boolean DEBUG = false;

  private static final String TAG = Application.TAG("BookmarkMigrator");

  /**
   * Read when the object is created. The subclasses both test and stamp this meta dataset to
   * decide whether a migration has already run.
   */
  Dataset mMeta = Application.getSyncProvider().getMetaDataset();
  ProgressDialog mProgress;

  private boolean needsMigration()
  {
    return false;
  }

  @Deprecated
  void migrate(Activity activity) throws Exception
  {
    List<Bookmark> bookmarks = BrunoApi.getInstance().refreshBookmarks();

    if (bookmarks != null && !bookmarks.isEmpty())
    {
      // Caches one Dataset per order item, so that many bookmarks for the same item fetch its
      // dataset once and the loop below syncs it once.
      LongSparseArray<Dataset> map = new LongSparseArray<>();
      showProgress(activity, bookmarks.size());

      for (int i = 0; i < bookmarks.size(); i++)
      {
        Bookmark bookmark = bookmarks.get(i);
        long orderItemId = bookmark.orderItemId;
        Dataset dataset = map.get(orderItemId);
        if (dataset == null)
        {
          dataset = Application.getSyncProvider().getBookmarksDataset(orderItemId);
          map.put(orderItemId, dataset);
        }
        String key = bookmark.ensureSyncUuid();
        // Each bookmark is stored under its own sync UUID inside its order item's dataset.
        dataset.put(key, bookmark.toSyncJson());
        incrementProgress(activity);
      }

      for (int i = 0; i < map.size(); i++)
      {
        Dataset dataset = map.valueAt(i);
        if (dataset != null)
        {
          syncDataset(dataset);
        }
        else
        {
          throw new NullPointerException("Dataset is null. How can this be?!?");
        }
      }

      dismissProgress(activity);
    }
  }

  protected void dismissProgress(Activity activity)
  {
    ActivityUtil.runOnUiThreadSafely(activity, new Runnable()
    {
      @Override public void run()
      {
        ActivityUtil.dismissNoException(mProgress);
      }
    });
  }

  protected void incrementProgress(Activity activity)
  {
    ActivityUtil.runOnUiThreadSafely(activity, new Runnable()
    {
      @Override public void run()
      {
        // mProgress is assigned only inside the runnable posted by showProgress, so this method
        // and dismissProgress must follow a call to showProgress.
        mProgress.incrementProgressBy(1);
      }
    });
  }

  protected void showProgress(final Activity activity, final int max)
  {
    ActivityUtil.runOnUiThreadSafely(activity, new Runnable()
    {
      @Override public void run()
      {
        mProgress = createProgress(activity, max);
        mProgress.show();
      }
    });
  }

  protected ProgressDialog createProgress(Activity activity, int max)
  {
    ProgressDialog dialog = new ProgressDialog(activity);
    // The dialog can't be cancelled while the copy runs. Its max equals the bookmark count, so
    // each increment stands for one bookmark.
    dialog.setCancelable(false);
    dialog.setTitle("Migrating bookmarks...");
    dialog.setIndeterminate(false);
    dialog.setProgress(0);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setMax(max);
    return dialog;
  }

  protected void commitMigration()
  {
    // Stores the current time in milliseconds under the v1 key. BookmarkMigrator1to2 takes this
    // key's presence to mean that per-item datasets exist.
    mMeta.put(SyncProvider.MetaKeys.bm_migrated_ts_v1.toString(), String.valueOf(System.currentTimeMillis()));
    syncDataset(mMeta);
  }

  protected void syncDataset(Dataset dataset)
  {
    Application.getSyncProvider().synchronizeRemoteWins(dataset);
  }
}
