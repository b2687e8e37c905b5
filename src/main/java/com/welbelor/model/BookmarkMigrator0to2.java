/*
 * Moves server bookmarks into the single "marks" data superset, each under its oi:<id>:bm:<uuid>
 * key, when the meta dataset holds no records at all. migrateIfNeeded runs migrate and then
 * commitMigration, which stamps the 1-to-2 time and drops the v1 key.
 */
package com.welbelor.model;

import android.app.Activity;

import com.welbelor.aws.DataSuperset;
import com.welbelor.aws.SyncProvider;
import com.welbelor.core.Application;

import java.util.List;

public class BookmarkMigrator0to2 extends BookmarkMigrator0to1
{
  private static final boolean DEBUG = false;

  private static final String TAG = Application.TAG("BookmarkMigrator0to2");

  private boolean needsMigration()
  {
    // An empty meta dataset means neither migration stamp exists. Because this method is private,
    // migrateIfNeeded calls it rather than the parent's.
    return mMeta.getAllRecords().isEmpty();
  }

  @Override void migrate(Activity activity) throws Exception
  {
    List<Bookmark> bookmarks = BrunoApi.getInstance().refreshBookmarks();

    if (bookmarks != null && !bookmarks.isEmpty())
    {
      DataSuperset dataset = Application.getSyncProvider().getDataSuperset("marks");
      try {
      showProgress(activity, bookmarks.size());

      for (int i = 0; i < bookmarks.size(); i++)
      {
        Bookmark bookmark = bookmarks.get(i);
        String newBmKey = bookmark.getDataSupersetKey();
        dataset.put(newBmKey, bookmark.toSyncJson());
        incrementProgress(activity);
      }
      }
      finally{
        // Syncs and closes the dialog even when a put throws, so the bookmarks already copied are
        // still pushed.
        Application.getSyncProvider().synchronizeRemoteWins(dataset);
        dismissProgress(activity);
      }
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
    BookmarkMigrator0to2 migrator = new BookmarkMigrator0to2();
    if (migrator.needsMigration())
    {
      migrator.migrate(activity);
      migrator.commitMigration();
      migrated = true;
    }
    return migrated;
  }
}
