// Stand-in for the native part of com.peldevo.dlreader.jni.RMContentIterator in libdlreader-jni
// (Adobe Reader Mobile SDK): walks RmsdkEngine's book text piece by piece from a location.
package stubs.rmsdk;

import com.peldevo.dlreader.jni.RMContentIterator;
import com.peldevo.dlreader.jni.RMLocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMContentIterator.class)
public class ShadowRMContentIterator {

	@Implementation protected String nextNative(long handle, int filterBitmask) {
		RmsdkEngine.Iter it = RmsdkEngine.get(handle, RmsdkEngine.Iter.class);
		return it == null ? null : it.book.next(it, filterBitmask);
	}

	@Implementation protected String previousNative(long handle, int filterBitmask) {
		RmsdkEngine.Iter it = RmsdkEngine.get(handle, RmsdkEngine.Iter.class);
		return it == null ? null : it.book.previous(it, filterBitmask);
	}

	@Implementation protected void releaseNative(long handle) { RmsdkEngine.release(handle); }

	/** A new location (the caller releases it) at the iterator's position. */
	@Implementation protected RMLocation getCurrentLocationNative(long handle) {
		RmsdkEngine.Iter it = RmsdkEngine.get(handle, RmsdkEngine.Iter.class);
		return it == null ? null : ShadowRMBook.location(new RmsdkEngine.Loc(it.book, it.pos));
	}
}
