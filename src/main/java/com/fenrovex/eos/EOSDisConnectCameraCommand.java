/*
 * Runs the camera's disconnect as a command, recording an EOSException's error in mError and any
 * other exception as UNKNOWNERROR.
 */
package com.fenrovex.eos;

public class EOSDisConnectCameraCommand extends EOSCameraCommand
{
	public EOSDisConnectCameraCommand(EOSCamera inCamera)
	{
		super(inCamera);
	}
	
	
	
	@Override
	public void executeCommand()
	{
		try
		{
			mCamera.disconnect();
		}
		catch (EOSException e)
		{
			mError = e.getError();
		}
		catch (Exception e)
		{
			mError = EOSError.UNKNOWNERROR;
		}
	}
}
