/*
 * Shows the pictures of a connected camera one at a time, full screen, with a tools bar, an
 * information panel and a rating bar. onResume builds a sorted item list from the camera's item
 * database and selects the entry whose tag matches TheApp.mnPictureTag. It then hands page count
 * and index to a PictureViewSlideView, which calls request() back for each page's image.
 * Thumbnails come from a polling background thread and its queue. Full images come through
 * AsyncDownloadRequestTask, where the newest request wins, and are then downsized by
 * AsyncDecodeResizeImage before going to the slide view. Camera events in handleEvent update the
 * list and panel or close the screen, save and mail run through AsyncLinkOperation, and onPause
 * cancels and releases all of these.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCamera.EOSCompleteOperation;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSItemDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/**
 * Button handlers, the slide-view callbacks request, notify_TouchEvent and notify_SlideView, and
 * handleEvent all read mPictureList.get(mnPictureIndex). mnPictureIndex is therefore kept equal to
 * the slide view's selected index after every selection change or removal, and the handlers check
 * only that the list is non-empty before indexing it.
 */
public class PictureViewActivity extends Activity implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI {

    private static final int MAX_STAR_NUM = 5;
    /**
     * Static array that onCreate fills with the view ids of the five star images in an info
     * layout. A rating of n stars is drawn by hiding all five and then showing entries 0 to n-1.
     */
    private static int mImgStarResID[] = new int[MAX_STAR_NUM];
    /**
     * Replaced as a whole by createPictureList on every onResume. It is empty when no camera is
     * connected, and handleEvent removes entries from it when the camera reports an item removed.
     */
    List<EOSItem> mPictureList;
    Integer mnPictureIndex;

    PictureViewSlideView mSlideView;

    /**
     * These values match the ints stored in the default shared preferences under
     * keyThumbnailDispListType, keyThumbnailSortType and keyThumbnailSortOrder. When a key is
     * absent, the code falls back to grid display, date sort and descending order.
     */
    final int DISP_THUMB_LIST = 0;
    final int DISP_THUMB_GRID = 1;
    final int SORT_TYPE_DATE = 0;
    final int SORT_TYPE_FOLDER = 1;
    final int SORT_TYPE_RATING = 2;
    final int SORT_ORDER_UP = 0;
    final int SORT_ORDER_DOWN = 1;

    private String mAVUnitString;

    /**
     * Bar heights per orientation. Each is passed through MyUtilLib.scrDPI before use as a layout
     * height or margin, and getTopBarDefaultHeight and getBottomBarDefaultHeight pick one by the
     * current orientation.
     */
    final int TITLE_BAR_HEIGHT_PORT = 44;
    final int TITLE_BAR_HEIGHT_LAND = 36;
    final int TOOL_BAR_HEIGHT_PORT = 44;
    final int TOOL_BAR_HEIGHT_LAND = 36;

    /**
     * Milliseconds, passed to Animation.setDuration for the tools bar and rating bar slides.
     */
    final int TOOLBAR_ANIM_TIME = 120;

    private Handler mHandler = null;

    Boolean mfDisplayToolsPanel = false;
    Boolean mfDisplayInfoPanel = false;

    /**
     * True from AsyncLinkOperation's constructor until its onPostExecute or onCancelled. While it
     * is true, dispatchKeyEvent swallows the Back key.
     */
    Boolean mfAsyncLinkOperation = false;
    /**
     * Task fields marked volatile because background threads read them. Each AsyncTask instance
     * can execute only once, so these hold the running instance and are set to null when it ends,
     * which lets the next request build a new one.
     */
    volatile AsyncLinkOperation mAsyncLinkOperation = null;
    volatile AsyncDecodeResizeImage mAsyncDecodeResizeImage = null;
    volatile AsyncDownloadRequestTask mAsyncDownloadRequestTask = null;


    /**
     * Result codes inside AsyncLinkOperation.doInBackground. Only ERR_FILE_WRITE produces the
     * msg_cannot_writefile toast. ERR_SDK_ERROR and ERR_UI_CANCELD end without a message.
     */
    private final int ERR_SDK_ERROR = -1;
    private final int ERR_NO_ERROR = 0;
    private final int ERR_UI_CANCELD = 1;
    private final int ERR_FILE_WRITE = 2;

    /**
     * Values of AsyncLinkOperation.mnOperation. EXECUTE_DOWNLOAD saves the picture and refreshes
     * the panel, while EXECUTE_MAIL_ATTACH writes to a temp folder and opens a send intent.
     */
    private static final int EXECUTE_DOWNLOAD = 1;
    private static final int EXECUTE_MAIL_ATTACH = 2;

    private String mShootDateFormat;
    /**
     * Set while a rating-refusal dialog from RatingTouchListener is on screen. This keeps to one
     * dialog at a time, and while it is true the listener consumes every touch on the rating bar.
     */
    private boolean mIsDuringAlertDisplayOnRatingBar = false;
    // Dialog
    AlertDialog mDeleteAlertDialog = null;

    /**
     * Lock around camera download calls: downloadThumbnail on the thumbnail thread and in
     * getEosItemSupportStatusLocked, and downloadCancelAll in join and downloadEosCamera. A
     * cancel-all therefore never runs in the middle of one of those calls.
     */
    Object cancelObject  = new Object();

    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //  onCreate
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The content view must be set before any findViewById below, since every lookup returns
        // views from R.layout.picture_view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_view);

        // Created on the UI thread, so runnables posted to it run there: the slide-view refresh
        // after a removal, and the delayed download retry in myHandleComplete.
        mHandler = new Handler();

        //  Android3.0 hardware accelerated
        if (Build.VERSION.SDK_INT > 10) {
            // Requests hardware acceleration only on API levels above 10.
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        mfAsyncLinkOperation = false;

        ((LinearLayout)findViewById(R.id.layoutActionbar)).setOnTouchListener( new View.OnTouchListener() {
            // Returning true consumes every touch on the action bar, so none of them reaches the
            // views drawn under it.
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ImageButton imageButton = (ImageButton)findViewById(R.id.btn_return_back);
        imageButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick( View v ) {
                        finish();
                    }
                });

        // The return button's icon reflects the thumbnail screen's stored display type: the table
        // icon for the list type, the tile icon otherwise.
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        int nDispListType = sPref.getInt("keyThumbnailDispListType", DISP_THUMB_GRID);
        imageButton.setImageResource( nDispListType == DISP_THUMB_LIST ? R.drawable.view_sw_table : R.drawable.view_sw_tile );

        Button button;
        button = (Button)findViewById(R.id.btnDisplayInfo);
        button.setOnClickListener(
                new OnClickListener() {
                    public void onClick( View view ) {
                        ToggleDisplayInfoPanel();
                    }
                });

        // The slide view gets this activity as its callback and is inserted at index 0 of
        // layoutScreen. It is therefore drawn beneath the other children, filling the parent.
        mSlideView = new PictureViewSlideView( this, this, null, 0 );
        ((FrameLayout)findViewById(R.id.layoutScreen)).addView(mSlideView, 0, new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ));

        // Must be filled before the clearing loop below, which looks up star views through these
        // ids.
        mImgStarResID[0] = R.id.picview_star_image1;
        mImgStarResID[1] = R.id.picview_star_image2;
        mImgStarResID[2] = R.id.picview_star_image3;
        mImgStarResID[3] = R.id.picview_star_image4;
        mImgStarResID[4] = R.id.picview_star_image5;

        mAVUnitString = getResources().getString(R.string.picview_av_unit);
        mShootDateFormat = getResources().getString(R.string.file_shootingdate_format);

        // Both orientation variants of the info panel exist in the layout at once. Each is blanked
        // and its stars hidden, so neither shows placeholder text before UpdateInformationPanel
        // fills the one for the current orientation.
        View[] parentView = {
                findViewById(R.id.picview_information_layout_portrait),
                findViewById(R.id.picview_information_layout_landscape) };

        for( int i = 0; i < 2; i++ ) {
            ((TextView)parentView[i].findViewById(R.id.textName)).setText("");
            ((TextView)parentView[i].findViewById(R.id.picview_imagetype_text)).setText("");
            ((TextView)parentView[i].findViewById(R.id.textDate)).setText("");
            ((TextView)parentView[i].findViewById(R.id.textTv)).setText("");
            ((TextView)parentView[i].findViewById(R.id.textAv)).setText("");
            ((TextView)parentView[i].findViewById(R.id.textISO)).setText("");
            ((TextView)parentView[i].findViewById(R.id.picview_expcomp_text)).setText("");
            ((TextView)parentView[i].findViewById(R.id.textMovie)).setText("");
            for( int j = 0; j < MAX_STAR_NUM; j++ ) {
                ImageView imgStar = (ImageView)parentView[i].findViewById(mImgStarResID[j]);
                if( imgStar != null )
                    imgStar.setVisibility(ImageView.INVISIBLE);
            }
        }

        imageButton = (ImageButton)findViewById(R.id.btn_download);
        imageButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick( View view ) {
                        // mnPictureIndex is assumed to be in range whenever the list is non-empty.
                        // The item is read again at launch time below, not kept from this read.
                        if( mPictureList.size() > 0 ) {
                            EOSItem eosItem = mPictureList.get(mnPictureIndex);
                            if( eosItem != null ) {

                                // getFileTypeDescription writes the item's type label into the
                                // buffer. A label equal to "CRW", in any case, refuses the
                                // operation below.
                                StringBuffer dispFileType = new StringBuffer();
                                ((TheApp)getApplication()).getFileTypeDescription( eosItem, dispFileType );
                                String fileExtension = new String( dispFileType );


                                boolean fOperation = true;
                                // Saving is offered only for stills with support status OK whose
                                // type is not CRW. External storage must then be writable and have
                                // enough free space. The numbers passed to displayAlertDialog
                                // choose messages inside TheApp.
                                if ((eosItem.getItemType() != EOSItem.ItemType.EOS_ITEM_TYPE_STILL) || (((TheApp)getApplication()).getEosItemSupportStatus(eosItem) != EOSItem.EOS_ITEM_SUPPORT_OK) || (fileExtension.equalsIgnoreCase("CRW"))) {
                                    fOperation = false;
                                    TheApp.displayAlertDialog(PictureViewActivity.this, 2);
                                }
                                else {
                                    if( ((TheApp)getApplication()).isExternalStorageWritable() == true ) {
                                        if( ((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize() == false ) {
                                            fOperation = false;
                                            TheApp.displayAlertDialog( PictureViewActivity.this, 7 );
                                        }
                                    }
                                    else {
                                        fOperation = false;
                                        TheApp.displayAlertDialog( PictureViewActivity.this, 6 );
                                    }
                                }
                                // A fresh AsyncLinkOperation per click, since an AsyncTask runs
                                // once. Its constructor shows the non-cancelable wait dialog and
                                // raises mfAsyncLinkOperation before execute starts the background
                                // work.
                                if( fOperation ) {
                                    mAsyncLinkOperation = new AsyncLinkOperation(EXECUTE_DOWNLOAD, mPictureList.get( mnPictureIndex ));
                                    mAsyncLinkOperation.execute();
                                }
                            }
                        }
                    }
                });

