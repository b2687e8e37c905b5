// Stand-in for the AWS SDK's com.amazonaws.mobileconnectors.cognito.CognitoSyncManager (the Cognito
// sync service is replaced by a plain stand-in): datasets and their records are kept on the device
// in a small SQLite database, per identity ("unknown" until the identity provider gave one).
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.List;

public class CognitoSyncManager {
	private static SQLiteOpenHelper sHelper;
	private static Context sContext;

	private final SQLiteOpenHelper mHelper;
	private final CognitoCachingCredentialsProvider mProvider;

	/**
	 * The region goes unused. Unlike the SDK, no remote service is ever contacted.
	 */
	public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
		mHelper = helper(context.getApplicationContext());
		mProvider = provider;
	}

	public Dataset openOrCreateDataset(String datasetName) {
		Dataset dataset = new Dataset(this, datasetName);
		dataset.create();
		return dataset;
	}

	public List<DatasetMetadata> listDatasets() {
		List<DatasetMetadata> result = new ArrayList<DatasetMetadata>();
		Cursor cursor = database().rawQuery("SELECT name FROM datasets WHERE identity_id = ? ORDER BY name",
				new String[] { identityId() });
		try {
			while (cursor.moveToNext()) {
				result.add(new DatasetMetadata(cursor.getString(0)));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/** Nothing is kept remotely, so the local list is already current. */
	public void refreshDatasetMetadata() {
	}

	String identityId() {
		String identityId = mProvider.getIdentityId();
		return identityId == null ? "unknown" : identityId;
	}

	SQLiteDatabase database() {
		return mHelper.getWritableDatabase();
	}

	/** One database per application (a new one for each test's application). */
	private static synchronized SQLiteOpenHelper helper(Context context) {
		if (sContext != context) {
			sContext = context;
			sHelper = new SQLiteOpenHelper(context, "cognito_sync.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE datasets (identity_id TEXT, name TEXT, PRIMARY KEY (identity_id, name))");
					db.execSQL("CREATE TABLE records (identity_id TEXT, dataset TEXT, key TEXT, value TEXT,"
							+ " modified INTEGER, PRIMARY KEY (identity_id, dataset, key))");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return sHelper;
	}
}
