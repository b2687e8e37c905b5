// Stand-in for ActiveAndroid's com.activeandroid.Model (the ORM library is not served by any
// registry): a row of the @Table of its class on Android's SQLite, with an "Id" key and one column
// per @Column field (Date kept as epoch millis, Boolean as 0/1).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Model {
	private Long mId;

	public final Long getId() {
		return mId;
	}

	/**
	 * Unlike ActiveAndroid, whose save gives back the row id, this stub's save returns nothing, so
	 * callers read the id through getId afterwards.
	 */
	public final void save() {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(getClass())) {
				String name = field.getAnnotation(Column.class).name();
				// ActiveAndroid stores a Model-typed field as the id of the row it refers to and
				// loads it back as that model. This stub writes such a field as its toString text
				// and reads it back with getLong, so relations between models do not carry over
				// here.
				Object value = toSql(field.get(this));
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof String) {
					values.put(name, (String) value);
				} else if (value instanceof Double) {
					values.put(name, (Double) value);
				} else {
					values.put(name, (Long) value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		String table = tableName(getClass());
		if (mId == null) {
			mId = ActiveAndroid.getDatabase(getClass()).insertOrThrow(table, null, values);
		} else {
			ActiveAndroid.getDatabase(getClass()).update(table, values, "Id = ?", new String[] { mId.toString() });
		}
	}

	public final void delete() {
		if (mId != null) {
			ActiveAndroid.getDatabase(getClass()).delete(tableName(getClass()), "Id = ?", new String[] { mId.toString() });
			mId = null;
		}
	}

	/** Values as SQLite keeps them: String, Long (integers, booleans, dates) or Double. */
	public static Object toSql(Object value) {
		if (value instanceof Date) {
			return ((Date) value).getTime();
		} else if (value instanceof Boolean) {
			return ((Boolean) value) ? 1L : 0L;
		} else if (value instanceof Double || value instanceof Float) {
			return ((Number) value).doubleValue();
		} else if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null ? null : value.toString();
	}

	public static String tableName(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	static List<Field> columns(Class<?> type) {
		List<Field> result = new ArrayList<Field>();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Column.class)) {
					field.setAccessible(true);
					result.add(field);
				}
			}
		}
		return result;
	}

	static String createTableSql(Class<?> type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
				.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : columns(type)) {
			Class<?> t = field.getType();
			String kind = t == String.class ? "TEXT" : t == Double.class || t == double.class || t == Float.class || t == float.class ? "REAL" : "INTEGER";
			sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ').append(kind);
		}
		return sql.append(')').toString();
	}

	/** Fills this instance from the cursor's current row. */
	public final void loadFromCursor(Cursor cursor) {
		mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
		try {
			for (Field field : columns(getClass())) {
				int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
				if (cursor.isNull(i)) {
					continue;
				}
				Class<?> t = field.getType();
				Object value;
				if (t == String.class) {
					value = cursor.getString(i);
				} else if (t == Date.class) {
					value = new Date(cursor.getLong(i));
				} else if (t == Boolean.class || t == boolean.class) {
					value = cursor.getLong(i) != 0;
				} else if (t == Double.class || t == double.class) {
					value = cursor.getDouble(i);
				} else if (t == Float.class || t == float.class) {
					value = cursor.getFloat(i);
				} else if (t == Integer.class || t == int.class) {
					value = cursor.getInt(i);
				} else if (t == Short.class || t == short.class) {
					value = cursor.getShort(i);
				} else {
					value = cursor.getLong(i);
				}
				field.set(this, value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
