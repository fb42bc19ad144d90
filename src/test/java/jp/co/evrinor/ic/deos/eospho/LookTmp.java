package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Throwaway: screenshots of the browse screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class LookTmp {
	File mCard, mFolder;

	@Before
	public void setUp() {
		mCard = TestSupport.resetCamera();
		mFolder = new File(mCard, "DCIM/100SIMUL");
		BrowseTest.phoneStorage();
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	static void shot(View root, int w, int h, String name) throws Exception {
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.MAGENTA);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("/tmp/look/" + name + ".png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void shot(Activity a, String name) throws Exception {
		shot(a.getWindow().getDecorView(), 480, 800, name);
	}

	static void dlg(Dialog d, String name) throws Exception {
		View v = d.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
		shot(v, Math.max(1, v.getMeasuredWidth()), Math.max(1, v.getMeasuredHeight()), name);
	}

	@Test
	public void look() throws Exception {
		BrowseTest.jpeg(mFolder, "IMG_0001.JPG", 300, 200, Color.RED, BrowseTest.T0);
		BrowseTest.bytes(mFolder, "IMG_0002.CR2", BrowseTest.T0 + 1000);
		BrowseTest.jpeg(mFolder, "IMG_0002.JPG", 300, 200, Color.GREEN, BrowseTest.T0 + 1000);
		BrowseTest.bytes(mFolder, "MVI_0003.MOV", BrowseTest.T0 + 2000);
		BrowseTest.jpeg(mFolder, "MVI_0003.THM", 160, 120, Color.BLUE, BrowseTest.T0 + 2000);
		BrowseTest.bytes(mFolder, "IMG_0004.TIF", BrowseTest.T0 + 3000);
		BrowseTest.jpeg(mFolder, "IMG_0005.JPG", 200, 300, Color.YELLOW, BrowseTest.T0 + 4000);
		BrowseTest.jpeg(new File(mCard, "DCIM/101SIMUL"), "IMG_0101.JPG", 300, 200, Color.CYAN, BrowseTest.T0 + BrowseTest.DAY);
		ActivityController<ThumbViewActivity2> tvc = BrowseTest.openBrowseController(6);
		ThumbViewActivity2 tv = tvc.get();
		TestSupport.waitUntil(() -> BrowseTest.thumbsShown(tv), 10000);
		shot(tv, "01_grid");
		tv.findViewById(R.id.btn_thumb_list_view).performClick();
		TestSupport.waitUntil(() -> BrowseTest.thumbsShown(tv), 10000);
		TestSupport.waitUntil(() -> false, 500);
		shot(tv, "02_list");
		tv.findViewById(R.id.btn_thumb_sort).performClick();
		dlg(ShadowDialog.getLatestDialog(), "03_sort");
		ShadowDialog.getLatestDialog().findViewById(R.id.order_up_imagebutton).performClick();
		dlg(ShadowDialog.getLatestDialog(), "03b_sort_up");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
		tv.findViewById(R.id.btn_thumb_grid_view).performClick();
		TestSupport.waitUntil(() -> BrowseTest.thumbsShown(tv), 10000);
		BrowseTest.enterShareMode(tv, 0);
		shot(tv, "04_save_mode_empty");
		BrowseTest.tapItem(tv, "IMG_0001.JPG");
		BrowseTest.tapItem(tv, "IMG_0005.JPG");
		shot(tv, "05_save_mode_two");
		tv.findViewById(R.id.btn_thumb_download).performClick();
		TestSupport.waitUntil(() -> tv.mSaveToTask == null, 20000);
		TestSupport.waitUntil(() -> false, 500);
		shot(tv, "06_after_save");
		tv.findViewById(R.id.btn_thumb_cancel).performClick();
		TestSupport.waitUntil(() -> false, 300);
		BrowseTest.enterShareMode(tv, 1);
		shot(tv, "07a_delete_mode_empty");
		BrowseTest.tapItem(tv, "IMG_0002.CR2");
		shot(tv, "07_delete_mode");
		tv.findViewById(R.id.btn_thumb_cancel).performClick();
		TestSupport.waitUntil(() -> false, 300);
		tv.findViewById(R.id.btn_thumb_list_view).performClick();
		TestSupport.waitUntil(() -> BrowseTest.thumbsShown(tv), 10000);
		TestSupport.waitUntil(() -> false, 500);
		shot(tv, "08_list_after_save");
		tv.findViewById(R.id.btn_thumb_grid_view).performClick();
		TestSupport.waitUntil(() -> BrowseTest.thumbsShown(tv), 10000);

		BrowseTest.tapItem(tv, "IMG_0001.JPG");
		ActivityController<PictureViewActivity> pvc = TestSupport.follow(tv, PictureViewActivity.class);
		PictureViewActivity pv = pvc.get();
		TestSupport.waitUntil(() -> PictureViewTest.fullImageShown(pv), 10000);
		TestSupport.waitUntil(() -> false, 500);
		shot(pv, "10_picture");
		pv.findViewById(R.id.btnDisplayInfo).performClick();
		TestSupport.waitUntil(() -> false, 1000);
		shot(pv, "11_picture_info");
		pv.findViewById(R.id.btn_rating).performClick();
		((RatingBar) pv.findViewById(R.id.ratingBar)).setRating(3);
		TestSupport.waitUntil(() -> false, 1000);
		shot(pv, "12_rating");
		BrowseTest.tap(pv.mSlideView, 240, 400);
		TestSupport.waitUntil(() -> false, 500);
		shot(pv, "13_bars_hidden");
		BrowseTest.tap(pv.mSlideView, 240, 400);
		pv.findViewById(R.id.picview_rating_exit_button).performClick();
		TestSupport.waitUntil(() -> false, 500);

		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
		pvc.configurationChange(new Configuration(pv.getResources().getConfiguration()));
		TestSupport.waitUntil(() -> false, 1000);
		shot(pv.getWindow().getDecorView(), 800, 480, "14_land_info");
		View land = pv.findViewById(R.id.picview_information_layout_landscape);
		for (int id : new int[] { R.id.textTv, R.id.textAv, R.id.textISO, R.id.picview_information_layout_still, R.id.textName }) {
			View v = land.findViewById(id);
			int[] loc = new int[2]; v.getLocationInWindow(loc);
			System.out.println("LOOK " + pv.getResources().getResourceEntryName(id) + " vis=" + v.getVisibility() + " " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight()
					+ (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		}
		pv.findViewById(R.id.btn_rating).performClick();
		TestSupport.waitUntil(() -> false, 500);
		shot(pv.getWindow().getDecorView(), 800, 480, "15_land_rating");
		pv.findViewById(R.id.picview_rating_exit_button).performClick();
		RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
		pvc.configurationChange(new Configuration(pv.getResources().getConfiguration()));
		// movie and unsupported pages
		PictureViewTest.swipe(pv.mSlideView, 400, 50);
		TestSupport.waitUntil(() -> false, 1000);
		shot(pv, "16_next_page");
		for (int i = 0; i < 3; i++) {
			PictureViewTest.swipe(pv.mSlideView, 50, 400);
			TestSupport.waitUntil(() -> false, 1000);
			shot(pv, "17_prev_" + i + "_" + PictureViewTest.current(pv).getItemName());
		}
	}
}
