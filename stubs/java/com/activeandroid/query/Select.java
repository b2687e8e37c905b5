// Stand-in for ActiveAndroid's com.activeandroid.query.Select (the ORM library is not served by any
// registry): the start of a "SELECT * FROM table" query.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
	public From from(Class<? extends Model> table) {
		return new From(table);
	}
}