        // Applies the same refusal checks as the download button, in the same order. The only
        // difference is that the job runs as EXECUTE_MAIL_ATTACH.
        imageButton = (ImageButton)findViewById(R.id.btn_mail);
        imageButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick( View view ) {
                        if( mPictureList.size() > 0 ) {
                            EOSItem eosItem = mPictureList.get(mnPictureIndex);
                            if( eosItem != null ) {
                                boolean fOperation = true;
                                StringBuffer dispFileType = new StringBuffer();
                                ((TheApp)getApplication()).getFileTypeDescription( eosItem, dispFileType );
                                String fileExtension = new String( dispFileType );


                                if ( (eosItem.getItemType() != EOSItem.ItemType.EOS_ITEM_TYPE_STILL) || (((TheApp)getApplication()).getEosItemSupportStatus(eosItem) != EOSItem.EOS_ITEM_SUPPORT_OK) || (fileExtension.equalsIgnoreCase("CRW"))) {
                                    fOperation = false;
                                    TheApp.displayAlertDialog(PictureViewActivity.this, 2);
                                }
                                else {
                                    if( ((TheApp)getApplication()).isExternalStorageWritable() == true ) {
                                        if( ((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize() == false ) {
                                            fOperation = false;
                                            TheApp.displayAlertDialog( PictureViewActivity.this, 7 );
                                        }
                                    }
                                    else {
                                        fOperation = false;
                                        TheApp.displayAlertDialog( PictureViewActivity.this, 6 );
                                    }
                                }
                                if( fOperation ) {
                                    mAsyncLinkOperation = new AsyncLinkOperation(EXECUTE_MAIL_ATTACH, mPictureList.get( mnPictureIndex ));
                                    mAsyncLinkOperation.execute();
                                }
                            }
                        }
                    }
                });
        imageButton = (ImageButton)findViewById(R.id.btn_rating);
        imageButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick( View view ) {
                        if( mPictureList.size() > 0 ) {

                            // Rating is refused on write-protected storage, and also when a
                            // connected camera reports a show-limited mode other than
                            // EOS_SHOW_LIMITED_MODE_ALL. Otherwise the tools bar is swapped for
                            // the rating bar.
                            if( ((TheApp)getApplication()).isStorageWriteProtected() == true ) {
                                TheApp.displayAlertDialog( PictureViewActivity.this, 3 );
                            }
                            else if( (EOSCore.getInstance().getConnectedCamera() != null) && (EOSCore.getInstance().getConnectedCamera().getShowLimitedMode() != EOSCamera.EOS_SHOW_LIMITED_MODE_ALL) ) {
                                TheApp.displayAlertDialog( PictureViewActivity.this, 4 );
                            }
                            else {
                                switchRatingBar();
                            }
                        }
                    }
                });

        // Closes the rating bar through the same toggle that opened it. switchRatingBar brings the
        // tools bar back only if mfDisplayToolsPanel is set.
        imageButton = (ImageButton)findViewById(R.id.picview_rating_exit_button);
        imageButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick( View view ) {
                        switchRatingBar();
                    }
                });

        // The delete button on the rating bar behaves exactly like the toolbar's delete button.
        // Both go through deleteSelectPicture, which does its own refusal checks.
        imageButton = (ImageButton)findViewById(R.id.picview_delete_on_rating_button);
        imageButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick( View view ) {
                        if( mPictureList.size() > 0 ) {
                            deleteSelectPicture();
                        }
                    }
                });
        ((RatingBar)findViewById(R.id.ratingBar)).setOnRatingBarChangeListener(new RatingChangeListener());
        ((RatingBar)findViewById(R.id.picview_imagerating_land)).setOnRatingBarChangeListener(new RatingChangeListener());
        ((RatingBar)findViewById(R.id.ratingBar)).setOnTouchListener(new RatingTouchListener());
        ((RatingBar)findViewById(R.id.picview_imagerating_land)).setOnTouchListener(new RatingTouchListener());

        imageButton = (ImageButton)findViewById(R.id.btn_delete);
        imageButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick( View view ) {
                        if( mPictureList.size() > 0 ) {
                            deleteSelectPicture();
                        }
                    }
                });
        ((FrameLayout)findViewById(R.id.layoutToolbar)).setOnTouchListener( new View.OnTouchListener() {
            // As with the action bar, the toolbar consumes its touches so they don't fall through
            // to the views under it.
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //  onResume
    @Override
    protected void onResume() {
        boolean fSelPictFound;

        super.onResume();

        ((TheApp)getApplication()).notifyActivityResumed();
        ((TheApp)getApplication()).InitEDSDK( this );

        // Rebuilds the list and selects the item whose tag equals TheApp.mnPictureTag, or index 0
        // if none matches. A miss returns false, yet setup continues and the activity finishes at
        // the end of onResume, so onPause still finds a download helper and a thumbnail thread to
        // stop.
        fSelPictFound = createPictureList();
        // A new download coordinator per resume. requestDownload works only while this field is
        // non-null, and onPause sets it to null.
        mAsyncDownloadRequestTask = new AsyncDownloadRequestTask();

        // The mail button is disabled in onPause and enabled again here.
        findViewById(R.id.btn_mail).setEnabled(true);

        // Clears the rating-refusal flag so that the first rating-bar touch after resuming can
        // show its dialog again.
        mIsDuringAlertDisplayOnRatingBar = false;

        // Clears the thumbnail queue and starts a new polling thread. Any thread from an earlier
        // resume exits once it sees this new thread in mDownloadThumbnailThread.
        createDownloadThumbnailThread();

        // On resume the tools panel is always shown. The info panel's visibility comes back from
        // PREF_KEY_DISPLAYINFO, which onPause writes, and defaults to hidden.
        mfDisplayInfoPanel = false;
        mfDisplayToolsPanel = true;

        SharedPreferences pref = getSharedPreferences( TheApp.PREF_FILENAME, MODE_PRIVATE );
        mfDisplayInfoPanel = pref.getBoolean( TheApp.PREF_KEY_DISPLAYINFO, mfDisplayInfoPanel );

        // Order matters. The orientation pass first sets which info layout may be visible and its
        // margins. The zero-duration calls then show or hide bars without animation, and the final
        // call sets the slide view's margins from the tools flag.
        switchLayoutSettingWithOrientation();

        ChangeDisplayInfoPanel(mfDisplayInfoPanel, 0);
        ChangeDisplayToolsPanel(mfDisplayToolsPanel, 0);
        resetSlideViewMarginWithOrientation(mfDisplayToolsPanel);

        UpdateInformationPanel();

        // Page count and selected index go to the slide view before its refresh. Together with
        // mnPictureIndex, these keep the view and the list pointing at the same picture.
        mSlideView.set_MaxPage( mPictureList.size() );
        mSlideView.set_SelectImageIndex( mnPictureIndex );
        mSlideView.notifyDataSetChanged();
        mSlideView.setVisibility(View.VISIBLE);

        // The screen closes when the remembered picture is absent from the list, when no camera is
        // connected, or when the camera is in manual cleaning. finish() comes after full setup,
        // and onPause then undoes it.
        if ((!fSelPictFound) || !((TheApp) getApplication()).isCameraConnected() || ((TheApp) getApplication()).isCameraInManualCleaning()) {
            finish();
        }
    }
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //  onPause
    @Override
    protected void onPause()
    {
        // A save or mail job still running is cancelled with interruption, and join then cancels
        // all camera downloads and empties the queue so its waiting loop can end. onPostExecute
        // does not run after cancel, so the wait dialog is dismissed here through cleanupResource.
        if( mAsyncLinkOperation != null ) {
            if( mAsyncLinkOperation.getStatus() != AsyncTask.Status.FINISHED ){
                mAsyncLinkOperation.cancel( true );
                mAsyncDownloadRequestTask.join();
                mAsyncLinkOperation.cleanupResource();
            }
        }

        // Signals the thumbnail thread to stop and empties its queue without waiting. The thread
        // ends once it finishes any download call it is in.
        joinDownloadThumbnailThread();

        // Cancels every camera download and clears the request queue. With the field null,
        // requestDownload on any instance does nothing until onResume creates a new one, including
        // retries already posted with a delay.
        mAsyncDownloadRequestTask.join();
        mAsyncDownloadRequestTask = null;

        findViewById( R.id.btn_mail ).setEnabled(false);
        mSlideView.clear();
        // Releases the camera lock taken by deleteSelectPicture, which is still held if the delete
        // dialog is open.
        if( ((TheApp) getApplication()).isCameraConnected() ) {
            EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
        }
        // dismiss() does not run the dialog's cancel listener, which is why the unlock is done
        // just above instead of by that listener.
        if( mDeleteAlertDialog != null ) {
            mDeleteAlertDialog.dismiss();
            mDeleteAlertDialog = null;
        }

        ((TheApp)getApplication()).ExitEDSDK( this );

        // Saves the info panel flag for the next onResume. Only this flag is saved, since the
        // tools flag is always reset to shown.
        SharedPreferences pref = getSharedPreferences( TheApp.PREF_FILENAME, MODE_PRIVATE );
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean( TheApp.PREF_KEY_DISPLAYINFO, mfDisplayInfoPanel );
        e.commit();

        ((TheApp)getApplication()).notifyActivityPaused();

        super.onPause();
    }

    /**
     * Dispatches on the event ID. Disconnect, a display state of 24 and storage formatting close
     * the screen. Thumbnail and image downloads feed the views, content changes refresh the panel,
     * and removals shrink the list. Camera errors may show a toast.
     */
    public void handleEvent(EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent) {
        if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED ) {
            finish();
        }
        else if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED ) {
            Integer dispStatus = (Integer)inEvent.getEventArg();
            // The argument is cast to Integer and only the value 24 is acted on. Any other display
            // state is ignored.
            if( dispStatus.intValue() == 24 ) {
                finish();
            }
        }
        else if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL ) {
            EOSData.EOSDownloadThumbnail downloadThumbnail = (EOSData.EOSDownloadThumbnail)inEvent.getEventArg();
            if( downloadThumbnail != null ) {
                Bitmap bitmap = downloadThumbnail.getImage();
                if( bitmap != null ) {
                    // The downloaded thumbnail is cached in the item's AdditionalItemParameter
                    // only when the item's orientation reads 1. For other orientations nothing is
                    // cached or refreshed here.
                    if( downloadThumbnail.getItem().getOrientation() == 1 ) {
                        AdditionalItemParameter param = ((TheApp) getApplication()).getItemParam(downloadThumbnail.getItem());
                        if (param != null) {
                            param.setThumb(bitmap);
                            UpdateInformationPanel();
                            mSlideView.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        else if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE ) {
            // A finished full-image download is decoded and downsized off the UI thread. If a
            // decode task is already running, the item joins its queue instead.
            EOSItem eosItem = (EOSItem)inEvent.getEventArg();
            if( eosItem != null ) {
                launchAsyncDecodeResizeImageTask(eosItem);
            }
        }
        else if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED ) {
            // The panel refreshes first. The cached thumbnail is then dropped, so the next
            // request() reloads it from the item's path or queues a new download. The slide view
            // redraws only if the changed item is the selected one.
            UpdateInformationPanel();

            EOSItem eosItem = (EOSItem)inEvent.getEventArg();
            if( eosItem != null ) {
                AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
                if( param != null ) {
                    param.setThumb(null);
                }
                if( mnPictureIndex == ((TheApp)getApplication()).indexOfEOSItem( mPictureList, eosItem ) ) {
                    mSlideView.notifyDataSetChanged();
                }
            }
        }
        else if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED ) {
            // nDelPicIndex stays -1 when the item is not in this list, and then nothing changes.
            int nDelPicIndex = -1;
            EOSItem eosItem = (EOSItem)inEvent.getEventArg();
            if( eosItem != null ) {
                nDelPicIndex = ((TheApp)getApplication()).indexOfEOSItem(mPictureList, eosItem);
            }
            if( nDelPicIndex != -1 ) {
                // The list shrinks first. When it is empty, the remembered tag becomes -1 so no
                // stale selection survives, and the screen closes.
                mPictureList.remove(nDelPicIndex);
                if( mPictureList.size() == 0 ) {
                    ((TheApp) getApplication()).mnPictureTag = -1;
                    finish();
                }
                else {
                    // The slide view drops the same page and picks the new selection. Reading
                    // mnPictureIndex back from it keeps both sides on the same picture, and the
                    // redraw is posted to the handler rather than run at once.
                    mSlideView.delete_ImageIndex(nDelPicIndex);
                    mnPictureIndex = mSlideView.get_SelectImageIndex();
                    UpdateInformationPanel();
                    mHandler.post( new Runnable() {
                        public void run() {
                            mSlideView.notifyDataSetChanged();
                        }
                    } );
                }
            }
        }
        else if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_STORAGE_FORMATED ) {
            ((TheApp) getApplication()).mnPictureTag = -1;
            // Formatting removes every item, so the remembered tag is cleared to -1 before
            // closing.
            finish();
        }
        else if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_ERROR ) {
            // Only error 129 leads to a message, the msg_camera_busy toast, and only when TheApp
            // does not class the error as a cancel. Every other error ID, 268435977 included, is
            // ignored here.
            EOSError eosError = (EOSError)inEvent.getEventArg();
            boolean isCancelError = ((TheApp)getApplication()).isEOSErrorCancelError(eosError.getErrorID());
            boolean displaysErrorMessage = true;
            String errorMessage = null;
            switch (eosError.getErrorID()) {
                case 129:
                    errorMessage = getResources().getString(R.string.msg_camera_busy);
                    break;
                case 268435977:
                    displaysErrorMessage = false;
                    break;
                default:
                    displaysErrorMessage = false;
            }
            if (!isCancelError && displaysErrorMessage) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
    // KEYBOARD
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While a save or mail job runs, a Back key-down is consumed and never reaches super.
        // Together with the non-cancelable wait dialog, this keeps the screen open until the job
        // ends.
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            switch( event.getKeyCode() ) {
                case KeyEvent.KEYCODE_BACK:
                    if( mfAsyncLinkOperation ) {
                        return true;
                    }
                    break;
                default:;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a configuration change, the bars, info layouts and rating bars are set up for the
        // new orientation. The panel is then refilled, because UpdateInformationPanel writes only
        // into the layout for the current orientation.
        super.onConfigurationChanged(newConfig);
        switchLayoutSettingWithOrientation();
        UpdateInformationPanel();
    }
    // InformationPanel, ToolsPanel
    //  Display Info
    void ToggleDisplayInfoPanel() {
        // Flips the flag and animates the panel over 200 ms.
        mfDisplayInfoPanel = !mfDisplayInfoPanel;
        ChangeDisplayInfoPanel(mfDisplayInfoPanel, 200);
    }
    //  Display Tools -
    void ToggleDisplayToolsPanel() {
        // Hiding the tools bar also hides the info panel but leaves mfDisplayInfoPanel unchanged,
        // so showing the tools again brings the panel back. The info panel is shown only when both
        // flags are true.
        mfDisplayToolsPanel = !mfDisplayToolsPanel;

        ChangeDisplayToolsPanel( mfDisplayToolsPanel, TOOLBAR_ANIM_TIME );

        Boolean fDisplayInfoPanel = mfDisplayInfoPanel ? mfDisplayToolsPanel : false;
        ChangeDisplayInfoPanel(fDisplayInfoPanel, TOOLBAR_ANIM_TIME);
    }
    //  Display Info
    void ChangeDisplayInfoPanel(Boolean ifDisplay, int inDuration) {
        // Does nothing when the panel's current isShown() already equals ifDisplay. isShown() is
        // also false when an ancestor is hidden, so the check reflects what is actually on screen.
        int nDuration = inDuration;
        View infoLayout = getInformationLayoutView();
        if( ifDisplay != infoLayout.isShown() ) {
            FrameLayout.LayoutParams infoLayoutParam = (FrameLayout.LayoutParams) infoLayout.getLayoutParams();

            // Slides between offset 0 and the panel's bottom margin while fading. For example,
            // with a portrait margin of scrDPI(44), hiding moves the panel from 0 down by that
            // many pixels as alpha goes from 1 to 0, and showing reverses both. A duration of 0
            // just flips visibility.
            int nFromY;
            int nToY;
            if (infoLayout.isShown()) {
                nFromY = 0;
                nToY = infoLayoutParam.bottomMargin;
            } else {
                nFromY = infoLayoutParam.bottomMargin;
                nToY = 0;
            }
            TranslateAnimation animationT = new TranslateAnimation(
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, nFromY,
                    Animation.ABSOLUTE, nToY);
            animationT.setDuration(nDuration);

            float nFromA;
            float nToA;
            if (infoLayout.isShown()) {
                nFromA = 1.0f;
                nToA = 0.0f;
            } else {
                nFromA = 0.0f;
                nToA = 1.0f;
            }
            AlphaAnimation animationA = new AlphaAnimation(nFromA, nToA);
            animationA.setDuration(nDuration);

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(animationT);
            animationSet.addAnimation(animationA);

            infoLayout.startAnimation(animationSet);
            // Visibility flips right after the animation starts, using the state read before the
            // change. The flag arguments are not stored here; callers keep mfDisplayInfoPanel.
            infoLayout.setVisibility(infoLayout.isShown() ? View.GONE : View.VISIBLE);
        }
    }
    //  Display Tools -
    void ChangeDisplayToolsPanel(Boolean ifDisplay, int inDuration) {
        // Each side of rcMargin stays 0 unless that bar changes state here, or rating mode is on.
        // A call that changes nothing therefore sets zero margins on the slide view, and onResume
        // follows its zero-duration calls with resetSlideViewMarginWithOrientation.
        int nDuration = inDuration;
        RectF rcMargin = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        int nFromY;
        int nToY;
        TranslateAnimation animation;
        View topLayout = findViewById(R.id.layoutActionbar);
        View bottomLayout = findViewById(R.id.layoutTools);

        // The top bar slides by its own current height: upward out of view when hiding, back to 0
        // when showing. When showing, the slide view's top margin becomes the default bar height
        // for this orientation.
        if (ifDisplay != topLayout.isShown()) {
            if (topLayout.isShown()) {
                nFromY = 0;
                nToY = -topLayout.getHeight();
                rcMargin.top = 0;
            } else {
                nFromY = -topLayout.getHeight();
                nToY = 0;
                rcMargin.top = MyUtilLib.scrDPI(getTopBarDefaultHeight());
            }

            animation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, nFromY,
                    Animation.ABSOLUTE, nToY);
            animation.setDuration(nDuration);
            topLayout.startAnimation(animation);

            topLayout.setVisibility(topLayout.isShown() ? View.GONE : View.VISIBLE);
        }

        // While the rating bar is up, the toolbar is not animated, since it is already gone. The
        // bottom margin then follows the top bar: the default bottom height if the top bar is now
        // visible, 0 otherwise.
        boolean isRatingMode = findViewById(R.id.layoutRating).getVisibility() == View.VISIBLE;
        if (isRatingMode) {
            rcMargin.bottom = topLayout.getVisibility() == View.VISIBLE ?
                    MyUtilLib.scrDPI(getBottomBarDefaultHeight()) : 0;
        } else if (ifDisplay != bottomLayout.isShown()) {
            // The toolbar slides down by its height when hiding and up from there when showing.
            // Showing also sets the bottom margin to the default bar height.
            if (bottomLayout.isShown()) {
                nFromY = 0;
                nToY = bottomLayout.getHeight();
                rcMargin.bottom = 0;
            } else {
                nFromY = bottomLayout.getHeight();
                nToY = 0;
                rcMargin.bottom = MyUtilLib.scrDPI(getBottomBarDefaultHeight());
            }

            animation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, nFromY,
                    Animation.ABSOLUTE, nToY);
            animation.setDuration(nDuration);
            bottomLayout.startAnimation(animation);

            bottomLayout.setVisibility(bottomLayout.isShown() ? View.GONE : View.VISIBLE);
        }

        mSlideView.setMargin(rcMargin);
    }

    /**
     * Reapplies every size, background and visibility that depends on orientation: the info layout
     * in use, bar heights, button backgrounds and the visible rating bar. It ends by resetting the
     * slide view margins from mfDisplayToolsPanel.
     */
    void switchLayoutSettingWithOrientation() {
        Configuration config = getResources().getConfiguration();

        // The info panel can be visible only while both the info and tools flags are true. The
        // other orientation's info layout is always set to GONE.
        Boolean fDisplayInfoPanel = !mfDisplayInfoPanel ? false : mfDisplayToolsPanel;
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.picview_information_layout_portrait).setVisibility(fDisplayInfoPanel ? View.VISIBLE : View.GONE);
            findViewById(R.id.picview_information_layout_landscape).setVisibility(View.GONE);

            // The bottom margin equal to the toolbar height keeps the info panel sitting just
            // above the toolbar at the bottom edge.
            FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            layoutparam.setMargins( 0, 0, 0, MyUtilLib.scrDPI(getBottomBarDefaultHeight()) );
            findViewById(R.id.picview_information_layout_portrait).setLayoutParams( layoutparam );

            findViewById(R.id.layoutActionbar).setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MyUtilLib.scrDPI(getTopBarDefaultHeight())));
            findViewById(R.id.layoutActionbar).setBackgroundResource(R.drawable.navbar_pt);

            findViewById(R.id.btn_return_back).setBackgroundResource(R.drawable.common_bar_btnbase_selector);
            findViewById(R.id.btnDisplayInfo).setBackgroundResource(R.drawable.common_bar_btnbase_selector);

            // ToolBar
            findViewById(R.id.layoutToolbar).setLayoutParams( new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, MyUtilLib.scrDPI(getBottomBarDefaultHeight()), Gravity.BOTTOM));
            findViewById(R.id.layoutTools).setBackgroundResource(R.drawable.navbar_pt);
            findViewById(R.id.layoutRating).setBackgroundResource(R.drawable.bar3);
            findViewById(R.id.picview_rating_exit_button).setBackgroundResource(R.drawable.common_bar_btnbase_selector);

            // Exactly one of the two rating bars is visible per orientation.
            // getRatingBarWithOrientation returns the same one, so ratings are always set on the
            // bar in view.
            findViewById(R.id.ratingBar).setVisibility(ImageView.VISIBLE);
            findViewById(R.id.picview_imagerating_land).setVisibility(ImageView.GONE);
        } else {
            findViewById(R.id.picview_information_layout_portrait).setVisibility(View.GONE);
            findViewById(R.id.picview_information_layout_landscape).setVisibility(fDisplayInfoPanel ? View.VISIBLE : View.GONE);

            FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            layoutparam.setMargins( 0, 0, 0, MyUtilLib.scrDPI(getBottomBarDefaultHeight()) );
            findViewById(R.id.picview_information_layout_landscape).setLayoutParams(layoutparam);

            findViewById(R.id.layoutActionbar).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MyUtilLib.scrDPI(getTopBarDefaultHeight())));
            findViewById(R.id.layoutActionbar).setBackgroundResource(R.drawable.bar_b);

            findViewById(R.id.btn_return_back).setBackgroundResource(R.drawable.common_bar_btnbase_land_selector);
            findViewById(R.id.btnDisplayInfo).setBackgroundResource(R.drawable.common_bar_btnbase_land_selector);

            // ToolBar
            findViewById(R.id.layoutToolbar).setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, MyUtilLib.scrDPI(getBottomBarDefaultHeight()), Gravity.BOTTOM));
            findViewById(R.id.layoutTools).setBackgroundResource(R.drawable.bar_b);
            findViewById(R.id.layoutRating).setBackgroundResource(R.drawable.bar_b2);
            findViewById(R.id.picview_rating_exit_button).setBackgroundResource(R.drawable.common_bar_btnbase_land_selector);

            findViewById(R.id.ratingBar).setVisibility(ImageView.GONE);
            findViewById(R.id.picview_imagerating_land).setVisibility(ImageView.VISIBLE);
        }

        resetSlideViewMarginWithOrientation(mfDisplayToolsPanel);
    }

    /**
     * With the toolbar shown, the margins are the two default bar heights, for example scrDPI(44)
     * top and bottom in portrait or scrDPI(36) in landscape. Without it, all margins are 0.
     */
    private void resetSlideViewMarginWithOrientation(boolean in_IsShowingToolBar) {
        RectF rcMargin = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        if (in_IsShowingToolBar) {
            rcMargin.set(0, MyUtilLib.scrDPI(getTopBarDefaultHeight()), 0, MyUtilLib.scrDPI(getBottomBarDefaultHeight()));
        } else {
            rcMargin.set(0, 0, 0, 0);
        }
        mSlideView.setMargin(rcMargin);
    }

    /**
     * Only portrait is tested. Every other orientation value returns the landscape layout;
     * getRatingBarWithOrientation and the two height helpers make the same choice.
     */
    View getInformationLayoutView() {
        View view;
        Configuration config = getResources().getConfiguration();
        if( config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            view = findViewById(R.id.picview_information_layout_portrait);
        }
        else {
            view = findViewById(R.id.picview_information_layout_landscape);
        }
        return view;
    }

    RatingBar getRatingBarWithOrientation()
    {
        RatingBar view;
        Configuration config = getResources().getConfiguration();
        if( config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            view = (RatingBar)findViewById(R.id.ratingBar);
        }
        else {
            view = (RatingBar)findViewById(R.id.picview_imagerating_land);
        }
        return view;
    }

    private int getTopBarDefaultHeight() {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT ? TITLE_BAR_HEIGHT_PORT : TITLE_BAR_HEIGHT_LAND;
    }

    private int getBottomBarDefaultHeight() {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT ? TOOL_BAR_HEIGHT_PORT : TOOL_BAR_HEIGHT_LAND;
    }

    /**
     * Fills the info panel for the selected item and records its tag in TheApp.mnPictureTag. The
     * tag is -1 when the index is out of range, the item is null or it has no
     * AdditionalItemParameter. It also sets RESULT_OK on every call.
     */
    void UpdateInformationPanel() {
        View parentView;
        int nResultTag = -1;

        parentView = getInformationLayoutView();

        // The index must lie in 0 to size-1. Otherwise the panel keeps its old contents and only
        // the tag (-1) and the result are written.
        if ( (mnPictureIndex >= 0 ) && (mnPictureIndex <= (mPictureList.size()-1) ) ) {
            EOSItem eosItem = mPictureList.get(mnPictureIndex);

            if( eosItem != null ) {

                // An item with no AdditionalItemParameter gets the blank panel in the else branch
                // rather than partial information.
                AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
                if( param != null ) {
                    nResultTag = eosItem.getTag();
                    // The GPS icon appears only for stills that carry GPS data. The movie icon
                    // marks movies, and the download marker follows the item's download status,
                    // which AsyncLinkOperation turns on after a successful save.
                    findViewById(R.id.picview_iteminfo_upper_layout).setVisibility(View.VISIBLE);

                    // Info
                    ((ImageView)findViewById(R.id.picview_itemtype_gps)).setVisibility( ((eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) && (eosItem.getGps() != null)) ? ImageView.VISIBLE : ImageView.GONE);
                    ((ImageView)findViewById(R.id.picview_itemtype_image)).setVisibility(eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE ? ImageView.VISIBLE : ImageView.GONE);
                    ((ImageView)findViewById(R.id.picview_dlstate_image)).setVisibility(param.getDownloadStatus() == AdditionalItemParameter.SW_PARAM_ON ? ImageView.VISIBLE : ImageView.GONE);

                    // Shows the name up to its last dot, so "A1234.JPG" is shown as "A1234".
                    String fileName = eosItem.getItemName();
                    ((TextView)parentView.findViewById(R.id.textName)).setText( fileName.substring(0, fileName.lastIndexOf('.')));

                    StringBuffer dispFileType = new StringBuffer();
                    ((TheApp)getApplication()).getFileTypeDescription( eosItem, dispFileType );
                    ((TextView)parentView.findViewById(R.id.picview_imagetype_text)).setText( dispFileType );

                    if( eosItem.getShootingTime() != null ) {
                        // UTCTimeZone
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // Both the calendar and the formatter use UTC, so the printed time is the
                        // Date's UTC value with no shift to the device's time zone.
                        calendar.setTimeInMillis(eosItem.getShootingTime().getTime());
                        SimpleDateFormat dateFormat = new SimpleDateFormat(mShootDateFormat);
                        dateFormat.setTimeZone(calendar.getTimeZone());
                        ((TextView)parentView.findViewById(R.id.textDate)).setText(dateFormat.format(calendar.getTime()));
                    }
                    else {
                        ((TextView)parentView.findViewById(R.id.textDate)).setText( "" );
                    }

                    // NONE and NOT_RADY both count as zero stars, and any other value falls to
                    // default and keeps 0. For example, EOS_RATING_VALUE_3 shows stars 1 to 3
                    // after all five were first hidden.
                    int nStarVal = 0;

                    switch( eosItem.getRating() ) {
                        case EOS_RATING_VALUE_1: nStarVal = 1; break;
                        case EOS_RATING_VALUE_2: nStarVal = 2; break;
                        case EOS_RATING_VALUE_3: nStarVal = 3; break;
                        case EOS_RATING_VALUE_4: nStarVal = 4; break;
                        case EOS_RATING_VALUE_5: nStarVal = 5; break;
                        case EOS_RATING_VALUE_NONE: nStarVal = 0; break;
                        case EOS_RATING_VALUE_NOT_RADY: nStarVal = 0; break;
                        default:; break;
                    }
                    for( int i = 0; i < MAX_STAR_NUM; i++ ) {
                        ImageView imgStar = (ImageView)parentView.findViewById(mImgStarResID[i]);
                        if( imgStar != null )
                            imgStar.setVisibility(ImageView.INVISIBLE);
                    }
                    for( int i = 0; i < nStarVal; i++ ) {
                        ImageView imgStar = (ImageView)parentView.findViewById(mImgStarResID[i]);
                        if( imgStar != null )
                            imgStar.setVisibility(ImageView.VISIBLE);
                    }

                    int nRating = 0;
                    switch( eosItem.getRating() ) {
                        case EOS_RATING_VALUE_NONE: nRating = 0; break;
                        case EOS_RATING_VALUE_NOT_RADY: nRating = 0; break;
                        case EOS_RATING_VALUE_1: nRating = 1; break;
                        case EOS_RATING_VALUE_2: nRating = 2; break;
                        case EOS_RATING_VALUE_3: nRating = 3; break;
                        case EOS_RATING_VALUE_4: nRating = 4; break;
                        case EOS_RATING_VALUE_5: nRating = 5; break;
                        default:; break;
                    }
                    // setRating fires RatingChangeListener too, which passes on only the user's
                    // changes, so this refresh writes nothing back to the camera.
                    getRatingBarWithOrientation().setRating(nRating);

                    // INVISIBLE rather than GONE keeps the unused block's space, so swapping
                    // between a movie and a still doesn't change the panel's height.
                    if( eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE ) {
                        parentView.findViewById(R.id.picview_information_layout_still).setVisibility(View.INVISIBLE);
                        parentView.findViewById(R.id.picview_information_layout_movie).setVisibility(View.VISIBLE);
                        ((TextView)parentView.findViewById(R.id.textMovie)).setText( eosItem.getMovieDuration() == null ? "" : eosItem.getMovieDuration() );
                    }
                    else {
                        parentView.findViewById(R.id.picview_information_layout_still).setVisibility(View.VISIBLE);
                        parentView.findViewById(R.id.picview_information_layout_movie).setVisibility(View.INVISIBLE);

                        // support status NG until the thumbnail is available, OK = supported
                        int nItemSupport = EOSItem.EOS_ITEM_SUPPORT_NG;
                        if( eosItem.getThumbnailPath() != null )
                            nItemSupport = eosItem.getItemSupport();

                        // Exposure values appear only once support is known to be OK. Otherwise the
                        // still block is hidden, and its old text stays in place.
                        if( nItemSupport == EOSItem.EOS_ITEM_SUPPORT_OK ) {
                            ((TextView)parentView.findViewById(R.id.textTv)).setText( eosItem.getTv() == null ? "" : eosItem.getTv() );
                            ((TextView)parentView.findViewById(R.id.textAv)).setText( eosItem.getAv() == null ? "" : (mAVUnitString + eosItem.getAv()) );
                            ((TextView)parentView.findViewById(R.id.textISO)).setText( eosItem.getISO() == null ? "" : eosItem.getISO() );
                            ((TextView)parentView.findViewById(R.id.picview_expcomp_text)).setText( eosItem.getExpComp() == null ? "" : eosItem.getExpComp() );
                        }
                        else {
                            parentView.findViewById(R.id.picview_information_layout_still).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                else { // no item parameter
                    // Hides the upper row, blanks every text field and sets the rating bar to 0. A
                    // picture without parameters never shows another picture's data.
                    findViewById(R.id.picview_iteminfo_upper_layout).setVisibility(View.GONE);

                    ((TextView)parentView.findViewById(R.id.textName)).setText("");
                    ((TextView)parentView.findViewById(R.id.picview_imagetype_text)).setText("");
                    ((TextView)parentView.findViewById(R.id.textDate)).setText("");
                    ((TextView)parentView.findViewById(R.id.textTv)).setText("");
                    ((TextView)parentView.findViewById(R.id.textAv)).setText("");
                    ((TextView)parentView.findViewById(R.id.textISO)).setText("");
                    ((TextView)parentView.findViewById(R.id.picview_expcomp_text)).setText("");
                    ((TextView)parentView.findViewById(R.id.textMovie)).setText("");

                    for( int i = 0; i < MAX_STAR_NUM; i++ ) {
                        ImageView imgStar = (ImageView)parentView.findViewById(mImgStarResID[i]);
                        if( imgStar != null )
                            imgStar.setVisibility(ImageView.INVISIBLE);
                    }
                    getRatingBarWithOrientation().setRating(0);
                }
            }
        }
        ((TheApp)getApplication()).mnPictureTag = nResultTag;
        // An empty intent with RESULT_OK is set on every refresh, so the caller always gets OK.
        // The selected picture itself travels through TheApp.mnPictureTag.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
    }

    /**
     * Toggles between the tools bar and the rating bar in the same bottom slot. Opening is
     * instant. Closing slides the rating bar down by its height over TOOLBAR_ANIM_TIME and
     * restores the tools bar only if mfDisplayToolsPanel is set.
     */
    void switchRatingBar() {
        LinearLayout layoutTool = (LinearLayout)findViewById(R.id.layoutTools);
        FrameLayout layoutRate = (FrameLayout)findViewById(R.id.layoutRating);

        if( layoutRate != null ) {
            if( layoutRate.getVisibility() != View.VISIBLE ) {
                layoutTool.setVisibility( View.GONE );
                layoutRate.setVisibility( View.VISIBLE );
            }
            else {
                if( mfDisplayToolsPanel ) layoutTool.setVisibility( View.VISIBLE );

                int nFromY = 0;
                int nToY = layoutRate.getHeight();

                TranslateAnimation animation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, nFromY,
                        Animation.ABSOLUTE, nToY );
                animation.setDuration(TOOLBAR_ANIM_TIME);
                layoutRate.startAnimation(animation);

                layoutRate.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Also fires for setRating calls made in code; only the user's changes go on to
     * updateItemRating. The float rating is truncated to an int.
     */
    class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
        public void onRatingChanged(RatingBar inRatingBar, float rating, boolean fromUser) {
            if (fromUser) {
                updateItemRating((int)inRatingBar.getRating());
            }
        }
    }

    /**
     * Runs before the rating bar handles a touch. If the item's support status is not OK, it came
     * from another camera, or the camera cannot set ratings, the touch opens msg_file_format_error
     * once.
     */
    class RatingTouchListener implements View.OnTouchListener {
        public boolean onTouch( View v, MotionEvent event ) {
            EOSItem eosItem;
            int messageID = 0;

            // Reads the selected item with no range check, so it assumes a non-empty list with
            // mnPictureIndex in range.
            eosItem = mPictureList.get(mnPictureIndex);
            if (((TheApp)getApplication()).getEosItemSupportStatus(eosItem) != EOSItem.EOS_ITEM_SUPPORT_OK
                    || (eosItem.getIsOtherCamera()) ) {
                messageID = R.string.msg_file_format_error;
            } else if (!EOSCore.getInstance().getConnectedCamera().getIsSupportSetRating()) {
                messageID = R.string.msg_file_format_error;
            }

            // A second refusal while the dialog is up shows nothing more. The flag drops again
            // only through the dialog's OK button or its cancel.
            if ( ( messageID != 0 ) && !mIsDuringAlertDisplayOnRatingBar ) {
                mIsDuringAlertDisplayOnRatingBar = true;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PictureViewActivity.this);
                alertDialog.setMessage(messageID);
                alertDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mIsDuringAlertDisplayOnRatingBar = false;
                    }
                });
                alertDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mIsDuringAlertDisplayOnRatingBar = false;
                    }
                } );
                alertDialog.create();
                alertDialog.show();
            }
            // True consumes the touch so the bar keeps its value. With no refusal and no open
            // dialog, this returns false and the bar handles the touch normally.
            return mIsDuringAlertDisplayOnRatingBar;
        }
    }

    /**
     * Sends a new rating to the camera only when it differs from the item's current one, where
     * NONE and NOT_RADY count as 0. The completion callback ignores the result, and an
     * out-of-range index or missing list does nothing.
     */
    void updateItemRating(int inRate) {
        if( mPictureList != null
        && (mnPictureIndex >= 0) && (mnPictureIndex <= (mPictureList.size()-1)) ) {

            EOSItem eosItem = mPictureList.get(mnPictureIndex);
            if (eosItem != null) {
                int oldRate = 0;
                switch (eosItem.getRating()) {
                    case EOS_RATING_VALUE_NOT_RADY:
                        oldRate = 0;
                        break;
                    case EOS_RATING_VALUE_NONE:
                        oldRate = 0;
                        break;
                    case EOS_RATING_VALUE_1:
                        oldRate = 1;
                        break;
                    case EOS_RATING_VALUE_2:
                        oldRate = 2;
                        break;
                    case EOS_RATING_VALUE_3:
                        oldRate = 3;
                        break;
                    case EOS_RATING_VALUE_4:
                        oldRate = 4;
                        break;
                    case EOS_RATING_VALUE_5:
                        oldRate = 5;
                        break;
                    default:
                        ;
                        break;
                }

                // For example, with the item at 3 stars, dropping the bar on 3 sends nothing,
                // while dropping it on 4 calls setRating(item, 4, false, ...) on the connected
                // camera.
                if (oldRate != inRate) {
                    if (( EOSCore.getInstance().getConnectedCamera() != null ) && EOSCore.getInstance().getConnectedCamera().isConnected()) {
                        EOSCore.getInstance().getConnectedCamera().setRating(eosItem, inRate, false, new EOSCompleteOperation() {
                            public void handleComplete(EOSError err) {
                            }
                        });
                    }
                }
            }
        }
    }

