/*
 * Runs the remote-capture screen for a connected camera: it lays out portrait or landscape views,
 * draws live-preview frames on a SurfaceView, lists the items the camera adds in a thumbnail
 * gallery, and sends shutter, focus, zoom and lens-drive commands back to the camera. Camera
 * events arrive in handleEvent, which refreshes the PropertyControl entries, the item list, the
 * slide view and the preview surface. Button and touch handlers change the Integer display-state
 * fields and then call displayOptionLayout, which turns those fields into panel visibility and
 * sizes. Background work runs on a thumbnail download thread, an image download task, a decode
 * task, a release task and a render thread, which coordinate through synchronized request lists,
 * volatile flags and the shared cancelObject lock. onResume must set the state fields, start the
 * thumbnail thread and build the property table before loadLayout runs, and onPause stops the
 * loops and saves three preferences.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSDispInfo;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Screen for remote capture with a connected camera. The Integer display-state fields are unboxed
 * with intValue() throughout, so they must be non-null before any layout method runs. onResume
 * assigns every one of them before calling loadLayout.
 * Receives camera events and keeps mEOSItemList, the thumbnail gallery, the slide view and the
 * thumbnail button in step. It also turns touches on the live preview into camera property writes.
 * Activity that shows camera property values and a thumbnail strip, and reacts to camera events,
 * slide-view callbacks and release-button callbacks.
 */
