/*
 * Exercises the capture screen end to end on Robolectric with native graphics, against SDK.Sim.
 * The tests drive the simulator through camera properties, display data and object events, and
 * read back the command strings it has received. Each test reaches the screen through
 * openCapture(), which waits for live-view frames; a second call first takes the old screen down
 * and waits for the camera to leave live view and reconnect. ShadowLiveSurface makes the preview
 * draw into a bitmap once showSurface() creates it. Most checks poll with waitUntil because the
 * screen does its work off the test thread.
 */
package jp.co.evrinor.ic.deos.eospho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.SDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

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
		/**
		 * The same holder is returned on every call, so the callbacks the preview registers and
		 * the bitmap made by create() stay together for the view's life.
		 */
		final Holder mHolder = new Holder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return mHolder;
		}

		static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
			/**
			 * Null until create() and again after destroy(); volatile because the draw thread
			 * reads it through lockCanvas while the test thread sets it and reads its pixels.
			 */
			volatile Bitmap mSurface;
			/**
			 * Only counts posts; nothing is copied, since the canvas from lockCanvas already draws
			 * straight into mSurface.
			 */
			volatile int mPosted;

			@Override
			public Canvas lockCanvas() {
				// With no surface yet a null canvas is returned, so the preview's draw code has to
				// skip that frame.
				return mSurface == null ? null : new Canvas(mSurface);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				mPosted++;
			}

			/** The system creates the surface once the view is laid out. */
			void create(int w, int h) {
				// The bitmap exists before the callbacks run, so a draw started from
				// surfaceCreated or surfaceChanged already gets a canvas.
				mSurface = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				for (SurfaceHolder.Callback cb : getCallbacks()) {
					cb.surfaceCreated(this);
					cb.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
				}
			}

			void destroy() {
				// No-op when no surface was created, so tearDown and openCapture may call it for
				// screens whose surface never appeared, and a second call does not report the
				// destruction twice.
				if (mSurface == null) {
					return;
				}
				for (SurfaceHolder.Callback cb : getCallbacks()) {
					cb.surfaceDestroyed(this);
				}
				// Cleared only after the callbacks, so lockCanvas still returns a canvas while
				// they run and null afterwards.
				mSurface = null;
			}
		}
	}

	/**
	 * Colour of the live-view JPEG written in setUp; near() compares surface and thumbnail pixels
	 * with it.
	 */
	static final int FRAME_COLOR = Color.rgb(220, 40, 40);

	/**
	 * Card directory returned by resetCamera; shots and announced files are looked up under it.
	 */
	File mCard;
	CaptureActivity mCapture;
	/**
	 * Kept across openCapture calls within one test so later calls reuse the same launcher.
	 */
	ActivityController<MainActivity> mMain;
	ActivityController<CaptureActivity> mCaptureCtl;

	@Before
	public void setUp() {
		mCard = TestSupport.resetCamera();
		// The live-view frame is a 320x240 JPEG in FRAME_COLOR written beside the card directory
		// and handed over through the eos.sim.liveview property. The focus-point numbers in the
		// tap and zoom tests are worked from this 320x240 size.
		File frame = TestSupport.writeJpeg(new File(mCard.getParentFile(), mCard.getName() + "-lv.jpg"), 320, 240, FRAME_COLOR);
		System.setProperty("eos.sim.liveview", frame.getPath());
	}

	@After
	public void tearDown() {
		// The surface is destroyed first, while the screen still exists, so its surface callbacks
		// run before the rest of the teardown; this is skipped when no capture screen was opened.
		if (mCapture != null && mCapture.mLivePreview != null) {
			holder(mCapture).destroy();
		}
		TestSupport.tearDown();
		// Cleared so the frame file setting does not carry into the next test.
		System.clearProperty("eos.sim.liveview");
	}

	// ---- helpers ----

	static ShadowLiveSurface.Holder holder(CaptureActivity ca) {
		// The cast holds only because ShadowLiveSurface is installed through @Config on this
		// class.
		return (ShadowLiveSurface.Holder) ca.mLivePreview.getHolder();
	}

	/**
	 * Launcher → capture button → the capture screen, with live view showing frames. Again: the
	 * last capture screen is left first and the launcher comes back.
	 */
	CaptureActivity openCapture() {
		if (mMain == null) {
			// First call in a test: a launcher that is already connected.
			mMain = TestSupport.startMainConnected();
		} else {
			if (mCapture != null) {
				holder(mCapture).destroy();
			}
			// The previous capture screen goes through pause, stop and destroy before the launcher
			// is resumed.
			mCaptureCtl.pause().stop().destroy();
			// time passes: the left screen's live view has stopped on the camera
			assertTrue(TestSupport.waitUntil(() -> (((Integer) SDK.Sim.property(1280)) & 0x0E) == 0
					&& EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == 0, 5000));
			// The launcher comes back only after the camera has left live view; it then has up to
			// 10 s to report the camera connected again.
			mMain.resume();
			assertTrue(TestSupport.waitUntil(() -> TestSupport.app().isCameraConnected(), 10000));
		}
		MainActivity main = mMain.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_capture_button).getVisibility());
		main.findViewById(R.id.main_capture_button).performClick();
		mCaptureCtl = TestSupport.follow(main, CaptureActivity.class);
		mCapture = mCaptureCtl.get();
		CaptureActivity ca = mCapture;
		// A set mBitmap means a frame has been received, not that anything is on the surface;
		// showSurface is needed for that.
		assertTrue("live view frames", TestSupport.waitUntil(() -> ca.mLivePreview.mBitmap != null, 10000));
		return ca;
	}

	/** The surface appears, and a frame is drawn on it. */
	static void showSurface(CaptureActivity ca) {
		View v = ca.mLivePreview;
		// The view must already be laid out, since the surface is created with its width and
		// height.
		assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
		holder(ca).create(v.getWidth(), v.getHeight());
		// A non-empty draw rectangle shows that the draw thread has placed a frame on the surface.
		assertTrue("drawn", TestSupport.waitUntil(() -> ca.mLivePreview.mrcDrawImage.width() > 0, 5000));
	}

	static int surfacePixelAtCentre(CaptureActivity ca) {
		Bitmap s = holder(ca).mSurface;
		return s.getPixel(s.getWidth() / 2, s.getHeight() / 2);
	}

	static boolean near(int c1, int c2) {
		// Each channel must be within 23 either way. A pixel of (200, 50, 30) is near FRAME_COLOR
		// (220, 40, 40), with differences of 20, 10 and 10.
		return Math.abs(Color.red(c1) - Color.red(c2)) < 24 && Math.abs(Color.green(c1) - Color.green(c2)) < 24
				&& Math.abs(Color.blue(c1) - Color.blue(c2)) < 24;
	}

	static void touch(View v, int action, float x, float y, long downTime, long time) {
		// Single-pointer event with meta state 0; it is recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void idle(long ms) {
		// Runs main-looper tasks due within the next ms of clock time, for delayed work such as
		// gesture timeouts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static boolean received(String what) {
		// received() is a collection of entries such as "press 3" or "lens 1", so contains needs a
		// whole entry to match, not a part of one.
		return SDK.Sim.received().contains(what);
	}

	// ---- jobs ----

	/** Job 1: the camera's frames reach the preview surface; the live-view button turns it off and on. */
	@Test
	public void liveViewFramesReachTheSurfaceAndTheButtonSwitchesIt() {
		CaptureActivity ca = openCapture();
		showSurface(ca);
		// Proves the colour reaches the drawn surface, not just the decoded bitmap.
		assertTrue("frame on the surface", TestSupport.waitUntil(() -> near(surfacePixelAtCentre(ca), FRAME_COLOR), 5000));

		// The first click turns live view off: state 0, no bitmap, and the frame colour must leave
		// the surface centre. The second click must restore all three.
		ca.findViewById(R.id.capture_livepreview_button).performClick();
		assertTrue("off", TestSupport.waitUntil(() -> ca.mnDispLivePreview == 0 && ca.mLivePreview.mBitmap == null, 5000));
		assertTrue("surface cleared", TestSupport.waitUntil(() -> !near(surfacePixelAtCentre(ca), FRAME_COLOR), 5000));

		ca.findViewById(R.id.capture_livepreview_button).performClick();
		assertTrue("on again", TestSupport.waitUntil(() -> ca.mnDispLivePreview == 1 && ca.mLivePreview.mBitmap != null, 5000));
		assertTrue(TestSupport.waitUntil(() -> near(surfacePixelAtCentre(ca), FRAME_COLOR), 5000));
	}

	/** Presses the release button where (fx, fy) of its size says, and holds it. */
	static long press(CaptureActivity ca, float fx, float fy) {
		// Position is a fraction of the button size. On a 100x300 button, (0.5, 0.85) touches (50,
		// 255) in the lower part and (0.5, 0.2) touches (50, 60) in the upper part.
		View b = ca.mReleaseButton;
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal for the first event; the returned time is the down
		// time for the later events of the same gesture.
		touch(b, MotionEvent.ACTION_DOWN, b.getWidth() * fx, b.getHeight() * fy, t, t);
		return t;
	}

	static void release(CaptureActivity ca, long down, float fx, float fy) {
		View b = ca.mReleaseButton;
		touch(b, MotionEvent.ACTION_UP, b.getWidth() * fx, b.getHeight() * fy, down, SystemClock.uptimeMillis());
		// The press is done only when mAsyncReleaseTask is null again, so one test step's press
		// does not overlap the next.
		assertTrue("release done", TestSupport.waitUntil(() -> ca.mAsyncReleaseTask == null, 5000));
	}

	File shot(int n) {
		// Zero-padded to four digits: shot(1) is DCIM/100SIMUL/IMG_0001.JPG on the card.
		return new File(mCard, String.format("DCIM/100SIMUL/IMG_%04d.JPG", n));
	}

	/** Job 2: a full press makes a new picture, shown in the thumbnail strip and on the thumbnail button. */
	@Test
	public void fullPressShootsAndThePictureShowsInTheStripAndOnTheButton() {
		CaptureActivity ca = openCapture();
		long down = press(ca, 0.5f, 0.5f);
		// The picture appears while the button is still held, so the shot is taken on the press,
		// not on the release.
		assertTrue("picture on the card", TestSupport.waitUntil(() -> shot(1).isFile(), 5000));
		release(ca, down, 0.5f, 0.5f);
		assertTrue(received("press 3"));

		// Waits for both the item and its thumbnail, because the thumbnail arrives after the item.
		assertTrue("in the strip", TestSupport.waitUntil(() -> ca.mThumbnailGalleryAdapter.getCount() == 1
				&& TestSupport.app().getItemParam(ca.mEOSItemList.get(0)).getThumb() != null, 5000));
		assertEquals("IMG_0001.JPG", ca.mEOSItemList.get(0).getItemName());
		assertTrue("on the button", TestSupport.waitUntil(() -> ca.mThumbButtonBitmapNormal != null
				&& near(ca.mThumbButtonBitmapNormal.getPixel(ca.mThumbButtonBitmapNormal.getWidth() / 2,
						ca.mThumbButtonBitmapNormal.getHeight() / 2), FRAME_COLOR), 5000));

		// the camera in movie mode: the button becomes the movie button
		SDK.Sim.setProperty(1281, 2);
		// The release button has to follow the camera's mode change without any touch.
		assertTrue("movie button", TestSupport.waitUntil(() -> ca.mReleaseButton.mnButton == 2, 5000));
	}

	/** Job 2: with keyRemoteHalfRelease on, the first stage focuses and the second shoots. */
	@Test
	public void twoStageButtonFocusesThenShoots() {
		// Committed before the screen opens, so the two-stage setting is in place when the capture
		// screen starts.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
				.putBoolean("keyRemoteHalfRelease", true).commit();
		CaptureActivity ca = openCapture();
		// SW1 is the lower part of the standing button, SW2 the upper part.
		long down = press(ca, 0.5f, 0.85f);
		assertTrue("focusing", TestSupport.waitUntil(() -> received("evf-af 1"), 5000));
		// Half a second more with no file on the card shows that the first stage only focuses.
		idle(500);
		assertFalse("no picture on the first stage", shot(1).exists());

		View b = ca.mReleaseButton;
		// The same pointer moves from 0.85 to 0.2 of the height, reaching the upper part without
		// lifting the finger.
		touch(b, MotionEvent.ACTION_MOVE, b.getWidth() * 0.5f, b.getHeight() * 0.2f, down, SystemClock.uptimeMillis());
		assertTrue("shot on the second stage", TestSupport.waitUntil(() -> shot(1).isFile(), 5000));
		release(ca, down, 0.5f, 0.2f);
		assertTrue(received("press 65539"));
		// Focus must be let go again after the release.
		assertTrue("focus released", TestSupport.waitUntil(() -> received("evf-af 0"), 5000));
	}

	static String text(CaptureActivity ca, int id) {
		return ((TextView) ca.findViewById(id)).getText().toString();
	}

	static int icon(CaptureActivity ca, int id) {
		ImageView v = (ImageView) ca.findViewById(id);
		// Gives the resource id the drawable was made from, or 0 with no drawable, so it can be
		// compared with R.drawable ids.
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** Job 3: the settings read-out shows the camera's values and follows their changes. */
	@Test
	public void readOutShowsTheCameraSettingsAndFollowsChanges() {
		CaptureActivity ca = openCapture();
		assertEquals("1/125", text(ca, R.id.capture_property_tv_text));
		assertEquals("F5.6", text(ca, R.id.capture_property_av_text));
		assertEquals("100", text(ca, R.id.capture_property_iso_text));
		assertEquals("0", text(ca, R.id.capture_property_exp_text));
		// The shot count is shown wrapped as "[ n ]".
		assertEquals("[ 999 ]", text(ca, R.id.capture_property_available_shots_text));
		assertEquals("L", text(ca, R.id.capture_property_imageq_quality_text));
		assertEquals(R.drawable.prop_ae_m, icon(ca, R.id.capture_property_ae_mode_image));
		// in live view the AF read-out is the live-view AF mode
		assertEquals(R.drawable.prop_evfaf_quick, icon(ca, R.id.capture_property_af_mode_image));
		assertEquals(R.drawable.prop_wb_auto, icon(ca, R.id.capture_property_wb_image));
		assertEquals(R.drawable.prop_metering_evaluative, icon(ca, R.id.capture_property_metering_mode_image));
		assertEquals(R.drawable.prop_drive_single, icon(ca, R.id.capture_property_drive_mode_image));
		assertEquals(R.drawable.prop_battery_high, icon(ca, R.id.capture_property_battery_level_image));

		// Changes pushed from the camera side; the read-out must follow them without any touch.
		SDK.Sim.setProperty(1030, 0x78);
		SDK.Sim.setProperty(262, 1);
		SDK.Sim.setProperty(1025, 1);
		SDK.Sim.setProperty(8, 10);
		SDK.Sim.setProperty(1034, 12);
		assertTrue("updated", TestSupport.waitUntil(() -> text(ca, R.id.capture_property_tv_text).equals("1/250")
				&& icon(ca, R.id.capture_property_wb_image) == R.drawable.prop_wb_daylight
				&& icon(ca, R.id.capture_property_drive_mode_image) == R.drawable.prop_drive_cont
				&& icon(ca, R.id.capture_property_battery_level_image) == R.drawable.prop_battery_low
				&& text(ca, R.id.capture_property_available_shots_text).equals("[ 12 ]"), 5000));
	}

	/** Job 4: Tv, Av, ISO and exposure compensation chosen with the selector and slider reach the camera. */
	@Test
	public void selectorAndSliderChangeTheSettings() {
		CaptureActivity ca = openCapture();
		// Each row holds the button that opens a setting's slider, the property id the slider must
		// be bound to, and the read-out text that shows it.
		int[][] props = {
			{ R.id.capture_property_tv_button, 1030, R.id.capture_property_tv_text },
			{ R.id.capture_property_av_button, 1029, R.id.capture_property_av_text },
			{ R.id.capture_property_iso_button, 1026, R.id.capture_property_iso_text },
			{ R.id.capture_property_exp_button, 1031, R.id.capture_property_exp_text } };
		for (int[] p : props) {
			// The property button steps through display states; it is clicked until state 1, the
			// selector, is showing.
			while (ca.mnDispProperty != 1) {
				ca.findViewById(R.id.capture_property_button).performClick();
			}
			assertEquals(View.VISIBLE, ca.findViewById(R.id.capture_property_select_layout).getVisibility());
			ca.findViewById(p[0]).performClick();
			CapturePropertySlider slider = (CapturePropertySlider) ca.findViewById(R.id.capture_property_slider);
			assertEquals(View.VISIBLE, slider.getVisibility());
			assertEquals(p[1], slider.mnPropertyId.intValue());
			// Two items past the current one, so the value must change. The list needs at least
			// mnSelect + 3 items; for example, current index 4 gives selection 6.
			int target = slider.mnSelect + 2;
			int value = slider.maItemValueList.get(target);
			((Gallery) slider.findViewById(R.id.capture_property_slider_gallery)).setSelection(target);
			// The camera side keeps the raw value, compared as an Integer with the slider's item
			// value.
			assertTrue("camera set " + p[1], TestSupport.waitUntil(() -> Integer.valueOf(value).equals(SDK.Sim.property(p[1])), 5000));
			// The read-out and the slider's item text both use the long label; the slider's is
			// wrapped as "[ label ]".
			String label = PropertyTable.getPropertyValueStringLong(p[1], value);
			assertTrue("read-out " + label, TestSupport.waitUntil(() -> text(ca, p[2]).equals(label), 5000));
			assertEquals("[ " + label + " ]", ((TextView) slider.findViewById(R.id.capture_property_slider_item_text)).getText().toString());
		}
	}

	/** The point on the screen at the drawn image's centre. */
	static float[] centre(CaptureActivity ca) {
		// Centre of the rectangle the frame is drawn in, in view coordinates, so the tap lands on
		// the frame centre whatever the scaling.
		return new float[] { ca.mLivePreview.mrcDrawImage.centerX(), ca.mLivePreview.mrcDrawImage.centerY() };
	}

	static void tap(View v, float x, float y, long t) {
		touch(v, MotionEvent.ACTION_DOWN, x, y, t, t);
		// Up 40 ms after down at the same point.
		touch(v, MotionEvent.ACTION_UP, x, y, t, t + 40);
	}

	/** Within a pixel: the touch is mapped through float fractions of the drawn image. */
	static boolean pointNear(Object point, int x, int y) {
		// Both coordinates within 1. A value that is not an EOSPoint, including null, fails.
		return point instanceof EOSData.EOSPoint && Math.abs(((EOSData.EOSPoint) point).getX() - x) <= 1
				&& Math.abs(((EOSData.EOSPoint) point).getY() - y) <= 1;
	}

	/** Job 5: a single tap sends the focus point, or the touch-AF position in live-view AF modes 2 and 3. */
	@Test
	public void singleTapSendsTheFocusPoint() {
		CaptureActivity ca = openCapture();
		showSurface(ca);
		float[] c = centre(ca);
		tap(ca.mLivePreview, c[0], c[1], SystemClock.uptimeMillis());
		// Lets delayed main-looper work after the tap run; the double-tap test puts its second tap
		// only 120 ms after the first.
		idle(400);
		// the 320x240 frame's centre, less half the 64x48 zoom rect
		assertTrue("point", TestSupport.waitUntil(() -> pointNear(SDK.Sim.property(1288), 128, 96), 5000));

		// Live-view AF mode 2 is set, and the wait until the connected camera reports it makes
		// sure the next tap is handled in that mode.
		SDK.Sim.setProperty(1294, 2);
		assertTrue(TestSupport.waitUntil(() -> Integer.valueOf(2).equals(EOSCore.getInstance().getConnectedCamera().getEvfAfMode().getData()), 5000));
		tap(ca.mLivePreview, c[0], c[1], SystemClock.uptimeMillis());
		idle(400);
		// Entries look like "frame-point 160,120": the 12-character prefix is cut off and the rest
		// split at the comma. The expected point is the frame centre 160,120 itself, without the
		// zoom-rect offset used for property 1288.
		assertTrue("touch AF", TestSupport.waitUntil(() -> SDK.Sim.received().stream().anyMatch(r -> r.startsWith("frame-point ")
				&& pointNear(EOSData.EOSPoint.newInstancePoint(Integer.parseInt(r.substring(12, r.indexOf(','))),
						Integer.parseInt(r.substring(r.indexOf(',') + 1))), 160, 120)), 5000));
	}

	/** Job 6: a double tap zooms x5 and back; a drag while zoomed moves the zoom area. */
	@Test
	public void doubleTapZoomsAndDragMovesTheZoomArea() {
		CaptureActivity ca = openCapture();
		showSurface(ca);
		float[] c = centre(ca);
		long t = SystemClock.uptimeMillis();
		tap(ca.mLivePreview, c[0], c[1], t);
		// A second tap 120 ms after the first at the same point makes the double tap.
		tap(ca.mLivePreview, c[0], c[1], t + 120);
		assertTrue("x5", TestSupport.waitUntil(() -> ca.mLivePreview.getZoom() == 5, 5000));
		assertTrue(TestSupport.waitUntil(() -> ca.mLivePreview.mrcDrawImage.width() > 0, 5000));

		// drag to the right: the zoom area moves left, against the finger
		c = centre(ca);
		t = SystemClock.uptimeMillis();
		touch(ca.mLivePreview, MotionEvent.ACTION_DOWN, c[0], c[1], t, t);
		touch(ca.mLivePreview, MotionEvent.ACTION_MOVE, c[0] + 80, c[1], t, t + 100);
		touch(ca.mLivePreview, MotionEvent.ACTION_UP, c[0] + 80, c[1], t, t + 400);
		// The zoom area started at x 128 and must end below 120. pointNear is given the point's
		// own x, so it checks only the type and that y stays within a pixel of 96.
		assertTrue("moved", TestSupport.waitUntil(() -> SDK.Sim.property(1288) instanceof EOSData.EOSPoint
				&& ((EOSData.EOSPoint) SDK.Sim.property(1288)).getX() < 120
				&& pointNear(SDK.Sim.property(1288), ((EOSData.EOSPoint) SDK.Sim.property(1288)).getX(), 96), 5000));

		// Lets the drag's follow-up work and any tap timeout pass before the next double tap.
		idle(400);
		c = centre(ca);
		t = SystemClock.uptimeMillis();
		tap(ca.mLivePreview, c[0], c[1], t);
		tap(ca.mLivePreview, c[0], c[1], t + 120);
		assertTrue("x1", TestSupport.waitUntil(() -> ca.mLivePreview.getZoom() == 1, 5000));
	}

	/**
	 * Builds a two-pointer event with pointer ids 0 and 1 at the given points; this obtain
	 * overload needs properties and coordinates for each pointer.
	 */
	static MotionEvent twoFingers(long down, long t, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[][] xy = { { x0, y0 }, { x1, y1 } };
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i][0];
			coords[i].y = xy[i][1];
		}
		return MotionEvent.obtain(down, t, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	/** Job 7: a two-finger twist turns the preview by 90 degrees. */
	@Test
	public void twoFingerTwistTurnsThePreview() {
		CaptureActivity ca = openCapture();
		showSurface(ca);
		assertTrue(ca.mLivePreview.mrcDrawImage.width() > ca.mLivePreview.mrcDrawImage.height());
		View v = ca.mLivePreview;
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, 100, 100, t, t);
		// Pointer index 1 placed in the action's index bits, marking the second finger as the one
		// going down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The second finger starts 100 px right of the first, a vector of (100, 0). The move gives
		// (87, 50), about 100 long at roughly 30 degrees; with y growing downward, that turn is
		// clockwise.
		v.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 200, 100));
		// the second finger turns 30 degrees clockwise around the first
		v.dispatchTouchEvent(twoFingers(t, t + 60, MotionEvent.ACTION_MOVE, 100, 100, 187, 150));
		v.dispatchTouchEvent(twoFingers(t, t + 90, MotionEvent.ACTION_POINTER_UP | second, 100, 100, 187, 150));
		touch(v, MotionEvent.ACTION_UP, 100, 100, t, t + 100);
		// A 30-degree twist is enough for the preview angle to change by a full 90, and it is set
		// when the gesture ends.
		assertEquals(90, ca.mLivePreviewAngle);
		// The drawn rectangle must become taller than wide, the reverse of the check before the
		// twist.
		assertTrue("drawn standing", TestSupport.waitUntil(
				() -> ca.mLivePreview.mrcDrawImage.height() > ca.mLivePreview.mrcDrawImage.width(), 5000));
	}

	/** Job 8: the manual focus panel's near and far buttons drive the lens in three steps. */
	@Test
	public void manualFocusButtonsDriveTheLens() {
		CaptureActivity ca = openCapture();
		assertEquals(View.VISIBLE, ca.findViewById(R.id.capture_mfset_button).getVisibility());
		ca.findViewById(R.id.capture_mfset_button).performClick();
		assertEquals(View.VISIBLE, ca.findViewById(R.id.capture_mf_layout).getVisibility());
		int[] buttons = { R.id.capture_mf_near1_button, R.id.capture_mf_near2_button, R.id.capture_mf_near3_button,
				R.id.capture_mf_far1_button, R.id.capture_mf_far2_button, R.id.capture_mf_far3_button };
		// Expected parameter per button by index. The far values are the near ones with 0x8000
		// set, so far1 is recorded as "lens 32769".
		int[] params = { 1, 2, 3, 0x8001, 0x8002, 0x8003 };
		for (int i = 0; i < buttons.length; i++) {
			View b = ca.findViewById(buttons[i]);
			long t = SystemClock.uptimeMillis();
			// Each button gets a 50 ms press, and the next one waits until its entry is received.
			touch(b, MotionEvent.ACTION_DOWN, b.getWidth() / 2f, b.getHeight() / 2f, t, t);
			touch(b, MotionEvent.ACTION_UP, b.getWidth() / 2f, b.getHeight() / 2f, t, t + 50);
			String lens = "lens " + params[i];
			assertTrue(lens, TestSupport.waitUntil(() -> received(lens), 5000));
		}
	}

	/** Job 9: information level, preview area size and rotation lock are kept in the preferences. */
	@Test
	public void informationAreaSizeAndRotationLockAreKept() {
		CaptureActivity ca = openCapture();
		// The first click of the information button hides both the bottom and left layouts; the
		// second click shows the left one.
		assertEquals(View.VISIBLE, ca.findViewById(R.id.capture_information_layout_bottom).getVisibility());
		ca.findViewById(R.id.capture_information_button).performClick();
		assertEquals(View.GONE, ca.findViewById(R.id.capture_information_layout_bottom).getVisibility());
		assertEquals(View.GONE, ca.findViewById(R.id.capture_information_layout_left).getVisibility());
		ca.findViewById(R.id.capture_information_button).performClick();
		assertEquals(View.VISIBLE, ca.findViewById(R.id.capture_information_layout_left).getVisibility());

		ca.findViewById(R.id.capture_areasize_button_down).performClick();
		// One step smaller makes the control layout 80 dp high, converted through
		// MyUtilLib.scrDPI.
		assertEquals(MyUtilLib.scrDPI(80), ca.findViewById(R.id.capture_control_layout).getLayoutParams().height);
		// The up button shows only after main-looper work runs, hence the short idle.
		idle(100);
		assertEquals(View.VISIBLE, ca.findViewById(R.id.capture_areasize_up_button_layout).getVisibility());

		ca.findViewById(R.id.capture_rotatelock_button).performClick();
		// Rotation lock sets the requested orientation to 1.
		assertEquals(1, ca.getRequestedOrientation());

		// Reopening through the launcher checks that the three choices were saved and are applied
		// again: information 2, area size 1, rotation lock 1.
		ca = openCapture();
		android.content.SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
		assertEquals(2, pref.getInt("keyRemoteDispInformation", -1));
		assertEquals(1, pref.getInt("keyRemotePreviewAreaSize", -1));
		assertEquals(1, pref.getInt("keyRemoteRoateLock", -1));
		assertEquals(View.VISIBLE, ca.findViewById(R.id.capture_information_layout_left).getVisibility());
		assertEquals(MyUtilLib.scrDPI(80), ca.findViewById(R.id.capture_control_layout).getLayoutParams().height);
		assertEquals(1, ca.getRequestedOrientation());
	}

	/** Job 10: a captured picture is shown in place of live view, and closed. */
	@Test
	public void capturedPictureShowsInPlaceOfLiveView() {
		CaptureActivity ca = openCapture();
		long down = press(ca, 0.5f, 0.5f);
		release(ca, down, 0.5f, 0.5f);
		assertTrue(TestSupport.waitUntil(() -> ca.mEOSItemList.size() == 1, 5000));

		ca.findViewById(R.id.capture_thumbnail_button).performClick();
		assertEquals(View.VISIBLE, ca.findViewById(R.id.capture_thumbnail_layout).getVisibility());
		Gallery g = (Gallery) ca.findViewById(R.id.capture_thumbnail_gallery);
		g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
		assertEquals(View.VISIBLE, ca.findViewById(R.id.capture_pictureview_layout).getVisibility());
		assertEquals(View.INVISIBLE, ca.mLivePreview.getVisibility());
		assertTrue("picture downloaded and shown", TestSupport.waitUntil(() -> ca.mEOSItemList.get(0).getImagePath() != null
				&& ca.mSlideView.is_setBitmap(0) && ca.mAsyncDecodeImageTask == null, 10000));

		ca.findViewById(R.id.capture_pictureview_close_button).performClick();
		assertEquals(View.INVISIBLE, ca.findViewById(R.id.capture_pictureview_layout).getVisibility());
		assertEquals(View.VISIBLE, ca.mLivePreview.getVisibility());
		assertEquals(View.VISIBLE, ca.findViewById(R.id.capture_thumbnail_layout).getVisibility());
	}

	/** Job 11: the countdown read-out and the camera's error messages. */
	@Test
	public void countdownAndCameraErrorsAreShown() {
		CaptureActivity ca = openCapture();
		SDK.Sim.setDispInfo(0, 7, 0);
		// Under state 7 the value 5 is shown plainly.
		SDK.Sim.setDispInfo(7, 1, 5);
		assertTrue("countdown", TestSupport.waitUntil(() -> text(ca, R.id.capture_property_timer_text).equals("5"), 5000));
		SDK.Sim.setDispInfo(0, 6, 0);
		// Under state 6 the same item given 125 reads as minutes and seconds: 125 = 2 × 60 + 5, so
		// 02:05. State 0 empties the text.
		SDK.Sim.setDispInfo(7, 1, 125);
		assertTrue("timer", TestSupport.waitUntil(() -> text(ca, R.id.capture_property_timer_text).equals("02:05"), 5000));
		SDK.Sim.setDispInfo(0, 0, 0);
		assertTrue("cleared", TestSupport.waitUntil(() -> text(ca, R.id.capture_property_timer_text).isEmpty(), 5000));

		// Codes and messages pair by index, so the two arrays must stay the same length.
		int[] codes = { 129, 36097, 36102 };
		int[] messages = { R.string.msg_camera_busy, R.string.msg_capture_focus_failure, R.string.msg_capture_failed };
		for (int i = 0; i < codes.length; i++) {
			// Only the next command fails with the code, so this round's press gets the error and
			// the following round starts clean.
			SDK.Sim.failNextCommand(codes[i]);
			long down = press(ca, 0.5f, 0.5f);
			String msg = ca.getString(messages[i]);
			assertTrue(msg, TestSupport.waitUntil(() -> msg.equals(ShadowToast.getTextOfLatestToast()), 5000));
			// The release is still awaited so the next round's press does not overlap this one.
			release(ca, down, 0.5f, 0.5f);
		}
	}

	/** Job 12: Home and Back leave the screen; a disconnect or sensor cleaning closes it. */
	@Test
	public void homeBackDisconnectAndSensorCleaningLeave() {
		CaptureActivity ca = openCapture();
		ca.findViewById(R.id.capture_home_button).performClick();
		// isFinishing is polled because leaving may wait on work with the camera.
		assertTrue("home", TestSupport.waitUntil(ca::isFinishing, 5000));

		// openCapture reuses the launcher and takes down the finished screen before opening the
		// next one.
		CaptureActivity ca2 = openCapture();
		ca2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue("back", TestSupport.waitUntil(ca2::isFinishing, 5000));

		CaptureActivity ca3 = openCapture();
		// State 0x18 must close the screen. The state is then reset, and the app's manual-cleaning
		// flag must clear before the next screen can be opened.
		SDK.Sim.setDispInfo(0, 0x18, 0);
		assertTrue("sensor cleaning", TestSupport.waitUntil(ca3::isFinishing, 5000));
		SDK.Sim.setDispInfo(0, 0, 0);
		assertTrue(TestSupport.waitUntil(() -> !TestSupport.app().isCameraInManualCleaning(), 5000));

		CaptureActivity ca4 = openCapture();
		SDK.Sim.cameraShutdown();
		assertTrue("disconnect", TestSupport.waitUntil(ca4::isFinishing, 5000));
	}

	// ---- rules the jobs rest on ----

	/** A picture put on the card and announced, as the camera does after a shot. */
	File announce(String name) {
		// Files go under the card's DCIM/100SIMUL folder, next to the shots.
		File f = new File(mCard, "DCIM/100SIMUL/" + name);
		// JPEG names get a real 64x48 image in FRAME_COLOR so a thumbnail can be made; other names
		// get four bytes, with the folder created first.
		if (name.endsWith(".JPG")) {
			TestSupport.writeJpeg(f, 64, 48, FRAME_COLOR);
		} else {
			f.getParentFile().mkdirs();
			try {
				java.nio.file.Files.write(f.toPath(), new byte[] { 1, 2, 3, 4 });
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
		// Announced through object event 516 with the file's ref.
		SDK.Sim.queueObjectEvent(516, SDK.Sim.refFor(f));
		return f;
	}

	void remove(File f) {
		// The ref is looked up while the file still exists, then sent with event 517 once the file
		// is deleted.
		int ref = SDK.Sim.refFor(f);
		assertTrue(f.delete());
		SDK.Sim.queueObjectEvent(517, ref);
	}

	static java.util.List<String> names(CaptureActivity ca) {
		java.util.List<String> names = new java.util.ArrayList<>();
		for (com.fenrovex.eos.EOSItem item : ca.mEOSItemList) {
			names.add(item.getItemName());
		}
		return names;
	}

	/**
	 * The strip follows the card: the RAW of a RAW+JPEG pair is left out while the camera records
	 * RAW; a removed picture leaves the strip, the selection stays on the shown picture, removing the
	 * shown one goes back to the strip and removing the last closes it.
	 */
	@Test
	public void thumbnailStripFollowsTheCard() {
		CaptureActivity ca = openCapture();
		announce("IMG_0001.JPG");
		announce("IMG_0002.CR2");
		assertTrue(TestSupport.waitUntil(() -> ca.mEOSItemList.size() == 2, 5000));
		// The quality change is awaited on the connected camera before the pair is announced, so
		// its RAW is judged under the new setting.
		SDK.Sim.setProperty(256, 0x0013FF13);   // RAW + large fine JPEG
		assertTrue(TestSupport.waitUntil(() -> Integer.valueOf(0x0013FF13).equals(
				EOSCore.getInstance().getConnectedCamera().getImageQuality().getData()), 5000));
		announce("IMG_0003.CR2");
		File jpg3 = announce("IMG_0003.JPG");
		// Of the pair only IMG_0003.JPG enters the list, while IMG_0002.CR2, announced before the
		// change, stays in it.
		assertTrue(TestSupport.waitUntil(() -> ca.mEOSItemList.size() == 3, 5000));
		// Half a second more, so a late RAW entry would show up in the names.
		idle(500);
		assertEquals(java.util.Arrays.asList("IMG_0001.JPG", "IMG_0002.CR2", "IMG_0003.JPG"), names(ca));

		ca.findViewById(R.id.capture_thumbnail_button).performClick();
		Gallery g = (Gallery) ca.findViewById(R.id.capture_thumbnail_gallery);
		// Clicking item 1, IMG_0002.CR2, shows that picture, which is display state 2.
		g.performItemClick(g.getAdapter().getView(1, null, g), 1, 1);
		assertEquals(2, ca.mnDispThumbnaile.intValue());
		remove(new File(mCard, "DCIM/100SIMUL/IMG_0001.JPG"));
		assertTrue(TestSupport.waitUntil(() -> ca.mEOSItemList.size() == 2, 5000));
		// Once IMG_0001 is gone, the shown CR2 moves from index 1 to 0 and the selection follows
		// it.
		assertEquals("still the shown picture", 0, ca.mnSelectItemIndex);
		assertEquals(2, ca.mnDispThumbnaile.intValue());

		remove(new File(mCard, "DCIM/100SIMUL/IMG_0002.CR2"));
		assertTrue(TestSupport.waitUntil(() -> ca.mEOSItemList.size() == 1, 5000));
		// Removing the shown picture drops to the strip, state 1; removing the last item closes
		// it, state 0, with the layout GONE.
		assertEquals("back to the strip", 1, ca.mnDispThumbnaile.intValue());
		remove(jpg3);
		assertTrue(TestSupport.waitUntil(() -> ca.mEOSItemList.isEmpty(), 5000));
		assertEquals("strip closed", 0, ca.mnDispThumbnaile.intValue());
		assertEquals(View.GONE, ca.findViewById(R.id.capture_thumbnail_layout).getVisibility());
	}

	/**
	 * Manual focus is offered only while the lens can be driven from here: live view on, the lens
	 * not switched to MF, continuous AF off; an open panel closes when that ends.
	 */
	@Test
	public void manualFocusIsOfferedOnlyWhenTheLensCanBeDriven() {
		CaptureActivity ca = openCapture();
		View mf = ca.findViewById(R.id.capture_mfset_button);
		mf.performClick();
		// mnDispProperty 3 means the MF panel is open.
		assertEquals(3, ca.mnDispProperty.intValue());

		// Each condition is set and then reversed, with the button returning, before the next one
		// is tried, so only one holds at a time.
		SDK.Sim.setProperty(1028, 3);
		assertTrue("lens on MF", TestSupport.waitUntil(() -> mf.getVisibility() == View.GONE, 5000));
		assertEquals("panel closed", 0, ca.mnDispProperty.intValue());
		assertEquals(View.GONE, ca.findViewById(R.id.capture_mf_layout).getVisibility());
		SDK.Sim.setProperty(1028, 0);
		assertTrue(TestSupport.waitUntil(() -> mf.getVisibility() == View.VISIBLE, 5000));

		SDK.Sim.setProperty(16778291, 1);
		assertTrue("continuous AF", TestSupport.waitUntil(() -> mf.getVisibility() == View.GONE, 5000));
		SDK.Sim.setProperty(16778291, 0);
		assertTrue(TestSupport.waitUntil(() -> mf.getVisibility() == View.VISIBLE, 5000));

		// Last, live view switched off with its button hides the MF button too.
		ca.findViewById(R.id.capture_livepreview_button).performClick();
		assertTrue("live view off", TestSupport.waitUntil(() -> mf.getVisibility() == View.GONE, 5000));
	}

	/** Home does not leave while the shutter is held or the camera counts down. */
	@Test
	public void homeWaitsForTheShutterAndTheCountdown() {
		CaptureActivity ca = openCapture();
		long down = press(ca, 0.5f, 0.5f);
		assertTrue(TestSupport.waitUntil(() -> shot(1).isFile(), 5000));
		// Home is pressed while the button is still held down after the shot.
		ca.findViewById(R.id.capture_home_button).performClick();
		idle(500);
		assertFalse("shutter held", ca.isFinishing());
		release(ca, down, 0.5f, 0.5f);

		SDK.Sim.setDispInfo(0, 7, 0);
		// The wait until the connected camera reports state 7 makes sure the home press meets the
		// countdown.
		assertTrue(TestSupport.waitUntil(() -> EOSCore.getInstance().getConnectedCamera().getDispInfoState() == 7, 5000));
		ca.findViewById(R.id.capture_home_button).performClick();
		idle(500);
		assertFalse("counting down", ca.isFinishing());

		SDK.Sim.setDispInfo(0, 0, 0);
		assertTrue(TestSupport.waitUntil(() -> EOSCore.getInstance().getConnectedCamera().getDispInfoState() == 0, 5000));
		// With state 0 reported, the third home press finishes the screen.
		ca.findViewById(R.id.capture_home_button).performClick();
		assertTrue(TestSupport.waitUntil(ca::isFinishing, 5000));
	}

	/** The camera's display data wins over the property: its value is shown, kind 0 hides the text. */
	@Test
	public void readOutFollowsTheCameraDisplayData() {
		CaptureActivity ca = openCapture();
		TextView tv = (TextView) ca.findViewById(R.id.capture_property_tv_text);
		// Display data carrying 0x78 shows 1/250, as property 1030 at 0x78 does in the read-out
		// test. The Tv property itself still reads 1/125.
		SDK.Sim.setDispInfo(1, 1, 0x78);
		assertTrue(TestSupport.waitUntil(() -> tv.getText().toString().equals("1/250"), 5000));
		assertEquals("1/125", PropertyTable.getPropertyValueStringLong(1030,
				(Integer) EOSCore.getInstance().getConnectedCamera().getTv().getData()));

		SDK.Sim.setDispInfo(1, 0, 0x78);
		// Kind 0 keeps the value but empties the text.
		assertTrue("hidden", TestSupport.waitUntil(() -> tv.getText().length() == 0, 5000));

		SDK.Sim.setDispInfo(1, 1, 0x80);
		assertTrue("shown again", TestSupport.waitUntil(() -> tv.getText().toString().equals("1/500"), 5000));
		// Once shown again, the text is in white.
		assertEquals(Color.WHITE, tv.getCurrentTextColor());
	}
}
