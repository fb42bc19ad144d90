package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/************************************************************************************************
        Capture Activity
************************************************************************************************/

public class CaptureActivity extends Activity implements
    EOSEventListener,
    PictureViewSlideView.PictureViewSlideViewI ,
    CaptureReleaseButton.CaptureReleaseButtonI
{
    private Handler mHandler;

    Integer mnDispThumbnaile;    // サムネイル表示
    Integer mnDispLivePreview;   // ライブビュー表示
    Integer mnMovieMode;         // 動画モードフラグ(非動画モード：0、動画モード：1)

    AsyncReleaseTask mAsyncReleaseTask;
    AsyncDecodeImageTask mAsyncDecodeImageTask;

    PictureViewSlideView mSlideView;        // Slide View
    List<EOSItem> mEOSItemList;             // Get Item
    int mnSelectItemIndex;                  // Get Item

    LivePreviewSurface mLivePreview;

    // ThumbnailDownload Thread
    private Thread mDownloadThumbnailThread;
    Object cancelObject;
    List<EOSItem> mDownloadThumbnailList;
    volatile boolean mIsDownloadFinished;
    Boolean mfDownloadThumbnailThread;

    // コマンドインジケータ
    private View mfCmdIndicatorView;

    /**
     * Keeps turning shooting off until the camera accepts it, both on the immediate result and in
     * the completion callback. Retries go through mHandler, so they do not recurse on the stack.
     * They are unbounded while the camera stays connected.
     */
    void recoveryrReleaseOperation() {
        if(((TheApp)getApplication()).isCameraConnected()) {
            EOSError eosError = EOSCore.getInstance().getConnectedCamera().shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_OFF, true, false,
                new EOSCamera.EOSCompleteOperation(){
                    @Override
                    public void handleComplete(EOSError error){
                        if(error.getErrorID() != 0){
                            mHandler.post(new Runnable(){
                                @Override public void run(){
                                    recoveryrReleaseOperation();
                                }
                            });
                        }
                    }
                }
            );
            
            if(eosError.getErrorID() != 0){
                mHandler.post(new Runnable(){
                    @Override public void run(){
                        recoveryrReleaseOperation();
                    }
                });
            }
        }
    }

/************ Release Button notify ******************************************************************************************/

    // Release Button通知
    @Override
    public void notify_ReleaseButton(int inButton, int inAction){
        if(!((TheApp)getApplication()).isCameraConnected()){
            return;
        }
        EOSProperty eosProperty;
        if(inButton == 1) {         // ***** SW1 *****
            switch (inAction) {
            case 1000:     // 押下
                // Only one release task exists at a time. Presses are ignored while one is
                // running, and later events are forwarded to it.
                if (mAsyncReleaseTask == null) {
                    mAsyncReleaseTask = new AsyncReleaseTask(1);
                    if (mAsyncReleaseTask != null) {
                        mAsyncReleaseTask.execute();
                    }
                }
                break;
            case 1001:       // 解放
                if (mAsyncReleaseTask != null){
                    mAsyncReleaseTask.buttonUp();
                }
                break;
            case 1002:      // 移動イン
                if (mAsyncReleaseTask != null){
                    mAsyncReleaseTask.setMoveInSw1(true);
                }
                break;
            case 1003:     // 移動アウト
                if (mAsyncReleaseTask != null) {
                    mAsyncReleaseTask.setMoveInSw1(false);
                }
                break;
            }
        }
        else if(inButton == 2) {    // ***** SW2 *****
            eosProperty = EOSCore.getInstance().getConnectedCamera().getEvfMode();
            if (eosProperty != null && ((Integer)eosProperty.getData()).intValue() == 2) {
            }
            // 動画モードは使用しない
            boolean fMovieMode = false;
            if(fMovieMode){
                switch (inAction) {
                case 1000:     // 押下
                    if (mAsyncReleaseTask == null) {
                        mAsyncReleaseTask = new AsyncReleaseTask(3);
                        if (mAsyncReleaseTask != null) {
                            mAsyncReleaseTask.execute();
                            mnMovieMode = 1;
                            updateReleaseSw();
                        }
                    } else {
                        // 動画停止
                        mAsyncReleaseTask.buttonUp();
                    }
                    break;
                }
            }
            else {
                // SW2 pressed during an SW1 task (mnReleaseSw 1) only sets the SW2 state.
                // Otherwise it starts a task of its own, and releasing ends that task.
                switch (inAction) {
                case 1000:     // 押下
                     if (mAsyncReleaseTask == null) {
                        mAsyncReleaseTask = new AsyncReleaseTask(2);
                        if (mAsyncReleaseTask != null) {
                            mAsyncReleaseTask.execute();
                        }
                    } else if (mAsyncReleaseTask.mnReleaseSw == 1) {
                        mAsyncReleaseTask.setReleaseSw2(true);
                    }
                    break;
                case 1001:       // 解放
                    if (mAsyncReleaseTask != null){
                        if (mAsyncReleaseTask.mnReleaseSw == 1) {
                            mAsyncReleaseTask.setReleaseSw2(false);
                        } else {
                            mAsyncReleaseTask.buttonUp();
                        }
                    }
                    break;
                }
            }
        }
    }
