// Stand-in for the native initialisers of com.peldevo.dlreader.jni.RMProcessingKindFlags in libdlreader-jni
// (Adobe Reader Mobile SDK): distinct flag bits (priorities; the stand-in has no render cache).
package stubs.rmsdk;

import com.peldevo.dlreader.jni.RMProcessingKindFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMProcessingKindFlags.class)
public class ShadowRMProcessingKindFlags {

	@Implementation protected static int initializeBackgroundNative() { return RmsdkEngine.BACKGROUND; }
	@Implementation protected static int initializeForegroundNative() { return RmsdkEngine.FOREGROUND; }
	@Implementation protected static int initializeRenderNative() { return RmsdkEngine.RENDER; }
	@Implementation protected static int initializeSearchNative() { return RmsdkEngine.SEARCH; }
	@Implementation protected static int initializeHitTestNative() { return RmsdkEngine.HIT_TEST; }
}
