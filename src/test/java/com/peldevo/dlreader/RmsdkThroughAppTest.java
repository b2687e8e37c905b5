/*
 * Drives the book and DRM classes through the app's own entry points. A book downloaded with
 * BrunoApi is opened by a task on the submitRMSDKOperation executor, its TOC and pages are walked
 * through RMBookAdapter, and DRMProcessorClient activates a device and then tries a fulfilment.
 * Book setup and TOC reads run as futures that get() waits on, while adapter navigation is called
 * from the test thread. The DRM listener gathers callback messages into sets. The assertions right
 * after activateDevice and fulfillItem assume the callbacks arrived before those calls returned.
 */
package com.peldevo.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMTocItem;
import com.pf.inktera.AppTestBase;
import com.welbelor.core.Application;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The RMSDK stand-in as the app's RMBook, RMBookAdapter and DRMProcessorClient use it. */
public class RmsdkThroughAppTest extends AppTestBase {

	/** The seed reader's book 103, fetched from the stand-in server by BrunoApi. */
	static String fetchBook() throws Exception {
		// Sign-in comes before the refresh so the order items are fetched for this account;
		// getLocalOrderItem then looks up item 9001 among them.
		BrunoApi.getInstance().signin("reader@example.com", "readerpass");
		BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
		OrderItem item = BrunoApi.getInstance().getLocalOrderItem(9001L);
		// The content directory is created before download writes to the item's local path.
		Application.createContentPathIfNeeded();
		// The listener ignores progress. download returns the content type, which must be the EPUB
		// type.
		String type = BrunoApi.getInstance().download(item, item.getLocalPath(), new BrunoApi.ProgressListener() {
			public void onStart(long dlSize) {
			}

			public void onProgress(long bytesRead) {
			}
		});
		assertEquals("application/epub+zip", type);
		return item.getLocalPath();
	}

	/** The server's EPUB opens with its title and TOC, pages forward and back, and a location's bookmark string jumps back to its page. */
	@Test
	public void bookOpensPagesAndJumps() throws Exception {
		final String path = fetchBook();
		// The native side is initialised before any book work is submitted to the executor.
		Application.getDLReader().initializeRMSDK();
		// Load, renderer, metadata and the 720 by 1280 size are all set in one submitted task, and
		// get() blocks until it is done, so the book is ready before the first assertion.
		RMBook book = DLReaderApplication.submitRMSDKOperation(() -> {
			RMBook b = new RMBook(path, 320);
			b.load();
			b.createRenderer();
			b.getMetadata();
			b.setDimensions(720, 1280);
			b.setRendererViewport(720, 1280);
			return b;
		}).get();
		assertTrue(book.isLoaded());
		assertEquals("A Field Guide to Quiet Places", book.getTitle());
		assertEquals("Theo Marsh", book.getCreator());

		RMBookAdapter adapter = new RMBookAdapter(book);
		// TOC reads also go through the executor. Only the root's direct children are read, giving
		// the three chapter titles in order.
		List<String> chapters = DLReaderApplication.submitRMSDKOperation(() -> {
			RMTocItem root = adapter.getBook().getRootOfToc();
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < root.getChildCount(); i++) {
				titles.add(root.getChild(i).getTitle());
			}
			return titles;
		}).get();
		assertEquals(java.util.Arrays.asList("Arrival", "Middle Passage", "Home Port"), chapters);

		// Page numbers start at 0. With 3 pages, one moveToNextLocation lands on page 1, the
		// middle chapter, and a second reaches the last page, where laterPagesAvailable is false.
		assertEquals(3, (int) adapter.getPageCount());
		assertFalse(adapter.earlierPagesAvailable());
		adapter.moveToNextLocation();
		assertEquals(1, (int) adapter.getCurrentPageNumber());
		// The location string of page 1 is kept for the comparison and the jump below.
		String middle = adapter.getCurrentLocation();
		assertTrue(adapter.getTextAtLocation(adapter.getStartOfCurrentScreen(), adapter.getEndOfCurrentScreen()).startsWith("Middle Passage"));
		adapter.moveToNextLocation();
		assertFalse(adapter.laterPagesAvailable());
		// Two steps back return to page 0, whose location must compare lower than the saved middle
		// one.
		adapter.moveToPreviousLocation();
		adapter.moveToPreviousLocation();
		assertEquals(0, (int) adapter.getCurrentPageNumber());
		assertTrue(adapter.compareLocations(adapter.getCurrentLocation(), middle) < 0);

		// Jumping with the saved string restores both the page number and the same location
		// string.
		adapter.jumpToLocation(middle);
		assertEquals(1, (int) adapter.getCurrentPageNumber());
		assertEquals(middle, adapter.getCurrentLocation());
	}

	/** Activation records the Adobe ID; fulfilling an ACSM is refused by the licence stand-in and the error reaches the listener. */
	@Test
	public void activationThenRefusedFulfilment() throws Exception {
		// Two sets, one per callback, so each assertion sees only the messages of its own step.
		final Set<String> activation = new HashSet<String>(), fulfilment = new HashSet<String>();
		// A one-element array lets the anonymous listener hand the Uri back to the test.
		final Uri[] fulfilled = new Uri[1];
		DRMProcessorClient drm = DRMProcessorClient.getInstance();
		DRMProcessorClientAdapter listener = new DRMProcessorClientAdapter() {
			@Override
			public void onActivationFinished(Set<String> messages) {
				activation.add("finished");
				activation.addAll(messages);
			}

			@Override
			public void onFulfillmentFinished(Set<String> messages, Uri bookUri) {
				fulfilment.addAll(messages);
				fulfilled[0] = bookUri;
			}
		};
		// The listener is unregistered in finally, so the shared client does not keep calling it
		// after this test.
		drm.registerListener(listener);
		try {
			drm.activateDevice("reader-adobe@example.com", "adobe-pass", "AdobeID");
			// The set holds only the marker, which means activation reported no messages.
			assertEquals(java.util.Collections.singleton("finished"), activation);
			assertTrue(drm.isDeviceActivated());
			assertEquals("reader-adobe@example.com", drm.getActivations().get(0).getUsername());

			// A minimal token file is written as the ACSM, after the content path exists.
			File acsm = new File(Application.PATH_TO_CONTENT, "108.acsm");
			Application.createContentPathIfNeeded();
			Files.write(acsm.toPath(), "<fulfillmentToken xmlns=\"http://ns.adobe.com/adept\"/>".getBytes(StandardCharsets.UTF_8));
			drm.fulfillItem(Uri.fromFile(new File(Application.PATH_TO_CONTENT, "108.epub")), acsm.getAbsolutePath(),
					drm.getActivations().get(0).getUserID());
			// Exactly one message comes back, the refusal code, and the Uri passed to the listener
			// has no path.
			assertEquals(1, fulfilment.size());
			assertTrue(fulfilment.iterator().next().startsWith("E_LIC_FULFILLMENT_REFUSED"));
			assertNull(fulfilled[0].getPath());
		} finally {
			drm.unregisterListener(listener);
		}
	}
}
