/*
 * Wraps one directory entry reported by the camera SDK as a Java object. The constructor
 * classifies the entry from its name and format and reads a number out of the name, while later
 * setters fill in SDK handles, download progress, rating and shooting metadata. Each of the three
 * reference setters retains the handle it is given and releases the one it replaces, and finalize
 * releases whatever is still held. setImageInfo turns the raw numerator and denominator values of
 * a thumbnail property record into display strings and a GPS map. Many metadata accessors are
 * synchronized, so threads doing downloads and threads reading the item see consistent values.
 */
package com.fenrovex.eos;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDKのデータ構造を参照する Itemを表す
 */

public class EOSItem {
	/* ---------------------------------------------------------------------
	 * 定数定義
	 * --------------------------------------------------------------------- */
	/**
	 * 未初期化（フォルダなど）
	 */
	public static final int EOS_ITEM_SUPPORT_NOT_INIT = 0;
	/**
	 * 特定可能なファイルとしてサポートされている
	 */
	public static final int EOS_ITEM_SUPPORT_OK = 1;
	/**
	 * サポート未対応のフォーマットで処理できない
	 */
	public static final int EOS_ITEM_SUPPORT_NG = 2;

	/**
	 * Item属性 通常
	 */
	public static final int EOS_ITEM_ATTRIBUTE_NORMAL = 0;
	/**
	 * Item属性 読み込み専用
	 */
	public static final int EOS_ITEM_ATTRIBUTE_READONLY = 1;
	/**
	 * Item属性 隠し
	 */
	public static final int EOS_ITEM_ATTRIBUTE_HIDDEN = 2;
	/**
	 * Item属性 システム
	 */
	public static final int EOS_ITEM_ATTRIBUTE_SYSTEM = 4;
	/**
	 * Item属性 アーカイブ
	 */
	public static final int EOS_ITEM_ATTRIBUTE_ARCHIVE = 32;
	
	/**
	 * GPS Altitude
	 */
	public final static String	EOS_ITEM_GPS_ALTITUDE = "EOS_ITEM_GPS_ALTITUDE";
	/**
	 * These are the keys of the map built by setImageInfo and returned by getGps. A key is present
	 * only when the SDK reported something other than that value's absent marker.
	 */
	public static final String	EOS_ITEM_GPS_ALTITUDE_REF = "EOS_ITEM_GPS_ALTITUDE_REF";
	public static final String	EOS_ITEM_GPS_LATITUDE = "EOS_ITEM_GPS_LATITUDE";
	public static final String	EOS_ITEM_GPS_LATITUDE_REF = "EOS_ITEM_GPS_LATITUDE_REF";
	public static final String	EOS_ITEM_GPS_LONGITUDE = "EOS_ITEM_GPS_LONGITUDE";
	public static final String	EOS_ITEM_GPS_LONGITUDE_REF = "EOS_ITEM_GPS_LONGITUDE_REF";
	public static final String	EOS_ITEM_GPS_DATESTAMP = "EOS_ITEM_GPS_DATESTAMP";
	public static final String	EOS_ITEM_GPS_TIMESTAMP = "EOS_ITEM_GPS_TIMESTAMP";
	 /**
     * Download状態
     *     ItemのDONWNLOAD状態
     */
    public static enum DownloadState {
        /**
         * 未取得
         */
        EOS_DOWNLOAD_STATE_NONE,
        /**
         * 取得待ち
         */
        EOS_DOWNLOAD_STATE_WAIT,
        /**
         * 取得中
         */
        EOS_DOWNLOAD_STATE_DOWNLOADING,
        /**
         * 取得完了/キャッシュ
         */
        EOS_DOWNLOAD_STATE_DONE,
    }
    
    /**
     * Rating値
     * Itemのレーティング
     */
    public static enum  RatingValue {
        /**
         * Ratings 0 to 5 carry their star count, and NOT_RADY uses a value well outside that range
         * so it stays distinct from them.
         */
        EOS_RATING_VALUE_NONE(0),
        EOS_RATING_VALUE_1(1),
        EOS_RATING_VALUE_2(2),
        EOS_RATING_VALUE_3(3),
        EOS_RATING_VALUE_4(4),
        EOS_RATING_VALUE_5(5),
        EOS_RATING_VALUE_NOT_RADY(0x10000000); // 取得中または不明
        