/**************************************************************************************************/

    /********** デコード画像キュー管理クラス ******************************************************************/
    public class AsyncDecodeImageTask extends AsyncTask<Void, Void, Bitmap> {
        EOSItem mDecodeEosItem; 
        List<EOSItem> mEosItemList =new ArrayList<EOSItem>();

        AsyncDecodeImageTask(EOSItem iEosItem) {
            this.request_decode(iEosItem);
        }
        
        // 処理要求
        void request_decode(EOSItem iEosItem){
            synchronized(this.mEosItemList){
                this.mEosItemList.add(iEosItem);
            }
        }
        
        @Override
        protected Bitmap doInBackground(Void... params) {
        	Bitmap bmpReturn = null;
            
            // Low priority keeps decoding from competing with the UI thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // Requests that arrive during a decode are picked up by the next pass. Only the newest
            // one is decoded, and older ones are dropped.
            while(this.mEosItemList.size() > 0){
                // 対象item設定
                synchronized(this.mEosItemList){
                    // 対象データ設定(最後の要求のみ処理)
                    this.mDecodeEosItem = (this.mEosItemList.size()>0) ? this.mEosItemList.get(this.mEosItemList.size()-1) : null;
                    
                    // 処理要求相殺
                    this.mEosItemList.clear();
                }
                if(this.mDecodeEosItem == null || this.mDecodeEosItem.getImagePath() == null){
                    continue;
                }
                // 画像デコード
                if(bmpReturn != null){
                    // Only the last decoded bitmap is returned, so earlier results are released.
                    bmpReturn.recycle();
                    bmpReturn = null;
                }
                bmpReturn = DecodeResizeImage(this.mDecodeEosItem);
            }
            
            return bmpReturn;
        }
        
        @Override
        protected void onPostExecute(Bitmap iBitmap){
            // Cleared first so that the next request starts a new task.
            mAsyncDecodeImageTask = null;

            // Check item selected & set bitmap
            if(iBitmap != null){
                // The bitmap is shown only if its item is still the selected one, since the
                // selection may have moved on during decoding.
                if(isPreviewDisplayItem(this.mDecodeEosItem)){
                    mSlideView.set_Image(0, iBitmap, true);
                }
            }
            
            this.mDecodeEosItem = null;
        }
    }
    /*********************************************************/
    
    /************ Decode & Resize Image *******************************************************************/
    Bitmap DecodeResizeImage(EOSItem iEosItem){
        Bitmap bmpReturn = null;
    
        // 画像ファイルが取得済みの場合のみデコードする
        if(iEosItem.getImagePath()!=null){
            // Bounds Decode
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true ;
            BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
            
			if(options.outWidth <= 0 || options.outHeight <= 0){
				return bmpReturn;
			}
			
			int owi = options.outWidth;     // 元のwidth
			int ohi = options.outHeight;    // 元のheight
			int dwi = Math.min(1920, options.outWidth);  // デコードwidth
			int dhi = Math.min(1280, options.outHeight);    // デコードheight

			// アスペクト比を保ったままデコードサイズを決める
			if(owi * dhi > ohi * dwi){
				dhi = ohi * dwi / owi;
			}
			else{
				dwi = owi * dhi / ohi;
			}
			
			options.inJustDecodeBounds = false;
			float dSampleSize = Math.max((float)options.outWidth / dwi,(float) options.outHeight / dhi);
			// Only 1, 2, 4 or 8 are used, with 0.01 slack so a ratio just over a power of two does
			// not jump to the next one. For 6000x4000 the ratio is 3.125, which gives 4 and a
			// 1500x1000 bitmap. For 4000x6000 the ratio is about 4.69, which gives 8.
			options.inSampleSize = dSampleSize < 1.01 ? 1 : dSampleSize < 2.01 ? 2 : dSampleSize < 4.01 ? 4 : 8;

            try{
                bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
            }
            catch (OutOfMemoryError e1) {
                try{
                    options.inSampleSize *= 2;
                    bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
                }
                catch (OutOfMemoryError e2) {
                    try{
                        options.inSampleSize *= 2;
                        bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
                    }
                    catch (OutOfMemoryError e3) {
                        e3.printStackTrace();
                    }
                }
            }

            int rotate = 0;

            // Any other value, including mirrored orientations, is treated as no rotation.
            switch (iEosItem.getOrientation()) {	// 向き取得（Exif orientation）
            case 3:     // 180度回転
                rotate = 180;
                break;
            case 6:     // 90度回転
                rotate = 90;
                break;
            case 8:     // 270度回転
                rotate = 270;
                break;
            default:
                rotate = 0;
                break;
            }

            if(bmpReturn != null){
                owi = bmpReturn.getWidth();
                ohi = bmpReturn.getHeight();
                // A power-of-two sample size can leave the bitmap smaller than the target, so the
                // target is clamped to what was decoded. In the 1500x1000 case nothing is resized
                // unless a rotation is needed.
                dwi = Math.min(dwi, owi);
                dhi = Math.min(dhi, ohi);
                if(rotate != 0 || dwi != owi || dhi != ohi){
                    String dstPath = new String(Environment.getExternalStorageDirectory().getPath() + "/" + "eosremote.jpg");
                    // The resized and rotated image goes through a file at a fixed path and is
                    // decoded back from it. If err is not 0, the unrotated decoded bitmap is
                    // returned as is.
                    int err = MyUtilLib.resizeBitmap(bmpReturn, dstPath, dwi, dhi, bmpReturn.getWidth(), bmpReturn.getHeight(), rotate);
                    
					if(err == 0){
						// The original is released before the second decode so that both bitmaps
						// are never held at once.
						bmpReturn.recycle();
						bmpReturn = null;
						
						options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true ;
						// With inJustDecodeBounds set, this returns null. If the written file
						// cannot be read, the method returns null even though the first decode
						// succeeded.
						bmpReturn = BitmapFactory.decodeFile(dstPath, options);

						if(options.outWidth > 0 && options.outHeight > 0){
							options.inJustDecodeBounds = false;
							
							try {
								options.inSampleSize = 1;
								bmpReturn = BitmapFactory.decodeFile(dstPath, options);
							}
							catch(OutOfMemoryError e1){
								try {
									options.inSampleSize *= 2;
									bmpReturn = BitmapFactory.decodeFile(dstPath, options);
								}
								catch(OutOfMemoryError e2){
									e2.printStackTrace();
								}
							}
						}
					}
					
                    // The file is deleted whether or not the resize succeeded.
                    File file = new File(dstPath);
                    file.delete();
                }
            }
        }
        
        return bmpReturn;
    }
