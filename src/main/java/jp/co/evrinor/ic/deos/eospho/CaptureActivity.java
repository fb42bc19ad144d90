package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends Activity implements 
		EOSEventListener, 
		PictureViewSlideView.PictureViewSlideViewI,
		CaptureReleaseButton.CaptureReleaseButtonI
{
	Context mContext;
	PictureViewSlideView mSlideView;
	CaptureReleaseButton mReleaseButton;
	ThumbnailGalleryAdapter mThumbnailGalleryAdapter;
	private Handler mHandler;
	private Thread mDownloadThumbnailThread;
	Boolean mfDownloadThumbnailThread;
	Bitmap mThumbButtonBitmapNormalOn;
	Bitmap mThumbButtonBitmapNormal;
	Bitmap mThumbButtonBitmapPush;
	Bitmap mThumbButtonBitmapPushOn;
	private View mfCmdIndicatorView;
	private View MFIndicatorMark;
	int mPreDistStatus;
	
	Integer mnDispInformation;
	Integer mnDispLivePreview;
	Integer mnDispProperty;
	Integer mnDispPropertyType;
	Integer mnDispThumbnaile;
	Integer mnMovieMode;
	Integer mnPreviewAreaSize;
	Integer mnPreviewRotateAngle;
	Integer mnReleaseMode;
	Integer mnRoateLock;
	
	final int PREVIEW_STANDERD = 0;
	final int PREVIEW_LARGE = 1;
	/**
	 * Values overlap between fields: mnDispThumbnaile uses OFF/ON/SELECTED_PICTURE, mnDispProperty
	 * uses OFF/SELECTOR/SLIDER/MF_SETTING, so 1 and 2 mean different things depending on which
	 * field holds them.
	 */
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
	final int RELEASE_BUTTON_SW1 = 1;
	final int RELEASE_BUTTON_SW2 = 2;
	final int RELEASE_BUTTON_REC = 3;
	
	AsyncReleaseTask mAsyncReleaseTask = null;
	AsyncDownloadRequestTask mAsyncDownloadRequestTask = null;
	AsyncDecodeImageTask mAsyncDecodeImageTask = null;
	List<EOSItem> mEOSItemList = new ArrayList<EOSItem>();
	/**
	 * -1 means no item is selected.
	 */
	int mnSelectItemIndex = -1;
	LivePreviewSurface mLivePreview = null;
	int mLivePreviewAngle = 0;
	boolean mCanUserSwitchLVOnOff = true;
	Object cancelObject = new Object();
	List<EOSItem> mDownloadThumbnailList = new ArrayList<EOSItem>();
	/**
	 * Volatile because it is read across threads.
	 */
	volatile boolean mIsDownloadFinished = false;
	// MFボタンIDと対応する吹き出しID
	private Map<Integer, Integer> relatedBalloon = new LinkedHashMap<Integer, Integer>();
	
	final int PROPERTY_VALUE_INTEGER = 0;
	final int PROPERTY_VALUE_CLASS = 1;
	final int PROPERTY_VIEW_NONE = 0;
	final int PROPERTY_VIEW_TEXT = 1;
	final int PROPERTY_VIEW_IMAGE = 2;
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
		
		mSlideView = new PictureViewSlideView(this, this, null, 0);
		mLivePreview = new LivePreviewSurface(this);
		mReleaseButton = new CaptureReleaseButton(this);
		mThumbnailGalleryAdapter = new ThumbnailGalleryAdapter();
		
	    // FLAG_HARDWARE_ACCELERATED exists only from API 11, so older devices skip it.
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
		// Runs before setContentView, while the old gallery is still found, to detach the shared
		// adapter from it; InitLayout attaches it to the new gallery.
		resetThumbGallery();
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.capture_layout_portlait);
			resizeLayoutForPortrait(false);
		} else {
			setContentView(R.layout.capture_layout_landscape);
		}
		// Alpha 0 makes the bottom information bar fully transparent.
		findViewById(R.id.capture_information_layout_bottom).setBackgroundColor(Color.argb(0, 128, 128, 128));
		((FrameLayout)findViewById(R.id.capture_release_sw_layout)).setBackgroundResource(0);
		((TextView)findViewById(R.id.capture_property_timer_text)).setText("");
		// 撮影画面(差し替えたレイアウト)にPictureViewSlideViewを接続する
		if (mSlideView.getParent() != null) {
			((FrameLayout)mSlideView.getParent()).removeView(mSlideView);
		}
		mSlideView.set_MaxPage(1);
		mSlideView.set_SelectImageIndex(0);
		((FrameLayout)findViewById(R.id.capture_pictureview_frame_layout)).addView(mSlideView, 0,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (mReleaseButton.getParent() != null) {
			((FrameLayout)mReleaseButton.getParent()).removeView(mReleaseButton);
		}
		((FrameLayout)findViewById(R.id.capture_release_sw_layout)).addView(mReleaseButton, 0,  new ViewGroup.LayoutParams(MyUtilLib.scrDPI(80), MyUtilLib.scrDPI(122)));
		updateReleaseSw();
		InitLayout();
		displayOptionLayout();
		// Rotation lock is applied after the views are wired, since the lock button handler and
		// this load both depend on mnRoateLock.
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
		Gallery gallery = (Gallery)findViewById(R.id.capture_thumbnail_gallery);
		// On the first load no layout is set yet, so there is no gallery to reset.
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
		int evf_mode = 0;
		Configuration config = getResources().getConfiguration();
		if (EOSCore.getInstance().getConnectedCamera() != null &&
			EOSCore.getInstance().getConnectedCamera().isConnected() == true) {
				EOSProperty eosProperty = EOSCore.getInstance().getConnectedCamera().getEvfMode();		//画面モード取得
				if (eosProperty != null) {
					// 取得値はevf_modeに反映されない
					((Integer) eosProperty.getData()).intValue();
				}
		}
		if (mReleaseButton != null)
		{
			int nDirect = 0;
			int nButton = 0;
			int nMovie = 0;
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// nDirect is 0 for the standard portrait preview, 1 for the large portrait preview
				// and 2 for landscape; setMode below picks the button graphics from it.
				nDirect = (mnPreviewAreaSize == PREVIEW_STANDERD ? 0 : 1);		//方向
				nButton = (mnReleaseMode == RELEASE_SINGLE ? 0 : 1);			//モード
			} else {
				nDirect = 2;							//方向 LANDSCAPE
				nButton = (mnReleaseMode == RELEASE_SINGLE ? 0 : 1);			//モード
			}
			if (evf_mode == 2) {
				nButton = 2;
				nMovie = (mnMovieMode == MOVIE_SW_OFF ? 0 : (mnMovieMode == MOVIE_SW_ON ? 1 : 0));
			}
			mReleaseButton.setMode(nDirect, nButton, nMovie);
			// setMode may change the button's back size, so the layout params are read again
			// afterwards and set to match, replacing the initial size given in loadLayout.
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)mReleaseButton.getLayoutParams();
			if (param != null) {
				param.width = mReleaseButton.getBackWidth();
				param.height = mReleaseButton.getBackHeight();
				mReleaseButton.setLayoutParams(param);
			}
			param = (FrameLayout.LayoutParams)findViewById(R.id.capture_release_sw_layout).getLayoutParams();
			param.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			param.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			param.rightMargin = 0;
			// Only a portrait large-preview area with the double release button gets a right
			// margin, half the excess of width over height, e.g. back 200x120 gives (200-120)/2 =
			// 40 px; integer division drops an odd pixel.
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
				if (mnRoateLock != ROATE_LOCK_OFF) {
					mnRoateLock = ROATE_LOCK_OFF;
				} else {
					// If the orientation is neither portrait nor landscape, the lock stays off.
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
				switchLivePreview((mnDispLivePreview == DISP_OFF ? DISP_ON : DISP_OFF));
			}
        });
		// Standerd サイズボタンのイベントリスナ設定
		((ImageButton)findViewById(R.id.capture_areasize_button_up)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click counts only while its button layout is shown; the hidden size button
				// does nothing.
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
				// Cycles FULL -> MIDDLE -> OFF -> FULL; any other value also goes to FULL. These
				// Integer fields must be set before a click, because unboxing a null throws.
				mnDispInformation = (mnDispInformation != DISP_INFO_FULL ? (mnDispInformation != DISP_INFO_MIDDLE ? DISP_INFO_FULL : DISP_INFO_OFF) : DISP_INFO_MIDDLE);
				displayOptionLayout();
			}
		});
		// サムネイルボタンのイベントリスナ設定
		((ImageButton)findViewById(R.id.capture_thumbnail_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no items there is nothing to show, so the click is ignored. Opening
				// thumbnails closes the property panel; the two are kept exclusive.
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
				// Only returns from the single selected picture to the thumbnail strip; in any
				// other state the close button does nothing.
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
				Boolean fEnable = isEnablePropertyCtrlSelector();		//パラメータ選択ボタンが有効か？
				// Opening the property selector closes the thumbnail strip, the reverse of the
				// thumbnail button.
				if (fEnable) {
					mnDispThumbnaile = DISP_OFF;
					mnDispProperty = (mnDispProperty != DISP_OFF ? DISP_OFF : DISP_SELECTOR);
					mnDispPropertyType = PROPERTY_VIEW_NONE;
					displayOptionLayout();
				}
			}
		});
		((LinearLayout)findViewById(R.id.capture_property_select_layout)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch so it does not reach the views under the selector panel.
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
		
		mfCmdIndicatorView=findViewById(R.id.capture_mf_cmd_send);
		MFIndicatorMark=findViewById(R.id.mf_indicator_mark);
		// The MF command indicator and mark start hidden on every layout load.
		mfCmdIndicatorView.setVisibility(View.INVISIBLE);
		MFIndicatorMark.setVisibility(View.INVISIBLE);
		
		// All six balloons start hidden; relatedBalloon maps each MF button to its balloon.
		findViewById(R.id.capture_mf_near1_baloon).setVisibility(View.INVISIBLE);
		findViewById(R.id.capture_mf_near2_baloon).setVisibility(View.INVISIBLE);
		findViewById(R.id.capture_mf_near3_baloon).setVisibility(View.INVISIBLE);
		findViewById(R.id.capture_mf_far1_baloon).setVisibility(View.INVISIBLE);
		findViewById(R.id.capture_mf_far2_baloon).setVisibility(View.INVISIBLE);
		findViewById(R.id.capture_mf_far3_baloon).setVisibility(View.INVISIBLE);
		// Cleared before refilling because InitLayout runs on every layout load; the linked map
		// keeps the near1..far3 order.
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
		// Live preview fills its frame and goes beneath the frame's other children at index 0.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		((FrameLayout)findViewById(R.id.capture_livepreview_layout)).addView(mLivePreview, 0, param);
		Gallery gallery = (Gallery)findViewById(R.id.capture_thumbnail_gallery);
		gallery.setAdapter(mThumbnailGalleryAdapter);
		gallery.setSpacing(MyUtilLib.scrDPI(6));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping the already selected item does nothing; a new selection clears the slide
				// image and redraws the strip and the slide view.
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
		// GONE also frees the button's layout space, unlike INVISIBLE.
		findViewById(R.id.capture_livepreview_button).setVisibility(inCanSwitch ? View.VISIBLE : View.GONE);
	}
	
}
