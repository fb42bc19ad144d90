/*
 * Defines the value types that pass between the camera layer and its callers, as nested classes
 * with no shared state, plus int constants and a bit-test helper. EOSSize, EOSPoint,
 * EOSDownloadThumbnail and EOSCustomFunction are fixed pairs of values. EOSLiveViewData is
 * assembled through its package-private Builder. EOSLiveViewState and EOSMovieParam decode one raw
 * integer in their constructors, the first with checkBit and the constants at the end of the
 * class. EOSPassThrough is a mutable request and response record: public setters fill the request,
 * package getters read it, and package setters write the response that public getters return.
 */
package com.fenrovex.eos;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts only as a namespace: it declares no instance fields, and everything in it is a nested
 * class, a static constant or the static checkBit helper.
 */
public class EOSData
{
	public static class EOSSize
	{
		private final int	mWidth;
		private final int	mHeight;
		
		
		private EOSSize(final int width, final int height)
		{
			this.mWidth = width;
			this.mHeight = height;
		}
		
		
		
		/**
		 * Accepts any width and height, including zero or negative ones; nothing is checked.
		 */
		public static EOSSize newInstanceSize(final int width, final int height)
		{
			return new EOSSize(width, height);
		}
		
		
		
		public int getWidth()
		{
			return this.mWidth;
		}
		
		
		
		public int getHeight()
		{
			return this.mHeight;
		}
	}
	
	public static class EOSPoint
	{
		private final int	mX;
		private final int	mY;
		
		
		private EOSPoint(final int inX, final int inY)
		{
			this.mX = inX;
			this.mY = inY;
		}
		
		
		
		public static EOSPoint newInstancePoint(final int inX, final int inY)
		{
			return new EOSPoint(inX, inY);
		}
		
		
		
		public int getX()
		{
			return this.mX;
		}
		
		
		
		public int getY()
		{
			return this.mY;
		}
	}
	
	/**
	 * All fields are final, but they hold the references given to the builder, so later changes to
	 * a passed Bitmap or Rect show through these getters.
	 */
	public static class EOSLiveViewData
	{
		private final Bitmap			mLiveViewImage;
		private final Rect				mZoomRect;
		private final Rect				mClipRect;
		private final EOSSize			mCoordinateSystem;
		private final int				mZoom;
		private final EOSFocusInfoData	mFocusInfoData;
		
		
		/**
		 * Copies every builder value except byteBitmap, which stays reachable only through
		 * Builder.getByteBitmap.
		 */
		private EOSLiveViewData(final Builder builder)
		{
			this.mLiveViewImage = builder.liveViewImage;
			this.mZoomRect = builder.zoomRect;
			this.mClipRect = builder.clipRect;
			this.mCoordinateSystem = builder.coordinateSystem;
			this.mZoom = builder.zoom;
			this.mFocusInfoData = builder.focusInfoData;
		}
		
		
		
		public Bitmap getLiveViewImage()
		{
			return this.mLiveViewImage;
		}
		
		
		
		public Rect getZoomRect()
		{
			return this.mZoomRect;
		}
		
		
		
		public Rect getClipRect()
		{
			return this.mClipRect;
		}
		
		
		
		public EOSSize getCoordinateSystem()
		{
			return this.mCoordinateSystem;
		}
		
		
		
		public int getZoom()
		{
			return this.mZoom;
		}
		
		
		
		public EOSFocusInfoData getFocusInfo()
		{
			return this.mFocusInfoData;
		}
		
		
		/**
		 * Each setter stores its value and returns this so calls can be chained; anything not set
		 * stays null or 0. Every build call makes a new EOSLiveViewData from the builder's current
		 * values, so one builder can produce several objects.
		 */
		static class Builder
		{
			private Bitmap			liveViewImage	= null;
			private Rect			zoomRect		= null;
			private Rect			clipRect		= null;
			private EOSSize			coordinateSystem= null;
			private int				zoom			= 0;
			private EOSFocusInfoData	focusInfoData	= null;
			/**
			 * Held only on the builder; the built object has no field for it.
			 */
			private byte[]			byteBitmap		= null;
			
			
			Builder()
			{
				
			}
			
			
			
