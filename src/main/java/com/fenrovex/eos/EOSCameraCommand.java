/*
 * Command base bound to a camera. After the normal completion listener runs, a failed command also
 * reports its error to the camera, on the same thread path the listener used.
 */
package com.fenrovex.eos;

import android.os.Handler;

class EOSCameraCommand extends EOSCommand
{
	/** カメラ */
    protected EOSCamera mCamera;
    
    /** コンストラクタ */
    public EOSCameraCommand( EOSCamera inCamera )
    {
    	super(EOS_ComID_CameraCommand);
        mCamera = inCamera;
    }
    
    /** コンストラクタ */
    public EOSCameraCommand( EOSCamera inCamera, final Handler inHandler )
    {
        // Reuses the one-argument constructor, then replaces the default main-looper handler with
        // the caller's handler.
        this( inCamera );
        mHandler = inHandler;
    }
    
    /** カメラの取得 */
    public EOSCamera getCamera()
    {
        return mCamera;
    }
    
    public boolean isConcurrent()
    {
    	return mIsConcurrent.get();
    }
    public void notifyCompletion( boolean inWaitUntilDone )
    {
    	// The listener is handled first; error reporting follows, so the completion sees the
    	// command before the camera is told of the failure.
    	super.notifyCompletion(inWaitUntilDone);
        // エラーの場合、カメラへ通知する
    	if(inWaitUntilDone == true)
    	{
	        if( mError.getErrorID() != 0 && mCamera != null )
	        {
	            mCamera.notifyCommandError( mError, this );
	        }
    	}
    	else
    	{
	        if( mError.getErrorID() != 0 && mCamera != null )
	        {
	            // Posted to the same handler as the listener's runnable and after it, so on that
	            // looper the camera hears of the error only after the listener has run.
	            mHandler.post(
	                new Runnable()
	                {
	                    @Override
	                    public void run()
	                    {
	                        mCamera.notifyCommandError( mError, EOSCameraCommand.this );
	                    }
	                }
	            );
	        }
    	}
    }
}
