/*
 * Runs the whole app as a single Robolectric test that leaves its results on the console and on
 * disk. All setup and cleanup goes through TestSupport: the card is reset, Wi-Fi is set before
 * launch, the launcher activity is started, and TestSupport.tearDown runs after the test. The
 * connection result is recorded early but asserted last, so the text dump and the screenshot are
 * produced even when the camera never connects.
 */
package jp.co.evrinor.ic.deos.eospho;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app (`mvn -o -B -Pstart test`): plays the host's Wi-Fi (enabled, joined to the
 * camera's access point), launches the manifest's launcher activity, waits until the simulated
 * camera is connected, prints the texts on the screen and saves a screenshot as
 * target/app-start.png. The camera's card is the folder in -Deos.sim.card if given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	@Test
	public void start() throws Exception {
		String card = System.getProperty("eos.sim.card");
		// Without the property, resetCamera() gives a fresh card; a given folder is passed to its
		// File overload.
		File cardDir = card != null ? TestSupport.resetCamera(new File(card)) : TestSupport.resetCamera();
		// Set before launch, so the app starts with Wi-Fi already joined to CAMERA_AP.
		TestSupport.setWifi(true, TestSupport.CAMERA_AP);

		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// The launcher class comes from the launch intent, and the null check gives a clear
		// message when the manifest declares none.
		assertNotNull("launcher activity in the manifest", launch);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<? extends Activity> controller = TestSupport.start(cls, launch);
		// Waits up to 20 s; the result is kept here and asserted only at the end.
		boolean connected = TestSupport.waitUntil(() -> TestSupport.app().isCameraConnected(), 20000);
		// Runs whatever the connection queued, so the screen shows its settled state.
		shadowOf(Looper.getMainLooper()).idle();

		View root = controller.get().getWindow().getDecorView();
		System.out.println("camera card: " + cardDir.getAbsolutePath());
		System.out.println("=== " + cls.getSimpleName() + " ===");
		printTexts(root);
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Measured and laid out at exactly the display size, so the view has a non-zero width and
		// height before createBitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		File png = new File("target", "app-start.png");
		png.getParentFile().mkdirs();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		assertTrue("the simulated camera connected", connected);
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Prints non-empty TextView texts only, depth first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