			public Builder setBitmap(final Bitmap inBitmap)
			{
				this.liveViewImage = inBitmap;
				return this;
			}
			
			
			
			public Builder setZoomRect(final Rect inZoomRect)
			{
				this.zoomRect = inZoomRect;
				return this;
			}
			
			
			
			public Builder setClipRect(final Rect inClipRect)
			{
				this.clipRect = inClipRect;
				return this;
			}
			
			
			
			public Builder setZoom(final int inZoom)
			{
				this.zoom = inZoom;
				return this;
			}
			
			
			
			public Builder setCoordinateSystem(final EOSSize inSize)
			{
				this.coordinateSystem = inSize;
				return this;
			}
			
			
			
			public Builder setFocusInfoData(final EOSFocusInfoData inFocusInfoData)
			{
				this.focusInfoData = inFocusInfoData;
				return this;
			}
			
			
			
			public Builder setByteBitmap(final byte[] inByteBitmap)
			{
				this.byteBitmap = inByteBitmap;
				return this;
			}
			
			
			
			public byte[] getByteBitmap()
			{
				return this.byteBitmap;
			}
			
			
			
			public EOSLiveViewData build()
			{
				return new EOSLiveViewData(this);
			}
		}
	}
	
	/**
	 * Its fields start as null, null and 0. getFocusPoint returns the list object itself, so a
	 * caller that edits the list changes what this object reports.
	 */
	public static class EOSFocusInfoData
	{
		private Rect					mImageRect	= null;
		private ArrayList<EOSFocusPointData>	mFocusPoint	= null;
		private int						mExecuteMode= 0; 
		
		
		/**
		 * Plain holder with public mutable fields that default to null and 0.
		 */
		public static class EOSFocusPointData
		{
			public Rect		mRect		= null;
			public int		mValid		= 0;
			public int		mSelected	= 0;
			public int		mJustFocus	= 0;
		}
		
		
		public Rect getImageRect()
		{
			return this.mImageRect;
		}
		
		
		
		public ArrayList<EOSFocusPointData> getFocusPoint()
		{
			return this.mFocusPoint;
		}
		
		
		
		public int getExecuteMode()
		{
			return this.mExecuteMode;
		}
		
		
	}
	
	public static class EOSLiveViewState
	{
		private final int		mDeviceValue;
		private final int		mRemoteState;
		private final int		mCameraState;
		private final boolean	mIsLiveView;
		/**
		 * Not final, but only the constructor assigns it; setLiveViewMode changes the value
		 * inside, and the AtomicInteger lets set and get on different threads see the latest
		 * value.
		 */
		private AtomicInteger	mLiveViewMode;
		
		
		/**
		 * The argument must be an Integer: another type throws ClassCastException and null throws
		 * NullPointerException on unboxing. Bit 2 decides the remote state first, then 4, then 8.
		 * For 6 (bits 2 and 4), checkBit(6, 2) is true, so the state is FULLSIZE_ON. For 1, none
		 * of those bits are set, so the remote state is OFF, the camera state is ON and
		 * mIsLiveView is true.
		 */
		EOSLiveViewState(final Object inData)
		{
			// This starting value is always overwritten, since every branch below assigns
			// remoteState.
			int remoteState = EOSData.EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE_ON;
			
			this.mDeviceValue = (Integer) inData;
			
			if (EOSData.checkBit(this.mDeviceValue, 2))
			{
				remoteState = EOSData.EOS_LIVEVIEW_REMOTE_STATE_FULLSIZE_ON;
			}
			else if (EOSData.checkBit(this.mDeviceValue, 4))
			{
				remoteState = EOSData.EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE_ON;
			}
			else if (EOSData.checkBit(this.mDeviceValue, 8))
			{
				remoteState = EOSData.EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE2_ON;
			}
			else
			{
				remoteState = EOSData.EOS_LIVEVIEW_REMOTE_STATE_OFF;
			}
			
			this.mRemoteState = remoteState;
			// Only bit 1 decides the camera state.
			this.mCameraState = EOSData.checkBit(this.mDeviceValue, 1) ? EOSData.EOS_LIVEVIEW_CAMERA_STATE_ON
					: EOSData.EOS_LIVEVIEW_CAMERA_STATE_OFF;
			// Any nonzero value counts as live view, even one with none of bits 1, 2, 4 or 8 set.
			this.mIsLiveView = this.mDeviceValue != 0;
			
			// Always starts at NORMAL, whatever the device value says.
			this.mLiveViewMode = new AtomicInteger(EOSData.EOS_LIVEVIEW_MODE_NORMAL);
			
		}
		
		
		
