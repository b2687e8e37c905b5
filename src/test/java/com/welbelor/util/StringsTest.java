package com.welbelor.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class StringsTest {

	@Test
	public void humanizeGroupsDigits() {
		Locale saved = Locale.getDefault();
		// Digit grouping follows the default locale; it is fixed to US and restored in finally.
		Locale.setDefault(Locale.US);
		try {
			assertEquals("7", Strings.humanize(7));
			assertEquals("1,234,567", Strings.humanize(1234567));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void camelizeGivesTheCssApplierMethodNames() {
		assertEquals("FontSize", Strings.camelize("font_size"));
		assertEquals("BackgroundColor", Strings.camelize("background_color"));
		assertEquals("Href", Strings.camelize("href"));
	}

	@Test
	public void titleizeCapitalizesEveryWord() {
		assertEquals("File Size", Strings.titleize("file_size"));
		// Words are lowercased before they are capitalized, so "SCIENCE" becomes "Science".
		assertEquals("Science Fiction", Strings.titleize("SCIENCE fiction"));
		// An apostrophe does not start a new word ("Children's", not "Children'S"), while a hyphen
		// does.
		assertEquals("Sci-Fi / Children's", Strings.titleize("sci-fi / children's"));
	}
}
