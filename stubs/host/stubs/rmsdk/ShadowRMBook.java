// Stand-in for the native part of com.peldevo.dlreader.jni.RMBook in libdlreader-jni (Adobe Reader
// Mobile SDK): each native method answers from RmsdkEngine.Book (the book file read, laid out in
// pages and drawn with Canvas). Locations are offsets, their bookmark string "#pos=<offset>";
// pages are 0-based. A closed or unknown handle answers as an empty book.
package stubs.rmsdk;

import android.graphics.RectF;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMContentIterator;
import com.peldevo.dlreader.jni.RMLicenseMetadata;
import com.peldevo.dlreader.jni.RMLinkInfo;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMRange;
import com.peldevo.dlreader.jni.RMSurface;
import com.peldevo.dlreader.jni.RMTocItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric shadow whose methods each fetch the book for their handle through RmsdkEngine and
 * forward to it, so the paging, layout and location state lives in that engine's Book rather than
 * in this class. createDocumentNative has to run first: it either passes the load error to the
 * real RMBook or writes the new book's handle into its mNativeHandle field, and later calls
 * receive that handle back as ptr. Each offset handed out becomes a new handle registered with
 * RmsdkEngine.put, and a negative offset becomes handle 0.
 */
@Implements(RMBook.class)
public class ShadowRMBook {

	@RealObject
	private RMBook real;

	private static RmsdkEngine.Book b(long ptr) {
		return RmsdkEngine.book(ptr);
	}

	private static long loc(RmsdkEngine.Book book, int off) {
		return off < 0 ? 0 : RmsdkEngine.put(new RmsdkEngine.Loc(book, book.clamp(off)));
	}

	private static int off(long locHandle) {
		RmsdkEngine.Loc l = RmsdkEngine.get(locHandle, RmsdkEngine.Loc.class);
		return l == null ? -1 : l.off;
	}

