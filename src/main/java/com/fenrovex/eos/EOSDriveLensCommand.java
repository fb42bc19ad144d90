/*
 * Sends the lens-drive command with its parameter to the connected camera and keeps an SDK failure
 * as the command's error instead of throwing.
 */
package com.fenrovex.eos;

public class EOSDriveLensCommand extends EOSCameraCommand {
    private final int mParam;

    public EOSDriveLensCommand(EOSCamera camera, int param) {
        super(camera);

        mParam = param;
    }

    @Override
    public void executeCommand() {
        try {
            // Direction (0 near, 0x8000 far) plus step 1 to 3.
            int error = SDK.EdsSendCommand(mCamera.getCameraRef(), SDK.CMD_DRIVE_LENS, mParam);
            EOSException.throwIfSDKError_(error);
        } catch(EOSException e) {
            // The SDK return code becomes the error ID.
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
