/*
 * Tests how TheApp follows Wi-Fi changes and the launcher's foreground state, reading its status
 * codes, its stored SSID and the launcher's texts. The first test connects, disconnects the
 * camera, then steps Wi-Fi through four states via TestSupport.setWifi. After each step it checks
 * the status and the Wi-Fi line. The second test pauses and resumes the launcher on the main
 * looper's clock to time the 2 s search stop. It then shifts TheApp's static disconnect timer to
 * reach the keep-connect deadline without waiting for it.
 */
package jp.co.evrinor.ic.deos.eospho;

import static jp.co.evrinor.ic.deos.eospho.MainActivityTest.status;
import static jp.co.evrinor.ic.deos.eospho.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenrovex.eos.EOSCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Jobs 4 and 5: TheApp tracks Wi-Fi and tells the launcher; in the background it stops the
 * search after 2 s and disconnects the camera after CAMERA_KEEP_CONNECT_TIME.
 */
@RunWith(RobolectricTestRunner.class)
public class TheAppTest {
	@Before
	public void setUp() {
		TestSupport.resetCamera();
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	/**
	 * Advances only the main looper's clock, running what falls due; unlike TestSupport.waitUntil,
	 * no real time passes.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void wifiChangesUpdateTheStatusAndReachTheLauncher() {
		TheApp app = TestSupport.app();
		MainActivity main = TestSupport.startMainConnected().get();
		EOSCore core = EOSCore.getInstance();
		// The disconnect starts from the app's side, through EOSCore, not from the camera.
		core.disconnectCamera(core.getConnectedCamera(), EOSCore.EOS_DISCONNECT_OPTION_NORMAL);
		// the camera text can change on another event before the idle poll reports the disconnect
		assertTrue(TestSupport.waitUntil(() -> text(main, R.id.main_camera_text).equals("No camera connected")
				&& text(main, R.id.main_status_text).equals(status(main, TheApp.MSG_HAS_DISCONNECTED)), 5000));

		// leaving the camera's own access point stores its SSID
		TestSupport.setWifi(true, TestSupport.HOME_AP);
		// The status is read from TheApp directly; the launcher's text is checked below.
		assertEquals(TheApp.MSG_WIFI_CAMERA_AP_CHANGED, app.getStatusForMain());
		// The stored SSID is the one just left, CAMERA_AP, not the newly joined HOME_AP.
		assertEquals(TestSupport.CAMERA_AP, app.getSharedPreferences(TheApp.PREF_FILENAME, Context.MODE_PRIVATE)
				.getString(TheApp.PREF_KEY_CAMERA_SSID, null));
		assertEquals("Wi-Fi: " + TestSupport.HOME_AP, text(main, R.id.main_wifi_text));
		assertEquals(status(main, TheApp.MSG_WIFI_CAMERA_AP_CHANGED), text(main, R.id.main_status_text));

		// any other access point change
		TestSupport.setWifi(true, "OtherAP");
		// The previous access point was not the camera's, so this is the plain access-point
		// change.
		assertEquals(status(main, TheApp.MSG_WIFI_AP_CHANGED), text(main, R.id.main_status_text));
		assertEquals("Wi-Fi: OtherAP", text(main, R.id.main_wifi_text));

		TestSupport.setWifi(false, null);
		assertFalse(app.isWiFiEnabled());
		assertEquals(status(main, TheApp.MSG_WIFI_OFF), text(main, R.id.main_status_text));
		assertEquals("Wi-Fi: off", text(main, R.id.main_wifi_text));

		TestSupport.setWifi(true, null);
		assertTrue(app.isWiFiEnabled());
		// Wi-Fi on with no access point joined counts as no valid access point.
		assertFalse(app.IsValidAPExist());
		assertEquals(status(main, TheApp.MSG_NOT_DETECTED), text(main, R.id.main_status_text));
		assertEquals("Wi-Fi: on, no access point", text(main, R.id.main_wifi_text));
	}

	@Test
	public void inTheBackgroundTheSearchStopsAndTheCameraDisconnectsUnlessAScreenResumed() throws Exception {
		ActivityController<MainActivity> main = TestSupport.startMainConnected();
		EOSCore core = EOSCore.getInstance();

		// a screen resumed within 2 s: the search goes on and the disconnect timer stays off
		main.pause();
		// 1 s is inside the 2 s window, so the resume comes before the search would stop.
		idle(1000);
		main.resume();
		// 3 s more takes the clock well past 2 s from the pause, so a stop that was not cancelled
		// would already have run.
		idle(3000);
		assertTrue(core.isSearchCamera());
		// 0 means the disconnect timer is off.
		assertEquals(0, TheApp.mnConnectDelay);

		// the last screen paused
		main.pause();
		// 1.9 s and then 2.1 s after the pause bracket the 2 s delay: still searching before it,
		// stopped after.
		idle(1900);
		assertTrue(core.isSearchCamera());
		idle(200);
		assertFalse(core.isSearchCamera());
		// Non-zero once the timer is armed at the last pause.
		assertTrue(TheApp.mnConnectDelay != 0);
		// the timer runs on the wall clock: move its start back instead of waiting 10 minutes
		TheApp.mnConnectDelay -= TheApp.CAMERA_KEEP_CONNECT_TIME - 20000;
		Thread.sleep(3200);
		// After 3.2 s of real time about 16.8 s remain, so the camera must still be connected.
		assertTrue(TestSupport.app().isCameraConnected());
		// Another 21 s back puts the deadline about 4 s in the past; waitUntil then idles the
		// looper until the disconnect has run.
		TheApp.mnConnectDelay -= 21000;
		assertTrue(TestSupport.waitUntil(() -> core.getConnectedCamera() == null, 5000));
	}
}
