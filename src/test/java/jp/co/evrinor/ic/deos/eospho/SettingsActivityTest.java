/*
 * Drives the settings screen through its list rows as a user would, then checks the saved values
 * in the default shared preferences: four booleans and the device name. The launcher starts with
 * Wi-Fi off and opens settings from its button. Only after settings is destroyed and the launcher
 * resumed does Wi-Fi join the camera's access point. The test then checks that the pairing request
 * carried the saved name.
 */
package jp.co.evrinor.ic.deos.eospho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenrovex.eos.SDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 3, settings: the five keys are stored; the device name is sent to the camera at connect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Before
	public void setUp() {
		// Gives the simulated camera an empty card and reopens the SDK before any screen starts.
		TestSupport.resetCamera();
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	/** Taps the row of the preference with this key, as the user does. */
	private static void tap(SettingsActivity settings, String key) {
		// The row is found by comparing each adapter item with findPreference(key) by identity, so
		// the key must belong to a preference shown on this screen's list.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == settings.findPreference(key)) {
				// The item click goes through the list, so the preference reacts as it does to a
				// real tap; idling the main looper then runs what the click posted, such as
				// showing a dialog.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key with no row fails the test here rather than leaving the value unchanged.
		throw new AssertionError("no row for " + key);
	}

	@Test
	public void theFiveKeysAreStoredAndTheDeviceNameGoesToTheCamera() {
		// Wi-Fi is off, so no camera connection is expected until the test joins the camera's
		// access point after the name is saved.
		TestSupport.setWifi(false, null);
		ActivityController<MainActivity> main = TestSupport.startMain();
		main.get().findViewById(R.id.main_settings_button).performClick();
		// follow checks that the button started SettingsActivity and starts it with that same
		// intent.
		ActivityController<SettingsActivity> controller = TestSupport.follow(main.get(), SettingsActivity.class);
		SettingsActivity settings = controller.get();

		// Each tap flips a stored boolean; the asserts below expect every one to end opposite to
		// the default the app reads.
		tap(settings, "keySaveGpsInfo");
		tap(settings, "keyScreenLayoutPriority");
		tap(settings, "keyRemoteHalfRelease");
		tap(settings, "keyRemoteLivePreviewAutoStart");
		tap(settings, TheApp.PREF_KEY_MOBILENAME);
		// The device-name row opens an edit dialog; the text is typed into the preference's own
		// EditText, and the OK button then commits it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditTextPreference) settings.findPreference(TheApp.PREF_KEY_MOBILENAME)).getEditText().setText("Field phone");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the OK click finish, so the name is in the shared preferences before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		// each is the opposite of the default the code reads
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(settings);
		assertTrue(pref.getBoolean("keySaveGpsInfo", false));
		assertFalse(pref.getBoolean("keyScreenLayoutPriority", true));
		assertTrue(pref.getBoolean("keyRemoteHalfRelease", false));
		assertFalse(pref.getBoolean("keyRemoteLivePreviewAutoStart", true));
		assertEquals("Field phone", pref.getString(TheApp.PREF_KEY_MOBILENAME, null));

		// Ends settings and resumes the launcher, as leaving the screen with Back would.
		controller.pause().stop().destroy();
		main.resume();
		TestSupport.setWifi(true, TestSupport.CAMERA_AP);
		// waitUntil gives the connection up to about 10 s of real time.
		assertTrue(TestSupport.waitUntil(() -> TestSupport.app().isCameraConnected(), 10000));
		// SDK.Sim.received records "pair " plus the device name passed to the pairing call, so
		// this proves the saved name reached the camera.
		assertTrue(SDK.Sim.received().contains("pair Field phone"));
	}
}
