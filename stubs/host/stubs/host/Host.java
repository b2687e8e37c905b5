// The host's part of running the app under Robolectric, in place of a device: the stand-in
// server on 127.0.0.1:8080, the SD card at /sdcard, a connected network, the "Crypto" security provider and the Play
// Store's billing service. The start command and every test set the host up, wait on the app and
// read its screen through here.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.billing.PlayStoreBillingService;
import stubs.crypto.CryptoProvider;
import stubs.server.StoreServer;

public final class Host {
	public static final String SDCARD = "/sdcard";

	private Host() {
	}

	/** Sets the host up for the Application Robolectric made: a fresh SD card, the server, Play. */
	public static StoreServer setUp() {
		CryptoProvider.register();
		File sdcard = new File(SDCARD);
		delete(new File(sdcard, ".adobe-digital-editions"));
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(SDCARD));
		ShadowStatFs.registerStats(SDCARD, 1 << 20, 1 << 19, 1 << 19);
		PlayStoreBillingService.install(RuntimeEnvironment.getApplication());
		StoreServer server = StoreServer.shared();
		server.reset();
		// A device tells the receivers registered at start that the network is up (sticky).
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return server;
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** The texts shown under a view, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (!v.isShown()) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** The first view of the type under v, v included, in layout order; null when there is none. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
