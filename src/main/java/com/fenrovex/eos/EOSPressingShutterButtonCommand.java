/*
 * Sends the press-shutter command with its parameter to the connected camera on the command
 * thread, and keeps an SDK failure as the command's error.
 */
package com.fenrovex.eos;

public class EOSPressingShutterButtonCommand extends EOSCameraCommand {
    private final int mParameter;

    public EOSPressingShutterButtonCommand(EOSCamera camera, int parameter) {
        super(camera);

        mParameter = parameter;
    }

    @Override
    public void executeCommand() {
        try {
            // 0 releases the button, 1 presses it halfway and 3 fully; 0x10000 added means no AF.
            int error = SDK.EdsSendCommand(mCamera.getCameraRef(), SDK.CMD_PRESS_SHUTTER, mParameter);
            EOSException.throwIfSDKError_(error);
        } catch(EOSException e) {
            // The SDK return code becomes the error ID through throwIfSDKError_.
            mError = e.getError();

        } catch(Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
