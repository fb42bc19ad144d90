/*
 * Base unit of work run by the command processor. execute() resets the error, marks the command as
 * current, runs executeCommand() unless isCancel() says otherwise, delivers the result to the
 * completion listener, then clears the current command. Delivery happens directly on the executing
 * thread when the command is not concurrent. Otherwise the listener is posted to a Handler (the
 * main looper's by default), and the waitUntilDone flag, mIsDone and this object's monitor can
 * make the executing thread block until the listener finishes. Here executeCommand, cancel and
 * tryCancel are empty or return false, and isCancel returns false.
 */
package com.fenrovex.eos;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

class EOSCommand
{
	//----------------------------------------------------
    // コンストラクタ
    //----------------------------------------------------
    
    /** コンストラクタ */
    public EOSCommand( final Handler inHandler )
    {
        // Uses the plain command ID and swaps the default main-looper handler for the given one.
        this(EOS_ComID_Command);
    	mHandler = inHandler;
    }
    
    //----------------------------------------------------
    // 各種処理
    //----------------------------------------------------
    
    /** コマンドの処理 */
    public void executeCommand()
    {
    }
    
    //----------------------------------------------------
    // コマンド実行
    //----------------------------------------------------
    
    /** コマンド実行 */
    public void execute()
    {
        // Resetting here means a command that is run again does not keep the error from its
        // earlier run.
        mError = EOSError.NOERR;  // ★エラー初期化
        EOSCommandProcessor.getInstance().setCurrentCommand(this);
        // A cancelled command skips its work but still notifies its listener.
        if(isCancel() == false)
        {
	        executeCommand();
        }
        // mIsConcurrent defaults to true, so the listener is posted to the handler. For example,
        // after setIsConcurrent(false) the argument is true, and the listener runs on this thread
        // before setCurrentCommand(null).
        notifyCompletion(!isConcurrent());
        EOSCommandProcessor.getInstance().setCurrentCommand(null);
    }
    
    /** キャンセル判定 */
    public boolean isCancel()
    {
    	return false;
    }
    
    /** 同期実行判定 */
    public boolean isConcurrent()
    {
    	return mIsConcurrent.get();
    }
    public void setIsConcurrent(boolean inConcurrent)
    {
    	mIsConcurrent.set(inConcurrent);
    }

    public synchronized void setWaitUntilDone( boolean inWaitUntilDone )
    {
        mWaitUntilDone = Boolean.valueOf(inWaitUntilDone);
    }
    
    public synchronized boolean isWaitUntilDone()
    {
        return mWaitUntilDone.booleanValue();
    }
    
    /** リスナーの呼び出し */
    public void notifyCompletion( boolean inWaitUntilDone )
    {
    	// Inline path: the listener runs on the calling thread before this method returns.
    	if(inWaitUntilDone == true)
    	{
	        // リスナーを実行
	        if( mCompletion != null )
	        {
	            mCompletion.commandCompletion( this );
	        }
    	}
    	else
    	{
	        // リスナーの呼び出し
	        if( mCompletion != null )
	        {
	            enqueuePostMessage
	            (
	                new Runnable()
	                {
	                    @Override
	                    public void run()
                        {
	                        mCompletion.commandCompletion( EOSCommand.this );
                            // Only a waiting caller needs the flag set and the notify; without
                            // them the waiting thread in enqueuePostMessage would never leave its
                            // loop.
                            if(isWaitUntilDone() == true)
                            {
                                synchronized (EOSCommand.this)
                                {
                                    mIsDone = true;
                                    EOSCommand.this.notifyAll();
                                }
                            }
	                    }
	                }
	            );
	        }
    	}
    }
    
    /** HandlerによるRunnableの実行 */
    public void enqueuePostMessage( Runnable inRunnable )
    {
        // Cleared before each post, so a command run again waits for its new completion.
        synchronized (this)
        {
            mIsDone = false;
        }
        mHandler.post(inRunnable);
        // When waiting, the caller must not be on the handler's looper thread, because the posted
        // runnable runs there and must finish before the wait can end.
        if(isWaitUntilDone() == true)
        {
            synchronized (this)
            {
                try {
                    // The loop re-checks the flag after each wakeup; an interrupt leaves the loop
                    // through the catch, even if the listener has not finished.
                    while(mIsDone == false)
                        wait();  //当該のmCompletionの処理が終わるまで、待つ
                } catch (InterruptedException e) {}
            }
        }
    }
    
    /** キャンセルの実行 */
    public void cancel()
    {
    }
    
    /** キャンセルの実行 */
    public boolean tryCancel( Object inParam )
    {
    	return false;
    }
    
    /**レベルの設定 */
    public void setLevel( int inLevel )
    {
        mLevel = inLevel;
    }
    
    /** レベルの取得 */
    public int getLevel()
    {
        return mLevel;
    }
    
    /** エラーの取得 */
    public EOSError getError()
    {
        return mError;
    }
    
    /** リスナー登録 */
    public void setCompletion(EOSCommandCompletion inCompletion)
    {
        mCompletion = inCompletion;
    }
    
    /** リスナー取得 */
    public EOSCommandCompletion getCompletion()
    {
        return mCompletion;
    }
    
    public final static int EOS_ComID_Command = 0;
    public final static int EOS_ComID_CameraCommand = 1;
    
    /** コマンドID */
    protected final int    mCommandID;
    
    /** コマンドの投入される階層 */
    protected int  mLevel;
    
    /** コマンドのエラー */
    protected EOSError mError;
    
    /** コマンドの完了リスナー */
    protected EOSCommandCompletion mCompletion;
    
    /** Handler */
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives the listener runnables; it defaults to the shared main-looper handler set in the
     * constructor.
     */
    protected Handler mHandler;
    
    /** 非同期の判定 */
    protected AtomicBoolean mIsConcurrent;
    /**
     * Both flags are read and written under this object's monitor, and mIsDone is the condition
     * the waiting thread loops on.
     */
    protected Boolean mWaitUntilDone;
    protected Boolean mIsDone;
    
    public EOSCommand(int inCommandID)
    {
    	this.mCommandID = inCommandID;
    	mLevel     = -1;
        mError      = EOSError.NOERR;
        mCompletion = null;
        mHandler = sHandler;
        mIsConcurrent = new AtomicBoolean(true); // デフォルトを非同期実行とする
        mWaitUntilDone = false;
        mIsDone = false;
    }
}
