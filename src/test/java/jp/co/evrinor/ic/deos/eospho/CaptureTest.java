package jp.co.evrinor.ic.deos.eospho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.fenrovex.eos.SDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;

/** Issue 4, the capture screen: its jobs, started from the launcher, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureTest.ShadowLiveSurface.class)
public class CaptureTest {

	/**
	 * Plays the system's part for the live preview: Robolectric's surface gives no canvas, this one
	 * gives a bitmap canvas of the surface's size, so what the draw thread posts can be looked at.
	 */
	@Implements(SurfaceView.class)
	public static class ShadowLiveSurface extends ShadowSurfaceView {
		final Holder mHolder = new Holder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return mHolder;
		}

		static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
			volatile Bitmap mSurface;
			volatile int mPosted;

			@Override
			public Canvas lockCanvas() {
				return mSurface == null ? null : new Canvas(mSurface);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				mPosted++;
			}

			/** The system creates the surface once the view is laid out. */
			void create(int w, int h) {
				mSurface = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				for (SurfaceHolder.Callback cb : getCallbacks()) {
					cb.surfaceCreated(this);
					cb.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
				}
			}

			void destroy() {
				for (SurfaceHolder.Callback cb : getCallbacks()) {
					cb.surfaceDestroyed(this);
				}
				mSurface = null;
			}
		}
	}

	static final int FRAME_COLOR = Color.rgb(220, 40, 40);

	File mCard;
	CaptureActivity mCapture;

	@Before
	public void setUp() {
		mCard = TestSupport.resetCamera();
		File frame = TestSupport.writeJpeg(new File(mCard.getParentFile(), mCard.getName() + "-lv.jpg"), 320, 240, FRAME_COLOR);
		System.setProperty("eos.sim.liveview", frame.getPath());
	}

	@After
	public void tearDown() {
		if (mCapture != null && mCapture.mLivePreview != null) {
			holder(mCapture).destroy();
		}
		TestSupport.tearDown();
		System.clearProperty("eos.sim.liveview");
	}

	// ---- helpers ----

	static ShadowLiveSurface.Holder holder(CaptureActivity ca) {
		return (ShadowLiveSurface.Holder) ca.mLivePreview.getHolder();
	}

	/** Launcher → capture button → the capture screen, with live view showing frames. */
	CaptureActivity openCapture() {
		MainActivity main = TestSupport.startMainConnected().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_capture_button).getVisibility());
		main.findViewById(R.id.main_capture_button).performClick();
		mCapture = TestSupport.follow(main, CaptureActivity.class).get();
		CaptureActivity ca = mCapture;
		assertTrue("live view frames", TestSupport.waitUntil(() -> ca.mLivePreview.mBitmap != null, 10000));
		return ca;
	}

	/** The surface appears, and a frame is drawn on it. */
	static void showSurface(CaptureActivity ca) {
		View v = ca.mLivePreview;
		assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
		holder(ca).create(v.getWidth(), v.getHeight());
		assertTrue("drawn", TestSupport.waitUntil(() -> ca.mLivePreview.mrcDrawImage.width() > 0, 5000));
	}

	static int surfacePixelAtCentre(CaptureActivity ca) {
		Bitmap s = holder(ca).mSurface;
		return s.getPixel(s.getWidth() / 2, s.getHeight() / 2);
	}

	static boolean near(int c1, int c2) {
		return Math.abs(Color.red(c1) - Color.red(c2)) < 24 && Math.abs(Color.green(c1) - Color.green(c2)) < 24
				&& Math.abs(Color.blue(c1) - Color.blue(c2)) < 24;
	}

	static void touch(View v, int action, float x, float y, long downTime, long time) {
		MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static boolean received(String what) {
		return SDK.Sim.received().contains(what);
	}

	// ---- jobs ----

	/** Job 1: the camera's frames reach the preview surface; the live-view button turns it off and on. */
	@Test
	public void liveViewFramesReachTheSurfaceAndTheButtonSwitchesIt() {
		CaptureActivity ca = openCapture();
		showSurface(ca);
		assertTrue("frame on the surface", TestSupport.waitUntil(() -> near(surfacePixelAtCentre(ca), FRAME_COLOR), 5000));

		ca.findViewById(R.id.capture_livepreview_button).performClick();
		assertTrue("off", TestSupport.waitUntil(() -> ca.mnDispLivePreview == 0 && ca.mLivePreview.mBitmap == null, 5000));
		assertTrue("surface cleared", TestSupport.waitUntil(() -> !near(surfacePixelAtCentre(ca), FRAME_COLOR), 5000));

		ca.findViewById(R.id.capture_livepreview_button).performClick();
		assertTrue("on again", TestSupport.waitUntil(() -> ca.mnDispLivePreview == 1 && ca.mLivePreview.mBitmap != null, 5000));
		assertTrue(TestSupport.waitUntil(() -> near(surfacePixelAtCentre(ca), FRAME_COLOR), 5000));
	}
}
