package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSDispInfo;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;
import java.util.Iterator;
import java.util.List;

/**
 * Receives camera events and keeps mEOSItemList, the thumbnail gallery, the slide view and the
 * thumbnail button in step. It also turns touches on the live preview into camera property writes.
 */
public class CaptureActivity extends Activity implements EOSEventListener , PictureViewSlideView.PictureViewSlideViewI, CaptureReleaseButton.CaptureReleaseButtonI{

	private Handler             mHandler;


	List<EOSItem>       mEOSItemList;

	/**
	 * Index into mEOSItemList, or -1 when nothing is selected.
	 */
	int                 mnSelectItemIndex;
	LivePreviewSurface  mLivePreview;

	/**
	 * Display info state seen at the previous display state event while connected.
	 */
	int                 mPreDistStatus;

	Integer             mnDispThumbnaile;	          //サムネイル画面表示状態(0:関係無, 1:サムネイル, 2:プレビュー)
	Integer             mnDispLivePreview;            //プレビュー画面表示状態(0:非表示, 1:表示)


	Integer				mnDispProperty;				  //プロパティ表示状態
	Integer 			mnDispPropertyType;			  //プロパティの種類
	Integer				mnMovieMode;				  //動画撮影モード

	ThumbnailGalleryAdapter mThumbnailGalleryAdapter;
	PictureViewSlideView mSlideView;
	AsyncDownloadRequestTask mAsyncDownloadRequestTask;

	AsyncDecodeImageTask mAsyncDecodeImageTask;

