package com.welbelor.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.activeandroid.query.Select;
import com.pf.inktera.AppTestBase;
import com.welbelor.activemodels.LastPosition;
import com.welbelor.activemodels.NetworkQueue;
import com.welbelor.model.BrunoApi;
import com.welbelor.preference.AppPref;
import com.welbelor.preference.PreferenceManager;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's own code through the library stand-ins: ActiveAndroid rows and the "Crypto" provider. */
public class StandInsThroughAppTest extends AppTestBase {

	/** A queued call is stored, found by BackgroundNetworkService, sent and deleted after the 2xx; one not yet due stays. */
	@Test
	public void networkQueueRowSentAndDeleted() throws Exception {
		BrunoApi.getInstance().signin("reader@example.com", "readerpass");
		NetworkQueue later = NetworkQueue.put("v1/account/newsletters.json", "[\"monthly\"]");
		// Setting the next try one retry interval ahead keeps this row out of the coming push; the
		// save after it writes that date to the row.
		later.setNextTryAt(new Date(System.currentTimeMillis() + BackgroundNetworkService.RETRY_INTERVAL_MS));
		later.save();
		NetworkQueue.put("v1/account/newsletters.json", "[\"daily\"]");
		// Both rows share the uri, so only the body tells them apart; the row's string is its
		// method and uri, which shows that put queues a PUT.
		NetworkQueue due = new Select().from(NetworkQueue.class).where("body_json = ?", "[\"daily\"]").executeSingle();
		assertEquals("PUT v1/account/newsletters.json", String.valueOf(due));

		BackgroundNetworkService.startPushing();
		Intent started;
		// Skips started services that have no component or belong to another class, until it
		// reaches the intent for BackgroundNetworkService.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (started.getComponent() == null || !started.getComponent().getClassName().equals(BackgroundNetworkService.class.getName()));
		// The service is built and started by hand from that intent, as the system would.
		Robolectric.buildService(BackgroundNetworkService.class, started).create().startCommand(0, 1);
		// The row is deleted only after a 2xx answer, so its absence, together with the account
		// now holding "daily", shows the call was sent.
		assertTrue(waitFor(() -> new Select().from(NetworkQueue.class).where("body_json = ?", "[\"daily\"]").executeSingle() == null));
		assertTrue(BrunoApi.getInstance().refreshAccount().hasNewsletter("daily"));
		// The one row left is the later row, so a row that is not yet due is kept.
		assertEquals(later.getId(), new Select().from(NetworkQueue.class).executeSingle().getId());
		assertFalse(BrunoApi.getInstance().getCurrentAccount().hasNewsletter("monthly"));
	}

	/** LastPosition: findOrCreate makes an unsaved row, save stores it, and the same key finds it again with its fields. */
	@Test
	public void lastPositionRoundTrip() {
		LastPosition fresh = LastPosition.findOrCreate("order_item-9011");
		// findOrCreate does not save: the row has no id and find sees nothing until save runs.
		assertNull(fresh.getId());
		assertNull(LastPosition.find("order_item-9011"));
		fresh.setLocator("OEBPS/chapter2.xhtml#point(/1/4/2:0)");
		fresh.setProgress(0.4);
		fresh.setHumanProgress("40%");
		fresh.setUpdatedAt(new Date(1400000000000L));
		fresh.save();
		LastPosition found = LastPosition.findOrCreate("order_item-9011");
		assertEquals(fresh.getId(), found.getId());
		assertEquals("OEBPS/chapter2.xhtml#point(/1/4/2:0)", found.getLocator());
		// A delta of 0 asks for the exact double that was stored.
		assertEquals(0.4, found.getProgress(), 0);
		assertEquals("40%", found.getHumanProgress());
		assertEquals(new Date(1400000000000L), found.getUpdatedAt());
		found.setProgress(0.5);
		found.save();
		assertEquals(0.5, LastPosition.find("order_item-9011").getProgress(), 0);
		assertNull(LastPosition.find("order_item-9012"));
	}

	/** The device key is made once, stored encrypted, and read back the same on every call. */
	@Test
	public void deviceKeyStable() {
		byte[] key = Application.getDeviceKey();
		assertTrue(key.length > 0);
		String stored = PreferenceManager.getInstance().getString(AppPref.deviceKey, null);
		assertNotNull(stored);
		// Repeated calls give the same bytes, so the key is made once and then read back.
		assertArrayEquals(key, Application.getDeviceKey());
		assertArrayEquals(key, Application.getDeviceKey());
		assertEquals(stored, PreferenceManager.getInstance().getString(AppPref.deviceKey, null));
		// The stored string differs from the raw key's characters, so what is kept is not the
		// plain key.
		assertFalse(stored.equals(new String(key)));
	}
}
