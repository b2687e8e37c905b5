// Stand-in for ActiveAndroid's com.activeandroid.query.From (the ORM library is not served by any
// registry): "SELECT * FROM table [WHERE clause]" with the clause's ? taking the arguments.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class From {
	private final Class<? extends Model> mType;
	private String mWhere;
	private String[] mArgs = new String[0];

	From(Class<? extends Model> type) {
		mType = type;
	}

	public From where(String clause, Object... args) {
		mWhere = clause;
		mArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			Object value = Model.toSql(args[i]);
			mArgs[i] = value == null ? null : value.toString();
		}
		return this;
	}

	/** The first row that matches, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Model> T executeSingle() {
		String sql = "SELECT * FROM " + Model.tableName(mType) + (mWhere == null ? "" : " WHERE " + mWhere) + " LIMIT 1";
		Cursor cursor = ActiveAndroid.getDatabase(mType).rawQuery(sql, mArgs);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			// Always a new object; ActiveAndroid reuses the cached object of a row it already
			// loaded.
			Model row = mType.getDeclaredConstructor().newInstance();
			row.loadFromCursor(cursor);
			return (T) row;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
	}
}
