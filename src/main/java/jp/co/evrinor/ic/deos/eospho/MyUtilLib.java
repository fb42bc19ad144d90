/*
 * Keeps the display density as static state, so init must run before scrDPI returns real pixels;
 * until then density 1 maps dp to pixels one to one.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen scaling (dp to pixels) and the JPEG resize/rotate writers used for display copies and
 * for the pictures saved to the phone.
 */
public class MyUtilLib {
	private static float sDensity = 1.0f;

	static void init(Context context) {
		sDensity = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Rounds to whole pixels: 13 dp at density 2.75 is 35.75, so 36.
	 */
	static int scrDPI(int dp) {
		return Math.round(dp * sDensity);
	}

	static float scrDPI(float dp) {
		return dp * sDensity;
	}

	/**
	 * Scales src (srcW x srcH) to dstW x dstH, turns it clockwise by rotateDeg and writes it as a
	 * JPEG to dstPath. Returns 0 on success. src itself is never recycled.
	 */
	static int resizeBitmap(Bitmap src, String dstPath, int dstW, int dstH, int srcW, int srcH, int rotateDeg) {
		Matrix matrix = new Matrix();
		matrix.postScale((float) dstW / srcW, (float) dstH / srcH);
		// Both are post-multiplied, so the scale applies first and the rotation turns the scaled
		// image.
		matrix.postRotate(rotateDeg);
		Bitmap dst;
		try {
			dst = Bitmap.createBitmap(src, 0, 0, srcW, srcH, matrix, true);
		} catch (RuntimeException | OutOfMemoryError e) {
			return -1;
		}
		int err = -1;
		try (FileOutputStream out = new FileOutputStream(dstPath)) {
			if (dst.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
				err = 0;
			}
		} catch (IOException e) {
			err = -1;
		} finally {
			// createBitmap can return src itself, so dst is recycled only when it is a new bitmap.
			if (dst != src) {
				dst.recycle();
			}
		}
		return err;
	}

	/**
	 * Reads the JPEG at srcPath, scales it to dstW x dstH, turns it clockwise by rotateDeg and
	 * writes it to dstPath. Decodes with the largest power-of-two sample size that keeps at least
	 * the target size. Returns 0 on success.
	 */
	static int resizeJpeg(String srcPath, String dstPath, int dstW, int dstH, int rotateDeg) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the size is read; a file that cannot be decoded leaves
		// outWidth not positive.
		BitmapFactory.decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0 || dstW <= 0 || dstH <= 0) {
			return -1;
		}
		int sample = 1;
		// Example: 6000 x 4000 to 1500 x 1000. Sample 2 gives 3000 x 2000 and 4 gives 1500 x 1000;
		// 8 would drop below the target, so the sample is 4.
		while (options.outWidth / (sample * 2) >= dstW && options.outHeight / (sample * 2) >= dstH) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap src;
		try {
			src = BitmapFactory.decodeFile(srcPath, options);
		} catch (OutOfMemoryError e) {
			return -1;
		}
		if (src == null) {
			return -1;
		}
		int err = resizeBitmap(src, dstPath, dstW, dstH, src.getWidth(), src.getHeight(), rotateDeg);
		// src was decoded here, so it is recycled here once it has been written.
		src.recycle();
		return err;
	}
}
