package com.welbelor.aws;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.welbelor.core.Application;

import java.util.List;

/**
 * Sync callback that lets the remote copy win: conflicts take the remote records, remote deletions
 * and merges are accepted, and a failure is kept as the sync provider's last exception. Subclasses
 * override onSuccess to act on the updated records.
 */
public class RemoteWinsCallback implements Dataset.SyncCallback {

    @Override
    public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
    }

    @Override
    public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
        // The resolver's answer tells the sync whether to go on with the resolved records or stop.
        return SyncProvider.resolveWithRemoteRecords(dataset, conflicts);
    }

    @Override
    public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
        // true lets the sync drop the local copy of a dataset deleted remotely and carry on.
        return true;
    }

    @Override
    public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
        // true accepts the merged datasets and lets the sync continue.
        return true;
    }

    @Override
    public void onFailure(DataStorageException dse) {
        // Kept rather than thrown. Only the latest failure is held, since each one overwrites the
        // field.
        Application.getSyncProvider().mLastException = dse;
    }
}
