// Stand-in for the native part of com.peldevo.dlreader.jni.RMLocation in libdlreader-jni (Adobe
// Reader Mobile SDK): a location is a character offset in RmsdkEngine's flattened book text.
package stubs.rmsdk;

import com.peldevo.dlreader.jni.RMLocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMLocation.class)
public class ShadowRMLocation {

	/** Page index plus the fraction of that page before the offset: rises in book order. */
	@Implementation protected double getPagePositionNative(long handle) {
		RmsdkEngine.Loc loc = RmsdkEngine.get(handle, RmsdkEngine.Loc.class);
		return loc == null ? 0 : loc.book.pagePosition(loc.off);
	}

	/** "#pos=<offset>": stable across layouts, read back by jumpToLocation and getLocationFromBookmark. */
	@Implementation protected String getBookmarkNative(long handle) {
		RmsdkEngine.Loc loc = RmsdkEngine.get(handle, RmsdkEngine.Loc.class);
		return loc == null ? null : RmsdkEngine.BOOKMARK + loc.off;
	}

	@Implementation protected int compareNative(long handle1, long handle2) {
		RmsdkEngine.Loc a = RmsdkEngine.get(handle1, RmsdkEngine.Loc.class), b = RmsdkEngine.get(handle2, RmsdkEngine.Loc.class);
		return a == null || b == null ? 0 : Integer.signum(a.off - b.off);
	}

	@Implementation protected void releaseNative(long handle) { RmsdkEngine.release(handle); }
}