		public int getRemoteState()
		{
			return this.mRemoteState;
		}
		
		
		
		public int getCameraState()
		{
			return this.mCameraState;
		}
		
		
		
		public boolean getIsLiveView()
		{
			return this.mIsLiveView;
		}
		
		
		
		public int getLiveViewMode()
		{
			return this.mLiveViewMode.get();
		}
		
		
		
		int getDeviceValue()
		{
			return this.mDeviceValue;
		}
		
		
		
		void setLiveViewMode(final int inLiveViewMode)
		{
			this.mLiveViewMode.set(inLiveViewMode);
		}
		
	}
	
	public static class EOSMovieParam
	{
		private final int	mMode;
		private final int	mZoom;
		private final int	mSize;
		private final int	mFramerate;
		private final int	mStructure;
		private final int	mType;
		
		
		/**
		 * Unpacks one int as bits 31-24 mode, 23-20 zoom, 19-16 size, 15-8 frame rate, 7-4
		 * structure and 3-0 type. For 0x0C201E1A, mode is 12 (MOVIE_MODE_ZOOM), zoom 2, size 0,
		 * frame rate 0x1E, structure 1 and type 0xA. The mode shift is arithmetic, so a top byte
		 * of 0x80 or more comes out negative: 0x80000000 gives -128.
		 */
		EOSMovieParam(final int intValue)
		{
			this.mMode = (intValue & (0xFF << 24)) >> 24;
			this.mZoom = (intValue & (0xF << 20)) >> 20;
			this.mSize = (intValue & (0xF << 16)) >> 16;
			this.mFramerate = (intValue & (0xFF << 8)) >> 8;
			this.mStructure = (intValue & (0xF << 4)) >> 4;
			this.mType = intValue & 0xF;
		}
		
		
		
		public int getMode()
		{
			return this.mMode;
		}
		
		
		
		public int getZoom()
		{
			return this.mZoom;
		}
		
		
		
		public int getSize()
		{
			return this.mSize;
		}
		
		
		
		public int getFramerate()
		{
			return this.mFramerate;
		}
		
		
		
		public int getType()
		{
			return this.mType;
		}
		
		
		
		public int getStructure()
		{
			return this.mStructure;
		}
	}
	
	/**
	 * The four-slot arrays map setInParameter1 to 4 onto indices 0 to 3, and the same holds for
	 * the out parameters. mInNumParams is stored separately; nothing here ties it to how many
	 * parameters were set.
	 */
	public static class EOSPassThrough
	{
		private int			mInOperationCode	= 0;
		private int			mInNumParams		= 0;
		/**
		 * Defaults to 0, the value of EOS_PASS_THROUGH_NextPhase_NoData.
		 */
		private int			mInPtpNextPhase		= 0;
		private int[]		mInParams			= new int[4];
		private int			mOutResponseCode	= 0;
		private int[]		mOutParams			= new int[4];
		/**
		 * Has both a public setter and a public getter, unlike the other fields, which are either
		 * set or read from outside the package.
		 */
		private byte[]		mInOutReadData		= null;
		private byte[]		mInWriteData		= null;
		
		
		
