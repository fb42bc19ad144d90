/*
 * Shared plumbing for the Robolectric tests: it resets the simulated camera, plays the system's
 * Wi-Fi state and starts screens through tracked controllers. It also waits on work done off the
 * main thread. A test calls resetCamera in @Before and tearDown in @After. Between them, start and
 * follow record every controller in one static list, which follow uses to pause the launching
 * screen and tearDown uses to close them all. setWifi and waitUntil both idle the main looper, so
 * broadcasts and posted work have run before they return.
 */
package jp.co.evrinor.ic.deos.eospho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.SDK;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared helpers of the Robolectric tests: the stand-in camera's card, the host's Wi-Fi, starting
 * screens from the launcher and waiting for work done on other threads.
 */
final class TestSupport {
	/** The access point the simulated camera opens: its nickname. */
	static final String CAMERA_AP = "SimCamera";
	/**
	 * A second access point, used to leave the camera's network.
	 */
	static final String HOME_AP = "HomeAP";

	/**
	 * Static, so it outlives a single test; tearDown must clear it or the next test's follow and
	 * tearDown would touch old screens.
	 */
	private static final List<ActivityController<? extends Activity>> sControllers = new ArrayList<>();

	private TestSupport() {
	}

	/**
	 * The cast holds only while the test application is TheApp.
	 */
	static TheApp app() {
		return (TheApp) RuntimeEnvironment.getApplication();
	}

	/** Resets the stand-in camera with a new empty card folder (also set as eos.sim.card); call first. */
	static File resetCamera() {
		try {
			// The IOException is rethrown unchecked, so a @Before method can call this without
			// declaring it.
			return resetCamera(Files.createTempDirectory("card").toFile());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static File resetCamera(File card) {
		// The property is set first, so code that reads eos.sim.card later sees the same folder.
		// One example is the SDK class's static block, which calls Sim.reset(null).
		System.setProperty("eos.sim.card", card.getPath());
		// TheApp.onCreate has already opened the SDK: close it, reset the camera, open it again
		TheApp app = app();
		app.ExitEDSDK(app);
		SDK.Sim.reset(card);
		app.InitEDSDK(app);
		return card;
	}

	/** Plays the system: Wi-Fi on or off, joined to ssid (null: none), and its sticky broadcasts. */
	static void setWifi(boolean enabled, String ssid) {
		Context ctx = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(enabled);
		// Connected only with Wi-Fi on and a name given; setWifi(true, null) is Wi-Fi on with no
		// access point joined.
		boolean connected = enabled && ssid != null;
		// A fresh WifiInfo each time, so a disconnect never keeps the previous SSID.
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (connected) {
			shadowOf(info).setSSID(ssid);
		}
		shadowOf(wifi).setConnectionInfo(info);
		// Wi-Fi type, subtype 0, available; detailed and plain states both follow connected.
		NetworkInfo net = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// The connectivity manager answers with the same state, so code that queries it agrees
		// with the broadcasts.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
		// Sticky broadcasts also reach receivers registered later, such as those of a screen
		// started after this call.
		ctx.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
		ctx.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
		// Delivers both broadcasts to the registered receivers before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds, starts and resumes the screen; teardown closes it. */
	static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		// setup() takes the screen through create, start and resume and makes it visible; the
		// controller is recorded for follow and tearDown.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		sControllers.add(controller);
		return controller;
	}

	static ActivityController<MainActivity> startMain() {
		return start(MainActivity.class, null);
	}

	/** Joins the camera's access point, starts the launcher and waits until the camera is connected. */
	static ActivityController<MainActivity> startMainConnected() {
		setWifi(true, CAMERA_AP);
		ActivityController<MainActivity> main = startMain();
		// Fails with a message, rather than returning, if no connection comes within about 10 s.
		assertTrue("camera connected", waitUntil(() -> app().isCameraConnected(), 10000));
		// Runs the UI work the connection posted, so screen texts are current when the test reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Follows the screen that `from` started: pauses `from` and starts the new one. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// A wrong target fails here with both class names.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// Only the screen that did the starting is paused, as the system does when another comes
		// to the front; it is not stopped.
		for (ActivityController<? extends Activity> c : sControllers) {
			if (c.get() == from) {
				c.pause();
			}
		}
		// The new screen gets the captured intent, extras included, and joins the tracked
		// controllers.
		return start(cls, next);
	}

	/**
	 * Idles the main looper 100 ms at a time, with a short real sleep for the command thread, until
	 * the condition holds or about timeoutMs of real time has passed.
	 */
	static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		// Each pass advances the main looper 100 ms and sleeps 20 ms of real time. A timeout of
		// 10000 gives 500 passes: about 10 s of real time and 50 s of main-looper time.
		for (long i = 0; i < timeoutMs / 20; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			// Runs delayed main-thread work, such as periodic polls, that falls within the next
			// 100 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// The real sleep lets other threads make progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The flag is set again; every later sleep then throws at once, so the remaining
				// passes run without real waiting.
				Thread.currentThread().interrupt();
			}
		}
		// One last check, so a condition that became true on the final pass still counts.
		return condition.getAsBoolean();
	}

	/** Writes a w x h JPEG of one colour. Needs NATIVE graphics. */
	static File writeJpeg(File file, int w, int h, int color) {
		// Creates missing folders, so a path deep inside the card folder can be written directly.
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The bitmap is released once the JPEG is written.
		bmp.recycle();
		return file;
	}

	/** Closes the screens the test started and ends the SDK session; call from @After. */
	static void tearDown() {
		for (ActivityController<? extends Activity> c : sControllers) {
			try {
				c.close();
			} catch (RuntimeException e) {
				// already destroyed
			}
		}
		// Cleared after closing, so the next test starts with no tracked screens.
		sControllers.clear();
		// Terminated only when initialized; a test that never brought the SDK up leaves nothing to
		// end.
		if (EOSCore.getInstance().isInitialized()) {
			EOSCore.getInstance().terminate();
		}
		// static: the next test starts like a fresh process
		TheApp.mStatus = TheApp.MSG_ERROR_NO_ERROR;
	}
}