/**************************************************************************************************/
    /************ Item Thumbnail *******************************************************************/
    Bitmap getItemThumbnail(EOSItem eosItem, Bitmap iThumb){
        Bitmap bmpReturn = null;
        Bitmap bitmapOrg = iThumb;
        
        // The given thumbnail is used if present. Otherwise it is decoded from the thumbnail file,
        // and null is returned if that fails.
        if(bitmapOrg == null){
            try{
                bitmapOrg = BitmapFactory.decodeFile(eosItem.getThumbnailPath());
            }
            catch(OutOfMemoryError e){
                e.printStackTrace();
            }
        }

        if(bitmapOrg != null){
            Matrix matrix = new Matrix();

            switch (eosItem.getOrientation()) {	// 向き取得（Exif orientation）
            case 3:     // 180度回転
                matrix.postRotate(180); 
                break;
            case 6:     // 90度回転
                matrix.postRotate(90); 
                break;
            case 8:     // 270度回転
                matrix.postRotate(270); 
                break;
            default:
                matrix.postRotate(0); 
                break;
            }

            // For a rotated result the source is recycled, including a caller-supplied iThumb, so
            // the caller must not reuse it. Otherwise the same object is returned.
            if(eosItem.getOrientation() == 6 || eosItem.getOrientation() == 3 || eosItem.getOrientation() == 8){
                bmpReturn = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
                bitmapOrg.recycle();
            }
            else{
                bmpReturn = bitmapOrg;
            }
        }
        
        return bmpReturn;
    }
