// Stand-in for the native initialisers of com.peldevo.dlreader.jni.RMSearchFlags in libdlreader-jni
// (Adobe Reader Mobile SDK): distinct flag bits, read by RmsdkEngine.Book.search.
package stubs.rmsdk;

import com.peldevo.dlreader.jni.RMSearchFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMSearchFlags.class)
public class ShadowRMSearchFlags {

	@Implementation protected static int initializeMatchCaseNative() { return RmsdkEngine.MATCH_CASE; }
	@Implementation protected static int initializeBackNative() { return RmsdkEngine.BACK; }
	@Implementation protected static int initializeWholeWordNative() { return RmsdkEngine.WHOLE_WORD; }
	@Implementation protected static int initializeWrapNative() { return RmsdkEngine.WRAP; }
	@Implementation protected static int initializeIgnoreAccentsNative() { return RmsdkEngine.IGNORE_ACCENTS; }
}
