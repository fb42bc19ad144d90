/*
 * Draws the selected page and its two neighbours one view width apart, shifted by the drag offset.
 * Page state is guarded by the view's own lock, so the owner may call the setters from another
 * thread; they redraw through postInvalidate. requestPages reads the state under the lock and
 * calls the listener outside it. changePage drops the bitmaps of pages further away before asking
 * for the new ones. Pages are numbered 0 to mnMaxPage - 1.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Page-by-page picture view. The listener supplies each page's bitmap through set_Image when the
 * view asks for it with request(); the view fits it into the area left by the margins, pages by a
 * horizontal swipe and reports a single tap as notify_TouchEvent(1, null). Bitmaps are shared with
 * the thumbnail cache, so they are only dropped, never recycled here.
 */
public class PictureViewSlideView extends View {
	public interface PictureViewSlideViewI {
		void request(int i_nImageIndex, int i_nImageType);
		void notify_TouchEvent(int i_nEventMode, PointF iPoint);
		void notify_SlideView();
	}

	private final PictureViewSlideViewI mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Page index to bitmap; a missing key means the page is still to be asked for.
	 */
	private final SparseArray<Bitmap> mImages = new SparseArray<Bitmap>();
	private final SparseBooleanArray mUnsupported = new SparseBooleanArray();
	private final RectF mMargin = new RectF();
	private int mnMaxPage = 0;
	private int mnSelect = 0;
	/**
	 * Set while a refresh runnable is queued, so many notifyDataSetChanged calls made before it
	 * runs post only one.
	 */
	private boolean mfNotifyPosted = false;
	private Bitmap mbmpQuestion;

	// Touch state: a tap is a release within 8 dp and 300 ms of the press (as the live preview's
	// tap); a drag beyond 8 dp moves the pages, and one beyond a quarter of the width turns them.
	private float mDownX, mDownY, mScrollX;
	private long mDownTime;
	private boolean mfDragging, mfTouching;

	public PictureViewSlideView(Context context, PictureViewSlideViewI listener, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mListener = listener;
		mbmpQuestion = BitmapFactory.decodeResource(getResources(), R.drawable.question);
		setBackgroundColor(getResources().getColor(R.color.image_back));
	}

	public synchronized void set_MaxPage(int n) {
		mnMaxPage = n;
		postInvalidate();
	}

	public synchronized void set_SelectImageIndex(int i) {
		mnSelect = i;
		// A jump to another page drops any partial drag offset.
		mScrollX = 0;
		postInvalidate();
	}

	public synchronized int get_SelectImageIndex() {
		return mnSelect;
	}

	/** Asks for the current page and its neighbours that hold no bitmap; runs on the UI thread. */
	public void notifyDataSetChanged() {
		synchronized (this) {
			if (mfNotifyPosted) return;
			mfNotifyPosted = true;
		}
		mHandler.post(new Runnable() {
			public void run() {
				synchronized (PictureViewSlideView.this) {
					mfNotifyPosted = false;
				}
				requestPages(false);
				invalidate();
			}
		});
	}

	/**
	 * The current page is asked for as type 1 and the neighbours as type 0, each only when it is
	 * missing, except that after a page change the current page is always asked for again.
	 * Example: with nothing loaded, page 0 of 5 asks for 0 and 1, never -1.
	 */
	private void requestPages(boolean fPageChanged) {
		int nSelect, nMax;
		boolean fCur, fPrev, fNext;
		synchronized (this) {
			nSelect = mnSelect;
			nMax = mnMaxPage;
			fCur = fPageChanged || !is_setBitmap(nSelect);
			fPrev = !is_setBitmap(nSelect - 1);
			fNext = !is_setBitmap(nSelect + 1);
		}
		// Nothing is asked for while the selection is out of range, as when there are no pages.
		if (nSelect < 0 || nSelect >= nMax) return;
		if (fCur) mListener.request(nSelect, 1);
		if (fPrev && nSelect - 1 >= 0) mListener.request(nSelect - 1, 0);
		if (fNext && nSelect + 1 < nMax) mListener.request(nSelect + 1, 0);
	}

	public synchronized void set_Image(int index, Bitmap bmp, boolean isSupported) {
		// A null bitmap empties the page, but the unsupported flag is still recorded for it.
		if (bmp == null) mImages.remove(index);
		else mImages.put(index, bmp);
		mUnsupported.put(index, !isSupported);
		postInvalidate();
	}

	public synchronized boolean is_setBitmap(int index) {
		return mImages.get(index) != null;
	}

	public synchronized void clear() {
		mImages.clear();
		mUnsupported.clear();
		postInvalidate();
	}

	/** Removes page i; the later pages move down and the selection stays on the same picture if it can. */
	public synchronized void delete_ImageIndex(int i) {
		if (i < 0 || i >= mnMaxPage) return;
		// Example: 4 pages with page 3 selected, delete 1. Pages 2 and 3 move to 1 and 2, the
		// count becomes 3, and since 1 < 3 the selection becomes 2, the same picture. Deleting the
		// selected last page moves the selection back one.
		for (int n = i; n < mnMaxPage - 1; n++) {
			Bitmap bmp = mImages.get(n + 1);
			if (bmp == null) mImages.remove(n);
			else mImages.put(n, bmp);
			mUnsupported.put(n, mUnsupported.get(n + 1));
		}
		mImages.remove(mnMaxPage - 1);
		mUnsupported.delete(mnMaxPage - 1);
		mnMaxPage--;
		if (i < mnSelect) mnSelect--;
		// Becomes 0 when the last remaining page is deleted.
		if (mnSelect >= mnMaxPage) mnSelect = Math.max(0, mnMaxPage - 1);
		postInvalidate();
	}

