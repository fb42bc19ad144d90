/*
 * Fetches a camera item's thumbnail and writes it as a cropped JPEG in its own static folder,
 * separate from the image folder. In info-only mode, executeCommand only stores the new image
 * info. Otherwise it downloads the thumbnail bytes and their info, decodes them, crops to the
 * effective rectangle and writes the JPEG. It then keeps a decoded copy as the Bitmap returned by
 * getImage. tryCancel and cancel set the shared mCancelFlag and reset the thumbnail state.
 */
package com.fenrovex.eos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class EOSDownloadThumbCommand extends EOSCameraCommand  implements SDK.DownLoadCancel {

    public EOSDownloadThumbCommand(EOSCamera inCamera, EOSItem inItem) {
        this(inCamera, inItem, false);
    }

    public EOSDownloadThumbCommand(EOSCamera inCamera, EOSItem inItem, boolean inIsImageInfoOnly) {
        super(inCamera);

        mItem = inItem;
        mIsImageInfoOnly = inIsImageInfoOnly;
        mCancelFlag = new SDK.ObjectContainer(false);

        // This folder path is private to this class, so it does not share its directory with the
        // image commands; a deleted folder is recreated.
        if (sDirPath != null) {
            File dir = new File(sDirPath);
            if (!dir.exists()) {
                sDirPath = null;
            }
        }
        if (sDirPath == null) {
            File dir = new File(EOSCore.getInstance().getAppContext().getFilesDir(),
                    "EOSThunbImage");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            sDirPath = dir.getPath();
        }
    }

    public boolean tryCancel(Object inParam) {
        EOSItem item = (EOSItem) inParam;
        boolean ret = false;

        // A null argument cancels unconditionally; otherwise only an equal item cancels this
        // command.
        if (item == null || (item != null && getItem().equals(item))) {
            cancel();
            ret = true;
        }
        return ret;
    }

    public synchronized void cancel() {
        mCancelFlag.setObject(true);
        // Only the thumbnail state changes: DONE if the item already has a thumbnail path, else
        // NONE.
        mItem.setDownloadStateThumbnail(mItem.getThumbnailPath() != null
                ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE
                : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
    }

    public synchronized boolean isCancel() {
        return (Boolean) mCancelFlag.getObject();
    }

    public EOSItem getItem() {
        return mItem;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public Bitmap getImage() {
        return mImage;
    }

    /**
     * Drawing at (-x, -y) moves source pixel (x, y) to the origin of a width by height ARGB_8888
     * bitmap; areas the source does not cover stay transparent. A width or height of zero or less
     * makes createBitmap throw.
     */
    public static Bitmap cutBitmap(Bitmap bmp, int x, int y, int width, int height) {
        Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(ret);
        cv.drawBitmap(bmp, -x, -y, null);
        return ret;
    }

    private static void checkInDirectory(String dirPath, String path) throws IOException {
        String base = new File(dirPath).getCanonicalPath() + File.separator;
        if (!new File(path).getCanonicalPath().startsWith(base)) {
            throw new IOException("Path outside of directory: " + path);
        }
    }

    private static String sDirPath = null;

    private EOSItem mItem;
    private String mThumbnailPath;
    private Bitmap mImage = null;
    private boolean mIsImageInfoOnly;
    public SDK.ObjectContainer mCancelFlag;

    @Override
    public void executeCommand() {
        SDK.ObjectContainer itemSupport = new SDK.ObjectContainer();
        try {
            boolean isRetry;
            SDK.ObjectContainer newImageInfo = new SDK.ObjectContainer();

            if (mIsImageInfoOnly) {

                // Null byte and info containers ask only for the new image info; this mode skips
                // the download state, the file and mThumbnailPath.
                EOSException.throwIfSDKError_(
                        SDK.DownloadThumbnailEx(mItem.getDirectoryItemRef(), mCamera.getCameraRef(),
                                null, null, newImageInfo, itemSupport, mCancelFlag));
                mItem.setImageInfo(newImageInfo.getObject());

                return;
            }

            SDK.ObjectContainer imageByte = new SDK.ObjectContainer();
            SDK.ObjectContainer imageInfo = new SDK.ObjectContainer();

            // サムネイルダウンロード部分は、サムネイルダウンロード中でもダウンロードキャンセルコールを可能とする。
            mItem.setDownloadStateThumbnail(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DOWNLOADING);

            EOSException.throwIfSDKError_(
                    SDK.DownloadThumbnailEx(mItem.getDirectoryItemRef(), mCamera.getCameraRef(),
                            imageByte, imageInfo, newImageInfo, itemSupport, mCancelFlag));

            String dstPath =
                    sDirPath + "/" + mItem.getParentDirectoryItemRef() + mItem.getItemName();
            checkInDirectory(sDirPath, dstPath);

            byte[] image_data;
            Bitmap src_image = null;
            Bitmap dst_image = null;
            FileOutputStream fos = null;
            ByteArrayOutputStream bos = null;
            byte[] stream;
            SDK.ImageInfo imgInfo;
            boolean decodingFailure = false;

            image_data = (byte[]) imageByte.getObject();
            // imageInfo is always a fresh container here, so the branch depends on image_data
            // alone; with no bytes the path is recorded but no file is written.
            if (image_data != null && imageInfo != null) {
                imgInfo = (SDK.ImageInfo) imageInfo.getObject();
            }
            else {
                mItem.setImageInfo(newImageInfo.getObject());
                mThumbnailPath = dstPath;
                return;
            }

            // Repeats only after OutOfMemoryError, at most three attempts in all. Each pass decodes
            // again from image_data.
            int attempts = 0;
            do {
                isRetry = false;
                decodingFailure = false;
                try {
                    src_image = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);

                    EOSException.throwIfNull_(src_image);

                    // Height is top minus bottom, so top must exceed bottom: left 0, bottom 10,
                    // right 160, top 130 gives a 160x120 crop starting at (0, 10). An inverted
                    // rectangle throws outside the inner catches and ends as UNKNOWNERROR.
                    dst_image = cutBitmap(src_image, imgInfo.mEffectiveRect.left,
                            imgInfo.mEffectiveRect.bottom,
                            imgInfo.mEffectiveRect.right - imgInfo.mEffectiveRect.left,
                            imgInfo.mEffectiveRect.top - imgInfo.mEffectiveRect.bottom);


                    src_image.recycle();
                    src_image = null;

                    bos = new ByteArrayOutputStream();
                    fos = new FileOutputStream(dstPath);

                    dst_image.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                    stream = bos.toByteArray();

                    dst_image.recycle();

                    fos.write(stream);
                    fos.flush();

                    // The written JPEG is decoded again, so mImage matches the saved file and not
                    // the uncompressed crop.
                    mImage = BitmapFactory.decodeByteArray(stream, 0, stream.length);

                } catch (OutOfMemoryError e) {
                    System.gc();
                    EOSException.throwIf_(++attempts >= 3, EOSError.MEMORYERROR);
                    isRetry = true;
                } catch (FileNotFoundException e) {
                    // A file that cannot be opened is reported directly as SDK-type 268435973.
                    throw new EOSException(new EOSError(
                            EOSError.ErrorType.EOS_ERR_TYPE_SDK,
                            268435973));
                } catch (IOException e) {
                    // Internal 34 is remapped by the outer catch to SDK 268435973, so write
                    // failures end with the same ID as a missing file.
                    throw new EOSException(new EOSError(
                            EOSError.ErrorType.EOS_ERR_TYPE_INTERNAL,
                            34));
                } catch (EOSException e) {
                    // The only EOSException raised in this block comes from the null-decode check,
                    // where src_image is still null.
                    decodingFailure = (src_image == null);
                } finally {
                    // Close failures are ignored so that they cannot hide the result of the pass.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                        }
                    }
                }
                if (isRetry == false) {
                    if (decodingFailure) {
                        // Stores NG so the outer catch copies it to the item. throwIfNull_(null)
                        // then raises the EOSException that gets there.
                        itemSupport.setObject(EOSItem.EOS_ITEM_SUPPORT_NG);
                        EOSException.throwIfNull_(null);
                    }
                    break;
                }
            } while (true);

            mItem.setImageInfo(newImageInfo.getObject());
            mThumbnailPath = dstPath;
        } catch (EOSException e) {
            // The item support value is copied only on failure, including the NG value stored
            // after a decode failure.
            if (itemSupport.getObject() != null) {
                mItem.setItemSupport(itemSupport.getInteger());
            }

            mError = e.getError();
            if (mError.getErrorID() == 268435974) {
                mError = new EOSError(
                        EOSError.ErrorType.EOS_ERR_TYPE_SDK,
                        268435974);
            }
            else if (mError.getErrorID() == 34 || mError.getErrorID() == 40) {
                mError = new EOSError(
                        EOSError.ErrorType.EOS_ERR_TYPE_SDK,
                        268435973);
            }
            else if (mError.getErrorID() == 41222) {
                // For 41222 the error is kept unchanged, and the command is flagged to wait until
                // done.
                setWaitUntilDone(true);
            }
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
