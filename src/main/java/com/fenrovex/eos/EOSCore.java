/*
 * Keeps a single process-wide core that starts and stops the native camera library, tracks at most
 * one connected camera, persists an initiator GUID and a newest-first history of up to 20
 * connected cameras in SharedPreferences, and drives network camera discovery from Wi-Fi state.
 * initialize must succeed before connectCamera, disconnectCamera or searchCamera; it restores
 * stored state, registers native callbacks, starts a 500 ms idle poll on the main looper and
 * registers a Wi-Fi receiver. Discovery runs only while Wi-Fi is connected and searching is
 * requested, and each native detection callback rebuilds the detected list and broadcasts it.
 * Connect and disconnect work is handed to EOSCommandProcessor, whose completion updates the
 * connected camera and history. Public calls report failure as a returned EOSError instead of
 * throwing.
 */
package com.fenrovex.eos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only sInstance exists; callers reach it through getInstance, and its state lives from initialize
 * until terminate.
 */
public class EOSCore
{
  /**
   * Option codes are consecutive offsets from one base value and are matched by the switch in
   * setOption; EOS_DIRECT_CONNECT_CAMERA has no case there, so passing it returns PARAMERROR.
   */
  public static final int EOS_OPTION_LOG = (0x10000000);
  public static final int EOS_OPTION_DELETE_LOG = (EOS_OPTION_LOG + 1);
  public static final int EOS_OPTION_COPY_LOG = (EOS_OPTION_LOG + 2);
  public static final int EOS_OPTION_CONNECT_ALL_CAMERA = (EOS_OPTION_LOG + 3);
  public static final int EOS_WIRELESS_ADAPTER_CONNECT = (EOS_OPTION_LOG + 4);
  public static final int EOS_DIRECT_CONNECT_CAMERA = (EOS_OPTION_LOG + 5);
  public static final int EOS_OPTION_PRIVATE_EVENT = (EOS_OPTION_LOG + 0x8929);
  
  /**
   * Keys of each map in the detected-camera list, filled by getUPnPConnectionInfoFromCamera; the
   * PAREING entry holds a Boolean and the others hold the device info strings.
   */
  public static final String EOS_DETECT_CAMERA_NAME ="EOS_DETECT_CAMERA_NAME";
  public static final String EOS_DETECT_CAMERA_MAC_ADDRESS ="EOS_DETECT_CAMERA_MAC_ADDRESS";
  public static final String EOS_DETECT_CAMERA_IP_ADDRESS ="EOS_DETECT_CAMERA_IP_ADDRESS";
  public static final String EOS_DETECT_CAMERA_NICK_NAME ="EOS_DETECT_CAMERA_NICK_NAME";
  public static final String EOS_DETECT_CAMERA_PAREING ="EOS_DETECT_CAMERA_PAREING";
  
  /**
   * Keys of each history map; history entries are compared by these three values when a camera is
   * moved to the front.
   */
  public static final String EOS_CONNECTED_CAMERA_NAME ="EOS_CONNECTED_CAMERA_NAME";
  public static final String EOS_CONNECTED_CAMERA_MAC_ADDRESS ="EOS_CONNECTED_CAMERA_MAC_ADDRESS";
  public static final String EOS_CONNECTED_CAMERA_NICKNAME ="EOS_CONNECTED_CAMERA_NICKNAME";
  
  /**
   * disconnectCamera rejects any option outside the range 0 to 1 with PARAMERROR.
   */
  public static final int EOS_DISCONNECT_OPTION_NORMAL = 0;
  public static final int EOS_DISCONNECT_OPTION_CAMERA_WIRELESS_OFF = 1;
  
  /**
   * Keys read from the HashMap passed as the value for EOS_OPTION_LOG; FORMAT, DIRECTION and INIT
   * are optional Integers.
   */
  public static final String LOG_OUTPUT_ON_OFF ="LOG_OUTPUT_ON_OFF";
  public static final String LOG_OUTPUT_FORMAT="LOG_OUTPUT_FORMAT";
  public static final String LOG_OUTPUT_DIRECTION="LOG_OUTPUT_DIRECTION";
  public static final String LOG_OUTPUT_INIT="LOG_OUTPUT_INIT";
  
  /**
   * Preference file holding the "initiatorGUID" string and the "cameraHistory1" to
   * "cameraHistory20" entries.
   */
  private static final String PREF_FILE_NAME = "AESDKSettings"; 
  private static final String SDK_VERSION = "2.13.0.12";
  
  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static final EOSCore sInstance = new EOSCore();
  protected  EOSCore(){}
  public static String getSdkVersion(){
    return SDK_VERSION;
  }
  public static EOSCore getInstance(){
    return sInstance;
  }
  Context getAppContext(){
     return mAppContext;
  }
  public String getMobileDevName()
  {
    return mMobileDevName;
  }
  
