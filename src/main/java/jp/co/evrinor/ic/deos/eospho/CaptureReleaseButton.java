/*
 * Turns touches on the shutter back into SW1/SW2 press, release and move events for the hosting
 * activity, which must implement CaptureReleaseButtonI because the constructor casts its context
 * to it. setMode sizes the back, onDraw splits it into the zones that isInSw2Zone tests, and
 * onTouchEvent ties each switch to one pointer id, so each reported press gets one release: on
 * lift, on cancel or on a mode change.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The capture screen's shutter button. In single mode a press is a full press (SW2). In two-stage
 * mode the back has an SW1 zone (half press: focus) and an SW2 zone (full press: shoot): sliding
 * the SW1 finger into the SW2 zone, or a second finger on SW2, shoots.
 */
public class CaptureReleaseButton extends View {

	/** Gets the button's presses: inButton 1 = SW1, 2 = SW2; inAction 1000 press, 1001 release, 1002 move in, 1003 move out. */
	public interface CaptureReleaseButtonI {
		void notify_ReleaseButton(int inButton, int inAction);
	}

	static final int SW1 = 1;
	static final int SW2 = 2;
	static final int ACTION_PRESS = 1000;
	static final int ACTION_RELEASE = 1001;
	static final int ACTION_MOVE_IN = 1002;
	static final int ACTION_MOVE_OUT = 1003;

	CaptureReleaseButtonI mListener;
	int mnDirect = 0;
	int mnButton = 0;
	int mnMovie = 0;
	int mBackWidth;
	int mBackHeight;
	/**
	 * Pointer id holding each switch, -1 when free; a second finger landing on a switch that is
	 * already held is ignored.
	 */
	int mSw1PointerId = -1;
	int mSw2PointerId = -1;
	/**
	 * True while the SW1 finger is inside the SW2 zone; only changes of this flag produce move-in
	 * and move-out events.
	 */
	boolean mfMovedIn = false;
	final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CaptureReleaseButton(Context ctx) {
		super(ctx);
		mListener = (CaptureReleaseButtonI) ctx;
		setMode(0, 0, 0);
	}

	/**
	 * nDirect: 0 portrait standard, 1 portrait large, 2 landscape; nButton: 0 single, 1 two-stage,
	 * 2 movie; nMovie: 1 while recording.
	 */
	void setMode(int nDirect, int nButton, int nMovie) {
		// Property events call this again with the same mode: a press in progress is kept.
		if (mBackWidth > 0 && nDirect == mnDirect && nButton == mnButton && nMovie == mnMovie) {
			return;
		}
		mnDirect = nDirect;
		mnButton = nButton;
		mnMovie = nMovie;
		// Two-stage in large portrait gives a 150 x 72 dp back lying down, and in the other
		// directions an 80 x 122 dp back standing; other button types get a square of 72 or 80 dp.
		if (nButton == 1) {
			// Two-stage: a long back, lying down in the large portrait preview where height is short.
			mBackWidth = MyUtilLib.scrDPI(nDirect == 1 ? 150 : 80);
			mBackHeight = MyUtilLib.scrDPI(nDirect == 1 ? 72 : 122);
		} else {
			mBackWidth = MyUtilLib.scrDPI(nDirect == 1 ? 72 : 80);
			mBackHeight = mBackWidth;
		}
		// Releases any held switch before the zones change, so the listener is not left in a half
		// or full press.
		releaseAll();
		invalidate();
	}

	int getBackWidth() {
		return mBackWidth;
	}

	int getBackHeight() {
		return mBackHeight;
	}