        private int mIntValue;
        RatingValue(int inIntValue)
        {
            mIntValue=inIntValue;
        }
        int getIntValue()
        {
            return mIntValue;
        }
        
        /**
         * Maps an SDK integer to a rating by scanning every constant. Unmatched -1 gives NONE and
         * any other unmatched value gives NOT_RADY: 3 gives EOS_RATING_VALUE_3, 0 matches NONE in
         * the loop, -1 also yields NONE, and 9 yields NOT_RADY. This overload takes an int, so it
         * sits beside the enum's built-in valueOf(String).
         */
        static RatingValue valueOf(int inIntValue)
        {
        	for(RatingValue rating:RatingValue.values() ) {
        		if(rating.getIntValue()==inIntValue) {
        			return rating;
        		}
        	}
        	return (inIntValue==-1)?RatingValue.EOS_RATING_VALUE_NONE:RatingValue.EOS_RATING_VALUE_NOT_RADY;
        }
    }
	 /**
     * ItemType
     */
    public static enum ItemType {
        EOS_ITEM_TYPE_UNKNOWN,// 不明
        EOS_ITEM_TYPE_STILL,// 静止画
        EOS_ITEM_TYPE_MOVIE,// 動画
        EOS_ITEM_TYPE_MUSIC,// 音声
    }

	/* ---------------------------------------------------------------------
	 * フィールド定義
	 * --------------------------------------------------------------------- */
    private int mItemRef;
    /**
     * Together with mItemRef and mVolumeRef, this field holds an SDK handle on which the item
     * keeps one retained count. A value of 0 means no handle is held.
     */
    private int mParentItemRef;
    private int mVolumeRef;
    private int mObjectID;
    /**
     * The constructor sets this to the same value as mObjectID, and no method in this class
     * changes it afterwards.
     */
    private int mItemID;
    private int mGroupID;
    private int mStorageID; 
    private ItemType mItemType;
    private String mItemName;
    /**
     * Holds the number parsed from the name in the constructor, and stays 0 when parsing fails.
     */
    private int mFileNumber;
    private EOSItem mGroupItem;
    private int mTag;
    
    //メタデータ
    private String mImagePath;
    private String mThumbnailPath;
    private Date mShootingDate;
    private Date mShootingTime;
    private int mAttribute;
    private boolean mIsWriteProtect;
    /**
     * Holds one of the EOS_ITEM_SUPPORT_* values. Folders keep NOT_INIT.
     */
    private int mItemSupport;
    
    private String mAv;
    private String mTv;
    private String mISO;
    private String mExpComp;
    
    private int mImageQuality;
    ///Movieの場合の動画時間
    private String mMovieDuration;
    
    /**
     * Null rather than empty when no GPS value was reported (see setImageInfo).
     */
    private HashMap<String, Object> mGps;
    
    private boolean mIsTrimming;
    
    private RatingValue mRating;

    private int mOrientation;
    private boolean mIsOtherCamera;
    // スレッドセーフ
    private volatile DownloadState mDownloadStateImage;
    private volatile DownloadState mDownloadStateThumbnail;
    /**
     * The delete request is an AtomicBoolean, so it can be set and read from different threads
     * without taking the item's lock.
     */
    private AtomicBoolean mDeleteRequest;

