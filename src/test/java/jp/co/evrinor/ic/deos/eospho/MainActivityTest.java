/*
 * Runs the launcher under Robolectric in an application whose onCreate switches Wi-Fi off before
 * the app itself starts. Before each test the simulated camera is reset, and shared test state is
 * torn down after it. The test first checks the texts for the off state and that the camera search
 * is already running. It then turns Wi-Fi on to the camera's access point and waits for the
 * launcher to show the connected camera and status.
 */
package jp.co.evrinor.ic.deos.eospho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.fenrovex.eos.EOSCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1, the start: the launcher shows the Wi-Fi state and status, searches and connects. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainActivityTest.WifiOffApp.class)
public class MainActivityTest {
	/** A fresh process started with Wi-Fi off. */
	public static class WifiOffApp extends TheApp {
		@Override
		public void onCreate() {
			((WifiManager) getSystemService(WIFI_SERVICE)).setWifiEnabled(false);
			super.onCreate();
		}
	}

	@Before
	public void setUp() {
		TestSupport.resetCamera();
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String status(Activity activity, int code) {
		return activity.getResources().getStringArray(R.array.main_status)[code];
	}

	@Test
	public void launcherShowsWifiSearchesConnectsAndShowsTheCamera() {
		MainActivity main = TestSupport.startMain().get();
		assertEquals("Wi-Fi: off", text(main, R.id.main_wifi_text));
		assertEquals(status(main, TheApp.MSG_WIFI_OFF), text(main, R.id.main_status_text));
		assertEquals("No camera connected", text(main, R.id.main_camera_text));
		assertTrue(EOSCore.getInstance().isSearchCamera());
		// A false result means no connection appeared within 500 ms while Wi-Fi was off.
		assertFalse(TestSupport.waitUntil(() -> TestSupport.app().isCameraConnected(), 500));

		TestSupport.setWifi(true, TestSupport.CAMERA_AP);
		assertTrue(TestSupport.waitUntil(() -> text(main, R.id.main_camera_text).equals("Camera: SimCamera"), 10000));
		assertEquals("Wi-Fi: " + TestSupport.CAMERA_AP, text(main, R.id.main_wifi_text));
		assertEquals(status(main, TheApp.MSG_HAS_CONNECTED), text(main, R.id.main_status_text));
	}
}
