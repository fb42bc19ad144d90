/*
 * Serves as the process-wide hub for camera remote control: it tracks Wi-Fi broadcasts to keep the
 * current SSID and a status code, registers with EOSCore to react to camera connect, disconnect
 * and detect events, and offers shared helpers for thumbnails, file names, EXIF GPS tags, storage
 * checks and alerts. After an activity pauses, a background time is stamped two seconds later, and
 * a worker thread started in onCreate disconnects the camera once that stamp is ten minutes old.
 * InitEDSDK and ExitEDSDK keep a registration count that decides when the SDK is terminated and
 * gates that disconnect.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventBroadcaster;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSStorageInfo;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TheApp extends Application implements EOSEventListener{
	final static boolean DEBUG_ENABLED = false;
	final static boolean EXIF_ENABLED = true ;
	final static boolean MF_ENABLED = false;
	
	static final int MSG_ERROR_NO_ERROR		= 0 ;

	static final int MSG_NOT_DETECTED		= 1 ;
	static final int  MSG_HAS_CONNECTED		= 3 ;
	static final int MSG_HAS_DISCONNECTED	= 5;
	static final int	MSG_DETECT_PAIRING_DEVICE = 4;
	static final int MSG_WIFI_OFF = 2 ;
	static final int MSG_BROWSE_LIMITED = 7;
	static final int MSG_NO_CARD = 6;
	static final int MSG_SEL_DEVICE = 12;
	static final int MSG_WIFI_AP_CHANGED = 13;
	static final int	MSG_CARD_LOCKED						= 14 ;
	static final int MSG_MANUAL_SENSOR_CLEANING = 15;
	static final int MSG_WIFI_CAMERA_AP_CHANGED = 16;
	static final int MSG_UNSUPPORTED_CAMERA = 17;

	static final int MSG_NOT_CONNECT = 8;
	static final int MSG_ALREADY_CONNECTED = 9;
	static final int MSG_IN_CONNECTING = 10 ;
	static final int MSG_IN_PAIRING_PROC = 11 ;

	// camera wireless connection timeout value[msec]
	static final int CAMERA_KEEP_CONNECT_TIME = 600000;
	/**
	 * Static and volatile because it is read by the static delayed runnables and by the status
	 * check thread, not only by the main thread that writes it.
	 */
	private static volatile boolean mIsApplicationInForeground = true;

	/**
	 * Last status code passed to updateStatusForMain; the Wi-Fi receiver and handleEvent overwrite
	 * it, and getStatusForMain returns it, so only the most recent code is kept.
	 */
	static int mStatus = MSG_ERROR_NO_ERROR; 



	static final  String  PREF_FILENAME 				= new String( "MobileEU" ) ;
	static final  String  PREF_KEY_DISPLAYINFO       = new String( "DisplayInfomation" ) ;
	static final String PREF_KEY_CAMERANAME = new String("CameraName");
	static final  String  PREF_KEY_MOBILENAME        = new String( "keyDeviceName" ) ;
	static final  String  PREF_KEY_MAIL_TEMP_PATH 	= new String( "MailTempPath" ) ;
	static final String PREF_KEY_CAMERA_SSID = new String("CameraSSID");


	boolean mfDisplaySplash = true ;

	
	String mStrCameraName = null ;
	
	volatile boolean mIsWaitingConnectProcFinish = false ;

	// main thread handler
	Handler mHandler ;
	
	private TheAppI mStatusChangeListener = null;
	/**
	 * SSID of the last access point seen, with quotes trimmed on API 17 and above; the receiver
	 * compares each new SSID against it to detect an access point change.
	 */
	private String mLatestWiFiAPName = new String();
	private boolean mIsWiFiEnabled = true;
	/**
	 * Registered in onCreate for network and Wi-Fi state broadcasts and unregistered in
	 * onTerminate.
	 */
	private NetworkStateChangedReceiver mReceiver = new NetworkStateChangedReceiver();
	/**
	 * False after Wi-Fi reports no connection (or no SSID at startup); the next connected
	 * broadcast sets it back to true and sends WIFI_AP_BECOME_VALID once.
	 */
	private boolean mIsValidAPExist = true;
	
	//  for camera disconnect operation
	static volatile long mnConnectDelay = 0 ;


	
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes of free external storage are needed before
	 * isExternalStorageAvailableSizeOverRequiredSize returns true.
	 */
	private final int REQUIRED_MEMORY_MINSIZE = 5 * 1024 * 1024;		// required memory min size

	// for camera item management
	private SparseArray<AdditionalItemParameter> mAdditionalItemParameter;
	/**
	 * Next id to hand out; starts at 1 so that a tag of 0 can mean no parameter yet, and it is not
	 * reset when the map is cleared, so old tags stay unresolved.
	 */
	private Integer mnCameraItemParamId;

	// for camera status checking
	private enum SdkStatus	
	{									
		NOT_READY,
		CONNECT,
		DISCONNECT,
		AUTO,						
	};
	private Thread mSdkStatusCheckThread ;
	SdkStatus nSdkStatus = SdkStatus.NOT_READY;				//EDSDK initialize status (0; not ready, 1; connect, 2; disconnect, 3:auto)
	/**
	 * Incremented by each InitEDSDK and decremented by each ExitEDSDK; the SDK is terminated when
	 * it reaches zero, and the background timeout only disconnects while it is at most 1.
	 */
	private int nSdkConnectCounter = 0 ;		//Counter about connecting SDK


	// for item file type
	public enum FileType { FILE_TYPE_UNSUPPORTED, FILE_TYPE_JPG, FILE_TYPE_RAW, FILE_TYPE_MOV,
		FILE_TYPE_CRW};
	private String mFileTypeDescJPG;
	private String mFileTypeDescRAW;
	private String mFileTypeDescMOV;
	private String mFileTypeAppendMK;

	
    public static final int ALERT_TYPE_MOVIE			= 0;
	public static final int ALERT_TYPE_PROTECT			= 1;
	public static final int ALERT_TYPE_OPERATION_NA_IMAGE	= 2;
	public static final int ALERT_TYPE_STORAGE_LOCKED = 3;
	public static final int ALERT_TYPE_OPERATION_NA_VIEWABLEIMAGES = 4;
	public static final int ALERT_TYPE_INVALID_VALUE	= 5;
	public static final int ALERT_TYPE_EXTERNALSTORAGE_NA = 6;
	public static final int	ALERT_TYPE_INSUFFICIENT_MEMORY = 7;
	public static final int ALERT_TYPE_OPNA_CAMERA_IN_ACCESSFILE = 8;
	public static final int ALERT_TYPE_FILE_WRITE_ERROR = 9;

	Integer mnPictureTag = 0 ;

	String mStrToastErrorMessage = new String() ;

	public interface TheAppI {
		enum WiFiChangeType {WIFI_GET_DISABLED, WIFI_GET_ENABLED, WIFI_AP_CHANGED, 
			WIFI_AP_NONE, WIFI_CAMERA_AP_CHANGED, WIFI_AP_BECOME_VALID};
		void notifyWiFiStatusChanged(WiFiChangeType inType);
	}
	
	
	public static void myToastDebugMessage( Context  i_context , String i_MesageLog )
	{
	}

	
    /**
     * Both runnables run two seconds later on the calling thread's looper, so a quick pause and
     * resume (for example switching between activities) leaves search and the timer untouched
     * because the foreground flag is back to true by then.
     */
    public void notifyActivityPaused() {
    	mIsApplicationInForeground = false ;
        	
    	//  stop searching
   		Handler hdl = new Handler() ;
      	hdl.postDelayed( new stopSearchCameraIfNecessary(), 2000 ) ;
         	
  		Handler  timerSetHandler = new Handler() ;
      	timerSetHandler.postDelayed( new SetDisconnectCameraTimer(), 2000 ) ;
   	 }

	/**
	 * Resetting the delay to 0 cancels any pending background disconnect in the status check
	 * thread.
	 */
	public void notifyActivityResumed() {
		mIsApplicationInForeground = true;
		
		mnConnectDelay = 0 ;
	}
    
    // for camera disconnect operation
    static class SetDisconnectCameraTimer implements Runnable 
	{
		public void run()
		{
	   	    // Re-checks the flag because the app may have resumed during the two-second delay;
	   	    // only a still-backgrounded app starts the timer.
	   	    if( !mIsApplicationInForeground)
	       		mnConnectDelay = System.currentTimeMillis() ;
		}
	}
	
	// stop camera search
    static class stopSearchCameraIfNecessary implements Runnable 
	{
		public void run()
		{
	    	// Camera search is stopped only if no activity resumed during the delay; nothing here
	    	// restarts it.
	    	if( ! mIsApplicationInForeground ){
	   	   		EOSCore.getInstance().searchCamera(false);
	    	}
		}
	}

	// tracks Wi-Fi state and access point changes
	private class NetworkStateChangedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Stays false unless a WIFI_STATE_CHANGED broadcast reports exactly
			// WIFI_STATE_ENABLED, so intermediate states such as enabling count as disabled.
			boolean isWiFiEnabledNow = false;
			String action = intent.getAction();
			if( action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION) ){
				NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Connected broadcast: first restore the valid-AP flag, then look for an SSID
				// change; a disconnected broadcast marks the AP invalid and notifies WIFI_AP_NONE
				// on every such broadcast.
				if( networkInfo.isConnected() ){
					if( !mIsValidAPExist ){
						mIsValidAPExist = true;
						if( mStatusChangeListener != null ){
							mStatusChangeListener.notifyWiFiStatusChanged(TheAppI.WiFiChangeType.WIFI_AP_BECOME_VALID);
						}
					}
					// The connectivity check is skipped because this broadcast already reports the
					// Wi-Fi network as connected.
					String currentAP = myGetSSID( false ) ;
					if( currentAP != null && mLatestWiFiAPName != null
							&& currentAP.compareToIgnoreCase(mLatestWiFiAPName) != 0 ){
						List<Map<String, String>> historyList = EOSCore.getInstance().getConnectedCameraHistory();
						boolean wasCameraAPMode = false;
						// Only the first history entry is examined; if the AP just left matches
						// its nickname and no camera is connected, the phone is treated as having
						// left the camera's own access point, and that SSID is saved under
						// PREF_KEY_CAMERA_SSID.
						if( historyList.size() > 0 ){
							String cameraNickName = historyList.get(0).get("EOS_CONNECTED_CAMERA_NICKNAME");
							if( mLatestWiFiAPName != null && cameraNickName != null
									&& mLatestWiFiAPName.compareToIgnoreCase(cameraNickName) == 0
									&& EOSCore.getInstance().getConnectedCamera() == null
									&& mLatestWiFiAPName.compareToIgnoreCase(currentAP) != 0 ){
								wasCameraAPMode = true;
								// remember the camera's access point
								SharedPreferences pref = getSharedPreferences( PREF_FILENAME, Context.MODE_PRIVATE );
								SharedPreferences.Editor e = pref.edit();
								e.putString( PREF_KEY_CAMERA_SSID, mLatestWiFiAPName );
								e.commit();
							}
						}
						// The new SSID is stored before the status and listener are updated, so a
						// listener calling getWiFiAPName already sees the new name.
						mLatestWiFiAPName = currentAP;
						updateStatusForMain( wasCameraAPMode ? MSG_WIFI_CAMERA_AP_CHANGED : MSG_WIFI_AP_CHANGED );
						if( mStatusChangeListener != null ){
							mStatusChangeListener.notifyWiFiStatusChanged( wasCameraAPMode
									? TheAppI.WiFiChangeType.WIFI_CAMERA_AP_CHANGED
									: TheAppI.WiFiChangeType.WIFI_AP_CHANGED );
						}
					}
				}
				else {
					mIsValidAPExist = false;
					if( mStatusChangeListener != null ){
						mStatusChangeListener.notifyWiFiStatusChanged(TheAppI.WiFiChangeType.WIFI_AP_NONE);
					}
				}
			}
			else if( action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION) ){
				if( intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED) == WifiManager.WIFI_STATE_ENABLED ){
					isWiFiEnabledNow = true;
				}
				// Listeners and status are updated only on a real transition, so repeated
				// broadcasts of the same state are ignored; enabling sets MSG_NOT_DETECTED because
				// no camera is known yet.
				if( mIsWiFiEnabled != isWiFiEnabledNow ){
					mIsWiFiEnabled = isWiFiEnabledNow;
					if( !isWiFiEnabledNow ){
						updateStatusForMain( MSG_WIFI_OFF );
					}
					else {
						updateStatusForMain( MSG_NOT_DETECTED );
					}
					if( mStatusChangeListener != null ){
						mStatusChangeListener.notifyWiFiStatusChanged( isWiFiEnabledNow
								? TheAppI.WiFiChangeType.WIFI_GET_ENABLED : TheAppI.WiFiChangeType.WIFI_GET_DISABLED );
					}
				}
			}
		}
	}

	public void handleEvent(EOSEvent.EventType inEventType, Object inObject,	EOSEvent inEvent)
	{
		// On connect the camera name is cached, every file in the saved mail temp directory is
		// deleted (the directory itself stays), and all item parameters are dropped, so tags on
		// items from an earlier connection no longer resolve in getItemParam.
		if(inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_CONNECTED){
			updateStatusForMain( MSG_HAS_CONNECTED);

			mStrCameraName = EOSCore.getInstance().getConnectedCamera().getCameraName();

			// remove temporary mail files
			SharedPreferences pref = getSharedPreferences( PREF_FILENAME, Context.MODE_PRIVATE );  
			String tempDirPath = pref.getString( PREF_KEY_MAIL_TEMP_PATH, "" ) ;
			// An empty or unset preference means no temp directory has been recorded, so nothing
			// is deleted.
			if( tempDirPath != null && tempDirPath.compareTo("") != 0 ){
				File tempDir = new File( tempDirPath ) ;
				String file[] = tempDir.list() ;
				if( tempDir.exists() && file != null ){
					for( int i=0 ; i<file.length ; i++ ){
						new File(tempDirPath+"/"+file[i]).delete() ;
					}
				}
			}
			mAdditionalItemParameter.clear() ;
		}
		else if(inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED){
			updateStatusForMain( MSG_HAS_DISCONNECTED);
		}
		else if(inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED){
            // Scans the detected cameras and stops at the first one flagged as pairing; the
            // pairing status is set only when no camera is currently connected.
            List list = EOSCore.getInstance().getDetectCameraList();
            for(Iterator iterator = list.iterator(); iterator.hasNext();){
                Map<String, Object> param = (Map<String, Object>)iterator.next();
                Boolean paring = (Boolean) param.get("EOS_DETECT_CAMERA_PAREING");
                if(paring){
                    if(!isCameraConnected())
						updateStatusForMain( MSG_DETECT_PAIRING_DEVICE);
                    break;
                }
            }
		}
	}	

	/**
	 * Startup order: receiver registration, item map, initial Wi-Fi state, file type strings, main
	 * handler, the timeout thread, and finally SDK initialization with this application as
	 * listener.
	 */
	public void onCreate()
	{
		super.onCreate();

		MyUtilLib.init(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(mReceiver, intentFilter);

		mnCameraItemParamId		= 1;
		mAdditionalItemParameter	= new SparseArray<AdditionalItemParameter>();

		mnConnectDelay = 0;

		// Get Wi-Fi status
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifi != null) {
			if (wifi.isWifiEnabled()) {
				mIsWiFiEnabled = true;
				// With the connectivity check on, an enabled radio that is not connected yields an
				// empty SSID, which marks the AP as invalid until a connected broadcast arrives.
				mLatestWiFiAPName = myGetSSID(true);            // checking AP
				if (mLatestWiFiAPName == null||  mLatestWiFiAPName.compareTo("") == 0) {
					mIsValidAPExist = false ;
				}
			} else {
				mIsWiFiEnabled = false;
				updateStatusForMain( MSG_WIFI_OFF );
			}
		}

		mFileTypeDescJPG		= getResources().getString(R.string.file_type_jpg);
		mFileTypeDescRAW		= getResources().getString(R.string.file_type_raw);
		mFileTypeDescMOV		= getResources().getString(R.string.file_type_mov);
		mFileTypeAppendMK	= getResources().getString(R.string.file_type_appendmk);
		
		// main thread handler
		mHandler = new Handler() ;
		// SDK status check thread
		mSdkStatusCheckThread = new Thread(new Runnable() {
			public void run() {
				// The thread polls every 3 seconds; when the app has been in the background longer
				// than CAMERA_KEEP_CONNECT_TIME (600000 ms, ten minutes) since mnConnectDelay was
				// stamped, it disconnects any connected camera, but only while at most one SDK
				// registration is outstanding.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
				
				while (!Thread.interrupted()) {
					if (!mIsApplicationInForeground && mnConnectDelay != 0
							&& System.currentTimeMillis() > mnConnectDelay + CAMERA_KEEP_CONNECT_TIME) {
						if( nSdkConnectCounter <= 1 ){
							if (EOSCore.getInstance().getConnectedCamera() != null){
					           	EOSCore.getInstance().disconnectCamera(EOSCore.getInstance().getConnectedCamera(), EOSCore.EOS_DISCONNECT_OPTION_NORMAL);
							}
								
						}
					} else {
						try {
							Thread.sleep(3 * 1000);
						} catch (InterruptedException e) {
							System.out.println(e);
						}
					}
				}
			}
		});
		mSdkStatusCheckThread.start();
		
   		//initialize for this application
		InitEDSDK( this ) ;

	}
	
	public void onTerminate()
	{
		// Removes the application's listener and decrements the counter; the SDK is terminated
		// only if no other registration remains.
		ExitEDSDK( this ) ;

		mSdkStatusCheckThread = null;
		if (mAdditionalItemParameter != null) {
			mAdditionalItemParameter.clear();
			mAdditionalItemParameter = null;
		}

		unregisterReceiver(mReceiver);
		
		super.onTerminate();
	}
	
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

    public boolean isWiFiEnabled() {
    	return this.mIsWiFiEnabled;
	}
    
    public String getWiFiAPName() {
    	return this.mLatestWiFiAPName;
    }
    
    boolean  IsValidAPExist() {
		return mIsValidAPExist ;
	}
    
    /**
     * Returns the current SSID, or "" when Wi-Fi is off, when the check is requested and Wi-Fi is
     * not connected, or when no SSID is reported; it never returns null. Example: a reported
     * "\"Cam\"" on API 17+ becomes Cam.
     */
    public String myGetSSID( boolean i_fNeedConnectivityCheck ){
    	String SSID = "" ;

    	WifiManager wifi_manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) ;
        // With i_fNeedConnectivityCheck false only the radio state matters, so a stale SSID can be
        // read while the network is still coming up; the receiver relies on this after a connected
        // broadcast.
        if( wifi_manager.isWifiEnabled() && 
        		( (i_fNeedConnectivityCheck && networkInfo != null && networkInfo.isConnected()) || i_fNeedConnectivityCheck == false ) ){
        	WifiInfo wifi_info = wifi_manager.getConnectionInfo();
        	if( wifi_info != null ){
           		SSID = wifi_info.getSSID();
            	if( SSID == null ){
            		SSID = "" ;
            	}
              	if( SSID.compareTo( "" ) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
               		SSID = trimQuotationsFromSSIDIfSystemAbove17( SSID ) ;
              	}
        	}
        }
        return SSID ;
    }
    
    /**
     * Strips one pair of surrounding double quotes on API 17 and above; a value that is unquoted
     * or only quoted at one end is returned unchanged, as is any value on older releases.
     */
    public String trimQuotationsFromSSIDIfSystemAbove17( String i_SSID )
    {
        String iNewStr = i_SSID;
        if (i_SSID != null ) {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (i_SSID.startsWith("\"") && i_SSID.endsWith("\""))
                    iNewStr = i_SSID.substring(1, i_SSID.length() - 1);
            }
        }
    	return iNewStr ;
    }

	
	/**
	 * Only stores the code; nothing is pushed to the UI, so screens must poll getStatusForMain.
	 */
	public void updateStatusForMain(int i_nStatus)
	{
		mStatus = i_nStatus;
	}

	public int getStatusForMain()
	{
		return mStatus ;
	}		
	/**
	 * Only one listener is held; a new call replaces the previous one, and passing null stops
	 * Wi-Fi notifications.
	 */
	public void setStatusChangeListener(TheAppI i_WiFiListener) {
		mStatusChangeListener = i_WiFiListener;
	}	

    
	/**
	 * iEOSEventListener must implement EOSEventListener, or the casts below throw
	 * ClassCastException. Core options are set only when this call performs the initialization;
	 * later callers just add their listener for core and camera events and bump the counter.
	 */
	public synchronized void InitEDSDK( Context iEOSEventListener)
	{
		EOSCore core = null;
		
		if(iEOSEventListener == this)
		{
			core = EOSCore.getInstance();
			if( core.isInitialized())
				core.terminate();
		}
		if( iEOSEventListener != null )
		{
			core = EOSCore.getInstance();
			if( core.isInitialized() == false )
			{
				core.initialize(iEOSEventListener);
		        EOSCore.setOption(EOSCore.EOS_OPTION_LOG, 0);
		        EOSCore.setOption(EOSCore.EOS_OPTION_PRIVATE_EVENT, null);
		        EOSCore.setOption(EOSCore.EOS_WIRELESS_ADAPTER_CONNECT, 0);
			}
			EOSEventBroadcaster.getInstance().addEventListener(EOSEvent.EventType.EOS_CORE_EVENT, (EOSEventListener)iEOSEventListener);
			EOSEventBroadcaster.getInstance().addEventListener(EOSEvent.EventType.EOS_CAMERA_EVENT , (EOSEventListener)iEOSEventListener);

			nSdkConnectCounter ++ ;
		}
	}
	
	/**
	 * Must be paired with an earlier InitEDSDK for the same object, otherwise the counter can
	 * reach zero early and terminate the SDK while others still listen.
	 */
	public synchronized void ExitEDSDK( Context iEOSEventListener )
	{
		if( iEOSEventListener != null )
  		{
   			EOSEventBroadcaster.getInstance().removeEventListener((EOSEventListener)iEOSEventListener);

   			nSdkConnectCounter -- ;

			// terminate the SDK when the last listener is removed
			if( nSdkConnectCounter == 0 ){
   				EOSCore.getInstance().terminate();
   			}
  		}
	}	

	/**
	 * Does nothing when a camera is already connected. The saved value is only checked for being
	 * non-empty; the first detected entry that is not pairing is connected and its MAC address
	 * entry is saved as the new camera name, so a different camera than the saved one can be
	 * chosen.
	 */
	public synchronized void Connect_SelectedCaomera(){

		EOSCore	eosCore = EOSCore.getInstance();

		EOSCamera camera = eosCore.getConnectedCamera();
		if(!(camera == null)){
			return;
		}
		
		SharedPreferences pref = getSharedPreferences( PREF_FILENAME, Context.MODE_PRIVATE );  
		String cameraName = pref.getString( PREF_KEY_CAMERANAME, "xx:xx:xx:xx:xx:xx" ) ;
		if(!"".equals(cameraName)){			
			List<Map<String, Object>> cameraList = eosCore.getDetectCameraList();
			for( Iterator it = cameraList.iterator(); it.hasNext(); ){
				Map<String, Object> listEntry = (Map<String,Object>)it.next();
				
				Boolean	pairing = (Boolean)listEntry.get("EOS_DETECT_CAMERA_PAREING");
				if(pairing)
					continue;
				eosCore.connectCamera((String)listEntry.get("EOS_DETECT_CAMERA_MAC_ADDRESS"),true,null);
				SharedPreferences.Editor e = pref.edit();  
				e.putString( PREF_KEY_CAMERANAME, (String)listEntry.get("EOS_DETECT_CAMERA_MAC_ADDRESS"));  
				e.commit(); 
				break;			
			}
		}
	}
	
	public AdditionalItemParameter getItemParam(EOSItem item)
	{
		// A tag of 0 means no parameter has been created yet; ids start at 1 so they never
		// collide with it. An unknown nonzero id returns null.
		int	paramId = item.getTag();

		AdditionalItemParameter itemParam;
		synchronized(mAdditionalItemParameter) {
			if (paramId == 0) {
				itemParam = new AdditionalItemParameter();
				mAdditionalItemParameter.put(mnCameraItemParamId, itemParam);
				item.setTag(mnCameraItemParamId++);
			} else {
				itemParam = mAdditionalItemParameter.get(paramId);
			}
		}

		return itemParam;
	}
	
	/**
	 * Turns the select switch off on every existing parameter; items without a parameter yet are
	 * unaffected because they have none to clear.
	 */
	public void ClearParamSelectAll() {
		synchronized(mAdditionalItemParameter){
			for( int i=0 ; i<mAdditionalItemParameter.size() ; i++ ){
				AdditionalItemParameter param = mAdditionalItemParameter.valueAt(i);
				param.setSelect(AdditionalItemParameter.SW_PARAM_OFF);
			}
		}
	}

	/**
	 * Decodes the downloaded thumbnail file, rotates it by the item orientation, stores the result
	 * in the item's parameter and returns it; returns null and stores null when decoding fails or
	 * runs out of memory.
	 */
	Bitmap getItemThumbnail(EOSItem item) {
		Bitmap thumb 	= null;

		//	Create Thumb
		Bitmap bitmapOrg = null;
		try{
			bitmapOrg = BitmapFactory.decodeFile(item.getThumbnailPath());
		}
		catch( OutOfMemoryError e )
		{
			e.printStackTrace() ;
		}

		// rotate the thumbnail according to the EXIF orientation
		if (bitmapOrg != null) {
			Matrix matOrg = new Matrix();
			
			// Orientation values follow EXIF: 6 turns 90 degrees, 3 turns 180, 8 turns 270, and
			// any other value keeps the bitmap as decoded.
			switch (item.getOrientation()) {
				case 6:
					matOrg.postRotate(90);
					break;
				case 3:
					matOrg.postRotate(180);
					break;
				case 8:
					matOrg.postRotate(270);
					break;
				default:
					matOrg.postRotate(0);
					break;
			}
			
			if ((item.getOrientation() == 3)
					|| (item.getOrientation() == 6)
					|| (item.getOrientation() == 8)) {
				// The rotated copy replaces the decoded bitmap, which is recycled right away to
				// free its pixels; for unrotated items the decoded bitmap itself is kept.
				thumb = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matOrg, true);
				bitmapOrg.recycle();
			} else
				thumb = bitmapOrg;
		}

		getItemParam(item).setThumb(thumb);
		return thumb;
	}
    
	/**
	 * Builds root/yyyyMMddHHmmss_name.JPG from the UTC shooting time and the item name without its
	 * extension, adding _1, _2 and so on until no file exists. Example: IMG_0001.CR2 whose first
	 * two candidate names are taken yields ..._IMG_0001_2.JPG. The item name must contain a dot,
	 * since substring(0, -1) throws.
	 */
	public static String createDownloadFilePath(String inRootPath, EOSItem inEOSItem) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		
		// Without a shooting time the calendar holds the current moment and the formatter keeps
		// the default time zone rather than UTC.
		if(inEOSItem.getShootingTime() != null) {
			cal.setTimeInMillis(inEOSItem.getShootingTime().getTime());	
			sdf.setTimeZone(cal.getTimeZone());
		}
		
		String fileName = String.format("%s_%s", sdf.format(cal.getTime()), inEOSItem.getItemName().substring(0, inEOSItem.getItemName().lastIndexOf('.')));
		
		String fileRoot = inRootPath + "/" + fileName;
		String retPath = fileRoot + ".JPG";
		boolean bCheckPathFormat = checkFileExist(retPath);
		if(bCheckPathFormat) {
			int loop = 1;
			do {
				retPath = fileRoot + String.format("_%d", loop) + ".JPG";
				bCheckPathFormat = checkFileExist(retPath);
				loop++;
			} while(bCheckPathFormat);
		}

		return retPath;
	}
    
	/**
	 * Returns root/dir, or root/dir_0, root/dir_1 and so on while the candidate is an existing
	 * regular file; an existing directory or a free name is accepted, and no directory is created
	 * here.
	 */
	public static String createFolderPath(String inRootPath, String inDirName) {
		String rootPath = inRootPath + "/" + inDirName;
		String retPath = rootPath;
		
		File file = new File(retPath);
		boolean isValidPath = false;
		int loop = 0;
		do {
			if(file.exists() && file.isFile()) {
				retPath = rootPath + String.format("_%d", loop);
				file = new File(retPath);
				loop++;
			} else {
				isValidPath = true;
			}
		} while(isValidPath == false);

		return retPath;
	}    
    
	public static boolean checkFileExist(String inCheckPath) {
		File file = new File(inCheckPath);
		return file.exists();
	}
	
	/**
	 * Writes GPS tags only when the default preference keySaveGpsInfo is true and the item carries
	 * a GPS map; each tag is optional, all are saved with one saveAttributes call, and an
	 * IOException while opening or saving leaves the file as it was.
	 */
	public void writeExifTag(EOSItem iEosItem, String iFilePath) {
		try {
			ExifInterface  exif = new ExifInterface(iFilePath);
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean saveGpsInfo = sPref.getBoolean("keySaveGpsInfo", false);
			if(saveGpsInfo){
				Map<String, Object> map = iEosItem.getGps();
				if(map != null){
					String val = "";
					{
						Double dblValue = (Double)map.get( "EOS_ITEM_GPS_ALTITUDE" );
						if (dblValue != null) {
							// Altitude becomes a decimal rational from the BigDecimal scale: 12.5
							// has scale 1, so numerator 12.5*10 = 125 and denominator 10, written
							// as 125/10.
							BigDecimal bd = new BigDecimal(String.valueOf(dblValue));
							int numerator = (int)(bd.doubleValue() * (int)Math.pow(10, bd.scale()));
							int denominator = (int)Math.pow(10.0, bd.scale());
							val = String.valueOf(numerator) + "/" + String.valueOf(denominator);
							exif.setAttribute("GPSAltitude", val);
						}
					}
					{
						Integer intValue = (Integer)map.get("EOS_ITEM_GPS_ALTITUDE_REF");
						if (intValue != null) {
							exif.setAttribute("GPSAltitudeRef", intValue.toString());
						}
					}
					{
						Double latitude = (Double)map.get( "EOS_ITEM_GPS_LATITUDE" );
						String latitude_ref = (String)map.get( "EOS_ITEM_GPS_LATITUDE_REF" );
						if (latitude != null) {
							try {
								// Latitude is split into degrees, minutes and seconds by
								// Location.convert; degrees and minutes are written over 1 and
								// seconds over a power of ten, e.g. seconds 12.5 give 125/10. A
								// parse failure skips only this tag.
								String strLatitude = Location.convert(latitude, Location.FORMAT_SECONDS);
								String[] DMS = strLatitude.split(":");
								BigDecimal bd = new BigDecimal(DMS[2]);
								int numerator = (int)(bd.doubleValue() * (int)Math.pow(10, bd.scale()));
								int denominator = (int)Math.pow(10.0, bd.scale());
								val = DMS[0] + "/1,";
								val += DMS[1] + "/1,";
								val += String.valueOf(numerator) + "/" + String.valueOf(denominator);
								exif.setAttribute("GPSLatitude", val);
							} catch(Exception e) {
								
							}
						}
						if (latitude_ref != null) {
							exif.setAttribute("GPSLatitudeRef", latitude_ref);
						}
					}
					{
						// Same degree, minute, second rational encoding as the latitude block
						// above.
						Double longitude = (Double)map.get( "EOS_ITEM_GPS_LONGITUDE" );
						String longitude_ref = (String)map.get( "EOS_ITEM_GPS_LONGITUDE_REF" );
						if (longitude != null) {
							try {
								String strLongitude = Location.convert(longitude, Location.FORMAT_SECONDS);
								String[] DMS = strLongitude.split(":");
								BigDecimal bd = new BigDecimal(DMS[2]);
								int numerator = (int)(bd.doubleValue() * (int)Math.pow(10, bd.scale()));
								int denominator = (int)Math.pow(10.0, bd.scale());
								val = DMS[0] + "/1,";
								val += DMS[1] + "/1,";
								val += String.valueOf(numerator) + "/" + String.valueOf(denominator);
								exif.setAttribute("GPSLongitude", val);
							} catch(Exception e) {
								
							}
						}
						if (longitude_ref != null) {
							exif.setAttribute("GPSLongitudeRef", longitude_ref);
						}
					}
					{
						String datestamp = (String)map.get( "EOS_ITEM_GPS_DATESTAMP" );
						if (datestamp != null) {
							exif.setAttribute("GPSDateStamp", datestamp);
						}
					}
					{
						String timestamp = (String)map.get( "EOS_ITEM_GPS_TIMESTAMP" );
						if (timestamp != null) {
							// Expects an H:M:S string; each part is truncated to an integer, so
							// 12:34:56.78 is written as 12/1,34/1,56/1 and the fractional seconds
							// are dropped.
							String[] hms = timestamp.split(":");
							BigDecimal bdH = new BigDecimal(hms[0]);
							BigDecimal bdM = new BigDecimal(hms[1]);
							BigDecimal bdS = new BigDecimal(hms[2]);
							int numeratorH = bdH.intValue();
							int denominatorH = 1;
							int numeratorM = bdM.intValue();
							int denominatorM = 1;
							int numeratorS = bdS.intValue();
							int denominatorS = 1;
							val = String.valueOf(numeratorH) + "/" + String.valueOf(denominatorH) + ",";
							val += String.valueOf(numeratorM) + "/" + String.valueOf(denominatorM) + ",";
							val += String.valueOf(numeratorS) + "/" + String.valueOf(denominatorS);
							exif.setAttribute("GPSTimeStamp", val);
						}
					}
					exif.saveAttributes();
				}
			}
	    } catch (IOException e2) {
	        
	    }		
	}
	
	/**
	 * Maps an ALERT_TYPE_ constant to a message and shows a single-button dialog; unknown types
	 * show nothing. EXTERNALSTORAGE_NA and FILE_WRITE_ERROR share the same message.
	 */
	public static void displayAlertDialog(Context inContext, int inWhat) {
		int iMessageID = -1;
		switch(inWhat) {
			case ALERT_TYPE_PROTECT:
				iMessageID = R.string.msg_file_protected;
				break;
			case ALERT_TYPE_OPERATION_NA_IMAGE:
				iMessageID = R.string.msg_file_format_error;
				break;
			case ALERT_TYPE_STORAGE_LOCKED:
				iMessageID = R.string.msg_card_write_protected;
				break;
			case ALERT_TYPE_OPERATION_NA_VIEWABLEIMAGES:
				iMessageID = R.string.msg_stat_security;
				break;
			case ALERT_TYPE_MOVIE:
				iMessageID = R.string.msg_download_format_error;
				break;
			case ALERT_TYPE_INVALID_VALUE:
				iMessageID = R.string.msg_err_invalid_value;
				break;
			case ALERT_TYPE_EXTERNALSTORAGE_NA:
				iMessageID = R.string.msg_cannot_writefile;
				break;
			case ALERT_TYPE_INSUFFICIENT_MEMORY:
				iMessageID = R.string.msg_insufficient_memory;
				break;
			case ALERT_TYPE_OPNA_CAMERA_IN_ACCESSFILE:
				iMessageID = R.string.msg_camera_accessing_file;
				break;
			case ALERT_TYPE_FILE_WRITE_ERROR:
				iMessageID = R.string.msg_cannot_writefile;
				break;
		}
		
		if (iMessageID == -1) return;

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(inContext);
		alertDialog.setMessage(iMessageID);
		alertDialog.setPositiveButton(R.string.alert_dialog_ok, 	
						new DialogInterface.OnClickListener() {
							// The empty handler just lets the positive button dismiss the dialog.
							public void onClick(DialogInterface dialog, int whichButton) {
								return;
							}
						}
		);		
		alertDialog.create();
		alertDialog.show();		
	}
	
	/**
	 * True only for the MEDIA_MOUNTED state, so read-only or unmounted storage counts as not
	 * writable.
	 */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (state != null
				 && state.compareToIgnoreCase(Environment.MEDIA_MOUNTED) == 0) {
		    return true;
		}
		return false;
	}
	
	public long getExternalStorageAvailableSize() {
		String strPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs statfs = new StatFs(strPath);
		// Both factors are widened to long before multiplying: 4096-byte blocks times 1,000,000
		// free blocks is 4,096,000,000, past the int range.
		return (long)statfs.getBlockSize() * (long)statfs.getAvailableBlocks();
	}
	
	/**
	 * Unwritable storage fails before any size query; otherwise free bytes must be at least
	 * 5,242,880.
	 */
	public boolean isExternalStorageAvailableSizeOverRequiredSize() {
		if (isExternalStorageWritable() == false)
			return false;
		
		long lMemSize = getExternalStorageAvailableSize();
		
		return (REQUIRED_MEMORY_MINSIZE <= lMemSize);
	}
	
	/**
	 * Walks the item and its chained group items; CR2 is inserted at the front so RAW is always
	 * listed first, every other type is appended in chain order, and unknown extensions become
	 * FILE_TYPE_UNSUPPORTED.
	 */
	private void getFileType(EOSItem inEosItem, ArrayList<FileType> outFileTypeArray) {
		EOSItem iterator = inEosItem;
		
		while(iterator != null) {
			String inFileName	= iterator.getItemName();
			inFileName	= inFileName.substring(inFileName.lastIndexOf('.') + 1, inFileName.length());
			if(inFileName.equalsIgnoreCase("CR2")) {
				outFileTypeArray.add(0, FileType.FILE_TYPE_RAW);
			} else if( inFileName.equalsIgnoreCase("CRW") ) {
				outFileTypeArray.add( FileType.FILE_TYPE_CRW );
			}
			else {
				outFileTypeArray.add((inFileName.equalsIgnoreCase("JPG")) ? FileType.FILE_TYPE_JPG :
								 (inFileName.equalsIgnoreCase("MOV")) ? FileType.FILE_TYPE_MOV : FileType.FILE_TYPE_UNSUPPORTED);
			}
			iterator = iterator.getGroupItem();
		}
	}
	
	/**
	 * Appends one description per type with mFileTypeAppendMK between entries. Example: a JPG
	 * grouped with a CR2 gives [RAW, JPG], written as mFileTypeDescRAW + mFileTypeAppendMK +
	 * mFileTypeDescJPG; an unsupported type still adds a separator but empty text.
	 */
	public void getFileTypeDescription(EOSItem inEosItem, StringBuffer outFileTypeDesc) {
		ArrayList<FileType> fileTypeArray = new ArrayList<FileType>();
		getFileType(inEosItem, fileTypeArray);
		
		for(int i = 0; i < fileTypeArray.size(); i++) {
			if(1 <= i) {
				outFileTypeDesc.append(mFileTypeAppendMK);
			}
			
			switch(fileTypeArray.get(i)) {
				case FILE_TYPE_JPG:
					outFileTypeDesc.append(mFileTypeDescJPG);
					break;
				case FILE_TYPE_RAW:
					outFileTypeDesc.append(mFileTypeDescRAW);
					break;
				case FILE_TYPE_MOV:
					outFileTypeDesc.append(mFileTypeDescMOV);
					break;
				case FILE_TYPE_CRW:
					outFileTypeDesc.append( "CRW" );
					break;
				default:
					outFileTypeDesc.append("");
			}
		}
	}

    /**
     * Reads only the image bounds first, fits them into 1920 x 1280 keeping the aspect ratio, then
     * lets MyUtilLib.resizeJpeg write the file; returns 0 without writing when there is no image
     * path or the bounds cannot be read.
     */
    int saveDecodeResizeImage(EOSItem iEosItem, String inSaveToPath, boolean executeRotation){
		int err = 0;
		
		if(iEosItem.getImagePath() != null) {
	        BitmapFactory.Options   options   =   new     BitmapFactory.Options  ();     
	        options.inJustDecodeBounds  =   true ;     
	        BitmapFactory.decodeFile  (iEosItem.getImagePath(), options) ;     
			
			if(options.outWidth > 0 && options.outHeight > 0) {
				int owi = options.outWidth;
				int ohi = options.outHeight;
				int dwi = Math.min(1920, options.outWidth);
				int dhi = Math.min(1280, options.outHeight);
				// Cross-multiplying compares aspect ratios without division. Example 4000 x 3000:
				// 4000*1280 = 5,120,000 is not above 3000*1920 = 5,760,000, so width becomes
				// 4000*1280/3000 = 1706 and the target is 1706 x 1280. For 6000 x 2000 the height
				// becomes 640 instead.
				if (owi*dhi > ohi*dwi) {
					dhi = ohi*dwi/owi;
				} else {
					dwi = owi*dhi/ohi;
				}
				
				int rotate = 0;
				// With rotation on, the orientation maps 6 to 90, 3 to 180 and 8 to 270 degrees;
				// any other value stays 0.
				if( executeRotation == false ){
					rotate = 0;
				}
				else {
					switch (iEosItem.getOrientation()) {
					case 6:
						rotate = 90;
						break;
					case 3:
						rotate = 180;
						break;
					case 8:
						rotate = 270;
						break;
					}
				} 
				String input_path = iEosItem.getImagePath();
				err = MyUtilLib.resizeJpeg(input_path, inSaveToPath, dwi, dhi, rotate);
			}
		}

		return err;
	}
	
	/**
	 * Draws sh one-pixel rings outward from rc, each fainter than the last: sh = 4 gives alphas
	 * 64, 48, 32, 16.
	 */
	void drawDropShadow(Canvas cv, RectF rc, int sh) {
		Paint pnt = new Paint();
		pnt.setStyle(Paint.Style.STROKE);
		pnt.setStrokeWidth(1);
		for (int i = 0; i < sh; i++) {
			RectF r = new RectF(rc);
			r.inset(-(i+1), -(i+1));
			r.right -= 1;
			r.bottom -= 1;
			int col = android.graphics.Color.argb((sh-i)*64/sh, 0, 0, 0);
			pnt.setColor(col);
			
			if (i < 2) {	// full rectangle for the inner rings
				cv.drawRect(r, pnt);
			} else {		// shortened edges for the outer rings
				// The division binds first, so n is rc.width()/i then doubled: for i = 2 the edge
				// spans the full width, for i = 3 two thirds, so outer rings get shorter and fade
				// toward the corners.
				float n = rc.width() / i*2;
				float dev =  (r.width() - n)/2;
				cv.drawLine(r.left + dev, r.top, r.right - dev, r.top, pnt);
				cv.drawLine(r.left + dev, r.bottom, r.right - dev, r.bottom, pnt);
				n = rc.height() / i*2;
				dev =  (r.height() - n)/2;
				cv.drawLine(r.left, r.top + dev, r.left, r.bottom - dev, pnt);
				cv.drawLine(r.right, r.top + dev, r.right, r.bottom - dev, pnt);
			}
		}
	}
	
	/**
	 * True only when the SDK is initialized and a camera object exists and reports itself
	 * connected.
	 */
	public Boolean isCameraConnected() {
		Boolean	fReturn = false;
		EOSCore	eosCore = EOSCore.getInstance();

		if(eosCore.isInitialized()) {
			EOSCamera currentCamera = eosCore.getConnectedCamera();
			if ((currentCamera != null)) {
				if(currentCamera.isConnected())
					fReturn = true;
			}
		}
		return fReturn;
	}
	
	/**
	 * Looks only at the first storage that is in the camera; read-only access on it means
	 * protected, and no camera or no such storage returns false.
	 */
	boolean isStorageWriteProtected() {
		boolean isStorageWriteProtected = false;
		
		EOSCamera currentCamera = EOSCore.getInstance().getConnectedCamera();
		if(currentCamera != null){
			List<EOSStorageInfo> storageList = currentCamera.getStorageInfoList();
			for(EOSStorageInfo entryStorage: storageList){
				if(entryStorage.isStorageInCamera()){
					if (entryStorage.getAccess() == EOSStorageInfo.EOSAccessType.EOS_ACCESS_READ){
						isStorageWriteProtected = true;
					}
					break;
				}
			}					
		}
		
		return isStorageWriteProtected;
	}

	/**
	 * Codes in this list count as cancellations; any other code returns false.
	 */
	boolean isEOSErrorCancelError(int inErrorID) {
		boolean isCancelError = false;
		
		switch(inErrorID) {
			case 5:
			case 268435974:
			case 268435975:
			case 36097:
			case 36098:
			case 41222:
			case 268435977:
			case 268435983:
				isCancelError = true;
				break;
		}
		
		return isCancelError;
	}
	
	
	/**
	 * 41222 and 268435983 appear here and in the cancel list, so those codes count as both a
	 * cancellation and a retryable download error.
	 */
	boolean needRetryDownloadError(int inErrorID) {
		boolean isRetryDownloadError = false;
		
		switch(inErrorID) {
			case 129:
			case 41222:
			case 268435983:
				isRetryDownloadError = true;
				break;
		}
		
		return isRetryDownloadError;
	}
	
	int getEosItemSupportStatus(EOSItem eosItem) {
	   	// Starts a thumbnail download only when none exists, the support value is not NG, and a
	   	// camera is connected. The current support value is returned without waiting.
	   	if( eosItem.getThumbnailPath() == null && eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG && isCameraConnected() ){
    		EOSCore.getInstance().getConnectedCamera().downloadThumbnail(eosItem , true , null );
		}

   	 	return eosItem.getItemSupport();
	}
	
	boolean isCameraInManualCleaning() {
 		 // True only when getDispInfoState() returns exactly 24; the connected camera is used
 		 // without a null check here.
 		 return EOSCore.getInstance().getConnectedCamera().getDispInfoState() ==  24;
	}
	
	boolean checkCameraSettingContainRawQuality(int quality) {
		 boolean fContain = false;
		
		// Returns false only for the 17 codes listed and true for every other value, including
		// values not listed here.
		if( quality != 1113871
				&& quality != 84999951
				&& quality != 101777167
				&& quality != 34668303
				&& quality != 1310479
				&& quality != 1244943
				&& quality != 18087695
				&& quality != 18022159
				&& quality != 34864911
				&& quality != 34799375
				&& quality != 236191503
				&& quality != 236125967
				&& quality != 252968719
				&& quality != 269745935
				&& quality != 6618895
				&& quality != 23396111
				&& quality != 40173327 )
		{
			fContain = true;
		}
		
		return fContain;
	}


	/**
	 * Uses equals rather than identity and returns the index of the first match, or -1 when the
	 * item is absent.
	 */
	int indexOfEOSItem(List<EOSItem> iEosItemList, EOSItem iEosItem) {
		int nLoop = 0, nIndex = -1;
		    
		for(EOSItem entryItem : iEosItemList) {
			if(entryItem.equals(iEosItem)) {
				nIndex = nLoop;
				break;
			}
			
			nLoop++;
		}
		
		return nIndex;
		
	}
	
	/**
	 * Formats the shooting time in UTC with the caller's pattern; returns "" when the item has no
	 * shooting time.
	 */
	public String getShootingDateTime(EOSItem inEosItem, String inFormat) {
		String shootDateTime = "";
		
		if(inEosItem.getShootingTime() != null) {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(inEosItem.getShootingTime().getTime());
			SimpleDateFormat dateFormat = new SimpleDateFormat(inFormat);
			dateFormat.setTimeZone(calendar.getTimeZone());
			
			shootDateTime = dateFormat.format(calendar.getTime());
		}
		
		return shootDateTime;
	}
	
	/**
	 * Write protection and an NG support value each block deletion;
	 * getAlertTypeForCannotDeleteEOSItem checks the same two conditions in the same order.
	 */
	public boolean canDeleteEOSItem(EOSItem inEosItem) {
		boolean canDelete = true;
		
		if(inEosItem.getIsWriteProtect() || inEosItem.getItemSupport() == EOSItem.EOS_ITEM_SUPPORT_NG) 	canDelete = false;
		
		return canDelete;
	}
	
	/**
	 * Returns -1 when the item can be deleted; write protection takes precedence when both
	 * conditions hold.
	 */
	public int getAlertTypeForCannotDeleteEOSItem(EOSItem inEosItem) {
		int alertType = -1;
		
		if(inEosItem.getIsWriteProtect())
			alertType = TheApp.ALERT_TYPE_PROTECT;
		else if(inEosItem.getItemSupport() == EOSItem.EOS_ITEM_SUPPORT_NG)
			alertType = TheApp.ALERT_TYPE_OPERATION_NA_IMAGE;
		
		return alertType;
	}
	
}
