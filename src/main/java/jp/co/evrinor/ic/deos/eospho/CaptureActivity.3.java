package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageButton;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEventListener;
import java.util.Map;

public class CaptureActivity extends Activity implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI, CaptureReleaseButton.CaptureReleaseButtonI {

	Bitmap			mThumbButtonBitmapNormal		= null;
	Bitmap			mThumbButtonBitmapNormalOn		= null;
	Bitmap 			mThumbButtonBitmapPush			= null;
	Bitmap 			mThumbButtonBitmapPushOn		= null;
	/**
	 * Scales ibmpSrc keeping its aspect ratio, fixing one side to the target width or height
	 * chosen by the product comparison below.
	 */
	Bitmap createFitBitmap(Bitmap ibmpSrc, int inDestWidth, int inDestHeight) {
		int wi;
		int hi;

		// Integer division truncates, so a 400x300 source with a 200x200 target takes the else
		// branch and yields 266x200; the source must have nonzero width and height.
		if (ibmpSrc.getWidth() * inDestWidth < ibmpSrc.getHeight() * inDestHeight) {
			wi = inDestWidth;
			hi = ibmpSrc.getHeight() * inDestWidth / ibmpSrc.getWidth();
		} else {
			hi = inDestHeight;
			wi = ibmpSrc.getWidth() * inDestHeight / ibmpSrc.getHeight();
		}
		
		return Bitmap.createScaledBitmap(ibmpSrc, wi, hi, false);
	}
	
