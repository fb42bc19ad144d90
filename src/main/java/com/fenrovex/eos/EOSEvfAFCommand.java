/*
 * Starts or stops autofocus during live view by sending the EVF AF command with the on/off value,
 * and keeps an SDK failure as the command's error.
 */
package com.fenrovex.eos;

public class EOSEvfAFCommand extends EOSCameraCommand {
    private final int mOnOff;

    public EOSEvfAFCommand(EOSCamera camera, int onoff) {
        super(camera);

        mOnOff = onoff;
    }

    @Override
    public void executeCommand() {
        try {
            // 1 starts live-view AF and 0 stops it.
            int error = SDK.EdsSendCommand(mCamera.getCameraRef(), SDK.CMD_EVF_AF, mOnOff);
            EOSException.throwIfSDKError_(error);
        } catch(EOSException e) {
            // The SDK return code becomes the error ID.
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