/**************************************************************************************************/

    // カメラ状態がライブビューを表示出来ない状態かチェックする。
    void checkLiveViewStatus()
    {
        // switchLivePreview is called only when the preview is shown and the camera reports remote
        // state 0, that is, only on a change.
        int nDispLivePreview = mnDispLivePreview;
        EOSCamera eosCamera;

        if(((TheApp)getApplication()).isCameraConnected()){
            eosCamera = EOSCore.getInstance().getConnectedCamera();
            if(eosCamera != null 
                && (mnDispLivePreview == 1)
                && (eosCamera.getLiveViewState().getRemoteState() == 0)){
                nDispLivePreview = 0;
            }
        }
        
        if(mnDispLivePreview != nDispLivePreview){
            switchLivePreview(nDispLivePreview);
        }
    }
    
/************ Slide View Interface **********************************************************************/
    boolean isPreviewDisplayItem(EOSItem iEosItem){
        boolean fDisplayed = false;
        // True only in thumbnail mode 2 when the item is the selected one. An item not in
        // mEOSItemList (index -1) is never displayed.
        if(this.mnDispThumbnaile == 2){
            int nIndex = ((TheApp)getApplication()).indexOfEOSItem(this.mEOSItemList, iEosItem);
            if( nIndex != -1 &&
                nIndex == this.mnSelectItemIndex){
                // Displayed.
                fDisplayed = true;
            }
        }
        
        return fDisplayed;
    }
/**************************************************************************************************/

/************ ライブビュー終了要求 *****************************************************************/
    void requestLvFinish(final boolean ifRetry){
        EOSCamera eosCamera;

        eosCamera = EOSCore.getInstance().getConnectedCamera();
        // 接続中のカメラがある場合のみ
        if( eosCamera != null ){
            // Live view終了。
            boolean fSync = (eosCamera.getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE);
            // On error 129 with ifRetry set, the request is repeated every 2 seconds until another
            // result arrives. Any other error leaves mnDispLivePreview unchanged.
            eosCamera.liveView(false, 8, fSync, false,
                new EOSCamera.EOSCompleteOperation(){
                    @Override
                    public void handleComplete(EOSError error){
                        if(error.getErrorID() == 0){
                            // Live view終了。
                            mnDispLivePreview = 0;
                            if (mLivePreview != null){
                                mLivePreview.setLivePreview(null,null,null,0,null,null);
                            }
                        } else if(error.getErrorID() == 129 && ifRetry){
                            // 2秒後に再要求
                            mHandler.postDelayed(new Runnable(){
                                @Override public void run(){requestLvFinish(true);}
                            }, 2000);
                        }
                    }
                }
            );
        }
    }
/**************************************************************************************************/

    // 終了処理
    void requestFinish(){
        // Without a camera, or during manual cleaning, the activity closes at once.
        if(!((TheApp)getApplication()).isCameraConnected() || ((TheApp)getApplication()).isCameraInManualCleaning()) {
            finish();
        } else if(EOSCore.getInstance().getConnectedCamera().getDispInfoState() != 7
            && mAsyncReleaseTask == null) {
            // ライブビューをクローズする
            boolean fSync = (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE);
            // The activity closes only after live view stops without error. On failure, or while a
            // release task is running, nothing happens and requestFinish must be called again.
            EOSCore.getInstance().getConnectedCamera().liveView(false, 8, fSync, false,
                new EOSCamera.EOSCompleteOperation(){
                    @Override
                    public void handleComplete(EOSError error){
                        // ライブビュー停止に成功した場合は終了
                        if(error.getErrorID() == 0){
                            finish();
                        }
                    }
                }
            );
        }
    }
    