	/**
	 * Builds the four thumbnail button states: normal and pushed frames, each with a plain variant
	 * and an "On" variant that dims the thumbnail area.
	 */
	void createThumbButtonImage(Bitmap ibmpThumb) {
		int B_OFFSET = 5;
		
		Bitmap bmpFrame = BitmapFactory.decodeResource(getResources(), R.drawable.btn_preview);
		int wi, hi;
		if (findViewById(R.id.capture_thumbnail_button) != null) {
			wi = ((ImageButton)findViewById(R.id.capture_thumbnail_button)).getWidth();
			hi = ((ImageButton)findViewById(R.id.capture_thumbnail_button)).getHeight();
		} else {
			wi = bmpFrame.getWidth();
			hi = bmpFrame.getHeight();
		}
		
		
		// A button that has not been laid out yet reports a size of 0, so every state bitmap is
		// cleared to null instead of being built.
		if (0 < wi && 0 < hi) {
			Bitmap bmp = Bitmap.createBitmap(wi, hi, Bitmap.Config.ARGB_8888);
			Bitmap bmpMask = null;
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
					RectF posd = new RectF(0,0,wi,hi);
					// Leaves a margin of MyUtilLib.scrDPI(B_OFFSET) on every side, so the
					// thumbnail never covers the frame's edge.
					posd.inset(MyUtilLib.scrDPI(B_OFFSET), MyUtilLib.scrDPI(B_OFFSET));
					Matrix matrix = new Matrix();
					matrix.setRectToRect(new RectF(0,0,ibmpThumb.getWidth(),ibmpThumb.getHeight()), posd, Matrix.ScaleToFit.CENTER);
					canvas.drawBitmap(ibmpThumb, matrix, null);

					// The "On" variant is a copy of the finished button with half-transparent
					// black (alpha 128) drawn over the thumbnail only; mapRect uses the same
					// matrix, so the shaded rectangle matches where the thumbnail was drawn.
					bmpMask = Bitmap.createBitmap(bmp);
					
					Canvas canvasMask = new Canvas(bmpMask);
					RectF rectMask = new RectF(0,0,ibmpThumb.getWidth(), ibmpThumb.getHeight());
					matrix.mapRect(rectMask);
					Paint paint = new Paint();
					paint.setARGB(128, 0, 0, 0);
					canvasMask.drawRect(rectMask, paint);
					
				}

				// With no thumbnail, the "On" field holds the same Bitmap object as the plain one,
				// so recycling one also affects the other.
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
					RectF posd = new RectF(0,0,wi,hi);
					posd.inset(MyUtilLib.scrDPI(B_OFFSET), MyUtilLib.scrDPI(B_OFFSET));
					Matrix matrix = new Matrix();
					matrix.setRectToRect(new RectF(0,0,ibmpThumb.getWidth(),ibmpThumb.getHeight()), posd, Matrix.ScaleToFit.CENTER);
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
			mThumbButtonBitmapNormal = null;
			mThumbButtonBitmapNormalOn = null;
			mThumbButtonBitmapPush = null;
			mThumbButtonBitmapPushOn = null;
		}
		
	}


	Map<Integer, PropertyControl> mPropCtrlMap = null;
	/**
	 * mPropCtrlMap must be non-null before this runs. Entries are keyed by property ID, so adding
	 * a second control with an existing ID replaces the first.
	 */
	void initPropertyControlInfo() {
		PropertyControl ctrl;
		
		ctrl = new PropertyControl(1034, 0);
		ctrl.setView(1, R.id.capture_property_available_shots_text, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(8, 0);
		ctrl.setView(2, R.id.capture_property_battery_level_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);
		
		ctrl = new PropertyControl(1024, 1);
		ctrl.setView(2, R.id.capture_property_ae_mode_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(1028, 1);
		ctrl.setView(2, R.id.capture_property_af_mode_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(1025, 1);
		ctrl.setView(2, R.id.capture_property_drive_mode_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(256, 1);
		ctrl.setView(2, R.id.capture_property_imageq_quality_layout, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(262, 1);
		ctrl.setView(2, R.id.capture_property_wb_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(1027, 1);
		ctrl.setView(2, R.id.capture_property_metering_mode_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(1030, 1);
		ctrl.setView(1, R.id.capture_property_tv_text, 0);
		ctrl.setSelecter(R.id.capture_property_tv_button_framelayout, R.id.capture_property_tv_button);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(1029, 1);
		ctrl.setView(1, R.id.capture_property_av_text, 0);
		ctrl.setSelecter(R.id.capture_property_av_button_framelayout, R.id.capture_property_av_button);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);

		ctrl = new PropertyControl(1031, 1);
		ctrl.setView(1, R.id.capture_property_exp_text, R.id.capture_property_exp_image);
		ctrl.setSelecter(R.id.capture_property_exp_button_framelayout, R.id.capture_property_exp_button);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);
		
		ctrl = new PropertyControl(1026, 1);
		ctrl.setView(1, R.id.capture_property_iso_text, R.id.capture_property_iso_image);
		ctrl.setSelecter(R.id.capture_property_iso_button_framelayout, R.id.capture_property_iso_button);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);
		
		ctrl = new PropertyControl(16778261, 0);
		ctrl.setView(2, R.id.capture_property_temp_status_image, 0);
		mPropCtrlMap.put(ctrl.mnPropertyID, ctrl);
}

	void updateCameraPropertyInfo() {
		for (Map.Entry<Integer, PropertyControl> entry : mPropCtrlMap.entrySet()) {
			entry.getValue().update();
		}
	}
	 
	void displayCameraPropertyInfo() {
		// The information layout is shown only while a camera is connected.
		findViewById(R.id.capture_information_layout).setVisibility((EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().isConnected()) ? View.VISIBLE : View.GONE);
		
		for (Map.Entry<Integer, PropertyControl> entry : mPropCtrlMap.entrySet()) {
			entry.getValue().displayControl();
		}
		
		updateMFButtonVisibility();

		// mnDispProperty must already be set, since comparing the Integer with 0 unboxes it. An
		// open selector is closed when nothing can be selected any more.
		if (mnDispProperty != 0) {
			Boolean fEnable = isEnablePropertyCtrlSelector();
			if (!fEnable) {
				closeOptionLayout();
			}
		}
	}

	
	/**
	 * True if the MF set button is visible or any control that has a selector has its selector
	 * view visible.
	 */
	boolean isEnablePropertyCtrlSelector() {
		Boolean isEnabled = false;
		isEnabled = (findViewById(R.id.capture_mfset_button).getVisibility() == View.VISIBLE);
		
		if (!isEnabled) {
			if (mPropCtrlMap != null) {
				for (Map.Entry<Integer, PropertyControl> iterator : mPropCtrlMap.entrySet()) {
					PropertyControl ctrl = iterator.getValue();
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
		// All three display states are cleared before displayOptionLayout runs, so it redraws with
		// nothing open.
		mnDispThumbnaile = 0;
		mnDispProperty = 0;
		mnDispPropertyType = 0;
		displayOptionLayout();
	}
	
	Integer mnDispThumbnaile;
	Integer mnDispProperty;
	Integer mnDispPropertyType;
}
