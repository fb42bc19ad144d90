/*
 * Serves as the launcher screen. While it is resumed it keeps the SDK open through TheApp,
 * searches for cameras and connects one on a worker thread, and it shows the connection, Wi-Fi and
 * status text. onResume and onPause pair the app's resume and pause notices, the SDK init and
 * exit, and the status listener, in reverse order. SDK events and Wi-Fi changes both end in
 * refresh, which rebuilds every view from TheApp's state.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;

/**
 * The launcher: searches for the camera, connects a detected, paired camera, shows the Wi-Fi
 * state, the status and the connected camera, and opens the connection guide and the settings.
 */
public class MainActivity extends Activity implements EOSEventListener, TheApp.TheAppI {
	private TheApp mApp;
	/** Set when a connect is asked for while one runs, so the running one tries again. */
	private volatile boolean mConnectAgain = false;

	/**
	 * One shared runnable, so handleEvent and the worker thread post the same refresh to the UI
	 * thread.
	 */
	private final Runnable mRefresh = new Runnable() {
		public void run() {
			refresh();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mApp = (TheApp) getApplication();

		findViewById(R.id.main_guide_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, CameraConnectGuideActivity.class));
			}
		});
		findViewById(R.id.main_settings_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			}
		});
		findViewById(R.id.main_browse_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openBrowse();
			}
		});
		findViewById(R.id.main_capture_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCapture();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApp.notifyActivityResumed();
		mApp.InitEDSDK(this);
		mApp.setStatusChangeListener(this);

		String name = PreferenceManager.getDefaultSharedPreferences(this).getString(TheApp.PREF_KEY_MOBILENAME, "");
		// An empty saved name falls back to the phone's model name.
		EOSCore.getInstance().setMobileDevName(name.length() > 0 ? name : Build.MODEL);
		EOSCore.getInstance().searchCamera(true);
		connectCamera();
		refresh();
	}

	@Override
	protected void onPause() {
		mApp.setStatusChangeListener(null);
		mApp.ExitEDSDK(this);
		mApp.notifyActivityPaused();
		super.onPause();
	}

	@Override
	public void handleEvent(EOSEvent.EventType eventType, Object eventData, EOSEvent event) {
		if (event.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED) {
			// A newly detected camera starts a connect, or makes a running one try once more.
			connectCamera();
		}
		// runOnUiThread lets this handler update the views whatever thread it is called on.
		runOnUiThread(mRefresh);
	}

	@Override
	public void notifyWiFiStatusChanged(WiFiChangeType inType) {
		refresh();
	}

	/** Connects the detected, paired camera on a worker thread: the connect is synchronous. */
	private void connectCamera() {
		// Set before the guard so that a request made during a running connect is not lost. The
		// worker clears it before each attempt and loops while it has been set again and no camera
		// is connected. When Connect_SelectedCaomera returns unconnected and no new request has
		// come, the loop ends.
		mConnectAgain = true;
		if (mApp.mIsWaitingConnectProcFinish || mApp.isCameraConnected()) {
			return;
		}
		mApp.mIsWaitingConnectProcFinish = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					while (mConnectAgain && !mApp.isCameraConnected()) {
						mConnectAgain = false;
						mApp.Connect_SelectedCaomera();
					}
				} finally {
					// Cleared in finally so that a connect that throws does not block every later
					// connect; the refresh then shows the outcome.
					mApp.mIsWaitingConnectProcFinish = false;
					runOnUiThread(mRefresh);
				}
			}
		}).start();
	}

	/** The thumbnail screen needs a connected camera, out of sensor cleaning, with a card. */
	private void openBrowse() {
		if (!mApp.isCameraConnected()) {
			return;
		} else if (mApp.isCameraInManualCleaning()) {
			mApp.updateStatusForMain(TheApp.MSG_MANUAL_SENSOR_CLEANING);
		} else if (EOSCore.getInstance().getConnectedCamera().getStorageInfoList().isEmpty()) {
			mApp.updateStatusForMain(TheApp.MSG_NO_CARD);
		} else {
			mApp.mnPictureTag = -1;
			startActivity(new Intent(this, ThumbViewActivity2.class));
		}
		// Reached after a status message is set, so the status text shows it; an unconnected
		// camera returns before this.
		refresh();
	}

	/** The capture screen needs a connected camera out of sensor cleaning. */
	private void openCapture() {
		if (!mApp.isCameraConnected()) {
			return;
		} else if (mApp.isCameraInManualCleaning()) {
			mApp.updateStatusForMain(TheApp.MSG_MANUAL_SENSOR_CLEANING);
		} else {
			startActivity(new Intent(this, CaptureActivity.class));
		}
		refresh();
	}

	private void refresh() {
		// The browse and capture buttons only show while a camera is connected.
		findViewById(R.id.main_browse_button).setVisibility(mApp.isCameraConnected() ? View.VISIBLE : View.GONE);
		findViewById(R.id.main_capture_button).setVisibility(mApp.isCameraConnected() ? View.VISIBLE : View.GONE);
		TextView wifi = (TextView) findViewById(R.id.main_wifi_text);
		// Three cases: Wi-Fi off, Wi-Fi on with no valid access point, or the access point's name.
		if (!mApp.isWiFiEnabled()) {
			wifi.setText(R.string.main_wifi_off);
		} else if (!mApp.IsValidAPExist()) {
			wifi.setText(R.string.main_wifi_no_ap);
		} else {
			wifi.setText(getString(R.string.main_wifi_ap) + " " + mApp.getWiFiAPName());
		}

		((TextView) findViewById(R.id.main_status_text)).setText(
				getResources().getStringArray(R.array.main_status)[mApp.getStatusForMain()]);

		((TextView) findViewById(R.id.main_camera_text)).setText(mApp.isCameraConnected()
				? getString(R.string.main_camera) + " " + mApp.mStrCameraName : getString(R.string.main_no_camera));
	}
}
