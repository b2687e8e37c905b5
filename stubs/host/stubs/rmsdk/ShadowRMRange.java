// Stand-in for the native part of com.peldevo.dlreader.jni.RMRange in libdlreader-jni (Adobe
// Reader Mobile SDK): a range of character offsets (a search hit) in RmsdkEngine's book text.
package stubs.rmsdk;

import com.peldevo.dlreader.jni.RMRange;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMRange.class)
public class ShadowRMRange {

	@Implementation protected long getStartLocationHandle(long handle) {
		RmsdkEngine.Range r = RmsdkEngine.get(handle, RmsdkEngine.Range.class);
		return r == null ? 0 : RmsdkEngine.put(new RmsdkEngine.Loc(r.book, r.start));
	}

	@Implementation protected long getEndLocationHandle(long handle) {
		RmsdkEngine.Range r = RmsdkEngine.get(handle, RmsdkEngine.Range.class);
		return r == null ? 0 : RmsdkEngine.put(new RmsdkEngine.Loc(r.book, r.end));
	}

	@Implementation protected void releaseNative(long handle) { RmsdkEngine.release(handle); }
}
