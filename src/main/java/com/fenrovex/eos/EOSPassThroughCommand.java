/*
 * Sends one pass-through payload to the camera with command code 4096. Any SDK error or other
 * exception is stored in mError instead of being thrown.
 */
package com.fenrovex.eos;

public class EOSPassThroughCommand extends EOSCameraCommand {
    private final EOSData.EOSPassThrough mPassThrough;

    public EOSPassThroughCommand(EOSCamera camera, EOSData.EOSPassThrough passThrough) {
        super(camera);

        mPassThrough = passThrough;
    }

    @Override
    public void executeCommand() {
        try {
            int error = SDK.EdsSendCommandEx(mCamera.getCameraRef(),
                    4096, mPassThrough);
            EOSException.throwIfSDKError_(error);
        } catch(EOSException e) {
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