	@Override
	public void handleEvent(EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent) {

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED){

			requestFinish();

		}else if(inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED){

			// finish() does not stop this method. The later branches still run for the same event.
			if ( ((Integer)(inEvent.getEventArg())).intValue() == 0x0018 ) {
				finish();
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED ||
				inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_AVAILLIST_CHANGED){

			if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED) {
				// 動画モード値を一時退避
				EOSProperty eosProperty = (EOSProperty) inEvent.getEventArg();

				if (eosProperty != null) {
					if (eosProperty.getPropertyID() == 1296) {

						// Property 1296 maps value 3 to mode 0 and value 4 to mode 1. Every other
						// value gives mode 2.
						mnMovieMode = 2;
						if (((Integer) eosProperty.getData()).intValue() == 3) {
							mnMovieMode = 0;
						} else if (((Integer) eosProperty.getData()).intValue() == 4) {
							mnMovieMode = 1;
						}
					} else if (eosProperty.getPropertyID() == 1280) {

						// A change to property 1280 re-checks live view. If the preview screen is
						// open, live view is then suspended.
						checkLiveViewStatus();

						if (mnDispThumbnaile == 2) {
							setLiveViewModeSuspend();
						}
					}
				}
			}

			updateCameraPropertyInfo();

			displayCameraPropertyInfo();

			updateReleaseSw();

			if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_AVAILLIST_CHANGED ||
					inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED){

				EOSProperty eosProperty = (EOSProperty) (inEvent.getEventArg());
				if (eosProperty != null){
					// An open slider for this same property is refreshed, or closed when its
					// available list is empty. Mode 3 closes once the MF set button is no longer
					// visible.
					if (mnDispProperty == 2 &&
							mnDispPropertyType.intValue() == eosProperty.getPropertyID()){
						if (eosProperty.getAvailList() != null && eosProperty.getAvailList().size() > 0){
							dispPropertySlider(eosProperty.getPropertyID());
						}else{
							closeOptionLayout();
						}
					}else if (mnDispProperty == 3 &&
							findViewById(R.id.capture_mfset_button).getVisibility() != View.VISIBLE){
						closeOptionLayout();
					}
				}
			}
		} else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISP_INFO_CHANGED) {

			updateCameraPropertyInfo();

			displayCameraPropertyInfo();

		} else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {

			updateCameraPropertyInfo();

			displayCameraPropertyInfo();
		}

		
		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISP_INFO_CHANGED) {

			if (((TheApp) getApplication()).isCameraConnected()) {

				EOSDispInfo dispInfo = (EOSDispInfo) inEvent.getEventArg();

				if (dispInfo.getType() == 7) {
					int distStatus = EOSCore.getInstance().getConnectedCamera().getDispInfoState();

					if (distStatus == 6) {
						TextView text = (TextView) findViewById(R.id.capture_property_timer_text);

						// In display state 6 the value is shown as minutes and seconds, so 125
						// becomes "02:05". In state 7 the plain number is shown.
						text.setText((String.format("%02d:%02d", dispInfo.getValue() / 60, dispInfo.getValue() % 60)));
					}else if (distStatus == 7) {
						TextView text = (TextView) findViewById(R.id.capture_property_timer_text);

						text.setText((String.format("%d", dispInfo.getValue())));
					}
				}
			}
		}else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {
			// Any display state other than 7 clears the timer text.
			if( ((Integer)(inEvent.getEventArg())).intValue() != 7) {
				TextView text = (TextView)findViewById(R.id.capture_property_timer_text);
				text.setText("");
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_ADDED) {

			if (EOSCore.getInstance().getConnectedCamera() != null) {
				EOSItem eosItem = (EOSItem)inEvent.getEventArg();

				if (eosItem != null) {

					boolean fIgnore = false;

					// The pattern matches ".CR2" anywhere in the name, in any letter case. Such an
					// item is left out of the list when checkCameraSettingContainRawQuality
					// accepts the current image quality.
					if (eosItem.getItemName().matches(".*\\.[cC][rR]2.*")) {

						int quality = (Integer)EOSCore.getInstance().getConnectedCamera().getImageQuality().getData();

						if (((TheApp)getApplication()).checkCameraSettingContainRawQuality(quality) == true)
							fIgnore = true;
					}

					if (fIgnore == false) {
						mEOSItemList.add(eosItem);
						this.mThumbnailGalleryAdapter.notifyDataSetChanged();
						((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();
						Gallery g = (Gallery)findViewById(R.id.capture_thumbnail_gallery);
						g.setSelection( mEOSItemList.size() - 1);

						// On the preview screen the selection jumps to the new last item, and
						// slide slot 0 is cleared so it reloads.
						if (mnDispThumbnaile == 2) {
							mnSelectItemIndex = mEOSItemList.size() - 1;
							mSlideView.set_Image(0,null,true);
							this.mSlideView.notifyDataSetChanged();
						}

						// The button refresh runs on mHandler 200 ms after the gallery update.
						mHandler.postDelayed(
							new Runnable() {
								@Override
								public void run() {
									updateThumbButton();
								}
							}
							, 200 );
					}
				}
			}
		}else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED) {

			EOSItem eosItem = (EOSItem)inEvent.getEventArg();

			if (eosItem != null) {

				int nIndex = ((TheApp)getApplication()).indexOfEOSItem(mEOSItemList, eosItem);

				if (nIndex != -1) {

					// The removed item is the one being previewed, so the screen goes back to
					// thumbnails before the item leaves the list.
					if (isPreviewDisplayItem(mEOSItemList.get(nIndex)) == true) {
						mnDispThumbnaile = 1;
						displayOptionLayout();
					}

					//リスト、インデックス、選択情報、更新処理
					mEOSItemList.remove(nIndex);

					if (mnSelectItemIndex != -1 && nIndex < mnSelectItemIndex) {
						// Keeps the selection on the same item after an earlier entry is removed.
						// With 5 items and selection 3, removing index 1 gives selection 2. The
						// result is clamped to 0..size-1 and becomes -1 once the list is empty.
						mnSelectItemIndex = ( mEOSItemList.size() == 0 ) ? -1 : Math.max(0 , Math.min(mnSelectItemIndex - 1, mEOSItemList.size() - 1));
					}

					this.mThumbnailGalleryAdapter.notifyDataSetChanged();
					((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();

					//サムネイルが全て削除された場合はサムネイル画面をクローズ
					if (mEOSItemList.size() == 0 && mnDispThumbnaile != 0) {
						mnDispThumbnaile = 0;
						displayOptionLayout();
					}

					updateThumbButton();
				}
			}

		}else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_STORAGE_FORMATED) {

			mEOSItemList.clear();
			this.mThumbnailGalleryAdapter.notifyDataSetChanged();
			((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();

			//サムネイルが全て削除された場合はサムネイル画面をクローズ
			if(mnDispThumbnaile != 0) {
				mnDispThumbnaile = 0;
				displayOptionLayout();
			}

			updateThumbButton();

		}else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED) {

			EOSItem eosItem = (EOSItem)inEvent.getEventArg();

			if (eosItem != null) {

				Iterator<EOSItem> ite = mEOSItemList.iterator();

				while(ite.hasNext()) {

					EOSItem entryItem = ite.next();

					// Swaps in the list's own instance equal to the event item, so the cached
					// parameters of that instance are the ones reset.
					if (entryItem.equals(eosItem)) {
						eosItem = entryItem;
						break;
					}
				}

				TheApp theApp = (TheApp)getApplication();
				AdditionalItemParameter param = theApp.getItemParam(eosItem);

				if (param != null) {
					// Dropping the cached thumbnail lets the content change bring in a new one.
					// Items with support type 2 never get a thumbnail download.
					param.setThumb(null);
				}
				if (eosItem.getItemSupport() != 2) {
					addDownloadThumbnailList(eosItem);
				}
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL) {

			EOSData.EOSDownloadThumbnail downloadThumbnail = (EOSData.EOSDownloadThumbnail) inEvent.getEventArg();

			if (downloadThumbnail != null) {
				Bitmap bitmapThumb = downloadThumbnail.getImage();

				if (bitmapThumb != null) {
					EOSItem eosItem = downloadThumbnail.getItem();

					TheApp theApp = (TheApp)getApplication();
					AdditionalItemParameter param =  theApp.getItemParam(eosItem);

					bitmapThumb = getItemThumbnail(eosItem, bitmapThumb);
					
					param.setThumb(bitmapThumb);
				}
				this.mThumbnailGalleryAdapter.notifyDataSetChanged();
				((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();
				
				// The slide view is refreshed only when the downloaded thumbnail belongs to the
				// previewed item.
				if (isPreviewDisplayItem(downloadThumbnail.getItem())){
					mSlideView.notifyDataSetChanged();
				}
				
				mHandler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							updateThumbButton();
						}
					}
					, 200 );
				
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE) {

			EOSItem eosItem = (EOSItem) inEvent.getEventArg();

			if (eosItem != null) {
				// Only one decode task is created. Later items are passed to it through
				// request_decode instead of starting another task.
				if( mAsyncDecodeImageTask == null) {
					mAsyncDecodeImageTask = new AsyncDecodeImageTask(eosItem);
					mAsyncDecodeImageTask.execute();
				}else{
					mAsyncDecodeImageTask.request_decode(eosItem);
				}
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {

			if (((TheApp)getApplication()).isCameraConnected()) {
				int distStatus = EOSCore.getInstance().getConnectedCamera().getDispInfoState();

				// 表示状態の遷移に応じて最新画像を再デコードする
				if (((distStatus != 4) && (mPreDistStatus == 4)) ||
					((distStatus == 3) && (mPreDistStatus == 2))) {
					if(mnDispThumbnaile == 2) {
						if (mEOSItemList.size() > 0) {
							EOSItem eosItem = mEOSItemList.get(mEOSItemList.size() - 1);
							if (eosItem != null) {
								if (mAsyncDecodeImageTask == null) {
									mAsyncDecodeImageTask = new AsyncDecodeImageTask(eosItem);
									mAsyncDecodeImageTask.execute();
								} else {
									mAsyncDecodeImageTask.request_decode(eosItem);
								}
							}
						}
					}
				}
				// Updated only while the camera is connected, so the transition check compares
				// against the last state seen while connected.
				mPreDistStatus = distStatus;
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_LIVE_VIEW_UPDATE) {

			EOSData.EOSLiveViewData efvData = (EOSData.EOSLiveViewData) inEvent.getEventArg();

			if (efvData != null) {

				Bitmap liveBitmap = efvData.getLiveViewImage();
				EOSData.EOSFocusInfoData liveFocus = efvData.getFocusInfo();
				int nZoom = efvData.getZoom();
				Rect rcZoom = efvData.getZoomRect();
				EOSData.EOSSize eosSize = efvData.getCoordinateSystem();
				Rect rcClip = efvData.getClipRect();

				if (liveBitmap != null) {

					if (mLivePreview != null) {

						// Stays an empty 0,0,0,0 rectangle when the frame carries no coordinate
						// system.
						RectF rcCoordinate = new RectF(0, 0, 0, 0);

						if (eosSize != null) {
							rcCoordinate.set(0, 0, eosSize.getWidth(), eosSize.getHeight());
						}

						mLivePreview.setLivePreview(liveBitmap, rcCoordinate, liveFocus, nZoom, rcZoom, rcClip);
					}
				}
			}
		}

		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_ERROR){
			displayCameraEventError(((EOSError)inEvent.getEventArg()).getErrorID());
		}

	}

	void displayCameraEventError(int ieosErrorID){

		String StrError = null;

		// A toast is shown only for these codes and only while connected. All other codes show
		// nothing.
		switch(ieosErrorID) {

		case 129:

			if ( ((TheApp)getApplication()).isCameraConnected() ) {
				StrError = getResources().getString(R.string.msg_camera_busy);
			}
			break;

		case 36097:
			if ( ((TheApp)getApplication()).isCameraConnected() ) {
				StrError = getResources().getString(R.string.msg_capture_focus_failure);
			}
			break;

		case 36102:
		case 36103:
		case 36104:
		case 36105:
		case 36106:
			if ( ((TheApp)getApplication()).isCameraConnected() ) {
				StrError =  getResources().getString(R.string.msg_capture_failed);
			}
			break;

		default:

			if( ((TheApp)getApplication()).isEOSErrorCancelError(ieosErrorID)) {
				//キャンセル系エラーでは何も処理しない
			}
		}

		if(StrError != null) {
			Toast toast = Toast.makeText(this, StrError, Toast.LENGTH_SHORT);
			// Shown at top centre, 64 units down, scaled by MyUtilLib.scrDPI.
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, MyUtilLib.scrDPI(64) );
			toast.show();
		}
	}


	void switchLivePreview(int inSwitch) {

        if (((TheApp) getApplication()).isCameraConnected()) {
            // Nothing is sent when live view is already in the requested state.
            if (mnDispLivePreview != inSwitch) {

                boolean isCameraSync = false;
                // The sync flag is true only for the concurrent-use camera app type.
                if (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE) {

                    isCameraSync = true;
                }

                if (inSwitch == 1) {

                    EOSCore.getInstance().getConnectedCamera().liveView(true, 8, isCameraSync , false, new EOSCamera.EOSCompleteOperation() {
                        @Override
                        public void handleComplete(EOSError eosError) {
                            if (eosError.getErrorID() == 0) {
                                // The state becomes 1 only in the completion callback and only on
                                // error 0. A failed start leaves it unchanged.
                                mnDispLivePreview = 1;
                            } else {
                                toastEOSError(eosError, "LivePreview DispOn");
                            }
                        }
                    });
                } else {

                    requestLvFinish(true);
                }
            }
        } else {
            // When disconnected, the state is reset and the preview cleared, whatever was
            // requested.
            mnDispLivePreview = 0;

            mLivePreview.setLivePreview(null, null, null, 0, null, null);
        }

	}

	void toastEOSError(EOSError eosError, String strMessage) {

	}




	/**
	 * Puts the newest item's thumbnail on the button. It uses the cached bitmap first, then the
	 * local thumbnail path. Otherwise it queues a download and leaves the button as it is until
	 * the thumbnail arrives. An empty list clears the button.
	 */
	void updateThumbButton() {

		if (mEOSItemList.size() > 0) {
			if (EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().isConnected())
			{
				EOSItem eosItem = mEOSItemList.get(mEOSItemList.size() - 1);

				TheApp theApp = (TheApp)getApplication();
				AdditionalItemParameter param = theApp.getItemParam(eosItem);

				Bitmap bmpThumb = param.getThumb();

				if(bmpThumb == null) {
					if(eosItem.getThumbnailPath() == null){
						if ( eosItem.getItemSupport() != 2 ) {
							addDownloadThumbnailList(eosItem);
						}
					}
					else{
						bmpThumb = getItemThumbnail(eosItem, null);
						param.setThumb(bmpThumb);
					}
				}
				if (bmpThumb != null) {
					createThumbButtonImage(bmpThumb);
					updateThumbButtonImage();
				}
			}
		} else {
			createThumbButtonImage(null);
			updateThumbButtonImage();
		}
	}


	@Override
	public void request(int i_nImageIndex, int i_nImageType) {

		// Requests for an out-of-range selection are ignored.
		if (mnSelectItemIndex >= 0 && mnSelectItemIndex < mEOSItemList.size()) {

			EOSItem eosItem = mEOSItemList.get(mnSelectItemIndex);

			if ( mSlideView.is_setBitmap(i_nImageIndex) == false ) {
				
				TheApp theApp = (TheApp)getApplication();
				AdditionalItemParameter param =  theApp.getItemParam(eosItem);

				Bitmap bmpThumb = param.getThumb();

				if(bmpThumb == null){
					if(eosItem.getThumbnailPath() == null){
						if ( eosItem.getItemSupport() != 2 ) {
							addDownloadThumbnailList(eosItem);
						}
					}else{
						
						bmpThumb = getItemThumbnail(eosItem, null);
						param.setThumb(bmpThumb);
				    }
				}
				
				boolean fAb = false;
				
				if ( eosItem.getItemSupport() != 2 )  fAb = true;
				
				// The slot is cleared before the thumbnail is set, so an item with no thumbnail
				// yet shows empty instead of an earlier image. The flag is false only for support
				// type 2.
				mSlideView.set_Image(i_nImageIndex,null, fAb);
				
				if(bmpThumb != null){
					mSlideView.set_Image(i_nImageIndex,bmpThumb, fAb);
				}
				
			}

			// An item with no local image is downloaded first. Otherwise its image is decoded.
			if (eosItem.getImagePath() == null) {

				if( mAsyncDownloadRequestTask == null) {
					mAsyncDownloadRequestTask = new AsyncDownloadRequestTask(eosItem);
					mAsyncDownloadRequestTask.execute();
				}else{
					mAsyncDownloadRequestTask.request_decode(eosItem);
				}
			}else{

				if( mAsyncDecodeImageTask == null) {
					mAsyncDecodeImageTask = new AsyncDecodeImageTask(eosItem);
					mAsyncDecodeImageTask.execute();
				}else{
					mAsyncDecodeImageTask.request_decode(eosItem);
				}
			}
		}
	}


	@Override
	public void notify_SlideView() {

	}


	@Override
	public void notify_TouchEvent(int i_nEventMode, PointF iPoint) {

		switch(i_nEventMode) {
		case 1:	//Focus
			if (mnDispLivePreview == 1 && iPoint != null) {
				// Focus touches act only at zoom 1.
				if (mLivePreview.getZoom() == 1) {
					EOSCamera camera = EOSCore.getInstance().getConnectedCamera();

					if (camera != null) {
						EOSProperty evfAfModeProperty = camera.getEvfAfMode();

						if (evfAfModeProperty != null) {

							boolean isAfMode = true;

							// AF modes 2 and 3 use the touch AF position call, and only when the
							// camera supports it. Other modes write the point to property 1288.
							switch ( (Integer)evfAfModeProperty.getData()) {
							case 2:
							case 3:
								isAfMode = false;
								break;
							}

							if( isAfMode == false ) {
								if (camera.getIsSupportTouchAFPosition()) {
									camera.setTouchAFPosition( (int)iPoint.x,  (int)iPoint.y,false,null);
								}
							} else {
								EOSData.EOSPoint eosPoint = EOSData.EOSPoint.newInstancePoint( (int)iPoint.x,(int)iPoint.y);
								
								EOSProperty eosProperty = EOSProperty.newInstanceProperty(
										1288,
										EOSProperty.EOSDataType.EOS_DATA_TYPE_POINT,
										eosPoint);
								camera.setPropertyData(eosProperty,false,null);
							}
						}
					}
				}
			}
			break;
		case 2:	//Zoom切替
			if (mnDispLivePreview == 1 && iPoint != null) {

				// From zoom 1, property 1287 is set to 5. This is skipped for AF mode 2, any
				// nonzero creative filter, or movie mode 12. At any other zoom a tap sets it back
				// to 1.
				if (mLivePreview.getZoom() == 1) {
					boolean fEnableZoom = true;

					EOSProperty evfAfModeProperty = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
					EOSProperty creativeFilterProperty = EOSCore.getInstance().getConnectedCamera().getCreativeFilter();
					EOSProperty movieProperty = EOSCore.getInstance().getConnectedCamera().getMovieSetting();

					if (evfAfModeProperty != null && evfAfModeProperty.getData() != null
							&& ((Integer) evfAfModeProperty.getData()).intValue() == 2) {
						fEnableZoom = false;
					}
					if (creativeFilterProperty != null && creativeFilterProperty.getData() != null
							&& ((Integer) creativeFilterProperty.getData()).intValue() != 0) {
						fEnableZoom = false;
					}
					if (movieProperty != null && movieProperty.getData() != null
							&& ((EOSData.EOSMovieParam) movieProperty.getData()).getMode() == 12) {
						fEnableZoom = false;
					}

					if (fEnableZoom) {
						Integer in = 5;
						EOSProperty eosPropertyInt = EOSProperty.newInstanceProperty(
								1287,
								EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32,
								in);
						EOSCore.getInstance().getConnectedCamera().setPropertyData(eosPropertyInt,false,null);
					}
				} else {

					Integer in = 1;
					EOSProperty eosPropertyInt = EOSProperty.newInstanceProperty(
							1287,
							EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32,
							in);
					EOSCore.getInstance().getConnectedCamera().setPropertyData(eosPropertyInt,false,null);
				}
			}
			break;
		case 3:	//Zoomポジション
			if (mnDispLivePreview == 1 && iPoint != null) {
				// The zoom position moves only at zoom 5 or 10.
				if (mLivePreview.getZoom() == 5 || mLivePreview.getZoom() == 10) {
					EOSData.EOSPoint eosPoint = EOSData.EOSPoint.newInstancePoint( (int)iPoint.x,(int)iPoint.y );
					
					EOSProperty eosProperty = EOSProperty.newInstanceProperty(
							1288,
							EOSProperty.EOSDataType.EOS_DATA_TYPE_POINT,
							eosPoint);
					EOSCore.getInstance().getConnectedCamera().setPropertyData(eosProperty,false,null);
				}
			}
			break;
		}

	}


}
