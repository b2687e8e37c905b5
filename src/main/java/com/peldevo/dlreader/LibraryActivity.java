/*
 * Declares an empty class with no fields or methods.
 */
package com.peldevo.dlreader;

public class LibraryActivity {
}