		/**
		 * The constructor is private, so this is the only way to create an instance; every field
		 * starts at 0, null or a zeroed array.
		 */
		public static EOSPassThrough newInstance()
		{
			return new EOSPassThrough();
		}
		
		
		
		private EOSPassThrough()
		{
			
		}
		
		
		
		public void setInOperationCode(int inOperationCode)
		{
			this.mInOperationCode = inOperationCode;
		}
		
		
		
		public void setInNumParams(int inNumParams)
		{
			this.mInNumParams = inNumParams;
		}
		
		
		
		public void setInPtpNextPhase(int inPtpNextPhase)
		{
			this.mInPtpNextPhase = inPtpNextPhase;
		}
		
		
		
		public void setInParameter1(int inParameter1)
		{
			this.mInParams[0] = inParameter1;
		}
		
		
		
		public void setInParameter2(int inParameter2)
		{
			this.mInParams[1] = inParameter2;
		}
		
		
		
		public void setInParameter3(int inParameter3)
		{
			this.mInParams[2] = inParameter3;
		}
		
		
		
		public void setInParameter4(int inParameter4)
		{
			this.mInParams[3] = inParameter4;
		}
		
		
		
		public int getOutResponseCode()
		{
			return this.mOutResponseCode;
		}
		
		
		
		public int getOutParameter1()
		{
			return this.mOutParams[0];
		}
		
		
		
		public int getOutParameter2()
		{
			return this.mOutParams[1];
		}
		
		
		
		public int getOutParameter3()
		{
			return this.mOutParams[2];
		}
		
		
		
		public int getOutParameter4()
		{
			return this.mOutParams[3];
		}
		
		
		
		public void setInOutReadData(byte[] inInOutReadData)
		{
			this.mInOutReadData = inInOutReadData;
		}
		
		
		
		public byte[] getInOutReadData()
		{
			return this.mInOutReadData;
		}
		
		
		
		public void setInWriteData(byte[] inWriteData)
		{
			this.mInWriteData = inWriteData;
		}
		
		
		
		public byte[] getInWriteData()
		{
			return this.mInWriteData;
		}
		
		
		
		int getInOperationCode()
		{
			return this.mInOperationCode;
		}
		
		
		
		int getInNumParams()
		{
			return this.mInNumParams;
		}
		
		
		
		int getInPtpNextPhase()
		{
			return this.mInPtpNextPhase;
		}
		
		
		
		int getInParameter1()
		{
			return this.mInParams[0];
		}
		
		
		
		int getInParameter2()
		{
			return this.mInParams[1];
		}
		
		
		
		int getInParameter3()
		{
			return this.mInParams[2];
		}
		
		
		
		int getInParameter4()
		{
			return this.mInParams[3];
		}
		
		
		
		/**
		 * Package-private, so code outside the package can read the response values but cannot set
		 * them.
		 */
		void setOutResponseCode(int outResponseCode)
		{
			this.mOutResponseCode = outResponseCode;
		}
		
		
		
		void setOutParameter1(int outParameter1)
		{
			this.mOutParams[0] = outParameter1;
		}
		
		
		
		void setOutParameter2(int outParameter2)
		{
			this.mOutParams[1] = outParameter2;
		}
		
		
		
		void setOutParameter3(int outParameter3)
		{
			this.mOutParams[2] = outParameter3;
		}
		
		
		
		void setOutParameter4(int outParameter4)
		{
			this.mOutParams[3] = outParameter4;
		}
	}
	
	public static class EOSDownloadThumbnail
	{
		private final EOSItem	mItem;
		private final Bitmap	mImage;
		
		
		EOSDownloadThumbnail(final EOSItem inItem, final Bitmap inBitmap)
		{
			this.mItem = inItem;
			this.mImage = inBitmap;
		}
		
		
		
