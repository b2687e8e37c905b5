package com.peldevo.dlreader.jni;

/**
 * Various content iterator flags that specify which content is returned by
 * the enumerator.
 */
public final class RMContentIteratorFlags {
	/**
	 * No filters
	 */
	public static int NONE = 0;
	
	/**
	 * Return alphabetic content in one string
	 */
	public static int JOIN_ALPHA = initializeJoinAlpha();
	
	/**
	 * Return numeric content in one string
	 */
	public static int JOIN_NUMERIC = initializeJoinNumeric();
	
	/**
     * Ignore trailing whitespace
     */
	public static int IGNORE_TRAILING_SPACE = initializeIgnoreTrailingSpace();
	
	/**
     * Ignore trailing punctuation
     */
	public static int IGNORE_TRAILING_PUNCTUATION = initializeIgnoreTrailingPunctuation();
	
	/**
     * Ignore soft hyphen
     */
	public static int IGNORE_SOFT_HYPHEN = initializeIgnoreSoftHyphen();
	
	/**
	 * Flag values come from the native library when the class loads, so the library must be loaded
	 * first.
	 */
	protected static final int initializeJoinAlpha() {
		return initializeJoinAlphaNative();
	}
	
	protected static final int initializeJoinNumeric() {
		return initializeJoinNumericNative();
	}
	
	protected static final int initializeIgnoreTrailingSpace() {
		return initializeIgnoreTrailingSpaceNative();
	}
	
	protected static final int initializeIgnoreTrailingPunctuation() {
		return initializeIgnoreTrailingPunctuationNative();
	}
	
	protected static final int initializeIgnoreSoftHyphen() {
		return initializeIgnoreSoftHyphenNative();
	}
	
	private static native int initializeJoinAlphaNative();
	private static native int initializeJoinNumericNative();
	private static native int initializeIgnoreTrailingSpaceNative();
	private static native int initializeIgnoreTrailingPunctuationNative();
	private static native int initializeIgnoreSoftHyphenNative();
}