public class CaptureActivity extends Activity implements 
		EOSEventListener, 
		PictureViewSlideView.PictureViewSlideViewI,
		CaptureReleaseButton.CaptureReleaseButtonI
{
	Context mContext;
	/**
	 * Built once in onCreate and moved into each newly inflated layout by loadLayout, so the shown
	 * page survives a rotation. Only page 0 is used: every set_Image call in this class writes
	 * index 0 or the index the view asks for in request().
	 */
	PictureViewSlideView mSlideView;
	CaptureReleaseButton mReleaseButton;
	/**
	 * Has no list of its own; it reads mEOSItemList directly, so every add, remove or clear of
	 * that list is followed by notifyDataSetChanged in this class.
	 */
	ThumbnailGalleryAdapter mThumbnailGalleryAdapter;
	private Handler mHandler;
	// ThumbnailDownload Thread
	private volatile Thread mDownloadThumbnailThread;
	/**
	 * Set true by createDownloadThumbnailThread and false by joinDownloadThumbnailThread; the
	 * worker loop runs only while this is true and mDownloadThumbnailThread is still its own
	 * thread.
	 */
	Boolean mfDownloadThumbnailThread;
	/**
	 * Four button images built by createThumbButtonImage. Normal and Push use the two frame
	 * drawables; the On variants are the same images with a half-transparent black rectangle over
	 * the thumbnail. updateThumbButtonImage uses the plain pair while the thumbnail panel is
	 * closed and the On pair while it is open.
	 */
	Bitmap mThumbButtonBitmapNormalOn;
	Bitmap mThumbButtonBitmapNormal;
	Bitmap mThumbButtonBitmapPush;
	Bitmap mThumbButtonBitmapPushOn;
	// コマンドインジケータ
	private View mfCmdIndicatorView;
	/**
	 * Marker that DriveLensButtonTouchListener moves up or down with a dragged MF button and puts
	 * back at its start position on release.
	 */
	private View MFIndicatorMark;
	/**
	 * Last value of getDispInfoState, set in onResume and after each display-state event;
	 * handleEvent compares the new state with it to decide whether to decode the newest picture
	 * again.
	 */
	int mPreDistStatus;
	
	/**
	 * Cycles on each information-button press as FULL to MIDDLE, MIDDLE to OFF, OFF to FULL, and
	 * is saved to preferences in onPause.
	 */
	Integer mnDispInformation;
	//プレビュー画面表示状態(0:非表示, 1:表示)
	Integer mnDispLivePreview;
	/**
	 * DISP_OFF, DISP_SELECTOR (button list), DISP_SLIDER (value slider) or DISP_MF_SETTING
	 * (lens-drive panel). displayOptionLayout shows exactly the panel that matches this value.
	 */
	Integer mnDispProperty;
	//プロパティの種類
	Integer mnDispPropertyType;
	/**
	 * DISP_OFF, DISP_ON (gallery strip shown) or DISP_SELECTED_PICTURE (a picture from the strip
	 * replaces the live preview). The handlers that open a property panel set this to DISP_OFF,
	 * and the thumbnail handlers set mnDispProperty to DISP_OFF.
	 */
	Integer mnDispThumbnaile;
	// 動画モードフラグ(非動画モード：0、動画モード：1)
	Integer mnMovieMode;
	/**
	 * Only has an effect in portrait, where resizeLayoutForPortrait and updateReleaseSw read it;
	 * read from and saved to preferences.
	 */
	Integer mnPreviewAreaSize;
	Integer mnPreviewRotateAngle;
	/**
	 * RELEASE_SINGLE or RELEASE_DOUBLE, taken from the half-release preference in onResume; it
	 * picks the release-button layout and whether releaseSw2 asks the camera to autofocus.
	 */
	Integer mnReleaseMode;
	/**
	 * ROATE_LOCK_OFF lets the sensor pick the orientation; the other two values pin the activity
	 * through lockScreenRotation. Saved to preferences in onPause.
	 */
	Integer mnRoateLock;
	
	/**
	 * Several constants share values (DISP_ON and DISP_SELECTOR are 1, DISP_SELECTED_PICTURE and
	 * DISP_SLIDER are 2), so each one only has meaning against the field it is meant for.
	 */
	final int PREVIEW_STANDERD = 0;
	final int PREVIEW_LARGE = 1;
	final int DISP_OFF = 0;
	final int DISP_ON = 1;
	final int DISP_SELECTOR = 1;
	final int DISP_SELECTED_PICTURE = 2;
	final int DISP_SLIDER = 2;
	final int DISP_MF_SETTING = 3;
	final int ROATE_LOCK_OFF = 0;
	final int ROATE_LOCK_PORTLAIT = 1;
	final int ROATE_LOCK_LANDSCAPE = 2;
	final int PREVIEW_ROATE_0 = 0;
	final int PREVIEW_ROATE_90 = 90;
	final int PREVIEW_ROATE_180 = 180;
	final int PREVIEW_ROATE_270 = 270;
	/**
	 * These values are also compared with EOSProperty.getPropertyID() in handleEvent and fed back
	 * into dispPropertySlider, so each one must equal the ID of the camera property its slider
	 * edits.
	 */
	final int SLIDER_TYPE_TV = 1030;
	final int SLIDER_TYPE_AV = 1029;
	final int SLIDER_TYPE_EXP = 1031;
	final int SLIDER_TYPE_ISO = 1026;
	final int DISP_INFO_OFF = 0;
	final int DISP_INFO_MIDDLE = 1;
	final int DISP_INFO_FULL = 2;
	final int RELEASE_SINGLE = 0;
	final int RELEASE_DOUBLE = 1;
	final int RELEASE_VIDEO = 2;
	final int MOVIE_SW_OFF = 0;
	final int MOVIE_SW_ON = 1;
	final int MOVIE_SW_DISABLE = 2;
	final int PREVIEW_ZOOM_DRAG_NO = 0;
	final int PREVIEW_ZOOM_DRAG_YES = 1;
	final int PREVIEW_ZOOM_DRAG_HORZ = 2;
	final int PREVIEW_ZOOM_DRAG_VERT = 3;
	/**
	 * Button codes that CaptureReleaseButton passes to notify_ReleaseButton; AsyncReleaseTask
	 * keeps the one it was started with in mnReleaseSw.
	 */
	final int RELEASE_BUTTON_SW1 = 1;
	final int RELEASE_BUTTON_SW2 = 2;
	final int RELEASE_BUTTON_REC = 3;
	
	/**
	 * Non-null while a release task runs and reset to null in its onPostExecute.
	 * notify_ReleaseButton starts a new task only when this is null, and requestFinish will not
	 * close the screen while it is set.
	 */
	AsyncReleaseTask mAsyncReleaseTask = null;
	/**
	 * Single long-running task for full-image downloads; later requests join its queue through
	 * request_download instead of starting another task.
	 */
	AsyncDownloadRequestTask mAsyncDownloadRequestTask = null;
	/**
	 * At most one decode task at a time; later requests are queued on it with request_decode, and
	 * its onPostExecute starts a new task for requests that came too late for its loop.
	 */
	AsyncDecodeImageTask mAsyncDecodeImageTask = null;
	/**
	 * Items added to the camera while this screen is open, oldest first; gallery positions,
	 * mnSelectItemIndex and the thumbnail button (which shows the last entry) all index into it.
	 * Cleared in onResume, onPause and on a storage-format event.
	 */
	List<EOSItem> mEOSItemList = new ArrayList<EOSItem>();
	/**
	 * Gallery position of the picture shown in the slide view, or -1 for none. displayOptionLayout
	 * sets it to -1 whenever the mode is not DISP_SELECTED_PICTURE.
	 */
	int mnSelectItemIndex = -1;
	LivePreviewSurface mLivePreview = null;
	/**
	 * Extra rotation of the live preview in degrees, kept to 0, 90, 180 or 270 by the two-finger
	 * gesture in LivePreviewSurface.onTouchEvent; drawing and touch mapping both read it.
	 */
	int mLivePreviewAngle = 0;
	/**
	 * Taken from the camera in onResume; when false the live-view toggle button is hidden and the
	 * auto-start preference is ignored.
	 */
	boolean mCanUserSwitchLVOnOff = true;
	/**
	 * Lock held by the thumbnail thread for the whole of one thumbnail download, and by
	 * AsyncDownloadRequestTask around its cancel-all and support check, so those calls wait until
	 * the current thumbnail download ends.
	 */
	Object cancelObject = new Object();
	/**
	 * Synchronized list of items whose thumbnails must be fetched; addDownloadThumbnailList puts
	 * new requests at the front and skips duplicates, and the image download task waits until this
	 * list is empty.
	 */
	List<EOSItem> mDownloadThumbnailList = Collections.synchronizedList(new ArrayList<EOSItem>());
	/**
	 * Set false before each thumbnail download and true by its completion callback or by a failed
	 * synchronous result; the thumbnail thread spins on it.
	 */
	volatile boolean mIsDownloadFinished = false;
	// MFボタンIDと対応する吹き出しID
	private Map<Integer, Integer> relatedBalloon = new LinkedHashMap<Integer, Integer>();
	
	final int PROPERTY_VALUE_INTEGER = 0;
	final int PROPERTY_VALUE_CLASS = 1;
	final int PROPERTY_VIEW_NONE = 0;
	final int PROPERTY_VIEW_TEXT = 1;
	final int PROPERTY_VIEW_IMAGE = 2;
	/**
	 * Keyed by property ID and filled by initPropertyControlInfo; the slider, the selector check
	 * and the display loop all look entries up here.
	 */
	Map<Integer, PropertyControl> mPropCtrlMap = new HashMap<Integer, PropertyControl>();
	
	/**
	 * UI onCreate時処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    mContext = this;
		mHandler = new Handler();
		
		// These views are created once per activity; loadLayout and InitLayout detach them from
		// any old parent and add them to the new layout, so their state outlives setContentView.
		mSlideView = new PictureViewSlideView(this, this, null, 0);
		mLivePreview = new LivePreviewSurface(this);
		mReleaseButton = new CaptureReleaseButton(this);
		mThumbnailGalleryAdapter = new ThumbnailGalleryAdapter();
		
	    // The hardware-acceleration window flag is requested only above API level 10.
	    if (Build.VERSION.SDK_INT > 10) {
	    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	    }
	}
	
	/**
	 * レイアウト読み込み
	 * コンポーネントを初期化
	 */
	void loadLayout()
	{
		// Drops the adapter from the gallery of the layout that is about to be replaced before
		// setContentView inflates a new one.
		resetThumbGallery();
		Configuration config = getResources().getConfiguration();
		// Each orientation has its own layout file; only the portrait one has the area-size
		// buttons and separator that resizeLayoutForPortrait sizes.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.capture_layout_portlait);
			resizeLayoutForPortrait(false);
		} else {
			setContentView(R.layout.capture_layout_landscape);
		}
		// Fully transparent gray, so the bottom information strip has no visible background.
		findViewById(R.id.capture_information_layout_bottom).setBackgroundColor(Color.argb(0, 128, 128, 128));
		((FrameLayout)findViewById(R.id.capture_release_sw_layout)).setBackgroundResource(0);
		((TextView)findViewById(R.id.capture_property_timer_text)).setText("");
		// 撮影画面(差し替えたレイアウト)にPictureViewSlideViewを接続する
		if (mSlideView.getParent() != null) {
			((FrameLayout)mSlideView.getParent()).removeView(mSlideView);
		}
		// The slide view is reset to a single page showing index 0 each time the layout is
		// rebuilt.
		mSlideView.set_MaxPage(1);
		mSlideView.set_SelectImageIndex(0);
		((FrameLayout)findViewById(R.id.capture_pictureview_frame_layout)).addView(mSlideView, 0,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (mReleaseButton.getParent() != null) {
			((FrameLayout)mReleaseButton.getParent()).removeView(mReleaseButton);
		}
		((FrameLayout)findViewById(R.id.capture_release_sw_layout)).addView(mReleaseButton, 0,  new ViewGroup.LayoutParams(MyUtilLib.scrDPI(80), MyUtilLib.scrDPI(122)));
		// Order matters: the release button must already sit in the new layout before
		// updateReleaseSw sizes it, listeners and the preview surface are attached before the
		// panels are shown, and the property values are read again just before the controls are
		// drawn, because isEnablePropertyCtrlSelector reads the visibility those draw steps set.
		updateReleaseSw();
		InitLayout();
		displayOptionLayout();
		lockScreenRotation();
		setLVOnOFFSwitchButtonVisibility(mCanUserSwitchLVOnOff);
		updateCameraPropertyInfo();
		displayCameraPropertyInfo();
		mThumbnailGalleryAdapter.notifyDataSetChanged();
		mSlideView.notifyDataSetChanged();
	}
	
	/**
	 * サムネールギャラリーをリセット
	 */
	void resetThumbGallery()
	{
		// Returns early when no content view has been set yet, as on the first onResume, where
		// findViewById yields null.
		Gallery gallery = (Gallery)findViewById(R.id.capture_thumbnail_gallery);
		if (gallery == null) { return; }
		if (gallery.getAdapter() != null) {
			gallery.setAdapter(null);
		}
	}
	
	/**
	 * リリースボタンアップデート
	 */
	void updateReleaseSw()
	{
		// Stays 0 when no camera is connected or the EVF-mode property is missing, which selects
		// the still-picture button layout.
		int evf_mode = 0;
		Configuration config = getResources().getConfiguration();
		if (EOSCore.getInstance().getConnectedCamera() != null &&
			EOSCore.getInstance().getConnectedCamera().isConnected() == true) {
				EOSProperty eosProperty = EOSCore.getInstance().getConnectedCamera().getEvfMode();		//画面モード取得
				if (eosProperty != null) {
					evf_mode = ((Integer) eosProperty.getData()).intValue();
				}
		}
		if (mReleaseButton != null)
		{
			int nDirect = 0;
			int nButton = 0;
			int nMovie = 0;
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// nDirect is 0 for portrait standard, 1 for portrait large and 2 for landscape;
				// nButton is 0 for single and 1 for double release.
				nDirect = (mnPreviewAreaSize == PREVIEW_STANDERD ? 0 : 1);		//方向
				nButton = (mnReleaseMode == RELEASE_SINGLE ? 0 : 1);			//モード
			} else {
				nDirect = 2;							//方向 LANDSCAPE
				nButton = (mnReleaseMode == RELEASE_SINGLE ? 0 : 1);			//モード
			}
			// EVF mode 2 overrides the button layout with 2, and then nMovie is 1 only for
			// MOVIE_SW_ON; MOVIE_SW_OFF and MOVIE_SW_DISABLE both give 0.
			if (evf_mode == 2) {
				nButton = 2;
				nMovie = (mnMovieMode == MOVIE_SW_OFF ? 0 : (mnMovieMode == MOVIE_SW_ON ? 1 : 0));
			}
			mReleaseButton.setMode(nDirect, nButton, nMovie);
			// The button is sized to the background image chosen by setMode; params are null until
			// the button has been added to a layout.
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)mReleaseButton.getLayoutParams();
			if (param != null) {
				param.width = mReleaseButton.getBackWidth();
				param.height = mReleaseButton.getBackHeight();
				mReleaseButton.setLayoutParams(param);
			}
			// The container wraps the button, so its size follows the button set just above.
			param = (FrameLayout.LayoutParams)findViewById(R.id.capture_release_sw_layout).getLayoutParams();
			param.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			param.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			param.rightMargin = 0;
			// Only portrait large with double release gets the right margin of half the
			// width-height difference; for example a 200 by 120 background gives a margin of 40
			// pixels.
			if (nDirect==1 && nButton==1) {
				param.rightMargin = (mReleaseButton.getBackWidth() - mReleaseButton.getBackHeight()) / 2;
			}
			findViewById(R.id.capture_release_sw_layout).setLayoutParams(param);
		}
	}
	
	
	/**
	 * 各種ボタンのイベントリスナ設定
	 */
	void InitLayout() 
	{
		// ホームボタンのイベントリスナ設定
		((ImageButton)findViewById(R.id.capture_home_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestFinish();
			}
        });
		// 回転ロックボタンのイベントリスナ設定
		((ImageButton)findViewById(R.id.capture_rotatelock_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A press while locked unlocks; a press while unlocked locks to the current
				// orientation, and if that is neither portrait nor landscape the lock stays off.
				if (mnRoateLock != ROATE_LOCK_OFF) {
					mnRoateLock = ROATE_LOCK_OFF;
				} else {
					Configuration config = getResources().getConfiguration();
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						mnRoateLock = ROATE_LOCK_PORTLAIT;
					} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						mnRoateLock = ROATE_LOCK_LANDSCAPE;
					}
				}
				lockScreenRotation();
			}
        });
		// live view on off
		((ImageButton)findViewById(R.id.capture_livepreview_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks for the opposite of the current state; mnDispLivePreview itself changes
				// only when the camera confirms.
				switchLivePreview((mnDispLivePreview == DISP_OFF ? DISP_ON : DISP_OFF));
			}
        });
		// Standerd サイズボタンのイベントリスナ設定
		((ImageButton)findViewById(R.id.capture_areasize_button_up)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isShown guards against clicks while the button's container is hidden, since
				// resizeLayoutForPortrait makes only one of the two size buttons visible.
				if (findViewById(R.id.capture_areasize_up_button_layout).isShown()) {
					mnPreviewAreaSize = PREVIEW_STANDERD;
					resizeLayoutForPortrait(true);
					updateReleaseSw();
					displayOptionLayout();
				}
			}
		});
		// Large サイズボタンのイベントリスナ設定
		((ImageButton)findViewById(R.id.capture_areasize_button_down)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (findViewById(R.id.capture_areasize_down_button_layout).isShown()) {
					mnPreviewAreaSize = PREVIEW_LARGE;
					resizeLayoutForPortrait(true);
					updateReleaseSw();
					displayOptionLayout();
				}
			}
		});
		// 情報表示ボタンのイベントリスナ設定
		((Button)findViewById(R.id.capture_information_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// FULL becomes MIDDLE, MIDDLE becomes OFF, and OFF becomes FULL.
				mnDispInformation = (mnDispInformation != DISP_INFO_FULL ? (mnDispInformation != DISP_INFO_MIDDLE ? DISP_INFO_FULL : DISP_INFO_OFF) : DISP_INFO_MIDDLE);
				displayOptionLayout();
			}
		});
		// サムネイルボタンのイベントリスナ設定
		((ImageButton)findViewById(R.id.capture_thumbnail_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignored while there are no items; opening the strip closes any property panel,
				// and pressing again in either thumbnail mode closes it.
				if (mEOSItemList.size() > 0) {
					mnDispProperty = DISP_OFF;
					mnDispPropertyType = PROPERTY_VIEW_NONE;
					mnDispThumbnaile = (mnDispThumbnaile == DISP_OFF ? DISP_ON : DISP_OFF);
					displayOptionLayout();
				}
			}
		});
		// PictureViewClose ボタンのイベントリスナ設定
		((Button)findViewById(R.id.capture_pictureview_close_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns from a shown picture to the strip; displayOptionLayout then clears
				// mnSelectItemIndex and resumes normal live view.
				if (mnDispThumbnaile == DISP_SELECTED_PICTURE) {
					mnDispProperty = DISP_OFF;
					mnDispPropertyType = PROPERTY_VIEW_NONE;
					mnDispThumbnaile = DISP_ON;
					displayOptionLayout();
				}
			}
		});
		// 制御パラメーター選択ボタンのイベントリスナ設定
		((ImageButton)findViewById(R.id.capture_property_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The panel only opens when at least one selector or the MF button is visible.
				Boolean fEnable = isEnablePropertyCtrlSelector();		//パラメータ選択ボタンが有効か？
				if (fEnable) {
					mnDispThumbnaile = DISP_OFF;
					mnDispProperty = (mnDispProperty != DISP_OFF ? DISP_OFF : DISP_SELECTOR);
					mnDispPropertyType = PROPERTY_VIEW_NONE;
					displayOptionLayout();
				}
			}
		});
		((LinearLayout)findViewById(R.id.capture_property_select_layout)).setOnTouchListener(new View.OnTouchListener() {
			// Consuming every touch keeps taps on the panel's empty areas from reaching the views
			// underneath.
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// MF設定背景のタッチを吸収する
		findViewById(R.id.capture_mf_background_layout).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// 制御パラメーターTv選択ボタンのイベントリスナ設定
		((Button)findViewById(R.id.capture_property_tv_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dispPropertySlider(SLIDER_TYPE_TV);
			}
		});
		// 制御パラメーターAv選択ボタンのイベントリスナ設定
		((Button)findViewById(R.id.capture_property_av_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dispPropertySlider(SLIDER_TYPE_AV);
			}
		});
		// 制御パラメーターExp選択ボタンのイベントリスナ設定
		((Button)findViewById(R.id.capture_property_exp_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dispPropertySlider(SLIDER_TYPE_EXP);
			}
		});
		// 制御パラメーターISO選択ボタンのイベントリスナ設定
		((Button)findViewById(R.id.capture_property_iso_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dispPropertySlider(SLIDER_TYPE_ISO);
			}
		});
		// 制御パラメーターMFSetting選択ボタンのイベントリスナ設定
		((ImageButton)findViewById(R.id.capture_mfset_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayMFSetting();
			}
		});
		
		// These views are looked up again after every layout load because the previous references
		// point into the replaced layout.
		mfCmdIndicatorView=findViewById(R.id.capture_mf_cmd_send);
		MFIndicatorMark=findViewById(R.id.mf_indicator_mark);
		mfCmdIndicatorView.setVisibility(View.INVISIBLE);
		MFIndicatorMark.setVisibility(View.INVISIBLE);
		
		findViewById(R.id.capture_mf_near1_baloon).setVisibility(View.INVISIBLE);
		findViewById(R.id.capture_mf_near2_baloon).setVisibility(View.INVISIBLE);
		findViewById(R.id.capture_mf_near3_baloon).setVisibility(View.INVISIBLE);
		findViewById(R.id.capture_mf_far1_baloon).setVisibility(View.INVISIBLE);
		findViewById(R.id.capture_mf_far2_baloon).setVisibility(View.INVISIBLE);
		findViewById(R.id.capture_mf_far3_baloon).setVisibility(View.INVISIBLE);
		// Rebuilt on each load so the button IDs map to balloons of the current layout. Each MF
		// button gets its own listener instance, so drag start, balloon and repeat thread are kept
		// per button.
		relatedBalloon.clear();
		relatedBalloon.put(R.id.capture_mf_near1_button, R.id.capture_mf_near1_baloon);
		relatedBalloon.put(R.id.capture_mf_near2_button, R.id.capture_mf_near2_baloon);
		relatedBalloon.put(R.id.capture_mf_near3_button, R.id.capture_mf_near3_baloon);
		relatedBalloon.put(R.id.capture_mf_far1_button, R.id.capture_mf_far1_baloon);
		relatedBalloon.put(R.id.capture_mf_far2_button, R.id.capture_mf_far2_baloon);
		relatedBalloon.put(R.id.capture_mf_far3_button, R.id.capture_mf_far3_baloon);
		((ImageButton)findViewById(R.id.capture_mf_near1_button)).setOnTouchListener(new DriveLensButtonTouchListener());
		((ImageButton)findViewById(R.id.capture_mf_near2_button)).setOnTouchListener(new DriveLensButtonTouchListener());
		((ImageButton)findViewById(R.id.capture_mf_near3_button)).setOnTouchListener(new DriveLensButtonTouchListener());
		((ImageButton)findViewById(R.id.capture_mf_far1_button)).setOnTouchListener(new DriveLensButtonTouchListener());
		((ImageButton)findViewById(R.id.capture_mf_far2_button)).setOnTouchListener(new DriveLensButtonTouchListener());
		((ImageButton)findViewById(R.id.capture_mf_far3_button)).setOnTouchListener(new DriveLensButtonTouchListener());
		// ライブビュー表示パネルを定義
		if (mLivePreview.getParent() != null) {
			((FrameLayout)mLivePreview.getParent()).removeView(mLivePreview);
		}
		// The preview surface sits at index 0 of its frame, below the other children of that
		// layout.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		((FrameLayout)findViewById(R.id.capture_livepreview_layout)).addView(mLivePreview, 0, param);
		// The adapter is reattached here after resetThumbGallery detached it from the previous
		// gallery.
		Gallery gallery = (Gallery)findViewById(R.id.capture_thumbnail_gallery);
		gallery.setAdapter(mThumbnailGalleryAdapter);
		gallery.setSpacing(MyUtilLib.scrDPI(6));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A tap on the already selected thumbnail does nothing. A new selection switches
				// to picture mode before the index is stored, so displayOptionLayout does not
				// reset it, then blanks page 0 of the slide view so the earlier picture is not
				// kept for the new item.
				if (mnSelectItemIndex != position) {
					if (mnDispThumbnaile != DISP_SELECTED_PICTURE) {
						mnDispThumbnaile = DISP_SELECTED_PICTURE;
						displayOptionLayout();
					}
					mnSelectItemIndex = position;
					mThumbnailGalleryAdapter.notifyDataSetChanged();
					((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();
					mSlideView.set_Image(0, null, true);
					mSlideView.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * ライブビュー切り替えボタンの表示設定
	 */
	void setLVOnOFFSwitchButtonVisibility(boolean inCanSwitch)
	{
		// GONE rather than INVISIBLE, so the button leaves no gap when switching is not allowed.
		findViewById(R.id.capture_livepreview_button).setVisibility(inCanSwitch ? View.VISIBLE : View.GONE);
	}

	/** Hides the MF button when manual focus cannot be used in the current camera state. */
	void updateMFButtonVisibility() {
		// Visible when no camera is connected; otherwise hidden when the camera's remote live view
		// is off, AF mode is 3, continuous AF is 1 in still mode, or movie servo AF is 1 in movie
		// mode (EVF mode 2). Missing properties count as 0.
		int oldVisibility = findViewById(R.id.capture_mfset_button).getVisibility();
		int newVisibility = View.VISIBLE;
		if (((TheApp) getApplication()).isCameraConnected()) {
			EOSProperty afModeProperty = EOSCore.getInstance().getConnectedCamera().getAFMode();
			int nAfModeProperty;
			if (afModeProperty != null && afModeProperty.getData() != null) {
				nAfModeProperty = (Integer) afModeProperty.getData();
			} else {
				nAfModeProperty = 0;
			}
			EOSProperty EvfModeProperty = EOSCore.getInstance().getConnectedCamera().getEvfMode();
			boolean isMovieMode;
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
			if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == EOSData.EOS_LIVEVIEW_REMOTE_STATE_OFF
					|| nAfModeProperty == 3 || !isMovieMode && continuousAf == 1 || isMovieMode && movieServoAf == 1) {
				newVisibility = View.GONE;
			}
		}
		// Sets visibility only when it changes; isEnablePropertyCtrlSelector and handleEvent read
		// this visibility afterwards.
		if (oldVisibility != newVisibility) {
			findViewById(R.id.capture_mfset_button).setVisibility(newVisibility);
		}
	}

	void displayMFSetting() {
		mnDispThumbnaile = DISP_OFF;
		mnDispProperty = DISP_MF_SETTING;
		displayOptionLayout();
	}

	/**
	 * Opens the slider for one property; the type is stored so handleEvent can refresh or close
	 * the slider when that property changes.
	 */
	void dispPropertySlider(int inPropertyType) {
		mnDispThumbnaile = DISP_OFF;
		mnDispProperty = DISP_SLIDER;
		mnDispPropertyType = inPropertyType;
		displayOptionLayout();
		PropertyControl propCtr = null;
		// Maps the slider type to its PropertyTable key; an unknown type leaves propCtr null and
		// the slider keeps its old property.
		switch (inPropertyType) {
			case SLIDER_TYPE_ISO:
				propCtr = mPropCtrlMap.get(PropertyTable.PROP_ISO);
				break;
			case SLIDER_TYPE_AV:
				propCtr = mPropCtrlMap.get(PropertyTable.PROP_AV);
				break;
			case SLIDER_TYPE_TV:
				propCtr = mPropCtrlMap.get(PropertyTable.PROP_TV);
				break;
			case SLIDER_TYPE_EXP:
				propCtr = mPropCtrlMap.get(PropertyTable.PROP_EXP_COMP);
				break;
			default:
				break;
		}
		if (propCtr != null) {
			((CapturePropertySlider) findViewById(R.id.capture_property_slider)).setProperty(propCtr.mProperty);
		}
	}

	/**
	 * Only valid in portrait, since it looks up views that exist in the portrait layout; it reads
	 * mnPreviewAreaSize and mnDispProperty, so both must be set first.
	 */
	void resizeLayoutForPortrait(Boolean ifAnimation) {
		FrameLayout controlLayout = (FrameLayout) findViewById(R.id.capture_control_layout);
		LinearLayout.LayoutParams controlParam = (LinearLayout.LayoutParams) controlLayout.getLayoutParams();
		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.capture_information_layout_bottom);
		FrameLayout.LayoutParams infoParam = (FrameLayout.LayoutParams) infoLayout.getLayoutParams();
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
		// Standard mode keeps the tall control area under the preview; large mode shrinks it to 80
		// dp and floats the option panel over the preview with a translucent background.
		if (mnPreviewAreaSize.intValue() == PREVIEW_STANDERD) {
			separatorParam.height = MyUtilLib.scrDPI(24);
			controlParam.height = MyUtilLib.scrDPI(226);
			infoParam.bottomMargin = MyUtilLib.scrDPI(2);
			optionParam.bottomMargin = 0;
			mfSettingParam.height = MyUtilLib.scrDPI(101);
			mfIndicatorParam.height = MyUtilLib.scrDPI(72);
			mfIndicatorMarkParam.topMargin = MyUtilLib.scrDPI(8);
			pictureviewParam.bottomMargin = 0;
			findViewById(R.id.capture_areasize_up_button_layout).setVisibility(View.GONE);
			findViewById(R.id.capture_areasize_down_button_layout).setVisibility(View.VISIBLE);
			((FrameLayout) findViewById(R.id.capture_option_layout)).setBackgroundResource(R.drawable.set_base_pt);
		} else {
			separatorParam.height = MyUtilLib.scrDPI(5);
			controlParam.height = MyUtilLib.scrDPI(80);
			infoParam.bottomMargin = MyUtilLib.scrDPI(25);
			mfSettingParam.height = MyUtilLib.scrDPI(119);
			mfIndicatorParam.height = MyUtilLib.scrDPI(86);
			mfIndicatorMarkParam.topMargin = MyUtilLib.scrDPI(2);
			// In large mode the option panel sits just above the control strip, or 18 dp lower for
			// the MF panel: with an 80 dp strip that gives bottom margins of 80 dp and 62 dp.
			if (mnDispProperty.intValue() == DISP_MF_SETTING) {
				optionParam.bottomMargin = controlParam.height - MyUtilLib.scrDPI(18);
			} else {
				optionParam.bottomMargin = controlParam.height;
			}
			// Places the up button above the control strip and separator, 80 + 5 = 85 dp from the
			// bottom in large mode.
			upButtonParam.bottomMargin = controlParam.height + separatorParam.height;
			// Shifts the picture view by the thumbnail strip height less the separator height.
			pictureviewParam.bottomMargin = thumbnailParam.height - separatorParam.height;
			findViewById(R.id.capture_areasize_up_button_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.capture_areasize_down_button_layout).setVisibility(View.GONE);
			((FrameLayout) findViewById(R.id.capture_option_layout)).setBackgroundColor(Color.argb(204, 0, 0, 0));
		}
		// Each changed params object is assigned back so the new sizes take effect.
		separatorImage.setLayoutParams(separatorParam);
		pictureviewLayout.setLayoutParams(pictureviewParam);
		controlLayout.setLayoutParams(controlParam);
		infoLayout.setLayoutParams(infoParam);
		optionLayout.setLayoutParams(optionParam);
		mfSettingLayout.setLayoutParams(mfSettingParam);
		mfIndicatorLayout.setLayoutParams(mfIndicatorParam);
		mfIndicatorMarkLayout.setLayoutParams(mfIndicatorMarkParam);
		upButtonLayout.setLayoutParams(upButtonParam);
	}

	void updateThumbButtonImage() {
		if (mThumbButtonBitmapNormal != null) {
			StateListDrawable d = new StateListDrawable();
			int icon_thumb;
			// icon_thumb 0 marks the closed-strip look; any other value is the return icon shown
			// while the strip is open.
			if (mnDispThumbnaile.intValue() == DISP_OFF) {
				icon_thumb = 0;
			} else {
				icon_thumb = R.drawable.set_return;
			}
			if (icon_thumb == 0) {
				// A StateListDrawable uses the first state that matches, so pressed and focused
				// are added before the general enabled state.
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
		// Recomputes every panel from the state fields in a fixed order and changes visibility
		// only where it differs.
		Configuration config = getResources().getConfiguration();
		int nHeight = 0;
		// Portrait sizes depend on mnDispProperty and mnPreviewAreaSize, so they are refreshed
		// first.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			resizeLayoutForPortrait(false);
		}
		int nVisibility;
		// nHeight ends as the height of the last visible panel in the order thumbnails, selector,
		// slider, MF; the option container then takes that height.
		if (mnDispThumbnaile.intValue() == DISP_OFF) {
			nVisibility = View.GONE;
		} else {
			nVisibility = View.VISIBLE;
		}
		if (findViewById(R.id.capture_thumbnail_layout).getVisibility() != nVisibility) {
			findViewById(R.id.capture_thumbnail_layout).setVisibility(nVisibility);
		}
		if (nVisibility != View.GONE) {
			nHeight = findViewById(R.id.capture_thumbnail_layout).getLayoutParams().height;
		}
		if (mnDispProperty.intValue() == DISP_SELECTOR) {
			nVisibility = View.VISIBLE;
		} else {
			nVisibility = View.GONE;
		}
		if (findViewById(R.id.capture_property_select_layout).getVisibility() != nVisibility) {
			findViewById(R.id.capture_property_select_layout).setVisibility(nVisibility);
		}
		if (nVisibility != View.GONE) {
			nHeight = findViewById(R.id.capture_property_select_layout).getLayoutParams().height;
		}
		if (mnDispProperty.intValue() == DISP_SLIDER) {
			nVisibility = View.VISIBLE;
		} else {
			nVisibility = View.GONE;
		}
		if (findViewById(R.id.capture_property_slider).getVisibility() != nVisibility) {
			findViewById(R.id.capture_property_slider).setVisibility(nVisibility);
		}
		if (nVisibility != View.GONE) {
			nHeight = findViewById(R.id.capture_property_slider).getLayoutParams().height;
		}
		if (mnDispProperty.intValue() == DISP_MF_SETTING) {
			nVisibility = View.VISIBLE;
		} else {
			nVisibility = View.GONE;
		}
		if (findViewById(R.id.capture_mf_layout).getVisibility() != nVisibility) {
			findViewById(R.id.capture_mf_layout).setVisibility(nVisibility);
		}
		if (nVisibility != View.GONE) {
			nHeight = findViewById(R.id.capture_mf_layout).getLayoutParams().height;
		}
		// The shared container is shown whenever either the strip or a property panel is open.
		if (mnDispThumbnaile.intValue() == DISP_OFF && mnDispProperty.intValue() == DISP_OFF) {
			nVisibility = View.GONE;
		} else {
			nVisibility = View.VISIBLE;
		}
		if (findViewById(R.id.capture_option_layout).getVisibility() != nVisibility) {
			findViewById(R.id.capture_option_layout).setVisibility(nVisibility);
		}
		if (nVisibility != View.GONE) {
			FrameLayout optionLayout = (FrameLayout) findViewById(R.id.capture_option_layout);
			FrameLayout.LayoutParams optionParam = (FrameLayout.LayoutParams) optionLayout.getLayoutParams();
			optionParam.height = nHeight;
			optionLayout.setLayoutParams(optionParam);
		}
		// The thumbnail button picks its image from mnDispThumbnaile, which is final at this
		// point.
		updateThumbButtonImage();
		// 2: a captured picture is shown instead of the live preview
		if (mnDispThumbnaile.intValue() == DISP_SELECTED_PICTURE) {
			// Picture mode hides the live preview and asks the camera to suspend live view; the
			// other modes show the preview and restore normal live view.
			mLivePreview.setVisibility(View.INVISIBLE);
			findViewById(R.id.capture_pictureview_layout).setVisibility(View.VISIBLE);
			mSlideView.setVisibility(View.VISIBLE);
			setLiveViewModeSuspend();
		} else {
			// Leaving picture mode clears the selection, so request() and isPreviewDisplayItem
			// treat no item as shown.
			mnSelectItemIndex = -1;
			mLivePreview.setVisibility(View.VISIBLE);
			findViewById(R.id.capture_pictureview_layout).setVisibility(View.INVISIBLE);
			mSlideView.setVisibility(View.INVISIBLE);
			setLiveViewModeNormal();
		}
		if (mnDispProperty.intValue() == DISP_OFF) {
			((ImageButton) findViewById(R.id.capture_property_button)).setImageResource(R.drawable.setup);
			((ImageButton) findViewById(R.id.capture_property_button))
					.setBackgroundResource(R.drawable.common_ctrl_btnbase_normal_selector);
		} else {
			((ImageButton) findViewById(R.id.capture_property_button)).setImageResource(R.drawable.set_return);
			((ImageButton) findViewById(R.id.capture_property_button))
					.setBackgroundResource(R.drawable.common_ctrl_btnbase_on_selector);
		}
		// The MF panel draws its own background, so the shared container's background and mask are
		// removed; the other panels use the container's background instead.
		if (mnDispProperty.intValue() == DISP_MF_SETTING) {
			findViewById(R.id.option_mask_image).setVisibility(View.INVISIBLE);
			((FrameLayout) findViewById(R.id.capture_option_layout)).setBackgroundResource(0);
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mnPreviewAreaSize.intValue() == PREVIEW_STANDERD) {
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
			findViewById(R.id.option_mask_image).setVisibility(View.VISIBLE);
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mnPreviewAreaSize.intValue() == PREVIEW_STANDERD) {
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
		// TL hides only in picture mode; TR and the bottom strip also need information not OFF;
		// the left block needs FULL.
		int nVisibilityTL;
		if (mnDispThumbnaile.intValue() == DISP_SELECTED_PICTURE) {
			nVisibilityTL = View.GONE;
		} else {
			nVisibilityTL = View.VISIBLE;
		}
		int nVisibilityTR;
		if (mnDispThumbnaile.intValue() != DISP_SELECTED_PICTURE && mnDispInformation.intValue() != DISP_INFO_OFF) {
			nVisibilityTR = View.VISIBLE;
		} else {
			nVisibilityTR = View.GONE;
		}
		int nVisibilityC;
		if (mnDispThumbnaile.intValue() != DISP_SELECTED_PICTURE && mnDispInformation.intValue() == DISP_INFO_FULL) {
			nVisibilityC = View.VISIBLE;
		} else {
			nVisibilityC = View.GONE;
		}
		int nVisibilityB;
		if (mnDispThumbnaile.intValue() != DISP_SELECTED_PICTURE && mnDispInformation.intValue() != DISP_INFO_OFF) {
			nVisibilityB = View.VISIBLE;
		} else {
			nVisibilityB = View.GONE;
		}
		// In landscape and in portrait large mode the bottom strip would overlap an open panel, so
		// it is hidden whenever the strip or a property panel is open.
		if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE || config.orientation == Configuration.ORIENTATION_PORTRAIT && mnPreviewAreaSize.intValue() == PREVIEW_LARGE)
				&& (mnDispThumbnaile.intValue() != DISP_OFF || mnDispProperty.intValue() != DISP_OFF)) {
			nVisibilityB = View.GONE;
		}
		findViewById(R.id.capture_information_layout_top_left).setVisibility(nVisibilityTL);
		findViewById(R.id.capture_information_layout_top_right).setVisibility(nVisibilityTR);
		findViewById(R.id.capture_information_layout_left).setVisibility(nVisibilityC);
		// The right-hand information block is always hidden here.
		findViewById(R.id.capture_information_layout_right).setVisibility(View.GONE);
		findViewById(R.id.capture_information_layout_bottom).setVisibility(nVisibilityB);
		// Redraws the gallery so the orange selection frame follows mnSelectItemIndex.
		mThumbnailGalleryAdapter.notifyDataSetChanged();
		((Gallery) findViewById(R.id.capture_thumbnail_gallery)).invalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TheApp) getApplication()).notifyActivityResumed();
		((TheApp) getApplication()).InitEDSDK(this);
		// Every display-state field is given a value before any layout method runs, because those
		// methods unbox them; saved preferences replace some of them below.
		mnPreviewAreaSize = PREVIEW_STANDERD;
		mnPreviewRotateAngle = PREVIEW_ROATE_0;
		mnRoateLock = ROATE_LOCK_OFF;
		mnDispLivePreview = DISP_OFF;
		mnDispInformation = DISP_INFO_MIDDLE;
		mnDispThumbnaile = DISP_OFF;
		mnDispProperty = DISP_OFF;
		mnDispPropertyType = 0;
		mnReleaseMode = RELEASE_DOUBLE;
		mnMovieMode = MOVIE_SW_OFF;
		// The live-view state starts from what the camera reports instead of the DISP_OFF default.
		if (((TheApp) getApplication()).isCameraConnected()) {
			mnDispLivePreview = EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == EOSData.EOS_LIVEVIEW_REMOTE_STATE_OFF ? DISP_OFF
					: DISP_ON;
		}
		if (((TheApp) getApplication()).isCameraConnected()) {
			mCanUserSwitchLVOnOff = EOSCore.getInstance().getConnectedCamera().getTypeOfUserHadlingLvOnOff() == EOSCamera.USER_HANDLING_LV_ONOFF_ENABLE;
		}
		// Items from a previous visit are not kept; the list refills from item-added events.
		mEOSItemList.clear();
		// Starts a new thumbnail worker; the one from the previous visit exits once its loop sees
		// it is no longer the current thread.
		createDownloadThumbnailThread();
		// Before the layout exists the frame drawable's own size is used for the thumbnail button
		// images.
		createThumbButtonImage(null);
		// Puts a fresh control for each property ID into the map, replacing any entry with the
		// same key from an earlier resume.
		initPropertyControlInfo();
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Boolean fPrefHalfRelease = sPref.getBoolean("keyRemoteHalfRelease", false);
		// Half release on means the two-stage (RELEASE_DOUBLE) button.
		mnReleaseMode = fPrefHalfRelease.booleanValue() ? RELEASE_DOUBLE : RELEASE_SINGLE;
		mnPreviewAreaSize = sPref.getInt("keyRemotePreviewAreaSize", PREVIEW_STANDERD);
		mnDispInformation = sPref.getInt("keyRemoteDispInformation", DISP_INFO_MIDDLE);
		mnRoateLock = sPref.getInt("keyRemoteRoateLock", ROATE_LOCK_OFF);
		// Reads the camera properties before the layout is loaded; loadLayout reads them again
		// after inflating.
		updateCameraPropertyInfo();
		loadLayout();
		// When the user may not switch live view, the preview is started whatever the auto-start
		// preference says.
		Boolean fPreffLivePreview = mCanUserSwitchLVOnOff ? sPref.getBoolean("keyRemoteLivePreviewAutoStart", true)
				: true;
		switchLivePreview(fPreffLivePreview.booleanValue() ? DISP_ON : DISP_OFF);
		// Closes the screen if the camera went away or is in manual cleaning; otherwise remembers
		// the display state that handleEvent compares against.
		if (((TheApp) getApplication()).isCameraConnected() && !((TheApp) getApplication()).isCameraInManualCleaning()) {
			mPreDistStatus = EOSCore.getInstance().getConnectedCamera().getDispInfoState();
		} else {
			requestFinish();
		}
	}

	@Override
	protected void onPause() {
		// Lets a running release task leave its wait loop and send its release-off command.
		if (mAsyncReleaseTask != null) {
			mAsyncReleaseTask.buttonUp();
		}
		if (mAsyncDownloadRequestTask != null) {
			// Ends the download task's polling loop; its onPostExecute then clears the field.
			mAsyncDownloadRequestTask.mfLoop = false;
		}
		// Stops the thumbnail worker without waiting for it.
		joinDownloadThumbnailThread();
		// requestLvFinish is also called directly because switchLivePreview skips the request when
		// mnDispLivePreview already reads DISP_OFF.
		if (EOSCore.getInstance().getConnectedCamera() != null) {
			switchLivePreview(DISP_OFF);
			requestLvFinish(true);
		}
		// Only area size, information mode and rotation lock are saved here; the release mode
		// comes from the half-release preference instead.
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sPref.edit();
		editor.putInt("keyRemotePreviewAreaSize", mnPreviewAreaSize);
		editor.putInt("keyRemoteDispInformation", mnDispInformation);
		editor.putInt("keyRemoteRoateLock", mnRoateLock);
		editor.commit();
		// The items and slide view are cleared before the SDK is released.
		mEOSItemList.clear();
		mSlideView.clear();
		((TheApp) getApplication()).ExitEDSDK(this);
		((TheApp) getApplication()).notifyActivityPaused();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation closes any open property panel, then rebuilds the layout for the new
		// orientation; thumbnail mode and selection are kept.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mnDispProperty.intValue() != DISP_OFF) {
				mnDispProperty = DISP_OFF;
				mnDispPropertyType = 0;
			}
			loadLayout();
		}
	}

	/** 0: follow the sensor, 1: lock to portrait, 2: lock to landscape. */
	void lockScreenRotation() {
		// The button icon shows auto layout when unlocked and a lock icon for either locked
		// orientation.
		if (mnRoateLock.intValue() == ROATE_LOCK_OFF) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			((ImageButton) findViewById(R.id.capture_rotatelock_button)).setImageResource(R.drawable.layout_auto);
		} else {
			if (mnRoateLock.intValue() == ROATE_LOCK_PORTLAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (mnRoateLock.intValue() == ROATE_LOCK_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			((ImageButton) findViewById(R.id.capture_rotatelock_button)).setImageResource(R.drawable.layout_lock);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key press closes the capture screen
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key is consumed; requestFinish may close the screen only after live view
			// has stopped, or not at all while a release is running.
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					requestFinish();
					return true;
				default:
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	Bitmap createFitBitmap(Bitmap ibmpSrc, int inDestWidth, int inDestHeight) {
		int wi;
		int hi;

		// A source relatively wider than the target is fixed to its width, else to its height, so
		// a 400x300 source with a 200x200 target yields 200x150. Integer division truncates; the
		// source must have nonzero width and height.
		if (ibmpSrc.getWidth() * inDestHeight > ibmpSrc.getHeight() * inDestWidth) {
			wi = inDestWidth;
			hi = ibmpSrc.getHeight() * inDestWidth / ibmpSrc.getWidth();
		} else {
			hi = inDestHeight;
			wi = ibmpSrc.getWidth() * inDestHeight / ibmpSrc.getHeight();
		}
		
		return Bitmap.createScaledBitmap(ibmpSrc, wi, hi, false);
	}

	void createThumbButtonImage(Bitmap ibmpThumb) {
		// Inset in dp between the button edge and the drawn thumbnail.
		int B_OFFSET = 5;
		
		// Decoded again on each call; if decoding fails the bitmap is filled with dark gray
		// instead.
		Bitmap bmpFrame = BitmapFactory.decodeResource(getResources(), R.drawable.btn_preview);
		int wi, hi;
		// After layout the images match the button's measured size; if the button has no size yet
		// the else branch below clears all four images and updateThumbButtonImage does nothing.
		if (findViewById(R.id.capture_thumbnail_button) != null) {
			wi = ((ImageButton)findViewById(R.id.capture_thumbnail_button)).getWidth();
			hi = ((ImageButton)findViewById(R.id.capture_thumbnail_button)).getHeight();
		} else {
			wi = bmpFrame.getWidth();
			hi = bmpFrame.getHeight();
		}
		
		
		if (0 < wi && 0 < hi) {
			Bitmap bmp = Bitmap.createBitmap(wi, hi, Bitmap.Config.ARGB_8888);
			Bitmap bmpMask = null;
			if (bmp != null) {
				Canvas canvas = new Canvas(bmp);

				// The frame is stretched to the whole bitmap.
				if (bmpFrame != null) {
					canvas.drawBitmap(
							bmpFrame,
							new Rect(0, 0, bmpFrame.getWidth(), bmpFrame.getHeight()),
							new RectF(
									0,
									0,
									bmp.getWidth(),
									bmp.getHeight()),
							null);
				} else {
					canvas.drawColor(Color.rgb(16, 16, 16));
				}

				// The thumbnail is fitted, centered and undistorted, inside the button rectangle
				// less 5 dp on each side.
				if (ibmpThumb != null) {
					RectF rcThumbDest = new RectF(0,0,wi,hi);
					rcThumbDest.inset(MyUtilLib.scrDPI(B_OFFSET), MyUtilLib.scrDPI(B_OFFSET));
					Matrix matrix = new Matrix();
					matrix.setRectToRect(new RectF(0,0,ibmpThumb.getWidth(),ibmpThumb.getHeight()), rcThumbDest, Matrix.ScaleToFit.CENTER);
					canvas.drawBitmap(ibmpThumb, matrix, null);

					// The On image starts as a copy of the composed image and gets a black
					// rectangle of alpha 128 (about 50 percent) over the thumbnail area.
					bmpMask = Bitmap.createBitmap(bmp);
					
					Canvas canvasMask = new Canvas(bmpMask);
					RectF rectMask = new RectF(0,0,ibmpThumb.getWidth(), ibmpThumb.getHeight());
					// mapRect gives where the thumbnail landed: a 160x120 thumbnail in a 100x100
					// button with a 5 px inset fits 90x90 at scale 0.5625, so it is 90x67.5 at top
					// 5 + 11.25 = 16.25.
					matrix.mapRect(rectMask);
					Paint paint = new Paint();
					paint.setARGB(128, 0, 0, 0);
					canvasMask.drawRect(rectMask, paint);
					
				}

				// Without a thumbnail the On image is the same bitmap as the plain one.
				if (bmpMask == null) {
					bmpMask = bmp;
				}
			}
			mThumbButtonBitmapNormal = bmp;
			mThumbButtonBitmapNormalOn = bmpMask;
			
			//--- ON
			bmpFrame = BitmapFactory.decodeResource(getResources(), R.drawable.btn_preview_on);
			bmp = Bitmap.createBitmap(wi, hi, Bitmap.Config.ARGB_8888);
			bmpMask = null;
			if (bmp != null) {
				Canvas canvas = new Canvas(bmp);

				if (bmpFrame != null) {
					canvas.drawBitmap(
							bmpFrame,
							new Rect(0, 0, bmpFrame.getWidth(), bmpFrame.getHeight()),
							new RectF(
									0,
									0,
									bmp.getWidth(),
									bmp.getHeight()),
							null);
				} else {
					canvas.drawColor(Color.rgb(16, 16, 16));
				}

				if (ibmpThumb != null) {
					RectF rcThumbDest = new RectF(0,0,wi,hi);
					rcThumbDest.inset(MyUtilLib.scrDPI(B_OFFSET), MyUtilLib.scrDPI(B_OFFSET));
					Matrix matrix = new Matrix();
					matrix.setRectToRect(new RectF(0,0,ibmpThumb.getWidth(),ibmpThumb.getHeight()), rcThumbDest, Matrix.ScaleToFit.CENTER);
					canvas.drawBitmap(ibmpThumb, matrix, null);

					bmpMask = Bitmap.createBitmap(bmp);
					
					Canvas canvasMask = new Canvas(bmpMask);
					RectF rectMask = new RectF(0,0,ibmpThumb.getWidth(), ibmpThumb.getHeight());
					matrix.mapRect(rectMask);
					Paint paint = new Paint();
					paint.setARGB(128, 0, 0, 0);
					canvasMask.drawRect(rectMask, paint);
				}

				if (bmpMask == null) {
					bmpMask = bmp;
				}
			}
			mThumbButtonBitmapPush = bmp;
			mThumbButtonBitmapPushOn = bmpMask;

		} else {
			// A zero or negative size leaves no images, which updateThumbButtonImage treats as
			// nothing to draw.
			mThumbButtonBitmapNormal = null;
			mThumbButtonBitmapNormalOn = null;
			mThumbButtonBitmapPush = null;
			mThumbButtonBitmapPushOn = null;
		}
		
	}

	/**
	 * Type 0 controls show a number read from a camera getter and are shown whenever the camera is
	 * connected; type 1 controls show an EOSProperty and need that property to exist.
	 */
	void initPropertyControlInfo() {
		PropertyControl ctrl;
		
		// Key 1034 is matched in PropertyControl.update and in the text formatting of
		// displayControl.
		ctrl = new PropertyControl(1034, 0);
		ctrl.setView(PROPERTY_VIEW_TEXT, R.id.capture_property_available_shots_text, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(PropertyTable.PROP_BATTERY, 0);
		ctrl.setView(PROPERTY_VIEW_IMAGE, R.id.capture_property_battery_level_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);
		
		ctrl = new PropertyControl(PropertyTable.PROP_AE_MODE, 1);
		ctrl.setView(PROPERTY_VIEW_IMAGE, R.id.capture_property_ae_mode_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(PropertyTable.PROP_AF_MODE, 1);
		ctrl.setView(PROPERTY_VIEW_IMAGE, R.id.capture_property_af_mode_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(PropertyTable.PROP_DRIVE_MODE, 1);
		ctrl.setView(PROPERTY_VIEW_IMAGE, R.id.capture_property_drive_mode_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		// Key 256 takes its own drawing path through PropertyTable.assignImageQualityBitmap.
		ctrl = new PropertyControl(256, 1);
		ctrl.setView(PROPERTY_VIEW_IMAGE, R.id.capture_property_imageq_quality_layout, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(PropertyTable.PROP_WB, 1);
		ctrl.setView(PROPERTY_VIEW_IMAGE, R.id.capture_property_wb_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(PropertyTable.PROP_METERING_MODE, 1);
		ctrl.setView(PROPERTY_VIEW_IMAGE, R.id.capture_property_metering_mode_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(PropertyTable.PROP_TV, 1);
		ctrl.setView(PROPERTY_VIEW_TEXT, R.id.capture_property_tv_text, 0);
		// Only TV, AV, exposure compensation and ISO get selector buttons;
		// isEnablePropertyCtrlSelector scans exactly these selector frames.
		ctrl.setSelecter(R.id.capture_property_tv_button_framelayout, R.id.capture_property_tv_button);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(PropertyTable.PROP_AV, 1);
		ctrl.setView(PROPERTY_VIEW_TEXT, R.id.capture_property_av_text, 0);
		ctrl.setSelecter(R.id.capture_property_av_button_framelayout, R.id.capture_property_av_button);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(PropertyTable.PROP_EXP_COMP, 1);
		// The second view ID is an icon that displayControl shows and hides together with the
		// text.
		ctrl.setView(PROPERTY_VIEW_TEXT, R.id.capture_property_exp_text, R.id.capture_property_exp_image);
		ctrl.setSelecter(R.id.capture_property_exp_button_framelayout, R.id.capture_property_exp_button);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);
		
		ctrl = new PropertyControl(PropertyTable.PROP_ISO, 1);
		ctrl.setView(PROPERTY_VIEW_TEXT, R.id.capture_property_iso_text, R.id.capture_property_iso_image);
		ctrl.setSelecter(R.id.capture_property_iso_button_framelayout, R.id.capture_property_iso_button);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);
		
		ctrl = new PropertyControl(PropertyTable.PROP_TEMP_STATUS, 0);
		ctrl.setView(PROPERTY_VIEW_IMAGE, R.id.capture_property_temp_status_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);
}

	void updateCameraPropertyInfo() {
		// Reads current values from the camera into every control without touching any views.
		for (Map.Entry<Integer, PropertyControl> entry : mPropCtrlMap.entrySet()) {
			entry.getValue().update();
		}
	}

	void displayCameraPropertyInfo() {
		// The whole information area hides while no camera is connected.
		findViewById(R.id.capture_information_layout).setVisibility((EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().isConnected()) ? View.VISIBLE : View.GONE);
		
		for (Map.Entry<Integer, PropertyControl> entry : mPropCtrlMap.entrySet()) {
			entry.getValue().displayControl();
		}
		
		// Must run before the check below, which reads the MF button's visibility.
		updateMFButtonVisibility();

		// An open panel whose controls have all disappeared is closed.
		if (mnDispProperty != DISP_OFF) {
			Boolean fEnable = isEnablePropertyCtrlSelector();
			if (!fEnable) {
				closeOptionLayout();
			}
		}
	}

	boolean isEnablePropertyCtrlSelector() {
		Boolean isEnabled = false;
		// Depends on visibility set earlier by updateMFButtonVisibility and displayControl, so it
		// must be called after them.
		isEnabled = (findViewById(R.id.capture_mfset_button).getVisibility() == View.VISIBLE);
		
		if (!isEnabled) {
			if (mPropCtrlMap != null) {
				// Controls with a zero selector ID have no button and are skipped.
				for (Map.Entry<Integer, PropertyControl> entry : mPropCtrlMap.entrySet()) {
					PropertyControl ctrl = entry.getValue();
					if (ctrl.mnSelectCtrl != 0 && findViewById(ctrl.mnSelectCtrl).getVisibility() == View.VISIBLE) {
						isEnabled = true;
						break;
					}
				}
			}
		}			
		return isEnabled;
	}

	void closeOptionLayout() {
		mnDispThumbnaile = DISP_OFF;
		mnDispProperty = DISP_OFF;
		mnDispPropertyType = 0;
		displayOptionLayout();
	}

	@Override
	public void handleEvent(EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent) {

		// requestFinish closes the screen at once when the camera is no longer connected.
		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED){

			requestFinish();

		}else if(inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED){

			// Display-state argument 0x0018 closes the screen directly, without stopping live view
			// first.
			if ( ((Integer)(inEvent.getEventArg())).intValue() == 0x0018 ) {
				finish();
			}
		}

		// A display-state event from the first block also runs the refresh branch and the timer
		// and re-decode blocks further down.
		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED ||
				inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_AVAILLIST_CHANGED){

			if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED) {
				// 動画モード値を一時退避
				EOSProperty eosProperty = (EOSProperty) inEvent.getEventArg();

				if (eosProperty != null) {
					// Property 1296 sets the movie switch: data 3 gives MOVIE_SW_OFF, 4 gives
					// MOVIE_SW_ON, anything else MOVIE_SW_DISABLE; updateReleaseSw below applies
					// it.
					if (eosProperty.getPropertyID() == 1296) {

						mnMovieMode = MOVIE_SW_DISABLE;
						if (((Integer) eosProperty.getData()).intValue() == 3) {
							mnMovieMode = MOVIE_SW_OFF;
						} else if (((Integer) eosProperty.getData()).intValue() == 4) {
							mnMovieMode = MOVIE_SW_ON;
						}
					} else if (eosProperty.getPropertyID() == 1280) {

						// Property 1280 may report that remote live view ended; if a picture is
						// shown, live view is suspended again.
						checkLiveViewStatus();

						if (mnDispThumbnaile == DISP_SELECTED_PICTURE) {
							setLiveViewModeSuspend();
						}
					}
				}
			}

			// Every property change re-reads all controls, redraws them and re-sizes the release
			// button.
			updateCameraPropertyInfo();

			displayCameraPropertyInfo();

			updateReleaseSw();

			if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_AVAILLIST_CHANGED ||
					inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED){

				EOSProperty eosProperty = (EOSProperty) (inEvent.getEventArg());
				if (eosProperty != null){
					// An open slider for this property is reloaded with the new list, or closed
					// when the list is empty; this relies on the slider types being property IDs.
					if (mnDispProperty == DISP_SLIDER &&
							mnDispPropertyType.intValue() == eosProperty.getPropertyID()){
						if (eosProperty.getAvailList() != null && eosProperty.getAvailList().size() > 0){
							dispPropertySlider(eosProperty.getPropertyID());
						}else{
							closeOptionLayout();
						}
					}else if (mnDispProperty == DISP_MF_SETTING &&
							findViewById(R.id.capture_mfset_button).getVisibility() != View.VISIBLE){
						// The MF panel closes once updateMFButtonVisibility has hidden the MF
						// button.
						closeOptionLayout();
					}
				}
			}
		} else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISP_INFO_CHANGED) {

			updateCameraPropertyInfo();

			displayCameraPropertyInfo();

		} else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {

			updateCameraPropertyInfo();

			displayCameraPropertyInfo();
		}

		
		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISP_INFO_CHANGED) {

			if (((TheApp) getApplication()).isCameraConnected()) {

				EOSDispInfo dispInfo = (EOSDispInfo) inEvent.getEventArg();

				// Display-info type 7 carries a timer value: in state 6 it is shown as minutes and
				// seconds, so 125 becomes "02:05"; in state 7 as a plain number, "125".
				if (dispInfo.getType() == 7) {
					int distStatus = EOSCore.getInstance().getConnectedCamera().getDispInfoState();

					if (distStatus == 6) {
						TextView text = (TextView) findViewById(R.id.capture_property_timer_text);

						text.setText((String.format("%02d:%02d", dispInfo.getValue() / 60, dispInfo.getValue() % 60)));
					}else if (distStatus == 7) {
						TextView text = (TextView) findViewById(R.id.capture_property_timer_text);

						text.setText((String.format("%d", dispInfo.getValue())));
					}
				}
			}
		}else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {
			// Any display state other than 7 clears the timer text.
			if( ((Integer)(inEvent.getEventArg())).intValue() != 7) {
				TextView text = (TextView)findViewById(R.id.capture_property_timer_text);
				text.setText("");
			}
		}

		// New items are ignored when no camera is connected.
		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_ADDED) {

			if (EOSCore.getInstance().getConnectedCamera() != null) {
				EOSItem eosItem = (EOSItem)inEvent.getEventArg();

				if (eosItem != null) {

					boolean fIgnore = false;

					// Names containing .CR2 in any letter case are skipped when the app's raw
					// check accepts the camera's current image quality.
					if (eosItem.getItemName().matches(".*\\.[cC][rR]2.*")) {

						int quality = (Integer)EOSCore.getInstance().getConnectedCamera().getImageQuality().getData();

						if (((TheApp)getApplication()).checkCameraSettingContainRawQuality(quality) == true)
							fIgnore = true;
					}

					if (fIgnore == false) {
						// The new item goes to the end; the gallery scrolls to it and, in picture
						// mode, it becomes the shown picture.
						mEOSItemList.add(eosItem);
						this.mThumbnailGalleryAdapter.notifyDataSetChanged();
						((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();
						Gallery gallery = (Gallery)findViewById(R.id.capture_thumbnail_gallery);
						gallery.setSelection( mEOSItemList.size() - 1);

						if (mnDispThumbnaile == DISP_SELECTED_PICTURE) {
							mnSelectItemIndex = mEOSItemList.size() - 1;
							mSlideView.set_Image(0,null,true);
							this.mSlideView.notifyDataSetChanged();
						}

						// The thumbnail button refresh runs 200 ms later on the UI handler.
						mHandler.postDelayed(
							new Runnable() {
								@Override
								public void run() {
									updateThumbButton();
								}
							}
							, 200 );
					}
				}
			}
		}else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED) {

			EOSItem eosItem = (EOSItem)inEvent.getEventArg();

			if (eosItem != null) {

				// The app's indexOfEOSItem finds the position; -1 means the item is not in this
				// list and nothing changes.
				int nIndex = ((TheApp)getApplication()).indexOfEOSItem(mEOSItemList, eosItem);

				if (nIndex != -1) {

					// If the removed item is the one on screen, the view returns to the strip,
					// which also resets mnSelectItemIndex to -1.
					if (isPreviewDisplayItem(mEOSItemList.get(nIndex)) == true) {
						mnDispThumbnaile = DISP_ON;
						displayOptionLayout();
					}

					//リスト、インデックス、選択情報、更新処理
					mEOSItemList.remove(nIndex);

					// Only a removal before the selection moves it: with the selection at 3,
					// removing index 1 makes it 2. Removing an item after it leaves it unchanged.
					if (mnSelectItemIndex != -1 && nIndex < mnSelectItemIndex) {
						mnSelectItemIndex = ( mEOSItemList.size() == 0 ) ? -1 : Math.max(0 , Math.min(mnSelectItemIndex - 1, mEOSItemList.size() - 1));
					}

					this.mThumbnailGalleryAdapter.notifyDataSetChanged();
					((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();

					//サムネイルが全て削除された場合はサムネイル画面をクローズ
					if (mEOSItemList.size() == 0 && mnDispThumbnaile != DISP_OFF) {
						// An empty list closes the strip, since the thumbnail button ignores
						// clicks when there are no items.
						mnDispThumbnaile = DISP_OFF;
						displayOptionLayout();
					}

					updateThumbButton();
				}
			}

		}else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_STORAGE_FORMATED) {

			// Formatting removes every item, so the list, gallery and button are reset together.
			mEOSItemList.clear();
			this.mThumbnailGalleryAdapter.notifyDataSetChanged();
			((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();

			//サムネイルが全て削除された場合はサムネイル画面をクローズ
			if(mnDispThumbnaile != DISP_OFF) {
				mnDispThumbnaile = DISP_OFF;
				displayOptionLayout();
			}

			updateThumbButton();

		}else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED) {

			EOSItem eosItem = (EOSItem)inEvent.getEventArg();

			if (eosItem != null) {

				// Uses the list's own instance when one is equal to the event's item, so the
				// cached parameters belong to the shown entry; otherwise the event's item is used.
				Iterator<EOSItem> ite = mEOSItemList.iterator();

				while(ite.hasNext()) {

					EOSItem entryItem = ite.next();

					if (entryItem.equals(eosItem)) {
						eosItem = entryItem;
						break;
					}
				}

				TheApp theApp = (TheApp)getApplication();
				AdditionalItemParameter param = theApp.getItemParam(eosItem);

				if (param != null) {
					// Dropping the cached thumbnail lets the content change bring in a new one.
					// Items with support NG never get a thumbnail download.
					param.setThumb(null);
				}
				// Queues a new thumbnail download unless the item's support value is NG.
				if (eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG) {
					addDownloadThumbnailList(eosItem);
				}
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL) {

			// The thumbnail is rotated by getItemThumbnail and cached in the item's app
			// parameters; the gallery and, if this item is shown, the slide view are redrawn.
			EOSData.EOSDownloadThumbnail downloadThumbnail = (EOSData.EOSDownloadThumbnail) inEvent.getEventArg();

			if (downloadThumbnail != null) {
				Bitmap bitmapThumb = downloadThumbnail.getImage();

				if (bitmapThumb != null) {
					EOSItem eosItem = downloadThumbnail.getItem();

					TheApp theApp = (TheApp)getApplication();
					AdditionalItemParameter param =  theApp.getItemParam(eosItem);

					bitmapThumb = getItemThumbnail(eosItem, bitmapThumb);
					
					param.setThumb(bitmapThumb);
				}
				this.mThumbnailGalleryAdapter.notifyDataSetChanged();
				((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();
				
				if (isPreviewDisplayItem(downloadThumbnail.getItem())){
					mSlideView.notifyDataSetChanged();
				}
				
				// The thumbnail button is refreshed 200 ms later, as after an item add.
				mHandler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							updateThumbButton();
						}
					}
					, 200 );
				
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE) {

			EOSItem eosItem = (EOSItem) inEvent.getEventArg();

			if (eosItem != null) {
				// Starts a decode task if none is running; otherwise the item is queued on the
				// running one, which only decodes the latest request.
				if( mAsyncDecodeImageTask == null) {
					mAsyncDecodeImageTask = new AsyncDecodeImageTask(eosItem);
					mAsyncDecodeImageTask.execute();
				}else{
					mAsyncDecodeImageTask.request_decode(eosItem);
				}
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {

			if (((TheApp)getApplication()).isCameraConnected()) {
				int distStatus = EOSCore.getInstance().getConnectedCamera().getDispInfoState();

				// 表示状態の遷移に応じて最新画像を再デコードする
				if (((distStatus != 4) && (mPreDistStatus == 4)) ||
					((distStatus == 3) && (mPreDistStatus == 2))) {
					// When the state leaves 4, or moves from 2 to 3, the newest list item is
					// decoded again while a picture is shown; the result is applied only if that
					// item is the one on screen.
					if(mnDispThumbnaile == DISP_SELECTED_PICTURE) {
						if (mEOSItemList.size() > 0) {
							EOSItem eosItem = mEOSItemList.get(mEOSItemList.size() - 1);
							if (eosItem != null) {
								if (mAsyncDecodeImageTask == null) {
									mAsyncDecodeImageTask = new AsyncDecodeImageTask(eosItem);
									mAsyncDecodeImageTask.execute();
								} else {
									mAsyncDecodeImageTask.request_decode(eosItem);
								}
							}
						}
					}
				}
				// Stored on every display-state event while connected, so the next comparison uses
				// this one.
				mPreDistStatus = distStatus;
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_LIVE_VIEW_UPDATE) {

			EOSData.EOSLiveViewData efvData = (EOSData.EOSLiveViewData) inEvent.getEventArg();

			if (efvData != null) {

				Bitmap liveBitmap = efvData.getLiveViewImage();
				EOSData.EOSFocusInfoData liveFocus = efvData.getFocusInfo();
				int nZoom = efvData.getZoom();
				Rect rcZoom = efvData.getZoomRect();
				EOSData.EOSSize eosSize = efvData.getCoordinateSystem();
				Rect rcClip = efvData.getClipRect();

				if (liveBitmap != null) {

					if (mLivePreview != null) {

						// A missing coordinate system leaves an empty rectangle.
						RectF rcCoordinate = new RectF(0, 0, 0, 0);

						if (eosSize != null) {
							rcCoordinate.set(0, 0, eosSize.getWidth(), eosSize.getHeight());
						}

						// setLivePreview drops the frame if the render thread holds the draw lock.
						mLivePreview.setLivePreview(liveBitmap, rcCoordinate, liveFocus, nZoom, rcZoom, rcClip);
					}
				}
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_ERROR){
			// The event argument is an EOSError here, and its ID selects the message.
			displayCameraEventError(((EOSError)inEvent.getEventArg()).getErrorID());
		}

	}

	void displayCameraEventError(int ieosErrorID){

		String StrError = null;

		// Messages appear only while the camera is connected; any other error ID shows nothing.
		switch(ieosErrorID) {

		case 129:

			if ( ((TheApp)getApplication()).isCameraConnected() ) {
				StrError = getResources().getString(R.string.msg_camera_busy);
			}
			break;

		case 36097:
			if ( ((TheApp)getApplication()).isCameraConnected() ) {
				StrError = getResources().getString(R.string.msg_capture_focus_failure);
			}
			break;

		case 36102:
		case 36103:
		case 36104:
		case 36105:
		case 36106:
			if ( ((TheApp)getApplication()).isCameraConnected() ) {
				StrError =  getResources().getString(R.string.msg_capture_failed);
			}
			break;

		default:

			if( ((TheApp)getApplication()).isEOSErrorCancelError(ieosErrorID)) {
				//キャンセル系エラーでは何も処理しない
			}
		}

		if(StrError != null) {
			Toast toast = Toast.makeText(this, StrError, Toast.LENGTH_SHORT);
			// Centered horizontally near the top, 64 dp down.
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, MyUtilLib.scrDPI(64) );
			toast.show();
		}
	}

	void switchLivePreview(int inSwitch) {

		if (((TheApp) getApplication()).isCameraConnected()) {
			// Does nothing when the requested state is already set.
			if (mnDispLivePreview != inSwitch) {

				boolean isCameraSync = false;
				// The concurrent-use type makes the live-view calls run with the sync flag set.
				if (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE) {

					isCameraSync = true;
				}

				if (inSwitch == DISP_ON) {

					EOSCore.getInstance().getConnectedCamera().liveView(true, 8, isCameraSync , false, new EOSCamera.EOSCompleteOperation() {
						@Override
						public void handleComplete(EOSError eosError) {
							// mnDispLivePreview becomes DISP_ON only after the camera reports
							// success.
							if (eosError.getErrorID() == 0) {
								mnDispLivePreview = DISP_ON;
							} else {
								toastEOSError(eosError, "LivePreview DispOn");
							}
						}
					});
				} else {

					// Turning off goes through requestLvFinish, which retries and clears the
					// surface on success.
					requestLvFinish(true);
				}
			}
		} else {
			// Without a camera the state is forced off and the preview surface is cleared.
			mnDispLivePreview = DISP_OFF;

			mLivePreview.setLivePreview(null, null, null, 0, null, null);
		}

	}

	void toastEOSError(EOSError eosError, String strMessage) {

	}

	void updateThumbButton() {

		if (mEOSItemList.size() > 0) {
			if (EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().isConnected())
			{
				// The button always shows the newest item.
				EOSItem eosItem = mEOSItemList.get(mEOSItemList.size() - 1);

				TheApp theApp = (TheApp)getApplication();
				AdditionalItemParameter param = theApp.getItemParam(eosItem);

				Bitmap bmpThumb = param.getThumb();

				// Uses the cached thumbnail; else decodes and caches one from the local path; else
				// queues a download, and the thumbnail event later calls this method again.
				if(bmpThumb == null) {
					if(eosItem.getThumbnailPath() == null){
						if ( eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG ) {
							addDownloadThumbnailList(eosItem);
						}
					}
					else{
						bmpThumb = getItemThumbnail(eosItem, null);
						param.setThumb(bmpThumb);
					}
				}
				// With no thumbnail yet the button keeps its current images.
				if (bmpThumb != null) {
					createThumbButtonImage(bmpThumb);
					updateThumbButtonImage();
				}
			}
		} else {
			// An empty list resets the button to the bare frame.
			createThumbButtonImage(null);
			updateThumbButtonImage();
		}
	}

	@Override
	public void request(int i_nImageIndex, int i_nImageType) {

		// The slide view asks for the selected item's images; an out-of-range or -1 selection does
		// nothing.
		if (mnSelectItemIndex >= 0 && mnSelectItemIndex < mEOSItemList.size()) {

			EOSItem eosItem = mEOSItemList.get(mnSelectItemIndex);

			// A thumbnail is set only if the slot has no bitmap, so an already decoded full image
			// is not replaced.
			if ( mSlideView.is_setBitmap(i_nImageIndex) == false ) {
				
				TheApp theApp = (TheApp)getApplication();
				AdditionalItemParameter param =  theApp.getItemParam(eosItem);

				Bitmap bmpThumb = param.getThumb();

				if(bmpThumb == null){
					if(eosItem.getThumbnailPath() == null){
						if ( eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG ) {
							addDownloadThumbnailList(eosItem);
						}
					}else{
						
						bmpThumb = getItemThumbnail(eosItem, null);
						param.setThumb(bmpThumb);
					}
				}
				
				boolean fSupported = false;
				
				if ( eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG )  fSupported = true;
				
				// The slot is cleared before the thumbnail is set, so an item with no thumbnail
				// yet shows empty instead of an earlier image. The flag is false only for support
				// NG.
				mSlideView.set_Image(i_nImageIndex,null, fSupported);
				
				if(bmpThumb != null){
					mSlideView.set_Image(i_nImageIndex,bmpThumb, fSupported);
				}
				
			}

			// Without a local image file the download task fetches it; with one, the decode task
			// loads it, and the result replaces the thumbnail in onPostExecute.
			if (eosItem.getImagePath() == null) {

				if( mAsyncDownloadRequestTask == null) {
					mAsyncDownloadRequestTask = new AsyncDownloadRequestTask(eosItem);
					// It loops until onPause: on the serial executor it would hold back every later task.
					mAsyncDownloadRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					mAsyncDownloadRequestTask.request_download(eosItem);
				}
			}else{

				if( mAsyncDecodeImageTask == null) {
					mAsyncDecodeImageTask = new AsyncDecodeImageTask(eosItem);
					mAsyncDecodeImageTask.execute();
				}else{
					mAsyncDecodeImageTask.request_decode(eosItem);
				}
			}
		}
	}

	@Override
	public void notify_SlideView() {

	}

	@Override
	public void notify_TouchEvent(int i_nEventMode, PointF iPoint) {

		// Mode 1 is a single tap, 2 a double tap and 3 a tap or drag on the zoomed preview; each
		// comes from LivePreviewSurface.checkClickEvent with a point in camera coordinates.
		switch(i_nEventMode) {
		case 1:	//Focus
			if (mnDispLivePreview == DISP_ON && iPoint != null) {
				// A single tap only acts on the unzoomed view with live view on.
				if (mLivePreview.getZoom() == 1) {
					EOSCamera camera = EOSCore.getInstance().getConnectedCamera();

					if (camera != null) {
						EOSProperty evfAfModeProperty = camera.getEvfAfMode();

						if (evfAfModeProperty != null) {

							boolean isAfMode = true;

							// EVF AF modes 2 and 3 use the touch-AF call when the camera supports
							// it; any other mode writes the point to property 1288.
							switch ( (Integer)evfAfModeProperty.getData()) {
							case 2:
							case 3:
								isAfMode = false;
								break;
							}

							if( isAfMode == false ) {
								if (camera.getIsSupportTouchAFPosition()) {
									camera.setTouchAFPosition( (int)iPoint.x,  (int)iPoint.y,false,null);
								}
							} else {
								EOSData.EOSPoint eosPoint = EOSData.EOSPoint.newInstancePoint( (int)iPoint.x,(int)iPoint.y);
								
								EOSProperty eosProperty = EOSProperty.newInstanceProperty(
										1288,
										EOSProperty.EOSDataType.EOS_DATA_TYPE_POINT,
										eosPoint);
								camera.setPropertyData(eosProperty,false,null);
							}
						}
					}
				}
			}
			break;
		case 2:	//Zoom切替
			if (mnDispLivePreview == DISP_ON && iPoint != null) {

				// On the unzoomed view a double tap writes 5 to property 1287 unless EVF AF mode
				// is 2, a creative filter is set or the movie mode is the zoom mode; on a zoomed
				// view it writes 1.
				if (mLivePreview.getZoom() == 1) {
					boolean fEnableZoom = true;

					EOSProperty evfAfModeProperty = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
					EOSProperty creativeFilterProperty = EOSCore.getInstance().getConnectedCamera().getCreativeFilter();
					EOSProperty movieProperty = EOSCore.getInstance().getConnectedCamera().getMovieSetting();

					if (evfAfModeProperty != null && evfAfModeProperty.getData() != null
							&& ((Integer) evfAfModeProperty.getData()).intValue() == 2) {
						fEnableZoom = false;
					}
					if (creativeFilterProperty != null && creativeFilterProperty.getData() != null
							&& ((Integer) creativeFilterProperty.getData()).intValue() != 0) {
						fEnableZoom = false;
					}
					if (movieProperty != null && movieProperty.getData() != null
							&& ((EOSData.EOSMovieParam) movieProperty.getData()).getMode() == EOSData.EOS_MOVIE_MODE_ZOOM) {
						fEnableZoom = false;
					}

					if (fEnableZoom) {
						EOSProperty eosPropertyInt = EOSProperty.newInstanceProperty(
								1287,
								EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32,
								5);
						EOSCore.getInstance().getConnectedCamera().setPropertyData(eosPropertyInt,false,null);
					}
				} else {

					EOSProperty eosPropertyInt = EOSProperty.newInstanceProperty(
							1287,
							EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32,
							1);
					EOSCore.getInstance().getConnectedCamera().setPropertyData(eosPropertyInt,false,null);
				}
			}
			break;
		case 3:	//Zoomポジション
			if (mnDispLivePreview == DISP_ON && iPoint != null) {
				// Only zoom levels 5 and 10 accept a new zoom position.
				if (mLivePreview.getZoom() == 5 || mLivePreview.getZoom() == 10) {
					EOSData.EOSPoint eosPoint = EOSData.EOSPoint.newInstancePoint( (int)iPoint.x,(int)iPoint.y );
					
					EOSProperty eosProperty = EOSProperty.newInstanceProperty(
							1288,
							EOSProperty.EOSDataType.EOS_DATA_TYPE_POINT,
							eosPoint);
					EOSCore.getInstance().getConnectedCamera().setPropertyData(eosProperty,false,null);
				}
			}
			break;
		}

	}

	void recoveryrReleaseOperation() {
		// Sends release-off; on failure, whether returned at once or reported in the callback, it
		// posts itself again on the UI handler until it succeeds or the camera disconnects.
		if(((TheApp)getApplication()).isCameraConnected()) {
			EOSError eosError = EOSCore.getInstance().getConnectedCamera().shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_OFF, true, false,
				new EOSCamera.EOSCompleteOperation(){
					@Override
					public void handleComplete(EOSError error){
						if(error.getErrorID() != 0){
							mHandler.post(new Runnable(){
								@Override public void run(){
									recoveryrReleaseOperation();
								}
							});
						}
					}
				}
			);
			
			if(eosError.getErrorID() != 0){
				mHandler.post(new Runnable(){
					@Override public void run(){
						recoveryrReleaseOperation();
					}
				});
			}
		}
	}

/************ Release Button notify ******************************************************************************************/

	// Release Button通知
	@Override
	public void notify_ReleaseButton(int inButton, int inAction){
		// All release input is ignored while no camera is connected.
		if(!((TheApp)getApplication()).isCameraConnected()){
			return;
		}
		EOSProperty eosProperty;
		if(inButton == RELEASE_BUTTON_SW1) {         // ***** SW1 *****
			switch (inAction) {
			case CaptureReleaseButton.ACTION_PRESS:     // 押下
				// A press starts a task only if none is running; later SW1 actions only change
				// flags on the running task.
				if (mAsyncReleaseTask == null) {
					mAsyncReleaseTask = new AsyncReleaseTask(RELEASE_BUTTON_SW1);
					if (mAsyncReleaseTask != null) {
						mAsyncReleaseTask.execute();
					}
				}
				break;
			case CaptureReleaseButton.ACTION_RELEASE:       // 解放
				if (mAsyncReleaseTask != null){
					mAsyncReleaseTask.buttonUp();
				}
				break;
			case CaptureReleaseButton.ACTION_MOVE_IN:      // 移動イン
				if (mAsyncReleaseTask != null){
					mAsyncReleaseTask.setMoveInSw1(true);
				}
				break;
			case CaptureReleaseButton.ACTION_MOVE_OUT:     // 移動アウト
				if (mAsyncReleaseTask != null) {
					mAsyncReleaseTask.setMoveInSw1(false);
				}
				break;
			}
		}
		else if(inButton == RELEASE_BUTTON_SW2) {    // ***** SW2 *****
			eosProperty = EOSCore.getInstance().getConnectedCamera().getEvfMode();
			if (eosProperty != null && ((Integer)eosProperty.getData()).intValue() == 2) {
			}
			// 動画モードは使用しない
			boolean fMovieMode = false;
			if(fMovieMode){
				switch (inAction) {
				case CaptureReleaseButton.ACTION_PRESS:     // 押下
					if (mAsyncReleaseTask == null) {
						mAsyncReleaseTask = new AsyncReleaseTask(RELEASE_BUTTON_REC);
						if (mAsyncReleaseTask != null) {
							mAsyncReleaseTask.execute();
							mnMovieMode = MOVIE_SW_ON;
							updateReleaseSw();
						}
					} else {
						// 動画停止
						mAsyncReleaseTask.buttonUp();
					}
					break;
				}
			}
			else {
				// An SW2 press with no task starts a full-press task; with an SW1 task running it
				// sets that task's SW2 flag, so the SW1 loop takes the picture.
				switch (inAction) {
				case CaptureReleaseButton.ACTION_PRESS:     // 押下
					 if (mAsyncReleaseTask == null) {
						mAsyncReleaseTask = new AsyncReleaseTask(RELEASE_BUTTON_SW2);
						if (mAsyncReleaseTask != null) {
							mAsyncReleaseTask.execute();
						}
					} else if (mAsyncReleaseTask.mnReleaseSw == RELEASE_BUTTON_SW1) {
						mAsyncReleaseTask.setReleaseSw2(true);
					}
					break;
				case CaptureReleaseButton.ACTION_RELEASE:       // 解放
					if (mAsyncReleaseTask != null){
						// Releasing SW2 during an SW1 task only clears the flag; otherwise it ends
						// the running task.
						if (mAsyncReleaseTask.mnReleaseSw == RELEASE_BUTTON_SW1) {
							mAsyncReleaseTask.setReleaseSw2(false);
						} else {
							mAsyncReleaseTask.buttonUp();
						}
					}
					break;
				}
			}
		}
	}

/**************************************************************************************************/

	/********** デコード画像キュー管理クラス ******************************************************************/
	public class AsyncDecodeImageTask extends AsyncTask<Void, Void, Bitmap> {
		EOSItem mDecodeEosItem; 
		/**
		 * Pending requests, guarded by synchronizing on the list; only the last entry is decoded.
		 */
		List<EOSItem> mEosItemList =new ArrayList<EOSItem>();

		/**
		 * The first item is queued like any later request.
		 */
		AsyncDecodeImageTask(EOSItem iEosItem) {
			this.request_decode(iEosItem);
		}
		
		// 処理要求
		void request_decode(EOSItem iEosItem){
			synchronized(this.mEosItemList){
				this.mEosItemList.add(iEosItem);
			}
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bmpReturn = null;
			
			// Decoding runs at minimum thread priority.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			// Each pass takes the newest request and clears the rest: requests A, B and C queued
			// together decode only C. New requests during a decode cause another pass.
			while(this.mEosItemList.size() > 0){
				// 対象item設定
				synchronized(this.mEosItemList){
					// 対象データ設定(最後の要求のみ処理)
					this.mDecodeEosItem = (this.mEosItemList.size()>0) ? this.mEosItemList.get(this.mEosItemList.size()-1) : null;
					
					// 処理要求相殺
					this.mEosItemList.clear();
				}
				// An item without an image path drops any bitmap decoded in an earlier pass, so an
				// older item's bitmap is never returned.
				if(this.mDecodeEosItem == null || this.mDecodeEosItem.getImagePath() == null){
					// An earlier item's bitmap is not returned for this newer one.
					if(bmpReturn != null){
						bmpReturn.recycle();
						bmpReturn = null;
					}
					continue;
				}
				// 画像デコード
				if(bmpReturn != null){
					bmpReturn.recycle();
					bmpReturn = null;
				}
				// A failed decode returns null and the loop ends with nothing to show.
				bmpReturn = DecodeResizeImage(this.mDecodeEosItem);
			}
			
			return bmpReturn;
		}
		
		@Override
		protected void onPostExecute(Bitmap iBitmap){
			// Cleared first so that the next request starts a new task. A request that came after
			// the loop ended starts one now.
			mAsyncDecodeImageTask = null;
			// The field is cleared first, so a new task can be started here for requests that
			// arrived after the loop's last check.
			synchronized(this.mEosItemList){
				if(this.mEosItemList.size() > 0){
					mAsyncDecodeImageTask = new AsyncDecodeImageTask(this.mEosItemList.get(this.mEosItemList.size()-1));
					mAsyncDecodeImageTask.execute();
				}
			}

			// Check item selected & set bitmap
			if(iBitmap != null){
				// The bitmap is set only if its item is still the one shown; otherwise it is not
				// used.
				if(isPreviewDisplayItem(this.mDecodeEosItem)){
					mSlideView.set_Image(0, iBitmap, true);
				}
			}
			
			this.mDecodeEosItem = null;
		}
	}

	/*********************************************************/
	
	/************ Decode & Resize Image *******************************************************************/
	Bitmap DecodeResizeImage(EOSItem iEosItem){
		// Returns null when there is no image path, the bounds cannot be read, or every decode
		// attempt runs out of memory.
		Bitmap bmpReturn = null;
	
		// 画像ファイルが取得済みの場合のみデコードする
		if(iEosItem.getImagePath()!=null){
			// Bounds Decode
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the size without allocating pixels.
			options.inJustDecodeBounds = true ;
			BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
			
			if(options.outWidth <= 0 || options.outHeight <= 0){
				return bmpReturn;
			}
			
			int owi = options.outWidth;     // 元のwidth
			int ohi = options.outHeight;    // 元のheight
			// Target at most 1920x1280 with the source aspect: 4000x3000 gives 1706x1280, since
			// 4000*1280 is less than 3000*1920.
			int dwi = Math.min(1920, options.outWidth);  // デコードwidth
			int dhi = Math.min(1280, options.outHeight);    // デコードheight

			// アスペクト比を保ったままデコードサイズを決める
			if(owi * dhi > ohi * dwi){
				// Integer division truncates, so the target side can be a pixel short.
				dhi = ohi * dwi / owi;
			}
			else{
				dwi = owi * dhi / ohi;
			}
			
			options.inJustDecodeBounds = false;
			// The ratio of source to target picks a power-of-two sample size; thresholds 1.01,
			// 2.01 and 4.01 give 1, 2, 4 or 8, so 4000/1706 = 2.34 gives 4 and a 1000x750 decode.
			float dSampleSize = Math.max((float)options.outWidth / dwi,(float) options.outHeight / dhi);
			options.inSampleSize = dSampleSize < 1.01 ? 1 : dSampleSize < 2.01 ? 2 : dSampleSize < 4.01 ? 4 : 8;

			// Each out-of-memory error doubles the sample size, up to two retries (4, 8, 16 here).
			try{
				bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
			}
			catch (OutOfMemoryError e1) {
				try{
					options.inSampleSize *= 2;
					bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
				}
				catch (OutOfMemoryError e2) {
					try{
						options.inSampleSize *= 2;
						bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
					}
					catch (OutOfMemoryError e3) {
						e3.printStackTrace();
					}
				}
			}

			// Orientation values 3, 6 and 8 mean 180, 90 and 270 degrees; other values mean none.
			int rotate = 0;

			switch (iEosItem.getOrientation()) {	// 向き取得（Exif orientation）
			case 3:     // 180度回転
				rotate = 180;
				break;
			case 6:     // 90度回転
				rotate = 90;
				break;
			case 8:     // 270度回転
				rotate = 270;
				break;
			default:
				rotate = 0;
				break;
			}

			if(bmpReturn != null){
				owi = bmpReturn.getWidth();
				ohi = bmpReturn.getHeight();
				// The target is never larger than what was decoded: with 1000x750 decoded and
				// 1706x1280 wanted, the target becomes 1000x750 and no resize is needed unless
				// there is a rotation.
				dwi = Math.min(dwi, owi);
				dhi = Math.min(dhi, ohi);
				if(rotate != 0 || dwi != owi || dhi != ohi){
					// A fixed file on external storage is handed to MyUtilLib.resizeBitmap and
					// then decoded back.
					String dstPath = new String(Environment.getExternalStorageDirectory().getPath() + "/" + "eosremote.jpg");
					int err = MyUtilLib.resizeBitmap(bmpReturn, dstPath, dwi, dhi, bmpReturn.getWidth(), bmpReturn.getHeight(), rotate);
					
					// On a nonzero result the decoded bitmap is returned as is, without rotation
					// or resize.
					if(err == 0){
						bmpReturn.recycle();
						bmpReturn = null;
						
						options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true ;
						// Bounds-only, so this call returns null and only fills options.
						bmpReturn = BitmapFactory.decodeFile(dstPath, options);

						// The file is decoded at full size, with one retry at half size on
						// out-of-memory.
						if(options.outWidth > 0 && options.outHeight > 0){
							options.inJustDecodeBounds = false;
							
							try {
								options.inSampleSize = 1;
								bmpReturn = BitmapFactory.decodeFile(dstPath, options);
							}
							catch(OutOfMemoryError e1){
								try {
									options.inSampleSize *= 2;
									bmpReturn = BitmapFactory.decodeFile(dstPath, options);
								}
								catch(OutOfMemoryError e2){
									e2.printStackTrace();
								}
							}
						}
					}
					
					// The file is deleted whether or not resizing or decoding worked.
					File file = new File(dstPath);
					file.delete();
				}
			}
		}
		
		return bmpReturn;
	}

/**************************************************************************************************/
	/************ Item Thumbnail *******************************************************************/
	Bitmap getItemThumbnail(EOSItem eosItem, Bitmap iThumb){
		Bitmap bmpReturn = null;
		Bitmap bitmapOrg = iThumb;
		
		// A null iThumb means the thumbnail is decoded from the item's local path; out-of-memory
		// leaves it null.
		if(bitmapOrg == null){
			try{
				bitmapOrg = BitmapFactory.decodeFile(eosItem.getThumbnailPath());
			}
			catch(OutOfMemoryError e){
				e.printStackTrace();
			}
		}

		if(bitmapOrg != null){
			Matrix matrix = new Matrix();

			switch (eosItem.getOrientation()) {	// 向き取得（Exif orientation）
			case 3:     // 180度回転
				matrix.postRotate(180); 
				break;
			case 6:     // 90度回転
				matrix.postRotate(90); 
				break;
			case 8:     // 270度回転
				matrix.postRotate(270); 
				break;
			default:
				matrix.postRotate(0); 
				break;
			}

			// Rotated orientations produce a new bitmap and recycle the source, including a bitmap
			// the caller passed in; callers must not use that bitmap afterwards.
			if(eosItem.getOrientation() == 6 || eosItem.getOrientation() == 3 || eosItem.getOrientation() == 8){
				bmpReturn = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
				bitmapOrg.recycle();
			}
			else{
				// Other orientations return the source bitmap itself.
				bmpReturn = bitmapOrg;
			}
		}
		
		return bmpReturn;
	}

/**************************************************************************************************/

	// カメラ状態がライブビューを表示出来ない状態かチェックする。
	void checkLiveViewStatus()
	{
		// Can only turn the preview off: it reacts when the field says on but the camera's remote
		// live view is off.
		int nDispLivePreview = mnDispLivePreview;
		EOSCamera eosCamera;

		if(((TheApp)getApplication()).isCameraConnected()){
			eosCamera = EOSCore.getInstance().getConnectedCamera();
			if(eosCamera != null 
				&& (mnDispLivePreview == DISP_ON)
				&& (eosCamera.getLiveViewState().getRemoteState() == EOSData.EOS_LIVEVIEW_REMOTE_STATE_OFF)){
				nDispLivePreview = DISP_OFF;
			}
		}
		
		if(mnDispLivePreview != nDispLivePreview){
			switchLivePreview(nDispLivePreview);
		}
	}

/************ Slide View Interface **********************************************************************/
	boolean isPreviewDisplayItem(EOSItem iEosItem){
		boolean fDisplayed = false;
		// True only in picture mode when the item is in the list at the selected index.
		if(this.mnDispThumbnaile == DISP_SELECTED_PICTURE){
			int nIndex = ((TheApp)getApplication()).indexOfEOSItem(this.mEOSItemList, iEosItem);
			if( nIndex != -1 &&
				nIndex == this.mnSelectItemIndex){
				// Displayed.
				fDisplayed = true;
			}
		}
		
		return fDisplayed;
	}

/**************************************************************************************************/

/************ ライブビュー終了要求 *****************************************************************/
	void requestLvFinish(final boolean ifRetry){
		EOSCamera eosCamera;

		// Does nothing without a connected camera.
		eosCamera = EOSCore.getInstance().getConnectedCamera();
		// 接続中のカメラがある場合のみ
		if( eosCamera != null ){
			// Live view終了。
			boolean fSync = (eosCamera.getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE);
			eosCamera.liveView(false, 8, fSync, false,
				new EOSCamera.EOSCompleteOperation(){
					@Override
					public void handleComplete(EOSError error){
						// Success clears the state and the surface; error 129 is retried every 2 s
						// while ifRetry is set; other errors are dropped.
						if(error.getErrorID() == 0){
							// Live view終了。
							mnDispLivePreview = DISP_OFF;
							if (mLivePreview != null){
								mLivePreview.setLivePreview(null,null,null,0,null,null);
							}
						} else if(error.getErrorID() == 129 && ifRetry){
							// 2秒後に再要求
							mHandler.postDelayed(new Runnable(){
								@Override public void run(){requestLvFinish(true);}
							}, 2000);
						}
					}
				}
			);
		}
	}

/**************************************************************************************************/

	// 終了処理
	void requestFinish(){
		// Without a usable camera the screen closes at once; otherwise live view is stopped first
		// and the screen closes only when the camera confirms. In display state 7 or while a
		// release task runs, nothing happens.
		if(!((TheApp)getApplication()).isCameraConnected() || ((TheApp)getApplication()).isCameraInManualCleaning()) {
			finish();
		} else if(EOSCore.getInstance().getConnectedCamera().getDispInfoState() != 7
			&& mAsyncReleaseTask == null) {
			// ライブビューをクローズする
			boolean fSync = (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE);
			EOSCore.getInstance().getConnectedCamera().liveView(false, 8, fSync, false,
				new EOSCamera.EOSCompleteOperation(){
					@Override
					public void handleComplete(EOSError error){
						// ライブビュー停止に成功した場合は終了
						if(error.getErrorID() == 0){
							finish();
						}
					}
				}
			);
		}
	}

/************ ダウンロードスレッド生成・排除 *****************************************************************/
	// ダウンロードリストに追加
	void addDownloadThumbnailList(EOSItem eosItem){
		// The list lock keeps the check and the insert together against the worker thread.
		synchronized(mDownloadThumbnailList){
			if(mDownloadThumbnailList.indexOf(eosItem) == -1){
				// New requests go to the front, so the most recently requested thumbnail is
				// fetched first.
				this.mDownloadThumbnailList.add(0, eosItem);
			}
		}
	}

	void createDownloadThumbnailThread(){
		// Pending requests from an earlier visit are dropped.
		this.mDownloadThumbnailList.clear();
		
		this.mfDownloadThumbnailThread = true;
		// Only one thread should act: a thread replaced by a later call, or cleared by
		// joinDownloadThumbnailThread, leaves its loop at the next check.
		this.mDownloadThumbnailThread = new Thread(new Runnable(){
			@Override
			public void run(){
				// A thread that is no longer the current one leaves, even if the flag is set again.
				while(mfDownloadThumbnailThread && mDownloadThumbnailThread == Thread.currentThread()){
					final EOSItem eosItem;
					// The size is read without the lock and checked again inside it, since the
					// list may empty in between.
					if(mDownloadThumbnailList.size() > 0){
						synchronized(mDownloadThumbnailList){
							eosItem = mDownloadThumbnailList.isEmpty() ? null : mDownloadThumbnailList.remove(0);
						}

						// Held through the download and the wait below, so the image download
						// task's cancel-all waits for it.
						synchronized(cancelObject)
						{
							// Skips items that already have a local thumbnail or whose thumbnail
							// download has left the NONE state.
							if(eosItem != null 
								&& EOSCore.getInstance().getConnectedCamera() != null
								&& eosItem.getThumbnailPath() == null
								&& eosItem.getDownloadStateThumbnail() == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE){
								// Item download
								// DownLoad Thumbnail(Sync)
								mIsDownloadFinished = false;
								EOSError eosError = EOSCore.getInstance().getConnectedCamera().downloadThumbnail(
										eosItem, 
										false, 
										new EOSCamera.EOSCompleteOperation(){
											@Override 
											public void handleComplete(EOSError error){
												// Error 129 puts the item back at the front of the
												// queue.
												if(error.getErrorID() == 129){
													// Then reschedule.
													addDownloadThumbnailList(eosItem);
												}

												mIsDownloadFinished = true;
											}
										}
									);
									
								// A synchronous failure ends the wait at once; error 129 is queued
								// again here too.
								if(eosError.getErrorID() != 0){
									mIsDownloadFinished = true;
									if(eosError.getErrorID() == 129){
										// Then reschedule.
										addDownloadThumbnailList(eosItem);
									}
								}

								// Polls every 10 ms until a completion arrives; interrupts are
								// ignored.
								while(mIsDownloadFinished == false){
									try{
										Thread.sleep(10);
									}
									catch(InterruptedException e){
										// nop
									}
								}
							}
						}
						continue;
					}
					
					// When idle, the loop sleeps 1 ms before checking the queue again.
					try{
						Thread.sleep(1);
					}
					catch(Exception e){
						// nop
					}
				}
			}
		});

		this.mDownloadThumbnailThread.start();
	}

	/**
	 * Only clears the flag and the thread. The thread leaves its loop after the current item, and
	 * this method returns without waiting for it.
	 */
	void joinDownloadThumbnailThread(){
		// Dropping the queue and the reference makes the worker's loop condition false.
		this.mDownloadThumbnailList.clear();
		this.mfDownloadThumbnailThread = false;
		this.mDownloadThumbnailThread = null;
	}

/************************************************************************************************/

	void setLiveViewModeSuspend()
	{
		// Skipped when remote live view is off or the mode is already suspended, so repeated calls
		// send nothing.
		if(((TheApp)getApplication()).isCameraConnected()
			&& EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != EOSData.EOS_LIVEVIEW_REMOTE_STATE_OFF
			&& EOSCore.getInstance().getConnectedCamera().getLiveViewState().getLiveViewMode() != EOSData.EOS_LIVEVIEW_MODE_SUSPEND){
			EOSCore.getInstance().getConnectedCamera().setLiveViewMode(EOSData.EOS_LIVEVIEW_MODE_SUSPEND);
		}
	}

	void setLiveViewModeNormal()
	{
		// Same checks as above, for the normal mode.
		if(((TheApp)getApplication()).isCameraConnected()
			&& EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != EOSData.EOS_LIVEVIEW_REMOTE_STATE_OFF
			&& EOSCore.getInstance().getConnectedCamera().getLiveViewState().getLiveViewMode() != EOSData.EOS_LIVEVIEW_MODE_NORMAL){
			EOSCore.getInstance().getConnectedCamera().setLiveViewMode(EOSData.EOS_LIVEVIEW_MODE_NORMAL);
		}
	}

	// ***************** レンズ駆動 *****************
	void driveLens(final int inLensDirection, final int inStep)
	{
		if(((TheApp)getApplication()).isCameraConnected())
		{
		  // The drive command is sent without waiting; its result is ignored.
		  EOSCore.getInstance().getConnectedCamera().driveLens(inLensDirection, inStep, false,
			   new EOSCamera.EOSCompleteOperation(){
				   @Override
				   public void handleComplete(EOSError error){
				   }
			   }
			);
		}
		// インジケータをアニメーションで0.5秒かけてフェードアウトする。
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				// Runs on the UI handler because driveLens is also called from the repeat thread.
				// Fades the command indicator over 500 ms.
				AlphaAnimation animation = new AlphaAnimation(1L, 0.0f);
				animation.setDuration(500L);
				mfCmdIndicatorView.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						mfCmdIndicatorView.setAnimation(null);
					}
				});
			}
		});
	}

	public class AsyncReleaseTask extends AsyncTask<Boolean, Void, EOSError> {

		/**
		 * True while a full press sent by the SW1 loop is held.
		 */
		private volatile boolean mfShootInSw1;
		/**
		 * Starts true at press and becomes false through buttonUp, from the UI or from a failed
		 * completion callback.
		 */
		private volatile boolean mfButtonDown = true;
		/**
		 * The button that started this task; notify_ReleaseButton reads it to route SW2 actions.
		 */
		private int mnReleaseSw;
		/**
		 * Set by move-in and move-out actions on SW1.
		 */
		private volatile boolean mfMoveInSw1;
		/**
		 * Set while SW2 is held during an SW1 task.
		 */
		private volatile boolean mfReleaseSw2;

		public AsyncReleaseTask(int inReleaseSw) {
			mnReleaseSw = inReleaseSw;
			mfMoveInSw1 = false;
			mfReleaseSw2 = false;
		}

		void buttonUp() {
			mfButtonDown = false;
		}

		@Override
		protected EOSError doInBackground(Boolean... params) {
			EOSError EosErr = null;

			// The release loops run at minimum thread priority.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			// RELEASE_BUTTON_REC runs releaseRec; any other value returns null without calling the
			// camera.
			if (mnReleaseSw == RELEASE_BUTTON_SW1) {
				EosErr = releaseSw1();
			} else if (mnReleaseSw == RELEASE_BUTTON_SW2) {
				EosErr = releaseSw2();
			} else if (mnReleaseSw == RELEASE_BUTTON_REC) {
				EosErr = releaseRec();
			}

			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}

			return EosErr;
		}

		@Override
		protected void onPostExecute(EOSError eosError) {
			// Clearing the field allows the next press to start a new task.
			mAsyncReleaseTask = null;
		}

		void setMoveInSw1(Boolean ifMoveIn) {
			mfMoveInSw1 = ifMoveIn;
		}

		void setReleaseSw2(Boolean ifReleaseSw2) {
			mfReleaseSw2 = ifReleaseSw2;

		}

		/**
		 * Starts focusing: a half-press when remote live view is off, else an autofocus request; a
		 * completion error other than 0 or 36097 ends the press.
		 */
		EOSError releaseSw1() {
			mfShootInSw1 = false;

			if (EOSCore.getInstance().getConnectedCamera().getLiveViewState()
					.getRemoteState() == EOSData.EOS_LIVEVIEW_REMOTE_STATE_OFF) {

				EOSCore.getInstance()
						.getConnectedCamera()
						.shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_HALFWAY, true, false,
								new EOSCamera.EOSCompleteOperation() {
									@Override
									public void handleComplete(EOSError eosError) {
										if (eosError.getErrorID() == 0
												|| eosError.getErrorID() == 36097) {
										} else {
											buttonUp();
										}
									}
								});
			} else {
				EOSCore.getInstance().getConnectedCamera()
						.autofocus(EOSCamera.EOS_AFREQUEST_STATE_ON, false, new EOSCamera.EOSCompleteOperation() {
							@Override
							public void handleComplete(EOSError eosError) {
								if (eosError.getErrorID() == 0
										|| eosError.getErrorID() == 36097) {

								} else {
									buttonUp();
								}
							}
						});
			}

			// Runs while the button is held, a full press is held, or SW2 is held. Trace: SW1 down
			// focuses, SW2 down sends a full press once, SW2 up sends release-off, SW1 up ends the
			// loop.
			while (mfButtonDown == true || mfShootInSw1 == true || mfReleaseSw2 == true) {

				// A full press is sent once per hold, when the button is down and either flag asks
				// for it.
				if (mfButtonDown == true && mfShootInSw1 == false
						&& (mfMoveInSw1 == true || mfReleaseSw2 == true)) {

					mfShootInSw1 = true;

					EOSCore.getInstance()
							.getConnectedCamera()
							.shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_COMPLETELY, false,
									false, new EOSCamera.EOSCompleteOperation() {
										@Override
										public void handleComplete(EOSError error) {
										}
									});

				} else if (mfButtonDown == false || (mfShootInSw1 == true && mfMoveInSw1 == false
						&& mfReleaseSw2 == false)) {

					// Release-off when the button is up, or when a held full press has lost both
					// flags.
					mfShootInSw1 = false;

					EOSCore.getInstance()
							.getConnectedCamera()
							.shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_OFF, true, false,
									new EOSCamera.EOSCompleteOperation() {
										@Override
										public void handleComplete(EOSError error) {
										}
									});

				}
				// Sleeps 1 ms between checks of the volatile flags.
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}

			// The remote state is read again, so teardown follows the state current at release,
			// not the one used at the start of releaseSw1.
			if (EOSCore.getInstance().getConnectedCamera().getLiveViewState()
					.getRemoteState() == EOSData.EOS_LIVEVIEW_REMOTE_STATE_OFF) {
				recoveryrReleaseOperation();
			} else {
				autofocusOff();
			}

			return null;
		}

		void autofocusOff() {
			// Sends autofocus-off and, on error 129, repeats it every 200 ms on the UI handler.
			if (EOSCore.getInstance().getConnectedCamera() != null) {
				EOSCore.getInstance().getConnectedCamera()
						.autofocus(EOSCamera.EOS_AFREQUEST_STATE_OFF, false, new EOSCamera.EOSCompleteOperation() {
							@Override
							public void handleComplete(EOSError eosError) {
								if (eosError.getErrorID() == 129) {
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											autofocusOff();
										}
									}, 200);
								}
							}

						});
			}
		}

		void releaseSwOff() {
			if (EOSCore.getInstance().getConnectedCamera() != null) {
				EOSCore.getInstance().getConnectedCamera()
						.shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_OFF, true, false,
								new EOSCamera.EOSCompleteOperation() {
									@Override
									public void handleComplete(EOSError eosError) {
										if (eosError.getErrorID() == 129) {
											mHandler.postDelayed(new Runnable() {
												@Override
												public void run() {
													releaseSwOff();
												}
											}, 200);
										}
									}

								});
			}

		}

		EOSError releaseSw2() {

			// Double release and the MF panel in single release both shoot without autofocus;
			// single release otherwise asks for it.
			Boolean fAutoFocus = true;
			if (mnReleaseMode == RELEASE_DOUBLE
					|| (mnReleaseMode == RELEASE_SINGLE && mnDispProperty == DISP_MF_SETTING)) {
				fAutoFocus = false;
			}

			// A failed full press ends the wait by calling buttonUp.
			EOSCore.getInstance().getConnectedCamera()
					.shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_COMPLETELY, fAutoFocus, false,
							new EOSCamera.EOSCompleteOperation() {
								@Override
								public void handleComplete(EOSError eosError) {
									if (eosError.getErrorID() == 0) {

									} else {
										buttonUp();
									}
								}

							});

			// Waits until the button is released or the shot fails.
			while (mfButtonDown == true) {

				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}

			// Sends release-off until the camera accepts it.
			recoveryrReleaseOperation();

			buttonUp();

			return null;
		}

		EOSError releaseRec() {
			// Starts recording, waits for the button to be released, then stops recording; a
			// failed start ends the wait early.
			EOSCore.getInstance().getConnectedCamera()
					.record(EOSCamera.EOS_RECORD_TYPE_RECORDING, false,
							new EOSCamera.EOSCompleteOperation() {
								@Override
								public void handleComplete(EOSError eosError) {
									if (eosError.getErrorID() == 0) {

									} else {
										buttonUp();
									}
								}
							});

			while (mfButtonDown == true) {

				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}

			EOSCore.getInstance().getConnectedCamera()
					.record(EOSCamera.EOS_RECORD_TYPE_OFF, false,
							new EOSCamera.EOSCompleteOperation() {
								@Override
								public void handleComplete(EOSError eosError) {
									if (eosError.getErrorID() == 0) {
									} else {
										buttonUp();
									}
								}
							});

			return null;
		}
	}

	public class AsyncDownloadRequestTask extends AsyncTask<Void, Void, EOSError> {

		/**
		 * Pending requests, guarded by synchronizing on the list; only the newest is taken.
		 */
		List<EOSItem> mEosItemList = new ArrayList<EOSItem>();

		AsyncDownloadRequestTask(EOSItem iEosItem) {
			request_download(iEosItem);
		}

		void request_download(EOSItem iEosItem) {
			synchronized (mEosItemList) {
				mEosItemList.add(iEosItem);
			}
		}

		/**
		 * Item being downloaded; the same item is not requested again until the completion
		 * callback sets this back to null.
		 */
		volatile EOSItem mRequestEosItem = null;

		EOSError downloadEosCamera(final EOSItem eosItem,
				final EOSCamera.EOSCompleteOperation inOperation) {

			EOSError retError = null;

			// Wraps the caller's completion so retry-able errors can be handled first.
			final EOSCamera.EOSCompleteOperation myHandler = new EOSCamera.EOSCompleteOperation() {
				@Override
				public void handleComplete(EOSError inError) {
					myHandleComplete(eosItem, inOperation, inError);
				}
			};

			// Cancels every pending image download before starting a new one, under the lock the
			// thumbnail thread holds while it downloads.
			synchronized (cancelObject) {
				retError = EOSCore.getInstance().getConnectedCamera()
						.downloadCancelAll(EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
			}

			// A failed cancel reports through the caller's completion and stops here.
			if (retError.getErrorID() != 0) {
				inOperation.handleComplete(retError);
				return retError;
			}

			// Items whose support status is not OK complete with the cancel result, 0, without
			// downloading.
			boolean isEosItemSupported = true;

			synchronized (cancelObject) {
				isEosItemSupported = (((TheApp) getApplication())
						.getEosItemSupportStatus(eosItem) == EOSItem.EOS_ITEM_SUPPORT_OK);
			}

			// Unsupported item
			if (!isEosItemSupported) {
				inOperation.handleComplete(retError);
				return retError;
			}

			// RAW (CR2) images are fetched as a preview
			boolean isDownloadPreview = eosItem.getItemName().matches(".*\\.[cC][rR]2.*");

			// Names with .CR2 in any case are fetched as a preview instead of the full file.
			if (isDownloadPreview) {
				retError = EOSCore.getInstance().getConnectedCamera()
						.downloadPreview(eosItem, false, myHandler);
			} else {

				// A resized download is tried when the camera supports it and the item is neither
				// from another camera nor trimmed; a null result or error 268435977 falls back to
				// the full download.
				if (EOSCore.getInstance().getConnectedCamera().getIsSupportResizeDownload()
						&& (!eosItem.getIsOtherCamera()) && (!eosItem.getIsTrimming())) {
					retError = EOSCore.getInstance().getConnectedCamera()
							.downloadResizeImage(eosItem, myHandler);
					if (retError == null
							|| retError.getErrorID() == 268435977) {
						retError = EOSCore.getInstance().getConnectedCamera()
								.downloadImage(eosItem, false, myHandler);
					}

				} else {
					retError = EOSCore.getInstance().getConnectedCamera()
							.downloadImage(eosItem, false, myHandler);
				}
			}

			// Error
			if (retError == null || retError.getErrorID() != 0) {
				// Immediate failures complete here; otherwise completion comes through
				// myHandleComplete.
				inOperation.handleComplete(retError);
			}

			return retError;
		}

		void myHandleComplete(final EOSItem eosItem, EOSCamera.EOSCompleteOperation inOperation,
				EOSError inError) {
			// A retry-able error for the current item first completes, which clears
			// mRequestEosItem, then queues the same item again 2 s later so the loop accepts it;
			// retry-able errors for other items are dropped.
			if (((TheApp) getApplication()).needRetryDownloadError(inError.getErrorID())) {
				if (eosItem == mRequestEosItem) {
					inOperation.handleComplete(inError);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							request_download(eosItem);
						}
					}, 2000);
				}
			} else {
				inOperation.handleComplete(inError);
			}
		}

		@Override
		protected EOSError doInBackground(Void... params) {
			// Runs on the thread-pool executor at minimum priority until onPause clears mfLoop.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			while (mfLoop) {

				if (mEosItemList.size() > 0) {
					// Thumbnail downloads come first: image downloads wait until the thumbnail
					// queue is empty.
					while (mDownloadThumbnailList.size() > 0) {
						try {
							Thread.sleep(1);
						} catch (Exception e) {
						}
					}

					EOSItem item;
					// Takes the newest request and drops the older ones.
					synchronized (mEosItemList) {
						if (mEosItemList.size() > 0) {
							item = mEosItemList.get(mEosItemList.size() - 1);
						} else {
							item = null;
						}
						mEosItemList.clear();
					}

					// Skips the item already in flight.
					if (item != null && mRequestEosItem != item) {
						if (((TheApp) getApplication()).isCameraConnected() == true) {
							// In display state 4 the request is dropped, since the queue was
							// already cleared.
							if (EOSCore.getInstance().getConnectedCamera().getDispInfoState() != 4) {
								mRequestEosItem = item;
								downloadEosCamera(mRequestEosItem, new EOSCamera.EOSCompleteOperation() {
									@Override
									public void handleComplete(EOSError error) {
										mRequestEosItem = null;
									}
								});
							}
						}
					}
				}
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}
			return null;
		}

		/**
		 * Cleared by onPause to end the loop.
		 */
		volatile Boolean mfLoop = true;

		@Override
		protected void onPostExecute(EOSError eosError) {
			mAsyncDownloadRequestTask = null;
		}
	}

	/*
	 * 
	 * DriveLens Button (MF) 
	 * 
	 */
	class DriveLensButtonTouchListener implements View.OnTouchListener {

		/**
		 * Holding a button for 1 s starts repeated drive commands every 300 to 1200 ms, 500 ms by
		 * default.
		 */
		final static int LONGCLICK_JUDGE_TIME = 1000; // [ms]
		final static int MF_MAX_INTERVAL = 1200; // [ms]
		final static int MF_MIN_INTERVAL = 300; // [ms]
		final static int MF_DEFAULT_INTERVAL = 500; // [ms]

		/**
		 * Per-button state, since each MF button has its own listener instance.
		 */
		View clickedView = null;
		View balloon = null;
		int y;
		int defaultViewTop = 0;
		int actionDownY;
		boolean isMoveEnable = false;

		int markDefaultTop = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Raw screen Y is used because the button itself moves during a drag, which would
			// shift view-relative coordinates.
			y = (int) event.getRawY();
			clickedView = v;
			switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:

				// Positions at touch-down are the reference for the drag range and for putting the
				// button and marker back.
				defaultViewTop = clickedView.getTop();
				markDefaultTop = MFIndicatorMark.getTop();
				actionDownY = y;
				isMoveEnable = false;

				// The balloon is looked up from relatedBalloon, so the button must have been
				// registered in InitLayout.
				balloon = findViewById(relatedBalloon.get(clickedView.getId()));

				// Set drive direction and step
				switch (v.getId()) {
				case R.id.capture_mf_near3_button:
				case R.id.capture_mf_near2_button:
				case R.id.capture_mf_near1_button:
					// Near buttons send direction 0, far buttons 32768.
					drivelensDirection = 0;
					break;
				case R.id.capture_mf_far1_button:
				case R.id.capture_mf_far2_button:
				case R.id.capture_mf_far3_button:
					drivelensDirection = 32768;
					break;
				}
				switch (v.getId()) {
				case R.id.capture_mf_near3_button:
				case R.id.capture_mf_far3_button:
					// Buttons 1, 2 and 3 send step 1, 2 and 3.
					driveStep = 3;
					break;
				case R.id.capture_mf_near2_button:
				case R.id.capture_mf_far2_button:
					driveStep = 2;
					break;
				case R.id.capture_mf_near1_button:
				case R.id.capture_mf_far1_button:
					driveStep = 1;
					break;
				}

				// Send drive command
				CaptureActivity.this.driveLens(drivelensDirection, driveStep);

				// Start loop to send drive command after LONGCLICK_JUDGE_TIME
				mMFInterval = MF_DEFAULT_INTERVAL;
				// One drive command is sent on touch-down; repeats start only if the finger is
				// still down after LONGCLICK_JUDGE_TIME.
				isKeepPressed = true;

				// Removes a pending start from an earlier touch so only one repeat can begin.
				if (keepSendingDriveLensCmndProc != null) {
					mHandler.removeCallbacks(keepSendingDriveLensCmndProc);
				}
				keepSendingDriveLensCmndProc = new KeepSendingDriveLensCommand();
				mHandler.postDelayed(keepSendingDriveLensCmndProc, LONGCLICK_JUDGE_TIME);

				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:

				// Stop repeat-mode
				isKeepPressed = false;

				// A moved button slides back over 500 ms and stays disabled until the animation
				// ends.
				if (isMoveEnable) {
					// Animate the button back to its default position
					int translateValue = defaultViewTop - clickedView.getTop();
					// Relative move in pixels from the current top back to the start top.
					TranslateAnimation animationT = new TranslateAnimation(Animation.ABSOLUTE,
							0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
							Animation.ABSOLUTE, translateValue);
					animationT.setDuration(500);
					animationT.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							// The animation only moves the drawing, so the real layout is reset
							// when it ends.
							clickedView.layout(clickedView.getLeft(), defaultViewTop,
									clickedView.getLeft() + clickedView.getWidth(), defaultViewTop
											+ clickedView.getHeight());
							clickedView.setEnabled(true);
							clickedView.setAnimation(null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});

					clickedView.startAnimation(animationT);
					clickedView.setEnabled(false);
				}
				// Cleared so the next touch must pass the move threshold again.
				isMoveEnable = false;

				// Hide MF Indicator
				MFIndicatorMark.setVisibility(View.INVISIBLE);

				// Reset layout as default
				int markTop = markDefaultTop;
				// The marker returns to its position from touch-down.
				MFIndicatorMark.layout(MFIndicatorMark.getLeft(), markTop, MFIndicatorMark.getLeft()
						+ MFIndicatorMark.getWidth(), markTop + MFIndicatorMark.getHeight());

				// Show arrow icon
				findViewById(R.id.capture_mf_arrow_up).setVisibility(View.VISIBLE);
				findViewById(R.id.capture_mf_arrow_down).setVisibility(View.VISIBLE);

				// The balloon shown by a long press is hidden on release.
				if (balloon.getVisibility() == View.VISIBLE) {
					balloon.setVisibility(View.INVISIBLE);
				}

				// Stop drive command loop
				if (mKeepSendingCmdThread != null) {
					// Interrupting the repeat thread ends its sleep, and it breaks out of the
					// loop.
					mKeepSendingCmdThread.interrupt();
				}

				break;

			case MotionEvent.ACTION_MOVE:

				// Moves after release are consumed and do nothing.
				if (!isKeepPressed) {
					return true;
				}

				int oldTop = clickedView.getTop();
				// The button follows the finger: the start top shifted by the vertical finger
				// movement.
				int currentViweTop = defaultViewTop - (actionDownY - y);
				// Upper limit
				int min = defaultViewTop - clickedView.getHeight() / 2;
				// Lower limit
				int max = defaultViewTop + clickedView.getHeight() / 2;

				// Check move range
				if (currentViweTop < min) {
					// The button may move up to half its height either way: a 60 px button
					// starting at 100 stays within 70 to 130.
					currentViweTop = min;
				} else if (max < currentViweTop) {
					currentViweTop = max;
				}

				// Check Enable move
				final int ENABLE_MOVE_HEIGHT = clickedView.getHeight() / 2 / 3;
				// Dragging starts after the finger moves more than a sixth of the button height,
				// 10 px for a 60 px button; until then taps do not move it.
				if (Math.abs(actionDownY - y) > ENABLE_MOVE_HEIGHT) {
					isMoveEnable = true;
				}

				// Before the threshold, or with no change in position, nothing is moved.
				if (!isMoveEnable || oldTop == currentViweTop) {
					break;
				}

				// Moves the button by setting its layout directly; the next layout pass can put it
				// back.
				clickedView.layout(clickedView.getLeft(), currentViweTop, clickedView.getLeft()
						+ clickedView.getWidth(), currentViweTop + clickedView.getHeight());

				// Show MF Indicator
				if (MFIndicatorMark.getVisibility() != View.VISIBLE) {
					MFIndicatorMark.setVisibility(View.VISIBLE);
				}

				// Update MF Indicator using the position is changed
				updateMFIndicator(defaultViewTop - currentViweTop);

				if (balloon.getVisibility() == View.VISIBLE) {
					balloon.setVisibility(View.INVISIBLE);
				}

				break;

			}

			// Returns false, so the button's own touch handling still runs after this.
			return false;
		}

		/* 
		 * 
		 * Update MF indicator
		 * 
		 */
		void updateMFIndicator(int ButtonMove) {

			// The marker moves in proportion to the button, scaled by the indicator-to-button
			// height ratio: a 30 px move of a 60 px button on a 200 px indicator moves the marker
			// 100 px.
			final int MarkMove = mfCmdIndicatorView.getHeight() * ButtonMove
					/ clickedView.getHeight();
			MFIndicatorMark.layout(MFIndicatorMark.getLeft(), markDefaultTop - MarkMove,
					MFIndicatorMark.getLeft() + MFIndicatorMark.getWidth(), markDefaultTop
							- MarkMove + MFIndicatorMark.getHeight());

			// Interval update
			int perOffset = 0;
			// Moving up shortens the interval by up to 200 ms per half indicator height, moving
			// down lengthens it by up to 700 ms; with a 200 px indicator, +100 gives 300 ms and
			// -100 gives 1200 ms.
			if (MarkMove > 0) {
				perOffset = 200 * MarkMove / (mfCmdIndicatorView.getHeight() / 2);
			} else if (MarkMove == 0) {
				perOffset = 0;
			} else {
				perOffset = 700 * MarkMove / (mfCmdIndicatorView.getHeight() / 2);
			}
			// The result is kept within 300 to 1200 ms.
			mMFInterval = MF_DEFAULT_INTERVAL - perOffset;
			mMFInterval = Math.max(mMFInterval, MF_MIN_INTERVAL);
			mMFInterval = Math.min(mMFInterval, MF_MAX_INTERVAL);

			// At the fastest rate the up arrow hides, at the slowest the down arrow hides; in
			// between both show.
			if (mMFInterval == MF_MIN_INTERVAL) {
				if (findViewById(R.id.capture_mf_arrow_up).getVisibility() != View.INVISIBLE) {
					findViewById(R.id.capture_mf_arrow_up).setVisibility(View.INVISIBLE);
				}
			} else if (MF_MAX_INTERVAL == mMFInterval) {
				if (findViewById(R.id.capture_mf_arrow_down).getVisibility() != View.INVISIBLE) {
					findViewById(R.id.capture_mf_arrow_down).setVisibility(View.INVISIBLE);
				}
			} else {
				if (findViewById(R.id.capture_mf_arrow_up).getVisibility() != View.VISIBLE) {
					findViewById(R.id.capture_mf_arrow_up).setVisibility(View.VISIBLE);
				}
				if (findViewById(R.id.capture_mf_arrow_down).getVisibility() != View.VISIBLE) {
					findViewById(R.id.capture_mf_arrow_down).setVisibility(View.VISIBLE);
				}
			}
		}

		// Starts the thread that keeps sending the drive command
		KeepSendingDriveLensCommand keepSendingDriveLensCmndProc = null;

		/**
		 * Read by the repeat thread, so it is volatile; set true on touch-down and false on
		 * release.
		 */
		volatile boolean isKeepPressed = true;
		/**
		 * Written by updateMFIndicator on the UI thread and read as the repeat thread's sleep
		 * time.
		 */
		volatile int mMFInterval = MF_DEFAULT_INTERVAL;

		/**
		 * Set on touch-down and read by the repeat thread.
		 */
		int drivelensDirection = 0;
		int driveStep = 0;
		private Thread mKeepSendingCmdThread = null;

		class KeepSendingDriveLensCommand implements Runnable {
			@Override
			public void run() {
				// Runs LONGCLICK_JUDGE_TIME after touch-down; if the button was already released,
				// nothing starts.
				if (isKeepPressed) {
					MFIndicatorMark.setVisibility(View.VISIBLE);
					if (!isMoveEnable) {
						balloon.setVisibility(View.VISIBLE);
					}

					// A new thread sends a drive command, then sleeps the current interval, until
					// release or interrupt.
					mKeepSendingCmdThread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (isKeepPressed) {
								CaptureActivity.this.driveLens(drivelensDirection, driveStep);
								try {
									Thread.sleep(mMFInterval);
								} catch (InterruptedException e) {
									break;
								}
							}
						}
					});
					mKeepSendingCmdThread.start();
				}
			}
		}
	}

	class LivePreviewSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {

		// タッチイベントの位置と時刻
		private class EventRrcord {
			float x, y;
			long  time;

			private EventRrcord(float ix, float iy, long iTime) {
				set(ix,iy,iTime);
			}

			public void set(float ix, float iy, long iTime) {
				x = ix;
				y = iy;
				time  = iTime;
			}

			float getX() { return x; }
			float getY() { return y; }
			long  getEventTime() { return time; }

			/**
			 * True when both coordinates differ by at most dist pixels and the times by at most
			 * nearTime milliseconds.
			 */
			boolean isNear(EventRrcord src,float dist, long nearTime) {
				if(Math.abs(src.getX() -getX()) > dist)
					return false;
				if(Math.abs(src.getY() -getY()) > dist)
					return false;
				if(Math.abs(src.getEventTime() -getEventTime()) > nearTime)
					return false;
				return true;
			}
		}

		/**
		 * Guards the frame fields between setLivePreview and the render thread's doDraw.
		 */
		private final Lock drawLock = new ReentrantLock();
		private SurfaceHolder mSurfaceHolder;
		private volatile Boolean mfThreadLoop;
		/**
		 * Set whenever something visible changes; the render thread redraws only when it is set.
		 */
		private volatile Boolean fChanged = false;
		/**
		 * Surface size from surfaceChanged; the frame is fitted into it.
		 */
		RectF   mBorderRect = new RectF();
		private Thread mMainThread;

		/**
		 * Live angle of a two-finger rotation in progress, added on top of mLivePreviewAngle until
		 * the fingers lift.
		 */
		private float   mDrawAngleAdd = 0.0f;

		Bitmap mBitmap = null;
		EOSData.EOSFocusInfoData mFocusInfoData = null;
		RectF mrcCoordinate;
		/**
		 * On-screen bounds of the last drawn frame; eventToImagePoint and the zoom drag use it.
		 */
		RectF mrcDrawImage = new RectF();
		/**
		 * Zoom level from the camera: 1 unzoomed, 5 or 10 zoomed, -1 before the first frame.
		 */
		int mnZoom;
		Rect mrcZoomRect;
		Rect mrcClipRect;

		PictureViewSlideView.PictureViewSlideViewI mListener = null;

		final int PATH_SHADOW_BLACK = 0;
		final int PATH_SHADOW_GRAY  = 1;
		final int PATH_WHITE        = 2;
		final int PATH_GRAY         = 3;
		final int PATH_DARK_GRAY    = 4;
		final int PATH_BLUE         = 5;
		final int PATH_GREEN        = 6;
		final int PATH_ORANGE       = 7;
		final int PATH_MAX          = 8;

		/**
		 * Entry 0 is the first down, 1 the following up or move, 2 the second down of a double
		 * tap.
		 */
		private EventRrcord[] aEventRrcord = new EventRrcord[3];
		/**
		 * Tap state: 0 idle, 1 down seen, 2 single tap waiting for a second, 3 double tap,
		 * MOVE_TO_ZOOM_AREA for a finished zoom drag.
		 */
		private volatile int mnMotionEventCount = 0;
		final int MODE_NONE   = 0;
		final int MODE_SINGLE = 1;
		final int MODE_DOUBLE = 2;
		int mnMode = MODE_NONE;
		MyMathVector baseVector = new MyMathVector();
		/**
		 * Pointer indices of the first and second finger for the rotation gesture.
		 */
		int first = 0;
		int second = 1;
		float speedX = 0.0F;
		float speedY = 0.0F;
		long				startTime;
		float				startX, startY;

		/**
		 * Drag axis on the zoomed view: none yet, or locked to horizontal or vertical once the
		 * finger has moved 4 dp.
		 */
		int mnZoomDrag = PREVIEW_ZOOM_DRAG_NO;
		float mdZoomDragX = 0.0F;
		float mdZoomDragY = 0.0F;

		public LivePreviewSurface(Context context) {
			super(context);

			mSurfaceHolder = getHolder();
			getHolder().addCallback(this);
			getHolder().setFormat(PixelFormat.RGBA_8888);

			// The context passed in must implement PictureViewSlideViewI; it receives the tap
			// callbacks.
			mListener = (PictureViewSlideView.PictureViewSlideViewI) context;

			mBitmap = null;
			mFocusInfoData = null;
			mnZoom = -1;
			mrcZoomRect = null;
			mrcClipRect = null;
			mrcCoordinate = null;

			mnZoomDrag = PREVIEW_ZOOM_DRAG_NO;
			mdZoomDragX = 0.0F;
			mdZoomDragY = 0.0F;
		}

		@Override
		public void run() {
			// Polls every 20 ms and draws only when fChanged is set and a camera is connected.
			while (mfThreadLoop) {
				// Cleared before drawing, so a change that arrives during the draw leads to
				// another one.
				if(fChanged) {
					fChanged = false;
					if (EOSCore.getInstance().getConnectedCamera() != null) {
						drawLock.lock();
						try {
							doDraw();
						} finally {
							drawLock.unlock();
						}
					}
				}
				try {
					Thread.sleep(20);
				} catch(Exception e) {}
			}
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// A new size forces a redraw with the new fit.
			mBorderRect = new RectF(0.0f,0.0f,width,height);
			fChanged = true;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// One render thread per surface lifetime, stopped and joined in surfaceDestroyed
			// before the surface goes away.
			mfThreadLoop = true;
			mMainThread = new Thread(this);
			mMainThread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mfThreadLoop = false;
			try {
				mMainThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mMainThread = null;
		}

		void setLivePreview(Bitmap iBitamp, RectF ircCoordinate, EOSData.EOSFocusInfoData iFocusInfoData, int inZoom, Rect ircZoomRect, Rect ircClipRect) {
			// tryLock never blocks the caller: a frame that arrives while the render thread draws
			// is dropped.
			if(drawLock.tryLock()) {
				// A null bitmap with focus data keeps the last image and only updates the overlay;
				// both null clears the image.
				if (iBitamp != null || (iBitamp == null && iFocusInfoData == null))
					mBitmap = iBitamp;
				mrcCoordinate = ircCoordinate;
				mFocusInfoData  = iFocusInfoData;
				mnZoom = inZoom;
				mrcZoomRect = ircZoomRect;
				mrcClipRect = ircClipRect;
				fChanged = true;
				drawLock.unlock();
			}
		}

		void setFoucsPathColor(Paint paint, int nColor) {
			switch(nColor) {
				case PATH_SHADOW_BLACK:
					paint.setColor(Color.BLACK);
					break;
				case PATH_SHADOW_GRAY:
					paint.setColor(Color.DKGRAY);
					break;
				case PATH_WHITE:
					paint.setColor(Color.WHITE);
					break;
				case PATH_GRAY:
					paint.setColor(Color.GRAY);
					break;
				case PATH_DARK_GRAY:
					paint.setColor(Color.DKGRAY);
					break;
				case PATH_BLUE:
					paint.setColor(Color.rgb(65,148,232));
					break;
				case PATH_GREEN:
					paint.setColor(Color.GREEN);
					break;
				case PATH_ORANGE:
					paint.setColor(Color.rgb(255,128,40));
					break;

				default: break;
			}
		}

		void drawFaceFocusRect(Path path, RectF rc) {
			// Draws only the corners: each corner line runs a third of the side, leaving the
			// middle third open.
			float spaceWi = rc.width()/3.0f;
			float spaceHi = rc.height()/3.0f;
			path.moveTo( rc.left,               rc.top +spaceHi     );
			path.lineTo( rc.left,               rc.top              );
			path.lineTo( rc.left  +spaceWi,     rc.top              );

			path.moveTo( rc.right -spaceWi,     rc.top              );
			path.lineTo( rc.right,              rc.top              );
			path.lineTo( rc.right,              rc.top  +spaceHi    );

			path.moveTo( rc.right,              rc.bottom -spaceHi  );
			path.lineTo( rc.right,              rc.bottom           );
			path.lineTo( rc.right -spaceWi,     rc.bottom           );

			path.moveTo( rc.left +spaceWi,      rc.bottom           );
			path.lineTo( rc.left,               rc.bottom           );
			path.lineTo( rc.left,               rc.bottom -spaceHi  );
		}

		void drawTrackingFocusRect(Canvas canvas, RectF rc, Paint paint, Matrix matrix, int nLineCol, int nShadowCol) {
			Path path = new Path();
			// Inflates by 2 px for the outline and restores the rectangle afterwards.
			rc.inset(-2.0f,-2.0f);
			drawFaceFocusRect(path, rc);
			rc.inset( 2.0f, 2.0f);
			path.transform(matrix);
			paint.setStyle(Paint.Style.STROKE);
			//影つき
			setFoucsPathColor(paint,nShadowCol);
			// Shadow first, shifted 1 dp and 4 dp wide; then the colored line, and a thin black
			// line on top.
			path.offset(MyUtilLib.scrDPI(1.0f),MyUtilLib.scrDPI(1.0f));
			paint.setStrokeWidth(MyUtilLib.scrDPI(4.0f));
			canvas.drawPath(path,paint);
			//周辺黒
			path.offset(-MyUtilLib.scrDPI(1.0f),-MyUtilLib.scrDPI(1.0f));
			setFoucsPathColor(paint,nLineCol);
			canvas.drawPath(path, paint);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(MyUtilLib.scrDPI(0.25f));
			canvas.drawPath(path,paint);
		}

		private void doDraw() {
			Canvas canvas = null;

			try {
				// lockCanvas returns null when the surface cannot be drawn; then only the finally
				// block runs.
				canvas = mSurfaceHolder.lockCanvas();
				if(canvas != null) {
					//背景色でクリア
					canvas.drawColor(getResources().getColor(R.color.image_back));

					// With no bitmap, only the background color is drawn.
					if(mBitmap != null) {
						try {
							EOSProperty property;
							int nEvfAfModeProperty = 0;
							int nAfModeProperty = 0;

							//AF_Mode
							property = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
							if(property != null && property.getData() != null) {
								nEvfAfModeProperty = (int) property.getData();
							}
							//MF/AF
							property = EOSCore.getInstance().getConnectedCamera().getAFMode();
							if(property != null && property.getData() != null) {
								nAfModeProperty = (int) property.getData();
							}

							//描画アスペクト取得
							int nAspectModeProperty = 7;
							property = EOSCore.getInstance().getConnectedCamera().getAspect();
							if(property != null && property.getData() != null) {
								nAspectModeProperty = (int) property.getData();
							}

							Paint paint = new Paint();
							paint.setAntiAlias(true);

							Matrix matrix = new Matrix();
							// For 90 and 270 degrees the fit uses the swapped size: a 640x424
							// frame fits into 1080x1920 as 424x640, at scale 2.547.
							RectF rcSrcBitmap = new RectF(0.0f, 0.0f, mBitmap.getWidth(), mBitmap.getHeight());
							if(mLivePreviewAngle == 90 || mLivePreviewAngle == 270) {
								rcSrcBitmap.set(0.0f, 0.0f, mBitmap.getHeight(), mBitmap.getWidth());
							}
							// Fit, then rotate, then move the rotated bounds' center to the
							// surface center.
							matrix.setRectToRect(rcSrcBitmap, mBorderRect, Matrix.ScaleToFit.CENTER);
							//単純描画回転
							matrix.postRotate(mLivePreviewAngle +mDrawAngleAdd);
							//リサイズした領域を再取得
							RectF rcc = new RectF(0.0f, 0.0f, mBitmap.getWidth(), mBitmap.getHeight());
							matrix.mapRect(rcc);
							//ここからは現在の画面サイズを取得して中央へ
							matrix.postTranslate(-rcc.centerX(), -rcc.centerY());
							// Two translations: the rotated bounds' center goes to the origin,
							// then to the middle of the surface.
							matrix.postTranslate(mBorderRect.width() / 2.0f, mBorderRect.height() / 2.0f);

							rcSrcBitmap.set(0.0f, 0.0f, mBitmap.getWidth(), mBitmap.getHeight());
							// mrcDrawImage is the frame's on-screen bounds after fit and rotation.
							mrcDrawImage.set(0.0f, 0.0f, mBitmap.getWidth(), mBitmap.getHeight());
							matrix.mapRect(mrcDrawImage);
							Matrix matrixBitmap = new Matrix(matrix);

							// A drag in progress moves only the image; overlays stay until the
							// camera sends the new area.
							if(mnZoomDrag != PREVIEW_ZOOM_DRAG_NO) {
								matrixBitmap.postTranslate(mdZoomDragX,mdZoomDragY);
							}
							canvas.drawBitmap(mBitmap, matrixBitmap, null);

							// フォーカス枠情報の描画
							Path[] aPath = new Path[PATH_MAX];
							// One path per color index, filled below and drawn together later.
							int i = 0;
							for (i = 0 ; i < PATH_MAX ; ++i) {
								aPath[i] = new Path();
							}
							if (mnZoom == 1 && mrcZoomRect != null) {
								// 枠サイズ変換
								RectF rectF = new RectF(mrcZoomRect);
								// Camera coordinates scale to bitmap pixels: x times bitmap width
								// over coordinate width, so x 3000 of 6000 on a 960 px bitmap is
								// 480.
								rectF.left = rcSrcBitmap.left+(rectF.left *rcSrcBitmap.width()/mrcCoordinate.width());
								rectF.top  = rcSrcBitmap.top+(rectF.top*rcSrcBitmap.height()/mrcCoordinate.height());
								rectF.right = rcSrcBitmap.left+(rectF.right*rcSrcBitmap.width()/mrcCoordinate.width());
								rectF.bottom = rcSrcBitmap.top+(rectF.bottom*rcSrcBitmap.height()/mrcCoordinate.height());

								// The zoom frame is not drawn in EVF AF mode 2.
								if (nEvfAfModeProperty != 2) {
									// 白
									aPath[PATH_WHITE].addRect(rectF, Path.Direction.CW);
									//影つき
									rectF.offset(1.0f, 1.0f);
									aPath[PATH_SHADOW_GRAY].addRect(rectF, Path.Direction.CW);
								}
							}
							// 測距結果のフォーカス枠表示
							boolean fDisableDraw = (nEvfAfModeProperty == 0 && (mnZoom != 1 || nAfModeProperty == 3));
							// Focus points are skipped when EVF AF mode is 0 and the view is
							// zoomed or AF mode is 3.
							if (mFocusInfoData != null && !fDisableDraw) {
								EOSData.EOSFocusInfoData.EOSFocusPointData data;
								for (i = 0 ; i < mFocusInfoData.getFocusPoint().size() ; ++i) {
									data = mFocusInfoData.getFocusPoint().get(i);
									//有効のみ
									if(data.mValid == 0x01) {
										// The low nibble picks the color: 1 green, 2 orange, 3
										// gray, 4 blue; otherwise unselected points are dark gray
										// with a black shadow.
										int nLineCol   = PATH_WHITE;
										int nShadowCol = PATH_SHADOW_GRAY;
										if ((data.mJustFocus & 0xf) == 1) {
											nLineCol   = PATH_GREEN;
										} else if ((data.mJustFocus & 0xf) == 2) {
											nLineCol   = PATH_ORANGE;
										} else if ((data.mJustFocus & 0xf) == 3) {
											nLineCol   = PATH_GRAY;
										} else if ((data.mJustFocus & 0xf) == 4) {
											nLineCol   = PATH_BLUE;
										} else if (data.mSelected != 1) {
											nLineCol   = PATH_DARK_GRAY;
											nShadowCol = PATH_SHADOW_BLACK;
										}
										Path pathLine   = aPath[nLineCol];
										Path pathShdw   = aPath[nShadowCol];

										// フォーカス枠描画
										RectF rectF = new RectF(data.mRect);
										if ((mnZoom == 5 || mnZoom == 10) && mrcClipRect != null) {
											// 拡大時はクリップ領域基準の座標へ変換
											int nClipMag = 1;
											// Zoomed points are moved to clip-relative coordinates
											// and multiplied by the magnification.
											if (mnZoom == 5) {
												nClipMag = 5;
											} else if (mnZoom == 10) {
												nClipMag = 5;
											}
											rectF.offset(-mrcClipRect.left, -mrcClipRect.top);
											rectF.left   *= nClipMag;
											rectF.top    *= nClipMag;
											rectF.right  *= nClipMag;
											rectF.bottom *= nClipMag;
										}
										rectF.left   = rcSrcBitmap.left+(rectF.left  *rcSrcBitmap.width() /mrcCoordinate.width());
										rectF.top    = rcSrcBitmap.top +(rectF.top   *rcSrcBitmap.height()/mrcCoordinate.height());
										rectF.right  = rcSrcBitmap.left+(rectF.right *rcSrcBitmap.width() /mrcCoordinate.width());
										rectF.bottom = rcSrcBitmap.top +(rectF.bottom*rcSrcBitmap.height()/mrcCoordinate.height());

										// The high nibble picks the shape: 32 corner brackets, 48
										// a tracking frame drawn at once, anything else a plain
										// rectangle.
										if ((data.mJustFocus & 0xf0) == 32) {
											drawFaceFocusRect(pathLine, rectF);
											rectF.offset(1.0f,1.0f);
											drawFaceFocusRect(pathShdw, rectF);
										} else if ((data.mJustFocus & 0xf0) == 48) {
											drawTrackingFocusRect(canvas,rectF, paint, matrix, nLineCol, nShadowCol);
										} else {
											pathLine.addRect(rectF, Path.Direction.CW);
											rectF.offset(1.0f,1.0f);
											pathShdw.addRect(rectF, Path.Direction.CW);
										}
									}
								}
							}

							//追加フォーカス情報の描画
							Path focusPath = new Path();
							// Paths are drawn in index order, so the two shadow colors go under
							// the line colors.
							for (i = 0 ; i < PATH_MAX ; ++i) {
								if(aPath[i].isEmpty() == false) {
									focusPath.reset();
									focusPath.addPath(aPath[i],matrix);
									setFoucsPathColor(paint,i);
									paint.setStyle(Paint.Style.STROKE);
									paint.setStrokeWidth(2.0f);
									canvas.drawPath(focusPath, paint);
								}
							}

							// アスペクト枠グレー表示
							float dw = rcSrcBitmap.width();
							float dh = rcSrcBitmap.height();
							// Aspect 1 gives a square, 2 gives 4:3, 7 gives 16:9, others change
							// nothing; on a 960x640 frame, 7 leaves 50 px black bands above and
							// below, and 2 leaves 53.3 px at each side.
							if (mnZoom == 1) {
								if (nAspectModeProperty != 0) {
									switch (nAspectModeProperty) {
										case 1:
											dw = dh;
											break;
										case 2:
											dw = (dh * 4) / 3;
											break;
										case 7:
											dh = (dw * 9) / 16;
											break;
										default:
											break;
									}
									RectF rc0 = new RectF(0,0,dw,dh);
									// The aspect frame is centered in the bitmap.
									rc0.offset((rcSrcBitmap.width()-dw)/2.0f,(rcSrcBitmap.height()-dh)/2.0f);
									RectF rc1 = new RectF(rcSrcBitmap);
									RectF rc2 = new RectF(rcSrcBitmap);
									//左右画面外
									if (dw < rcSrcBitmap.width()) {
										// The bands grow 1 px outward so no edge pixels show at
										// the boundary.
										rc0.inset(-1.0f,0.0f);

										rc1.left -= 1.0f;
										rc1.right = rc0.left;
										rc2.left = rc0.right;
										rc2.right += 1.0f;
									}
									//上下画面外
									if (dh < rcSrcBitmap.height()) {
										rc0.inset(0.0f,-1.0f);

										rc1.top -= 1.0f;
										rc1.bottom = rc0.top;
										rc2.top = rc0.bottom;
										rc2.bottom += 1.0f;
									}

									Path aspectPath = new Path();
									// 枠外を黒く
									Path pathBase = new Path();
									pathBase.addRect(rc1,Path.Direction.CW);
									pathBase.addRect(rc2,Path.Direction.CW);
									aspectPath.addPath(pathBase,matrix);
									paint.setStyle(Paint.Style.FILL);
									paint.setColor(Color.BLACK);
									// Filled black bands over the cropped areas, then a dark gray
									// outline.
									canvas.drawPath(aspectPath,paint);

									//枠線
									aspectPath.reset();
									pathBase.reset();
									if (dw < rcSrcBitmap.width()) {
										rc0.inset(-0.0f,0.0f);
										pathBase.moveTo(rc0.left,rc0.top);
										pathBase.lineTo(rc0.left,rc0.bottom);

										pathBase.moveTo(rc0.right,rc0.top);
										pathBase.lineTo(rc0.right,rc0.bottom);
									}
									if (dh < rcSrcBitmap.height()) {
										rc0.inset(0.0f,-0.0f);
										pathBase.moveTo(rc0.left,rc0.top);
										pathBase.lineTo(rc0.right,rc0.top);

										pathBase.moveTo(rc0.left,rc0.bottom);
										pathBase.lineTo(rc0.right,rc0.bottom);
									}
									aspectPath.addPath(pathBase,matrix);
									paint.setColor(Color.rgb(0x40, 0x40, 0x40));
									paint.setStyle(Paint.Style.STROKE);
									paint.setStrokeWidth(2);
									canvas.drawPath(aspectPath,paint);
								}
							}
						} catch(OutOfMemoryError e) {
							// An out-of-memory error skips the rest of this frame; the canvas is
							// still posted.
							System.gc();
							e.printStackTrace();
						}
					}
				}
			} finally {
				// The canvas is always posted back once locked.
				if(canvas != null && mSurfaceHolder != null)
					mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
		PointF eventToImagePoint(MotionEvent event) {
			// Returns (-1, -1) with no frame or a touch outside the drawn image; callers test for
			// that.
			PointF retPoint = new PointF(-1.0f, -1.0f);
			if (mBitmap != null) {
				// Position normalized to 0..1 within the drawn image.
				float xx = (event.getX() - mrcDrawImage.left) / mrcDrawImage.width();
				float yy = (event.getY() - mrcDrawImage.top) / mrcDrawImage.height();
				if (0.0 <= xx && xx < 1.0 && 0.0 <= yy && yy < 1.0) {
					// Undoes the preview rotation: at 90 degrees (0.2, 0.3) becomes (0.3, 0.8), at
					// 270 it becomes (0.7, 0.2).
					if (mLivePreviewAngle == 90) {
						float tt = xx;
						xx = yy;
						yy = tt;
						yy = 1.0f - yy;
					} else if (mLivePreviewAngle == 180) {
						xx = 1.0f - xx;
						yy = 1.0f - yy;
					} else if (mLivePreviewAngle == 270) {
						float tt = xx;
						xx = yy;
						yy = tt;
						xx = 1.0f - xx;
					}

					// A zoomed view scales to the clip size, with twice the zoom rectangle at zoom
					// 10; unzoomed uses the full coordinate system, so the middle of 6000x4000 is
					// (3000, 2000).
					if (mrcZoomRect != null && mrcClipRect != null) {
						float clipWidth = mrcClipRect.width();
						float clipHeight = mrcClipRect.height();
						if (mnZoom == 10) {
							clipWidth = mrcZoomRect.width() * 2;
							clipHeight = mrcZoomRect.height() * 2;
						}
						xx *= clipWidth;
						yy *= clipHeight;
					} else {
						xx *= mrcCoordinate.width();
						yy *= mrcCoordinate.height();
					}

					EOSProperty property = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
					int nEvfAfMode = 0;
					if (property != null && property.getData() != null) {
						nEvfAfMode = (int) property.getData();
					}
					// Except in EVF AF modes 2 and 3, the point is moved back by half the zoom
					// rectangle.
					if (nEvfAfMode != 2 && nEvfAfMode != 3 && mrcZoomRect != null) {
						xx -= (mrcZoomRect.width() / 2);
						yy -= (mrcZoomRect.height() / 2);
					}

					// Adds the clip origin to get back to full-frame coordinates.
					if (mrcClipRect != null) {
						xx += mrcClipRect.left;
						yy += mrcClipRect.top;
					}

					// Clamped into the coordinate system.
					xx = Math.max(0,Math.min(mrcCoordinate.width()-1 ,xx));
					yy = Math.max(0,Math.min(mrcCoordinate.height()-1,yy));
					retPoint.set(xx, yy);
				}
			}
			return retPoint;
		}

		void checkClickEvent(final MotionEvent event) {
			// Taps are ignored until a frame has been drawn.
			if (mBitmap == null) return;
			// タッチ位置判定、マルチタップ対応、イベント区別
			final PointF eventPoint = eventToImagePoint(event);

			int nAction = (event.getAction() & MotionEvent.ACTION_MASK);

			// A second down within 36 dp and 300 ms of the first up makes a double tap; a down in
			// any other state starts over.
			if (nAction == MotionEvent.ACTION_DOWN) {
				if (mnMotionEventCount == 0) {
					aEventRrcord[0] = new EventRrcord(event.getX(), event.getY(), event.getEventTime());
					mnMotionEventCount = 1;
				} else if (mnMotionEventCount == 2) {
					// ダブルタップの2回目(タップを検出)
					aEventRrcord[2] = new EventRrcord(event.getX(), event.getY(), event.getEventTime());
					if (aEventRrcord[2].isNear(aEventRrcord[1], MyUtilLib.scrDPI(36), 300)) {
						mnMotionEventCount = 3;
					} else {
						mnMotionEventCount = 0;
					}
				} else {
					mnMotionEventCount = 0;
				}

			} else if (nAction == MotionEvent.ACTION_UP) {
				// Unzoomed: an up within 8 dp and 300 ms of the down is a tap.
				if (mnZoom == 1) {
					if (mnMotionEventCount == 1) {
						// ダブルタップの1回目(タップを取得)
						aEventRrcord[1] = new EventRrcord(event.getX(), event.getY(), event.getEventTime());
						if (aEventRrcord[1].isNear(aEventRrcord[0], MyUtilLib.scrDPI(8), 300)) {
							mnMotionEventCount = 2;
						} else {
							mnMotionEventCount = 0;
						}
					}
				} else {
					// ズーム表示中
					aEventRrcord[1] = new EventRrcord(event.getX(), event.getY(), event.getEventTime());
					// Zoomed: a short tap is a tap; a locked drag is turned into a new zoom
					// position.
					if (aEventRrcord[1].isNear(aEventRrcord[0], MyUtilLib.scrDPI(8), 300)) {
						mnMotionEventCount = 2;
					} else if ((mnZoomDrag!=PREVIEW_ZOOM_DRAG_NO) && mnMotionEventCount==1) {
						// ズームのエリア移動のタッチ
						eventPoint.set(0, 0);
						// The point is reset to 0, 0 and replaced only when the zoom rectangle and
						// coordinate system are known.
						mnMotionEventCount = 0;
						if (mrcZoomRect != null && mrcCoordinate != null) {
							float moveX, moveY, dx, dy;
							// The screen drag is turned into the camera's axes for the current
							// preview rotation.
							switch(mLivePreviewAngle) {
								case 0:
									moveX = mdZoomDragX;
									moveY = mdZoomDragY;
									break;
								case 90:
									moveX =  mdZoomDragY;
									moveY = -mdZoomDragX;
									break;
								case 180:
									moveX = -mdZoomDragX;
									moveY = -mdZoomDragY;
									break;
								case 270:
									moveX = -mdZoomDragY;
									moveY =  mdZoomDragX;
									break;
								default:
									moveX = 0;
									moveY = 0;
									break;
							}
							// Uses the clip size, or twice the zoom rectangle at zoom 10, swapped
							// for 90 and 270 degrees.
							float ww = mrcClipRect.width();
							float hh = mrcClipRect.height();
							if (mnZoom == 10) {
								ww = mrcZoomRect.width() * 2;
								hh = mrcZoomRect.height() * 2;
							}
							if (mLivePreviewAngle==90 || mLivePreviewAngle==270) {
								float temp = ww;
								ww = hh;
								hh = temp;
							}
							// Screen pixels are converted to camera units: with a 1200-unit clip
							// drawn 1080 px wide, a 108 px drag is 120 units.
							dx = moveX * ww / mrcDrawImage.width();
							dy = moveY * hh / mrcDrawImage.height();

							// Dragging the image right moves the area left, so the drag is
							// subtracted from the zoom rectangle's origin.
							dx = mrcZoomRect.left - dx;
							dy = mrcZoomRect.top - dy;
							dx = Math.max(0, Math.min(mrcCoordinate.width()-1, dx));
							dy = Math.max(0, Math.min(mrcCoordinate.height()-1, dy));
							eventPoint.set(dx, dy);
							mnMotionEventCount = MOVE_TO_ZOOM_AREA;
						}
					} else {
						mnMotionEventCount = 0;
					}
				}

			} else if (nAction == MotionEvent.ACTION_POINTER_DOWN) {
				// A second finger cancels any tap in progress.
				mnMotionEventCount = 0;

			} else if (nAction == MotionEvent.ACTION_MOVE) {
				// A single-finger drag on a zoomed view previews the move by offsetting the drawn
				// image.
				if (mnZoom != 1 && mnMode == MODE_SINGLE) {
					if (mrcZoomRect != null && mrcCoordinate != null) {
						// ズームエリアのドラッグ移動
						aEventRrcord[1] = new EventRrcord(event.getX(), event.getY(), event.getEventTime());
						float ddx = aEventRrcord[1].getX() - aEventRrcord[0].getX();
						float ddy = aEventRrcord[1].getY() - aEventRrcord[0].getY();
						if (mnZoomDrag == PREVIEW_ZOOM_DRAG_NO) {
							if (Math.abs(ddx)>MyUtilLib.scrDPI(4) || Math.abs(ddy)>MyUtilLib.scrDPI(4)) {
								// Past 4 dp the larger axis wins and only that axis is followed
								// afterwards.
								mnZoomDrag = (Math.abs(ddx)>Math.abs(ddy) ? PREVIEW_ZOOM_DRAG_HORZ : PREVIEW_ZOOM_DRAG_VERT);
							}
						}
						if (mnZoomDrag != PREVIEW_ZOOM_DRAG_NO) {
							fChanged = true;
							ddx = (mnZoomDrag==PREVIEW_ZOOM_DRAG_YES || mnZoomDrag==PREVIEW_ZOOM_DRAG_HORZ ? ddx : 0);
							mdZoomDragX = ddx;
							ddy = (mnZoomDrag==PREVIEW_ZOOM_DRAG_YES || mnZoomDrag==PREVIEW_ZOOM_DRAG_VERT ? ddy : 0);
							mdZoomDragY = ddy;
						}
					}
				}
			}
			// Any action other than a move ends the drag; the up branch above runs before this
			// reset.
			if (nAction != MotionEvent.ACTION_MOVE) {
				mnZoomDrag = PREVIEW_ZOOM_DRAG_NO;
			}

			// A single tap waits 300 ms; if no second down changed the state, mode 1 is reported.
			if (mnMotionEventCount==2) {
				// タップ取得後、ダブルタップ待ち
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (mnMotionEventCount==2) {
							// ダブルタップでなかった
							if ((eventPoint.x!=-1) && (eventPoint.y!=-1)) {
								mListener.notify_TouchEvent(1, eventPoint);
							}
							mnMotionEventCount = 0;
						} else {
							mnMotionEventCount = 0;
						}
					}
				}, 300);
			} else if (mnMotionEventCount==3) {
				// ダブルタップを取得
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if ((eventPoint.x!=-1) && (eventPoint.y!=-1)) {
							mListener.notify_TouchEvent(2, eventPoint);
						}
					}
				}, 10);
				// A double tap is reported after 10 ms and the state resets now.
				mnMotionEventCount = 0;
			} else if (mnMotionEventCount==4) {
				mnMotionEventCount = 0;
			} else if (mnMotionEventCount==5) {
				mnMotionEventCount = 0;
			} else if (mnMotionEventCount==MOVE_TO_ZOOM_AREA) {
				// ズーム有効時にタッチ
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if ((eventPoint.x!=-1) && (eventPoint.y!=-1)) {
							mListener.notify_TouchEvent(3, eventPoint);
						}
					}
				}, 10);
				mnMotionEventCount = 0;
			}
		}

		/**
		 * Every touch first goes to checkClickEvent for taps and drags, then to rotation handling.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			float times;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				checkClickEvent(event);
				// One finger starts a single-finger gesture and clears any unfinished rotation.
				mnMode = MODE_SINGLE;
				startX = event.getX();
				startY = event.getY();
				startTime=event.getEventTime();
				speedX = 0;
				speedY = 0;
				mDrawAngleAdd = 0;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				checkClickEvent(event);
				mnMode = MODE_DOUBLE;
				// Second-finger index from the action bits; the reference vector runs from the
				// first finger's start to it.
				second = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				baseVector.set(startX, startY, event.getX(second), event.getY(second));
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				checkClickEvent(event);
				mnMode = MODE_NONE;
				// When the first finger lifts, the second becomes the first, and the reference
				// point moves to the finger that stays.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
					int nIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					if (nIndex == first) {
						first = second;
						second = -1;
					}
					startX = event.getX(nIndex == 1 ? 0 : 1);
					startY = event.getY(nIndex == 1 ? 0 : 1);
				}
				// A rotation of more than 3 degrees snaps the preview by 90 in that direction; 270
				// plus 90 wraps to 0.
				if (mBitmap != null) {
					mLivePreviewAngle +=
							mDrawAngleAdd < -3d ? -90 : mDrawAngleAdd > 3d ? 90 :
									0;
					mLivePreviewAngle = (mLivePreviewAngle + 360) % 360;
				}
				mDrawAngleAdd = 0;
				fChanged = true;

				break;

			case MotionEvent.ACTION_MOVE:
				checkClickEvent(event);
				// Single finger updates the start point and speed; two fingers measure the angle
				// against the reference vector and redraw.
				if (mnMode == MODE_SINGLE) {
					float dx = event.getX() - startX;
					float dy = event.getY() - startY;
					times=event.getEventTime() - startTime;
					speedX = dx / times;
					speedY = dy / times;
					startTime = event.getEventTime();
					startX = event.getX();
					startY = event.getY();
				} else if (mnMode == MODE_DOUBLE) {
					MyMathVector nowVector = new MyMathVector(startX, startY,
							event.getX(second), event.getY(second));
					mDrawAngleAdd = nowVector.getAngle(baseVector);
					fChanged = true;
				}
				break;
			}
			return true;
		}

		private static final int MOVE_TO_ZOOM_AREA = 6;

		int getZoom() { return mnZoom; }
	}//LivePreviewSurface

	class PropertyControl {
		Integer		mnPropertyID;		// 制御するプロパティのID
		Integer 	mnPropertyType;		// プロパティの区分 0:固定値 1:変更可能
		Integer		mnPropertyValue;	// プロパティの値
		EOSProperty	mProperty;			// プロパティ情報
		Integer		mnViewType;			// 表示方法 1:テキスト表示 2:画像表示
		Integer		mnViewCtrl;			// 表示先のコントローラ
		Integer		mnViewIcon;
		Integer		mnSelectCtrl;		// 変更ボタンのコントローラ
		Integer		mnSelectButton;		// 変更ボタン
		EOSDispInfo mDispInfo;			// 表示情報
		Boolean		mfBlink;			// 点滅状態
		Boolean		mfEnableCamera;

		/**
		 * Each control starts with no view and no selector; 0 means none and displayControl checks
		 * for it.
		 */
		PropertyControl(int inPropertyID, int inPropertyType) {
			mnPropertyID   = inPropertyID;
			mnPropertyType = inPropertyType;
			mfBlink        = false;

			setView(0, 0, 0);
			setSelecter(0, 0);
		}

		void setView(int inViewType, int inViewCtrl, int inViewIcon) {
			mnViewType = inViewType;
			mnViewCtrl = inViewCtrl;
			mnViewIcon = inViewIcon;
		}

		void setSelecter(int inSelectCtrl, int inSelectButton) {
			mnSelectCtrl   = inSelectCtrl;
			mnSelectButton = inSelectButton;
		}

		void update() {
			EOSCamera camera = EOSCore.getInstance().getConnectedCamera();

			// カメラが未接続の場合は値をクリアする
			mfEnableCamera = (camera!=null && camera.isConnected());
			// Without a connected camera the values are cleared and displayControl hides the
			// control.
			if (mfEnableCamera) {
				switch (mnPropertyID) {
					case 256:
						mProperty = camera.getImageQuality();
						break;
					case PropertyTable.PROP_AE_MODE:
						mProperty = camera.getAEMode();
						break;
					case PropertyTable.PROP_TV:
						mProperty = camera.getTv();
						mDispInfo = camera.getTvDisp();
						break;
					case PropertyTable.PROP_AV:
						mProperty = camera.getAv();
						mDispInfo = camera.getAvDisp();
						break;
					case PropertyTable.PROP_ISO:
						mProperty = camera.getISO();
						mDispInfo = camera.getISODisp();
						break;
					case PropertyTable.PROP_METERING_MODE:
						mProperty = camera.getMeteringMode();
						break;
					case PropertyTable.PROP_EXP_COMP:
						mProperty = camera.getExpComp();
						break;
					case 1034:
						mnPropertyValue = camera.getAvailableShots();
						break;
					case PropertyTable.PROP_WB:
						mProperty = camera.getWB();
						break;
					case PropertyTable.PROP_AF_MODE:
						// AF mode data must be present here, since it is unboxed directly.
						mProperty = camera.getAFMode();
						// With live view on and AF mode not 3, the EVF AF property is shown
						// instead.
						int afMode = ((Integer)mProperty.getData());
						// Liveview が有効で AF モードが 3 以外なら EVF-AF モードを使う
						if (camera.getLiveViewState().getIsLiveView() &&
							afMode != 3) {
							mProperty = camera.getEvfAfMode();
						} else {
							mProperty = camera.getAFMode();
						}
						break;
					case PropertyTable.PROP_BATTERY:
						mnPropertyValue = camera.getBatteryLevel();
						break;
					case PropertyTable.PROP_DRIVE_MODE:
						mProperty = camera.getDriveMode();
						break;
					case PropertyTable.PROP_TEMP_STATUS:
						mnPropertyValue = camera.getTempStatus();
						break;
					// Unknown IDs clear the values.
					default:
						mnPropertyValue = -1;
						mProperty = null;
						mDispInfo = null;
						break;
				}
			} else {
				mnPropertyValue = -1;
				mProperty = null;
				mDispInfo = null;
			}
		}

		/**
		 * Shows, hides and fills the control's views from the values update read.
		 */
		void displayControl() {
			Boolean fExist     = false;
			Boolean fExistList = false;

			// Type 0 needs only a connection; type 1 needs the property, and exposure compensation
			// also needs a non-empty value list.
			if (mnPropertyType == 0) {
				fExist = mfEnableCamera;
			} else if (mnPropertyType == 1) {
				fExist = (mProperty==null ? false : mfEnableCamera);
				if (fExist) {
					fExistList = (mProperty.getAvailList() != null &&
								   mProperty.getAvailList().size()>0);
				}
				if (mnPropertyID == PropertyTable.PROP_EXP_COMP &&
					!fExistList) {
					fExist = false;
				}
			}

			// INVISIBLE keeps the space of the value views; the selector frame is GONE.
			if (!fExist) {
				if (mnViewIcon != 0) {
					findViewById(mnViewIcon).setVisibility(View.INVISIBLE);
				}
				findViewById(mnViewCtrl).setVisibility(View.INVISIBLE);
				if (mnSelectCtrl != 0) {
					findViewById(mnSelectCtrl).setVisibility(View.GONE);
				}
			} else {
				if (mnViewIcon != 0) {
					findViewById(mnViewIcon).setVisibility(View.VISIBLE);
				}
				findViewById(mnViewCtrl).setVisibility(View.VISIBLE);
				if (mnSelectCtrl != 0) {
					// The selector shows only when the property has choices.
					findViewById(mnSelectCtrl).setVisibility(fExistList?View.VISIBLE:View.GONE);
				}

				int nValue;
				int nDispPropertyID;

				// The display info value, when present, overrides the raw value.
				if (mnPropertyType == 0) {
					nValue = mnPropertyValue;
				} else {
					nValue = (Integer)mProperty.getData();
				}
				if (mDispInfo != null) {
					nValue = mDispInfo.getValue();
				}

				// The property's own ID picks the strings and images, which matters when the AF
				// control shows the EVF AF property.
				if (mProperty != null) {
					nDispPropertyID = mProperty.getPropertyID();
				} else {
					nDispPropertyID = mnPropertyID;
				}

				if (mnViewType == PROPERTY_VIEW_TEXT) {
					mfBlink = false;
					if (mDispInfo != null) {
						// Kind 0 makes the text transparent and empty; kind 2 makes it blink.
						if (mDispInfo.getKind() == 0) {
							((TextView)findViewById(mnViewCtrl)).setTextColor(Color.argb(0, 0, 0, 0));
						} else {
							((TextView)findViewById(mnViewCtrl)).setTextColor(Color.rgb(255, 255, 255));
						}
						if (mDispInfo.getKind() == 2) {
							mfBlink = true;
						}
					}
					String	string;
					if (mnPropertyID == 1034) {
						// 245 shots show as "[ 245 ]".
						string = String.format("[ %d ]", nValue);
						((TextView)findViewById(mnViewCtrl)).setText(string);
					} else {
						String stringS, stringL;
						if (mDispInfo != null && mDispInfo.getKind() == 0) {
							stringS = "";
						} else {
							stringS = PropertyTable.getPropertyValueString(nDispPropertyID, nValue);
						}
						if (mDispInfo != null && mDispInfo.getKind() == 0) {
							stringL = "";
						} else {
							stringL = PropertyTable.getPropertyValueStringLong(nDispPropertyID, nValue);
						}
						((TextView)findViewById(mnViewCtrl)).setText(stringL);
						// The selector button shows the short string, the value view the long one.
						if (mnSelectButton != 0) {
							((Button)findViewById(mnSelectButton)).setText(stringS);
						}
					}
					updateBlinkStatus();
				} else if (mnViewType == PROPERTY_VIEW_IMAGE) {
					// Image-quality uses its own helper; other image controls use a resource ID
					// from PropertyTable.
					if (mnPropertyID == 256) {
						PropertyTable.assignImageQualityBitmap(findViewById(mnViewCtrl), nValue);
					} else {
						int resID = PropertyTable.getPropertyValueImage(nDispPropertyID, nValue);
						((ImageView)findViewById(mnViewCtrl)).setImageResource(resID);
					}
				}
			}
		}

		void updateBlinkStatus() {
			int nVisibility;
			// Not blinking: an invisible value is made visible again.
			if (!mfBlink) {
				if (((TextView)findViewById(mnViewCtrl)).getVisibility()==View.INVISIBLE) {
					((TextView)findViewById(mnViewCtrl)).setVisibility(View.VISIBLE);
				}
			} else {
				// Toggles every 250 ms from the clock and reposts itself about every 31 ms
				// (1000/32) while blinking; a GONE view is left alone.
				nVisibility = ((System.currentTimeMillis() / 250) % 2) == 0 ?
						View.INVISIBLE : View.VISIBLE;
				if (((TextView)findViewById(mnViewCtrl)).getVisibility()!=View.GONE &&
					((TextView)findViewById(mnViewCtrl)).getVisibility()!=nVisibility)
				{
					((TextView)findViewById(mnViewCtrl)).setVisibility(nVisibility);
				}
				mHandler.postDelayed(new Runnable() {
					public void run() {
						updateBlinkStatus();
					}
				}, 1000 / 32);
			}
		}

	}

	public class ThumbnailGalleryAdapter
			extends BaseAdapter {

		/**
		 * Counts and items come straight from mEOSItemList.
		 */
		public int getCount() {
			return mEOSItemList.size();
		}

		public Object getItem(int position) {
			return mEOSItemList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled view is reused, but a new 48 dp bitmap is drawn for each call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// ImageViewインスタンスを生成
			ImageView imageView;

			// New cells are 48 dp square with a dark translucent background and centered images.
			if (convertView == null) {
				imageView = new ImageView(CaptureActivity.this);
				// 画像の大きさを設定
				imageView.setLayoutParams(new Gallery.LayoutParams(
						MyUtilLib.scrDPI(48),
						MyUtilLib.scrDPI(48)));
				// 表示するImageViewのスケールタイプを設定
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setBackgroundColor(Color.argb(208, 0, 0, 0));
			} else {
				imageView = (ImageView) convertView;
			}
			// 表示する画像を設定
			if (position >= 0 && position < mEOSItemList.size()) {
				// Same cache-or-download rule as updateThumbButton.
				EOSItem eosItem = mEOSItemList.get(position);
				AdditionalItemParameter param =
						((TheApp) getApplication()).getItemParam(eosItem);
				Bitmap bmpThumb = param.getThumb();
				// Thumbnails are cached in the app's item parameters. An item with no path is
				// queued for download unless its support value is NG.
				if (bmpThumb == null) {
					if (eosItem.getThumbnailPath() == null) {
						if (eosItem.getItemSupport()!=EOSItem.EOS_ITEM_SUPPORT_NG) {
							addDownloadThumbnailList(eosItem);
						}
					} else {
						bmpThumb = getItemThumbnail(eosItem, null);
						param.setThumb(bmpThumb);
					}
				}
				Bitmap	bmpBack = Bitmap.createBitmap(MyUtilLib.scrDPI(48),
													  MyUtilLib.scrDPI(48),
													  Bitmap.Config.ARGB_8888);
				if (bmpBack != null) {
					Canvas	canvas = new Canvas(bmpBack);
					canvas.drawColor(Color.argb(0, 0, 0, 0));

					// The selected picture gets a 4 px orange frame.
					if (mnDispThumbnaile == DISP_SELECTED_PICTURE &&
						position == mnSelectItemIndex) {
						canvas.drawColor(Color.argb(0, 0, 0, 0));
						Paint paint = new Paint();
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(4);
						paint.setColor(Color.rgb(255, 150, 0));
						Rect	rcBack = new Rect(
								0, 0,
								MyUtilLib.scrDPI(48), MyUtilLib.scrDPI(48));
						canvas.drawRect(rcBack, paint);
					}
					if (bmpThumb != null) {
						Matrix	matrix = new Matrix();
						RectF rcBack = new RectF(
								0, 0,
								MyUtilLib.scrDPI(48), MyUtilLib.scrDPI(48));
						// The thumbnail is fitted inside a 2 px margin so the frame stays visible.
						rcBack.inset(2, 2);

						RectF rcBitmap = new RectF(
								0, 0,
								bmpThumb.getWidth(), bmpThumb.getHeight());
						matrix.setRectToRect(rcBitmap, rcBack,
											 Matrix.ScaleToFit.CENTER);
						canvas.drawBitmap(bmpThumb, matrix, null);
					}
					// The composed bitmap replaces the cell's image.
					imageView.setImageBitmap(bmpBack);
				}
			}
			return imageView;
		}
	}
}
