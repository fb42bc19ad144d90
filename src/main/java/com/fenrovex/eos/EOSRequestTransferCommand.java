/*
 * Reads the item info, the parent folder and the attribute for one directory reference, and keeps
 * the finished item for getItem.
 */
package com.fenrovex.eos;

/**
 * Builds the item for object event 520. The reference is retained here; the event's completion
 * releases it through getRef.
 */
public class EOSRequestTransferCommand extends EOSCameraCommand {
    private final int mRef;
    private EOSItem mItem;

    public EOSRequestTransferCommand(EOSCamera camera, int ref) {
        super(camera);

        mRef = ref;
        // Retaining here keeps the reference valid from construction until the command runs.
        SDK.EdsRetain(mRef);
    }

    public EOSItem getItem() {
        // Null until executeCommand succeeds, and still null if it fails.
        return mItem;
    }

    public int getRef() {
        return mRef;
    }

    @Override
    public void executeCommand() {
        try {
            // The same steps as EOSDirectoryTreeCommand takes for one item.
            SDK.ObjectContainer container = new SDK.ObjectContainer();
            EOSException.throwIfSDKError_(SDK.EdsGetDirectoryItemInfo(mRef, container));
            EOSItem item = new EOSItem((SDK.DirectoryItemInfo) container.getObject());
            item.setDirectoryItemRef(mRef);
            // A failed parent read leaves the parent reference unset instead of failing the
            // command.
            if (SDK.EdsGetParent(mRef, container) == 0) {
                int parentRef = container.getObjectRef();
                item.setParentDirectoryItemRef(parentRef);
                // The parent reference is released right after its value is stored, so the item
                // keeps only the int.
                SDK.EdsRelease(parentRef);
            }
            if (SDK.EdsGetAttribute(mRef, container) == 0) {
                item.setAttribute(container.getInteger());
            }
            // Assigned only after every step, so a failure never leaves a half-built item visible
            // through getItem.
            mItem = item;
        } catch(EOSException e) {
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
