// Stand-in for the native part of com.peldevo.dlreader.jni.RMRangeInfo in libdlreader-jni (Adobe
// Reader Mobile SDK): the line boxes of a range on the current page, from RmsdkEngine's layout.
package stubs.rmsdk;

import android.graphics.RectF;

import com.peldevo.dlreader.jni.RMRangeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMRangeInfo.class)
public class ShadowRMRangeInfo {

	@Implementation protected int getBoxCountNative(long handle) {
		RmsdkEngine.Boxes b = RmsdkEngine.get(handle, RmsdkEngine.Boxes.class);
		return b == null ? 0 : b.boxes.size();
	}

	/** Page coordinates, or view coordinates (through the navigation matrix). */
	@Implementation protected Object getBoxNative(long handle, int index, boolean viewCoordinates) {
		RmsdkEngine.Boxes b = RmsdkEngine.get(handle, RmsdkEngine.Boxes.class);
		if (b == null || index < 0 || index >= b.boxes.size()) {
			return null;
		}
		RectF box = b.boxes.get(index);
		return viewCoordinates ? b.book.toView(box) : new RectF(box);
	}

	/** Idempotent: the handle is gone after the first release. */
	@Implementation protected void releaseNative(long handle) { RmsdkEngine.release(handle); }
}