	static RMLocation location(RmsdkEngine.Loc l) {
		try {
			return new RMLocation(RmsdkEngine.put(l));
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- document

	@Implementation protected void createDocumentNative(String fileUrl, String mimeType, float dpi) {
		RmsdkEngine.Book book = new RmsdkEngine.Book(fileUrl, mimeType, dpi);
		if (book.error != null) real.receiveDocumentErrorFromJNI(book.error);
		else ReflectionHelpers.setField(real, "mNativeHandle", RmsdkEngine.put(book));
	}

	@Implementation protected void loadNative(long ptr, Object activityCalledFrom) {
		if (RmsdkEngine.get(ptr, RmsdkEngine.Book.class) != null) ReflectionHelpers.setField(real, "mLoaded", true);
	}

	@Implementation protected void setDocumentPasswordNative(long ptr, String password) { }
	@Implementation protected void closeNative(long ptr) { RmsdkEngine.release(ptr); }

	/** title, creator, publisher, format, language, description, identifier (from the OPF). */
	@Implementation protected String[] getBookInfo(long ptr) {
		RmsdkEngine.Book book = b(ptr);
		return book == RmsdkEngine.Book.EMPTY ? null : book.info.clone();
	}

	@Implementation protected RMTocItem getRootTocItemNative(long ptr) { return ShadowRMTocItem.wrap(b(ptr).toc); }
	@Implementation protected RMLicenseMetadata[] getMetadataForLicensesNative(long ptr) { return new RMLicenseMetadata[0]; }
	@Implementation protected int getPageProgressionDirectionNative(long ptr) { return b(ptr).direction; }

	/** left, right, top, bottom. */
	@Implementation protected float[] getNaturalSizeNative(long ptr) {
		RmsdkEngine.Book book = b(ptr);
		return book.pdf ? new float[] {0, book.naturalW, 0, book.naturalH} : new float[] {0, (float) book.viewW(), 0, (float) book.viewH()};
	}

	// ---------------------------------------------------------------- renderer settings

	@Implementation protected boolean createRendererNative(long ptr) { return RmsdkEngine.get(ptr, RmsdkEngine.Book.class) != null; }
	@Implementation protected boolean destroyRendererNative(long ptr) { return true; }
	@Implementation protected void setRendererViewportNative(long ptr, double width, double height) { b(ptr).viewport(width, height); }
	@Implementation protected void setDimensionsNative(long ptr, double width, double height) { b(ptr).dimensions(width, height); }
	@Implementation protected void setMarginsNative(long ptr, double topPixels, double rightPixels, double botPixels, double leftPixels) { b(ptr).margins(topPixels, rightPixels, botPixels, leftPixels); }
	@Implementation protected void setScaleNative(long ptr, float scaleXY) { b(ptr).scale(scaleXY); }
	@Implementation protected void setFontSizeNative(long ptr, double scaleFactor) { b(ptr).fontSize(scaleFactor); }
	@Implementation protected double getFontSizeNative(long ptr) { return b(ptr).fontSize; }
	@Implementation protected void setDpiNative(long ptr, float dpi) { b(ptr).dpi(dpi); }
	@Implementation protected void setPageNumberDisplayNative(long ptr, boolean displayPageNumbers) { b(ptr).pageNumbers = displayPageNumbers; }
	@Implementation protected void setPagingModeNative(long ptr, int pageMode) { b(ptr).pagingMode = pageMode; }
	@Implementation protected void setCSSMediaTypeNative(long ptr, String cType) { b(ptr).cssMedia = cType; }
	@Implementation protected void setNavigationMatrixNative(long ptr, float m00, float m10, float m01, float m11, float tx, float ty) { b(ptr).nav = new float[] {m00, m10, m01, m11, tx, ty}; }
	@Implementation protected float[] getNavigationMatrixNative(long ptr) { return b(ptr).nav.clone(); }
	@Implementation protected void setEnvironmentMatrixNative(long ptr, float m00, float m10, float m01, float m11, float tx, float ty) { }

	@Implementation protected boolean drawNative(long ptr, RMSurface surf) {
		b(ptr).draw(surf.getBitmap());
		return true;
	}

	// ---------------------------------------------------------------- navigation

	@Implementation protected boolean nextScreenNative(long ptr) { return b(ptr).next(); }
	@Implementation protected boolean prevScreenNative(long ptr) { return b(ptr).prev(); }
	@Implementation protected boolean isFirstScreenNative(long ptr) { return b(ptr).page() == 0; }
	@Implementation protected boolean isLastScreenNative(long ptr) { return b(ptr).page() == b(ptr).pageCount() - 1; }
	@Implementation protected double getPageCountNative(long ptr) { return b(ptr).pageCount(); }
	@Implementation protected double getCurrentPageNumberNative(long ptr) { return b(ptr).page(); }
	@Implementation protected void jumpToPageNative(long ptr, double pageNumber) { b(ptr).jumpToPage(pageNumber); }

	/** A bookmark string ("#pos=<offset>", or a book path with an optional #id); others are ignored. */
	@Implementation protected void jumpToLocationNative(long ptr, String location) {
		int off = b(ptr).locate(location);
		if (off >= 0) b(ptr).cur = off;
	}

	// ---------------------------------------------------------------- locations

	@Implementation protected long getBeginningLocationNative(long ptr) { return loc(b(ptr), 0); }
	@Implementation protected long getEndLocationNative(long ptr) { return loc(b(ptr), b(ptr).text.length()); }
	@Implementation protected long getCurrentLocationNative(long ptr) { return loc(b(ptr), b(ptr).cur); }
	@Implementation protected long getStartOfCurrentScreenNative(long ptr) { return loc(b(ptr), b(ptr).pageStart(b(ptr).page())); }
	@Implementation protected long getEndOfCurrentScreenNative(long ptr) { return loc(b(ptr), b(ptr).pageEnd(b(ptr).page())); }
	@Implementation protected long getLocationFromBookmarkNative(long ptr, String bkMark) { return loc(b(ptr), b(ptr).locate(bkMark)); }
	@Implementation protected int compareLocationsNative(long ptr, String startLocation, String endLocation) { return Integer.signum(b(ptr).locate(startLocation) - b(ptr).locate(endLocation)); }
	@Implementation protected String getTextAtLocationNative(long ptr, String startLocation, String endLocation) { return b(ptr).textBetween(startLocation, endLocation); }

	@Implementation protected long getRangeInfoNative(long ptr, long startLocHandle, long endLocHandle) {
		int s = off(startLocHandle), e = off(endLocHandle);
		RmsdkEngine.Book book = b(ptr);
		return RmsdkEngine.put(new RmsdkEngine.Boxes(book, s < 0 || e < 0 ? new ArrayList<RectF>() : book.boxes(s, e)));
	}

	@Implementation protected long hitTestNative(long ptr, double x, double y, int hitTestFlags) { return loc(b(ptr), b(ptr).hit(x, y)); }

	/**
	 * The word under (x, y): sLocation {start, end} location handles, the bounds {left, top, right,
	 * bottom} in view (device) and page (document) coordinates; false when no word is there.
	 */
	@Implementation protected boolean getWordBoundaryNative(long ptr, double x, double y, int hitTestFlags, long[] sLocation,
			double[] pdwordBounds, double[] documentwordBounds, int pageNum, boolean firstClick) {
		RmsdkEngine.Book book = b(ptr);
		int[] w = book.word(x, y);
		if (w == null) return false;
		for (int i = 0; sLocation != null && i < Math.min(2, sLocation.length); i++) sLocation[i] = loc(book, w[i]);
		RectF doc = book.boxes(w[0], w[1]).get(0), dev = book.toView(doc);
		float[] d = {dev.left, dev.top, dev.right, dev.bottom}, p = {doc.left, doc.top, doc.right, doc.bottom};
		for (int i = 0; pdwordBounds != null && i < Math.min(4, pdwordBounds.length); i++) pdwordBounds[i] = d[i];
		for (int i = 0; documentwordBounds != null && i < Math.min(4, documentwordBounds.length); i++) documentwordBounds[i] = p[i];
		return true;
	}

	@Implementation protected RMContentIterator getContentIteratorNative(long ptr, long locHandle) {
		try {
			return new RMContentIterator(RmsdkEngine.put(new RmsdkEngine.Iter(b(ptr), Math.max(0, off(locHandle)))));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- search and links

	@Implementation protected void allowSearchNative(long ptr) { }
	@Implementation protected void cancelSearchNative(long ptr) { }

	@Implementation protected RMRange searchNative(long ptr, String startLocation, String endLocation, int searchFlags, String textToSearchFor) {
		RmsdkEngine.Book book = b(ptr);
		int s = book.locate(startLocation), e = book.locate(endLocation);
		int[] hit = book.search(s < 0 ? 0 : s, e < 0 ? book.text.length() : e, searchFlags, textToSearchFor);
		return hit == null ? null : new RMRange(RmsdkEngine.put(new RmsdkEngine.Range(book, hit[0], hit[1])));
	}

	@Implementation protected RMLinkInfo getInternalLinkNative(long ptr, int iterator) { return b(ptr).link(true, iterator); }
	@Implementation protected RMLinkInfo getExternalLinkNative(long ptr, int iterator) { return b(ptr).link(false, iterator); }
	@Implementation protected RMLinkInfo[] getInternalLinksNative(long ptr) { return links(b(ptr), true); }
	@Implementation protected RMLinkInfo[] getExternalLinksNative(long ptr) { return links(b(ptr), false); }

	private static RMLinkInfo[] links(RmsdkEngine.Book book, boolean internal) {
		List<RMLinkInfo> out = new ArrayList<RMLinkInfo>();
		for (RMLinkInfo l; (l = book.link(internal, out.size())) != null; ) out.add(l);
		return out.toArray(new RMLinkInfo[0]);
	}
}
