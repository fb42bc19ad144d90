/*
 * Downloads a resized copy of a camera item by reusing the parent command's constructor, folder,
 * cancel flag and cancel methods, and changing only the SDK call. executeCommand builds the same
 * destination path as a full download. It passes the camera ref with the item ref to
 * SDK.DownloadResizeImage, so both download kinds write to one file name.
 */
package com.fenrovex.eos;

import java.io.File;
import java.io.IOException;

public class EOSDownloadResizeImageCommand extends EOSDownloadImageCommand {

    public EOSDownloadResizeImageCommand(EOSCamera inCamera, EOSItem inItem) {
        super(inCamera, inItem);
    }

    /**
     * The parent's folder check is private and not visible here, so this class repeats it; an
     * out-of-folder path ends as UNKNOWNERROR.
     */
    private static void checkInDirectory(String dirPath, String path) throws IOException {
        String base = new File(dirPath).getCanonicalPath() + File.separator;
        if (!new File(path).getCanonicalPath().startsWith(base)) {
            throw new IOException("Path outside of directory: " + path);
        }
    }

    @Override
    public void executeCommand() {
        String dstPath = sDirPath + "/" + mItem.getParentDirectoryItemRef() + mItem.getItemName();

        try {
            mItem.setDownloadStateImage(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_DOWNLOADING);

            checkInDirectory(sDirPath, dstPath);

            EOSException.throwIfSDKError_(
                    SDK.DownloadResizeImage(mCamera.getCameraRef(), mItem.getDirectoryItemRef(),
                            dstPath, mCancelFlag));

            mImagePath = dstPath;

        } catch (EOSException e) {

            // 特定のエラーIDをSDK種別のエラーに置き換える
            mError = e.getError();
            // On top of the parent's mappings, 268435983 is also retyped as an SDK error with the
            // same ID.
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
            else if (mError.getErrorID() == 268435983) {
                mError = new EOSError(
                        EOSError.ErrorType.EOS_ERR_TYPE_SDK,
                        268435983);
            }
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
