package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;
import java.util.List;
import java.util.Map;

/**
 * Screen for remote capture with a connected camera. The Integer display-state fields are unboxed
 * with intValue() throughout, so they must be non-null before any layout method runs. onResume
 * assigns every one of them before calling loadLayout.
 */
public class CaptureActivity extends Activity implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI, CaptureReleaseButton.CaptureReleaseButtonI {

	int mPreDistStatus;
	PictureViewSlideView mSlideView;
	Bitmap mThumbButtonBitmapNormal;
	Bitmap mThumbButtonBitmapNormalOn;
	Bitmap mThumbButtonBitmapPush;
	Bitmap mThumbButtonBitmapPushOn;
	ThumbnailGalleryAdapter mThumbnailGalleryAdapter;
	/**
	 * 0 means none, 1 means shown, 2 also shows the left information block (see
	 * displayOptionLayout).
	 */
	Integer mnDispInformation;
	Integer mnDispLivePreview;
	/**
	 * 0 means no panel, 1 the property selector, 2 the property slider, 3 the MF panel.
	 */
	Integer mnDispProperty;
	Integer mnDispPropertyType;
	/**
	 * 0 means no panel, 1 means the thumbnail panel, 2 means a captured picture is shown in place
	 * of the live preview.
	 */
	Integer mnDispThumbnaile;
	Integer mnMovieMode;
	Integer mnPreviewAreaSize;
	Integer mnPreviewRotateAngle;
	Integer mnReleaseMode;
	Integer mnRoateLock;
	AsyncReleaseTask mAsyncReleaseTask;
	AsyncDownloadRequestTask mAsyncDownloadRequestTask;
	List<EOSItem> mEOSItemList;
	/**
	 * -1 means no item is selected. It is reset to -1 whenever the picture view is left.
	 */
	int mnSelectItemIndex;
	LivePreviewSurface mLivePreview;
	boolean mCanUserSwitchLVOnOff;
	Map<Integer, PropertyControl> mPropCtrlMap;