/**
 * Saves or mail-attaches one still. The constructor, run from a button handler on the UI thread,
 * shows a non-cancelable wait dialog. The background step waits for any running download, fetches
 * the image if it is not local, and writes a resized copy to external storage. onPostExecute
 * refreshes the panel or starts a send intent, and any error message appears as a toast.
 */
public class AsyncLinkOperation extends AsyncTask<Void, Void, String>
{
    volatile Boolean mfEndOfThread;
    private final CountDownLatch mCountDownLatch = new CountDownLatch(1);
    private int mnOperation;    // 1:SAVE   2:MAIL ATTACH
    private Dialog waitDialog;
    /**
     * An empty string means no toast in onPostExecute. Only a file-write failure or a missing mail
     * app sets a message.
     */
    private String mstrError = "";

    EOSItem mEosItem;

    /**
     * Must run on a thread with a Looper, since it shows a dialog. Both callers are click
     * handlers, so it always runs on the UI thread.
     */
    public AsyncLinkOperation( int inOperation, EOSItem iEosItem ) {
        mnOperation = inOperation;
        mEosItem = iEosItem;

        mfAsyncLinkOperation = true;

        waitDialog = new Dialog( PictureViewActivity.this, R.style.NoTitleNoBackDialog );
        waitDialog.setContentView( R.layout.dialog_wait );
        waitDialog.setCancelable(false);
        waitDialog.show();
    }
    @Override
    protected String doInBackground(Void... params) {
        String strUrl = null;
        EOSError eosError;
        int err = ERR_NO_ERROR;

        // Lowered priority for this background thread, which spends most of its time waiting and
        // writing a file.
        Thread.currentThread().setPriority( Thread.MIN_PRIORITY );

        // Only stills are processed; anything else returns null with no message. The buttons
        // already refuse non-stills before starting this task.
        if ( mEosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) {

            // Waits for any download already in progress, such as one started by browsing, to end
            // first. That download may already deliver this item's image, in which case the path
            // check below skips a second request.
            mAsyncDownloadRequestTask.wait_download();

            // The request is queued with no delay. If the task was cancelled in between, join
            // cancels the camera download and empties the queue instead of waiting.
            if ( !isCancelled() && ( mEosItem.getImagePath() == null ) ) {
                mAsyncDownloadRequestTask.requestDownload(mEosItem, 0);
                if( isCancelled() ) {
                    mAsyncDownloadRequestTask.join();
                }
                else {
                    mAsyncDownloadRequestTask.wait_download();
                    // mEosError is the error most recently passed to the sub task's completion
                    // callback. Success needs a non-null error whose ID is 0; null or any other ID
                    // becomes ERR_SDK_ERROR, which ends without a message.
                    eosError = mAsyncDownloadRequestTask.mEosError;
                    if ( (eosError != null) && (eosError.getErrorID() == 0) ) {
                        err = ERR_NO_ERROR;
                    }
                    else {
                        err = ERR_SDK_ERROR;
                    }
                }
            }

            // A cancel that arrives after a successful or skipped download turns the result into
            // ERR_UI_CANCELD, which also ends without a message.
            if (err == ERR_NO_ERROR) {
                if (isCancelled()) {
                    err =  ERR_UI_CANCELD;
                }
                else {
                    err =  ERR_NO_ERROR;
                }
            }

            String dstFilePath = null;
            // Nothing is written unless the image path is known. When the path is still null with
            // no error, the result is null and no toast is shown.
            if( (err == ERR_NO_ERROR) && (mEosItem.getImagePath()) != null ) {
                File saveToDir = null;
                // The target folder is built under the external storage root from the connected
                // camera's name. A mail attachment goes into a ".temp" subfolder of that folder,
                // and its path is stored under PREF_KEY_MAIL_TEMP_PATH.
                String folderPath = TheApp.createFolderPath( Environment.getExternalStorageDirectory().toString(), ((TheApp)getApplication()).mStrCameraName );
                if( mnOperation == EXECUTE_MAIL_ATTACH ) {  // MAIL ATTACH

                    folderPath = TheApp.createFolderPath( folderPath, ".temp");

                    SharedPreferences pref = getSharedPreferences( TheApp.PREF_FILENAME, MODE_PRIVATE );
                    SharedPreferences.Editor e = pref.edit();
                    e.putString( TheApp.PREF_KEY_MAIL_TEMP_PATH, folderPath );
                    e.commit();
                }

                // A missing folder is created. If creation fails, or if an existing folder isn't
                // writable, or if no path was built, the result is ERR_FILE_WRITE.
                if( folderPath != null ) {
                    saveToDir = new File(folderPath);
                    if (!saveToDir.exists()) {
                        saveToDir.mkdirs();
                        if (!saveToDir.exists()) {
                            err = ERR_FILE_WRITE;
                        }
                    } else {
                        if (saveToDir.canWrite()) {
                            err = ERR_NO_ERROR;
                        } else {
                            err = ERR_FILE_WRITE;
                        }
                    }
                }
                else {
                    err = ERR_FILE_WRITE;
                }

                if( err == ERR_NO_ERROR ) {
                    // Any non-zero result from saveDecodeResizeImage becomes ERR_FILE_WRITE, so
                    // every write failure produces the msg_cannot_writefile toast.
                    dstFilePath = new String( TheApp.createDownloadFilePath( saveToDir.getAbsolutePath(), mEosItem ) );
                    err = ((TheApp)getApplication()).saveDecodeResizeImage( mEosItem, dstFilePath, true );
                    if (err != ERR_NO_ERROR) {
                        err = ERR_FILE_WRITE;
                    }
                    // Only a save, not a mail attachment, copies the EXIF tags and scans the file
                    // as image/jpeg so it enters the media store. It also marks the item as
                    // downloaded, and the panel refresh in onPostExecute then shows the download
                    // marker.
                    if ((err == ERR_NO_ERROR) && (mnOperation == EXECUTE_DOWNLOAD)) {
                        // Exif
                        ((TheApp) getApplication()).writeExifTag(mEosItem, dstFilePath);

                        //Media
                        String[] paths = { dstFilePath };
                        String[] mimeTypes = { "image/jpeg" };
                        MediaScannerConnection.scanFile(PictureViewActivity.this, paths, mimeTypes, null);

                        AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam( mEosItem );
                        if( param != null ) {
                            param.setDownloadStatus( AdditionalItemParameter.SW_PARAM_ON );
                        }
                    }
                }
            }

            if (err == ERR_NO_ERROR) {
                strUrl = dstFilePath;
                try { Thread.sleep(500); } catch( InterruptedException e ) {}
            }
            else {
                strUrl = null;
                // Only a file-write failure sets a message. Cancels and SDK errors return null
                // silently.
                if (err != ERR_UI_CANCELD) {
                    if( err != ERR_SDK_ERROR )
                        mstrError = getResources().getString(R.string.msg_cannot_writefile);
                }
            }
        }
        return strUrl;
    }

