// Stand-in for the native initialisers of com.peldevo.dlreader.jni.RMContentIteratorFlags in libdlreader-jni
// (Adobe Reader Mobile SDK): distinct flag bits, read by RmsdkEngine.Book.next/previous.
package stubs.rmsdk;

import com.peldevo.dlreader.jni.RMContentIteratorFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMContentIteratorFlags.class)
public class ShadowRMContentIteratorFlags {

	@Implementation protected static int initializeJoinAlphaNative() { return RmsdkEngine.JOIN_ALPHA; }
	@Implementation protected static int initializeJoinNumericNative() { return RmsdkEngine.JOIN_NUMERIC; }
	@Implementation protected static int initializeIgnoreTrailingSpaceNative() { return RmsdkEngine.IGNORE_TRAILING_SPACE; }
	@Implementation protected static int initializeIgnoreTrailingPunctuationNative() { return RmsdkEngine.IGNORE_TRAILING_PUNCTUATION; }
	@Implementation protected static int initializeIgnoreSoftHyphenNative() { return RmsdkEngine.IGNORE_SOFT_HYPHEN; }
}
