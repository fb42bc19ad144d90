/*
 * Sends one status command code, with parameter 0, through SDK.EdsSendStatusCommand. An
 * EOSException's error, or UNKNOWNERROR for any other exception, is stored in mError.
 */
package com.fenrovex.eos;

public class EOSSendStatusCommand extends EOSCameraCommand {
    protected int mStatusCommand;

    public EOSSendStatusCommand(EOSCamera camera, int statusCommand) {
        super(camera);

        mStatusCommand = statusCommand;
    }

    @Override
    public void executeCommand() {
        try {
            int error = SDK.EdsSendStatusCommand(mCamera.getCameraRef(), mStatusCommand, 0);
            EOSException.throwIfSDKError_(error);
        } catch(EOSException e) {
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
