/*
 * Represents one network camera, found by its MAC address. connect opens an SDK session, registers
 * three static event handlers and reads the storage list and model ID; disconnect undoes all of
 * this. Most operations check mIsConnected, wrap the request in a command with a priority level
 * and a completion, then either send it synchronously through EOSCommandProcessor and return its
 * error, or post it and return NOERR. Completions update cached properties, item download states
 * and counters, then report through EOSEventBroadcaster and the caller's EOSCompleteOperation. SDK
 * callbacks come in through handlePropertyEvent, handleObjectEvent and handleCameraStateEvent,
 * which queue further commands or fire events so the cached properties and the item database stay
 * current.
 */
package com.fenrovex.eos;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.fenrovex.eos.EOSData.EOSCustomFunction;
import com.fenrovex.eos.EOSData.EOSPassThrough;
import com.fenrovex.eos.EOSItem.DownloadState;
import com.fenrovex.eos.EOSProperty.EOSDataType;
import com.fenrovex.eos.SDK.ObjectContainer;
import com.fenrovex.eos.SDK.UPnPDeviceInfo;
import com.fenrovex.eos.SDK.VolumeInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EOSCamera {
    
    // AFリクエスト状態
    public static final int EOS_AFREQUEST_STATE_OFF = 0;
    public static final int EOS_AFREQUEST_STATE_ON = 1;
    
    // ロック解除の種別
    public enum EOSLockType {
        /**
         * unlock uses ALL_CLEAR to send the unlock status whenever the lock count is positive, and
         * then sets the count to 0. EOS_LOCK_TYPE_NOMAL sends it only when the count is exactly 1,
         * and otherwise just lowers the count.
         */
        EOS_LOCK_TYPE_NOMAL,
        EOS_LOCK_TYPE_ALL_CLEAR;
    }
    
    // シャッター押下
    public enum EOSShootType {
        /**
         * shooting turns HALFWAY and COMPLETELY into shutter parameters, with or without AF.
         * EOS_SHOOT_TYPE_OFF matches neither branch there, so parameter 0 is sent unchanged.
         */
        EOS_SHOOT_TYPE_OFF,
        EOS_SHOOT_TYPE_HALFWAY,
        EOS_SHOOT_TYPE_COMPLETELY;
    }

    /**
     * These are compared with getRecord(), which reads the cached property 1296. record() writes
     * the same ID through setPropertyData, and the cache changes only when the camera reports it
     * back.
     */
    public static final int EOS_RECORD_TYPE_OFF = 0;
    public static final int EOS_RECORD_TYPE_RECORDING = 4;
    
    // レンズ状態のステータス
    public static final int EOS_LENS_STATUS_NONE = 0;
    public static final int EOS_LENS_STATUS_EXIST = 1;
    
    // 温度状態
    public static final int EOS_TEMPSTATUS_NORMAL = 0;
    public static final int EOS_TEMPSTATUS_WARNING = 1;
    public static final int EOS_TEMPSTATUS_DISABLE_LV = 3;
    public static final int EOS_TEMPSTATUS_STILL_WARNING = 5;
    /**
     * getShowLimitedMode returns element 0 of the show-image config array, and these constants
     * name its values. Any mode other than ALL makes initCameraItemDatabase refuse a storage that
     * has no catalog.
     */
    public static final int EOS_SHOW_LIMITED_MODE_ALL = 0;
    public static final int EOS_SHOW_LIMITED_MODE_DAY = 1;
    public static final int EOS_SHOW_LIMITED_MODE_RATING = 2;
    public static final int EOS_SHOW_LIMITED_MODE_NUMBER = 3;
    /**
     * getShowLimitedState always returns NORMAL; no code in this class produces the ERROR value.
     */
    public static final int EOS_SHOW_LIMITED_STATE_NORMAL = 0;
    public static final int EOS_SHOW_LIMITED_STATE_ERROR = 1;

    // CTGファイルの状態
    public static final int EOS_CtgFileState_UnInitDataBase = 0;
    public static final int EOS_CtgFileState_Building = 1;
    public static final int EOS_CtgFileState_Complete = 2;

    // 露出補正に関するカスタムセッティング
    public static final int EOS_EXP_COMP_2_SETTING = 0;
    /**
     * typeOfExpCompCfn returns the 3 setting only for MODELID_K269. Every other model ID gets the
     * 2 setting, including 0 before connect has read the model.
     */
    public static final int EOS_EXP_COMP_3_SETTING = 1;

    // カメラモデルID
    public static final int MODELID_K169 = 0x80000169;
    public static final int MODELID_K176 = 0x80000176;
    public static final int MODELID_K190 = 0x80000190;
    public static final int MODELID_K215 = 0x80000215;
    public static final int MODELID_K218 = 0x80000218;
    public static final int MODELID_K250 = 0x80000250;
    public static final int MODELID_K252 = 0x80000252;
    public static final int MODELID_K254 = 0x80000254;
    public static final int MODELID_K261 = 0x80000261;
    public static final int MODELID_K269 = 0x80000269;
    public static final int MODELID_K270 = 0x80000270;
    public static final int MODELID_K281 = 0x80000281;
    public static final int MODELID_K285 = 0x80000285;
    public static final int MODELID_K286 = 0x80000286;
    public static final int MODELID_K287 = 0x80000287;
    public static final int MODELID_K288 = 0x80000288;
    public static final int MODELID_K292 = 0x80000292;
    public static final int MODELID_K301 = 0x80000301;
    public static final int MODELID_K302 = 0x80000302;
    public static final int MODELID_K324 = 0x80000324;
    public static final int MODELID_K325 = 0x80000325;
    public static final int MODELID_K326 = 0x80000326;
    public static final int MODELID_K329 = 0x80000329;
    public static final int MODELID_K331 = 0x80000331;
    public static final int MODELID_K346 = 0x80000346;
    public static final int MODELID_K355 = 0x80000355;
    
    // ユーザーによるライブビューON/OFF操作の可否
    public static final int USER_HANDLING_LV_ONOFF_UNABLE = 0;
    public static final int USER_HANDLING_LV_ONOFF_ENABLE = 1;
    
    public enum EOSCancelTarget {
        /**
         * ALL targets the image, thumbnail, resize and preview download commands and raises both
         * cancel counters. IMAGE targets the three image-type commands and raises only
         * mRszComdLockCount. THUMB_IMAGE targets thumbnails and raises only mThmComdLockCount.
         */
        EOS_CANCEL_TARGET_ALL, EOS_CANCEL_TARGET_THUMB_IMAGE, EOS_CANCEL_TARGET_IMAGE;}
    
    // キャッシュ削除の対象
    public enum EOSDeleteTarget {
        /**
         * deleteCacheItem skips the full image for THUMB_IMAGE and the thumbnail for IMAGE. ALL
         * removes both, and the delete completion in deleteItem uses ALL.
         */
        EOS_DELETE_TARGET_ALL,
        EOS_DELETE_TARGET_THUMB_IMAGE,
        EOS_DELETE_TARGET_IMAGE;
    }
    
    // カメラアプリ間での同期タイミングが排他型かどうか
    public enum EOSCameraAppSyncUseType {
        /**
         * getTypeOfCameraAppSyncUse returns EXCLUSIVE only for MODELID_K355; every other model ID,
         * including 0, is CONCURRENT.
         */
        EOS_CAMERA_APP_CONCURRENT_USE,
        EOS_CAMERA_APP_EXCLUSIVE_USE;
    }
    
    // バッテリー残量表示タイプ
    public static final int EOS_BUTTERY_SEGMENT_3SEG = 0;
    public static final int EOS_BUTTERY_SEGMENT_4SEG = 1;
    
     /**
      * Operations that take this callback call it from their command completion with the command's
      * error, and skip it when it is null. It is never called when the request is refused before a
      * command is built. The thumbnail download also holds it back while a busy retry is still
      * pending.
      */
     public interface EOSCompleteOperation {
         public void handleComplete(EOSError inError);
     }

    /**
     * Set by the completion of initCameraItemDatabase, or created empty by the object-added event,
     * and cleared to null by disconnect. The accessors read and write it under the instance lock.
     * Some paths in this class, such as the init event and handleCtgInfoCheckCompleted, read the
     * field directly.
     */
    private EOSItemDatabase mCameraItemDatabase;
    private final String mCameraName;
    private final String mSerialNaumber;
    private final String mMacAddress;
    private final String mCameraNickName;
    private EOSProperty mAEMode;
    private EOSProperty mDriveMode;
    private EOSProperty mMeteringMode;
    private EOSProperty mAFMode;
    private EOSProperty mWB;
    private EOSProperty mAv;
    private EOSDispInfo mAvDisp;	// 絞り値のDispInfo
    private EOSProperty mTv;
    private EOSDispInfo mTvDisp;	// シャッター速度のDispInfo
    private EOSProperty mISO;
    private EOSDispInfo mISODisp;	// ISO感度のDispInfo
    private EOSProperty mExpComp;
    private EOSProperty mImageQuality;
    private EOSProperty mEvfMode;
    private EOSProperty mEvfAfMode;
    private EOSDispInfo mMesComp;	// 露出補正のDispInfo
    private EOSDispInfo mCountDown;	// カウントダウンのDispInfo
    private EOSProperty mTempStatus;
    private EOSProperty mAvailableShots;
    private EOSProperty mBatteryLevel;
    private EOSProperty mLiveViewState;
    private EOSProperty mRecord;
    private EOSProperty mAspect;
    /**
     * Holds EOS_AFREQUEST_STATE_OFF or _ON and is written only in the autofocus completion after a
     * successful command. While it is ON, autofocus refuses any non-zero request before building a
     * command.
     */
    private int mAfRequestState;
    private EOSProperty mTimeZone;
    private EOSProperty mSummerTime;
    private EOSProperty mUtcDate;
    private EOSProperty mShowImageConfig;
    private EOSProperty mCFn;
    private EOSProperty mCreativeFilter;
    private EOSProperty mMovieSetting;
    private EOSProperty mContinuousAf;
    private EOSProperty mMovieServoAf;
    /**
     * Starts at -1, a value the display-state event never stores, so the first real state reported
     * always counts as a change and is announced.
     */
    private int mDispInfoState;
    
    // キャンセル処理中の画像系ダウンロードのロック数
    private AtomicInteger mRszComdLockCount;
    
    // キャンセル処理中のサムネイルダウンロードのロック数
    private AtomicInteger mThmComdLockCount;

    // レンズ情報.
    private EOSProperty mLensStatus;
    /**
     * volatile, so that threads which do not take the instance lock, such as the entry points and
     * the SDK event handlers, see the latest value written by connect, disconnect and the 769
     * state event.
     */
    private volatile boolean mIsConnected;
    /**
     * null until connect runs updateStorageInfo, and null again after disconnect.
     * handleCtgInfoCheckCompleted treats null together with a non-zero camera ref as "not built
     * yet" and retries later.
     */
    private List<EOSStorageInfo> mStorageInfoList;
    /**
     * Keyed by custom function ID. setProperty puts each CFn value it receives, so entries are
     * added or replaced here but never removed.
     */
    private SparseArray<EOSCustomFunction> mCustomFunction;
    /**
     * Read from the camera in connect. It stays 0 until then, and 0 matches none of the MODELID
     * constants, so every model switch below takes its default branch before connect.
     */
    private int mModelID;
    /**
     * SDK reference to the camera's session. It is set before the session is opened, so a failed
     * connect can still release it through disconnect. It goes back to 0 when connect ends
     * unconnected or disconnect releases it.
     */
    private int mCameraRef;
    /**
     * Retained in setCatalogRef and released and zeroed by disconnect.
     */
    private int mCtgRef; // カタログへのオブジェクト参照.
    
    // ロックカウント
    private int mLockCount;
    
    /**
     * connect creates these subdirectories under the app's cache directory. deleteAllCacheFiles
     * removes the ones with the same names under the app's files directory.
     */
    static final String sCacheDir[] = { "EOSThunbImage", "EOSImage", };
    /**
     * Static, so once enablePrivateKey sets it, every EOSCamera instance resolves the extra
     * property IDs in getProperty and announces display-state changes. Nothing in this class sets
     * it back to false.
     */
    private static boolean sOpenPrivateKey = false;

    /**
     * Reads name, MAC address and nickname from the detection map; a missing key gives null, and a
     * value that is not a String throws ClassCastException. Each cached property is then created
     * empty with its SDK ID and data type, so the property getters never return null; the values
     * arrive later through setProperty.
     */
    EOSCamera(Map<String, Object> inCameraInfo) {
        mCameraName = (String) inCameraInfo.get("EOS_DETECT_CAMERA_NAME");
        mSerialNaumber = null;
        mMacAddress = (String) inCameraInfo.get("EOS_DETECT_CAMERA_MAC_ADDRESS");
        mCameraNickName = (String) inCameraInfo.get("EOS_DETECT_CAMERA_NICK_NAME");
        mIsConnected = false;
        mStorageInfoList = null;
        mCustomFunction = new SparseArray<EOSCustomFunction>();
        mLockCount = 0;
        mDispInfoState = -1;
        
        // 0 matches no model constant, so the model-dependent getters return their default answers
        // until connect stores the real ID.
        mModelID = 0;
        mAfRequestState = EOS_AFREQUEST_STATE_OFF;
        // Each ID used here must equal the case that getProperty maps to the same field. Otherwise
        // SDK updates for that ID are dropped by setProperty and this property never gets data.
        mAEMode = new EOSProperty(1024, EOSDataType.EOS_DATA_TYPE_UINT32);
        mDriveMode = new EOSProperty(1025, EOSDataType.EOS_DATA_TYPE_UINT32);
        mMeteringMode = new EOSProperty(1027, EOSDataType.EOS_DATA_TYPE_UINT32);
        mAFMode = new EOSProperty(1028, EOSDataType.EOS_DATA_TYPE_UINT32);
        mAv = new EOSProperty(1029, EOSDataType.EOS_DATA_TYPE_UINT32);
        mTv = new EOSProperty(1030, EOSDataType.EOS_DATA_TYPE_UINT32);
        mISO = new EOSProperty(1026, EOSDataType.EOS_DATA_TYPE_UINT32);
        mImageQuality = new EOSProperty(256, EOSDataType.EOS_DATA_TYPE_UINT32);
        mWB = new EOSProperty(262, EOSDataType.EOS_DATA_TYPE_UINT32);
        mExpComp = new EOSProperty(1031, EOSDataType.EOS_DATA_TYPE_UINT32);
        mAvailableShots = new EOSProperty(1034, EOSDataType.EOS_DATA_TYPE_UINT32);
        mBatteryLevel = new EOSProperty(8, EOSDataType.EOS_DATA_TYPE_UINT32);
        mLiveViewState = new EOSProperty(1280, EOSDataType.EOS_DATA_TYPE_LIVEVIEW_STATE);
        // mUtcDate, mSummerTime and mTimeZone, like the aspect, creative filter, movie setting and
        // AF properties below, are mapped by getProperty only after enablePrivateKey. Until then
        // setProperty ignores their updates and their getters see null data.
        mUtcDate = new EOSProperty(16777238, EOSDataType.EOS_DATA_TYPE_DATE);
        mSummerTime = new EOSProperty(16777240, EOSDataType.EOS_DATA_TYPE_UINT32);
        mTimeZone = new EOSProperty(16777239, EOSDataType.EOS_DATA_TYPE_UINT32);
        mAspect = new EOSProperty(16778289, EOSDataType.EOS_DATA_TYPE_UINT32);
        mRecord = new EOSProperty(1296, EOSDataType.EOS_DATA_TYPE_UINT32);
        mEvfMode = new EOSProperty(1281, EOSDataType.EOS_DATA_TYPE_UINT32);
        mEvfAfMode = new EOSProperty(1294, EOSDataType.EOS_DATA_TYPE_UINT32);
        mShowImageConfig = new EOSProperty(16777282, EOSDataType.EOS_DATA_TYPE_ARRAY);
        mCFn = new EOSProperty(9, EOSDataType.EOS_DATA_TYPE_ARRAY);
        mTempStatus = new EOSProperty(16778261, EOSDataType.EOS_DATA_TYPE_UINT32);
        mCreativeFilter = new EOSProperty(16778511, EOSDataType.EOS_DATA_TYPE_UINT32);
        mLensStatus = new EOSProperty(1046, EOSDataType.EOS_DATA_TYPE_UINT32);
        // setProperty wraps the int value of this property in EOSMovieParam, and setPropertyDesc
        // wraps each allowed value the same way, so this property never holds a bare Integer.
        mMovieSetting = new EOSProperty(16778275, EOSDataType.EOS_DATA_TYPE_UNKNOWN);
        mContinuousAf = new EOSProperty(16778291, EOSDataType.EOS_DATA_TYPE_UINT32);
        mMovieServoAf = new EOSProperty(16778302, EOSDataType.EOS_DATA_TYPE_UINT32);
        
        // 表示項目がない場合はnullになります。
        mAvDisp = null;
        mTvDisp = null;
        mISODisp = null;
        mMesComp = null;
        mCountDown = null;
        
        // These count the cancels still in progress. While mRszComdLockCount is above 0, image,
        // preview and resize downloads fail with 268435975; mThmComdLockCount does the same for
        // thumbnails. downloadCancel and downloadCancelAll raise them, and their completions lower
        // them.
        mRszComdLockCount = new AtomicInteger(0);
        mThmComdLockCount = new AtomicInteger(0);
    }
    
    /**
     * カメラの参照を取得します。(プライベートアクセサ)
     * @return　カメラの参照
     */
    int getCameraRef() {
        // Returns 0 when no session is open. EOSSaveSettingCommand, for example, passes this value
        // straight to the SDK.
        return mCameraRef;
    }
    
    /**
     * カタログの参照を取得します。(プライベートアクセサ)
     * @return　カタログの参照
     */
    int getCatalogRef() {
        return mCtgRef;
    }
    
    /**
     * カタログの参照をセットします。(プライベートアクセサ)
     * @param inCtgRef カタログの参照
     */
    void setCatalogRef(int inCtgRef) {
        // The new reference is retained before it is stored; disconnect releases whatever
        // reference is stored when it runs.
        SDK.EdsRetain(inCtgRef);
        mCtgRef = inCtgRef;
    }
    
    /**
     * カメラの名前を取得します。（パブリックアクセサ）
     * @return カメラの名前
     */
    public String getCameraName() { return mCameraName; }
    
    /**
     * カメラのシリアルナンバーを取得します。(パブリックアクセサ)
     * @return カメラのシリアルナンバー.
     */
    public String getSerialNaumber() { return mSerialNaumber; }
    
    /**
     * カメラのMacアドレスを取得します。(パブリックアクセサ)
     * @return Macアドレス.
     */
    public String getMacAddress() { return mMacAddress; }
    
    /**
     * ネットワークカメラのニックネームを取得します。（パブリックアクセサ）
     * @return ニックネーム
     */
    public String getCameraNickName() { return mCameraNickName; }
    
    /**
     * カメラのコネクション状態を取得します。（パブリックアクセサ）
     * @return true:　コネクション状態　false：　未コネクション状態
     * カメラとのコネクション状態を返します。
    */
    public boolean isConnected() { return mIsConnected; }

    /**
     * 撮影モードのEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getAEMode() { return mAEMode; }
    
    /**
     * ドライブモードのEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getDriveMode() { return mDriveMode; }
    
    /**
     * 測光モードのEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getMeteringMode() { return mMeteringMode; }

    /**
     * AFモードのEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getAFMode() { return mAFMode; }

    /**
     * 絞り値のEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getAv() { return mAv; }

    /**
     * 絞り値のdisplayのEOSDispInfo情報を取得します。
     * @return EOSDispInfo
     */
    public EOSDispInfo getAvDisp() { return mAvDisp; }
    
    /**
     * シャッター速度のEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getTv() { return mTv; }
    
    /**
     * シャッター速度のdisplayのEOSDispInfo情報を取得します。
     * @return EOSDispInfo
     */
    public EOSDispInfo getTvDisp() { return mTvDisp; }
    
    /**
     * ISO感度のEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getISO() { return mISO; }
    
    /**
     * ISO感度のdisplayのEOSDispInfo情報を取得します。
     * @return EOSDispInfo
     */
    public EOSDispInfo getISODisp() { return mISODisp; }
    
    /**
     * 露出補正のEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getExpComp() { return mExpComp; }
    
    /**
     * 画像画質のEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getImageQuality() { return mImageQuality; }
    
    /**
     * ホワイトバランスのEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getWB() { return mWB; }
    
    /**
     * EVFモードのEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getEvfMode() { return mEvfMode; }
    
    /**
     * ライブビュー中のAFモードのEOSProperty情報を取得します。
     * @return EOSProperty
     */
    public EOSProperty getEvfAfMode() { return mEvfAfMode; }
    
    /**
     * 露出補正のdisplayのEOSDispInfo情報を取得します。
     * @return EOSDispInfo
     */
    public EOSDispInfo getMesComp() { return mMesComp; }
    
    /**
     * カウントダウンのdisplay情報を取得します。
     * @return EOSDispInfo
     */
    public EOSDispInfo getCountDown() { return mCountDown; }
    
    /**
     * カメラのアイテムデータベースを取得します。初期化前はnullを返します。
     */
    public EOSItemDatabase getCameraItemDatabase() {
        // The second test is reached only with a non-null field. So the result is null unless a
        // database exists and getIsInitialized() returns true, and public callers never see a
        // database that is still loading.
        synchronized(this) {
            return ((mCameraItemDatabase == null) ||
                (mCameraItemDatabase != null && !mCameraItemDatabase.getIsInitialized()))
                    ? null
                    : mCameraItemDatabase;
        }
    }
    
    /**
     * Returns the field as it is, initialized or not. The object-event handlers use it to change a
     * database that public callers cannot see yet.
     */
    EOSItemDatabase getCameraItemDatabasePrivate() {
        synchronized(this) {
            return mCameraItemDatabase;
        }
    }
    
    void setCameraItemDatabasePrivate(EOSItemDatabase inItemDatabase) {
        synchronized(this) {
            mCameraItemDatabase = inItemDatabase;
        }
    }
    
    /**
     * カメラのストレージ情報リスト.
     */
    public List<EOSStorageInfo> getStorageInfoList() { return mStorageInfoList; }

    /**
     * Takes the property's lock so the null check and the read see the same value. No data reads
     * as 0.
     */
    public int getAvailableShots() {
        synchronized (mAvailableShots) {
            return ((mAvailableShots.getData() != null)
                    ? (Integer) mAvailableShots.getData() : 0);
        }
    }
    
    /**
     * バッテリー残量を取得します。
     * @return　バッテリー残量
     */
    public int getBatteryLevel() {
        // Same pattern as getAvailableShots: locked read, with 0 when the camera has not reported
        // a level.
        synchronized (mBatteryLevel) {
            return ((mBatteryLevel.getData() != null)
                    ? (Integer) mBatteryLevel.getData() : 0);
        }
    }
    
    /**
     * ロックカウントを取得します。
     * @return　ロックカウント
     */
    public int getLockCount() {
        // Read without the instance lock. lock and unlock change the count under that lock or from
        // their command completions.
        return mLockCount;
    }
    
    /**
     * Returns null until the camera reports property 1280 or setLiveViewMode creates a state.
     * Unlike the integer getters, it takes no lock.
     */
    public EOSData.EOSLiveViewState getLiveViewState() {
        return (EOSData.EOSLiveViewState)mLiveViewState.getData();
    }
    
    /**
     * Locked read of the cached recording property, 0 when empty; compare the result with the
     * EOS_RECORD_TYPE constants.
     */
    public int getRecord() {
        synchronized (mRecord) {
            return ((mRecord.getData() != null)
                    ? (Integer) mRecord.getData() : 0);
        }
    }
    
    /**
     * Always returns NORMAL; no branch here returns EOS_SHOW_LIMITED_STATE_ERROR.
     */
    public int getShowLimitedState() {
        return EOS_SHOW_LIMITED_STATE_NORMAL;
    }
    
    /**
     * 画像表示条件を取得します。
     * @return 0：全画像
     * @return 1：画像表示条件が日付
     * @return 2：画像表示条件がレーティング等級
     * @return 3：画像表示条件枚数
     */
    public int getShowLimitedMode() {
        // With no data the mode is ALL. Otherwise element 0 of the reported int array is returned,
        // so the array must have at least one element.
        synchronized (mShowImageConfig) {
             return  ((mShowImageConfig.getData() != null)
                     ?(((int[])mShowImageConfig.getData())[0])
                     : EOS_SHOW_LIMITED_MODE_ALL);
         }
    }
    
    /**
     * カスタム機能の状態を取得します。
     * @return　カスタム機能
     */
    public SparseArray<EOSCustomFunction> getCustomFunction() {
        // Returns the live SparseArray itself, so callers see later updates from setProperty as
        // they happen.
        return mCustomFunction;
    }
    
    /**
     * Locked read of the lens status, 0 when not reported, which equals EOS_LENS_STATUS_NONE.
     */
    public int getLensStatus() {
        synchronized (mLensStatus) {
            return ((mLensStatus.getData() != null)
                    ? (Integer) mLensStatus.getData() : 0);
        }
    }
    
    public Date getUtcDate() {
        // null until an update for 16777238 arrives. getProperty maps that ID only after
        // enablePrivateKey, and no lock is taken.
        return (Date)mUtcDate.getData();
    }
    
    public EOSProperty getTimeZone() {
        return mTimeZone;
    }
    
    /**
     * Locked read, 0 when empty. initCameraItemDatabase adds one hour to its time offset only when
     * this returns exactly 1.
     */
    public int getSummerTime() {
        synchronized (mSummerTime) {
            return ((mSummerTime.getData() != null)
                    ? (Integer)mSummerTime.getData() : 0);
        }
    }
    
    public EOSProperty getAspect() {
        return mAspect;
    }
    
    /**
     * Locked read of the temperature status, 0 when empty, which equals EOS_TEMPSTATUS_NORMAL.
     */
    public int getTempStatus() {
        synchronized(mTempStatus) {
            return ((mTempStatus.getData() != null)
                  ? (Integer)mTempStatus.getData() : 0);
        }
    }
    
    /**
     * Returns true for every model except the nine listed. That includes model ID 0, so before
     * connect resize download counts as supported.
     */
    public boolean getIsSupportResizeDownload() {
        boolean isSupport = true;
        switch(mModelID) {
            case MODELID_K169:
            case MODELID_K190:
            case MODELID_K218:
            case MODELID_K250:
            case MODELID_K261:
            case MODELID_K269:
            case MODELID_K281:
            case MODELID_K285:
            case MODELID_K324:
                isSupport = false;
                break;
            default:
                break;
        }
        return isSupport;
    }
    
    /**
     * Excludes the same nine model IDs as getIsSupportResizeDownload and returns true for all
     * others, including 0 before connect.
     */
    public boolean getIsSupportSetRating() {
        boolean isSupport = true;
        switch(mModelID) {
            case MODELID_K169:
            case MODELID_K190:
            case MODELID_K218:
            case MODELID_K250:
            case MODELID_K261:
            case MODELID_K269:
            case MODELID_K281:
            case MODELID_K285:
            case MODELID_K324:
                isSupport = false;
                break;
            default:
                break;
        }
        return isSupport;
    }
    
    /**
     * Only K325 and K355 return true. setTouchAFPosition does not consult this, so callers must
     * check it themselves.
     */
    public boolean getIsSupportTouchAFPosition() {
        boolean isSupport = false;
        switch (mModelID) {
            case MODELID_K325:
            case MODELID_K355:
                isSupport = true;
                break;
            default:
                isSupport = false;
                break;
        }
        return isSupport;
    }
    
    public int typeOfExpCompCfn() {
        int type = EOS_EXP_COMP_2_SETTING;
        switch (mModelID) {
            case MODELID_K269:
                type = EOS_EXP_COMP_3_SETTING;
                break;
            default:
                break;
        }
        return type;
    }
    
    public boolean getIsBulbMode() {
        boolean result = false;
        
        // Missing AE mode or Tv data leaves -1, which passes neither test, so the result is false.
        // Example: AE 3 with Tv 12 gives true, AE 3 with Tv 13 gives false, and AE 4 gives true
        // whatever Tv is. The two properties are locked one after the other, so the pair may come
        // from different updates.
        int aeMode = -1;
        int tv = -1;
        
        synchronized(mAEMode) {
            aeMode = ((mAEMode.getData() != null)? (Integer)mAEMode.getData() : aeMode);
        }
        synchronized(mTv) {
            tv = (mTv.getData() != null)? (Integer)mTv.getData() : tv;
        }
        
        // バルブ撮影モード、またはマニュアルでTvがバルブの場合
        if (aeMode == 4
                || (aeMode == 3
                        && tv == 12)){
            result = true;
        }
        
        return result;
    }
    
    /**
     * Returns a label only for the model and value pairs listed and null for everything else.
     * Example: 0x98 on MODELID_K302 gives "H2", while 0x88 on K302 gives null because only K325
     * and K355 map that value.
     */
    public String getISOExtentionStr(int inISOVal) {
        String result = null;
        
        switch(mModelID) {
            case MODELID_K302:
                switch (inISOVal) {
                    case 0x90:
                        result = "H1";
                        break;
                    case 0x98:
                        result = "H2";
                        break;
                    default:
                        break;
                }
                break;
            case MODELID_K325:
            case MODELID_K355:
                switch (inISOVal) {
                    case 0x88:
                        result = "H";
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return result;
    }
    
    /**
     * カメラ毎の初期年
     * @return　初期年(西暦)
     */
    public int getInitializeYear() {
        // The default of 2012 also covers model 0 before connect. The K302 case sets the same
        // value, so only K325 and K355 change the result.
        int initializeYear = 2012;
        switch (mModelID) {
            case MODELID_K302:
                initializeYear = 2012;
                break;
            case MODELID_K325:
            case MODELID_K355:
                initializeYear = 2013;
                break;
            default:
                break;
        }
        return initializeYear;
    }
    
    /**
     * With no AE data the value stays -1, which is not in the list, so the result is false.
     */
    public boolean getIsImageAEMode() {
        int aeMode = -1;
        boolean result = false;
        
        synchronized (mAEMode) {
            if (mAEMode.getData() != null){
                aeMode = (Integer)mAEMode.getData();
            }
        }
        
        switch(aeMode) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 19:
            case 22:
            case 23:
            case 24:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
        }

        return result;
    }
    
    public EOSCameraAppSyncUseType getTypeOfCameraAppSyncUse() {
        EOSCameraAppSyncUseType type = EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE;
        switch (mModelID) {
            case MODELID_K355:
                type = EOSCameraAppSyncUseType.EOS_CAMERA_APP_EXCLUSIVE_USE;
                break;
            default:
                break;
        }
        return type;
    }
    
    /**
     * Only MODELID_K355 returns UNABLE; every other model ID, including 0, returns ENABLE.
     */
    public int getTypeOfUserHadlingLvOnOff() {
        int type = USER_HANDLING_LV_ONOFF_ENABLE;
        switch (mModelID) {
            case MODELID_K355:
                type = USER_HANDLING_LV_ONOFF_UNABLE;
                break;
            default:
                break;
        }
        return type;
    }
    
    /**
     * Only MODELID_K355 reports the 3-segment display; every other model ID, including 0, gets 4
     * segments.
     */
    public int getTypeOfButterySegment() {
        int type = EOS_BUTTERY_SEGMENT_4SEG;
        
        switch (mModelID) {
            case MODELID_K355: 
                type = EOS_BUTTERY_SEGMENT_3SEG;
                break;
            default:
                break;
        }
        
        return type;
    }
    
    public EOSProperty getCreativeFilter() {
        return mCreativeFilter;
    }
    
    public int getCtgFileState() {
        /* 
            未初期化         : EOS_CtgFileState_UnInitDataBase
            CTGファイルの作成中 : EOS_CtgFileState_Building
            CTGファイルの読み込み完了 : EOS_CtgFileState_Complete
        */
        int ret = EOS_CtgFileState_UnInitDataBase;
        // Goes through getCameraItemDatabase, so a database that exists but is not initialized
        // still counts as UnInitDataBase. After init, the target storage's catalog flag chooses
        // Complete or Building, and handleCtgInfoCheckCompleted is what sets that flag.
        if (getCameraItemDatabase() != null) {
            if (getCameraItemDatabase().getTargetStorage().hasCatalog()) {
                ret = EOS_CtgFileState_Complete;
            } else {
                ret = EOS_CtgFileState_Building;
            }
        }
        return ret;
    }
    
    public EOSProperty getMovieSetting() {
        return mMovieSetting;
    }

    public EOSProperty getContinuousAf() {
        return mContinuousAf;
    }
    
    public EOSProperty geMmovieServoAf() { return mMovieServoAf; }
    
    /**
     * PropertyのSDK要素（ID、値)をセットします。
     * @param inProperty     プロパティ
     * @param execSync       false：非同期 true：同期
     * @param inOperation    コントローラ用完了通知
     * @return EOSError
     */
    public EOSError setPropertyData(EOSProperty inProperty,
            boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        EOSProperty property = inProperty;
        try {
            // All checks run before a command is built. A disconnected camera, a null property or
            // a property with null data returns an error at once, and the callback is never
            // called.
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(property, EOSError.PARAMERROR);
            EOSException.throwIfNull_(property.getData(), EOSError.PARAMERROR);
            
            final EOSCompleteOperation userOperation = inOperation;
            // The command is built from the ID, type and data of the property passed in, which
            // need not be the cached instance. preview and record pass a freshly made property.
            EOSSetPropertyCommand cmd =
                    new EOSSetPropertyCommand(this,
                        property.getPropertyID(), property.getDataType(), property.getData());
            // Most control commands in this class use level 2; downloads use 3, and the shutter
            // and the thumbnail retries use 1.
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    EOSSetPropertyCommand cmd = (EOSSetPropertyCommand)inCommand;
                    // 設定が失敗した場合はイベントを発信して
                    // カメラ側より実際に動作している値を取得する。
                    if (cmd.getError().getErrorID() != 0) {
                        notifyPropertyChanged(cmd.getPropertyID());
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(cmd.getError());
                    }
                }            
            });
            // A synchronous send returns sendCommand's result. A posted command returns NOERR here
            // and reports its outcome only through the completion.
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) { err = EOSError.UNKNOWNERROR;
        }
        return err;
    }

    
    /**
     * PropertyのSDK要素（ID)を指定して、値を返します。
     * @param inPropertyID       SDKのプロパティーID
     * @param execSync           false：非同期 true：同期
     * @param inOperation        コントローラ用完了通知
     * @return EOSError
     */
    public EOSError getPropertyData(int inPropertyID,
            boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            final EOSCompleteOperation userOperation = inOperation;
            EOSGetPropertyCommand cmd = new EOSGetPropertyCommand(this, inPropertyID);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    EOSGetPropertyCommand cmd = (EOSGetPropertyCommand)inCommand;
                    // The property is announced even when the read failed, so listeners receive
                    // whatever value is cached at that moment.
                    notifyPropertyChanged(cmd.getPropertyID());
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) { err = EOSError.UNKNOWNERROR;
        }
        return err;
    }

    /**
     * 指定したストレージのアイテムを読み込み、アイテムデータベースを初期化します。
     * カメラと接続しているときのみ呼び出す事ができます。
     * 読み込みは非同期処理となります。
     * @param inStorageInfo ストレージ情報
     * @return EOSError
     */
    public EOSError initCameraItemDatabase(EOSStorageInfo inStorageInfo) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // A second call after a successful init is refused with SEQUENCEERROR. A database that
            // exists but is not yet initialized does not block a new read.
            EOSException.throwIf_((mCameraItemDatabase != null &&
                    mCameraItemDatabase.getIsInitialized()), EOSError.SEQUENCEERROR);
            EOSException.throwIfNull_(inStorageInfo, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435970));
            final EOSStorageInfo targetStorageInfo = inStorageInfo;
            // Sampled now so that the completion can tell whether a catalog appeared while the
            // directory tree was being read.
            final boolean hasCatalog = inStorageInfo.hasCatalog();
            // Any show mode other than ALL needs a catalog on the storage. Without one the call
            // fails with the same code as a null storage, and nothing is queued.
            EOSException.throwIf_((getShowLimitedMode() != EOS_SHOW_LIMITED_MODE_ALL &&
                    !hasCatalog), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435970));
            // The tree is read from the storage's volume ref with folder ref 0; the folder events
            // in handleObjectEvent build this command the other way round, with volume 0 and a
            // folder ref.
            EOSDirectoryTreeCommand cmd =
                    new EOSDirectoryTreeCommand(this, inStorageInfo.getVolumeRef(), 0);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    EOSDirectoryTreeCommand cmd = (EOSDirectoryTreeCommand) inCommand;
                    // A disconnect or an error ends here, so no database is built, no event is
                    // fired and no callback exists to report it. Callers learn of success only
                    // through EOS_EVENT_DATABASE_INIT_COMPLETE.
                    if (!cmd.getCamera().isConnected() || cmd.getError().getErrorID() != 0) {
                        return;
                    }
                    
                    // アイテムの読み込み
                    EOSItemDatabase.EOSShowLimitedInfo limitedInfo = null;
                    // The filter is built only when the camera has reported a show-image config
                    // and its UTC date. Without them, the database shows every item.
                    if (mShowImageConfig.getData() != null && getUtcDate() != null) {
                        int timeZone = 0;
                        if (getTimeZone().getData() != null) {
                            timeZone = ((Integer) getTimeZone().getData()).intValue();
                        }
                        // Only the low 16 bits of the time zone are used, read as signed minutes
                        // and turned into seconds. Daylight saving adds 3600 s. Example: low bits
                        // 540 give 32400 s, or 36000 s with summer time, and the date is moved
                        // forward by 36,000,000 ms; 0xFE20 (-480) moves it back by 8 hours.
                        long jstTm = ((short) timeZone * 60L);
                        if (getSummerTime() == 1) {
                            jstTm += 3600;
                        }
                        Date jstDate = new Date(getUtcDate().getTime() + (jstTm * 1000));
                        limitedInfo =
                            new EOSItemDatabase.EOSShowLimitedInfo(
                                    (int[]) mShowImageConfig.getData(), jstDate);
                    }
                    // 表示データベースの生成
                    synchronized(EOSCamera.this) {
                        // Replaces any previous database under the instance lock, the same lock
                        // the accessors take, so getCameraItemDatabase never returns a database
                        // whose items have not been set.
                        mCameraItemDatabase =
                            new EOSItemDatabase(targetStorageInfo, limitedInfo);
                        mCameraItemDatabase.setItems(cmd.getItemList());
                    }
                    // イベントを発行します。
                    EOSEvent event =
                        new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INIT_COMPLETE, mCameraItemDatabase);
                    // The event carries the field as read after the lock is released, and the
                    // camera is taken from the command rather than from this instance.
                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,
                            ((EOSCameraCommand) inCommand).getCamera(), event);

                    // A catalog check that finished during the read set the storage's flag before
                    // this database existed, so it never reached updateCatalogInfo on it. Calling
                    // handleCtgInfoCheckCompleted again does that, and because it releases the
                    // volume ref, one extra retain is taken first.
                    if (!hasCatalog && targetStorageInfo.hasCatalog()) {
                        SDK.EdsRetain(targetStorageInfo.getVolumeRef());
                        handleCtgInfoCheckCompleted(targetStorageInfo.getVolumeRef());
                        return;
                    }
                }
            });
            // コマンドの実行
            EOSCommandProcessor.getInstance().postCommand(cmd);
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) { err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    /**
     * 指定したシャッター押下状態でカメラに撮影を指示します。
     * @param inType             シャッター押下状態
     * @param autofocus           AF処理をするした後撮影をするかしないか
     * @param execSync           false：非同期 true：同期
     * @param inOperation        コントローラ用完了通知
     * @return EOSError
     */
    public EOSError shooting(EOSShootType inType,
            boolean autofocus, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        // Stays 0 for EOS_SHOOT_TYPE_OFF, and the command is still built and sent with that value.
        int parameter = 0;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            if (inType == EOSShootType.EOS_SHOOT_TYPE_HALFWAY) {
                if (autofocus) {
                    parameter = 1; //EdsShutterButton1Step
                } else {
                    // Worked from the flag comments: 65537 is 0x10001, the 1-step bit plus 0x10000
                    // for no AF; 65539 below is 0x10003, both step bits plus the no-AF bit.
                    parameter = 65537; //EdsShutterButton1Step | EdsShutterButtonNoAF
                }
            } else if (inType == EOSShootType.EOS_SHOOT_TYPE_COMPLETELY) {
                if (autofocus) {
                    parameter = 3; //EdsShutterButton1Step | EdsShutterButton2Step
                } else {
                    parameter =
                        65539; //EdsShutterButton1Step | EdsShutterButton2Step | EdsShutterButtonNoAF
                }
            }
            
            final EOSCompleteOperation userOperation = inOperation;
            EOSPressingShutterButtonCommand cmd = new EOSPressingShutterButtonCommand(this, parameter);
            cmd.setLevel(1);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) { err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    /**
     * プレビューのON/OFFを設定します。
     * @param inOnof             ON/OFF
     * @param execSync           false：非同期 true：同期
     * @param inOperation        コントローラ用完了通知
     * @return EOSError
     */
    public EOSError preview(int inOnof, boolean execSync, EOSCompleteOperation inOperation) {
        // Goes through setPropertyData with property 1284, so it shares its connection and null
        // checks. getProperty does not map 1284, so a failed set announces nothing.
        EOSProperty property =
            EOSProperty.newInstanceProperty
            (1284, EOSDataType.EOS_DATA_TYPE_UINT32, inOnof);
        return setPropertyData(property, execSync, inOperation);
    }

    /**
     * カメラのフォーカスを合わせます。
     * @param inOnof              AFのON/OFF
     * @param execSync           true:　同期　false:　非同期
     * @param inOperation        コントローラ用完了通知
     * @return EOSError
     */
    public EOSError autofocus(int inOnof,
            boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        final int onoff = inOnof;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // Example: with the state ON, autofocus(1) fails with 268435970 and builds no command,
            // while autofocus(0) is queued and sets the state to OFF once it succeeds.
            EOSException.throwIf_((mAfRequestState == EOS_AFREQUEST_STATE_ON
                    && onoff != 0), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435970));
            
            final EOSCompleteOperation userOperation = inOperation;
            EOSEvfAFCommand cmd = new EOSEvfAFCommand(this, inOnof);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    // The state changes only on success, so a failed ON request leaves it OFF and
                    // a later request is still allowed.
                    if (inCommand.getError().getErrorID() == 0) {
                        if (onoff == 0) {
                            mAfRequestState = EOS_AFREQUEST_STATE_OFF;
                        } else {
                            mAfRequestState = EOS_AFREQUEST_STATE_ON;
                        }
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) { err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    public EOSError liveView(boolean inOnoff, int inType,
                boolean sync, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        boolean onoff = inOnoff;
        int lvType = inType;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // 最下位ビットが同期指定
            if (sync) {
                // The lowest bit of the type carries the sync flag. Example: type 6 with sync
                // gives 7, and type 7 without sync gives 6; the other bits pass through unchanged.
                lvType = lvType | 1;
            } else {
                lvType = lvType & ~1;
            }
            final EOSCompleteOperation userOperation = inOperation;
            EOSEvfCommand cmd = new EOSEvfCommand(this, onoff, lvType);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    // Streaming starts or stops only after the camera accepts the request, and
                    // conditionUpdate runs in either case. A failed request leaves the live view
                    // manager untouched.
                    if (inCommand.getError().getErrorID() == 0) {
                        if (onoff)  {
                            EOSLiveViewManager.getInstance().startLiveView();
                        } else {
                            EOSLiveViewManager.getInstance().stopLiveView();
                        }
                        EOSLiveViewManager.getInstance().conditionUpdate();
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) { err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    public EOSError setLiveViewMode(int inMode) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(mLiveViewState, EOSError.MEMORYERROR);
            // Only the cached local state changes; nothing is sent to the camera. A missing state
            // is first created from 0, then the mode is stored and the live view manager
            // re-evaluates.
            if (mLiveViewState.getData() == null) {
                mLiveViewState.setData(new EOSData.EOSLiveViewState(0));
            }
            ((EOSData.EOSLiveViewState)mLiveViewState.getData()).setLiveViewMode(inMode);
            EOSLiveViewManager.getInstance().conditionUpdate();
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) {
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    public EOSError record(int inOnoff, boolean execSync, EOSCompleteOperation inOperation) {
        // Uses 1296, the ID of the cached mRecord. If the set fails, setPropertyData announces
        // mRecord's cached value.
        EOSProperty property =
            EOSProperty.newInstanceProperty(1296,
                    EOSDataType.EOS_DATA_TYPE_UINT32, inOnoff);
        return setPropertyData(property, execSync, inOperation);
    }

    public EOSError driveLens(int inDirection, int inStep,
            boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);

            final EOSCompleteOperation userOperation = inOperation;
            // Direction and step are added into one value before they reach the command, so
            // callers must pass numbers whose sum is the code the command takes.
            EOSDriveLensCommand cmd = new EOSDriveLensCommand(this, inDirection + inStep);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) { err = EOSError.UNKNOWNERROR;
        }
        return err;
    }

    /**
     * 画像をダウンロードします。
     * @param inItem          ダウンロードするアイテム
     * @param execSync        true：同期で実行 false:非同期で実行
     * @param inOperation     コントローラ用完了通知
     * @return EOSError
     */
    public EOSError downloadImage(EOSItem inItem, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));
            DownloadState state = inItem.getDownloadStateImage();
            // Only NONE or DONE may start a download. WAIT or any other in-progress state is
            // refused with 268435972, which the tail block below leaves alone so the running
            // download keeps its state.
            EOSException.throwIf_((state != DownloadState.EOS_DOWNLOAD_STATE_NONE
                    && state != DownloadState.EOS_DOWNLOAD_STATE_DONE), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435972));
            // WAIT is set before the cancel-lock test. A refusal with 268435975 then reaches the
            // tail block, which restores DONE or NONE from the existing image path.
            inItem.setDownloadStateImage(DownloadState.EOS_DOWNLOAD_STATE_WAIT);
            if (mRszComdLockCount.get() > 0) EOSException.throwIfSDKError_(268435975);

            EOSDownloadImageCommand cmd = new EOSDownloadImageCommand(this, inItem);
            cmd.setLevel(3);
            final EOSCompleteOperation userOperation = inOperation;
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    // Success stores the path, marks DONE and fires EOS_EVENT_DOWNLOAD_IMAGE.
                    // Error 268435974, the code the thumbnail path raises for a cancelled request,
                    // clears the path and sets NONE. Any other error keeps DONE only if an earlier
                    // image path is still set.
                    if (cmd.getError().getErrorID() == 0) {
                        cmd.getItem().setImagePath(cmd.getImagePath());
                        cmd.getItem().setDownloadStateImage(DownloadState.EOS_DOWNLOAD_STATE_DONE);
                        EOSEvent event =
                            new EOSEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE, cmd.getItem());
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,
                                ((EOSCameraCommand) inCommand).getCamera(), event);
                    } else if (cmd.getError().getErrorID() == 268435974) {
                        cmd.getItem().setDownloadStateImage(DownloadState.EOS_DOWNLOAD_STATE_NONE);
                        cmd.getItem().setImagePath(null);
                    } else {
                        cmd.getItem().setDownloadStateImage((cmd.getItem().getImagePath() != null)
                                ? DownloadState.EOS_DOWNLOAD_STATE_DONE : DownloadState.EOS_DOWNLOAD_STATE_NONE);
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e) { err = EOSError.UNKNOWNERROR;
        }

        // Every failure except 268435972 puts the item back to DONE or NONE, based on whether it
        // has an image path. A posted command returns NOERR, so the WAIT state stays until its
        // completion runs.
        if (err.getErrorID() != 0
                &&  err.getErrorID() != 268435972
                && inItem != null) {
            inItem.setDownloadStateImage((inItem.getImagePath() != null)
                    ? DownloadState.EOS_DOWNLOAD_STATE_DONE
                            : DownloadState.EOS_DOWNLOAD_STATE_NONE);
        }
        return err;
    }

    /**
     * サムネイルをダウンロードします。
     * @param inItem          ダウンロードするアイテム
     * @param execSync        true：同期で実行 false:非同期で実行
     * @param inOperation     コントローラ用完了通知
     * @return EOSError
     */
    public EOSError downloadThumbnail(EOSItem inItem,
            boolean execSync, EOSCompleteOperation inOperation) {
        // The public form is never a retry, so it runs at level 2, and it is never cancelled.
        return downloadThumbnail(inItem, execSync, false, false, inOperation);
    }

    private EOSError downloadThumbnail(EOSItem inItem,
            boolean execSync, boolean inRetry, boolean inCancel, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));
            final DownloadState state = inItem.getDownloadStateThumbnail();
            EOSException.throwIf_((state != DownloadState.EOS_DOWNLOAD_STATE_NONE
                    && state != DownloadState.EOS_DOWNLOAD_STATE_DONE), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435972));
            // inCancel is tested after the state check but before WAIT is set. The 268435974 it
            // raises goes to the tail block, which rebuilds the state from the thumbnail path.
            EOSException.throwIf_(inCancel, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435974));
            inItem.setDownloadStateThumbnail(DownloadState.EOS_DOWNLOAD_STATE_WAIT);
            if (mThmComdLockCount.get() > 0) { EOSException.throwIfSDKError_(268435975); }

            final EOSCompleteOperation userOperation = inOperation;
            
            EOSDownloadThumbCommand cmd = new EOSDownloadThumbCommand(this, inItem);
            // Busy retries go in at level 1 instead of the usual 2.
            cmd.setLevel(inRetry ? 1 : 2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    EOSDownloadThumbCommand cmd = (EOSDownloadThumbCommand)inCommand;
                    EOSError err = cmd.getError();
                    if (err.getErrorID() == 0) {
                        cmd.getItem().setThumbnailPath(cmd.getThumbnailPath());
                        cmd.getItem().setDownloadStateThumbnail(DownloadState.EOS_DOWNLOAD_STATE_DONE);
                        cmd.getItem().setItemSupport(EOSItem.EOS_ITEM_SUPPORT_OK);
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL,
                                new EOSData.EOSDownloadThumbnail(cmd.getItem(), cmd.getImage()));
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,
                                cmd.getCamera(), event);
                    } else if (err.getErrorID() == 41222) {
                        // ビジーの場合は再試行します。
                        cmd.getItem().setDownloadStateThumbnail(DownloadState.EOS_DOWNLOAD_STATE_NONE);
                        // A busy result (41222) is retried by calling downloadThumbnail again on
                        // the same item with inRetry set. The state is reset to NONE first because
                        // the recursive call rejects WAIT and other in-progress states with
                        // 268435972. cmd.isCancel() is passed through, so a retry of a cancelled
                        // command fails at once with 268435974 instead of being queued. The retry is
                        // always queued: this completion runs while the busy command is still the
                        // current one, which a synchronous send would wait for without end. A
                        // queued retry reports through its own completion; only a refused one is
                        // reported here.
                        EOSError retryErr = downloadThumbnail(cmd.getItem(), false, true, cmd.isCancel(), userOperation);
                        if (retryErr.getErrorID() != 0) {
                            err = retryErr;
                        }
                    } else {
                        cmd.getItem().setDownloadStateThumbnail((cmd.getItem().getThumbnailPath() != null)
                                ? DownloadState.EOS_DOWNLOAD_STATE_DONE
                                        : DownloadState.EOS_DOWNLOAD_STATE_NONE);
                    }
                    // handleComplete is skipped only while err is still 41222, that is while a
                    // retry is on its way. A refused retry's error replaces the busy error before
                    // this test, so the caller is told about it, not the busy one.
                    if (userOperation != null && err.getErrorID() != 41222) {
                        userOperation.handleComplete(err);
                    }
                }
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) {
            err = EOSError.UNKNOWNERROR;
        }

        // As in downloadImage, every failure except 268435972 resets the thumbnail state from its
        // path, so a refused call never leaves the item stuck in WAIT.
        if (err.getErrorID() != 0
                && err.getErrorID() != 268435972
                && inItem != null) {
            inItem.setDownloadStateThumbnail((inItem.getThumbnailPath() != null)
                    ? DownloadState.EOS_DOWNLOAD_STATE_DONE
                            : DownloadState.EOS_DOWNLOAD_STATE_NONE);
        }
         return err;
    }


    public EOSError downloadPreview(EOSItem inItem,
            boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));
            String suffix = EOSItem.getSuffix(inItem.getItemName());
            // Only names whose suffix is CR2, in any letter case, are accepted. Other items fail
            // with 268435979 before the state is touched, and the tail block then recomputes their
            // state.
            EOSException.throwIf_((!suffix.equalsIgnoreCase("CR2")), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435979));

            // Preview shares the image download state, image path and mRszComdLockCount with
            // downloadImage and downloadResizeImage, so a running download of any of the three
            // blocks the other two with 268435972.
            DownloadState state = inItem.getDownloadStateImage();
            EOSException.throwIf_((state != DownloadState.EOS_DOWNLOAD_STATE_NONE
                    && state != DownloadState.EOS_DOWNLOAD_STATE_DONE), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435972));
            inItem.setDownloadStateImage(DownloadState.EOS_DOWNLOAD_STATE_WAIT);

            if (mRszComdLockCount.get() > 0) EOSException.throwIfSDKError_(268435975);

            EOSDownloadPreviewCommand cmd = new EOSDownloadPreviewCommand(this, inItem);
            cmd.setLevel(3);
            final EOSCompleteOperation userOperation = inOperation;
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (cmd.getError().getErrorID() == 0) {
                        cmd.getItem().setImagePath(cmd.getImagePath());
                        cmd.getItem().setDownloadStateImage(DownloadState.EOS_DOWNLOAD_STATE_DONE);
                        EOSEvent event =
                            new EOSEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE, cmd.getItem());
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,
                                ((EOSCameraCommand) inCommand).getCamera(), event);
                    } else if (cmd.getError().getErrorID() == 268435974) {
                        cmd.getItem().setDownloadStateImage(DownloadState.EOS_DOWNLOAD_STATE_NONE);
                        cmd.getItem().setImagePath(null);
                    } else {
                        cmd.getItem().setDownloadStateImage((cmd.getItem().getImagePath() != null)
                                ? DownloadState.EOS_DOWNLOAD_STATE_DONE : DownloadState.EOS_DOWNLOAD_STATE_NONE);
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e) { err = EOSError.UNKNOWNERROR;
        }

        if (err.getErrorID() != 0
                && err.getErrorID() != 268435972
                && inItem != null) {
            inItem.setDownloadStateImage((inItem.getImagePath() != null)
                    ? DownloadState.EOS_DOWNLOAD_STATE_DONE
                            : DownloadState.EOS_DOWNLOAD_STATE_NONE);
        }
        return err;
    }

    public EOSError deleteItem(EOSItem inItem, boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));
            // A delete already requested for the item fails with 268435980. The finally block
            // leaves the flag set in that case, because it belongs to the request already under
            // way.
            EOSException.throwIf_(inItem.getDleteRequest(), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435980));
            inItem.setDleteRequest(true);

            final EOSCompleteOperation userOperation = inOperation;
            EOSDeleteItemCommand cmd = new EOSDeleteItemCommand(this, inItem);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (inCommand.getError().getErrorID() == 0) {
                        // After a successful delete, both cached files are removed and both
                        // download states reset. deleteCacheItem checks the connection itself, so
                        // after a disconnect it returns an error that is ignored here and the
                        // files stay.
                        deleteCacheItem(((EOSDeleteItemCommand) inCommand).getItem(),
                                EOSDeleteTarget.EOS_DELETE_TARGET_ALL);
                    } else {
                        ((EOSDeleteItemCommand) inCommand).getItem().setDleteRequest(false);
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) {
            err = EOSError.UNKNOWNERROR;
        } finally {
            // The flag is cleared on every failed return except that duplicate error. A delete
            // that was sent keeps it; its completion clears it if the camera refuses.
            if (err.getErrorID() != 268435980 && err.getErrorID() != 0 && inItem != null) {
                inItem.setDleteRequest(false);
            }
        }
        return err;
    }

    public EOSError deleteCacheItem(EOSItem inItem, EOSDeleteTarget inTarget) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));
            File file = null;
            // Each file is deleted only when its path is set. The result of File.delete is not
            // checked, so the path and the state are cleared either way.
            if (inTarget != EOSDeleteTarget.EOS_DELETE_TARGET_THUMB_IMAGE
                    && inItem.getImagePath() != null) {
                file = new File(inItem.getImagePath());
                file.delete();
                inItem.setImagePath(null);
                inItem.setDownloadStateImage(DownloadState.EOS_DOWNLOAD_STATE_NONE);
            }
            if (inTarget != EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE
                    && inItem.getThumbnailPath() != null) {
                file = new File(inItem.getThumbnailPath());
                file.delete();
                inItem.setThumbnailPath(null);
                inItem.setDownloadStateThumbnail(DownloadState.EOS_DOWNLOAD_STATE_NONE);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e) {
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }

    public EOSError downloadCancel(EOSItem inItem, EOSCancelTarget inTarget,
            boolean inExecSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        
        List<Class<? extends EOSCommand>> calssList = new ArrayList<Class<? extends EOSCommand>>();
        final EOSCancelTarget target = inTarget;
        boolean isCounted = false;
        
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));
            
            // Choosing the targets also raises the matching counters. New downloads of those kinds
            // are refused with 268435975 until the completion lowers the counters again.
            if (target == EOSCancelTarget.EOS_CANCEL_TARGET_ALL) {
                calssList.add(EOSDownloadImageCommand.class);
                calssList.add(EOSDownloadThumbCommand.class);
                calssList.add(EOSDownloadResizeImageCommand.class);
                calssList.add(EOSDownloadPreviewCommand.class);
                // ALL changes both counters under the instance lock, as its decrement does, so the
                // two move as a pair. The single-counter targets rely on the atomic operations
                // alone.
                synchronized (this) {
                    mRszComdLockCount.getAndIncrement();
                    mThmComdLockCount.getAndIncrement();
                }
            } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE) {
                calssList.add(EOSDownloadImageCommand.class);
                calssList.add(EOSDownloadResizeImageCommand.class);
                calssList.add(EOSDownloadPreviewCommand.class);
                mRszComdLockCount.getAndIncrement();
            } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE) {
                calssList.add(EOSDownloadThumbCommand.class);
                mThmComdLockCount.getAndIncrement();
            }
            isCounted = true;
            // The builder gets a main-looper Handler, the item to match, the command classes and
            // the sync flag. The command goes to sendCancelCommand rather than the normal queue,
            // and its completion is the only place the counters are lowered after a successful
            // hand-over.
            EOSTryCancelCommand cmd = new EOSTryCancelCommand.Builder(this, new Handler(Looper.getMainLooper()))
                    .setCalssList(calssList).setItem(inItem).setExecSync(inExecSync).build();
            
            final EOSCompleteOperation userOperation = inOperation;
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (target == EOSCancelTarget.EOS_CANCEL_TARGET_ALL) {
                        synchronized (EOSCamera.this) {
                            mRszComdLockCount.getAndDecrement();
                            mThmComdLockCount.getAndDecrement();
                        }
                    } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE) {
                        mRszComdLockCount.getAndDecrement();
                    } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE) {
                        mThmComdLockCount.getAndDecrement();
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            // The return value is not used, so this method returns NOERR whenever the hand-over
            // throws nothing.
            EOSCommandProcessor.getInstance().sendCancelCommand(cmd);
        } catch (EOSException e) {
            err = e.getError();
            // An EOSException after the increments undoes them here, because the completion will
            // never run. One thrown by the checks before them has nothing to undo.
            if (isCounted) {
                if (target == EOSCancelTarget.EOS_CANCEL_TARGET_ALL) {
                    synchronized (this) {
                        mRszComdLockCount.getAndDecrement();
                        mThmComdLockCount.getAndDecrement();
                    }
                } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE) {
                    mRszComdLockCount.getAndDecrement();
                } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE) {
                    mThmComdLockCount.getAndDecrement();
                }
            }
         } catch (Exception e) {
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    public EOSError downloadCancelAll(EOSCancelTarget inTarget,
            boolean inExecSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        
        List<Class<? extends EOSCommand>> calssList = new ArrayList<Class<? extends EOSCommand>>();

        final EOSCancelTarget target= inTarget;
        boolean isCounted = false;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            
            if (target == EOSCancelTarget.EOS_CANCEL_TARGET_ALL) {
                calssList.add(EOSDownloadImageCommand.class);
                calssList.add(EOSDownloadThumbCommand.class);
                calssList.add(EOSDownloadResizeImageCommand.class);
                calssList.add(EOSDownloadPreviewCommand.class);
                
                synchronized (this) {
                    mRszComdLockCount.getAndIncrement();
                    mThmComdLockCount.getAndIncrement();
                }
            } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE) {
                calssList.add(EOSDownloadImageCommand.class);
                calssList.add(EOSDownloadResizeImageCommand.class);
                calssList.add(EOSDownloadPreviewCommand.class);
                
                mRszComdLockCount.getAndIncrement();
            } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE) {
                calssList.add(EOSDownloadThumbCommand.class);

                mThmComdLockCount.getAndIncrement();
            }
            isCounted = true;
            
            // Same as downloadCancel, but it passes setItem(null) instead of a specific item.
            EOSTryCancelCommand cmd = new EOSTryCancelCommand.Builder(this, new Handler(Looper.getMainLooper()))
                    .setCalssList(calssList).setItem(null).setExecSync(inExecSync).build();
            
            final EOSCompleteOperation userOperation = inOperation;
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (target == EOSCancelTarget.EOS_CANCEL_TARGET_ALL) {
                        synchronized (EOSCamera.this) {
                            mRszComdLockCount.getAndDecrement();
                            mThmComdLockCount.getAndDecrement();
                        }
                    } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE) {
                        mRszComdLockCount.getAndDecrement();
                    } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE) {
                        mThmComdLockCount.getAndDecrement();
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            // Unlike downloadCancel, the result of sendCancelCommand is returned to the caller.
            err = EOSCommandProcessor.getInstance().sendCancelCommand(cmd);
        } catch (EOSException e) {
            err = e.getError();
            // Only increments already made are undone.
            if (isCounted) {
                if (target == EOSCancelTarget.EOS_CANCEL_TARGET_ALL) {
                    synchronized (this) {
                        mRszComdLockCount.getAndDecrement();
                        mThmComdLockCount.getAndDecrement();
                    }
                } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE) {
                    mRszComdLockCount.getAndDecrement();
                } else if (target == EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE) {
                    mThmComdLockCount.getAndDecrement();
                }
            }
         } catch (Exception e) {
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    public EOSError setRating(EOSItem inItem, int inRating,
            boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // An item from another camera fails with 268435978. A null item throws inside
            // getIsOtherCamera and comes back as UNKNOWNERROR from the generic catch.
            EOSException.throwIf_(inItem.getIsOtherCamera(), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435978));

            final EOSCompleteOperation userOperation = inOperation;
            EOSSetRatingCommand cmd = new EOSSetRatingCommand(this, inItem, inRating);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) { err = EOSError.UNKNOWNERROR;
        }
        return err;
    }

    public EOSError lock() {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // Status 0 is sent only for the first lock; later locks just add to the count. The
            // completion adds the first count only on success, so a failed first lock leaves 0 and
            // the next lock sends the command again.
            EOSSendStatusCommand cmd = new EOSSendStatusCommand(this, 0);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    EOSSendStatusCommand cmd = (EOSSendStatusCommand)inCommand;
                    if (cmd.getError().getErrorID() == 0) {
                        ++mLockCount;
                    }
                }
            });
            // The instance lock is held across the synchronous send, so a second lock cannot read
            // the count until the first send has returned.
            synchronized(this) {
                if (mLockCount == 0) {
                    err = EOSCommandProcessor.getInstance().sendCommand(cmd);
                } else {
                    ++mLockCount;
                }
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) { err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    public EOSError unlock(EOSLockType type) {
        EOSError err = EOSError.NOERR;
        final EOSLockType lockType = type;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // Status 1 is sent only when this unlock would take the count to 0: either the count
            // is 1, or it is positive and the type is ALL_CLEAR.
            EOSSendStatusCommand cmd = new EOSSendStatusCommand(this, 1);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    EOSSendStatusCommand cmd = (EOSSendStatusCommand)inCommand;
                    if (cmd.getError().getErrorID() == 0) {
                        if (lockType == EOSLockType.EOS_LOCK_TYPE_ALL_CLEAR) {
                            mLockCount = 0;
                        } else {
                            --mLockCount;
                        }
                    }
                }
            });
            synchronized(this) {
                // Examples: count 3 with NOMAL gives 2 and sends nothing. Count 1 sends status 1,
                // and success gives 0. Count 3 with ALL_CLEAR sends status 1, and success gives 0.
                // Count 0 with either type sends nothing, leaves 0 and returns NOERR.
                if (mLockCount != 1 &&
                        !(mLockCount > 0 && type == EOSLockType.EOS_LOCK_TYPE_ALL_CLEAR)) {
                    if (mLockCount > 0) {
                        --mLockCount;
                    }
                } else {
                    err = EOSCommandProcessor.getInstance().sendCommand(cmd);
                }
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) { err = EOSError.UNKNOWNERROR;
        }
        return err;
    }

    private EOSError updateStorageInfo() {
        EOSError err = EOSError.NOERR;
        SDK.ObjectContainer container = new SDK.ObjectContainer();

        final List<EOSStorageInfo> storageInfoList;
        // The existing list is reused, so EOSStorageInfo objects held elsewhere, such as a
        // database's target storage, are refreshed in place instead of replaced.
        if (mStorageInfoList == null) {
            storageInfoList = new LinkedList<EOSStorageInfo>();
        } else {
            storageInfoList = mStorageInfoList;
        }

        // Known volume refs get fresh volume info, new ones are appended and nothing is removed.
        // If the child count call fails, the list stays as it was. The method returns NOERR in
        // every case.
        if (SDK.EdsGetChildCount(mCameraRef, container) == 0) {
            int count = container.getInteger();
            // ここで見つかったカードをただ複数のカードを保持するだけになります。
            for (int i = 0; i < count; i++) {
                if (SDK.EdsGetChildAtIndex(mCameraRef, i, container) == 0) {
                    int volumeRef = container.getObjectRef();
                    if (SDK.EdsGetVolumeInfo(volumeRef, container) == 0) {
                        boolean found = false;
                        for (EOSStorageInfo s : storageInfoList) {
                            if (s.getVolumeRef() == volumeRef) {
                                s.setVolumeInfo((VolumeInfo)(container.getObject()));
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            EOSStorageInfo info =
                                new EOSStorageInfo(volumeRef,
                                    ((VolumeInfo)container.getObject()).mStorageID);
                            info.setVolumeInfo((VolumeInfo)(container.getObject()));
                            storageInfoList.add(info);
                        }
                        SDK.EdsRelease(volumeRef);
                    }
                }
            }
        }
        mStorageInfoList = storageInfoList;
        return err;
    }
            
    /**
     * カメラに接続します。
     * @return EOSError
     */
    EOSError connect() {
        EOSError err = EOSError.NOERR;
        try {
            // Already connected returns SEQUENCEERROR and leaves the open session alone.
            EOSException.throwIf_(mIsConnected, EOSError.SEQUENCEERROR);
            mIsConnected = false;
            SDK.ObjectContainer container = new SDK.ObjectContainer();
            EOSException.throwIfSDKError_(SDK.EdsGetCameraList(container));
            int cameraListRef = container.getObjectRef();
            EOSException.throwIfSDKError_(SDK.EdsGetChildCount(cameraListRef, container));
            int count = container.getInteger();
            int newCamera = 0;
            // MACアドレスが一致するカメラを探します。
            for (int i = 0; i < count; i++) {
                EOSException.throwIfSDKError_(SDK.EdsGetChildAtIndex(cameraListRef, i, container));
                newCamera = container.getObjectRef();
                if (SDK.EdsGetUPnPDeviceInfo(newCamera, container) == 0) {
                    UPnPDeviceInfo info = (UPnPDeviceInfo)container.getObject();
                    // The first camera whose UPnP MAC equals mMacAddress is kept, and the loop
                    // ends with its reference still held. Every other child, including one whose
                    // UPnP info cannot be read, is released.
                    if (info.mMacAddress.equals(mMacAddress)) {
                        break;
                    }
                }
                SDK.EdsRelease(newCamera);
                newCamera = 0;
            }
            SDK.EdsRelease(cameraListRef);
            // With no match newCamera is 0, and connect fails here after the list has been
            // released.
            EOSException.throwIf_(newCamera == 0);
            // Stored before any further SDK call, so that if a later step throws, the catch's
            // disconnect can remove the handlers, close the session and release this reference.
            mCameraRef = newCamera;
            EOSException.throwIfSDKError_(SDK.EdsSetPropertyData(newCamera,
                        16777216, 0x22E1, 9, Integer.valueOf(0xC53)));
            // The handlers are given to the SDK by class path and method name, with this instance
            // as the context they receive. Renaming or changing the signature of
            // handlePropertyEvent, handleObjectEvent or handleCameraStateEvent would stop event
            // delivery.
            EOSException.throwIfSDKError_(SDK.EdsSetPropertyEventHandler(newCamera,
                        256, "com/fenrovex/eos/EOSCamera", "handlePropertyEvent", this));
            EOSException.throwIfSDKError_(SDK.EdsSetObjectEventHandler(newCamera,
                        512, "com/fenrovex/eos/EOSCamera", "handleObjectEvent", this));
            EOSException.throwIfSDKError_(SDK.EdsSetCameraStateEventHandler(newCamera,
                        768, "com/fenrovex/eos/EOSCamera", "handleCameraStateEvent", this));
            EOSException.throwIfSDKError_(SDK.EdsOpenSession(newCamera));
            // The storage list is built before mIsConnected becomes true. Property events arriving
            // before that point run their commands directly instead of through the queue; see
            // handlePropertyEvent.
            updateStorageInfo();
            mIsConnected = true;
            
            // Model Idを取得します。
            if (SDK.EdsGetPropertyData(mCameraRef,
                    16777217, 0, container) == 0) {
                // A failed model ID read is ignored, and mModelID keeps its previous value, 0 on
                // the first connect.
                mModelID = (Integer)container.getObject();
            }
            
            // Failures while creating the cache directories are ignored; connect still reports
            // success.
            for (int i = 0; i < sCacheDir.length; i++) {
                try {
                    File subDir =
                        new File(EOSCore.getInstance().getAppContext().getCacheDir(), sCacheDir[i]);
                    if (!subDir.exists()) {
                        subDir.mkdir();
                    }
                } catch (Exception e) {}
            }

        } catch (EOSException e) {
            err = e.getError();
            disconnect();
        } catch (Exception e) { 
            err = EOSError.UNKNOWNERROR;
            disconnect();
        }
        if (!mIsConnected) mCameraRef = 0;
        return err;
    }

    /**
     * カメラの接続を切断します。
     */
    synchronized void disconnect() {
        // Does nothing unless connected, or a failed connect still holds the camera. The order
        // matters: live view and all queued commands are stopped before the handlers are removed
        // and the session closed, so no command runs against a released reference.
        if (mIsConnected || mCameraRef != 0) {
            try {
                EOSLiveViewManager.getInstance().stopLiveView();
                EOSCommandProcessor.getInstance().removeCommand(null);
                if (mStorageInfoList != null) {
                    mStorageInfoList.clear();
                    mStorageInfoList = null;
                }
                if (mCameraRef != 0) {
                    //イベントハンドラーの解除
                    SDK.EdsSetPropertyEventHandler(mCameraRef,
                            256, "com/fenrovex/eos/EOSCamera", null, this);
                    SDK.EdsSetObjectEventHandler(mCameraRef,
                            512, "com/fenrovex/eos/EOSCamera", null, this);
                    SDK.EdsSetCameraStateEventHandler(mCameraRef,
                            768, "com/fenrovex/eos/EOSCamera", null, this);
                    //カメラとの接続を切断します。
                    SDK.EdsCloseSession(mCameraRef);
                    SDK.EdsRelease(mCameraRef);
                    mCameraRef = 0;
                }
                // Set false before the catalog release and the file cleanup. The finally block
                // sets it again in case any earlier step threw.
                mIsConnected = false;
                
                if (mCtgRef != 0) {
                    SDK.EdsRelease(mCtgRef);
                    mCtgRef = 0;
                }
                // deleteAllCacheFiles only starts rm processes and does not wait for them, so
                // files may still be on disk when disconnect returns.
                deleteAllCacheFiles();
                
                mCameraItemDatabase = null;
            } catch (Exception e) {
                //処理なし
            } finally {
                mIsConnected = false;
            }
        }
    }
    
    /**
     * cacheフォルダーを全消去する。
     * @return void
     */
    static void deleteAllCacheFiles() {
        // For each name in sCacheDir under the app's files directory, runs "rm -R" through
        // Runtime.exec. exec returns once the process has started, and every error is ignored, so
        // nothing reports whether the removal happened.
        final Runtime runtime = Runtime.getRuntime();
        for (int i = 0; i < sCacheDir.length; i++)
        {
            try {
                File subDir =
                    new File(EOSCore.getInstance().getAppContext().getFilesDir(), sCacheDir[i]);
                if (subDir.exists()) {
                    String cmd = "rm -R " + subDir.getPath();
                    runtime.exec(cmd);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * プロパティーの変化を通知します。
     * @param inPropertyID プロパティーID
     * @return void
     */
    void notifyPropertyChanged(int inPropertyID) {
        // The property is looked up on the camera that EOSCore reports as connected, not on this
        // instance. With no connected camera, or an ID that getProperty does not map, no event is
        // fired.
        EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
        if (camera != null) {
            EOSProperty property = camera.getProperty(inPropertyID);
            if (property != null) {
                EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED, property);
                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, camera, event);
            }
        }
    }

    /**
     * EOSPropertyを取得します (プライベートアクセサ) 
     * @param inPropertyID プロパティーID
     * @return EOSProperty
     */
    EOSProperty getProperty(int inPropertyID) {
        EOSProperty property = null;
        // The public IDs are always mapped. The inner switch runs only after enablePrivateKey, and
        // any other ID gives null, which setProperty, setPropertyDesc and notifyPropertyChanged
        // all treat as "ignore".
        switch (inPropertyID) {
        case 1025:
            property = mDriveMode;
            break;
        case 1024:
            property = mAEMode;
            break;
        case 1027:
            property = mMeteringMode;
            break;
        case 1028:
            property = mAFMode;
            break;
        case 1029:
            property = mAv;
            break;
        case 1030:
            property = mTv;
            break;
        case 1026:
            property = mISO;
            break;
        case 1031:
            property = mExpComp;
            break;
        case 256:
            property = mImageQuality;
            break;
        case 262:
            property = mWB;
            break;
        case 1280:
            property  = mLiveViewState;
            break;
        case 1296:
            property = mRecord;
            break;
        case 1034:
            property = mAvailableShots;
            break;
        case 8:
            property = mBatteryLevel;
            break;
        case 16777282:
            property = mShowImageConfig;
            break;
        case 9:
            property = mCFn;
            break;
        case 16778261:
            property = mTempStatus;
            break;
        case 1046:
            property = mLensStatus;
            break;
        case 1281:
            property = mEvfMode;
            break;
        case 1294:
            property = mEvfAfMode;
            break;
        default:
            // 非公開プロパティはプライベートKey開放時のみ対応
            if (sOpenPrivateKey) {
                switch (inPropertyID){
                    case 16777238:
                        property = mUtcDate;
                        break;
                    case 16777239:
                        property = mTimeZone;
                        break;
                    case 16777240:
                        property = mSummerTime;
                        break;
                    case 16778511:
                        property = mCreativeFilter;
                        break;
                    case 16778275:
                        property = mMovieSetting;
                        break;
                    case 16778289:
                        property = mAspect;
                        break;
                    case 16778291:
                        property = mContinuousAf;
                        break;
                    case 16778302:
                        property = mMovieServoAf;
                        break;
                    default:
                        property = null;
                        break;
                }
            }
            break;
        }
        return property;
    }

    /**
    * EOSPropertyセット (プライベートアクセサ)
    * @param inPropertyID プロパティーID
    * @param inData プロパティーによって、データの属性値が違う
    */
    void setProperty(int inPropertyID, Object inData) {
        EOSProperty property = getProperty(inPropertyID);
        if (property != null) {
            // 1280 is wrapped in EOSLiveViewState and 16778275 in EOSMovieParam; any other mapped
            // ID stores inData unchanged. IDs that getProperty does not map are dropped.
            if (inPropertyID == 1280) {
                property.setData(new EOSData.EOSLiveViewState(inData));
            } else if (inPropertyID == 16778275) {
                int intValue = ((Integer)inData).intValue();
                property.setData(new EOSData.EOSMovieParam(intValue));
            } else {
                property.setData(inData);
                // For ID 9 the stored value is cast to EOSCustomFunction and also filed in
                // mCustomFunction under its own ID. So mCFn keeps only the latest function, while
                // the map keeps one entry per ID.
                if (inPropertyID == 9) {
                    EOSData.EOSCustomFunction cfn =
                        ((EOSData.EOSCustomFunction)inData);
                    mCustomFunction.put(cfn.getId(), cfn);
                }
            }
        }
    }
    
    /**
     * EOSDispInfoセット (プライベートアクセサ)
     * @param inDispInfoID DispInfoID
     * @param inKind 表示種別
     * @param inValue 表示・押下光状態
     */
    EOSDispInfo setDispInfo(int inDispInfoID, int inKind, int inValue) {
        EOSDispInfo dispInfo = null;
        // Each display slot is created once and then changed in place, so an EOSDispInfo already
        // handed out in an event reflects later updates. Example: two updates for ID 1 return the
        // same object, holding the second kind and value. IDs other than 1, 2, 3, 5 and 7 return
        // null, and the caller then fires no event.
        switch (inDispInfoID) {
            case 2: //絞り値
                if (mAvDisp == null) {
                    mAvDisp = EOSDispInfo.createIntData(2, inKind, inValue);
                } else {
                    mAvDisp.setKind(inKind);
                    mAvDisp.setValue(inValue);
                }
                dispInfo = mAvDisp;
                break;
            case 1: //シャッター速度
                if (mTvDisp == null) {
                    mTvDisp = EOSDispInfo.createIntData(1, inKind, inValue);
                } else {
                    mTvDisp.setKind(inKind);
                    mTvDisp.setValue(inValue);
                }
                dispInfo = mTvDisp;
                break;
            case 3: //ISO感度
                if (mISODisp == null) {
                    mISODisp = EOSDispInfo.createIntData(3, inKind, inValue);
                } else {
                    mISODisp.setKind(inKind);
                    mISODisp.setValue(inValue);
                }
                dispInfo = mISODisp;
                break;
            case 5: //露出補正
                if (mMesComp == null) {
                    mMesComp = EOSDispInfo.createIntData(5, inKind, inValue);
                } else {
                    mMesComp.setKind(inKind);
                    mMesComp.setValue(inValue);
                }
                dispInfo = mMesComp;
                break;
            case 7: //カウントダウン
                if (mCountDown == null) {
                    mCountDown = EOSDispInfo.createIntData(7, inKind, inValue);
                } else {
                    mCountDown.setKind(inKind);
                    mCountDown.setValue(inValue);
                }
                dispInfo = mCountDown;
                break;
            default:
        }
        return dispInfo;
    }
    
    /**
     * 現在のディスプレイの状態を取得します。
     * @return　ディスプレイの状態
     */
    public int getDispInfoState() {
        return mDispInfoState;
    }
    
    /**
     * ディスプレイの状態を設定します。
     * @param inDispInfoState ディスプレイの状態
     */
    void setDispInfoState(int inDispInfoState) {
        mDispInfoState = inDispInfoState;
    }
    
    /**
     * プライベートKeyの開放
     *
     * @return void
     */
    static void enablePrivateKey() {
        sOpenPrivateKey = true;
    }
    
    @SuppressWarnings("unchecked")
    void setPropertyDesc(int inPropertyID,
                    Object inPropertyDesc, Object inPropAccessObject) {
        EOSProperty property = getProperty(inPropertyID);
        if (property != null) {
            
            // For 16778275 each allowed value is unboxed as an Integer and wrapped in
            // EOSMovieParam. For other IDs the list is stored as given, null included.
            if (inPropertyDesc != null &&
                inPropertyID == 16778275) {
                ArrayList<Object> propertyDesc = new ArrayList<Object>();

                for (Object data : (ArrayList<Object>)inPropertyDesc) {
                    int intValue = ((Integer)data).intValue();
                    propertyDesc.add(new EOSData.EOSMovieParam(intValue));
                }
                property.setAvailList(propertyDesc);
            } else {
                property.setAvailList((ArrayList<Object>)inPropertyDesc);
            }
            
            // Unboxed to int, so inPropAccessObject must be a non-null Integer whenever the
            // property is mapped.
            property.setPropAccess((Integer)inPropAccessObject);
        }
    }
    //handleが通知を行う
    protected static void handlePropertyEvent(int inEvent,
            int inPropertyID, int inParam, Object inContext) {
        // 257 re-reads the changed property's value and 258 re-reads its list of allowed values;
        // any other event builds no command.
        EOSCameraCommand cmd = null;
        switch (inEvent) {
            case 257: // プロパティ変更
                // inParam is passed along with the property ID to the read command.
                cmd = new EOSGetPropertyCommand((EOSCamera)inContext, inPropertyID, inParam);
                cmd.setLevel(2);
                cmd.setCompletion(new EOSCommandCompletion() {
                    @Override
                    public void commandCompletion(EOSCommand inCommand) {
                        int propertyID = ((EOSGetPropertyCommand) inCommand).getPropertyID();
                        ((EOSCameraCommand) inCommand).getCamera().notifyPropertyChanged(propertyID);
                        // For the live view property, any remote state other than OFF starts
                        // streaming and OFF stops it. The camera's report drives the live view
                        // manager even when no local request was made.
                        if (propertyID == 1280) {
                        	EOSProperty property = ((EOSCameraCommand) inCommand).getCamera().
                        		getProperty(propertyID);
                        	if (property != null) {
                        		if (((EOSData.EOSLiveViewState)property.getData()).
                        				getRemoteState() != EOSData.EOS_LIVEVIEW_REMOTE_STATE_OFF) {
                                    EOSLiveViewManager.getInstance().startLiveView();
                        		} else {
                                    EOSLiveViewManager.getInstance().stopLiveView();
                        		}
                                EOSLiveViewManager.getInstance().conditionUpdate();
                        	}
                        }
                    }
                });
                break;
            case 258: // 設定可能値の変更
                cmd = new EOSGetPropertyDescCommand((EOSCamera)inContext, inPropertyID);
                cmd.setLevel(2);
                cmd.setCompletion(new EOSCommandCompletion() {
                        @Override
                    public void commandCompletion(EOSCommand inCommand) {
                        // The event is fired even when getProperty returns null for an unmapped
                        // ID, so listeners may receive a null property.
                        EOSProperty property =
                            ((EOSCameraCommand)inCommand).getCamera().getProperty(
                                ((EOSGetPropertyDescCommand)inCommand).getPropertyID());
                        EOSEvent event =
                            new EOSEvent(EOSEvent.EventID.EOS_EVENT_PROPERTY_AVAILLIST_CHANGED, property);
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,
                                ((EOSCameraCommand)inCommand).getCamera(), event);
                    }
                });
                break;
            default:
                break;
        }
        if (cmd != null) {
            // Before connect sets mIsConnected, or after disconnect, the command runs at once on
            // the calling thread instead of going through the processor.
            if (!((EOSCamera)inContext).isConnected()) {
                cmd.executeCommand();
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        }
    }

    //ここでイベントに従って行動を変える
    protected static void handleObjectEvent(int inEvent, int inRef, Object inContext) {
        // Each case handles one SDK object event. Every case releases inRef before returning: the
        // simple cases after posting their command, case 526 after taking its own retain.
        EOSCameraCommand cmd = null;
        switch (inEvent) {
            // For a storage event, the volume info of inRef is read once per known storage. A
            // storage whose ID matches, ignoring bit 0, takes the new ref and info. If it is the
            // database's target, its items are emptied and reloaded. EOS_EVENT_STORAGE_FORMATED is
            // then fired for it.
            case 514: {
                EOSCamera camera = (EOSCamera)inContext;
                int storageID = 0;
                for (EOSStorageInfo storageInfo : camera.getStorageInfoList()) {
                    ObjectContainer container = new ObjectContainer();
                    if (SDK.EdsGetVolumeInfo(inRef, container) == 0) {
                        storageID = ((VolumeInfo)container.getObject()).mStorageID;
                        // Example: 0x00020001 and 0x00020000 both mask to 0x00020000, so they
                        // count as the same storage.
                        if ((storageInfo.getStorageId() & 0xFFFFFFFE) == (storageID & 0xFFFFFFFE)) {
                            storageInfo.setVolumeRef(inRef);
                            storageInfo.setVolumeInfo((VolumeInfo)(container.getObject()));
                            if (((camera.getCameraItemDatabasePrivate() != null)) &&
                                    camera.getCameraItemDatabasePrivate().getTargetStorage().getStorageId() == storageID) {
                                // 再読み込みを行う.
                                camera.getCameraItemDatabasePrivate().setItems(null);
                                cmd = new EOSDirectoryTreeCommand(camera, inRef, 0);
                                cmd.setCompletion(new EOSCommandCompletion() {
                                    @Override
                                    public void commandCompletion(EOSCommand inCommand) {
                                        if (inCommand.getError().getErrorID() == 0) {
                                            EOSCamera camera = ((EOSCameraCommand)inCommand).getCamera();
                                            List<EOSItem> itemList = ((EOSDirectoryTreeCommand)inCommand).getItemList();
                                            // An empty result leaves the database with the null
                                            // item list set above.
                                            if (itemList.size() != 0) {
                                                camera.getCameraItemDatabasePrivate().setItems(itemList);
                                            }
                                        }
                                    }
                                });
                                // コマンドの実行.
                                if (cmd != null) EOSCommandProcessor.getInstance().postCommand(cmd);
                            }
                            EOSEvent event =
                                new EOSEvent(EOSEvent.EventID.EOS_EVENT_STORAGE_FORMATED, storageInfo);
                            EOSEventBroadcaster.getInstance().fireEvent(
                                    EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                        }
                    }
                }
                //CatalogInfoが変更されます。
                if (camera.getCameraItemDatabase() != null &&
                    camera.getCameraItemDatabase().getTargetStorage().getStorageId() == storageID) {
                    // storageID holds the ID read for the last storage in the loop. The change
                    // notice is sent only if the database's filter includes the formatted bit.
                    if ((camera.getCameraItemDatabase().getFilterNotifyChangeInfo()
                            & EOSEvent.EOS_ITEM_DATABASE_STORAGE_FORMATED) != 0) {
                        HashMap<String, Object> info = new HashMap<String, Object>();
                        info.put("EOS_ITEM_DATABASE", camera.getCameraItemDatabase());
                        info.put("EOS_CHANGE_INFO", EOSEvent.EOS_ITEM_DATABASE_STORAGE_FORMATED);
                        // 変更を通知します。
                        EOSEvent event =
                            new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
                        EOSEventBroadcaster.getInstance().
                           fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                    }
                }
                SDK.EdsRelease(inRef);
                break;
            }
            // A folder changed: its tree is read again with volume 0 and the folder ref. If a
            // database exists, its cache is cleared and the folder's items are updated. Each
            // returned item that has a type is announced as EOS_EVENT_ITEM_REMOVED, followed by
            // one database change notice if the filter asks for it.
            case 515:
                cmd = new EOSDirectoryTreeCommand((EOSCamera)inContext, 0, inRef);
                cmd.setCompletion(new EOSCommandCompletion() {
                    @Override
                    public void commandCompletion(EOSCommand inCommand) {
                        if (inCommand.getError().getErrorID() == 0) {
                            final EOSCamera camera = ((EOSDirectoryTreeCommand)inCommand).getCamera();
                            if ((camera.getCameraItemDatabasePrivate() != null)) {
                                camera.getCameraItemDatabasePrivate().clearCache();
                                List<EOSItem> itemList =
                                    ((EOSDirectoryTreeCommand)inCommand).getItemList();
                                List<EOSItem> items =
                                    camera.getCameraItemDatabasePrivate().updateDirectoryItemRef(inRef, itemList);
                                for (EOSItem removeItem : items) {
                                    if (removeItem.getItemType() != null) {
                                        // イベントを発行して通知します。
                                        EOSEvent event =
                                            new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED, removeItem);
                                        EOSEventBroadcaster.getInstance().
                                            fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                                    }
                                }
                                //EOSItemDatabaseより更新通知を行う。
                                if (items.size() != 0 && camera.getCameraItemDatabase() != null) {
                                    // The database change notice is sent only when something
                                    // was removed and the filter includes the removed bit.
                                    if ((camera.getCameraItemDatabase().getFilterNotifyChangeInfo()
                                            & EOSEvent.EOS_ITEM_DATABASE_ITEM_REMOVED) != 0) {
                                        HashMap<String, Object> info = new HashMap<String, Object>();
                                        info.put("EOS_ITEM_DATABASE", camera.getCameraItemDatabase());
                                        info.put("EOS_CHANGE_INFO", EOSEvent.EOS_ITEM_DATABASE_ITEM_REMOVED);
                                        // 変更を通知します。
                                        EOSEvent event =
                                            new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
                                        EOSEventBroadcaster.getInstance().
                                           fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                                    }
                                }
                            }
                        }
                    }
                });
                // コマンドの実行.
                if (cmd != null) EOSCommandProcessor.getInstance().postCommand(cmd);
                SDK.EdsRelease(inRef);
                break;
            // An object was added: the tree command, given false, reads it, and only the first
            // item returned is used. A database is created empty if none exists, so this works
            // even before initCameraItemDatabase.
            case 516:
                cmd = new EOSDirectoryTreeCommand((EOSCamera)inContext, 0, inRef, false);
                cmd.setCompletion(new EOSCommandCompletion() {
                    @Override
                    public void commandCompletion(EOSCommand inCommand) {
                        List<EOSItem> itemList =((EOSDirectoryTreeCommand)inCommand).getItemList();
                        if (itemList.size() != 0) {
                            EOSCamera camera = ((EOSDirectoryTreeCommand)inCommand).getCamera();
                            EOSItem item = itemList.get(0);
                            // The empty database is made through the private setter, so
                            // getCameraItemDatabase reports it only once that database says it is
                            // initialized.
                            if (camera.getCameraItemDatabasePrivate() == null) {
                                camera.setCameraItemDatabasePrivate(EOSItemDatabase.newInstanceWithEmpty());
                            }
                            if (camera.getCameraItemDatabasePrivate() != null) {
                                camera.getCameraItemDatabasePrivate().addItem(item);
                            }
                            if (item.getItemType() != null) {
                                // イベントを発行して通知します。
                                EOSEvent event =
                                    new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_ADDED, item);
                                EOSEventBroadcaster.getInstance().
                                    fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,
                                        ((EOSCameraCommand)inCommand).getCamera(), event);
                            }
                            //EOSItemDatabaseより更新通知を行う。
                            if (camera.getCameraItemDatabase() != null) {
                                // Typed items are reported as items added and untyped ones (folders)
                                // as folders added. The notice is sent when the filter has any bit
                                // set, not only those bits.
                                int notifyType =
                                    (item.getItemType() != null)?
                                            EOSEvent.EOS_ITEM_DATABASE_ITEM_ADDED
                                            : EOSEvent.EOS_ITEM_DATABASE_FOLDER_ADDED;
                                if(camera.getCameraItemDatabase().getFilterNotifyChangeInfo() != 0) {
                                    HashMap<String, Object> info = new HashMap<String, Object>();
                                    info.put("EOS_ITEM_DATABASE", camera.getCameraItemDatabase());
                                    info.put("EOS_CHANGE_INFO", notifyType);
                                    // 変更を通知します。
                                    EOSEvent event =
                                        new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
                                    EOSEventBroadcaster.getInstance().
                                       fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, camera, event);
                                }
                            }
                        }
                    }
                });
                // コマンドの実行.
                if (cmd != null) EOSCommandProcessor.getInstance().postCommand(cmd);
                SDK.EdsRelease(inRef);
                break;
            // The removal itself is done in ItemRemovedCompletion, run from a plain
            // EOSCameraCommand so it happens in turn with the other queued commands.
            case 517:
                cmd = new EOSCameraCommand((EOSCamera)inContext);
                cmd.setCompletion(new ItemRemovedCompletion(inRef, inContext));
                // コマンドの実行.
                if (cmd != null) EOSCommandProcessor.getInstance().postCommand(cmd);
                SDK.EdsRelease(inRef);
                break;
            // Attribute change: the item is looked up by ref in the private database, and an
            // unknown item is ignored. If reading the attribute fails, the event still fires with
            // the old attribute.
            case 518:
                cmd = new EOSCameraCommand((EOSCamera)inContext);
                cmd.setCompletion(new EOSCommandCompletion() {
                    @Override
                    public void commandCompletion(EOSCommand inCommand) {
                        EOSItem item = null;
                        EOSCamera camera = ((EOSCameraCommand)inCommand).getCamera();
                        if ((camera.getCameraItemDatabasePrivate() != null)) {
                            item = camera.getCameraItemDatabasePrivate().findItem(inRef);
                        }
                        if (item != null) {
                            //ファイルの属性値の変更
                            ObjectContainer container = new ObjectContainer();
                            if (SDK.EdsGetAttribute(inRef, container) == 0) {
                                int attribute = container.getInteger();
                                item.setAttribute(attribute);
                            }
                            
                            EOSEvent event =
                                new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_ATTRIBUTE_CHANGED, item);
                            EOSEventBroadcaster.getInstance().
                                fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
                        }

                    }
                });
                // コマンドの実行.
                if (cmd != null) EOSCommandProcessor.getInstance().postCommand(cmd);
                SDK.EdsRelease(inRef);
                break;
            // Content change is handled in ItemContentChangedCompletion, queued the same way as a
            // removal.
            case 519:
                cmd = new EOSCameraCommand((EOSCamera)inContext);
                cmd.setCompletion(new ItemContentChangedCompletion(inRef, inContext));
                // コマンドの実行.
                if (cmd != null) EOSCommandProcessor.getInstance().postCommand(cmd);
                SDK.EdsRelease(inRef);
                break;
            // Transfer request: the command's completion fires EOS_EVENT_ITEM_REQUEST_TRANSFER
            // with the command's item and releases the command's own ref afterwards.
            case 520:
                cmd = new EOSRequestTransferCommand((EOSCamera)inContext, inRef);
                cmd.setCompletion(new EOSCommandCompletion() {
                    @Override
                    public void commandCompletion(EOSCommand inCommand) {
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_REQUEST_TRANSFER,
                                ((EOSRequestTransferCommand)inCommand).getItem());
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,
                                ((EOSCameraCommand)inCommand).getCamera(), event);
                        SDK.EdsRelease(((EOSRequestTransferCommand)inCommand).getRef());
                    }
                });
                // コマンドの実行.
                if (cmd != null) EOSCommandProcessor.getInstance().postCommand(cmd);
                SDK.EdsRelease(inRef);
                break;
            // A catalog check finished. An extra retain keeps the volume alive after inRef is
            // released, and the follow-up runs 10 ms later on the main looper.
            // handleCtgInfoCheckCompleted releases that retain.
            case 526: {
                final EOSCamera camera = (EOSCamera)inContext;
                final int volumeRef = inRef;
                final Handler handler = new Handler(Looper.getMainLooper());
                SDK.EdsRetain(volumeRef);
                SDK.EdsRelease(inRef);
                Runnable idle = new Runnable() {
                    @Override
                    public void run() {
                        camera.handleCtgInfoCheckCompleted(volumeRef);
                    }
                };
                handler.postDelayed(idle, 10); // 10msec遅らせる
                break;
            }
            default:
                // Events with no case release any non-zero ref and do nothing else.
                if (inRef != 0) {
                    SDK.EdsRelease(inRef);
                }
                break;
        }
    }
    
    /**
     * Takes over one reference to inVolRef and releases it on each path that ends: when the camera
     * is gone, or after marking the storage with that volume ref as having a catalog and
     * refreshing the database that targets it. While the storage list is not built yet, it retries
     * every 10 ms on the calling thread's Looper and keeps the reference.
     */
    private void handleCtgInfoCheckCompleted(int inVolRef) {
        final int volRef = inVolRef;
        if (mStorageInfoList == null && mCameraRef == 0) {
            // The camera has gone, so its storage list will not come.
            SDK.EdsRelease(volRef);
        } else if (mStorageInfoList == null) {
            // ストレージ情報が揃うまで再試行します。
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleCtgInfoCheckCompleted(volRef);
                }
             }, 10);
        } else if (mStorageInfoList != null){
            // A volume ref that matches no storage marks nothing, but the reference is still
            // released below.
            for (EOSStorageInfo storageInfo : mStorageInfoList) {
                if (storageInfo.getVolumeRef() != volRef) continue;
                storageInfo.setHasCatalog(true);
                if ((mCameraItemDatabase != null) && mCameraItemDatabase.getTargetStorage().getVolumeRef() == volRef) {
                    mCameraItemDatabase.updateCatalogInfo();
                }
                break;
            }
            SDK.EdsRelease(volRef);
        }
    }

    //ここでイベントを通知する
    protected static void handleCameraStateEvent(int inEvent, int inParam, Object inContext) {
        // 771, 795, 770, 773 and 777 queue a command or fire an event for this camera; 769
        // disconnects; other values are ignored.
        EOSCameraCommand command = null;
        EOSEvent event = null;
        switch (inEvent) {
            // 771 queues an EOSSendCameraCommand with parameter 1 and no completion.
            case 771:
                command = new EOSSendCameraCommand((EOSCamera) inContext,
                        1);
                command.setLevel(2);
                EOSCommandProcessor.getInstance().postCommand(command);
                break;
            case 773:
                // 773, 777 and 770 are passed on at once as events carrying inParam, with no
                // command.
                event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_SHOOTING_ERROR, inParam);
                EOSEventBroadcaster.getInstance().fireEvent(
                        EOSEvent.EventType.EOS_CAMERA_EVENT, (EOSCamera)inContext, event);
                break;
            case 777:
                event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_AF_RESULT, inParam);
                EOSEventBroadcaster.getInstance().fireEvent(
                        EOSEvent.EventType.EOS_CAMERA_EVENT, (EOSCamera)inContext, event);
                break;
            case 795:
                // Reads the display info for inParam. A state change is announced only with the
                // private key open, and only when it differs from the stored state. A kind or
                // value of -1 skips the display update.
                command = new EOSGetDispInfoCommand((EOSCamera) inContext, inParam);
                command.setLevel(2);
                command.setCompletion(new EOSCommandCompletion() {
                    @Override
                    public void commandCompletion(EOSCommand inCommand) {
                        // ディスプレイ状態の通知はプライベートKey開放時のみ
                        if (sOpenPrivateKey) {
                            int state = ((EOSGetDispInfoCommand)inCommand).getState();
                            if (state != -1 &&
                                ((EOSCameraCommand) inCommand).getCamera().getDispInfoState() != state) {
                                ((EOSCameraCommand)inCommand).getCamera().
                                        setDispInfoState(state);
                                EOSEvent event = new EOSEvent(
                                        EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED, state);
                                EOSEventBroadcaster.getInstance().fireEvent(
                                        EOSEvent.EventType.EOS_CAMERA_EVENT,
                                        ((EOSCameraCommand)inCommand).getCamera(), event);
                            }
                        }
                        // Both kind and value must be set; setDispInfo returns null for an unknown
                        // display ID, and then no event fires.
                        if (((EOSGetDispInfoCommand)inCommand).getKind() != -1 &&
                                ((EOSGetDispInfoCommand)inCommand).getValue() != -1) {
                            EOSDispInfo dispInfo =
                                ((EOSCameraCommand)inCommand).getCamera().setDispInfo(
                                    ((EOSGetDispInfoCommand)inCommand).getDispInfoID(),
                                    ((EOSGetDispInfoCommand)inCommand).getKind(),
                                    ((EOSGetDispInfoCommand)inCommand).getValue());
                            if (dispInfo != null) {
                                EOSEvent event = new EOSEvent(
                                    EOSEvent.EventID.EOS_EVENT_DISP_INFO_CHANGED, dispInfo);
                                EOSEventBroadcaster.getInstance().fireEvent(
                                    EOSEvent.EventType.EOS_CAMERA_EVENT,
                                    ((EOSCameraCommand)inCommand).getCamera(), event);
                            }
                        }
                    }
                });
                if (command != null) EOSCommandProcessor.getInstance().postCommand(command);
                break;
            case 770:
                event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_JOBSTATE_CHANGED, inParam);
                EOSEventBroadcaster.getInstance().fireEvent(
                        EOSEvent.EventType.EOS_CAMERA_EVENT, (EOSCamera)inContext, event);
                break;
            case 769:
                // 769 disconnects at once on the calling thread, which also clears queued commands
                // and the item database.
                EOSCamera camera = (EOSCamera)inContext;
                camera.disconnect();
                break;
            default:
                break;
        }
    }
    
    /**
    * コマンド実行の失敗、ステータス変化について報告します。
    * @param inError エラー情報.
    * @param inCommand EOSカメラコマンド.
    */
    void notifyCommandError(EOSError inError, EOSCameraCommand inCommand) {
        boolean isSendEvent = true;
        // Busy errors (41222) from thumbnail downloads are not announced, because the thumbnail
        // completion retries them. The class is matched by its simple name as a string, so
        // renaming EOSDownloadThumbCommand would bring those events back.
        if (inError.getErrorID() == 41222) {
            if (inCommand.getClass().getSimpleName().equals("EOSDownloadThumbCommand")) {
                isSendEvent = false;
            }
        }
        if (isSendEvent) {
            EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_ERROR,
                inError);
            EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,
                    inCommand.getCamera(), event);
        }
    }
    
    public EOSError downloadResizeImage(EOSItem inItem,
            EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            EOSException.throwIfNull_(inItem, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));
            // Items from another camera fail with 268435976 before the image quality is tested.
            EOSException.throwIf_(inItem.getIsOtherCamera(), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435976));
            // 対象外の画質ではリサイズ画像のダウンロードはできない
            EOSException.throwIf_((inItem.getImageQuality() == 0x0F13FF0F), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435977));
            EOSException.throwIf_((inItem.getImageQuality() == 0x1013FF0F), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435977));
            // The low 16 bits are moved to the high half and the low half is set to 0xFF0F.
            // Example: quality 0x00000F13 gives 0x0F13FF0F, so an item is refused if either its
            // full quality or its low half matches one of the two listed values.
            EOSException.throwIf_((((inItem.getImageQuality() & 0x0000FFFF) << 16) | 0x0000FF0F) == 0x0F13FF0F, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435977));
            EOSException.throwIf_((((inItem.getImageQuality() & 0x0000FFFF) << 16) | 0x0000FF0F) == 0x1013FF0F, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435977));
            
            DownloadState state = inItem.getDownloadStateImage();
            EOSException.throwIf_((state != DownloadState.EOS_DOWNLOAD_STATE_NONE
                    && state != DownloadState.EOS_DOWNLOAD_STATE_DONE), new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435972));
            // Like downloadImage, WAIT is set before the cancel-lock test, and the tail block
            // restores DONE or NONE if the lock refuses the request.
            inItem.setDownloadStateImage(DownloadState.EOS_DOWNLOAD_STATE_WAIT);

            if (mRszComdLockCount.get() > 0) EOSException.throwIfSDKError_(268435975);

            EOSDownloadResizeImageCommand cmd =
                new EOSDownloadResizeImageCommand(this, inItem);
            cmd.setLevel(3);
            final EOSCompleteOperation userOperation = inOperation;
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (cmd.getError().getErrorID() == 0) {
                        cmd.getItem().setImagePath(cmd.getImagePath());
                        cmd.getItem().setDownloadStateImage(DownloadState.EOS_DOWNLOAD_STATE_DONE);
                        EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE, cmd.getItem());
                        EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,
                                ((EOSCameraCommand)inCommand).getCamera(), event);
                    } else if (cmd.getError().getErrorID() == 268435974) {
                        cmd.getItem().setDownloadStateImage(DownloadState.EOS_DOWNLOAD_STATE_NONE);
                        cmd.getItem().setImagePath(null);
                    } else {
                        cmd.getItem().setDownloadStateImage((cmd.getItem().getImagePath() != null)
                                ? DownloadState.EOS_DOWNLOAD_STATE_DONE
                                        : DownloadState.EOS_DOWNLOAD_STATE_NONE);
                    }
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }
            });
            // Always posted, with no synchronous form, so the return value reflects only the
            // checks above.
            EOSCommandProcessor.getInstance().postCommand(cmd);
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) {
            err = EOSError.UNKNOWNERROR;
        }

        if (err.getErrorID() != 0
                && err.getErrorID() != 268435972
                && inItem != null) {
            inItem.setDownloadStateImage((inItem.getImagePath() != null)
                    ? DownloadState.EOS_DOWNLOAD_STATE_DONE
                            : DownloadState.EOS_DOWNLOAD_STATE_NONE);
        }
        return err;
    }
    
    
    public EOSError setTouchAFPosition(final int inPosX, final int inPosY,
            boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // Negative coordinates are refused with PARAMERROR. No upper bound and no model
            // support is checked here.
            EOSException.throwIf_((inPosX < 0 || inPosY < 0), EOSError.PARAMERROR);
            
            final EOSCompleteOperation userOperation = inOperation;
            EOSTouchAFPositionCommand cmd = new EOSTouchAFPositionCommand(this, inPosX, inPosY);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }            
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) {
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }

    public EOSError passThrough(EOSPassThrough inOutValue,
            boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIf_(!mIsConnected, EOSError.NOTCONNECTEDERROR);
            // A null value is refused with 268435971; otherwise it is handed to the command
            // unchanged.
            EOSException.throwIfNull_(inOutValue, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));
            
            final EOSCompleteOperation userOperation = inOperation;
            EOSPassThroughCommand cmd = new EOSPassThroughCommand(this, inOutValue);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion(){
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    if (userOperation != null) {
                        userOperation.handleComplete(inCommand.getError());
                    }
                }            
            });
            if (execSync) {
                err = EOSCommandProcessor.getInstance().sendCommand(cmd);
            } else {
                EOSCommandProcessor.getInstance().postCommand(cmd);
            }
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e1) {
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
    
    public EOSError saveTo(int inSaveTo,
            boolean execSync, EOSCompleteOperation inOperation) {
        EOSError err = EOSError.NOERR;
        
        final EOSCompleteOperation userOperation = inOperation;
        // Unlike the other entry points, no mIsConnected check is made and there is no catch, so
        // the command is built and dispatched in any connection state.
        EOSSaveSettingCommand cmd = new EOSSaveSettingCommand(this, inSaveTo);
        cmd.setLevel(2);
        cmd.setCompletion(new EOSCommandCompletion(){
            @Override
            public void commandCompletion(EOSCommand inCommand) {
                if (userOperation != null) {
                    userOperation.handleComplete(inCommand.getError());
                }
            }            
        });
        if (execSync) {
            err = EOSCommandProcessor.getInstance().sendCommand(cmd);
        } else {
            EOSCommandProcessor.getInstance().postCommand(cmd);
        }
        
        return err;
    }
    
    /**
     * 設定値の保存先を指定して保存する
     */
    static class EOSSaveSettingCommand extends EOSCameraCommand {
        /**
         * Destination value passed unchanged to SDK.SaveTo.
         */
        private int mSaveTo;
        
        public EOSSaveSettingCommand(EOSCamera inCamera, int inSaveTo) {
            super(inCamera);
            mSaveTo = inSaveTo;
        }
        
        @Override
        public void executeCommand() {
            try {
                // Runs against the camera ref as it is when the command executes. A failing SDK
                // code becomes mError through throwIfSDKError_, and any other exception becomes
                // UNKNOWNERROR.
                int errCode = SDK.SaveTo(mCamera.getCameraRef(), mSaveTo);
                EOSException.throwIfSDKError_(errCode);
            } catch (EOSException e) {
                mError = e.getError();
            } catch (Exception e1) {
                mError = EOSError.UNKNOWNERROR;
            }
        }
    }

    /**
     * アイテム内容の変更通知を受け取るためのインターフェース
     */
     interface DirItemContentChangedCallbackInterface {
        public void dirItemContentChanged(EOSItem inItem);
    }
     
     /**
     * アイテム削除の通知を受け取るためのインターフェース
     */
     interface DirItemRemovedCallbackInterface {
        public void dirItemRemoved(EOSItem inItem);
    }
    
}
