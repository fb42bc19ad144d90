/*
 * Downloads one camera item's full image into a shared app folder as a command that can be
 * cancelled. The constructor prepares the folder. executeCommand marks the item as downloading,
 * checks the target path and passes it with mCancelFlag to SDK.DownloadImage. tryCancel or cancel
 * can set that flag from another thread while the download runs.
 */
package com.fenrovex.eos;

import java.io.File;
import java.io.IOException;

class EOSDownloadImageCommand extends EOSCameraCommand {

    public EOSDownloadImageCommand(EOSCamera inCamera, EOSItem inItem) {
        super(inCamera);

        mItem = inItem;
        mCancelFlag = new SDK.ObjectContainer(false);

        // sDirPath is static, so every instance shares one folder; if that folder was deleted, it
        // is recreated under the app's files directory.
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

        // A null item cancels whatever item this command holds; otherwise only an equal item
        // cancels it, and a non-EOSItem argument throws ClassCastException.
        if (item == null || (item != null && getItem().equals(item))) {
            cancel();
            ret = true;
        }
        return ret;
    }

    public synchronized void cancel() {
        mCancelFlag.setObject(true);
        // The state goes back to DONE when the item already has an image path, else to NONE.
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
        // The trailing separator keeps a sibling such as EOSImage2 from matching the EOSImage
        // prefix; a path that resolves outside throws IOException, which executeCommand turns into
        // UNKNOWNERROR.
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

        // No separator goes between the parent ref and the name: ref R and name IMG.JPG give
        // <dir>/RIMG.JPG.
        String dstPath = sDirPath + "/" + mItem.getParentDirectoryItemRef() + mItem.getItemName();

        try {
            // 画像ダウンロード部分は、画像ダウンロード中でもダウンロードキャンセルコールを可能とする。
            mItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DOWNLOADING);

            checkInDirectory(sDirPath, dstPath);

            EOSException.throwIfSDKError_(
                    SDK.DownloadImage(mItem.getDirectoryItemRef(), dstPath, mCancelFlag));

            mImagePath = dstPath;

        } catch (EOSException e) {

            // 特定のエラーIDをSDK種別のエラーに置き換える
            mError = e.getError();
            // IDs 34 and 40 both become SDK-type 268435973; 268435974 keeps its ID but is retyped
            // as an SDK error.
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