		/**
		 * コンストラクタ
		 */
		EOSItem(SDK.DirectoryItemInfo inInfo) {
			// Every item starts with no downloads, no group, no GPS and the not-yet-known rating.
			// The type, support level and number are derived below from the SDK info.
			mItemName = inInfo.mFileName;
			mObjectID = inInfo.mObjectID;
			mItemID = inInfo.mObjectID;
			mGroupID = inInfo.mGroupID;
	        mStorageID=0;
			mGroupItem = null;
			mTag = 0;
	        mDownloadStateImage = DownloadState.EOS_DOWNLOAD_STATE_NONE;
	        mDownloadStateThumbnail = DownloadState.EOS_DOWNLOAD_STATE_NONE;
	        mRating=RatingValue.EOS_RATING_VALUE_NOT_RADY;
	        mOrientation = 0;
	        mIsOtherCamera = false;
	        mImageQuality = 0;
	        mIsWriteProtect = false;
	        mDeleteRequest=new AtomicBoolean(false);
			mItemSupport=EOSItem.EOS_ITEM_SUPPORT_NOT_INIT;
			mGps = null;
			
			// Any exception in this block is swallowed, for example a name too short for the
			// substring calls or one with non-digit characters. Fields assigned before the failure
			// keep their values and mFileNumber stays 0. For example "A.JPG" still gets type STILL
			// but no file number.
			try {
				int fileNum;
				if (!inInfo.mIsFolder) {
					String ext = getSuffix(mItemName);
					// A format code of 0 marks the file as unknown and unsupported whatever its
					// extension.
					if(inInfo.mFormat==0) {
						mItemType=ItemType.EOS_ITEM_TYPE_UNKNOWN;
						mItemSupport=EOSItem.EOS_ITEM_SUPPORT_NG;
					} else {
					    // Extensions are compared case-insensitively. Any other extension,
					    // including none at all (getSuffix then returns the whole name), counts as
					    // a still image.
					    if(ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("avi") ) {
					        mItemType = ItemType.EOS_ITEM_TYPE_MOVIE;
							mItemSupport=EOSItem.EOS_ITEM_SUPPORT_OK;
					    }
						else if(ext.equalsIgnoreCase("wav") ) {
					        mItemType = ItemType.EOS_ITEM_TYPE_MUSIC;
							mItemSupport=EOSItem.EOS_ITEM_SUPPORT_OK;
						}
					    else {
					        mItemType = ItemType.EOS_ITEM_TYPE_STILL;
							mItemSupport=EOSItem.EOS_ITEM_SUPPORT_OK;
					    }
					}
					// The four characters at positions 4 to 7 are read as the file number, so
					// "IMG_0123.JPG" yields 123.
					fileNum = Integer.parseInt(mItemName.substring(4, 8));
				} else {
				    // Folders get no item type and keep NOT_INIT support. Their number is the
				    // first three characters, so "101ABCDE" yields 101.
				    mItemType = null;
					fileNum = Integer.parseInt(mItemName.substring(0, 3));
				}
				mFileNumber = fileNum;
			} catch (Exception e) {
				// 番号を取得できない名前の場合はファイル番号を設定しない
			}
		}

		/**
		 * Two items are equal when both the object ID and the name match. hashCode uses the same
		 * two fields, so items work consistently as hash keys. Both methods rely on a non-null
		 * item name.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			} else if(!(o instanceof EOSItem )) {
				return false;
			} else if(mObjectID != ((EOSItem )o).getObjectID()){
				return false;
			} else if (!mItemName.equals(((EOSItem )o).getItemName())) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Sums the object ID and the name's hash. Int overflow simply wraps, which still gives
			// a usable hash.
			int result = 0;
			result += mObjectID;
			result += mItemName.hashCode();
			return result;
	    }
	/* ---------------------------------------------------------------------
	 * 内部実装用関数
	 * --------------------------------------------------------------------- */

	int getDirectoryItemRef() {
		return mItemRef;
	}

	/**
	 * Retains the new handle before releasing the old one, so passing the handle already held
	 * never drops its count to zero in between. Passing 0 releases the current handle and leaves
	 * none held.
	 */
	void setDirectoryItemRef(int inItemRef) {
		if(inItemRef!=0) {
			SDK.EdsRetain(inItemRef);
		}

	    if (mItemRef != 0) {
	        SDK.EdsRelease(mItemRef);
	    }

	    mItemRef = inItemRef;
	}

	int getParentDirectoryItemRef() {
		return mParentItemRef;
	}

	/**
	 * Uses the same retain-then-release order as setDirectoryItemRef.
	 */
	void setParentDirectoryItemRef(int inParentItemRef) {
		if(inParentItemRef!=0) {
			SDK.EdsRetain(inParentItemRef);
		}
		
		if (mParentItemRef != 0) {
			SDK.EdsRelease(mParentItemRef);
		}

		mParentItemRef = inParentItemRef;
	}