  public void setMobileDevName(String inMobileDevName)
  {
    mMobileDevName =inMobileDevName;
  }
  
  /**
   * Rebuilds the shared detected list in place from the native UPnP camera list, one map per
   * child, and returns that same list object each time, so a list returned earlier also sees later
   * rebuilds. Before initialize, or after terminate cleared a non-empty list, the field is null
   * and the catch below returns null.
   */
  public List<Map<String,Object>> getDetectCameraList()
  {
    try{
    //Clear camera list before search
    SDK.ObjectContainer refContainer = new SDK.ObjectContainer();
    // Clearing first means a failed native list query returns an empty list rather than stale
    // entries.
    mDetectCameraList.clear();
    
    if (SDK.EdsGetUPnPCameraList(refContainer) == 0)
    {
      int upnpCameraListRef = refContainer.getObjectRef();
      if (SDK.EdsGetChildCount(upnpCameraListRef, refContainer) == 0)
      {
        int count = refContainer.getInteger();
        for(int i=0;i<count;i++){
          if (SDK.EdsGetChildAtIndex(upnpCameraListRef, i, refContainer) == 0)
          {
            int upnpCameraRef = refContainer.getObjectRef();
            Map<String,Object> upnpInfo = getUPnPConnectionInfoFromCamera(upnpCameraRef);
            mDetectCameraList.add(upnpInfo);
            // Each child reference is released once its info is copied into the map, and the list
            // reference after the loop.
            SDK.EdsRelease(upnpCameraRef);
          }
        }
        SDK.EdsRelease(upnpCameraListRef);
      }
    }
    }catch(Exception e){
      // On any exception the caller gets null; the field keeps its list for the next call.
      return null;
    }
    return mDetectCameraList;
  }
  /**
   * get the connected Camera from camera list.
   * @return EOSCamera(camera reference to be used) null(camera disconnected or no camera list yet.)
   */
  public EOSCamera getConnectedCamera()
  {
      return mConnectedCamera;
  }
  /**
   * get the current initialization status of SDK.
   *
   * @return an boolean value. true mean already initialized, and false means not yet.
   */
  public boolean isInitialized()
  {
    return mInitialized;  
  }
  
  public boolean isSearchCamera()
  {
    return mIsSearchCamera.get();  
  }  
  /**
   * Initialize SDK
   *
   * @param inContext  current context of application
   */
  public EOSError initialize(Context inContext)
  {
      EOSError err = EOSError.NOERR;
      try{
          EOSException.throwIf_(mInitialized,
              EOSError.SEQUENCEERROR);
          EOSException.throwIfNull_(inContext, EOSError.PARAMERROR);
          // The application context is kept because the singleton holds it until terminate, beyond
          // any single activity.
          mAppContext = inContext.getApplicationContext();
          mDetectCameraList = new ArrayList<Map<String, Object>>();
          try {
            EOSCamera.deleteAllCacheFiles();
          } catch (Exception e) {
          }
          // Reuses the stored GUID or creates and stores a new one; getDetectCameraList, discovery
          // and connect commands all depend on it.
          mInitiatorGUID = getInitiatorGUID();
          EOSException.throwIfNull_(mInitiatorGUID, EOSError.UNKNOWNERROR);
          
          mCameraHistoryList.clear();
          mCameraHistoryList.addAll(loadCameraHistoryList());
          
          mHandler = new EOSHandler(this);
          int errCode = SDK.EdsInitializeSDK();
          EOSException.throwIfSDKError_(errCode);
          
          EOSException.throwIfSDKError_(SDK.EdsSetPtpCameraRequestEventHandler(mHandler));
          
          // The native side calls the static handleCameraDetect by class path and method name,
          // passing this object back as inContext.
          EOSException.throwIfSDKError_(SDK.EdsSetUPnPCameraDetectHandler("com/fenrovex/eos/EOSCore", "handleCameraDetect", this));
          //Idle event
          mIdle = new Runnable()
          {
              @Override
              public void run()
              {
                SDK.EdsGetEvent();
                
                if (null != mConnectedCamera)
                {
                  if (0 == mConnectedCamera.getCameraRef())
                  {
                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED, mConnectedCamera);
                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CORE_EVENT, EOSCore.getInstance(), event);
                    mConnectedCamera = null;
                  }
                }
                
                if (null != mHandler)
                {
                  // Removing pending copies before reposting keeps a single poll chain; once
                  // mInitialized is false or mHandler is null the chain ends.
                  mHandler.removeCallbacks(mIdle);
                  //start idle event if initialized
                  if (mInitialized)
                  {
                    mHandler.postDelayed(mIdle, 500);
                  }
                }
              }
          };
          // First poll runs 10 ms after initialize; each later one is scheduled by the runnable
          // itself.
          mHandler.postDelayed(mIdle, 10);
          