	public synchronized void setMargin(RectF m) {
		mMargin.set(m);
		postInvalidate();
	}

	/** The area a picture is fitted into. */
	private RectF getPictureArea() {
		return new RectF(mMargin.left, mMargin.top, getWidth() - mMargin.right, getHeight() - mMargin.bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (this) {
			int nWidth = getWidth();
			for (int nPage = mnSelect - 1; nPage <= mnSelect + 1; nPage++) {
				if (nPage < 0 || nPage >= mnMaxPage) continue;
				RectF area = getPictureArea();
				// Neighbours sit a full view width to the left or right of the selection, and the
				// whole row moves by mScrollX during a drag.
				area.offset((nPage - mnSelect) * nWidth + mScrollX, 0);
				// Pages entirely off screen are skipped.
				if (area.right < 0 || area.left > nWidth) continue;
				drawPage(canvas, area, mImages.get(nPage), mUnsupported.get(nPage));
			}
		}
	}

	private void drawPage(Canvas canvas, RectF area, Bitmap bmp, boolean fUnsupported) {
		if (fUnsupported) {
			// The unsupported-file placeholder: a grey 3:2 panel with the question icon.
			RectF rcPanel = fitRect(3, 2, area);
			Paint paintFill = new Paint();
			paintFill.setColor(Color.rgb(200, 200, 200));
			canvas.drawRect(rcPanel, paintFill);
			if (mbmpQuestion != null) {
				RectF rcIcon = new RectF(rcPanel);
				rcIcon.inset(rcPanel.height() / 3, rcPanel.height() / 3);
				canvas.drawBitmap(mbmpQuestion, null, fitRect(mbmpQuestion.getWidth(), mbmpQuestion.getHeight(), rcIcon), null);
			}
		} else if (bmp != null && !bmp.isRecycled()) {
			RectF rcImage = fitRect(bmp.getWidth(), bmp.getHeight(), area);
			((TheApp) getContext().getApplicationContext()).drawDropShadow(canvas, rcImage, MyUtilLib.scrDPI(4));
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			canvas.drawBitmap(bmp, null, rcImage, paint);
		}
	}

	/**
	 * Returns the largest w:h rectangle centred in area: a 3:2 panel in a 300 x 300 area at the
	 * origin becomes 300 x 200, from y 50 to 250.
	 */
	private static RectF fitRect(float w, float h, RectF area) {
		RectF rc = new RectF();
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, w, h), area, Matrix.ScaleToFit.CENTER);
		matrix.mapRect(rc, new RectF(0, 0, w, h));
		return rc;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float px = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = px;
			mDownY = event.getY();
			mDownTime = event.getEventTime();
			mfDragging = false;
			mfTouching = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// mfTouching is false after a cancel, so moves and lifts with no down before them are
			// ignored.
			if (!mfTouching) break;
			if (!mfDragging && (Math.abs(px - mDownX) >= MyUtilLib.scrDPI(8) || Math.abs(event.getY() - mDownY) >= MyUtilLib.scrDPI(8))) {
				mfDragging = true;
			}
			if (mfDragging) {
				synchronized (this) {
					mScrollX = px - mDownX;
					// No page beyond either end: the picture does not follow the finger there.
					if ((mScrollX > 0 && mnSelect <= 0) || (mScrollX < 0 && mnSelect >= mnMaxPage - 1)) mScrollX = 0;
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mfTouching) break;
			mfTouching = false;
			// Anything that is not a tap counts as a swipe: it turns the page or, if it is short,
			// springs back to offset 0.
			float dx = px - mDownX;
			if (!mfDragging && Math.abs(dx) < MyUtilLib.scrDPI(8) && Math.abs(event.getY() - mDownY) < MyUtilLib.scrDPI(8)
					&& (event.getEventTime() - mDownTime) <= 300) {
				mListener.notify_TouchEvent(1, null);
			} else {
				int nNew;
				synchronized (this) {
					nNew = mnSelect;
					// A left drag beyond a quarter of the width goes to the next page: on a 1080
					// px view that means dx of -270 or less. A drag past either end keeps the
					// page.
					if (dx <= -getWidth() / 4f && mnSelect < mnMaxPage - 1) nNew = mnSelect + 1;
					else if (dx >= getWidth() / 4f && mnSelect > 0) nNew = mnSelect - 1;
					mScrollX = 0;
				}
				if (nNew != get_SelectImageIndex()) changePage(nNew);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			mfTouching = false;
			synchronized (this) {
				mScrollX = 0;
			}
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	/** A user swipe: the pages more than one away are dropped, the listener told, the new page asked for. */
	private void changePage(int nNew) {
		synchronized (this) {
			mnSelect = nNew;
			// Iterates from the end so that removeAt does not shift the entries still to be
			// visited.
			for (int n = mImages.size() - 1; n >= 0; n--) {
				if (Math.abs(mImages.keyAt(n) - nNew) > 1) mImages.removeAt(n);
			}
		}
		// The listener hears of the change before the new pages are asked for.
		mListener.notify_SlideView();
		requestPages(true);
	}
}
