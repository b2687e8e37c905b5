/*
 * Sets up Cognito sync: BrunoIdentityProvider feeds a caching credentials provider, which backs a
 * CognitoSyncManager for US_EAST_1. It hands out single datasets and DataSuperset chains, stores
 * bookmarks as sync JSON under their superset key in the "marks" chain, and synchronizes datasets.
 * Each synchronize path first resets mLastException and refreshes the identity, then syncs once
 * connectivity allows. Static helpers resolve conflicts in favour of remote records, format
 * conflicts as text and detect local changes.
 */
package com.welbelor.aws;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DatasetMetadata;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.welbelor.core.Application;
import com.welbelor.model.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class SyncProvider {

    private static final boolean DEBUG = false;
    private static final String TAG = Application.TAG("SyncProvider");
    private static final String META_DATASET_NAME = "META";
    private static final String ROLE = "arn:aws:iam::123456789012:role/YOUR_COGNITO_AUTH_ROLE";
    BrunoIdentityProvider mIdentityProvider;
    CognitoSyncManager mSyncManager;
    DataStorageException mLastException;

    /**
     * With refresh set, credentials are fetched before the sync manager is built.
     */
    public SyncProvider(boolean refresh) {
        mIdentityProvider = new BrunoIdentityProvider();
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(Application.getContext(), mIdentityProvider,
                ROLE, ROLE);
        if (refresh)
            try {
                credentialsProvider.refresh();
            } catch (Throwable t) {
                // Ignore refresh failures; credentials are retried later
            }
        mSyncManager = new CognitoSyncManager(Application.getContext(), Regions.US_EAST_1, credentialsProvider);

    }

    /**
     * Each call makes a new DataSuperset, so its cache of dataset handles is not shared between
     * calls.
     */
    public DataSuperset getDataSuperset(String baseName) {
        return new DataSuperset(mSyncManager, baseName);
    }

    public DataSuperset getBookmarkDataSuperset() {
        return getDataSuperset(DataSuperset.BOOKMARKS);
    }

    public enum MetaKeys {bm_migrated_ts_v1, bm_migrated_ts_1_to_2, bm_migrated_ts_0_to_2}

    public Dataset getMetaDataset() {
        return getDataset(META_DATASET_NAME);
    }

    @Deprecated
    public Dataset getBookmarksDataset(Long orderItemId) {
        // Per-order-item name, e.g. 42 gives "oi:42:bm".
        return getDataset("oi:" + orderItemId + ":bm");
    }

    public void putBookmark(Bookmark bookmark) {
        DataSuperset dataSuperset = getBookmarkDataSuperset();
        String key = bookmark.getDataSupersetKey();
        // Writes go through DataSuperset.put, so an existing key is replaced in whichever dataset
        // of the chain holds it.
        dataSuperset.put(key, bookmark.toSyncJson());
    }

    public void removeBookmark(Bookmark bookmark) {
        DataSuperset dataSuperset = getBookmarkDataSuperset();
        String key = bookmark.getDataSupersetKey();
        dataSuperset.remove(key);
    }

    public List<DatasetMetadata> getDatasetMetadataList() {
        return mSyncManager.listDatasets();
    }

    public Dataset getDataset(String datasetName) {
        return mSyncManager.openOrCreateDataset(datasetName);
    }

    public DataStorageException getLastException() {
        return mLastException;
    }

    public void synchronizeIfPossible(Dataset dataset, Dataset.SyncCallback callbacks) {
        // Cleared at the start of every synchronize call.
        mLastException = null;

        // Refresh the Cognito identity
        mIdentityProvider.refresh();

        dataset.synchronizeOnConnectivity(callbacks);
    }

    public void synchronizeRemoteWins(Dataset dataset) {
        synchronizeIfPossible(dataset, new RemoteWinsCallback());
    }

    public void synchronizeRemoteWins(DataSuperset dataSuperset) {
        // Goes through synchronizeIfPossible per dataset, so the identity is refreshed once for
        // each dataset, unlike the DataSuperset overload of synchronizeIfPossible, which refreshes
        // once for the whole chain and shares one callback.
        for (Dataset ds : dataSuperset.getUsedDatasets()) {
            synchronizeIfPossible(ds, new RemoteWinsCallback());
        }
    }

    public void synchronizeIfPossible(DataSuperset dataSuperset, Dataset.SyncCallback callbacks) {
        mLastException = null;
        // Refresh the Cognito identity
        mIdentityProvider.refresh();

        for (Dataset ds : dataSuperset.getUsedDatasets()) {
            ds.synchronizeOnConnectivity(callbacks);
        }
    }

    /**
     * Resolves all conflicts by taking the remote records.
     */
    public static boolean resolveWithRemoteRecords(Dataset dataset, List<SyncConflict> conflicts) {
        // Take remote changes
        List<Record> records = new ArrayList<Record>();
        // Takes the remote record for each conflict and resolves them all in a single call; the
        // result is true in every case.
        for (SyncConflict conflict : conflicts) {
            records.add(conflict.resolveWithRemoteRecord());
        }
        dataset.resolve(records);

        return true;
    }

    public static String conflictsToString(List<SyncConflict> conflicts) {
        StringBuffer sb = new StringBuffer();

        // Each conflict becomes "(local) => (remote);"; null or empty input gives an empty string.
        if (conflicts != null && !conflicts.isEmpty()) {
            for (SyncConflict conflict : conflicts) {
                sb.append("(" + conflict.getLocalRecord() + ") => (" + conflict.getRemoteRecord() + ");");
            }
        }

        return sb.toString();
    }

    public static boolean isModified(Dataset ds) {
        boolean modified = false;
        // A null dataset counts as unmodified; the loop stops at the first locally modified
        // record.
        if (ds != null) {
            for (Record record : ds.getAllRecords()) {
                if (record.isModified()) {
                    modified = true;
                    break;
                }
            }
        }
        return modified;
    }

    public void refreshDatasetMetadata() {
        mSyncManager.refreshDatasetMetadata();
    }
}
