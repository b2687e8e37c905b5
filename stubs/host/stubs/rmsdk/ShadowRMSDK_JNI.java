// Stand-in for the native part of com.peldevo.dlreader.jni.RMSDK_JNI in libdlreader-jni (Adobe
// Reader Mobile SDK): initRMSDK has nothing to set up here; the book engine is RmsdkEngine.
package stubs.rmsdk;

import com.peldevo.dlreader.jni.RMSDK_JNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMSDK_JNI.class)
public class ShadowRMSDK_JNI {

	@Implementation protected void initRMSDK(String dataPath, String persistentPath, String resourcePath, String license) { }
}