/************ ダウンロードスレッド生成・排除 *****************************************************************/
    // ダウンロードリストに追加
    void addDownloadThumbnailList(EOSItem eosItem){
        // Duplicates are skipped. New items go to the front, so the most recently requested
        // thumbnail is downloaded first.
        if(mDownloadThumbnailList.indexOf(eosItem) == -1){
            this.mDownloadThumbnailList.add(0, eosItem);
        }
    }
    
    void createDownloadThumbnailThread(){
        // Stale requests from an earlier run are discarded before the loop starts.
        this.mDownloadThumbnailList.clear();
        
        this.mfDownloadThumbnailThread = true;
        this.mDownloadThumbnailThread = new Thread(new Runnable(){
            @Override
            public void run(){
                while(mfDownloadThumbnailThread){
                    final EOSItem eosItem;
                    if(mDownloadThumbnailList.size() > 0){
                        eosItem = mDownloadThumbnailList.get(0);
                        mDownloadThumbnailList.remove(0);

                        // Holding cancelObject for the whole download lets another thread that
                        // locks it wait until no download is in flight.
                        synchronized(cancelObject)
                        {
                            if(eosItem != null 
                                && EOSCore.getInstance().getConnectedCamera() != null
                                && eosItem.getThumbnailPath() == null
                                && eosItem.getDownloadStateThumbnail() == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE){
                                // Item download
                                // DownLoad Thumbnail(Sync)
                                mIsDownloadFinished = false;
                                // The download runs asynchronously, and this thread waits for the
                                // callback. mIsDownloadFinished is volatile so that the callback's
                                // write is seen here.
                                EOSError eosError = EOSCore.getInstance().getConnectedCamera().downloadThumbnail(
                                        eosItem, 
                                        false, 
                                        new EOSCamera.EOSCompleteOperation(){
                                            @Override 
                                            public void handleComplete(EOSError error){
                                                if(error.getErrorID() == 129){
                                                    // Then reschedule.
                                                    addDownloadThumbnailList(eosItem);
                                                }

                                                mIsDownloadFinished = true;
                                            }
                                        }
                                    );
                                    
                                // If the request itself fails, no callback wait is done. Error 129
                                // puts the item back at the front of the queue.
                                if(eosError.getErrorID() != 0){
                                    mIsDownloadFinished = true;
                                    if(eosError.getErrorID() == 129){
                                        // Then reschedule.
                                        addDownloadThumbnailList(eosItem);
                                    }
                                }

                                // Polls every 10 ms until the callback has run.
                                while(mIsDownloadFinished == false){
                                    try{
                                        Thread.sleep(10);
                                    }
                                    catch(InterruptedException e){
                                        // nop
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    
                    try{
                        // Idle polling while the queue is empty.
                        Thread.sleep(1);
                    }
                    catch(Exception e){
                        // nop
                    }
                }
            }
        });

        this.mDownloadThumbnailThread.start();
    }
    
    /**
     * Only clears the flag. The thread leaves its loop after the current item, and this method
     * returns without waiting for it.
     */
    void joinDownloadThumbnailThread(){
        this.mDownloadThumbnailList.clear();
        this.mfDownloadThumbnailThread = false;
        this.mDownloadThumbnailThread = null;
    }
/************************************************************************************************/

    void setLiveViewModeSuspend()
    {
        // The mode is set only while remote live view is on and the mode differs, so no redundant
        // command is sent.
        if(((TheApp)getApplication()).isCameraConnected()
            && EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != 0
            && EOSCore.getInstance().getConnectedCamera().getLiveViewState().getLiveViewMode() != 2){
            EOSCore.getInstance().getConnectedCamera().setLiveViewMode(2);
        }
    }

    void setLiveViewModeNormal()
    {
        if(((TheApp)getApplication()).isCameraConnected()
            && EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != 0
            && EOSCore.getInstance().getConnectedCamera().getLiveViewState().getLiveViewMode() != 0){
            EOSCore.getInstance().getConnectedCamera().setLiveViewMode(0);
        }
    }

    // ***************** レンズ駆動 *****************
    void driveLens(final int inLensDirection, final int inStep)
    {
        if(((TheApp)getApplication()).isCameraConnected())
        {
          // The completion result is ignored.
          EOSCore.getInstance().getConnectedCamera().driveLens(inLensDirection, inStep, false,
               new EOSCamera.EOSCompleteOperation(){
                   @Override
                   public void handleComplete(EOSError error){
                   }
               }
            );
        }
        // インジケータをアニメーションで0.5秒かけてフェードアウトする。
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                // 1L widens to 1.0f, so the fade goes from fully opaque to transparent.
                AlphaAnimation animation = new AlphaAnimation(1L, 0.0f);
                animation.setDuration(500L);
                mfCmdIndicatorView.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // Cleared at the end so the finished animation is not kept on the view.
                        mfCmdIndicatorView.setAnimation(null);
                    }
                });
            }
        });
    }
}