	int getVolumeRef() {
		return mVolumeRef;
	}

	/**
	 * Uses the same retain-then-release order as setDirectoryItemRef, and 0 clears the handle.
	 */
	void setVolumeRef(int inVolumeRef) {
		if(inVolumeRef!=0) {
			SDK.EdsRetain(inVolumeRef);
		}
		if (mVolumeRef != 0) {
			SDK.EdsRelease(mVolumeRef);
		}
		mVolumeRef = inVolumeRef;
	}

	int getObjectID() {
		return mObjectID;
	}
	int getItemID() {
		return mItemID;
	}
    public int getGroupID()
    {
        return mGroupID;
    }
    /**
     * ストレージIDを返す
     * @return idの値
     */
    public int getStorageId() {
        return mStorageID;
    }

    void setStorageId(int inStorageID) {
        mStorageID = inStorageID;
    }

    /**
     * 任意の値を持つことができる
     * @return タグの値
     */
    public int getTag() {
        // A free value for callers; no code in this class reads it.
        return mTag;
    }
    /**
     * 任意の値を設定
     * 
     * @param inTag タグの値
     */
    public void setTag(int inTag) {
    	mTag = inTag;
    }

    public synchronized EOSItem getGroupItem() {
        return mGroupItem;
    }

    synchronized void setGroupItem(EOSItem inGroupItem){
        mGroupItem = inGroupItem;
    }
    /**
     * Returns 0 when the constructor could not parse a number from the name.
     */
    int getFileNumber() {
    	return mFileNumber;
    }

    public ItemType getItemType() {
        return mItemType;
    }
    public void setItemType(ItemType inItemType) {
        mItemType = inItemType;
    }
    public String getItemName() {
        return mItemName;
    }

    public synchronized String getImagePath() {
    	return mImagePath;
	}
    synchronized void setImagePath(String inImagePath) {
    	mImagePath = inImagePath;
    }

    public synchronized String getThumbnailPath() {
    	return mThumbnailPath;
    }

    synchronized void setThumbnailPath(String inThumbnailPath) {
    	mThumbnailPath = inThumbnailPath;
	}

    void setShootingDate(Date inShootingDate) {
    	mShootingDate = inShootingDate;
	}

    public Date getShootingDate() {
    	return mShootingDate;
	}
    
    void setShootingTime(Date inShootingTime) {
    	mShootingTime = inShootingTime;
	}

    public Date getShootingTime() {
    	return mShootingTime;
	}

    synchronized void setRating(RatingValue inRating) {
        mRating = inRating;
    }
    
    public synchronized RatingValue getRating() {
    	return mRating;
    }

    synchronized void setDownloadStateImage(DownloadState inState) {
    	mDownloadStateImage = inState;
	}
    
    public synchronized DownloadState getDownloadStateImage() {
    	return mDownloadStateImage;
    }

    synchronized void setDownloadStateThumbnail(DownloadState inState) {
    	mDownloadStateThumbnail = inState;
    }
    
    public synchronized DownloadState getDownloadStateThumbnail() {
        return mDownloadStateThumbnail;
    }
    /**
     * Marks the item for deletion. The flag is kept apart from the object's lock.
     */
    void setDleteRequest(boolean inState)
    {
        mDeleteRequest.set(inState);
    }
    boolean getDleteRequest()
    {
        return mDeleteRequest.get();
    }
    
