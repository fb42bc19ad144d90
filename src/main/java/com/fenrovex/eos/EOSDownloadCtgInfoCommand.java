/*
 * Refreshes the ratings of a list of items from the camera's catalog on the command thread. The
 * first run creates a catalog reference and stores it on the camera for later runs; then each
 * item's catalog data is downloaded and its rating property read back into it.
 */
package com.fenrovex.eos;

import java.util.List;

/**
 * Downloads the catalog info of each item and re-reads its rating, with the calls
 * EOSDirectoryTreeCommand makes.
 */
public class EOSDownloadCtgInfoCommand extends EOSCameraCommand {
    private final List<EOSItem> mItems;

    public EOSDownloadCtgInfoCommand(EOSCamera camera, List<EOSItem> items) {
        super(camera);

        mItems = items;
    }

    @Override
    public void executeCommand() {
        try {
            SDK.ObjectContainer container = new SDK.ObjectContainer();
            int ctgRef = mCamera.getCatalogRef();
            // Zero means no catalog reference has been created yet; once set, every later run
            // reuses it.
            if (ctgRef == 0) {
                EOSException.throwIfSDKError_(SDK.EdsCreateCtgInfoRef(container));
                ctgRef = container.getObjectRef();
                mCamera.setCatalogRef(ctgRef);
                SDK.EdsRelease(ctgRef);
            }
            for (EOSItem item : mItems) {
                int itemRef = item.getDirectoryItemRef();
                // This call's return code is not checked, so the property read below alone decides
                // whether the item changes.
                SDK.EdsDownloadCtgInfo(itemRef, 3, ctgRef);
                // A failed read leaves the rating as it was.
                if (SDK.EdsGetPropertyData(ctgRef, 16777746, itemRef, container) == 0) {
                    item.setRating(EOSItem.RatingValue.valueOf((Integer) container.getObject()));
                }
            }
        } catch(EOSException e) {
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
