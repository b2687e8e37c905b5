package com.pf.inktera;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;

import com.pf.inktera.activities.store.BookstoreActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.InAppBillingController;
import com.welbelor.dialogs.PasswordDialog;
import com.welbelor.dialogs.SetTimeDialog;
import com.welbelor.fragments.LibraryItemGridFragment;
import com.welbelor.model.BrunoApi;
import com.welbelor.util.CaptivePortalChecker;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.Theme;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.Host;
import stubs.server.StoreServer;

/** The jobs' tests: the app under Robolectric with the host set up (stubs.host.Host). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
	protected StoreServer server;

	@Before
	public void setUpHost() {
		// Reset first so the test does not start with the previous test's BrunoApi state.
		BrunoApi.reset();
		server = Host.setUp();
	}

	/**
	 * The app's process ends with each test: its socket is closed, its waiting threads let go and
	 * the statics it kept are cleared, so the next test starts as a fresh process would.
	 */
	@After
	public void endProcess() {
		// Null when this process never opened a socket.
		Object socket = ReflectionHelpers.getField(Application.getContext(), "_socketClient");
		if (socket != null) {
			ReflectionHelpers.callInstanceMethod(socket, "disconnect");
		}
		// a store page waits on the purchase recovery in a shared pool thread; the process would end it
		Object billing = ReflectionHelpers.getField(Application.getContext(), "mIABController");
		if (billing != null) {
			ReflectionHelpers.<Future<?>>getField(billing, "mRecoveryTask").cancel(true);
		}
		// the background work it started ends in it, so no answer reaches the next test's app
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final ThreadPoolExecutor rmsdk = (ThreadPoolExecutor) Application.getRMSDKExecutor(); // a book the reader still opens
		// Both pools must be idle and the RMSDK queue empty, since a queued operation would start
		// after the wait. The wait gives up after 5000 ms and its result is ignored, so teardown
		// goes on even if work remains.
		Host.waitFor(() -> tasks.getActiveCount() == 0 && Application.getLiFoThreadPoolExecutor().getActiveCount() == 0
				&& rmsdk.getActiveCount() == 0 && rmsdk.getQueue().isEmpty(), 5000);
		// Each static the app keeps across screens is put back here; one left out carries over
		// into the next test.
		ReflectionHelpers.setStaticField(CaptivePortalChecker.class, "mInstance", null);
		ReflectionHelpers.setStaticField(Theme.class, "instance", null);
		ReflectionHelpers.setStaticField(BookstoreActivity.class, "mFirstLoad", true);
		ReflectionHelpers.setStaticField(LibraryItemGridFragment.class, "shouldAutoCheckOnce", true);
		ReflectionHelpers.setStaticField(SetTimeDialog.class, "mCheckServerDate", true);
		ReflectionHelpers.setStaticField(NetworkUtil.class, "MD64_USER_AGENT", null);
		ReflectionHelpers.setStaticField(NetworkUtil.class, "lastServerDate", null);
		ReflectionHelpers.setStaticField(NetworkUtil.class, "lastException", null);
		// Zeroed timestamps make the next click, password nag or exception toast count as the
		// first.
		ReflectionHelpers.setStaticField(BaseActivity.class, "singleClickTimer", 0L);
		ReflectionHelpers.setStaticField(PasswordDialog.class, "lastPasswordNag", 0L);
		ReflectionHelpers.setStaticField(Spinner.class, "lastExceptionToast", 0L);
		ReflectionHelpers.setStaticField(Application.class, "_googlePlayEnabled", false);
		ReflectionHelpers.setStaticField(Application.class, "mSyncProvider", null);
		Application.playStoreCurrency = null;
		// Cleared in place, since the map is reached through the static field and not replaced.
		ReflectionHelpers.<Map<?, ?>>getStaticField(InAppBillingController.class, "_priceTiers").clear();
	}

	protected static boolean waitFor(BooleanSupplier condition) {
		// App work gets 20 seconds; teardown allows 5.
		return Host.waitFor(condition, 20000);
	}

	/** The texts shown under a view, in layout order. */
	protected static List<String> texts(View v) {
		return Host.texts(v);
	}

	protected static <T extends View> T find(View v, Class<T> type) {
		return Host.find(v, type);
	}

	/** The top showing dialog that passes the check, or null. */
	protected static Dialog dialog(Predicate<Dialog> p) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog back to the oldest. Dismissed dialogs stay in the
		// list and are skipped by isShowing.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && p.test(shown.get(i))) {
				return shown.get(i);
			}
		}
		return null;
	}
}
