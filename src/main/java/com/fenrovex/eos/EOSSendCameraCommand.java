/*
 * Sends a single camera command code, with parameter 0, to the connected camera. Failures are kept
 * in mError: an EOSException's own error, otherwise UNKNOWNERROR.
 */
package com.fenrovex.eos;

public class EOSSendCameraCommand extends EOSCameraCommand {
    protected int mCameraCommand;

    public EOSSendCameraCommand(EOSCamera camera, int cameraCommand) {
        super(camera);

        mCameraCommand = cameraCommand;
    }

    @Override
    public void executeCommand() {
        try {
            int error = SDK.EdsSendCommand(mCamera.getCameraRef(), mCameraCommand, 0);
            EOSException.throwIfSDKError_(error);
        } catch(EOSException e) {
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