          EOSCommandProcessor.getInstance().execute();
        
          EOSLiveViewManager.getInstance().execute();
          
          // The receiver calls back into wifiStatusChnaged on every Wi-Fi network or state
          // broadcast.
          mWiFiReceiver.setCallbackListener(this);
          IntentFilter intentFilter = new IntentFilter();
          intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
          intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

          mAppContext.registerReceiver(mWiFiReceiver, intentFilter);
          
          // Set only after every step succeeded; an exception from any earlier step returns its
          // error with mInitialized still false.
          mInitialized = true;
      }catch (EOSException e){
           err = e.getError();
      }catch (Exception e){
          err = EOSError.UNKNOWNERROR;
      }
      
      return err;
  }
  
  /**
   * Terminate SDK
   *
   */
  public EOSError terminate()
  {
      EOSError err = EOSError.NOERR;
      try{
          EOSException.throwIf_(!mInitialized, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000101));
          
          if (null != mConnectedCamera)
          {
            if (true == mConnectedCamera.isConnected())
            {
              mConnectedCamera.disconnect();
              EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED, mConnectedCamera);
              EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CORE_EVENT, EOSCore.getInstance(), event);
            }
            // Cleared whether or not the camera was still connected.
            mConnectedCamera = null;
          }
          mAppContext.unregisterReceiver(mWiFiReceiver);
          mFindCamera.set(false);
          mAppContext =null;
          
          if (null != mDetectCameraList)
          {
            //clear detected camera
            if (0 != mDetectCameraList.size())
            {
              mDetectCameraList.clear();
              // The empty list is broadcast so listeners drop cameras they were showing; the field
              // is nulled only in this branch.
              EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED, mDetectCameraList);
              EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CORE_EVENT, EOSCore.getInstance(), event);
              mDetectCameraList = null;
            }
          }
          if (null != mHandler)
          {
            // Drops PTP request messages already queued for EOSHandler.
            mHandler.removeMessages(EVENT_PTP_REQUEST_GETEVENT);
          }
          mInitiatorGUID = null;
          mIdle = null;
          // With mHandler null, an idle run already scheduled still executes once but does not
          // reschedule itself.
          mHandler = null;
          mAppContext = null;
          
          // Native callbacks are detached before the library itself is terminated.
          int errCode = SDK.EdsSetPtpCameraRequestEventHandler(null);
          EOSException.throwIfSDKError_(errCode);
          
          EOSException.throwIfSDKError_(SDK.EdsTerminateSDK());
          try {
            EOSCamera.deleteAllCacheFiles();
          } catch (Exception e) {
          }
          EOSCommandProcessor.getInstance().terminate();
          EOSLiveViewManager.getInstance().terminate();
          
          mInitialized = false;

      }catch (EOSException e){
          err = e.getError();
      }catch (Exception e){
          err = EOSError.UNKNOWNERROR;
      }
      return err;
  }
  
  /**
   * Connect to the camera specified by camera detection information.
   *
   * @param inCameraIdentifier identifier of the camera to connect.
   * @param inExecSync specified true for synchronized process. 
   * @param inOperation callback to notify asynchronous operation completed. 
   * @return EOSError result of operation.
   */
  public EOSError connectCamera(String inCameraIdentifier,boolean inExecSync, EOSCamera.EOSCompleteOperation inOperation) 
    { 
      EOSError err = EOSError.NOERR;
      try{
          EOSException.throwIf_(!mInitialized, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000101));
          EOSException.throwIfNull_(inCameraIdentifier, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000103));
          // Refuses while a camera is still connected; a stale, disconnected mConnectedCamera does
          // not block.
          EOSException.throwIf_((null != mConnectedCamera) && mConnectedCamera.isConnected(), EOSError.SEQUENCEERROR);
          
          synchronized(this)
          {
            EOSException.throwIf_(CONNECT_REQUEST_STATE_ON == mConnectRequestState, EOSError.SEQUENCEERROR);
            mConnectRequestState = CONNECT_REQUEST_STATE_ON;
          }
          
          EOSConnectCameraCommand cmd = new EOSConnectCameraCommand(inCameraIdentifier,mMobileDevName,mInitiatorGUID);
          //EDSDK setOption API
          cmd.setWirelessConnects(getWirelessConnect());
          cmd.setIgnoreSupportCamera(getIgnoreSupportCamera());
          cmd.setLevel(2);
          
          cmd.setCompletion(new EOSCommandCompletion(){
              @Override
              public void commandCompletion(EOSCommand inCommand){
                  // On success the camera becomes current, its map moves to the front of the
                  // history, the history is saved and a connected event fires; on failure
                  // mConnectedCamera is cleared.
                  if (0 == inCommand.getError().getErrorID()){
                      mConnectedCamera = ((EOSConnectCameraCommand)inCommand).getEosCamera();
                      Map<String,String> map = new HashMap<String,String>();
                      map.put(EOS_CONNECTED_CAMERA_NAME, mConnectedCamera.getCameraName());
                      map.put(EOS_CONNECTED_CAMERA_MAC_ADDRESS, mConnectedCamera.getMacAddress());
                      map.put(EOS_CONNECTED_CAMERA_NICKNAME, mConnectedCamera.getCameraNickName());
                      // HashMap equality compares all three entries, so a camera whose nickname
                      // changed is added as a new entry instead of moved.
                      if(mCameraHistoryList.contains(map))
                      {
                        mCameraHistoryList.remove(map);
                      }
                      mCameraHistoryList.add(0,map);
                      
                      //max history is 20 only keep latest 20 
                      if(20 < mCameraHistoryList.size())
                      {
                        // Example: 20 entries and a new camera gives 21 after insertion at index
                        // 0, and removing index 20 drops the oldest; a camera already present is
                        // removed and reinserted, so the size does not grow.
                        mCameraHistoryList.remove(20);
                      }
                      
                      saveCameraHistoryList(mCameraHistoryList);
                      
                      EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_CONNECTED, mConnectedCamera);
                      EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CORE_EVENT, EOSCore.getInstance(), event);
                  }
                  else{
                      mConnectedCamera=null;
                  }
                  
                  synchronized(EOSCore.this)
                  {
                    mConnectRequestState = CONNECT_REQUEST_STATE_OFF;
                  }
                  
                  // The caller's callback runs after the request state is reset, so it may start
                  // another connect.
                  if (null != inOperation)
                      inOperation.handleComplete(inCommand.getError());
              }
          });
          
          if (inExecSync){
              err = EOSCommandProcessor.getInstance().sendCommand(cmd);
          }
          else{
              EOSCommandProcessor.getInstance().postCommand(cmd);
          }
      }catch (EOSException e){
          err = e.getError();
      }catch (Exception e){
          err = EOSError.UNKNOWNERROR;
      }
      return err;
  }
  
  /**
   * Close current session with the camera.
   *
   * @param inCamera camera object to be disconnected.
   */
  public EOSError disconnectCamera(EOSCamera inCamera, int inOption)
  {
      EOSError err = EOSError.NOERR;
      try{
          EOSException.throwIf_(!mInitialized, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000101));
          EOSException.throwIfNull_(inCamera, EOSError.PARAMERROR);
          EOSException.throwIf_((EOS_DISCONNECT_OPTION_NORMAL > inOption) || (EOS_DISCONNECT_OPTION_CAMERA_WIRELESS_OFF < inOption), EOSError.PARAMERROR);
          if (((EOS_DISCONNECT_OPTION_CAMERA_WIRELESS_OFF == inOption)) && (true == inCamera.isConnected()))
          {
            err = inCamera.setPropertyData(EOSProperty.newInstanceProperty(0x01000023,EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32,0), true,null);
          }
          
          // Also skipped when the camera is no longer connected, in which case err from the
          // property write, or NOERR, is returned.
          if (((0 == err.getErrorID()) || ((0 != err.getErrorID()) && (0x80 == err.getErrorID()))) && (true == inCamera.isConnected()))
          {
            EOSDisConnectCameraCommand cmd = new EOSDisConnectCameraCommand(inCamera);
            cmd.setLevel(1);
            
            err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            
            // For the normal option the disconnected event is left to the idle poll, which fires
            // it once the camera reference reads 0.
            if ((EOS_DISCONNECT_OPTION_CAMERA_WIRELESS_OFF == inOption) && (0 == err.getErrorID()))
            {
              if ((null != mConnectedCamera) && (0 == mConnectedCamera.getCameraRef()))
              {
                EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED, mConnectedCamera);
                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CORE_EVENT, EOSCore.getInstance(), event);
                mConnectedCamera = null;
              }
            }
          }
      }catch (EOSException e){
          err = e.getError();
      }catch (Exception e){
          err = EOSError.UNKNOWNERROR;
      }
      return err;
  }
  
  /**
   * The search for the camera available for connection will be performed.
   *
   * @return EOSError result of operation.
   */
  public EOSError searchCamera(boolean inOnoff)
  {
      EOSError err = EOSError.NOERR;
      try{
          EOSException.throwIf_(!mInitialized, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000101));
          //guid must be provided for before.
          EOSException.throwIf_(null==mInitiatorGUID, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000101));
          
          mIsSearchCamera.set(inOnoff);
          wifiStatusChnaged();
      }catch (EOSException e){
          err = e.getError();
      }catch (Exception e){
          err = EOSError.UNKNOWNERROR;
      } 
      return err;
  }
  
  /**
   * Ignores inIsAdded and rebuilds the whole detected list for every callback; the event payload
   * is null if that rebuild fails. The camera reference handed in by the native side is released
   * here.
   */
  protected static void handleCameraDetect(int inCamera,boolean inIsAdded,Object inContext) {
    EOSCore core = (EOSCore)inContext;
    //send result
    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED, core.getDetectCameraList());
    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CORE_EVENT, inContext, event);
    //release camera reference.
    SDK.EdsRelease(inCamera);
  }
  
  /**
   * Set by the connect completion and cleared by the idle poll, terminate, disconnectCamera or a
   * failed connect.
   */
  private EOSCamera mConnectedCamera;
  private boolean mInitialized = false;
  /**
   * mIsSearchCamera records what the caller asked for; mFindCamera records whether the native
   * detector is actually running.
   */
  private AtomicBoolean mIsSearchCamera = new AtomicBoolean(false);
  private AtomicBoolean mFindCamera = new AtomicBoolean(false);
  /**
   * Newest first, at most 20 maps, mirrored in preferences after each successful connect.
   */
  private List<Map<String,String>> mCameraHistoryList =new ArrayList<Map<String,String>>();
  
  private Context mAppContext;
  private Handler mHandler;
  private Runnable mIdle;
  
  private List<Map<String,Object>> mDetectCameraList;
  private String mInitiatorGUID;
  
  private WifiStateChangedReceiver mWiFiReceiver = new WifiStateChangedReceiver();
  
  private static final int CONNECT_REQUEST_STATE_OFF = 0;
  private static final int CONNECT_REQUEST_STATE_ON = 1;
  private int mConnectRequestState = CONNECT_REQUEST_STATE_OFF;
  
  /**
   * Defaults to the device model and is sent with every connect command.
   */
  private String mMobileDevName=Build.MODEL;
  
  /**
   * Written only by setOption after the native call accepts the value, and read when building
   * connect commands.
   */
  private static int sWirelessConnect =0;
  private static int sIgnoreSupportCamera = 0;
  
  private static final int EVENT_PTP_REQUEST_GETEVENT = 0xC101;
  
  /**
   * Receives native PTP requests on the main looper; arg1 carries a nonzero camera reference and a
   * nonzero arg2 requests shutdown instead of an event fetch. The core is held through a
   * WeakReference.
   */
  static class EOSHandler extends Handler 
  {
      EOSHandler(EOSCore inInstance) 
      {
          super(Looper.getMainLooper());
          mEosCore = new WeakReference<EOSCore>(inInstance);
      }
      public void handleMessage(Message msg) 
      {
          if ((msg.what == EVENT_PTP_REQUEST_GETEVENT) && (msg.arg1 != 0)) 
          {
            EOSCore core = mEosCore.get();
            int inCamera = msg.arg1;
            int inIsShutDown = msg.arg2;
            
            if (inIsShutDown != 0) 
            {
              core.requestShutDown(inCamera);
            } 
            else
            {
              core.requestEvent(inCamera);
            }
          }
          
      }
      WeakReference<EOSCore> mEosCore;
  }
  
  /**
   * Disconnects only when the request names the currently connected camera.
   */
  private void requestShutDown(int inCamera) 
  {
    if ((mConnectedCamera != null) && (mConnectedCamera.getCameraRef() == inCamera)) 
    {
      mConnectedCamera.disconnect();
    }
  }
  
  private void requestEvent(final int inCamera) {
      // Only a request for the connected camera is fetched; any other is dropped.
      boolean isRequestEvent = false;
      if ((mConnectedCamera != null) && (mConnectedCamera.getCameraRef() == inCamera)) 
      {
        // A result of -1 schedules another attempt 100 ms later; any other result ends the
        // retries.
        if (SDK.EdsGetPtpCameraEvent(inCamera, 0) == -1) 
        {
          isRequestEvent = true;
        } 
        else 
        {
          isRequestEvent = false;
        }
      }
      if (isRequestEvent) 
      {
        // A Handler created without a looper binds to the calling thread's looper, here the main
        // looper because requestEvent runs from EOSHandler.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            requestEvent(inCamera);
          }
        }, 100);
      }
  }
  
  /**
   * Applies one global option by code and returns its result; an unknown code returns PARAMERROR.
   * The log options that touch files use the application context, so before initialize they end as
   * UNKNOWNERROR.
   */
  public static EOSError setOption(int inType, Object inValue)
  {
      EOSError err = EOSError.NOERR;
      try{
          switch (inType){
          case EOS_OPTION_LOG:{
              EOSException.throwIf_(null == inValue, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000001));
              // A map without LOG_OUTPUT_ON_OFF unboxes null and ends as UNKNOWNERROR; any value
              // other than 1 configures nothing and returns NOERR.
              Integer onOff =((Integer)((HashMap<String, Object>) inValue).get(LOG_OUTPUT_ON_OFF));
              if (onOff == 1) 
              {
                SDK.LogOutput logOutput = new SDK.LogOutput();
                if (null != ((HashMap<String, Object>) inValue).get(LOG_OUTPUT_FORMAT)) 
                {
                  logOutput.mFormat = (Integer) ((HashMap<String, Object>) inValue).get(LOG_OUTPUT_FORMAT);
                }
                
                if (null != ((HashMap<String, Object>) inValue).get(LOG_OUTPUT_DIRECTION)) 
                {
                  logOutput.mDirection = (Integer) ((HashMap<String, Object>) inValue).get(LOG_OUTPUT_DIRECTION);
                }
                
                if (null != ((HashMap<String, Object>) inValue).get(LOG_OUTPUT_INIT)) 
                {
                  logOutput.mInit = (Integer) ((HashMap<String, Object>) inValue).get(LOG_OUTPUT_INIT);
                }
                
                // direction 1: output to log file
                if (logOutput.mDirection == 1) 
                {
                  // The same cache-directory path is used by the delete and copy options.
                  logOutput.mLogFilePath = getInstance().getAppContext().getCacheDir().getPath() + "/aesdklog.txt";
                  File file = new File(logOutput.mLogFilePath);
                  if (!file.exists()) 
                  {
                    file.getParentFile().mkdirs();
                  }
                }
                
                int errCode = SDK.SetLogDestination(logOutput);
                EOSException.throwIfSDKError_(errCode);
                
              }
              
              return err;
              
          }
          case EOS_OPTION_DELETE_LOG: {
            
            File file = new File(getInstance().getAppContext().getCacheDir().getPath() + "/aesdklog.txt");
            // With no log file present the call returns an SDK-type error 34 without calling the
            // native delete.
            EOSException.throwIf_(!file.exists(), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 34));
            
            int errCode = SDK.DeleteLogFile(file.getPath());
            EOSException.throwIfSDKError_(errCode);
            
            return err;
          }
          case EOS_OPTION_COPY_LOG: {
            
            EOSException.throwIf_(null == inValue, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 0x10000001));
            File srcFile = new File(getInstance().getAppContext().getCacheDir().getPath() + "/aesdklog.txt");
            EOSException.throwIf_(!srcFile.exists(), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 34));
            
            // inValue must be a path String; missing parent directories are created, the whole
            // file is copied through channels, and both channels are closed in finally whether or
            // not the copy failed.
            File targetFile = new File((String) inValue);
            if (!targetFile.exists()) {
              targetFile.getParentFile().mkdirs();
            }
            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
              inChannel = new FileInputStream(srcFile).getChannel();
              outChannel = new FileOutputStream(targetFile).getChannel();
              inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (FileNotFoundException e) {
              // A missing or unopenable file maps to internal error 34 and any other I/O failure
              // to 32.
              err = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_INTERNAL, 34);
            } catch (IOException e) {
              err = new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_INTERNAL, 32);
            } finally {
              if (inChannel != null) {
                try {
                  inChannel.close();
                } catch (IOException e) {
                }
              }

              if (outChannel != null) {
                try {
                  outChannel.close();
                } catch (IOException e) {
                }
              }
            }
            return err;
          }
          case EOS_OPTION_CONNECT_ALL_CAMERA: {
            // A null value changes nothing and returns NOERR; the value is saved only after the
            // native call succeeds.
            if (null != inValue){
              int errorCode=0; 
              errorCode =SDK.EdsSetOption(0,
                (int)inValue,null);
              
              EOSException.throwIfSDKError_(errorCode);
              sIgnoreSupportCamera = (int)inValue;
            }
            
            return err;
          }
          case EOS_WIRELESS_ADAPTER_CONNECT: {
            if (null != inValue) {
              // Same pattern as the previous case: native call first, then the value is kept for
              // later connect commands.
              int errorCode = SDK.EdsWirelessAdapterConnect((int)inValue);
              EOSException.throwIfSDKError_(errorCode);

              sWirelessConnect = (int)inValue;
            }
            return err;
          }
          
            case EOS_OPTION_PRIVATE_EVENT: {
              // inValue is ignored; this case always returns NOERR unless enablePrivateKey throws.
              EOSCamera.enablePrivateKey();
            }
            return err;

          default:
              err = EOSError.PARAMERROR;
              return err;
          }
      }
      catch (EOSException e)
      {
          err = e.getError();
      }
      catch (Exception e)
      {
          err = EOSError.UNKNOWNERROR;
      }
      return err;
  }
  
  /**
   * get history list
   */
  public List<Map<String,String>> getConnectedCameraHistory()
  {
    // Returns the live history list, not a copy, so changes by the caller alter what is saved on
    // the next connect.
    return mCameraHistoryList;
  }
  
  public static EOSError outputLog(String inString)
  {
    EOSError err = EOSError.NOERR;
    try
    {
      // Passes the text to the native user log; failures come back as an EOSError.
      SDK.OutputUserLog(inString);
    }catch (EOSException e){
        err = e.getError();
    }catch (Exception e){
        err = EOSError.UNKNOWNERROR;
    }
    
    return err;
  }
  
  static int getWirelessConnect()
  {
    return sWirelessConnect;
  }
  
  static int getIgnoreSupportCamera()
  {
    return sIgnoreSupportCamera;
  }
  
  /**
   * Returns an empty map when device info cannot be read. The PAREING entry is stored as the
   * negation of the match: comparing the first 16 bytes of the GUID string with the device's
   * initiator UUID stops at the first difference, so any difference gives true and 16 equal bytes
   * give false.
   */
  private Map<String,Object> getUPnPConnectionInfoFromCamera(int inUPnPCameraRef){
    Map<String, Object> map = new HashMap<String, Object>();
    SDK.ObjectContainer refContainer = new SDK.ObjectContainer();
    int err = SDK.EdsGetUPnPDeviceInfo(inUPnPCameraRef, refContainer);
    if(err == 0){
      SDK.UPnPDeviceInfo info = (SDK.UPnPDeviceInfo)refContainer.getObject();
      map.put(EOS_DETECT_CAMERA_NAME, info.mFriendlyName);
      map.put(EOS_DETECT_CAMERA_MAC_ADDRESS, info.mMacAddress);
      map.put(EOS_DETECT_CAMERA_IP_ADDRESS, info.mIPAddress);
      map.put(EOS_DETECT_CAMERA_NICK_NAME, info.mNickName);
      
      boolean isPaired = true;
      byte[] uuids = mInitiatorGUID.getBytes();
      for(int i=0;i< 0x10 && isPaired;i++){
        if(uuids[i] == info.mInitiatorUUID[i]){
          isPaired=true;
        }
        else{
          isPaired=false;
        }
      }
      map.put(EOS_DETECT_CAMERA_PAREING, !isPaired);
    }
    return map;
  }

  /**
   * Example: on first run no key exists, so a random 36-character UUID string is created; it is
   * written back every time, and later runs read the same value.
   */
  private String getInitiatorGUID(){
    String uuid = loadInitiatorGUID();
    if(uuid == null){
      uuid = UUID.randomUUID().toString();
    }
    saveInitiatorGUID(uuid);
    
    return uuid;
  }
  
  private String loadInitiatorGUID(){
    // Mode 0 opens the preference file as private to this application.
    SharedPreferences appSettings = mAppContext.getSharedPreferences(PREF_FILE_NAME, 0);
    return appSettings.getString("initiatorGUID",null);
  }

  private void saveInitiatorGUID(String uuid){
    SharedPreferences appSettings = mAppContext.getSharedPreferences(PREF_FILE_NAME, 0);
    SharedPreferences.Editor editor = appSettings.edit();
    editor.putString("initiatorGUID",uuid);
    // commit writes synchronously on the calling thread.
    editor.commit();
  }
  
  /**
   * Reads keys cameraHistory1 to cameraHistory20 in index order, skipping absent ones. Each value
   * is split on commas and each piece is matched by prefix, e.g. "NAMEcam,MACADDRESSab,NICKNAMEme"
   * yields name "cam", MAC "ab" and nickname "me".
   */
  private List<Map<String, String>> loadCameraHistoryList() 
  {
    List<Map<String, String>> history = new ArrayList<Map<String, String>>();
    SharedPreferences appSettings = mAppContext.getSharedPreferences(PREF_FILE_NAME, 0);
    for (int ii = 1; ii <= 20; ii++) 
    {
      if (appSettings.contains(("cameraHistory" + ii))) 
      {
        String strings[] = (appSettings.getString(("cameraHistory" + ii), null)).split(",");
        Map<String, String> cameraInfo = new HashMap<String, String>();
        for (int jj = 0; jj < strings.length; jj++) 
        {
          String info = strings[jj];
          if (info.startsWith("NAME")) 
          {
            String name = info.substring(info.indexOf("NAME") + "NAME".length());
            cameraInfo.put(EOSCore.EOS_CONNECTED_CAMERA_NAME, name);
          } else if (info.startsWith("MACADDRESS")) 
          {
            String macAddress = info.substring(info.indexOf("MACADDRESS") + "MACADDRESS".length());
            cameraInfo.put(EOSCore.EOS_CONNECTED_CAMERA_MAC_ADDRESS, macAddress);
          } else if (info.startsWith("NICKNAME")) 
          {
            String nickName = info.substring(info.indexOf("NICKNAME") + "NICKNAME".length());
            cameraInfo.put(EOSCore.EOS_CONNECTED_CAMERA_NICKNAME, nickName);
          }
        }
        history.add(cameraInfo);
      }
    }
    return history;
  }
  
  /**
   * Writes the list as cameraHistory1 upward in list order, with the prefixed comma-joined format
   * that loadCameraHistoryList parses.
   */
  private void saveCameraHistoryList(List<Map<String, String>> inHistory) 
  {
    SharedPreferences appSettings = mAppContext.getSharedPreferences(PREF_FILE_NAME, 0);
    SharedPreferences.Editor editor = appSettings.edit();
    int count = 0;
    for (Map<String, String> cameraInfo : inHistory) 
    {
      String info = "";
      info += "NAME" + cameraInfo.get(EOSCore.EOS_CONNECTED_CAMERA_NAME) + ",";
      info += "MACADDRESS" + cameraInfo.get(EOSCore.EOS_CONNECTED_CAMERA_MAC_ADDRESS) + ",";
      info += "NICKNAME" + cameraInfo.get(EOSCore.EOS_CONNECTED_CAMERA_NICKNAME);
      count++;
      editor.putString("cameraHistory" + count, info);
    }
    editor.commit();
  }
  
  /**
   * Tracks the latest Wi-Fi connectivity and radio state from broadcasts and reports connected
   * only when both are true; each relevant broadcast re-runs wifiStatusChnaged on the registered
   * core.
   */
  static class WifiStateChangedReceiver extends BroadcastReceiver{
    private Object mCallbackListener = null;
    public boolean mIsConnected= false;
    
    public boolean mIsWiFiEnabledNow= false;
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if(action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
        NetworkInfo info = (NetworkInfo)(intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO));
        
        mIsConnected = info.isConnected();
        
        if(mCallbackListener != null){
          ((EOSCore)mCallbackListener).wifiStatusChnaged();
        }
      }
      else if(action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)){
        // A missing extra counts as disabled.
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
        mIsWiFiEnabledNow = (state == WifiManager.WIFI_STATE_ENABLED);
        
        if(mCallbackListener != null){
          ((EOSCore)mCallbackListener).wifiStatusChnaged();
        }
      }
    }
    
    public boolean isConnected(){
      return (mIsConnected && mIsWiFiEnabledNow);
    }
    
    public void setCallbackListener(EOSCore inListener){
      mCallbackListener = inListener;
    }
  }
  
  /**
   * Asks the native library to run a UPnP discovery using the stored GUID.
   */
  public void discoverCamera(){
    SDK.EdsDiscoverUPnPCamera(mInitiatorGUID);
  }
  /**
   * Starts the detector when Wi-Fi is connected, searching is requested and it is not running;
   * stops it when it is running and either condition is gone. Example: searching on and Wi-Fi
   * connecting starts it, and a later searchCamera(false) stops it; a failed start leaves
   * mFindCamera false so the next broadcast or search call retries.
   */
  public void wifiStatusChnaged(){

    boolean isConnected = mWiFiReceiver.isConnected();
    
    if(isConnected
        && !mFindCamera.get() 
        && mIsSearchCamera.get()){
      int err = SDK.EdsStartUPnPCameraDetector(mInitiatorGUID);
      if(err == 0){
        mFindCamera.set(true);
      }
    }
    
    if(mFindCamera.get() && (!isConnected || !mIsSearchCamera.get())){
      SDK.EdsStopUPnPCameraDetector();
      mFindCamera.set(false);
    }
  }
  
}
