/*
 * Holds mutable per-item UI flags and a thumbnail in volatile fields, so a write on one thread is
 * seen on any other without locking.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.graphics.Bitmap;

/**
 * Per-item UI state kept by TheApp: the cached thumbnail, the selection in the thumbnail screen
 * and whether the item was saved to the phone in this session.
 */
public class AdditionalItemParameter {
	/**
	 * These values are used for both the select and the download flags, and both flags start OFF.
	 */
	static final int SW_PARAM_OFF = 0;
	static final int SW_PARAM_ON = 1;

	private volatile Bitmap mThumb = null;
	private volatile int mSelect = SW_PARAM_OFF;
	private volatile int mDownloadStatus = SW_PARAM_OFF;

	public Bitmap getThumb() {
		return mThumb;
	}

	/** The previous bitmap is not recycled: it may still be shown elsewhere. */
	public void setThumb(Bitmap thumb) {
		mThumb = thumb;
	}

	public int getSelect() {
		return mSelect;
	}

	public void setSelect(int select) {
		mSelect = select;
	}

	public int getDownloadStatus() {
		return mDownloadStatus;
	}

	public void setDownloadStatus(int status) {
		mDownloadStatus = status;
	}
}
