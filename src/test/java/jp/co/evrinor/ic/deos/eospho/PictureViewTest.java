/*
 * Drives the picture screen under Robolectric with native graphics. Each test writes JPEG or movie
 * files into a simulated camera card folder and opens the thumbnail screen with BrowseTest. It
 * taps one item and follows that tap into a PictureViewActivity controller. The tests then act on
 * buttons, swipes, taps and dialogs, and they check the activity's fields, its views, the card
 * files and the saved files. Background work is awaited by polling with TestSupport.waitUntil.
 * mBrowse keeps the thumbnail controller so that a test can return to that screen after closing a
 * picture.
 */
package jp.co.evrinor.ic.deos.eospho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenrovex.eos.EOSItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Issue 3, the picture screen: jobs 5-8, opened from the thumbnail screen started at the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureViewTest {
	File mCard;
	File mFolder;
	/**
	 * Set by openPicture or directly by a test, and used later to resume the thumbnail screen.
	 */
	ActivityController<ThumbViewActivity2> mBrowse;

	@Before
	public void setUp() {
		// resetCamera returns the card root, and the pictures go under its DCIM/100SIMUL folder.
		mCard = TestSupport.resetCamera();
		mFolder = new File(mCard, "DCIM/100SIMUL");
		BrowseTest.phoneStorage();
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	/** Three pictures, newest first on screen: IMG_0003 blue, IMG_0002 green, IMG_0001 red. */
	void threePictures() {
		BrowseTest.jpeg(mFolder, "IMG_0001.JPG", 300, 200, Color.RED, BrowseTest.T0);
		BrowseTest.jpeg(mFolder, "IMG_0002.JPG", 300, 200, Color.GREEN, BrowseTest.T0 + 1000);
		BrowseTest.jpeg(mFolder, "IMG_0003.JPG", 300, 200, Color.BLUE, BrowseTest.T0 + 2000);
	}

	/**
	 * nItems is the number of items the thumbnail screen is expected to list before the tap, and
	 * name is the item that gets tapped.
	 */
	ActivityController<PictureViewActivity> openPicture(int nItems, String name) {
		mBrowse = BrowseTest.openBrowseController(nItems);
		BrowseTest.tapItem(mBrowse.get(), name);
		ActivityController<PictureViewActivity> controller = TestSupport.follow(mBrowse.get(), PictureViewActivity.class);
		PictureViewActivity pv = controller.get();
		// Confirms that the screen opened on the tapped item, not on the first one in the list.
		assertEquals(name, current(pv).getItemName());
		return controller;
	}

	static EOSItem current(PictureViewActivity pv) {
		// The list is indexed by mnPictureIndex, an Integer that is unboxed for get.
		return pv.mPictureList.get(pv.mnPictureIndex);
	}

	/** The page shows the picture decoded from the full image. */
	static boolean fullImageShown(PictureViewActivity pv) {
		// All three must hold: the item has a downloaded image path, no resize decode is still
		// pending, and the slide view holds a bitmap for the current index.
		return current(pv).getImagePath() != null && pv.mAsyncDecodeResizeImage == null
				&& pv.mSlideView.is_setBitmap(pv.mnPictureIndex);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Sends down, two moves and up across 120 ms at mid height. Moving from right to left goes to
	 * the next, older picture, and moving left to right goes back.
	 */
	static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
	}

	static void closePicture(ActivityController<PictureViewActivity> pvc, ActivityController<ThumbViewActivity2> tvc) {
		// The return button only finishes the picture screen. Robolectric does not move the other
		// activity, so the test pauses this controller and resumes the thumbnail controller
		// itself.
		pvc.get().findViewById(R.id.btn_return_back).performClick();
		assertTrue(pvc.get().isFinishing());
		pvc.pause();
		tvc.resume();
	}

	/** Job 5: full size from the grid, paged by swiping; the info panel and the bars toggle. */
	@Test
	public void openFullSizeAndPageBySwiping() throws Exception {
		threePictures();
		File third = new File(mFolder, "IMG_0003.JPG");
		ExifInterface exif = new ExifInterface(third.getPath());
		exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
		exif.setAttribute(ExifInterface.TAG_F_NUMBER, "5.6");
		exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "400");
		exif.saveAttributes();
		// saveAttributes rewrites the file, so its modification time is set back to keep IMG_0003
		// the newest, at index 0.
		third.setLastModified(BrowseTest.T0 + 2000);
		PictureViewActivity pv = openPicture(3, "IMG_0002.JPG").get();
		// IMG_0002 is the middle of the three pictures, so it is at index 1.
		assertEquals(1, pv.mnPictureIndex.intValue());
		assertTrue("full image", TestSupport.waitUntil(() -> fullImageShown(pv), 10000));
		PictureViewSlideView slide = pv.mSlideView;
		assertTrue(slide.getWidth() > 0);
		// The drawn page must hold more than 1000 green pixels, which shows the decoded picture is
		// painted and not a blank page.
		assertTrue("green page", BrowseTest.countColor(BrowseTest.draw(slide), Color.GREEN, 40) > 1000);

		// Swiping from index 1 to index 2 lands on IMG_0001, the red picture, and no green from
		// the previous page may remain.
		swipe(slide, slide.getWidth() * 0.8f, slide.getWidth() * 0.1f);
		assertEquals(2, slide.get_SelectImageIndex());
		assertEquals(2, pv.mnPictureIndex.intValue());
		assertTrue(TestSupport.waitUntil(() -> fullImageShown(pv), 10000));
		Bitmap page = BrowseTest.draw(slide);
		assertTrue("red page", BrowseTest.countColor(page, Color.RED, 40) > 1000);
		assertEquals(0, BrowseTest.countColor(page, Color.GREEN, 40));
		// A swipe past the last page leaves the index at 2. The two backward swipes after it go 2
		// to 1 and then 1 to 0.
		swipe(slide, slide.getWidth() * 0.8f, slide.getWidth() * 0.1f);
		assertEquals("no page after the last", 2, slide.get_SelectImageIndex());
		swipe(slide, slide.getWidth() * 0.1f, slide.getWidth() * 0.8f);
		swipe(slide, slide.getWidth() * 0.1f, slide.getWidth() * 0.8f);
		assertEquals("IMG_0003.JPG", current(pv).getItemName());

		View info = pv.findViewById(R.id.picview_information_layout_portrait);
		assertEquals(View.GONE, info.getVisibility());
		pv.findViewById(R.id.btnDisplayInfo).performClick();
		assertEquals(View.VISIBLE, info.getVisibility());
		// The info text fills in asynchronously, so the test waits for the exposure field before
		// reading the other fields.
		assertTrue(TestSupport.waitUntil(() -> text(info, R.id.textTv).length() > 0, 5000));
		assertEquals("IMG_0003", text(info, R.id.textName));
		assertEquals("JPEG", text(info, R.id.picview_imagetype_text));
		assertEquals("2024/05/10 12:00:02", text(info, R.id.textDate));
		// An exposure of 0.008 s is shown as 1/125, because 1 / 0.008 = 125. The F-number and ISO
		// keep the values written to EXIF.
		assertEquals("1/125 F5.6 400", text(info, R.id.textTv) + " " + text(info, R.id.textAv) + " " + text(info, R.id.textISO));
		assertEquals(View.VISIBLE, info.findViewById(R.id.picview_information_layout_still).getVisibility());

		// A tap in the centre hides the action bar and the info panel together, and a second tap
		// brings both back, because the panel was open.
		BrowseTest.tap(slide, slide.getWidth() / 2f, slide.getHeight() / 2f);
		assertEquals("a tap hides the bars", View.GONE, pv.findViewById(R.id.layoutActionbar).getVisibility());
		assertEquals(View.GONE, info.getVisibility());
		BrowseTest.tap(slide, slide.getWidth() / 2f, slide.getHeight() / 2f);
		assertEquals(View.VISIBLE, pv.findViewById(R.id.layoutActionbar).getVisibility());
		assertEquals(View.VISIBLE, info.getVisibility());
		pv.findViewById(R.id.btnDisplayInfo).performClick();
		assertEquals(View.GONE, info.getVisibility());
	}

	/** Job 6: a rating goes to the camera, shows in the stars and in the rating sort. */
	@Test
	public void ratePicture() {
		threePictures();
		ActivityController<PictureViewActivity> pvc = openPicture(3, "IMG_0001.JPG");
		PictureViewActivity pv = pvc.get();
		pv.findViewById(R.id.btn_rating).performClick();
		assertEquals(View.VISIBLE, pv.findViewById(R.id.layoutRating).getVisibility());
		// the user touches the middle of the third of the five stars
		RatingBar bar = (RatingBar) pv.findViewById(R.id.ratingBar);
		// Layout is run first so that the bar has a real width and padding when the touch point is
		// computed.
		shadowOf(Looper.getMainLooper()).idle();
		// Half of the padded content width equals 2.5 of the five star widths, which is inside the
		// third star; the test expects this to be stored as rating 3.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.5f;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0);
			bar.dispatchTouchEvent(e);
			e.recycle();
		}
		assertTrue("stored", TestSupport.waitUntil(() -> current(pv).getRating() == EOSItem.RatingValue.EOS_RATING_VALUE_3, 10000));
		View info = pv.findViewById(R.id.picview_information_layout_portrait);
		// The display follows the stored value asynchronously: the third star image becomes
		// visible and the fourth stays invisible.
		assertTrue("3 stars", TestSupport.waitUntil(() -> info.findViewById(R.id.picview_star_image3).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.INVISIBLE, info.findViewById(R.id.picview_star_image4).getVisibility());
		pv.findViewById(R.id.picview_rating_exit_button).performClick();
		assertEquals(View.VISIBLE, pv.findViewById(R.id.layoutTools).getVisibility());

		// Back on the thumbnail screen, sorting by rating gives one group with three stars holding
		// only IMG_0001, followed by a group with no rating.
		closePicture(pvc, mBrowse);
		ThumbViewActivity2 tv = mBrowse.get();
		tv.findViewById(R.id.btn_thumb_sort).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioGroup) dialog.findViewById(R.id.radioTypeGroup)).check(R.id.radioTypeRating);
		dialog.findViewById(R.id.dialog_ok_button).performClick();
		assertEquals(List.of("★★★", "No rating"), BrowseTest.titles(tv));
		assertEquals(List.of("IMG_0001.JPG"), BrowseTest.names(tv.mListEx, 0));
	}

	/** Job 7: save the shown picture, then share it as a JPEG. */
	@Test
	public void saveAndShareOnePicture() {
		threePictures();
		PictureViewActivity pv = openPicture(3, "IMG_0002.JPG").get();
		pv.findViewById(R.id.btn_download).performClick();
		// mAsyncLinkOperation going back to null marks the end of the save.
		assertTrue("saved", TestSupport.waitUntil(() -> pv.mAsyncLinkOperation == null, 10000));
		File[] saved = BrowseTest.saved();
		assertEquals(1, saved.length);
		// The saved name keeps the card name after a prefix that comes from the save.
		assertTrue(saved[0].getName().endsWith("_IMG_0002.JPG"));
		assertEquals(View.VISIBLE, pv.findViewById(R.id.picview_dlstate_image).getVisibility());

		pv.findViewById(R.id.btn_mail).performClick();
		assertTrue("shared", TestSupport.waitUntil(() -> pv.mAsyncLinkOperation == null, 10000));
		Intent send = shadowOf(pv).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared file is sent as a file Uri whose path lies in the .temp folder inside the
		// saved folder.
		File sent = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(sent.exists());
		assertEquals(new File(BrowseTest.savedFolder(), ".temp"), sent.getParentFile());
		// Sharing leaves the count of saved pictures at one.
		assertEquals(1, BrowseTest.saved().length);
	}

	/** Job 8: delete the shown picture on the camera; deleting the last one closes the screen. */
	@Test
	public void deleteOnePictureAndTheLastCloses() {
		File one = BrowseTest.jpeg(mFolder, "IMG_0001.JPG", 300, 200, Color.RED, BrowseTest.T0);
		File two = BrowseTest.jpeg(mFolder, "IMG_0002.JPG", 300, 200, Color.GREEN, BrowseTest.T0 + 1000);
		PictureViewActivity pv = openPicture(2, "IMG_0002.JPG").get();

		pv.findViewById(R.id.btn_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the confirm dialog is accepted, the delete runs in the background, so the test
		// waits for the list to shrink to one item.
		assertTrue(TestSupport.waitUntil(() -> pv.mPictureList.size() == 1, 10000));
		assertFalse(two.exists());
		assertEquals("IMG_0001.JPG", current(pv).getItemName());
		// The remaining picture sits at slide index 0, which is the first page.
		assertEquals(1, pv.mSlideView.get_SelectImageIndex() + 1);
		assertFalse(pv.isFinishing());

		// Deleting the only remaining picture finishes the activity and does not leave an empty
		// screen.
		pv.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("closed", TestSupport.waitUntil(() -> pv.isFinishing(), 10000));
		assertFalse(one.exists());
	}
	/** Saving a picture whose download failed downloads it again (the save waits for that download). */
	@Test
	public void saveAfterAFailedDownloadFetchesThePictureAgain() {
		threePictures();
		File card = new File(mFolder, "IMG_0002.JPG");
		File away = new File(mCard, "IMG_0002.away");
		mBrowse = BrowseTest.openBrowseController(3);
		// Waiting for the thumbnails first means that only the full-size download meets the
		// missing file.
		assertTrue(TestSupport.waitUntil(() -> BrowseTest.thumbsShown(mBrowse.get()), 10000));
		// Renaming the card file away makes the full-image download fail, which leaves the image
		// path null.
		assertTrue(card.renameTo(away));
		BrowseTest.tapItem(mBrowse.get(), "IMG_0002.JPG");
		PictureViewActivity pv = TestSupport.follow(mBrowse.get(), PictureViewActivity.class).get();
		assertTrue("the download asked for", pv.mAsyncDownloadRequestTask.isWorking());
		assertTrue("the download failed", TestSupport.waitUntil(() -> !pv.mAsyncDownloadRequestTask.isWorking(), 10000));
		assertEquals(null, current(pv).getImagePath());

		// With the file back in place, the save has to request the download again before it can
		// store the picture.
		assertTrue(away.renameTo(card));
		pv.findViewById(R.id.btn_download).performClick();
		assertTrue("saved", TestSupport.waitUntil(() -> pv.mAsyncLinkOperation == null, 10000));
		assertEquals(1, BrowseTest.saved().length);
	}
	/** The picture screen refuses to save or share a movie and to delete a protected picture. */
	@Test
	public void refusesToSaveAMovieOrDeleteAProtectedPicture() {
		// The movie, with its THM thumbnail, is newer than IMG_0002, so it is listed first and is
		// the picture that gets opened.
		BrowseTest.bytes(mFolder, "MVI_0001.MOV", BrowseTest.T0 + 1000);
		BrowseTest.jpeg(mFolder, "MVI_0001.THM", 160, 120, Color.BLUE, BrowseTest.T0 + 1000);
		File locked = BrowseTest.jpeg(mFolder, "IMG_0002.JPG", 300, 200, Color.RED, BrowseTest.T0);
		// The file is made read-only for every user, and the screen treats it as a protected
		// picture.
		assertTrue(locked.setWritable(false, false));
		PictureViewActivity pv = openPicture(2, "MVI_0001.MOV").get();
		View info = pv.findViewById(R.id.picview_information_layout_portrait);
		assertEquals(View.VISIBLE, pv.findViewById(R.id.picview_itemtype_image).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.picview_information_layout_movie).getVisibility());
		assertEquals("MOV", text(info, R.id.picview_imagetype_text));

		// Save and share both show the file-format alert for the movie and start no link
		// operation.
		for (int button : new int[] { R.id.btn_download, R.id.btn_mail }) {
			pv.findViewById(button).performClick();
			assertEquals(pv.getString(R.string.msg_file_format_error), BrowseTest.latestAlertMessage());
			assertEquals(null, pv.mAsyncLinkOperation);
		}

		swipe(pv.mSlideView, pv.mSlideView.getWidth() * 0.8f, pv.mSlideView.getWidth() * 0.1f);
		assertEquals("IMG_0002.JPG", current(pv).getItemName());
		assertEquals(View.GONE, pv.findViewById(R.id.picview_itemtype_image).getVisibility());
		pv.findViewById(R.id.btn_delete).performClick();
		assertEquals(pv.getString(R.string.msg_file_protected), BrowseTest.latestAlertMessage());
		// No confirm dialog is created for the protected picture.
		assertEquals(null, pv.mDeleteAlertDialog);
		// The condition never holds, so this is a fixed 500 ms pause that gives any stray delete
		// time to run before the file and the list are checked.
		TestSupport.waitUntil(() -> false, 500);
		assertTrue(locked.exists());
		assertEquals(2, pv.mPictureList.size());
	}
}