    @Override
    protected void onPostExecute(String istrFileUrl) {

        // Dismisses the wait dialog and lowers the flag first, so the Back key works again before
        // any result is handled.
        cleanupResource();
        mfAsyncLinkOperation = false;

        // A save refreshes the panel to show the download marker. A mail attachment with a file
        // opens ACTION_SEND with the file's Uri as EXTRA_STREAM, and if no app can handle the
        // intent, the failure becomes a toast.
        if( mnOperation == EXECUTE_DOWNLOAD) {
            UpdateInformationPanel();
        }
        else if( mnOperation == EXECUTE_MAIL_ATTACH ) {
            if( istrFileUrl != null ) {
                try {
                    Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    mailIntent.setType("image/jpeg");
                    mailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(istrFileUrl)));
                    PictureViewActivity.this.startActivity( mailIntent );
                }
                catch( ActivityNotFoundException e ) {
                    mstrError = getResources().getString(R.string.msg_fail_sendingmail);
                }
            }
        }

        if( mstrError != "" ) {
            Toast.makeText(PictureViewActivity.this, mstrError, Toast.LENGTH_SHORT).show();
        }

        // The latch is released and the field cleared on every path. A later button press then
        // builds a new task, since this one cannot run again.
        mCountDownLatch.countDown();
        mAsyncLinkOperation = null;
    }

    @Override
    protected void onCancelled() {
        // Releases the latch and clears the field and flag as onPostExecute does. The wait dialog
        // is not dismissed here; onPause calls cleanupResource after cancelling.
        mCountDownLatch.countDown();
        mAsyncLinkOperation = null;
        mfAsyncLinkOperation = false;

        super.onCancelled();
    }

    /**
     * Safe to call more than once: the dialog is dismissed once, then the field is null.
     */
    public void cleanupResource() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }
}

