// Stand-in for the native initialisers of com.peldevo.dlreader.jni.RMHitTestFlags in libdlreader-jni
// (Adobe Reader Mobile SDK): distinct flag bits (the stand-in's hit tests treat all alike).
package stubs.rmsdk;

import com.peldevo.dlreader.jni.RMHitTestFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMHitTestFlags.class)
public class ShadowRMHitTestFlags {

	@Implementation protected static int initializeEventNative() { return RmsdkEngine.HIT_EVENT; }
	@Implementation protected static int initializeSelectNative() { return RmsdkEngine.HIT_SELECT; }
	@Implementation protected static int initializeForceNative() { return RmsdkEngine.HIT_FORCE; }
}
