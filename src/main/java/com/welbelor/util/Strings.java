package com.welbelor.util;

import android.util.Base64;

import com.welbelor.model.Money;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static text helpers: stream reading, digests and the wording of numbers, names and money.
 */
public class Strings {

	/**
	 * Reads the whole stream as text in the given charset and closes it.
	 */
	public static String parseString(InputStream is, String charset) throws IOException {
		try {
			// toByteArray leaves the stream open. The finally block closes it, also when reading
			// fails.
			return new String(Utils.toByteArray(is), charset);
		} finally {
			is.close();
		}
	}

	/**
	 * MD5 of the UTF-8 text as 32 lower-case hex digits.
	 */
	public static String getMd5Hash(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : md5(text)) {
			// b & 0xff gives 0 to 255, so every byte is exactly two hex digits.
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * MD5 of the UTF-8 text in Base64, without line breaks.
	 */
	public static String getMd5Base64(String text) {
		return Base64.encodeToString(md5(text), Base64.NO_WRAP);
	}

	private static byte[] md5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support MD5 and UTF-8, so these should not occur.
			throw new IllegalArgumentException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A count as people read it, with the locale's grouping: 1234567 gives "1,234,567" in English.
	 */
	public static String humanize(long number) {
		return NumberFormat.getIntegerInstance().format(number);
	}

	/**
	 * Underscores become spaces and every word starts upper-case: "file_size" gives "File Size",
	 * "SCIENCE fiction" gives "Science Fiction".
	 */
	public static String titleize(String text) {
		// Lower-cased first, so all-caps words lose their caps. Locale.US avoids locale rules such
		// as the Turkish dotless i.
		char[] chars = text.replace('_', ' ').trim().toLowerCase(Locale.US).toCharArray();
		boolean wordStart = true;
		for (int i = 0; i < chars.length; i++) {
			if (wordStart && Character.isLetter(chars[i])) {
				chars[i] = Character.toUpperCase(chars[i]);
			}
			// Any character but a letter, digit or apostrophe starts a new word: "o'neil" gives
			// "O'neil", and "rock-n-roll" gives "Rock-N-Roll".
			wordStart = !Character.isLetterOrDigit(chars[i]) && chars[i] != '\'';
		}
		return new String(chars);
	}

	/**
	 * Underscored words joined in upper camel case: "font_size" gives "FontSize".
	 */
	public static String camelize(String text) {
		StringBuilder sb = new StringBuilder();
		// Empty parts from doubled or edge underscores are skipped: "_a__b" gives "AB". The rest
		// keeps its case, so "font_SIZE" gives "FontSIZE".
		for (String part : text.split("_")) {
			if (part.length() > 0) {
				sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return sb.toString();
	}

	/**
	 * The amount with the currency's symbol, as Money shows it: 2.5 in USD gives "$2.50".
	 */
	public static String formatMoney(Double value, String currency) {
		return new Money(value, currency).toString();
	}
}