/**
 * Returns the item's downloaded image scaled to fit 1920 by 1280, keeping its aspect ratio, and
 * rotated by its orientation. It returns null if there is no image path or decoding fails. It
 * decodes bounds first, picks a power-of-two sample size, and retries on out-of-memory with
 * doubled sizes. Rotation or extra shrinking goes through a temp JPEG that is deleted afterwards.
 */
Bitmap DecodeResizeImage( EOSItem iEosItem ) {
    Bitmap bmpReturn = null;
    BitmapFactory.Options options;
    int ow, oh, dw, dh, err;
    int rotate;
    String dstPath = null;

    if( iEosItem.getImagePath() != null )            // File is downloaded.
    {
        options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
        // outHeight, so nothing is allocated for the pixels yet.
        options.inJustDecodeBounds = true;
        bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);

        if( (options.outWidth > 0) && (options.outHeight > 0) ) {

            // Resize
            ow = options.outWidth;
            oh = options.outHeight;
            // Fits the image in a box of at most 1920 by 1280, never enlarging it. For a 4000 by
            // 3000 source, 4000*1280 = 5,120,000 is not greater than 3000*1920 = 5,760,000, so the
            // else branch gives a width of 5,120,000/3000 = 1706 and the target is 1706 by 1280. A
            // 3000 by 4000 portrait gives 960 by 1280.
            dw = Math.min(1920,  options.outWidth);
            dh = Math.min(1280, options.outHeight);

            if( (ow * dh) > (oh * dw) ) {
                dh = (oh * dw) / ow;
            }
            else {
                dw = (ow * dh) / oh;
            }

            options.inJustDecodeBounds = false;
            // The sample size is the larger shrink ratio rounded up to 1, 2, 4 or 8, with a 0.01
            // tolerance. For 4000 by 3000 into 1706 by 1280 the ratio is about 2.345, so the
            // sample size is 4 and the decode is 1000 by 750.
            float dSampleSize = Math.max( ((float)options.outWidth / (float)dw), ((float)options.outHeight / (float)dh) );
            options.inSampleSize = (dSampleSize < 1.01) ? 1 : ( (dSampleSize < 2.01) ? 2 : ((dSampleSize < 4.01) ? 4 : 8) );

            try {
                bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
            }
            catch( OutOfMemoryError outOfMemory ) {
                try {
                    // Each out-of-memory retry doubles the sample size, for example 4, then 8,
                    // then 16. After the third failure the trace is printed and the result stays
                    // null.
                    options.inSampleSize *= 2;
                    bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
                }
                catch( OutOfMemoryError aOutOfMemory ) {
                    try {
                        options.inSampleSize *= 2;
                        bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
                    }
                    catch( OutOfMemoryError aaOutOfMemory ) {
                        aaOutOfMemory.printStackTrace();
                    }
                }
            }

            // EXIF orientation to rotation angle
            rotate = 0;
            // Orientation values 3, 6 and 8 map to 180, 90 and 270 degrees. Every other value
            // leaves the image unrotated.
            switch( iEosItem.getOrientation() ) {
                case 3:
                    rotate = 180;
                    break;
                case 6:
                    rotate = 90;
                    break;
                case 8:
                    rotate = 270;
                    break;
                default:
                    break;
            }

            // The target is clamped to the decoded size. In the 4000 by 3000 example the decode is
            // 1000 by 750, so the target becomes 1000 by 750 and, with no rotation, the bitmap is
            // returned as decoded.
            if( bmpReturn != null ) {
                ow = bmpReturn.getWidth();
                oh = bmpReturn.getHeight();
                dw = Math.min(dw, ow);
                dh = Math.min(dh, oh);

                // Rotation, or a decode still larger than the target, goes through
                // MyUtilLib.resizeBitmap, which writes the fixed file eosremote.jpg at the
                // external storage root. A result of 0 means the file can be decoded back in place
                // of the original.
                if( (rotate != 0) || (dw != ow) || (dh != oh) ) {

                    dstPath = new String( Environment.getExternalStorageDirectory().getPath() + "/" + "eosremote.jpg" );
                    err = MyUtilLib.resizeBitmap( bmpReturn, dstPath, dw, dh, bmpReturn.getWidth(), bmpReturn.getHeight(), rotate );
                    if( err == 0 ) {
                        // The original bitmap is recycled before the smaller copy is decoded. If
                        // resizeBitmap fails, the original is kept and returned.
                        bmpReturn.recycle();

                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        bmpReturn = BitmapFactory.decodeFile(dstPath, options);

                        if( (options.outWidth > 0) && (options.outHeight > 0) ) {
                            options.inJustDecodeBounds = false;
                            try {
                                options.inSampleSize = 1;   // already resized
                                bmpReturn = BitmapFactory.decodeFile(dstPath, options);
                            }
                            catch( OutOfMemoryError anotherOutOfMemory ) {
                                try {
                                    options.inSampleSize *= 2;
                                    bmpReturn = BitmapFactory.decodeFile(dstPath, options);
                                }
                                catch( OutOfMemoryError anotherOutOfMemory2 ) {
                                    anotherOutOfMemory2.printStackTrace();
                                }
                            }
                        }
                    }
                    // The temp file is deleted whether or not the resize succeeded.
                    File file = new File(dstPath);
                    file.delete();
                }
            }
        }
    }
    return bmpReturn;
}

