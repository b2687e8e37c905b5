/*
 * Holds search option values that come from native code rather than Java constants: each field
 * except NONE is filled by a native call when the class first initializes, so the native library
 * must already be loaded, or that first access fails with UnsatisfiedLinkError.
 */
package com.peldevo.dlreader.jni;

final public class RMSearchFlags
{
	public static int NONE = 0;
	public static int MATCH_CASE = initializeMatchCase();
	public static int BACK = initializeBack();
	public static int WHOLE_WORD = initializeWholeWord();
	public static int WRAP = initializeWrap();
	public static int IGNORE_ACCENTS = initializeIgnoreAccents();

	protected static final int initializeMatchCase()
	{
		return initializeMatchCaseNative();
	}
	
	protected static final int initializeBack()
	{
		return initializeBackNative();
	}
	
	protected static final int initializeWholeWord()
	{
		return initializeWholeWordNative();
	}
	
	protected  static final int initializeWrap()
	{
		return initializeWrapNative();
	}

	protected static final int initializeIgnoreAccents()
	{
		return initializeIgnoreAccentsNative();
	}
	
	private static native int initializeMatchCaseNative();
	private static native int initializeBackNative();
	private static native int initializeWholeWordNative();
	private static native int initializeWrapNative();
	private static native int initializeIgnoreAccentsNative();
}
