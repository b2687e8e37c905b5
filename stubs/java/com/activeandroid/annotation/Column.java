// Stand-in for ActiveAndroid's com.activeandroid.annotation.Column (the ORM library is not served by
// any registry): names the SQLite column of a Model field.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/**
	 * Required here, unlike ActiveAndroid, where an empty name means the field's name.
	 */
	String name();
}