/**
 * Decodes full images for the slide view with "newest wins" coalescing. Requests pile up in
 * mEosItemList, and each pass decodes only the last one and drops the rest. The loop repeats while
 * new requests arrive. The final bitmap goes to the slide view only if its item is still selected.
 */
public class AsyncDecodeResizeImage extends AsyncTask<Void, Void, Bitmap>
{
    private final CountDownLatch mCountDownLatch = new CountDownLatch(1);
    List<EOSItem> mEosItemList = new ArrayList<EOSItem>();
    EOSItem mDecodeEosItem;

    /**
     * The first item is queued at construction, so doInBackground always has at least one request
     * to take.
     */
    AsyncDecodeResizeImage( EOSItem iEosItem ) {
        request_decode(iEosItem);
    }

    void request_decode(EOSItem iEosItem) {
        synchronized( mEosItemList ) {
            mEosItemList.add( iEosItem );
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bmpReturn = null;

        Thread.currentThread().setPriority( Thread.MIN_PRIORITY );

        // The size is read without the lock, but the locked block below reads it again before
        // taking an item, so a list emptied in between yields null.
        while( mEosItemList.size() > 0 )
        {
            synchronized( mEosItemList ) {
                // Only the most recent request survives. For example, a queue of [A, B, C] decodes
                // C, and A and B are dropped.
                mDecodeEosItem = mEosItemList.size() > 0 ? mEosItemList.get(mEosItemList.size()-1) : null;
                mEosItemList.clear();
            }
            if( mDecodeEosItem != null ) {
                if( mDecodeEosItem.getImagePath() != null ) {
                    // Every new decode replaces the previous bitmap, which is recycled since no
                    // one else holds it yet.
                    if( bmpReturn != null ) {
                        bmpReturn.recycle();
                    }
                    bmpReturn = DecodeResizeImage( mDecodeEosItem );
                }
            }
        }

        return bmpReturn;
    }
    @Override
    protected void onPostExecute( Bitmap result ) {
        // The bitmap is placed only if its item is still in the list and still the selected index.
        // Otherwise it is recycled at once, since the user has moved on.
        if( result != null ) {
            int nIndex = ((TheApp)getApplication()).indexOfEOSItem(mPictureList, mDecodeEosItem);
            if( (nIndex != -1) && (mnPictureIndex == nIndex) ) {
                if( mSlideView != null ) {
                    mSlideView.set_Image( mnPictureIndex, result, true );
                }
            }
            else {
                result.recycle();
            }
        }
        mCountDownLatch.countDown();
        // Clearing the field lets the next launchAsyncDecodeResizeImageTask start a fresh task,
        // since an AsyncTask can execute only once. A request that came after the loop ended
        // starts one now.
        PictureViewActivity.this.mAsyncDecodeResizeImage = null;
        synchronized( mEosItemList ) {
            if( mEosItemList.size() > 0 ) {
                launchAsyncDecodeResizeImageTask( mEosItemList.get(mEosItemList.size()-1) );
            }
        }

        // Cleared last, because the index lookup above needs it.
        mDecodeEosItem = null;
    }
    @Override
    protected void onCancelled() {
        mCountDownLatch.countDown();
        // Clears the activity's field so launchAsyncDecodeResizeImageTask starts a new task on the
        // next request.
        PictureViewActivity.this.mAsyncDecodeResizeImage = null;

        mDecodeEosItem = null;
        super.onCancelled();
    }
}

/**
 * Coordinates full-image downloads without being an AsyncTask itself. requestDownload queues items
 * and starts one AsyncDownloadRequestTaskSub at a time on the thread pool. After mnStart passes,
 * the sub task takes only the newest queued item, downloads it and waits for the camera's
 * callback. isWorking stays true until the queue is found empty.
 */
public class AsyncDownloadRequestTask
{
    List<EOSItem> mEosItemList = new ArrayList<EOSItem>();
    volatile EOSItem mRequestEosItem = null;
    volatile boolean isWorking = false;
    /**
     * An absolute time in milliseconds before which the sub task only sleeps, and every request
     * moves it. For example, a request at t=1000 with a delay of 300 sets 1300. Another at t=1200
     * moves it to 1500, and at 1500 only the second item is downloaded.
     */
    volatile long mnStart = 0;
    volatile AsyncDownloadRequestTaskSub mSubTask = null;
    /**
     * Set by the sub task's completion callback to the error of the last finished download.
     * AsyncLinkOperation reads it after wait_download.
     */
    EOSError mEosError = null;