	/** Hides the MF button when manual focus cannot be used in the current camera state. */
	void updateMFButtonVisibility() {
		int oldVisibility = findViewById(R.id.capture_mfset_button).getVisibility();
		int newVisibility = 0;
		if (((TheApp) getApplication()).isCameraConnected()) {
			// A missing property or missing data counts as 0, which on its own never hides the
			// button. With no camera connected the button stays visible (0).
			EOSProperty afModeProperty = EOSCore.getInstance().getConnectedCamera().getAFMode();
			int nAfModeProperty;
			if (afModeProperty != null && afModeProperty.getData() != null) {
				nAfModeProperty = (Integer) afModeProperty.getData();
			} else {
				nAfModeProperty = 0;
			}
			EOSProperty EvfModeProperty = EOSCore.getInstance().getConnectedCamera().getEvfMode();
			boolean isMovieMode;
			// EVF mode 2 is what this method treats as movie mode. It picks which servo AF setting
			// applies.
			if (EvfModeProperty != null && EvfModeProperty.getData() != null && ((Integer) EvfModeProperty.getData()).intValue() == 2) {
				isMovieMode = true;
			} else {
				isMovieMode = false;
			}
			EOSProperty continuousAfProperty = EOSCore.getInstance().getConnectedCamera().getContinuousAf();
			int continuousAf;
			if (continuousAfProperty != null && continuousAfProperty.getData() != null) {
				continuousAf = (Integer) continuousAfProperty.getData();
			} else {
				continuousAf = 0;
			}
			EOSProperty movieServoAfProperty = EOSCore.getInstance().getConnectedCamera().geMmovieServoAf();
			int movieServoAf = movieServoAfProperty != null && movieServoAfProperty.getData() != null
					? ((Integer) movieServoAfProperty.getData()).intValue() : 0;
			// The button is GONE (8) when remote live view is off, when AF mode is 3, or when the
			// servo AF setting for the current mode is 1.
			if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == 0
					|| nAfModeProperty == 3 || !isMovieMode && continuousAf == 1 || isMovieMode && movieServoAf == 1) {
				newVisibility = 8;
			}
		}
		// setVisibility is only called when the value actually changes.
		if (oldVisibility != newVisibility) {
			findViewById(R.id.capture_mfset_button).setVisibility(newVisibility);
		}
	}

	void displayMFSetting() {
		mnDispThumbnaile = 0;
		mnDispProperty = 3;
		displayOptionLayout();
	}

	/**
	 * The panel state is set and laid out before the slider gets its property. Types other than
	 * these four open the slider without changing its property.
	 */
	void dispPropertySlider(int inPropertyType) {
		mnDispThumbnaile = 0;
		mnDispProperty = 2;
		mnDispPropertyType = inPropertyType;
		displayOptionLayout();
		PropertyControl propCtr = null;
		switch (inPropertyType) {
			case 1026:
				propCtr = mPropCtrlMap.get(1026);
				break;
			case 1029:
				propCtr = mPropCtrlMap.get(1029);
				break;
			case 1030:
				propCtr = mPropCtrlMap.get(1030);
				break;
			case 1031:
				propCtr = mPropCtrlMap.get(1031);
				break;
			default:
				break;
		}
		if (propCtr != null) {
			((CapturePropertySlider) findViewById(R.id.capture_property_slider)).setProperty(propCtr.mProperty);
		}
	}

	/**
	 * Reads mnDispProperty, so callers must set it first. In area size 0 the panels are compact
	 * and the up button is hidden. Any other value is the expanded layout.
	 */
	void resizeLayoutForPortrait(Boolean ifAnimation) {
		FrameLayout controlLayout = (FrameLayout) findViewById(R.id.capture_control_layout);
		LinearLayout.LayoutParams controlParam = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();
		LinearLayout infoButton = (LinearLayout) findViewById(R.id.capture_information_layout_bottom);
		FrameLayout.LayoutParams infoParam = (FrameLayout.LayoutParams) infoButton.getLayoutParams();
		FrameLayout optionLayout = (FrameLayout) findViewById(R.id.capture_option_layout);
		FrameLayout.LayoutParams optionParam = (FrameLayout.LayoutParams) optionLayout.getLayoutParams();
		LinearLayout mfSettingLayout = (LinearLayout) findViewById(R.id.capture_mfsetting_layout);
		FrameLayout.LayoutParams mfSettingParam = (FrameLayout.LayoutParams) mfSettingLayout.getLayoutParams();
		FrameLayout mfIndicatorLayout = (FrameLayout) findViewById(R.id.capture_mf_indicator_layout);
		FrameLayout.LayoutParams mfIndicatorParam = (FrameLayout.LayoutParams) mfIndicatorLayout.getLayoutParams();
		LinearLayout mfIndicatorMarkLayout = (LinearLayout) findViewById(R.id.mf_indicator_mark);
		FrameLayout.LayoutParams mfIndicatorMarkParam = (FrameLayout.LayoutParams) mfIndicatorMarkLayout.getLayoutParams();
		FrameLayout thumbnailLayout = (FrameLayout) findViewById(R.id.capture_thumbnail_layout);
		FrameLayout.LayoutParams thumbnailParam = (FrameLayout.LayoutParams) thumbnailLayout.getLayoutParams();
		FrameLayout pictureviewLayout = (FrameLayout) findViewById(R.id.capture_pictureview_layout);
		FrameLayout.LayoutParams pictureviewParam = (FrameLayout.LayoutParams) pictureviewLayout.getLayoutParams();
		ImageView separatorImage = (ImageView) findViewById(R.id.capture_livepreview_separator_image);
		LinearLayout.LayoutParams separatorParam = (LinearLayout.LayoutParams) separatorImage.getLayoutParams();
		FrameLayout upButtonLayout = (FrameLayout) findViewById(R.id.capture_areasize_up_button_layout);
		FrameLayout.LayoutParams upButtonParam = (FrameLayout.LayoutParams) upButtonLayout.getLayoutParams();
		if (mnPreviewAreaSize.intValue() == 0) {
			separatorParam.height = MyUtilLib.scrDPI(24);
			controlParam.height = MyUtilLib.scrDPI(226);
			infoParam.bottomMargin = MyUtilLib.scrDPI(2);
			optionParam.bottomMargin = 0;
			mfSettingParam.height = MyUtilLib.scrDPI(101);
			mfIndicatorParam.height = MyUtilLib.scrDPI(72);
			mfIndicatorMarkParam.topMargin = MyUtilLib.scrDPI(8);
			pictureviewParam.bottomMargin = 0;
			findViewById(R.id.capture_areasize_up_button_layout).setVisibility(8);
			findViewById(R.id.capture_areasize_down_button_layout).setVisibility(0);
			((FrameLayout) findViewById(R.id.capture_option_layout)).setBackgroundResource(R.drawable.set_base_pt);
		} else {
			separatorParam.height = MyUtilLib.scrDPI(5);
			controlParam.height = MyUtilLib.scrDPI(80);
			infoParam.bottomMargin = MyUtilLib.scrDPI(25);
			mfSettingParam.height = MyUtilLib.scrDPI(119);
			mfIndicatorParam.height = MyUtilLib.scrDPI(86);
			mfIndicatorMarkParam.topMargin = MyUtilLib.scrDPI(2);
			if (mnDispProperty.intValue() == 3) {
				// The MF panel overlaps the control bar by scrDPI(18). Other panels sit directly
				// on top of it. In dp terms, 80 - 18 = 62 for MF, 80 otherwise.
				optionParam.bottomMargin = controlParam.height - MyUtilLib.scrDPI(18);
			} else {
				optionParam.bottomMargin = controlParam.height;
			}
			// The up button sits above the control bar plus the separator, e.g. 80 + 5 = 85 dp.
			upButtonParam.bottomMargin = controlParam.height + separatorParam.height;
			pictureviewParam.bottomMargin = thumbnailParam.height - separatorParam.height;
			findViewById(R.id.capture_areasize_up_button_layout).setVisibility(0);
			findViewById(R.id.capture_areasize_down_button_layout).setVisibility(8);
			((FrameLayout) findViewById(R.id.capture_option_layout)).setBackgroundColor(Color.argb(204, 0, 0, 0));
		}
		// The mutated params only take effect once they are set back on their views.
		separatorImage.setLayoutParams(separatorParam);
		pictureviewLayout.setLayoutParams(pictureviewParam);
		controlLayout.setLayoutParams(controlParam);
		infoButton.setLayoutParams(infoParam);
		optionLayout.setLayoutParams(optionParam);
		mfSettingLayout.setLayoutParams(mfSettingParam);
		mfIndicatorLayout.setLayoutParams(mfIndicatorParam);
		mfIndicatorMarkLayout.setLayoutParams(mfIndicatorMarkParam);
		upButtonLayout.setLayoutParams(upButtonParam);
	}

	void updateThumbButtonImage() {
		// Nothing happens until the button bitmaps exist.
		if (mThumbButtonBitmapNormal != null) {
			StateListDrawable d = new StateListDrawable();
			int icon_thumb;
			if (mnDispThumbnaile.intValue() == 0) {
				icon_thumb = 0;
			} else {
				icon_thumb = R.drawable.set_return;
			}
			if (icon_thumb == 0) {
				// A StateListDrawable uses the first matching entry. Pressed and focused must
				// therefore come before enabled, or the enabled image would always win.
				d.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(mThumbButtonBitmapPush));
				d.addState(new int[]{android.R.attr.state_focused}, new BitmapDrawable(mThumbButtonBitmapPush));
				d.addState(new int[]{android.R.attr.state_enabled}, new BitmapDrawable(mThumbButtonBitmapNormal));
				((ImageButton) findViewById(R.id.capture_thumbnail_button))
						.setImageResource(R.drawable.toolbaricon_back);
			} else {
				d.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(mThumbButtonBitmapPushOn));
				d.addState(new int[]{android.R.attr.state_focused}, new BitmapDrawable(mThumbButtonBitmapPushOn));
				d.addState(new int[]{android.R.attr.state_enabled}, new BitmapDrawable(mThumbButtonBitmapNormalOn));
				((ImageButton) findViewById(R.id.capture_thumbnail_button)).setImageResource(icon_thumb);
			}
			((ImageButton) findViewById(R.id.capture_thumbnail_button)).setBackgroundDrawable(d);
			d.setCallback(null);
		}
	}

	/** Shows the thumbnail, property or MF panel that matches the current display state. */
	void displayOptionLayout() {
		Configuration config = getResources().getConfiguration();
		int nHeight = 0;
		// Portrait (1) sizes are refreshed first, so the panel heights read below are current.
		if (config.orientation == 1) {
			resizeLayoutForPortrait(false);
		}
		int nVisibility;
		if (mnDispThumbnaile.intValue() == 0) {
			nVisibility = 8;
		} else {
			nVisibility = 0;
		}
		if (findViewById(R.id.capture_thumbnail_layout).getVisibility() != nVisibility) {
			findViewById(R.id.capture_thumbnail_layout).setVisibility(nVisibility);
		}
		if (nVisibility != 8) {
			// nHeight ends up as the height of the last visible panel in this order: thumbnail,
			// selector, slider, MF. A later panel overrides an earlier one.
			nHeight = findViewById(R.id.capture_thumbnail_layout).getLayoutParams().height;
		}
		if (mnDispProperty.intValue() == 1) {
			nVisibility = 0;
		} else {
			nVisibility = 8;
		}
		if (findViewById(R.id.capture_property_select_layout).getVisibility() != nVisibility) {
			findViewById(R.id.capture_property_select_layout).setVisibility(nVisibility);
		}
		if (nVisibility != 8) {
			nHeight = findViewById(R.id.capture_property_select_layout).getLayoutParams().height;
		}
		if (mnDispProperty.intValue() == 2) {
			nVisibility = 0;
		} else {
			nVisibility = 8;
		}
		if (findViewById(R.id.capture_property_slider).getVisibility() != nVisibility) {
			findViewById(R.id.capture_property_slider).setVisibility(nVisibility);
		}
		if (nVisibility != 8) {
			nHeight = findViewById(R.id.capture_property_slider).getLayoutParams().height;
		}
		if (mnDispProperty.intValue() == 3) {
			nVisibility = 0;
		} else {
			nVisibility = 8;
		}
		if (findViewById(R.id.capture_mf_layout).getVisibility() != nVisibility) {
			findViewById(R.id.capture_mf_layout).setVisibility(nVisibility);
		}
		if (nVisibility != 8) {
			nHeight = findViewById(R.id.capture_mf_layout).getLayoutParams().height;
		}
		if (mnDispThumbnaile.intValue() == 0 && mnDispProperty.intValue() == 0) {
			nVisibility = 8;
		} else {
			nVisibility = 0;
		}
		if (findViewById(R.id.capture_option_layout).getVisibility() != nVisibility) {
			findViewById(R.id.capture_option_layout).setVisibility(nVisibility);
		}
		if (nVisibility != 8) {
			FrameLayout cpl = (FrameLayout) findViewById(R.id.capture_option_layout);
			FrameLayout.LayoutParams optionParam = (FrameLayout.LayoutParams) cpl.getLayoutParams();
			// The container is sized to the one panel that is visible.
			optionParam.height = nHeight;
			cpl.setLayoutParams(optionParam);
		}
		updateThumbButtonImage();
		// 2: a captured picture is shown instead of the live preview
		if (mnDispThumbnaile.intValue() == 2) {
			mLivePreview.setVisibility(4);
			findViewById(R.id.capture_pictureview_layout).setVisibility(0);
			mSlideView.setVisibility(0);
			// In picture view the live preview is INVISIBLE (4), not GONE, so it keeps its place
			// in the layout.
			setLiveViewModeSuspend();
		} else {
			mnSelectItemIndex = -1;
			mLivePreview.setVisibility(0);
			findViewById(R.id.capture_pictureview_layout).setVisibility(4);
			mSlideView.setVisibility(4);
			setLiveViewModeNormal();
		}
		if (mnDispProperty.intValue() == 0) {
			((ImageButton) findViewById(R.id.capture_property_button)).setImageResource(R.drawable.setup);
			((ImageButton) findViewById(R.id.capture_property_button))
					.setBackgroundResource(R.drawable.common_ctrl_btnbase_normal_selector);
		} else {
			((ImageButton) findViewById(R.id.capture_property_button)).setImageResource(R.drawable.set_return);
			((ImageButton) findViewById(R.id.capture_property_button))
					.setBackgroundResource(R.drawable.common_ctrl_btnbase_on_selector);
		}
		if (mnDispProperty.intValue() == 3) {
			findViewById(R.id.option_mask_image).setVisibility(4);
			((FrameLayout) findViewById(R.id.capture_option_layout)).setBackgroundResource(0);
			if (config.orientation == 1) {
				if (mnPreviewAreaSize.intValue() == 0) {
					((FrameLayout) findViewById(R.id.capture_mf_background_layout))
							.setBackgroundResource(R.drawable.set_base_pt);
				} else {
					((FrameLayout) findViewById(R.id.capture_mf_background_layout))
							.setBackgroundColor(Color.argb(204, 0, 0, 0));
				}
			} else {
				((FrameLayout) findViewById(R.id.capture_mf_background_layout))
						.setBackgroundColor(Color.argb(204, 0, 0, 0));
			}
		} else {
			findViewById(R.id.option_mask_image).setVisibility(0);
			if (config.orientation == 1) {
				if (mnPreviewAreaSize.intValue() == 0) {
					((FrameLayout) findViewById(R.id.capture_option_layout))
							.setBackgroundResource(R.drawable.set_base_pt);
				} else {
					((FrameLayout) findViewById(R.id.capture_option_layout))
							.setBackgroundColor(Color.argb(204, 0, 0, 0));
				}
			} else {
				((FrameLayout) findViewById(R.id.capture_option_layout)).setBackgroundColor(Color.argb(204, 0, 0, 0));
			}
		}
		int nVisibilityTL;
		if (mnDispThumbnaile.intValue() == 2) {
			nVisibilityTL = 8;
		} else {
			nVisibilityTL = 0;
		}
		int nVisibilityTR;
		if (mnDispThumbnaile.intValue() != 2 && mnDispInformation.intValue() != 0) {
			nVisibilityTR = 0;
		} else {
			nVisibilityTR = 8;
		}
		int nVisibilityC;
		if (mnDispThumbnaile.intValue() != 2 && mnDispInformation.intValue() == 2) {
			nVisibilityC = 0;
		} else {
			nVisibilityC = 8;
		}
		int nVisibilityB;
		if (mnDispThumbnaile.intValue() != 2 && mnDispInformation.intValue() != 0) {
			nVisibilityB = 0;
		} else {
			nVisibilityB = 8;
		}
		// In landscape, or in portrait with area size 1, the bottom information block is hidden
		// while any panel is open.
		if ((config.orientation == 2 || config.orientation == 1 && mnPreviewAreaSize.intValue() == 1)
				&& (mnDispThumbnaile.intValue() != 0 || mnDispProperty.intValue() != 0)) {
			nVisibilityB = 8;
		}
		findViewById(R.id.capture_information_layout_top_left).setVisibility(nVisibilityTL);
		findViewById(R.id.capture_information_layout_top_right).setVisibility(nVisibilityTR);
		findViewById(R.id.capture_information_layout_left).setVisibility(nVisibilityC);
		// The right information block is always GONE.
		findViewById(R.id.capture_information_layout_right).setVisibility(8);
		findViewById(R.id.capture_information_layout_bottom).setVisibility(nVisibilityB);
		mThumbnailGalleryAdapter.notifyDataSetChanged();
		((Gallery) findViewById(R.id.capture_thumbnail_gallery)).invalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TheApp) getApplication()).notifyActivityResumed();
		((TheApp) getApplication()).InitEDSDK(this);
		// These defaults hold when the stored preferences are absent. Several are then replaced
		// from preferences below.
		mnPreviewAreaSize = 0;
		mnPreviewRotateAngle = 0;
		mnRoateLock = 0;
		mnDispLivePreview = 0;
		mnDispInformation = 1;
		mnDispThumbnaile = 0;
		mnDispProperty = 0;
		mnDispPropertyType = 0;
		mnReleaseMode = 1;
		mnMovieMode = 0;
		if (((TheApp) getApplication()).isCameraConnected()) {
			mnDispLivePreview = EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == 0 ? 0
					: 1;
		}
		if (((TheApp) getApplication()).isCameraConnected()) {
			// When no camera is connected this keeps its previous value.
			mCanUserSwitchLVOnOff = EOSCore.getInstance().getConnectedCamera().getTypeOfUserHadlingLvOnOff() == 1;
		}
		mEOSItemList.clear();
		createDownloadThumbnailThread();
		createThumbButtonImage(null);
		initPropertyControlInfo();
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Boolean fPrefHalfRelease = sPref.getBoolean("keyRemoteHalfRelease", false);
		// A half-release preference of true maps to mode 1.
		mnReleaseMode = fPrefHalfRelease.booleanValue() ? 1 : 0;
		mnPreviewAreaSize = sPref.getInt("keyRemotePreviewAreaSize", 0);
		mnDispInformation = sPref.getInt("keyRemoteDispInformation", 1);
		mnRoateLock = sPref.getInt("keyRemoteRoateLock", 0);
		// Preferences are applied before loadLayout, so the first layout already uses the stored
		// area size and rotation lock.
		updateCameraPropertyInfo();
		loadLayout();
		// The auto-start preference only counts when the user may switch live view. Otherwise live
		// view is always started.
		Boolean fPreffLivePreview = mCanUserSwitchLVOnOff ? sPref.getBoolean("keyRemoteLivePreviewAutoStart", true)
				: true;
		switchLivePreview(fPreffLivePreview.booleanValue() ? 1 : 0);
		// Setup still runs when no camera is present or it is in manual cleaning. In that case the
		// screen then asks to finish.
		if (((TheApp) getApplication()).isCameraConnected() && !((TheApp) getApplication()).isCameraInManualCleaning()) {
			mPreDistStatus = EOSCore.getInstance().getConnectedCamera().getDispInfoState();
		} else {
			requestFinish();
		}
	}

	@Override
	protected void onPause() {
		if (mAsyncReleaseTask != null) {
			// buttonUp is called first so any running release is ended before the SDK is exited
			// below.
			mAsyncReleaseTask.buttonUp();
		}
		if (mAsyncDownloadRequestTask != null) {
			// mfLoop is cleared before the join so the download loop can end and the join can
			// return.
			mAsyncDownloadRequestTask.mfLoop = false;
		}
		joinDownloadThumbnailThread();
		if (EOSCore.getInstance().getConnectedCamera() != null) {
			switchLivePreview(0);
			requestLvFinish(true);
		}
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sPref.edit();
		// Only area size, information mode and rotation lock are saved. The other settings are
		// read-only here.
		editor.putInt("keyRemotePreviewAreaSize", mnPreviewAreaSize);
		editor.putInt("keyRemoteDispInformation", mnDispInformation);
		editor.putInt("keyRemoteRoateLock", mnRoateLock);
		editor.commit();
		mEOSItemList.clear();
		mSlideView.clear();
		((TheApp) getApplication()).ExitEDSDK(this);
		((TheApp) getApplication()).notifyActivityPaused();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only portrait (1) and landscape (2) trigger this. Any open property panel is closed,
		// while the thumbnail state is kept.
		if (newConfig.orientation == 2 || newConfig.orientation == 1) {
			if (mnDispProperty.intValue() != 0) {
				mnDispProperty = 0;
				mnDispPropertyType = 0;
			}
			loadLayout();
		}
	}

	/** 0: follow the sensor, 1: lock to portrait, 2: lock to landscape. */
	void lockScreenRotation() {
		if (mnRoateLock.intValue() == 0) {
			// -1 is SCREEN_ORIENTATION_UNSPECIFIED, 1 is portrait, 0 is landscape.
			setRequestedOrientation(-1);
			((ImageButton) findViewById(R.id.capture_rotatelock_button)).setImageResource(R.drawable.layout_auto);
		} else {
			// Values other than 0, 1 and 2 leave the requested orientation unchanged but still
			// show the lock icon.
			if (mnRoateLock.intValue() == 1) {
				setRequestedOrientation(1);
			} else if (mnRoateLock.intValue() == 2) {
				setRequestedOrientation(0);
			}
			((ImageButton) findViewById(R.id.capture_rotatelock_button)).setImageResource(R.drawable.layout_lock);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key press closes the capture screen
		if (event.getAction() == 0) {
			switch (event.getKeyCode()) {
				case 4:
					requestFinish();
					return true;
				default:
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
