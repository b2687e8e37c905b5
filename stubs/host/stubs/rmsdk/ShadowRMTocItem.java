// Stand-in for the native part of com.peldevo.dlreader.jni.RMTocItem in libdlreader-jni (Adobe
// Reader Mobile SDK): a node of the table of contents RmsdkEngine read from the book's NCX.
package stubs.rmsdk;

import com.peldevo.dlreader.jni.RMTocItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RMTocItem.class)
public class ShadowRMTocItem {

	static RMTocItem wrap(RmsdkEngine.Toc node) {
		try {
			return node == null ? null : new RMTocItem(RmsdkEngine.put(node));
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation protected RMTocItem getChildNative(long handleX, int index) {
		RmsdkEngine.Toc node = RmsdkEngine.get(handleX, RmsdkEngine.Toc.class);
		return node == null || index < 0 || index >= node.kids.size() ? null : wrap(node.kids.get(index));
	}

	/** The bookmark string of the entry's target, or null (the root, or a target not in the spine). */
	@Implementation protected String getLocationNative(long handleX) {
		RmsdkEngine.Toc node = RmsdkEngine.get(handleX, RmsdkEngine.Toc.class);
		return node == null ? null : node.location;
	}

	@Implementation protected String getTitleNative(long handleX) {
		RmsdkEngine.Toc node = RmsdkEngine.get(handleX, RmsdkEngine.Toc.class);
		return node == null ? null : node.title;
	}

	@Implementation protected int getChildCountNative(long handleX) {
		RmsdkEngine.Toc node = RmsdkEngine.get(handleX, RmsdkEngine.Toc.class);
		return node == null ? 0 : node.kids.size();
	}

	@Implementation protected void releaseNative(long handleX) { RmsdkEngine.release(handleX); }
}