    AsyncDownloadRequestTask() {
    }

    /**
     * Ignored while the activity's coordinator field is null, which is the case between onPause
     * and the next onResume.
     */
    void requestDownload( EOSItem eosItem, int inDelay ) {
        if( PictureViewActivity.this.mAsyncDownloadRequestTask != null ) {
            synchronized( mEosItemList ) {
                mEosItemList.add(eosItem);
            }
            mnStart = System.currentTimeMillis() + inDelay;
            // isWorking is raised before the sub task starts, so requests arriving meanwhile only
            // join the queue and no second sub task is created.
            if( !isWorking ) {
                isWorking = true;
                mSubTask = new AsyncDownloadRequestTaskSub();
                // Not on the serial executor: AsyncLinkOperation, running there, waits for it.
                mSubTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
    boolean isWorking() {
        return isWorking;
    }
    /**
     * Blocks its caller in 100 ms sleeps until the sub task clears isWorking, and returns at once
     * when nothing is running. The shown caller is AsyncLinkOperation's background thread.
     */
    public void wait_download() {
        while( isWorking ) {
            try { Thread.sleep(100); } catch( Exception e ) { }
        }
    }

    /**
     * Cancels every camera download, under cancelObject, when a camera is connected, then empties
     * the queue. It returns without waiting for the sub task, which ends once its current
     * download's callback arrives and the queue is empty.
     */
    void join() {
        if ( ((TheApp) getApplication()).isCameraConnected() ){
            synchronized ( cancelObject ) {
                EOSCore.getInstance().getConnectedCamera().downloadCancelAll(EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_ALL, true, null);
            }
        }
        synchronized( mEosItemList ) {
            mEosItemList.clear();
        }
    }

    public class AsyncDownloadRequestTaskSub extends AsyncTask<Void, Void, Void>
    {
        /**
         * Starts one download for the item and returns the SDK's immediate result. The completion
         * operation gets called through myHandleComplete when the camera finishes. It is called
         * directly, with the error, when the start fails or the item is unsupported.
         */
        EOSError downloadEosCamera( final EOSItem eosItem, final EOSCompleteOperation inOperation ) {
            boolean isSupportItem = false;
            EOSError eosError=null;

            // Pending image downloads are cancelled first, under cancelObject, so at most one
            // image download from this path is outstanding.
            synchronized (cancelObject) {
                eosError = EOSCore.getInstance().getConnectedCamera().downloadCancelAll(EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
            }

            // getEosItemSupportStatusLocked may fetch the thumbnail synchronously to learn
            // support. An item that is not OK gets its completion at once with the cancel's
            // zero-ID error, and the check below does not call it again.
            if (eosError.getErrorID() == 0) {
                if( getEosItemSupportStatusLocked(eosItem) == EOSItem.EOS_ITEM_SUPPORT_OK ) {
                    isSupportItem = true;
                }

                if (isSupportItem) {
                    // Names containing ".cr2" in any case, such as "A1234.CR2", get the camera's
                    // preview download instead of the full image.
                    boolean isRaw = eosItem.getItemName().matches(".*\\.[cC][rR]2.*");
                    if (isRaw) {
                        eosError = EOSCore.getInstance().getConnectedCamera().downloadPreview(eosItem, false, new EOSCompleteOperation() {
                            public void handleComplete(EOSError inError) {
                                myHandleComplete(eosItem, inOperation, inError);
                            }
                        });
                    } else {
                        // A resized download is used only when the camera supports it, the item is
                        // from this camera and it is not trimmed. Otherwise the full image is
                        // downloaded.
                        if ((EOSCore.getInstance().getConnectedCamera().getIsSupportResizeDownload() == true)
                                && (eosItem.getIsOtherCamera() == false)
                                && (eosItem.getIsTrimming() == false)) {
                            eosError = EOSCore.getInstance().getConnectedCamera().downloadResizeImage(eosItem, new EOSCompleteOperation() {
                                @Override
                                public void handleComplete(EOSError inError) {
                                    myHandleComplete(eosItem, inOperation, inError);
                                }
                            });

                            // A null result or error 268435977 from the resized request falls back
                            // to a full-image download with the same completion.
                            if ((eosError == null) || (eosError.getErrorID() == 268435977)) {
                                eosError = EOSCore.getInstance().getConnectedCamera().downloadImage(eosItem, false, new EOSCompleteOperation() {
                                    public void handleComplete(EOSError inError) {
                                        myHandleComplete(eosItem, inOperation, inError);
                                    }
                                });
                            }
                        } else {
                            eosError = EOSCore.getInstance().getConnectedCamera().downloadImage(eosItem, false, new EOSCompleteOperation() {
                                public void handleComplete(EOSError inError) {
                                    myHandleComplete(eosItem, inOperation, inError);
                                }
                            });
                        }
                    }
                } else {
                    inOperation.handleComplete(eosError);
                }
            }

            // Any failure to start, including a failed cancel, reports its error through the
            // completion at once, which unblocks the waiting loop in doInBackground.
            if( (eosError == null) || (eosError.getErrorID() != 0) ) {
                inOperation.handleComplete(eosError);
            }

            return eosError;
        }
        /**
         * Errors that TheApp marks for retry are reported and then requested again on the UI
         * thread 2000 ms later, but only while the item is still mRequestEosItem. This check must
         * come before handleComplete, which sets that field to null. Other results are passed
         * straight on.
         */
        void myHandleComplete(final EOSItem eosItem, final EOSCompleteOperation inOperation, EOSError inError) {
            if (((TheApp) getApplication()).needRetryDownloadError(inError.getErrorID())) {
                // retry only while this item is still the current request
                if (eosItem == mRequestEosItem) {
                    inOperation.handleComplete(inError);
                    mHandler.postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 requestDownload(eosItem, 0);
                                             }
                                         }
                            , 2000);
                }
            }
            else {
                inOperation.handleComplete(inError);
            }
        }
        /**
         * Loops until the queue is found empty, which is also the point where isWorking drops.
         * Before mnStart it sleeps in 10 ms steps. After it, each pass takes the newest item,
         * drops the others, downloads it and waits for completion.
         */
        @Override
        protected Void doInBackground(Void... params) {

            while( true ) {
                if( System.currentTimeMillis() >= mnStart ) {
                    EOSItem eosItem = null;
                    synchronized (mEosItemList) {
                        // Takes the last queued item and clears the rest. Swiping through pages A,
                        // B and C quickly therefore downloads only C.
                        eosItem = mEosItemList.size() > 0 ? mEosItemList.get(mEosItemList.size() - 1) : null;
                        mEosItemList.clear();
                    }
                    if( eosItem != null ) {
                        // With no camera connected, nothing is set or downloaded, mRequestEosItem
                        // remains null, and the wait below ends at once.
                        if( mRequestEosItem != eosItem ) {
                            if (((TheApp) getApplication()).isCameraConnected()) {
                                mRequestEosItem = eosItem;
                                downloadEosCamera(eosItem, new EOSCompleteOperation() {
                                    public void handleComplete(EOSError inError) {
                                        mEosError = inError;
                                        mRequestEosItem = null;
                                    }
                                });
                            }
                            // wait for the download to complete
                            while (mRequestEosItem != null) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    // Requests that came in during the download keep the loop going. Because
                    // isWorking is cleared under the list's lock only when it is empty, any later
                    // requestDownload sees isWorking false and starts a new sub task.
                    int nListCount;
                    synchronized( mEosItemList ) {
                        nListCount = mEosItemList.size();
                        // Cleared under the lock, so a request added after this check starts a
                        // new sub task.
                        if (nListCount <= 0) {
                            isWorking = false;
                        }
                    }
                    if (nListCount <= 0) {
                        return null;
                    }
                }
                else {
                    try {
                        Thread.sleep(10);
                    }
                    catch( Exception e ) {
                    }
                }
            }
        }
    }
}

    /**
     * Stop flag for the thumbnail thread, set true by createDownloadThumbnailThread and false by
     * joinDownloadThumbnailThread.
     */
    Boolean mfDownloadThumbnailThread;
    /**
     * The thread that owns the queue. A running thread exits once this no longer refers to itself,
     * so a new start or a stop retires it.
     */
    private volatile Thread mDownloadThumbnailThread;
    /**
     * A synchronized list. Compound steps such as check-then-add or check-then-remove still take
     * its lock explicitly.
     */
    List<EOSItem> mDownloadThumbnailList = Collections.synchronizedList(new ArrayList<EOSItem>());

    /**
     * Adds to the front unless already queued, so the newest request downloads first. For example,
     * [B, A] plus C gives [C, B, A], and adding A again leaves it unchanged.
     */
    void addDownloadThumbnailList( EOSItem eosItem ) {
        synchronized( mDownloadThumbnailList ) {
            if( mDownloadThumbnailList.indexOf(eosItem) == -1 )
                mDownloadThumbnailList.add(0, eosItem);
        }
    }
    /**
     * Fetches queued thumbnails one at a time, polling every 1 ms while idle, until
     * mfDownloadThumbnailThread turns false or another thread has replaced it.
     */
    void createDownloadThumbnailThread() {
        // Requests left over from a previous run are dropped before the new thread starts.
        mDownloadThumbnailList.clear();
        mfDownloadThumbnailThread = true;
        mDownloadThumbnailThread = new Thread( new Runnable() {
            public void run() {
                // Both conditions are checked on each pass. A thread replaced by a newer create
                // call exits even though the flag is true again.
                while( mfDownloadThumbnailThread == true && mDownloadThumbnailThread == Thread.currentThread() ) {
                    if( mDownloadThumbnailList.size() > 0 ) {
                        final EOSItem eosItem;
                        synchronized( mDownloadThumbnailList ) {
                            eosItem = mDownloadThumbnailList.isEmpty() ? null : mDownloadThumbnailList.remove(0);
                        }
                        if( eosItem != null ) {
                            // Download is skipped when the camera is gone, the item already has a
                            // thumbnail path, or a thumbnail download has already started.
                            if( ( EOSCore.getInstance().getConnectedCamera() != null )
                                    && (eosItem.getThumbnailPath() == null)
                                    && (eosItem.getDownloadStateThumbnail() == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE ) ) {
                                EOSError eosError;
                                synchronized( cancelObject ) {
                                    // An asynchronous thumbnail download, started under
                                    // cancelObject. Both the immediate result and the later
                                    // callback are handled: error 129 requeues the item, and any
                                    // other non-zero error redraws the slide view.
                                    eosError = EOSCore.getInstance().getConnectedCamera().downloadThumbnail(eosItem, false, new EOSCamera.EOSCompleteOperation() {
                                        public void handleComplete(EOSError inError) {
                                            if (inError.getErrorID() == 129) {
                                                // camera busy: queue again
                                                addDownloadThumbnailList(eosItem);
                                            }
                                            else if( inError.getErrorID() != 0 ) { // refresh the view if download thumbnail failed
                                                mSlideView.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                                if (eosError.getErrorID() == 129) {
                                    // camera busy: queue again
                                    addDownloadThumbnailList(eosItem);
                                }
                                else if( eosError.getErrorID() != 0 ) { // refresh the view if download thumbnail failed
                                    mSlideView.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    else {
                        try { Thread.sleep(1); } catch( Exception e ) {}
                    }
                }
            }
        } );
        mDownloadThumbnailThread.start();
        // The priority is set after start, one step below normal.
        mDownloadThumbnailThread.setPriority(Thread.NORM_PRIORITY-1);
    }
    /**
     * Returns without waiting. Clearing the field is enough to make the loop exit after its
     * current step.
     */
    void joinDownloadThumbnailThread() {
        mDownloadThumbnailList.clear();
        mfDownloadThumbnailThread = false;
        mDownloadThumbnailThread = null;
    }

    /**
     * Fetches a missing thumbnail first, under cancelObject, unless support is already NG. It then
     * returns the support value read afterwards.
     */
    int getEosItemSupportStatusLocked(EOSItem eosItem) {
        if( (eosItem.getThumbnailPath() == null)
                && (eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG ) ) {
            if(((TheApp) getApplication()).isCameraConnected()) {
                synchronized( cancelObject ) {
                    // A synchronous thumbnail download, whose effect is that the item's support
                    // value can be read on return. Callers are background threads, since it
                    // blocks.
                    EOSCore.getInstance().getConnectedCamera().downloadThumbnail( eosItem, true, null );
                }
            }
        }
        return eosItem.getItemSupport();
    }

    int syncDownload(EOSItem eosItem) {
        return 0;
    }

    /**
     * Builds the full picture list in the stored sort, then finds the item whose tag equals
     * TheApp.mnPictureTag. It returns whether one matched, selecting index 0 when none does. With
     * no camera or database, the list is empty.
     */
    boolean createPictureList() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        int nSortType = sPref.getInt("keyThumbnailSortType", SORT_TYPE_DATE);
        int nSortOrder = sPref.getInt("keyThumbnailSortOrder", SORT_ORDER_DOWN);

        List<EOSItem> pictureList = new ArrayList<EOSItem>();

        if( ((TheApp)getApplication()).isCameraConnected() ) {
            if ( EOSCore.getInstance().getConnectedCamera() != null ) {
                EOSItemDatabase database = EOSCore.getInstance().getConnectedCamera().getCameraItemDatabase();
                if (database != null) {
                    switch (nSortType) {
                        // Days come in the chosen order, and within each day the items are sorted
                        // by file number and then by date, with the date sort applied last.
                        case SORT_TYPE_DATE:
                            EOSItemDatabase.EOSItemDatabaseInfo info = database.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY,
                                    nSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW);
                            List<Object> infoList = info.getInfoList();
                            for (Object obj : infoList) {
                                EOSItemDatabase.EOSDateInfo dateInfo = (EOSItemDatabase.EOSDateInfo) obj;
                                List<EOSItem> itemList = database.getItemListDate(dateInfo.getYear(), dateInfo.getMonth(), dateInfo.getDay());
                                database.sortItemListFileNumber(nSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
                                database.sortItemListDate(nSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
                                pictureList.addAll(itemList);
                            }
                            break;
                        // Folders in the chosen order, each with its items sorted by file number.
                        case SORT_TYPE_FOLDER:
                            info = database.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DIRECTORY, nSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW);
                            infoList = info.getInfoList();
                            for (Object obj : infoList) {
                                EOSItemDatabase.EOSFolderInfo folderInfo = (EOSItemDatabase.EOSFolderInfo) obj;
                                List<EOSItem> itemList = database.getItemListFolder(folderInfo.getName());
                                database.sortItemListFileNumber(nSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
                                pictureList.addAll(itemList);
                            }
                            break;
                        // Rating groups in the chosen order, each sorted by rating in the same
                        // direction.
                        case SORT_TYPE_RATING:
                            info = database.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_RATING, nSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW);
                            infoList = info.getInfoList();
                            for (Object obj : infoList) {
                                EOSItemDatabase.EOSRatingInfo ratingInfo = (EOSItemDatabase.EOSRatingInfo) obj;
                                List<EOSItem> itemList = database.getItemListRating(ratingInfo.getRating());
                                database.sortItemListRating(nSortOrder == SORT_ORDER_UP ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
                                pictureList.addAll(itemList);
                            }
                            break;
                        default:
                            ;
                    }
                }
            }
        }
        // Linear search by tag. When the tag is -1 or absent, nIndex stays 0 and the false result
        // makes onResume finish.
        int nIndex = 0;
        boolean fFound = false;
        for( int i = 0 ; i < pictureList.size(); i++ ) {
            EOSItem eosItem = pictureList.get(i);
            if( ((TheApp)getApplication()).mnPictureTag == eosItem.getTag() ) {
                nIndex = i;
                fFound = true;
                break;
            }
        }
        mPictureList = pictureList;
        mnPictureIndex = nIndex;
        return fFound;
    }

    // Image request from the slide view: type 0 = thumbnail, type 1 = decoded image
    public void request(int i_nImageIndex, int i_nImageType) {
        Bitmap bmpThumb;
        // Indexes outside the list, or a missing or disconnected camera, are ignored with no
        // callback to the slide view.
        if( (i_nImageIndex >= 0) && (i_nImageIndex < mPictureList.size()) ) {
            if( ( EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().isConnected() )) {
                EOSItem eosItem = mPictureList.get(i_nImageIndex);
                AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
                boolean isSupportedItem = (eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG );
                // A thumbnail request answers at once with the cached bitmap, the thumbnail loaded
                // from its path, or null. A null answer for a supported item without a path also
                // queues a download, and the bitmap then arrives through handleEvent.
                if ( i_nImageType == 0 ) {
                    bmpThumb = param.getThumb();
                    if (bmpThumb == null) {
                        if (eosItem.getThumbnailPath() == null) {
                            if( eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG )
                                addDownloadThumbnailList(eosItem);
                        } else {
                            bmpThumb = ((TheApp)getApplication()).getItemThumbnail(eosItem);
                        }
                    }
                    mSlideView.set_Image(i_nImageIndex, bmpThumb, isSupportedItem);
                } else if (i_nImageType == 1) {
                    // For a decoded-image request, the thumbnail is placed first as a placeholder
                    // when the page has no bitmap yet, the item is unsupported, or it is not a
                    // still.
                    if ( !mSlideView.is_setBitmap( i_nImageIndex ) || !isSupportedItem || (eosItem.getItemType() != EOSItem.ItemType.EOS_ITEM_TYPE_STILL) ) {
                        bmpThumb = param.getThumb();
                        if (bmpThumb == null) {
                            if (eosItem.getThumbnailPath() == null) {
                                if( eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG )
                                    addDownloadThumbnailList(eosItem);
                            } else {
                                bmpThumb = ((TheApp)getApplication()).getItemThumbnail(eosItem);
                            }
                        }
                        mSlideView.set_Image(i_nImageIndex, bmpThumb, isSupportedItem);
                    }
                    // Stills not yet downloaded are requested with a 300 ms delay, so quick swipes
                    // push the start back and only the last page settled on is fetched. Downloaded
                    // stills go straight to decoding.
                    if (eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) {
                        if ( (eosItem.getImagePath()) == null) {
                            if (mAsyncDownloadRequestTask != null) {
                                mAsyncDownloadRequestTask.requestDownload( eosItem, 300 );
                            }
                        } else {
                            launchAsyncDecodeResizeImageTask(eosItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Event mode 1 toggles the tools bar, and the info panel with it. Other modes are ignored.
     */
    public void notify_TouchEvent(int i_nEventMode, PointF iPoint) {
        switch( i_nEventMode ) {
            case 1:
                ToggleDisplayToolsPanel();
                break;
            default:;
        }
    }

    /**
     * The slide view changed pages: the index is resynchronized and the panel refilled, which also
     * records the new tag in TheApp.
     */
    public void notify_SlideView() {
        mnPictureIndex = mSlideView.get_SelectImageIndex();
        UpdateInformationPanel();
    }

    /**
     * Deletes the selected item and then each item reached through getGroupItem until it returns
     * null. mPictureList is not changed here; entries leave it only in handleEvent's
     * EOS_EVENT_ITEM_REMOVED branch.
     */
    void CameraDeleteSelectedItem() {
        if( (EOSCore.getInstance().getConnectedCamera() != null) && EOSCore.getInstance().getConnectedCamera().isConnected() ) {
            int nIndex = mSlideView.get_SelectImageIndex();
            EOSItem eosItem = mPictureList.get(nIndex);

            while( eosItem != null ) {
                EOSCore.getInstance().getConnectedCamera().deleteItem(eosItem, false, null);
                eosItem = eosItem.getGroupItem();
            }
        }
    }
    /**
     * Runs the refusal checks in order: support status, storage write protection, the item's own
     * protection, limited show mode and a catalog file still being built. Each failure shows its
     * alert. Only when all pass and no delete dialog is open does it lock the camera and ask for
     * confirmation.
     */
    void deleteSelectPicture() {
        EOSItem eosItem = mPictureList.get(mnPictureIndex);

        if( eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_OK ) {
            TheApp.displayAlertDialog( this, 2 );
        }
        else if( ((TheApp) getApplication()).isStorageWriteProtected() == true ) {
            TheApp.displayAlertDialog(this, 3);
        }
        else if( eosItem.getIsWriteProtect() ) {
            TheApp.displayAlertDialog( this, 1 );
        }
        else if( (EOSCore.getInstance().getConnectedCamera() != null) && (EOSCore.getInstance().getConnectedCamera().getShowLimitedMode() != EOSCamera.EOS_SHOW_LIMITED_MODE_ALL) ) {
            TheApp.displayAlertDialog( PictureViewActivity.this, 4 );
        }
        else if( (EOSCore.getInstance().getConnectedCamera() != null) && (EOSCore.getInstance().getConnectedCamera().getCtgFileState() == EOSCamera.EOS_CtgFileState_Building) ) {
            TheApp.displayAlertDialog( this, 8 );
        }
        else if ( mDeleteAlertDialog == null ) {

            int err = ERR_NO_ERROR;

            if( ((TheApp)getApplication()).isCameraConnected() ) {
                EOSError eosError;

                // A failed lock ends the request silently, with no dialog.
                eosError = EOSCore.getInstance().getConnectedCamera().lock();
                if (eosError.getErrorID() != 0) {
                    err = ERR_SDK_ERROR;
                }

                // Every way out of the dialog — cancel, OK or dismissal by back — unlocks a
                // connected camera and clears mDeleteAlertDialog, so a later delete can open a new
                // dialog.
                if( err == ERR_NO_ERROR ) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(R.string.alert_dialog_delete_picture);
                    alertDialog.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if( ((TheApp) getApplication()).isCameraConnected() ) {
                                EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
                            }
                            mDeleteAlertDialog = null;
                        }
                    });
                    alertDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            CameraDeleteSelectedItem();
                            if( ((TheApp) getApplication()).isCameraConnected() ) {
                                EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
                            }
                            mDeleteAlertDialog = null;
                        }
                    });
                    alertDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if( ((TheApp) getApplication()).isCameraConnected() ) {
                                EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
                            }
                            mDeleteAlertDialog = null;
                        }
                    } );
                    // Kept in a field so that deleteSelectPicture refuses a second dialog and
                    // onPause can dismiss this one and release the lock.
                    mDeleteAlertDialog = alertDialog.create();
                    mDeleteAlertDialog.show();
                }
            }
        }
    }

    /**
     * Starts a decode task if none is running. Otherwise the item joins the running task's queue,
     * where only the newest entry is decoded.
     */
    void launchAsyncDecodeResizeImageTask( EOSItem inEosItem ) {
        if( mAsyncDecodeResizeImage == null ) {
            mAsyncDecodeResizeImage = new AsyncDecodeResizeImage(inEosItem);
            mAsyncDecodeResizeImage.execute();
        }
        else {
            mAsyncDecodeResizeImage.request_decode(inEosItem);
        }
    }
}