		public EOSItem getItem()
		{
			return this.mItem;
		}
		
		
		
		public Bitmap getImage()
		{
			return this.mImage;
		}
	}
	
	/**
	 * Keeps the list it is given without copying it, so changes the caller makes afterwards show
	 * through getValue.
	 */
	public static class EOSCustomFunction
	{
		private final int		mId;
		private final List<Integer>	mValue;
		
		
		public static EOSCustomFunction newInstanceCFn(final int inId,
				final List<Integer> inValue)
		{
			return new EOSCustomFunction(inId, inValue);
		}
		
		
		
		private EOSCustomFunction(final int inId, final List<Integer> inValue)
		{
			this.mId = inId;
			this.mValue = inValue;
		}
		
		
		
		public int getId()
		{
			return this.mId;
		}
		
		
		
		public List<Integer> getValue()
		{
			return this.mValue;
		}
	}
	
	/**
	 * These match what EOSLiveViewState stores for bit 1 of the device value.
	 */
	public static final int	EOS_LIVEVIEW_CAMERA_STATE_OFF				= 0;

	public static final int	EOS_LIVEVIEW_CAMERA_STATE_ON				= 1;

	public static final int	EOS_LIVEVIEW_REMOTE_STATE_OFF				= 0;

	/**
	 * The stored remote-state values are 1, 4 and 8, while the constructor tests device bits 2, 4
	 * and 8. For FULLSIZE, the stored value is therefore not the bit it was decoded from.
	 */
	public static final int	EOS_LIVEVIEW_REMOTE_STATE_FULLSIZE_ON		= 1 << 0;

	public static final int	EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE_ON		= 1 << 2;

	public static final int	EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE2_ON		= 1 << 3;

	/**
	 * This is the mode every new EOSLiveViewState starts in.
	 */
	public static final int	EOS_LIVEVIEW_MODE_NORMAL					= 0;

	public static final int	EOS_LIVEVIEW_MODE_ECO						= 1;

	public static final int	EOS_LIVEVIEW_MODE_SUSPEND					= 2;

	/**
	 * Mode values fit the 8-bit field that EOSMovieParam unpacks. The zoom, size, structure and
	 * type values below fit its 4-bit fields.
	 */
	public static final int	EOS_MOVIE_MODE_NORMAL						= 0;

	public static final int	EOS_MOVIE_MODE_CROP							= 8;

	public static final int	EOS_MOVIE_MODE_ZOOM							= 12;

	public static final int	EOS_MOVIE_ZOOM_1_3							= 1;

	public static final int	EOS_MOVIE_ZOOM_1_10							= 3;

	public static final int	EOS_MOVIE_ZOOM_3_10							= 2;

	public static final int	EOS_MOVIE_SIZE_1920x1080					= 0;

	public static final int	EOS_MOVIE_SIZE_1280x720						= 1;

	public static final int	EOS_MOVIE_SIZE_640x480						= 2;

	/**
	 * Each frame-rate code fits the 8-bit field that getFramerate returns.
	 */
	public static final int	EOS_MOVIE_FRAMERATE_2398					= 0x18;

	public static final int	EOS_MOVIE_FRAMERATE_2000					= 0x14;

	public static final int	EOS_MOVIE_FRAMERATE_5000					= 0x32;

	public static final int	EOS_MOVIE_FRAMERATE_6000					= 0x3c;

	public static final int	EOS_MOVIE_FRAMERATE_2200					= 0x16;

	public static final int	EOS_MOVIE_FRAMERATE_11988					= 0x78;

	public static final int	EOS_MOVIE_FRAMERATE_2500					= 0x19;

	public static final int	EOS_MOVIE_FRAMERATE_2997					= 0x1e;

	public static final int	EOS_MOVIE_TYPE_NORMAL_10					= 0xa;