    /**
     * Expects an SDK.ThumbnailImagePropertyEx, and any other type throws ClassCastException at the
     * cast. A null record leaves all metadata unchanged. Each rational value becomes a display
     * string, then orientation, other-camera flag, quality, shooting time, trimming flag and GPS
     * are copied over.
     */
    void setImageInfo(Object inInfo) {
    	SDK.ThumbnailImagePropertyEx info = (SDK.ThumbnailImagePropertyEx )inInfo;
        if (info != null) {
            int numerator, denominator;
            
            numerator = info.mAvNumerator;
            denominator = info.mAvDenominator;
            // Aperture is shown with one decimal, so 56/10 gives "5.6".
            setAv(String.format("%.1f", (float )numerator / denominator));

            setISO(String.format("%d", info.mISO));

            numerator = info.mTvNumerator;
            denominator = info.mTvDenominator;
            // Shutter speed shows whole seconds when the denominator is 1 (4/1 gives "4"). Tenths
            // above 1/10 get one decimal (13/10 gives "1.3"). Everything else is a plain fraction
            // (1/250 gives "1/250", 1/10 gives "1/10").
            if (denominator == 1) {
            	setTv(String.format("%d", numerator));
            } else if (denominator == 10 && numerator > 1) {
            	setTv(String.format("%.1f", (float )numerator / denominator));
            } else {
            	setTv(String.format("%d/%d", numerator, denominator));
            }

            numerator = info.mExpCompNumerator;
            denominator = info.mExpCompDenominator;
            // Exposure compensation puts the sign in front and splits the value into whole and
            // fractional parts. 0 gives "0", 6/3 gives "+2", 4/3 gives "+1 1/3", and -2/3 gives
            // "-2/3".
            if (numerator == 0) {
            	setExpComp(String.format("%d", numerator));
            } else {
                String sign = (numerator < 0) ? "-" : "+";
                numerator = Math.abs(numerator);
                if (numerator % denominator == 0) {
                	setExpComp(String.format(sign + "%d", numerator / denominator));
                } else if (numerator > denominator) {
                	setExpComp(String.format(sign + "%d" + " " + "%d/%d", numerator / denominator, numerator % denominator, denominator));
                } else {
                	setExpComp(String.format(sign + "%d/%d", numerator, denominator));
                }
            }
            // movie
            if(info.mMovieDuration != 0){
                // The duration is treated as milliseconds and shown as minutes and seconds, so
                // 125000 gives "02'05\"". A duration of zero skips this step, which leaves any
                // earlier string in place.
                int min = info.mMovieDuration / 60000;
                int sec = (info.mMovieDuration % 60000) / 1000;
                setMovieDuration(String.format("%02d'%02d\"", min, sec));
            }
            // 画像の回転角度
            setOrientation(info.mOrientation);
            // 他社カメラで撮影されたかどうか
            setIsOtherCamera(info.mIsOtherCamera);
            
            // 画質
            setImageQuality(info.mImageQuality);
            
            // 撮影時間
            setShootingTime(info.mShootingTime);

            ///ビデオトリミング情報
            setIsTrimming(info.mIsTrimming);
            
            // GPS
            HashMap<String, Object> gps = new HashMap<String, Object>();
            // Values equal to the SDK's absent markers are left out of the map. The markers are -1
            // for altitude and its reference, 0.0 for latitude and longitude, and null for the
            // rest.
            SDK.GpsInfo gpsInfo = (SDK.GpsInfo )info.mGps;
            if (gpsInfo != null) {
                if(gpsInfo.mGPSAltitude !=  -1.0)
                    gps.put(EOS_ITEM_GPS_ALTITUDE, gpsInfo.mGPSAltitude);
                if(gpsInfo.mGPSAltitudeRef != -1)
                    gps.put(EOS_ITEM_GPS_ALTITUDE_REF, gpsInfo.mGPSAltitudeRef);
                if(gpsInfo.mGPSLatitude != 0.0)
                    gps.put(EOS_ITEM_GPS_LATITUDE, gpsInfo.mGPSLatitude);
                if(gpsInfo.mGPSLatitudeRef != null)
                    gps.put(EOS_ITEM_GPS_LATITUDE_REF, gpsInfo.mGPSLatitudeRef);
                if(gpsInfo.mGPSLongitude != 0.0)
                    gps.put(EOS_ITEM_GPS_LONGITUDE, gpsInfo.mGPSLongitude);
                if(gpsInfo.mGPSLongitudeRef != null)
                    gps.put(EOS_ITEM_GPS_LONGITUDE_REF, gpsInfo.mGPSLongitudeRef);
                if(gpsInfo.mGPSDateStamp != null)
                    gps.put(EOS_ITEM_GPS_DATESTAMP, gpsInfo.mGPSDateStamp);
                if(gpsInfo.mGPSTimeStamp != null)
                    gps.put(EOS_ITEM_GPS_TIMESTAMP, gpsInfo.mGPSTimeStamp);
            }
            // An empty map is stored as null, so callers of getGps must test for null rather than
            // emptiness. A null GpsInfo also ends here with null.
            if(gps.isEmpty())
                gps = null;
            setGps(gps);
        }
    }
    
