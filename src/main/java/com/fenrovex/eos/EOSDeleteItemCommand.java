/*
 * Deletes one camera item through the SDK on the command thread and keeps any failure in mError
 * instead of letting it propagate.
 */
package com.fenrovex.eos;

public class EOSDeleteItemCommand extends EOSCameraCommand {
    private final EOSItem mItem;

    public EOSDeleteItemCommand(EOSCamera camera, EOSItem item) {
        super(camera);

        mItem = item;
    }

    public EOSItem getItem() {
        return mItem;
    }

    @Override
    public void executeCommand() {
        try {
            // The camera reports the removal through object event 517.
            int error = SDK.EdsDeleteDirectoryItem(mItem.getDirectoryItemRef());
            EOSException.throwIfSDKError_(error);
        } catch(EOSException e) {
            // A nonzero SDK return code reaches here wrapped by throwIfSDKError_, so the code
            // itself becomes the error ID.
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
