/*
 * Converts the per-order-item datasets written by BookmarkMigrator0to1 into entries of the
 * bookmark data superset. It runs only when the meta dataset has the v1 stamp and lacks the 1-to-2
 * stamp. migrateIfNeeded calls migrate and then commitMigration, so the stamps change only after
 * migrate returns without throwing.
 */
package com.welbelor.model;

import android.app.Activity;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DatasetMetadata;
import com.welbelor.aws.DataSuperset;
import com.welbelor.aws.SyncProvider;
import com.welbelor.core.Application;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookmarkMigrator1to2 extends BookmarkMigrator0to1
{
  private static final boolean DEBUG = false;

  private static final String TAG = Application.TAG("BookmarkMigrator1to2");

  private boolean needsMigration()
  {
    boolean result = mMeta.get(SyncProvider.MetaKeys.bm_migrated_ts_v1.toString()) != null &&
      mMeta.get(SyncProvider.MetaKeys.bm_migrated_ts_1_to_2.toString()) == null;
    return result;
  }

  @Override void migrate(Activity activity) throws Exception
  {
    // matches() requires the whole name to fit, so oi:42:bm qualifies while oi:42:bm:x or any
    // other dataset name is skipped.
    final Pattern PATTERN = Pattern.compile("oi:(\\d+):bm"); // meaning "oi:NUMBER:bm"
    DataSuperset dataset = Application.getSyncProvider().getBookmarkDataSuperset();
    try
    {
      List<DatasetMetadata> allDatasets = Application.getSyncProvider().getDatasetMetadataList();
      // The dialog max counts every dataset, but only the matching ones advance it, so the bar can
      // stop below its maximum.
      showProgress(activity, allDatasets.size());
      for (DatasetMetadata meta : allDatasets)
      {
        String datasetKey = meta.getDatasetName();
        Matcher m = PATTERN.matcher(datasetKey);
        if (m.matches())
        {
          String orderItemId = m.group(1);
          Dataset legacyDataset = Application.getSyncProvider().getDataset(datasetKey);
          for (Map.Entry<String, String> entry : legacyDataset.getAll().entrySet())
          {
            // Old key abc in dataset oi:42:bm becomes oi:42:bm:abc, the same form
            // getDataSupersetKey produces when the old key is the sync UUID.
            String newKey = Bookmark.getDataSupersetPrefix(orderItemId) + entry.getKey();
            dataset.put(newKey, entry.getValue());
          }
          // The legacy dataset is deleted and then synchronized, which sends the deletion through
          // the sync provider.
          legacyDataset.delete();
          Application.getSyncProvider().synchronizeRemoteWins(legacyDataset);
          incrementProgress(activity);
        }

      }
    }
    finally
    {
      // Runs even if copying fails partway, so entries already moved into the superset are synced.
      Application.getSyncProvider().synchronizeRemoteWins(dataset);
      dismissProgress(activity);
    }
  }


  @Override protected void commitMigration()
  {
    mMeta.put(SyncProvider.MetaKeys.bm_migrated_ts_1_to_2.toString(), String.valueOf(System.currentTimeMillis()));
    mMeta.remove(SyncProvider.MetaKeys.bm_migrated_ts_v1.toString());
    syncDataset(mMeta);
  }

  public static boolean migrateIfNeeded(Activity activity) throws Exception
  {
    boolean migrated = false;
    BookmarkMigrator1to2 migrator = new BookmarkMigrator1to2();
    if (migrator.needsMigration())
    {
      migrator.migrate(activity);
      migrator.commitMigration();
      migrated = true;
    }
    return migrated;
  }
}
