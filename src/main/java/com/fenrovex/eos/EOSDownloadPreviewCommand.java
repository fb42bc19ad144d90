/*
 * Downloads a preview of one camera item as a JPEG file in the shared image folder, as a command
 * that can be cancelled. The constructor prepares the folder. executeCommand derives a .jpg path,
 * checks it and calls SDK.DownloadPreview with the camera ref, the item ref and mCancelFlag. The
 * item's image download state is updated both when the download starts and when it is cancelled.
 * On failure, a support value reported by the SDK is copied onto the item and the error ID is
 * normalized.
 */
package com.fenrovex.eos;

import java.io.File;
import java.io.IOException;

class EOSDownloadPreviewCommand extends EOSCameraCommand {

    public EOSDownloadPreviewCommand(EOSCamera inCamera, EOSItem inItem) {
        super(inCamera);

        mItem = inItem;
        mCancelFlag = new SDK.ObjectContainer(false);

        // The folder path is static and shared by all instances; a deleted folder is recreated
        // under the app's files directory.
        if (sDirPath != null) {
            File file = new File(sDirPath);
            if (!file.exists()) {
                sDirPath = null;
            }
        }
        if (sDirPath == null) {
            File file = new File(EOSCore.getInstance().getAppContext().getFilesDir(),
                    "EOSImage");
            if (!file.exists()) {
                file.mkdirs();
            }
            sDirPath = file.getPath();
        }
    }

    public boolean tryCancel(Object inParam) {
        EOSItem item = (EOSItem) inParam;
        boolean ret = false;

        // A null argument cancels unconditionally; otherwise only an item equal to this command's
        // item cancels it.
        if (item == null || (item != null && getItem().equals(item))) {
            cancel();
            ret = true;
        }
        return ret;
    }

    public synchronized void cancel() {
        mCancelFlag.setObject(true);
        // This resets the image state, not the thumbnail state: DONE if an image path already
        // exists, else NONE.
        mItem.setDownloadStateImage(mItem.getImagePath() != null
                ? EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DONE
                : EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);
    }

    public synchronized boolean isCancel() {
        return (Boolean) mCancelFlag.getObject();
    }

    public EOSItem getItem() {
        return mItem;
    }

    public String getImagePath() {
        return mImagePath;
    }

    private static void checkInDirectory(String dirPath, String path) throws IOException {
        // Canonical paths resolve any .. segments before the prefix test, so a name that climbs
        // out of the folder throws IOException and ends as UNKNOWNERROR.
        String base = new File(dirPath).getCanonicalPath() + File.separator;
        if (!new File(path).getCanonicalPath().startsWith(base)) {
            throw new IOException("Path outside of directory: " + path);
        }
    }

    protected static String sDirPath = null;

    protected EOSItem mItem;
    protected String mImagePath;
    public SDK.ObjectContainer mCancelFlag;

    @Override
    public void executeCommand() {

        String preViewPath = sDirPath + "/" + mItem.getParentDirectoryItemRef() +
                mItem.getItemName();
        // The replacement is case-sensitive and affects every match: A.CR2 becomes A.jpg, but
        // A.cr2 stays unchanged.
        preViewPath = preViewPath.replace(".CR2", ".jpg");

        SDK.ObjectContainer itemSupport = new SDK.ObjectContainer();

        try {
            // 画像ダウンロード部分は、画像ダウンロード中でもダウンロードキャンセルコールを可能とする。
            mItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DOWNLOADING);

            checkInDirectory(sDirPath, preViewPath);

            EOSException.throwIfSDKError_(
                    SDK.DownloadPreview(mCamera.getCameraRef(), mItem.getDirectoryItemRef(),
                            preViewPath, itemSupport, mCancelFlag));

            mImagePath = preViewPath;

        } catch (EOSException e) {

            // The SDK may fill itemSupport even when it fails; it is copied only when set and only
            // on this error path.
            if (itemSupport.getObject() != null) {
                mItem.setItemSupport(itemSupport.getInteger());
            }

            // 特定のエラーIDをSDK種別のエラーに置き換える
            mError = e.getError();
            // IDs 34 and 40 map to SDK-type 268435973; 268435974 is retyped as SDK with the same
            // ID.
            if (mError.getErrorID() == 34
                    || mError.getErrorID() == 40) {
                mError = new EOSError(
                        EOSError.ErrorType.EOS_ERR_TYPE_SDK,
                        268435973);
            }
            else if (mError.getErrorID() == 268435974) {
                mError = new EOSError(
                        EOSError.ErrorType.EOS_ERR_TYPE_SDK,
                        268435974);
            }
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
