// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.cognito.Dataset (the Cognito sync service
// is replaced by a plain stand-in): records are kept on the device; synchronize applies nothing
// remote, marks the local changes as synced (dropping removed keys) and reports success.
package com.amazonaws.mobileconnectors.cognito;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dataset {
	public interface SyncCallback {
		void onSuccess(Dataset dataset, List<Record> updatedRecords);

		boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

		boolean onDatasetDeleted(Dataset dataset, String datasetName);

		boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

		void onFailure(DataStorageException dse);
	}

	private static final String WHERE = "identity_id = ? AND dataset = ?";

	private final CognitoSyncManager mManager;
	private final String mName;

	Dataset(CognitoSyncManager manager, String name) {
		mManager = manager;
		mName = name;
	}

	void create() {
		ContentValues values = new ContentValues();
		values.put("identity_id", mManager.identityId());
		values.put("name", mName);
		mManager.database().insertWithOnConflict("datasets", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public String get(String key) {
		Cursor cursor = mManager.database().rawQuery("SELECT value FROM records WHERE " + WHERE + " AND key = ?",
				new String[] { mManager.identityId(), mName, key });
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public void put(String key, String value) {
		create();
		write(key, value, true);
	}

	public void remove(String key) {
		if (get(key) != null) {
			write(key, null, true);
		}
	}

	public Map<String, String> getAll() {
		Map<String, String> result = new HashMap<String, String>();
		for (Record record : getAllRecords()) {
			if (!record.isDeleted()) {
				result.put(record.getKey(), record.getValue());
			}
		}
		return result;
	}

	/** Every record, removed keys (null values) included. */
	public List<Record> getAllRecords() {
		List<Record> result = new ArrayList<Record>();
		Cursor cursor = mManager.database().rawQuery("SELECT key, value, modified FROM records WHERE " + WHERE + " ORDER BY key", args());
		try {
			while (cursor.moveToNext()) {
				result.add(new Record(cursor.getString(0), cursor.getString(1), cursor.getInt(2) != 0));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	public long getTotalSizeInBytes() {
		long size = 0;
		for (Map.Entry<String, String> entry : getAll().entrySet()) {
			size += entry.getKey().getBytes().length + entry.getValue().getBytes().length;
		}
		return size;
	}

	public DatasetMetadata getDatasetMetadata() {
		return new DatasetMetadata(mName);
	}

	public void delete() {
		mManager.database().delete("records", WHERE, args());
		mManager.database().delete("datasets", "identity_id = ? AND name = ?", args());
	}

	/**
	 * In the SDK, synchronize runs on a background thread against the remote store. In this stub
	 * it runs on the caller's thread, and the callback fires before the method returns. Only
	 * onSuccess or onFailure is ever called, never onConflict, onDatasetDeleted or
	 * onDatasetsMerged.
	 */
	public void synchronize(SyncCallback callback) {
		try {
			mManager.database().delete("records", WHERE + " AND value IS NULL", args());
			ContentValues values = new ContentValues();
			values.put("modified", 0);
			mManager.database().update("records", values, WHERE, args());
		} catch (RuntimeException e) {
			callback.onFailure(new DataStorageException("could not synchronize " + mName, e));
			return;
		}
		callback.onSuccess(this, new ArrayList<Record>());
	}

	/** The stand-in needs no network, so it synchronizes at once. */
	public void synchronizeOnConnectivity(SyncCallback callback) {
		synchronize(callback);
	}

	/** Stores the chosen records as synced values. */
	public void resolve(List<Record> records) {
		for (Record record : records) {
			write(record.getKey(), record.getValue(), false);
		}
	}

	private void write(String key, String value, boolean modified) {
		ContentValues values = new ContentValues();
		values.put("identity_id", mManager.identityId());
		values.put("dataset", mName);
		values.put("key", key);
		values.put("value", value);
		values.put("modified", modified ? 1 : 0);
		mManager.database().insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private String[] args() {
		return new String[] { mManager.identityId(), mName };
	}
}
