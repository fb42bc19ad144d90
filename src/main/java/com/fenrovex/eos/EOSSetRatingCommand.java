/*
 * Sets the rating of one directory item to the given value via SDK.EdsSetRating. An EOSException's
 * error, or UNKNOWNERROR for other failures, goes to mError.
 */
package com.fenrovex.eos;

public class EOSSetRatingCommand extends EOSCameraCommand {
    private final EOSItem mItem;
    private final int mValue;

    public EOSSetRatingCommand(EOSCamera camera, EOSItem item, int value) {
        super(camera);

        mItem = item;
        mValue = value;
    }

    @Override
    public void executeCommand() {
        try {
            int error = SDK.EdsSetRating(mItem.getDirectoryItemRef(), mValue);
            EOSException.throwIfSDKError_(error);
        } catch(EOSException e) {
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
