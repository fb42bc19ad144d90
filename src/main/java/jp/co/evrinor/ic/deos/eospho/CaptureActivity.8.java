package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSDispInfo;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;
import java.util.List;

/**
 * Activity that shows camera property values and a thumbnail strip, and reacts to camera events,
 * slide-view callbacks and release-button callbacks.
 */
public class CaptureActivity	extends Activity	implements EOSEventListener,
													   PictureViewSlideView.PictureViewSlideViewI,
													   CaptureReleaseButton.CaptureReleaseButtonI
{

	/**
	 * Binds one camera property to its views. A view ID of 0 for the icon, selector or select
	 * button means that view is absent and is never looked up.
	 */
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

		/**
		 * If there is no connected camera, the values are cleared so displayControl hides the
		 * views.
		 */
		void update() {
			EOSCamera camera = EOSCore.getInstance().getConnectedCamera();

			// カメラが未接続の場合は値をクリアする
			mfEnableCamera = (camera!=null && camera.isConnected());
			if (mfEnableCamera) {
				switch (mnPropertyID) {
					case 256:
						mProperty = camera.getImageQuality();
						break;
					case 1024:
						mProperty = camera.getAEMode();
						break;
					case 1030:
						mProperty = camera.getTv();
						mDispInfo = camera.getTvDisp();
						break;
					case 1029:
						mProperty = camera.getAv();
						mDispInfo = camera.getAvDisp();
						break;
					case 1026:
						mProperty = camera.getISO();
						mDispInfo = camera.getISODisp();
						break;
					case 1027:
						mProperty = camera.getMeteringMode();
						break;
					case 1031:
						mProperty = camera.getExpComp();
						break;
					case 1034:
						mnPropertyValue = camera.getAvailableShots();
						break;
					case 262:
						mProperty = camera.getWB();
						break;
					case 1028:
						mProperty = camera.getAFMode();
						// The AF mode is read first because its value decides which property is
						// shown.
						int afMode = ((Integer)mProperty.getData());
						// Liveview が有効で AF モードが 3 以外なら EVF-AF モードを使う
						if (camera.getLiveViewState().getIsLiveView() &&
							afMode != 3) {
							mProperty = camera.getEvfAfMode();
						} else {
							mProperty = camera.getAFMode();
						}
						break;
					case 8:
						mnPropertyValue = camera.getBatteryLevel();
						break;
					case 1025:
						mProperty = camera.getDriveMode();
						break;
					case 16778261:
						mnPropertyValue = camera.getTempStatus();
						break;
					// Unknown IDs are cleared like the disconnected case.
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

		void displayControl() {
			Boolean mfExist     = false;
			Boolean mfExistList = false;

			// Type 0 values show whenever the camera is connected. Type 1 values need a property,
			// and their selector shows only when the available list is non-empty.
			if (mnPropertyType == 0) {
				mfExist = mfEnableCamera;
			} else if (mnPropertyType == 1) {
				mfExist = (mProperty==null ? false : mfEnableCamera);
				if (mfExist) {
					mfExistList = (mProperty.getAvailList() != null &&
								   mProperty.getAvailList().size()>0);
				}
				// Property 1031 is hidden entirely when it has no choices.
				if (mnPropertyID == 1031 &&
					!mfExistList) {
					mfExist = false;
				}
			}

			if (!mfExist) {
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
					findViewById(mnSelectCtrl).setVisibility(mfExistList?View.VISIBLE:View.GONE);
				}

				int nValue;
				int nDispPropertyID;

				if (mnPropertyType == 0) {
					nValue = mnPropertyValue;
				} else {
					nValue = (Integer)mProperty.getData();
				}
				// The display info value takes precedence over the raw value.
				if (mDispInfo != null) {
					nValue = mDispInfo.getValue();
				}

				// The ID comes from the property, because case 1028 may have substituted a
				// different property, and lookups must use that property's ID.
				if (mProperty != null) {
					nDispPropertyID = mProperty.getPropertyID();
				} else {
					nDispPropertyID = mnPropertyID;
				}

				if (mnViewType == 1) {
					mfBlink = false;
					if (mDispInfo != null) {
						// Kind 0 hides the text through a transparent colour and empty strings.
						// Kind 2 blinks.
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
						// Shown as, e.g., "[ 12 ]".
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
						if (mnSelectButton != 0) {
							((Button)findViewById(mnSelectButton)).setText(stringS);
						}
					}
					updateBlinkStatus();
				} else if (mnViewType == 2) {
					// This property draws through assignImageQualityBitmap instead of a single
					// resource ID.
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
			int i;
			if (!mfBlink) {
				if (((TextView)findViewById(mnViewCtrl)).getVisibility()==View.INVISIBLE) {
					((TextView)findViewById(mnViewCtrl)).setVisibility(View.VISIBLE);
				}
			} else {
				// The blink phase flips every 250 ms. For example, 1000 ms gives 4 (even), so the
				// view is INVISIBLE, and 1250 ms gives 5, so it is VISIBLE.
				i = ((System.currentTimeMillis() / 250) % 2) == 0 ?
						View.INVISIBLE : View.VISIBLE;
				// A GONE view is left alone so blinking never brings it back. Visibility is set
				// only when it differs from the current phase.
				if (((TextView)findViewById(mnViewCtrl)).getVisibility()!=View.GONE &&
					((TextView)findViewById(mnViewCtrl)).getVisibility()!=i)
				{
					((TextView)findViewById(mnViewCtrl)).setVisibility(i);
				}
				// Re-polls every 1000/32 = 31 ms (integer division), so each 250 ms flip shows
				// within about one frame. The loop stops re-posting once mfBlink is false.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						updateBlinkStatus();
					}
				}, 1000 / 32);
			}
		}

	}

	private Handler mHandler;

	int mLivePreviewAngle;

	List<EOSItem>	mEOSItemList;

	int mnSelectItemIndex;
	Integer		mnDispThumbnaile;

	/**
	 * Live preview surface that turns taps, double taps, drags and two-finger rotation into
	 * listener notifications and preview angle changes.
	 */
	class LivePreviewSurface extends SurfaceView
								implements SurfaceHolder.Callback, Runnable {
		private volatile Boolean fChanged = false;

		private	float mDrawAngleAdd = 0;

		Bitmap		mBitmap = null;
		RectF		mrcDrawImage = new RectF(); // 画像の表示時の座標
		PictureViewSlideView.PictureViewSlideViewI mListener = null;
		private	EventRrcord			aEventRrcord[] = new EventRrcord[3];
		private volatile int		mnMotionEventCount;
		int					mnMode;
		MyMathVector		baseVector;
		int					first, second;
		float				speedX, speedY;
		long				startTime;
		float				startX, startY;

		int					mnZoom;			// 1:拡大表示機能OFF
		Rect				mrcZoomRect;    // 座標系の表示領域（比率計算済み）
		Rect				mrcClipRect;    // 座標系の元画像の範囲（比率計算用）
		RectF				mrcCoordinate;  // 座標系の有効範囲（最大値）
		int					mnZoomDrag;
		float				mdZoomDragX;
		float				mdZoomDragY;

		LivePreviewSurface(Context context) {
			super(context);
			baseVector = new MyMathVector(0, 0, 0, 0);
		}

		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		public void run() {
		}
		
		void checkClickEvent(final MotionEvent event) {
			// Without a bitmap, touches are ignored and the tap state is left unchanged.
			if (mBitmap == null) return;
			// タッチ位置判定、マルチタップ対応、イベント区別
			final PointF eventPoint = eventToImagePoint(event);

			int nAction = (event.getAction() & MotionEvent.ACTION_MASK);

			if (nAction == MotionEvent.ACTION_DOWN) {
				if (mnMotionEventCount == 0) {
					aEventRrcord[0] = new EventRrcord(event.getX(), event.getY(), event.getEventTime());
					mnMotionEventCount = 1;
				} else if (mnMotionEventCount == 2) {
					// ダブルタップの2回目(タップを検出)
					aEventRrcord[2] = new EventRrcord(event.getX(), event.getY(), event.getEventTime());
					// The second DOWN must be within 36 dp and 300 ms of the first tap's UP to
					// count as a double tap.
					if (aEventRrcord[2].isNear(aEventRrcord[1], MyUtilLib.scrDPI(36), 300)) {
						mnMotionEventCount = 3;
					} else {
						mnMotionEventCount = 0;
					}
				} else {
					mnMotionEventCount = 0;
				}

			} else if (nAction == MotionEvent.ACTION_UP) {
				if (mnZoom == 1) {
					if (mnMotionEventCount == 1) {
						// ダブルタップの1回目(タップを取得)
						aEventRrcord[1] = new EventRrcord(event.getX(), event.getY(), event.getEventTime());
						// The first tap counts only if DOWN and UP are within 8 dp and 300 ms of
						// each other.
						if (aEventRrcord[1].isNear(aEventRrcord[0], MyUtilLib.scrDPI(8), 300)) {
							mnMotionEventCount = 2;
						} else {
							mnMotionEventCount = 0;
						}
					}
				} else {
					// ズーム表示中
					aEventRrcord[1] = new EventRrcord(event.getX(), event.getY(), event.getEventTime());
					if (aEventRrcord[1].isNear(aEventRrcord[0], MyUtilLib.scrDPI(8), 300)) {
						mnMotionEventCount = 2;
					} else if ((mnZoomDrag!=0) && mnMotionEventCount==1) {
						// ズームのエリア移動のタッチ
						eventPoint.set(0, 0);
						mnMotionEventCount = 0;
						if (mrcZoomRect != null && mrcCoordinate != null) {
							float moveX, moveY, dx, dy;
							// Rotates the screen drag into image axes to match the preview angle.
							// Any angle other than 0/90/180/270 gives no move.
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
							float ww = mrcClipRect.width();
							float hh = mrcClipRect.height();
							// At zoom 10 the span is twice the current zoom rect instead of the
							// clip rect.
							if (mnZoom == 10) {
								ww = mrcZoomRect.width() * 2;
								hh = mrcZoomRect.height() * 2;
							}
							// At 90 and 270 degrees the image width lies along the screen height,
							// so the spans are swapped.
							if (mLivePreviewAngle==90 || mLivePreviewAngle==270) {
								float temp = ww;
								ww = hh;
								hh = temp;
							}
							// Converts the screen drag into image units. For example, a 100 px
							// drag with a clip width of 1000 on a 500 px wide draw rect moves 200
							// units.
							dx = moveX * ww / mrcDrawImage.width();
							dy = moveY * hh / mrcDrawImage.height();

							// Subtracting moves the zoom area against the finger. The result is
							// clamped to 0..width-1 and 0..height-1 of the coordinate range.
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
				mnMotionEventCount = 0;

			} else if (nAction == MotionEvent.ACTION_MOVE) {
				if (mnZoom != 1 && mnMode == 1) {
					if (mrcZoomRect != null && mrcCoordinate != null) {
						// ズームエリアのドラッグ移動
						aEventRrcord[1] = new EventRrcord(event.getX(), event.getY(), event.getEventTime());
						float ddx = aEventRrcord[1].getX() - aEventRrcord[0].getX();
						float ddy = aEventRrcord[1].getY() - aEventRrcord[0].getY();
						// The first move beyond 4 dp locks the drag to its dominant axis (2
						// horizontal, 3 vertical). After that, the other axis is zeroed.
						if (mnZoomDrag == 0) {
							if (Math.abs(ddx)>MyUtilLib.scrDPI(4) || Math.abs(ddy)>MyUtilLib.scrDPI(4)) {
								mnZoomDrag = (Math.abs(ddx)>Math.abs(ddy) ? 2 : 3);
							}
						}
						if (mnZoomDrag != 0) {
							fChanged = true;
							ddx = (mnZoomDrag==1 || mnZoomDrag==2 ? ddx : 0);
							mdZoomDragX = ddx;
							ddy = (mnZoomDrag==1 || mnZoomDrag==3 ? ddy : 0);
							mdZoomDragY = ddy;
						}
					}
				}
			}
			// Any non-move event ends the axis lock, so the next drag chooses again.
			if (nAction != MotionEvent.ACTION_MOVE) {
				mnZoomDrag = 0;
			}

			// After 300 ms, if no second tap has moved the state past 2, the touch is reported as
			// a single tap (code 1).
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
				mnMotionEventCount = 0;
			}
		}
		
		public boolean onTouchEvent(MotionEvent event) {
			float times;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				checkClickEvent(event);
				mnMode = 1;
				startX = event.getX();
				startY = event.getY();
				startTime=event.getEventTime();
				speedX = 0;
				speedY = 0;
				mDrawAngleAdd = 0;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				checkClickEvent(event);
				mnMode = 2;
				// Pointer index extracted from the action bits.
				second = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				baseVector.set(startX, startY, event.getX(second), event.getY(second));
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				checkClickEvent(event);
				mnMode = 0;
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
					int nIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					if (nIndex == first) {
						first = second;
						second = -1;
					}
					startX = event.getX(nIndex == 1 ? 0 : 1);
					startY = event.getY(nIndex == 1 ? 0 : 1);
				}
				// Two-finger rotation snaps to 90-degree steps once it passes ±3. Adding 360 keeps
				// the result in 0..270, e.g. 0 - 90 gives 270.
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
				if (mnMode == 1) {
					float dx = event.getX() - startX;
					float dy = event.getY() - startY;
					times=event.getEventTime() - startTime;
					// Speed in pixels per millisecond since the previous move.
					speedX = dx / times;
					speedY = dy / times;
					startTime = event.getEventTime();
					startX = event.getX();
					startY = event.getY();
				} else if (mnMode == 2) {
					MyMathVector nowVector = new MyMathVector(startX, startY,
							event.getX(second), event.getY(second));
					mDrawAngleAdd = nowVector.getAngle(baseVector);
					fChanged = true;
				}
				break;
			}
			return true;
		}

		/**
		 * Tap state after the states 0..5 used above.
		 */
		private static final int MOVE_TO_ZOOM_AREA = 6;

		// タッチイベントの位置と時刻
		private class EventRrcord {
			float x, y;
			long  time;

			private EventRrcord(float ix, float iy, long iTime) {
				set(ix, iy, iTime);
			}

			public void set(float ix, float iy, long iTime) {
				x = ix;
				y = iy;
				time = iTime;
			}

			float getX() {
				return x;
			}
			float getY() {
				return y;
			}
			long getEventTime() {
				return time;
			}

			/**
			 * Inclusive limits. The event is near only if both axes and the time are within range.
			 */
			boolean isNear(EventRrcord src, float dist, long nearTime) {
				if (Math.abs(src.getX()-getX()) > dist) {
					return false;
				}
				if (Math.abs(src.getY()-getY()) > dist) {
					return false;
				}
				if (Math.abs(src.getEventTime() - getEventTime()) > nearTime) {
					return false;
				}
				return true;
			}

		}

		int getZoom() { return mnZoom; }

	}

	public class ThumbnailGalleryAdapter
			extends BaseAdapter {

		public int getCount() {
			return mEOSItemList.size();
		}

		public Object getItem(int position) {
			return mEOSItemList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// ImageViewインスタンスを生成
			ImageView imageView;

			// Creates a new view only when there is none to reuse.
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
				EOSItem eosItem = mEOSItemList.get(position);
				AdditionalItemParameter param =
						((TheApp) getApplication()).getItemParam(eosItem);
				Bitmap bmpThumb = param.getThumb();
				// Thumbnails are cached in the app's item parameters. An item with no path is
				// queued for download unless its support value is 2.
				if (bmpThumb == null) {
					if (eosItem.getThumbnailPath() == null) {
						if (eosItem.getItemSupport()!=2) {
							addDownloadThumbnailList(eosItem);
						}
					} else {
						bmpThumb = getItemThumbnail(eosItem, null);
						param.setThumb(bmpThumb);
					}
				}
				// A fresh 48 dp backing bitmap is created on each call, so reused views never keep
				// an old frame.
				Bitmap	bmpBack = Bitmap.createBitmap(MyUtilLib.scrDPI(48),
													  MyUtilLib.scrDPI(48),
													  Bitmap.Config.ARGB_8888);
				if (bmpBack != null) {
					Canvas	canvas = new Canvas(bmpBack);
					canvas.drawColor(Color.argb(0, 0, 0, 0));

					// Only the selected item gets the 4 px frame, and only in display mode 2.
					if (mnDispThumbnaile == 2 &&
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
						// The 2 px inset keeps the thumbnail inside the half of the 4 px stroke
						// that falls within the bitmap.
						rcBack.inset(2, 2);

						RectF rcBitmap = new RectF(
								0, 0,
								bmpThumb.getWidth(), bmpThumb.getHeight());
						matrix.setRectToRect(rcBitmap, rcBack,
											 Matrix.ScaleToFit.CENTER);
						canvas.drawBitmap(bmpThumb, matrix, null);
					}
					imageView.setImageBitmap(bmpBack);
				}
			}
			return imageView;
		}
	}

}