    public synchronized String getAv() {
    	return mAv;
    }
    
    synchronized void setAv(String inAv) {
        mAv = inAv;
    }

    public synchronized String getTv() {
    	return mTv;
    }
    
    synchronized void setTv(String inTv) {
        mTv = inTv;
    }
    
    public synchronized String getISO() {
    	return mISO;
    }
    
    synchronized void setISO(String inISO) {
        mISO = inISO;
    }
    
    public synchronized String getExpComp() {
    	return mExpComp;
    }
    
    synchronized void setExpComp(String inExpComp) {
        mExpComp = inExpComp;
    }

    public synchronized int getOrientation() {
    	return mOrientation;
    }
    
    synchronized void setOrientation(int inOrientation) {
        mOrientation = inOrientation;
    }
    public synchronized int getAattribute() {
    	return mAttribute;
    }
    
    synchronized void setAttribute(int inAttribute) {
        mAttribute = inAttribute;
        // Only the read-only bit decides write protection. 33 (READONLY plus ARCHIVE) masks to 1
        // and sets it, while 2 (HIDDEN) masks to 0 and clears it.
        mIsWriteProtect =  ((inAttribute & EOS_ITEM_ATTRIBUTE_READONLY) == 1)?true:false;
    }
    
    public synchronized boolean getIsOtherCamera() {
    	return mIsOtherCamera;
    }
    
    synchronized void setIsOtherCamera(boolean inIsOtherCamera) {
        mIsOtherCamera = inIsOtherCamera;
    }

    public synchronized int getImageQuality() {
    	return mImageQuality;
    }
    
    synchronized void setImageQuality(int inImageQuality) {
        mImageQuality = inImageQuality;
    }

    public synchronized String getMovieDuration() {
    	return mMovieDuration;
    }
    
    synchronized void setMovieDuration(String inMovieDuration) {
        mMovieDuration = inMovieDuration;
    }
    
    public synchronized boolean getIsWriteProtect() {
    	return mIsWriteProtect;
    }
    
	 public synchronized int getItemSupport() {
	    	return mItemSupport;
	    }

	 synchronized void setItemSupport(int inItemSupport) {
	    	mItemSupport=inItemSupport;
	    }
    
	 /**
	  * Returns the map the item holds, not a copy, so a caller's changes show up in later calls.
	  */
	 public synchronized HashMap<String, Object> getGps() {
		 return mGps;
	 }
	 
	 synchronized void setGps(HashMap<String, Object> inGps) {
		 mGps = inGps;
	 }
	 
	 public synchronized boolean getIsTrimming() {
		 return mIsTrimming;
	 }
	 
	 synchronized void setIsTrimming(boolean inIsTrimming) {
		 mIsTrimming = inIsTrimming;
	 }

    /**
     * Releases any SDK handle still held when the object is collected and zeroes each field, so a
     * repeated run releases nothing twice. It chains to the superclass finalizer even if a release
     * throws.
     */
    protected void finalize() throws Throwable
    {
        try {
            if (mItemRef != 0) {
                SDK.EdsRelease(mItemRef);
                mItemRef=0;
            }
            if (mParentItemRef != 0) {
                SDK.EdsRelease(mParentItemRef);
                mParentItemRef=0;
            }
            if (mVolumeRef != 0) {
                SDK.EdsRelease(mVolumeRef);
                mVolumeRef=0;
            }
        }
        finally{
            super.finalize();
        }
    }
	/**
	 * Returns the text after the last dot, the whole name when there is no dot, or null for null.
	 * "IMG_0001.MOV" gives "MOV", "README" gives "README", and "a." gives an empty string.
	 */
	static String getSuffix(String fileName) {
	    if (fileName == null){
	    	fileName = null;
	    }
	    else {
	    	int point = fileName.lastIndexOf(".");
	    	if (point != -1) {
	    		fileName = fileName.substring(point + 1);
	    	}
	    }
	    return fileName;
	}

}