	public static final int	EOS_MOVIE_TYPE_NORMAL_15					= 0xf;

	public static final int	EOS_MOVIE_TYPE_NORMAL_12					= 0xc;

	public static final int	EOS_MOVIE_TYPE_FASTSTILL					= 0x1;

	public static final int	EOS_MOVIE_STRUCTURE_ALLI					= 0x1;

	public static final int	EOS_MOVIE_STRUCTURE_IPP						= 0x2;

	public static final int	EOS_MOVIE_STRUCTURE_IPB						= 0x3;

	/**
	 * Time zone IDs run consecutively from 0 to 34.
	 */
	public static final int	EOS_TIME_ZONE_NONE							= 0;

	public static final int	EOS_TIME_ZONE_CHATHAM						= 1;

	public static final int	EOS_TIME_ZONE_WELLONGTON					= 2;

	public static final int	EOS_TIME_ZONE_SOLOMON						= 3;

	public static final int	EOS_TIME_ZONE_SYDNEY						= 4;

	public static final int	EOS_TIME_ZONE_ADELAIDE						= 5;

	public static final int	EOS_TIME_ZONE_TOKYO							= 6;

	public static final int	EOS_TIME_ZONE_HONGKONG						= 7;

	public static final int	EOS_TIME_ZONE_BANGKOK						= 8;

	public static final int	EOS_TIME_ZONE_YANGON						= 9;

	public static final int	EOS_TIME_ZONE_DHAKA							= 10;

	public static final int	EOS_TIME_ZONE_KATHMANDU						= 11;

	public static final int	EOS_TIME_ZONE_DELHI							= 12;

	public static final int	EOS_TIME_ZONE_KARACHI						= 13;

	public static final int	EOS_TIME_ZONE_KABUL							= 14;

	public static final int	EOS_TIME_ZONE_DUBAI							= 15;

	public static final int	EOS_TIME_ZONE_TEHRAN						= 16;

	public static final int	EOS_TIME_ZONE_MOSCOW						= 17;

	public static final int	EOS_TIME_ZONE_CAIRO							= 18;

	public static final int	EOS_TIME_ZONE_PARIS							= 19;

	public static final int	EOS_TIME_ZONE_LONDON						= 20;

	public static final int	EOS_TIME_ZONE_AZORES						= 21;

	public static final int	EOS_TIME_ZONE_FERNANDO						= 22;

	public static final int	EOS_TIME_ZONE_SANPAOLO						= 23;

	public static final int	EOS_TIME_ZONE_NEWFOUNDLAND					= 24;

	public static final int	EOS_TIME_ZONE_SANTIAGO						= 25;

	public static final int	EOS_TIME_ZONE_CARACAS						= 26;

	public static final int	EOS_TIME_ZONE_NEWYORK						= 27;

	public static final int	EOS_TIME_ZONE_CHICAGO						= 28;

	public static final int	EOS_TIME_ZONE_DENVER						= 29;

	public static final int	EOS_TIME_ZONE_LOSANGELES					= 30;

	public static final int	EOS_TIME_ZONE_ANCHORAGE						= 31;

	public static final int	EOS_TIME_ZONE_HONOLULU						= 32;

	public static final int	EOS_TIME_ZONE_SAMOA							= 33;

	public static final int	EOS_TIME_ZONE_RIYADH						= 34;

	/**
	 * The three next-phase values are 0, 1 and 2.
	 */
	public static final int	EOS_PASS_THROUGH_NextPhase_NoData			= 0;

	public static final int	EOS_PASS_THROUGH_NextPhase_ReadData			= 1;

	public static final int	EOS_PASS_THROUGH_NextPhase_WriteData		= 2;
	
	
	
	/**
	 * Every bit of mask must be set in data, so checkBit(6, 2) is true and checkBit(6, 3) is
	 * false.
	 */
	static boolean checkBit(final int data, final int mask)
	{
		return ((data & mask) == mask);
	}
}