	/** The SW2 zone of the two-stage back: its top part, or its right part when it lies down. */
	boolean isInSw2Zone(float x, float y) {
		if (mnButton != 1) {
			return true;
		}
		// Lying down, the right 45 percent is SW2, so on a 150 dp back it starts at x = 82.5 dp;
		// standing, SW2 is the top 45 percent.
		if (mBackWidth > mBackHeight) {
			return x >= mBackWidth * 0.55f;
		}
		return y <= mBackHeight * 0.45f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF rc = new RectF(0, 0, mBackWidth, mBackHeight);
		rc.inset(2, 2);
		float r = Math.min(rc.width(), rc.height()) / 2;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(MyUtilLib.scrDPI(13));
		if (mnButton == 1) {
			RectF rc2 = new RectF(rc);
			RectF rc1 = new RectF(rc);
			// Splits at the same fractions as isInSw2Zone, with the 2 px gap taken from SW1, so
			// the drawn zones match the hit test.
			if (mBackWidth > mBackHeight) {
				rc2.left = mBackWidth * 0.55f;
				rc1.right = rc2.left - 2;
			} else {
				rc2.bottom = mBackHeight * 0.45f;
				rc1.top = rc2.bottom + 2;
			}
			drawZone(canvas, rc1, r, mSw1PointerId != -1 ? Color.rgb(255, 160, 0) : Color.rgb(90, 90, 90), "AF");
			// SHOOT lights for a second finger on SW2 or for the SW1 finger slid into it.
			boolean fShoot = mSw2PointerId != -1 || mfMovedIn;
			drawZone(canvas, rc2, r, fShoot ? Color.rgb(220, 30, 30) : Color.rgb(130, 130, 130), "SHOOT");
		} else {
			int color = mnButton == 2 ? (mnMovie == 1 ? Color.rgb(255, 0, 0) : Color.rgb(160, 0, 0)) : Color.rgb(130, 130, 130);
			if (mSw2PointerId != -1) {
				color = Color.rgb(220, 30, 30);
			}
			drawZone(canvas, rc, r, color, mnButton == 2 ? "REC" : "SHOOT");
		}
	}

	void drawZone(Canvas canvas, RectF rc, float r, int color, String label) {
		mPaint.setColor(color);
		canvas.drawRoundRect(rc, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// Ascent is negative, so subtracting half of ascent plus descent centres the text
		// vertically in the zone.
		canvas.drawText(label, rc.centerX(), rc.centerY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// In two-stage mode a finger outside the SW2 zone takes SW1; any other down takes
				// SW2 when it is free.
				if (mnButton == 1 && !isInSw2Zone(event.getX(index), event.getY(index))) {
					if (mSw1PointerId == -1) {
						mSw1PointerId = id;
						mfMovedIn = false;
						notifyListener(SW1, ACTION_PRESS);
					}
				} else if (mSw2PointerId == -1) {
					mSw2PointerId = id;
					notifyListener(SW2, ACTION_PRESS);
				}
				break;
			// Only the SW1 finger is tracked; outside two-stage mode it is never set, so moves do
			// nothing.
			case MotionEvent.ACTION_MOVE:
				if (mSw1PointerId != -1) {
					int i = event.findPointerIndex(mSw1PointerId);
					if (i >= 0) {
						boolean fIn = isInSw2Zone(event.getX(i), event.getY(i));
						if (fIn != mfMovedIn) {
							mfMovedIn = fIn;
							notifyListener(SW1, fIn ? ACTION_MOVE_IN : ACTION_MOVE_OUT);
						}
					}
				}
				break;
			// ACTION_POINTER_UP lifts one of several fingers, so the other switch stays held.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (id == mSw1PointerId) {
					mSw1PointerId = -1;
					mfMovedIn = false;
					notifyListener(SW1, ACTION_RELEASE);
				}
				if (id == mSw2PointerId) {
					mSw2PointerId = -1;
					notifyListener(SW2, ACTION_RELEASE);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				releaseAll();
				break;
		}
		invalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	void releaseAll() {
		if (mSw1PointerId != -1) {
			mSw1PointerId = -1;
			mfMovedIn = false;
			notifyListener(SW1, ACTION_RELEASE);
		}
		if (mSw2PointerId != -1) {
			mSw2PointerId = -1;
			notifyListener(SW2, ACTION_RELEASE);
		}
	}

	void notifyListener(int inButton, int inAction) {
		mListener.notify_ReleaseButton(inButton, inAction);
	}
}
