/*
 * Sends a touch AF position, as x and y, to the camera via SDK.EdsSetFramePoint. Errors are
 * recorded in mError: the EOSException's own, or UNKNOWNERROR otherwise.
 */
package com.fenrovex.eos;

public class EOSTouchAFPositionCommand extends EOSCameraCommand {

    private final int mPosX, mPosY;

    public EOSTouchAFPositionCommand(EOSCamera camera, int posX, int posY) {
        super(camera);

        mPosX = posX;
        mPosY = posY;
    }

    @Override
    public void executeCommand() {
        try {
            int error = SDK.EdsSetFramePoint(mCamera.getCameraRef(), mPosX, mPosY);
            EOSException.throwIfSDKError_(error);
        } catch(EOSException e) {
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
