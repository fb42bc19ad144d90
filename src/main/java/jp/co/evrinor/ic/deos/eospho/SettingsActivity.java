/*
 * Builds the preference screen from R.xml.preferences and, like the other screens, reports its
 * resume and pause to TheApp.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The default-preference settings the screens read: GPS tags on saved pictures, the thumbnail
 * layout, the two-stage release button, live view auto start and the device name sent to the
 * camera.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The app stays in the foreground while the settings are shown.
		((TheApp) getApplication()).notifyActivityResumed();
	}

	@Override
	protected void onPause() {
		((TheApp) getApplication()).notifyActivityPaused();
		// super.onPause runs after the pause is reported, the same order MainActivity uses.
		super.onPause();
	}
}
