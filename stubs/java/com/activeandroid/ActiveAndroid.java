// Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (the ORM library is not served by any
// registry): opens the app's SQLite database; each Model table is created on its first use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
	private static SQLiteOpenHelper sHelper;
	private static Context sContext;
	private static final Set<Class<?>> sCreated = new HashSet<Class<?>>();

	public static synchronized void initialize(Context context, boolean loggingEnabled) {
		// A new application (e.g. the next test run in this process) gets its own database.
		if (sContext != context.getApplicationContext()) {
			dispose();
			sContext = context.getApplicationContext();
			// Always named Application.db in this stub; ActiveAndroid takes the name from the
			// manifest's AA_DB_NAME entry.
			sHelper = new SQLiteOpenHelper(sContext, "Application.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
	}

	public static synchronized void dispose() {
		if (sHelper != null) {
			sHelper.close();
			sHelper = null;
		}
		sContext = null;
		sCreated.clear();
	}

	/** The database with the table of this Model class in it (created when missing). */
	public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
		if (sHelper == null) {
			throw new IllegalStateException("ActiveAndroid.initialize was not called");
		}
		SQLiteDatabase db = sHelper.getWritableDatabase();
		if (sCreated.add(type)) {
			db.execSQL(Model.createTableSql(type));
		}
		return db;
	}
}
