/*
 * Gives each saved preference constant the key string it is stored under.
 */
package com.welbelor.preference;

public interface Saveable {
		public String getKey();
	}
