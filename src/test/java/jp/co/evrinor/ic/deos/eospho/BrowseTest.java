/*
 * Drives the thumbnail screen ThumbViewActivity2, opened from the launcher, against SDK.Sim's
 * card. Each test writes pictures into DCIM/100SIMUL with chosen sizes, colors and times, opens
 * the screen through openBrowse, then clicks, taps and reads the screen's fields. Helpers check
 * what is shown in two ways: by drawing the list into a bitmap and counting pixel colors, and by
 * comparing each row's bound group and item indices with the list position it stands at. Save and
 * delete run as tasks, and tests poll mSaveToTask and mDeleteTask until they are cleared. setUp
 * resets the card and mounts the phone's storage, and TestSupport.tearDown runs after every test.
 */
package jp.co.evrinor.ic.deos.eospho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.SDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Issue 3, the thumbnail screen: jobs 1-4 and 9, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	static final long DAY = 24L * 3600 * 1000;
	/** 2024-05-10 12:00 on the camera's clock, which keeps local time (the app shows it as is). */
	static final long T0 = 1715342400000L - TimeZone.getDefault().getOffset(1715342400000L);

	File mCard;
	File mFolder;

	@Before
	public void setUp() {
		mCard = TestSupport.resetCamera();
		mFolder = new File(mCard, "DCIM/100SIMUL");
		// Mounted storage with space registered, so saving has somewhere to write.
		phoneStorage();
	}

	/** The phone's storage: mounted, with room for the pictures. */
	static void phoneStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// StatFs figures are registered for the external storage directory itself.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	// ---- helpers (PictureViewTest uses them too) ----

	static File jpeg(File folder, String name, int w, int h, int color, long time) {
		File f = TestSupport.writeJpeg(new File(folder, name), w, h, color);
		// The time is set as given, with no conversion, because T0 already carries the zone
		// offset.
		f.setLastModified(time);
		return f;
	}

	static File bytes(File folder, String name, long time) {
		File f = new File(folder, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		} catch (IOException e) {
			// Wraps the IOException as unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
		f.setLastModified(time);
		return f;
	}

	/** Launcher → browse button → the thumbnail screen with its list built from the card. */
	static ActivityController<ThumbViewActivity2> openBrowseController(int nItems) {
		MainActivity main = TestSupport.startMainConnected().get();
		// The browse button must be visible once the camera is connected.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_browse_button).getVisibility());
		main.findViewById(R.id.main_browse_button).performClick();
		ActivityController<ThumbViewActivity2> controller = TestSupport.follow(main, ThumbViewActivity2.class);
		ThumbViewActivity2 tv = controller.get();
		// Waits up to 10 s for the list to reach nItems entries, and the count is checked after
		// every later sort.
		assertTrue("list built", TestSupport.waitUntil(() -> tv.getListIetmCount() == nItems, 10000));
		return controller;
	}

	static ThumbViewActivity2 openBrowse(int nItems) {
		return openBrowseController(nItems).get();
	}

	static List<String> titles(ThumbViewActivity2 tv) {
		List<String> titles = new ArrayList<>();
		for (Map<String, Object> group : tv.mListEx) {
			// Each group map in mListEx holds its header text under Title.
			titles.add((String) group.get("Title"));
		}
		return titles;
	}

	@SuppressWarnings("unchecked")
	static List<String> names(List<Map<String, Object>> groups, int group) {
		List<String> names = new ArrayList<>();
		// Items are stored under ItemList, and each list entry gives one name.
		for (EOSItem item : (List<EOSItem>) groups.get(group).get("ItemList")) {
			names.add(item.getItemName());
		}
		return names;
	}

	/** Draws the view tree (which also lays out the list's thumbnail rectangles). */
	static Bitmap draw(View v) {
		// At least 1x1, because createBitmap rejects a zero size before the view is laid out;
		// drawing also lays out the rows' thumbnail rectangles.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		return bmp;
	}

	static int countColor(Bitmap bmp, int color, int tolerance) {
		int n = 0;
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				int p = bmp.getPixel(x, y);
				// Compares each channel separately and ignores alpha; a tolerance of 0 asks for
				// the exact RGB.
				if (Math.abs(Color.red(p) - Color.red(color)) <= tolerance && Math.abs(Color.green(p) - Color.green(color)) <= tolerance
						&& Math.abs(Color.blue(p) - Color.blue(color)) <= tolerance) {
					n++;
				}
			}
		}
		return n;
	}

	static List<ThumbViewActivity2.ThumbItemView> rows(ThumbViewActivity2 tv) {
		List<ThumbViewActivity2.ThumbItemView> rows = new ArrayList<>();
		ExpandableListView lv = tv.mThumbListView;
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Each list child wraps its row; headers, whose first child is not a ThumbItemView,
			// are skipped.
			View row = ((ViewGroup) lv.getChildAt(i)).getChildAt(0);
			if (row instanceof ThumbViewActivity2.ThumbItemView) {
				rows.add((ThumbViewActivity2.ThumbItemView) row);
			}
		}
		return rows;
	}

	/**
	 * True when every row on screen is bound to its place in the list (the registration thread
	 * binds rows after the list lays them out) and each supported item shows its thumbnail.
	 */
	static boolean thumbsShown(ThumbViewActivity2 tv) {
		ExpandableListView lv = tv.mThumbListView;
		draw(lv);
		// One item per row in list mode, three in the grid.
		int perRow = tv.mnDispListType == tv.DISP_THUMB_LIST ? 1 : 3;
		boolean any = false;
		for (int i = 0; i < lv.getChildCount(); i++) {
			View view = ((ViewGroup) lv.getChildAt(i)).getChildAt(0);
			if (!(view instanceof ThumbViewActivity2.ThumbItemView)) continue;
			ThumbViewActivity2.ThumbItemView row = (ThumbViewActivity2.ThumbItemView) view;
			long pos = lv.getExpandableListPosition(lv.getFirstVisiblePosition() + i);
			int group = ExpandableListView.getPackedPositionGroup(pos);
			// The flat position maps to a group and a child index, and the row's first item is
			// child × perRow; for example, child 2 in the grid starts at item 6.
			int first = ExpandableListView.getPackedPositionChild(pos) * perRow;
			List<EOSItem> list = tv.getEOSItemList(group);
			// A group whose list is not built yet counts as not shown.
			if (list == null) return false;
			synchronized (row.drawLock) {
				// Read under the row's drawLock, since the registration thread writes these
				// fields. A row past the end of its group must hold -1.
				if (row.mnGroup != group || row.mnItem1 != (first < list.size() ? first : -1)) return false;
				int[] items = { row.mnItem1, row.mnItem2, row.mnItem3 };
				Bitmap[] thumbs = { row.mbmpThumb1, row.mbmpThumb2, row.mbmpThumb3 };
				Boolean[] supported = { row.mfSupported1, row.mfSupported2, row.mfSupported3 };
				for (int k = 0; k < perRow; k++) {
					// A slot holding a supported item needs a bitmap; an unsupported one passes
					// without one.
					if (items[k] != -1 && supported[k] && thumbs[k] == null) return false;
				}
			}
			any = true;
		}
		// False when no item row is on screen at all.
		return any;
	}

	/** The file types the list rows show. */
	static List<String> formats(ThumbViewActivity2 tv) {
		List<String> formats = new ArrayList<>();
		for (ThumbViewActivity2.ThumbItemView row : rows(tv)) {
			formats.add(row.mstrItemFormat);
		}
		return formats;
	}

	/** Taps the item's thumbnail in the list as a finger would. */
	static void tapItem(ThumbViewActivity2 tv, String name) {
		// Waits until the rows are bound, since the slot indices and rectangles come from drawing.
		assertTrue("thumbnails shown", TestSupport.waitUntil(() -> thumbsShown(tv), 10000));
		for (ThumbViewActivity2.ThumbItemView row : rows(tv)) {
			int[] items = { row.mnItem1, row.mnItem2, row.mnItem3 };
			RectF[] rects = { row.mrcThumb1, row.mrcThumb2, row.mrcThumb3 };
			for (int k = 0; k < 3; k++) {
				EOSItem item = tv.getEOSItem(row.mnGroup, items[k]);
				if (item != null && item.getItemName().equals(name) && rects[k] != null) {
					// Taps the center of the slot's rectangle.
					tap(row, rects[k].centerX(), rects[k].centerY());
					// The condition never holds, so this always idles the looper for the full 100
					// ms before returning.
					TestSupport.waitUntil(() -> false, 100);
					return;
				}
			}
		}
		// The item is not on screen in any bound row.
		throw new AssertionError("no thumbnail for " + name);
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, sent straight to the row view.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
	}

	static String latestAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** The Save/Delete chooser of the share button: 0 save, 1 delete. */
	static void enterShareMode(ThumbViewActivity2 tv, int which) {
		tv.findViewById(R.id.btn_thumb_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// Lets the mode change settle before the next tap.
		TestSupport.waitUntil(() -> false, 100);
	}

	static File savedFolder() {
		return new File(Environment.getExternalStorageDirectory(), "SimCamera");
	}

	// ---- jobs ----
	/** Job 1: grid and list of the card's pictures, with the movie, RAW+JPEG and unsupported marks. */
	@Test
	public void thumbnailsInGridAndListWithBadges() {
		jpeg(mFolder, "IMG_0001.JPG", 240, 160, Color.RED, T0);
		// Four list entries come from six files: the CR2 and JPG of IMG_0002 make one, the MOV and
		// its THM another, and the TIF stands alone.
		bytes(mFolder, "IMG_0002.CR2", T0 + 1000);
		jpeg(mFolder, "IMG_0002.JPG", 240, 160, Color.GREEN, T0 + 1000);
		bytes(mFolder, "MVI_0003.MOV", T0 + 2000);
		jpeg(mFolder, "MVI_0003.THM", 160, 120, Color.BLUE, T0 + 2000);
		bytes(mFolder, "IMG_0004.TIF", T0 + 3000);
		ThumbViewActivity2 tv = openBrowse(4);
		assertEquals(tv.DISP_THUMB_GRID, tv.mnDispListType);

		assertTrue(TestSupport.waitUntil(() -> thumbsShown(tv), 10000));
		// A filled third slot on the first row shows that the grid holds three items to a row.
		assertTrue("three to a row", rows(tv).get(0).mnItem3 != -1);
		Bitmap grid = draw(tv.mThumbListView);
		// More than 100 pixels within 40 of each picture color show that its thumbnail was drawn;
		// the badge and placeholder colors must match exactly.
		assertTrue("red picture", countColor(grid, Color.RED, 40) > 100);
		assertTrue("green RAW+JPEG preview", countColor(grid, Color.GREEN, 40) > 100);
		assertTrue("movie thumbnail", countColor(grid, Color.BLUE, 40) > 100);
		assertTrue("movie badge", countColor(grid, 0xFF6A1B9A, 0) > 20);
		assertTrue("unsupported placeholder", countColor(grid, 0xFF757575, 0) > 100);

		tv.findViewById(R.id.btn_thumb_list_view).performClick();
		assertEquals(tv.DISP_THUMB_LIST, tv.mnDispListType);
		// Formats come from the rows on screen, so the wait lasts until the pair's row reports
		// RAW+JPEG.
		assertTrue(TestSupport.waitUntil(() -> thumbsShown(tv) && formats(tv).contains("RAW+JPEG"), 10000));
		assertTrue(formats(tv).toString(), formats(tv).contains("MOV"));
		for (ThumbViewActivity2.ThumbItemView row : rows(tv)) {
			assertEquals("one to a row", -1, row.mnItem2);
		}

		tv.findViewById(R.id.btn_thumb_grid_view).performClick();
		assertEquals(tv.DISP_THUMB_GRID, tv.mnDispListType);
	}
	/** Job 2: sort by date, folder and rating, each way round, and jump to a group. */
	@Test
	public void sortByDateFolderRatingAndJumpToAGroup() {
		File second = new File(mCard, "DCIM/101SIMUL");
		for (int i = 1; i <= 12; i++) {
			// Twelve pictures per folder, one second apart, with the 101SIMUL set a day later, so
			// IMG_0112 is the newest.
			jpeg(mFolder, String.format("IMG_%04d.JPG", i), 64, 48, Color.GRAY, T0 + i * 1000);
			jpeg(second, String.format("IMG_%04d.JPG", 100 + i), 64, 48, Color.GRAY, T0 + DAY + i * 1000);
		}
		ThumbViewActivity2 tv = openBrowse(24);
		assertEquals("newest day first", List.of("2024/05/11", "2024/05/10"), titles(tv));
		assertEquals("IMG_0112.JPG", names(tv.mListEx, 0).get(0));

		// Each case gives the sort type, the order button, the expected group titles, and the
		// first name in group 0, where null skips that check. Nothing is rated, so the rating sort
		// gives a single No rating group.
		Object[][] cases = {
			{ R.id.radioTypeFolder, R.id.order_up_imagebutton, List.of("100SIMUL", "101SIMUL"), "IMG_0001.JPG" },
			{ R.id.radioTypeFolder, R.id.order_down_imagebutton, List.of("101SIMUL", "100SIMUL"), "IMG_0112.JPG" },
			{ R.id.radioTypeDate, R.id.order_up_imagebutton, List.of("2024/05/10", "2024/05/11"), "IMG_0001.JPG" },
			{ R.id.radioTypeRating, R.id.order_down_imagebutton, List.of("No rating"), null },
			{ R.id.radioTypeDate, R.id.order_down_imagebutton, List.of("2024/05/11", "2024/05/10"), "IMG_0112.JPG" },
		};
		for (Object[] c : cases) {
			// Every case opens the sort dialog anew, and OK must close it.
			tv.findViewById(R.id.btn_thumb_sort).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((RadioGroup) dialog.findViewById(R.id.radioTypeGroup)).check((Integer) c[0]);
			dialog.findViewById((Integer) c[1]).performClick();
			dialog.findViewById(R.id.dialog_ok_button).performClick();
			assertFalse(dialog.isShowing());
			assertEquals(c[2], titles(tv));
			if (c[3] != null) assertEquals(c[3], names(tv.mListEx, 0).get(0));
			// Resorting regroups the list without losing any items.
			assertEquals(24, tv.getListIetmCount());
		}

		ExpandableListView lv = tv.mThumbListView;
		assertTrue(TestSupport.waitUntil(() -> thumbsShown(tv), 10000));
		// The list starts at group 0 before the jump.
		assertEquals(0, ExpandableListView.getPackedPositionGroup(lv.getExpandableListPosition(lv.getFirstVisiblePosition())));
		tv.findViewById(R.id.btn_thumb_jump).performClick();
		AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = jump.getListView();
		// Both day titles are offered in the current newest-first order, so index 1 is the older
		// day.
		assertEquals(2, choices.getCount());
		assertEquals("2024/05/10", choices.getItemAtPosition(1));
		shadowOf(jump).clickOnItem(1);
		jump.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Choosing index 1 and OK scrolls the list until group 1 is at the top.
		assertTrue(TestSupport.waitUntil(() -> ExpandableListView.getPackedPositionGroup(
				lv.getExpandableListPosition(lv.getFirstVisiblePosition())) == 1, 3000));
	}

	static void writeExif(File f, String orientation, boolean gps) {
		try {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			if (gps) {
				// Degrees, minutes and seconds as rationals, with the N and E references.
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,39/1,2934/100");
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "139/1,41/1,3012/100");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			}
			exif.saveAttributes();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static File[] saved() {
		File[] files = savedFolder().listFiles((dir, name) -> name.endsWith(".JPG"));
		// Only .JPG names count, and a missing folder makes listFiles return null, which becomes
		// an empty array.
		return files == null ? new File[0] : files;
	}

	/**
	 * Job 3: save selected pictures, fitted in 1920x1280, turned upright, with GPS, a RAW as its
	 * preview; a movie or an unsupported file is refused.
	 */
	@Test
	public void saveSelectedPicturesToThePhone() throws IOException {
		// The keySaveGpsInfo preference is set to true before the screen opens.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("keySaveGpsInfo", true).commit();
		File big = jpeg(mFolder, "IMG_0001.JPG", 2400, 1600, Color.RED, T0);
		writeExif(big, "6", true);
		// saveAttributes rewrites the file, so its time is set back to T0 afterwards.
		big.setLastModified(T0);
		jpeg(mFolder, "IMG_0002.JPG", 640, 480, Color.GREEN, T0 + 1000);
		bytes(mFolder, "MVI_0003.MOV", T0 + 2000);
		jpeg(mFolder, "MVI_0003.THM", 160, 120, Color.BLUE, T0 + 2000);
		bytes(mFolder, "IMG_0004.CR2", T0 + 3000);
		jpeg(mFolder, "IMG_0004.JPG", 600, 400, Color.YELLOW, T0 + 3000);
		bytes(mFolder, "IMG_0005.TIF", T0 + 4000);
		// Five entries: the CR2 and JPG of IMG_0004 count once, and the THM belongs to the movie.
		ThumbViewActivity2 tv = openBrowse(5);

		// Choice 0 enters save mode.
		enterShareMode(tv, 0);
		assertEquals(tv.getString(R.string.msg_save_mode), ((TextView) tv.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(View.VISIBLE, tv.findViewById(R.id.btn_thumb_download).getVisibility());
		tapItem(tv, "MVI_0003.MOV");
		assertEquals(tv.getString(R.string.msg_download_format_error), latestAlertMessage());
		tapItem(tv, "IMG_0005.TIF");
		assertEquals(tv.getString(R.string.msg_download_format_error), latestAlertMessage());
		// Refused items leave the selection count at 0.
		assertEquals(0, tv.mnShareCount);
		tapItem(tv, "IMG_0001.JPG");
		tapItem(tv, "IMG_0002.JPG");
		// Tapping the pair's CR2 selects the pair.
		tapItem(tv, "IMG_0004.CR2");
		assertEquals(3, tv.mnShareCount);

		tv.findViewById(R.id.btn_thumb_download).performClick();
		assertNotNull(tv.mSaveToTask);
		// The task field is cleared when saving ends; the wait allows up to 20 s.
		assertTrue("saved", TestSupport.waitUntil(() -> tv.mSaveToTask == null, 20000));
		File[] files = saved();
		assertEquals(3, files.length);
		for (File f : files) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), o);
			if (f.getName().endsWith("_IMG_0001.JPG")) {
				// 2400x1600 is scaled by 0.8 (the smaller of 1920/2400 and 1280/1600) to
				// 1920x1280, and orientation 6 turns it a quarter, giving 1280 wide and 1920 high.
				assertEquals("turned by orientation 6", 1280, o.outWidth);
				assertEquals(1920, o.outHeight);
				float[] latLong = new float[2];
				assertTrue("GPS tags", new ExifInterface(f.getPath()).getLatLong(latLong));
				assertEquals(35.66, latLong[0], 0.01);
			} else if (f.getName().endsWith("_IMG_0004.JPG")) {
				// The RAW is saved from the pair's 600x400 JPEG, which already fits, so it stays
				// 600 wide.
				assertEquals("the RAW's preview", 600, o.outWidth);
			} else {
				assertTrue(f.getName(), f.getName().endsWith("_IMG_0002.JPG"));
				assertEquals(640, o.outWidth);
				assertEquals(480, o.outHeight);
				// The source has no GPS, so the copy has none even with the preference on.
				assertNull(new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
			}
		}
		// In the default newest-first order, index 4 of the five entries is the oldest,
		// IMG_0001.JPG; after saving, its download status is SW_PARAM_ON.
		EOSItem first = tv.getEOSItem(0, 4);
		assertEquals(AdditionalItemParameter.SW_PARAM_ON, TestSupport.app().getItemParam(first).getDownloadStatus());
	}

	/** Job 3, cancel: the Cancel button of the progress stops the batch. */
	@Test
	public void cancelStopsTheSaveBatch() {
		for (int i = 1; i <= 4; i++) {
			jpeg(mFolder, String.format("IMG_%04d.JPG", i), 1200, 800, Color.RED, T0 + i * 1000);
		}
		ThumbViewActivity2 tv = openBrowse(4);
		enterShareMode(tv, 0);
		for (int i = 1; i <= 4; i++) {
			tapItem(tv, String.format("IMG_%04d.JPG", i));
		}
		tv.findViewById(R.id.btn_thumb_download).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancel leaves the dialog open with its wait progress visible; the dialog closes only
		// once the task has ended.
		assertEquals(View.VISIBLE, progress.findViewById(R.id.downloaddlg_wait_progress).getVisibility());
		assertTrue(TestSupport.waitUntil(() -> tv.mSaveToTask == null, 20000));
		assertFalse(progress.isShowing());
		// Fewer than four files shows that the batch stopped early.
		assertTrue("stopped before the end", saved().length < 4);
	}

	/** Job 4: delete selected pictures on the camera, a RAW with its JPEG; a protected one is refused. */
	@Test
	public void deleteSelectedPicturesOnTheCamera() {
		File one = jpeg(mFolder, "IMG_0001.JPG", 240, 160, Color.RED, T0);
		File two = jpeg(mFolder, "IMG_0002.JPG", 240, 160, Color.GREEN, T0 + 1000);
		File raw = bytes(mFolder, "IMG_0002.CR2", T0 + 1000);
		File locked = jpeg(mFolder, "IMG_0003.JPG", 240, 160, Color.BLUE, T0 + 2000);
		// Made read-only for every user; the screen must refuse it as protected.
		assertTrue(locked.setWritable(false, false));
		ThumbViewActivity2 tv = openBrowse(3);

		// Choice 1 enters delete mode.
		enterShareMode(tv, 1);
		assertEquals(tv.getString(R.string.msg_delete_mode), ((TextView) tv.findViewById(R.id.textTitle)).getText().toString());
		tapItem(tv, "IMG_0003.JPG");
		assertEquals(tv.getString(R.string.msg_file_protected), latestAlertMessage());
		assertEquals(0, tv.mnShareCount);
		tapItem(tv, "IMG_0001.JPG");
		// Tapping the CR2 head selects the pair, so both of its files go.
		tapItem(tv, "IMG_0002.CR2");
		assertEquals(2, tv.mnShareCount);

		tv.findViewById(R.id.btn_thumb_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tv.getString(R.string.alert_dialog_delete_picture), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the delete task to clear and for the list to shrink to the one protected
		// picture.
		assertTrue(TestSupport.waitUntil(() -> tv.mDeleteTask == null && tv.getListIetmCount() == 1, 10000));
		assertFalse(one.exists());
		assertFalse("the RAW and its JPEG", two.exists() || raw.exists());
		assertTrue(locked.exists());
		assertEquals(List.of("IMG_0003.JPG"), names(tv.mListEx, 0));
	}

	/** Job 9: pictures added to or removed from the camera show up; a disconnect closes both screens. */
	@Test
	public void liveUpdatesAndDisconnect() {
		jpeg(mFolder, "IMG_0001.JPG", 240, 160, Color.RED, T0);
		File two = jpeg(mFolder, "IMG_0002.JPG", 240, 160, Color.GREEN, T0 + 1000);
		ActivityController<ThumbViewActivity2> tvc = openBrowseController(2);
		ThumbViewActivity2 tv = tvc.get();

		File three = jpeg(mFolder, "IMG_0003.JPG", 240, 160, Color.BLUE, T0 + 2000);
		// The new file is announced by queuing object event 516 with its ref.
		SDK.Sim.queueObjectEvent(516, SDK.Sim.refFor(three));
		assertTrue("added", TestSupport.waitUntil(() -> tv.getListIetmCount() == 3, 10000));
		// Newest first, so the added picture leads group 0.
		assertEquals("IMG_0003.JPG", names(tv.mListEx, 0).get(0));

		// The ref is taken while the file still exists; then the file is deleted and event 517 is
		// queued with that ref.
		int ref = SDK.Sim.refFor(two);
		assertTrue(two.delete());
		SDK.Sim.queueObjectEvent(517, ref);
		assertTrue("removed", TestSupport.waitUntil(() -> tv.getListIetmCount() == 2, 10000));
		assertEquals(List.of("IMG_0003.JPG", "IMG_0001.JPG"), names(tv.mListEx, 0));

		tapItem(tv, "IMG_0001.JPG");
		ActivityController<PictureViewActivity> pvc = TestSupport.follow(tv, PictureViewActivity.class);
		PictureViewActivity pv = pvc.get();
		assertFalse(pv.isFinishing());
		SDK.Sim.cameraShutdown();
		// Shutting the camera down makes the picture screen finish.
		assertTrue(TestSupport.waitUntil(() -> pv.isFinishing(), 10000));
		// back on the thumbnail screen, which closes too
		pvc.pause();
		tvc.resume();
		assertTrue(tv.isFinishing());
		// No connected camera is left afterwards.
		assertFalse(EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().isConnected());
	}
}
