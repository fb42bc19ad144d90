/*
 * Builds a flat list of EOSItem records for a camera's storage through SDK calls. It lists either
 * every volume under the camera, one volume, or one item and everything below it. executeCommand
 * may first obtain a catalog reference kept on the camera and download catalog data, then calls
 * getDirectoryTree. That method visits each child through getDirectoryItem, which adds the item
 * and recurses into folders, so each parent is listed before its contents. Volume and item
 * references passed to the constructor, or found by walking up from the item, are retained here
 * and released in finalize. Call getItemList after executeCommand has run; errors go to mError.
 */
package com.fenrovex.eos;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

class EOSDirectoryTreeCommand extends EOSCameraCommand
{
	private int					mTargetVolume;
	private int					mTargetItem;
	/**
	 * When false, no catalog reference is fetched or created, and files on volumes that report a
	 * catalog get RATING_VALUE_NONE.
	 */
	private boolean					mIsExtractCatalog	= true;
	
	/**
	 * Set for each volume before that volume is walked, because getDirectoryItem reads it while
	 * listing files.
	 */
	private boolean					mHasCatalog;
	private List<EOSItem>				mDirectoryItemList;
	
	
	public EOSDirectoryTreeCommand(final EOSCamera inCamera)
	{
		super(inCamera);
	}
	
	
	
	/**
	 * A nonzero reference is retained so it stays valid until finalize releases it; 0 means the
	 * target was not given.
	 */
	public EOSDirectoryTreeCommand(final EOSCamera inCamera, final int inVolRef,
			final int inItemRef)
	{
		this(inCamera);
		this.mTargetVolume = inVolRef;
		if (this.mTargetVolume != 0)
		{
			SDK.EdsRetain(this.mTargetVolume);
		}
		this.mTargetItem = inItemRef;
		if (this.mTargetItem != 0)
		{
			SDK.EdsRetain(this.mTargetItem);
		}
	}
	
	
	
	public EOSDirectoryTreeCommand(final EOSCamera inCamera, final int inVolRef,
			final int inItemRef, final boolean isExtractCtlg)
	{
		this(inCamera, inVolRef, inItemRef);
		this.mIsExtractCatalog = isExtractCtlg;
	}
	
	
	
	/**
	 * Returns the last SDK result. For a folder, that is the result of listing its subtree. For a
	 * file, it is the attribute lookup's result, so an item can be added while a nonzero code is
	 * returned. A format of 12294 returns 0 without adding the item or walking below it.
	 */
	private int getDirectoryItem(final int inItemRef, int inParentRef, final int inVolRef,
			final int inStorageID, final List<EOSItem> outItemList)
	{
		int err = 0;
		int ctgRef = mCamera.getCatalogRef();
		SDK.ObjectContainer container = new SDK.ObjectContainer();
		int parentItemRef = 0;
		
		err = SDK.EdsGetDirectoryItemInfo(inItemRef, container);
		if (err == 0)
		{
			SDK.DirectoryItemInfo dirInfo = (SDK.DirectoryItemInfo) container.getObject();
			if (dirInfo.mFormat == 12294)
			{
				// Items of this format are not listed
				err = 0;
			}
			else
			{
				// A parent of 0 only arrives from the single-item path, so the parent is looked up
				// here; parentItemRef is nonzero only when this lookup supplied it.
				if (inParentRef == 0)
				{
					if (SDK.EdsGetParent(inItemRef, container) == 0)
					{
						parentItemRef = inParentRef = container.getObjectRef();
					}
				}
				
				EOSItem item = new EOSItem(dirInfo);
				item.setDirectoryItemRef(inItemRef);
				item.setParentDirectoryItemRef(inParentRef);
				item.setVolumeRef(inVolRef);
				item.setStorageId(inStorageID);
				
				err = SDK.EdsGetAttribute(inItemRef, container);
				if (err == 0)
				{
					int attribute = container.getInteger();
					item.setAttribute(attribute);
				}
				
				outItemList.add(item);
				
				// Only the reference from the lookup above is released; parent references passed
				// in by the caller belong to the caller.
				if (parentItemRef != 0)
				{
					SDK.EdsRelease(parentItemRef);
				}
				
				if (!dirInfo.mIsFolder)
				{
					// mDateTime is in seconds. Multiplying by 1000L does the arithmetic in long,
					// so 1,000,000,000 seconds becomes 1,000,000,000,000 ms without int overflow.
					item.setShootingDate(new Date(dirInfo.mDateTime * 1000L));
					
					// Ratings are only touched on volumes that report a catalog. With extraction
					// on but no catalog reference, the rating is left unchanged.
					if (mHasCatalog == true)
					{
						if (mIsExtractCatalog == false)
						{
							item.setRating(EOSItem.RatingValue.EOS_RATING_VALUE_NONE);
						}
						else if (ctgRef != 0)
						{
							// Rating is read from the downloaded catalog
							EOSItem.RatingValue rating = EOSItem.RatingValue.EOS_RATING_VALUE_NONE;
							if (SDK.EdsGetPropertyData(ctgRef, 16777746, inItemRef, container) == 0)
							{
								rating = EOSItem.RatingValue.valueOf((Integer) container.getObject());
							}
							item.setRating(rating);
						}
					}
				}
				else
				{
					// A folder's own result is replaced by its subtree's result.
					err = getDirectoryTree(inItemRef, inVolRef, inStorageID, outItemList);
				}
			}
		}
		
		return err;
	}
	
	
	
	/**
	 * If the child count cannot be read, count stays 0 and nothing is listed. err is overwritten
	 * on each pass, so a failed child does not stop the loop and only the last child's result is
	 * returned.
	 */
	private int getDirectoryTree(final int inDirRef, final int inVolRef, final int inStorageID,
			final List<EOSItem> outItemList)
	{
		int err = 0;
		int count = 0;
		SDK.ObjectContainer container = new SDK.ObjectContainer();
		
		if (SDK.EdsGetChildCount(inDirRef, container) == 0)
		{
			count = container.getInteger();
		}
		
		for (int i = 0; i < count; ++i)
		{
			err = SDK.EdsGetChildAtIndex(inDirRef, i, container);
			if (err == 0)
			{
				int itemRef = container.getObjectRef();
				err = getDirectoryItem(itemRef, inDirRef, inVolRef, inStorageID, outItemList);
				// The reference from EdsGetChildAtIndex is released once the child and its subtree
				// are listed.
				SDK.EdsRelease(itemRef);
			}
		}
		
		return err;
	}
	
	
	
	/**
	 * Uses the first storage entry whose volume reference matches, and returns false when none
	 * does.
	 */
	private boolean hasCatalog(final int inVolRef)
	{
		boolean hasCatalog = false;
		for (EOSStorageInfo storageInfo : mCamera.getStorageInfoList())
		{
			if (storageInfo.getVolumeRef() == inVolRef)
			{
				hasCatalog = storageInfo.hasCatalog();
				break;
			}
		}
		
		return hasCatalog;
	}
	
	
	
	@Override
	public void executeCommand()
	{
		LinkedList<EOSItem> itemArray = new LinkedList<EOSItem>();
		SDK.ObjectContainer container = new SDK.ObjectContainer();
		
		int ctgRef = 0;
		int count = 0;
		int storageID = 0;
		
		// Cleared first, so getItemList returns null while the command runs.
		mDirectoryItemList = null;
		
		try
		{
			int err = 0;
			if (mIsExtractCatalog == true)
			{
				// The camera's existing catalog reference is reused. A new one is created only
				// when there is none; it is stored on the camera and then this method's own
				// reference is released.
				ctgRef = mCamera.getCatalogRef();
				
				if (ctgRef == 0)
				{
					err = SDK.EdsCreateCtgInfoRef(container);
					if (err == 0)
					{
						ctgRef = container.getObjectRef();
						mCamera.setCatalogRef(ctgRef);
						SDK.EdsRelease(ctgRef);
					}
				}
			}
			
			// With no target, every child of the camera is walked as a volume, passed as both the
			// directory and the volume. Results from getDirectoryTree are ignored in this branch,
			// unlike the targeted branch below.
			if ((mTargetVolume == 0) && (mTargetItem == 0))
			{
				if (SDK.EdsGetChildCount(mCamera.getCameraRef(), container) == 0)
				{
					count = container.getInteger();
				}
				
				for (int i = 0; i < count; ++i)
				{
					if (SDK.EdsGetChildAtIndex(mCamera.getCameraRef(), i, container) == 0)
					{
						int itemRef = container.getObjectRef();
						
						mHasCatalog = hasCatalog(itemRef);
						if (ctgRef != 0 && mHasCatalog == true)
						{
							SDK.EdsDownloadCtgInfo(itemRef, 3, ctgRef);
						}
						
						// Reset for each volume so a failed volume lookup gives 0 rather than the
						// previous volume's ID.
						storageID = 0;
						if (SDK.EdsGetVolumeInfo(itemRef, container) == 0)
						{
							SDK.VolumeInfo volumeInfo = (SDK.VolumeInfo) container.getObject();
							storageID = volumeInfo.mStorageID;
						}
						
						getDirectoryTree(itemRef, itemRef, storageID, itemArray);
						
						SDK.EdsRelease(itemRef);
					}
				}
			}
			else
			{
				// Only an item was given, so its volume is found by walking up until the parent is
				// the camera. For an item in folder F on volume V: ref goes item, then F, then V,
				// and the walk stops when V's parent is the camera.
				if (mTargetVolume == 0)
				{
					// Walk up from the target item until the parent is the camera itself
					int ref = 0;
					int parentRef = 0;
					
					do
					{
						if (ref == 0)
						{
							ref = mTargetItem;
						}
						else
						{
							// The folder left behind is released; the target item keeps the
							// reference taken in the constructor.
							if (ref != mTargetItem)
							{
								SDK.EdsRelease(ref);
							}
							// The retain and release cancel out, so ref takes over the reference
							// that EdsGetParent returned for parentRef.
							ref = parentRef;
							SDK.EdsRetain(ref);
							SDK.EdsRelease(parentRef);
						}
						
						err = SDK.EdsGetParent(ref, container);
						if (err == 0)
						{
							parentRef = container.getObjectRef();
						}
					} while (err == 0 && parentRef != mCamera.getCameraRef());
					
					if (err == 0)
					{
						// A separate retain is taken for the volume so finalize's release balances
						// it once the walk drops its own hold below.
						mTargetVolume = ref;
						SDK.EdsRetain(mTargetVolume);
						// The camera returned by the last parent lookup.
						SDK.EdsRelease(parentRef);
					}
					// Drops the walk's hold on the last reference, which is the volume on success.
					// The target item is left alone because it keeps the constructor's reference.
					if (ref != 0 && ref != mTargetItem)
					{
						SDK.EdsRelease(ref);
					}
				}
				
				mHasCatalog = hasCatalog(mTargetVolume);
				if (ctgRef != 0 && mHasCatalog == true && mTargetVolume != 0)
				{
					// Catalog data is downloaded for the whole volume when no item is targeted,
					// and otherwise only for the target item.
					if (mTargetItem == 0)
					{
						SDK.EdsDownloadCtgInfo(mTargetVolume, 3, ctgRef);
					}
					else
					{
						SDK.EdsDownloadCtgInfo(mTargetItem, 3, ctgRef);
					}
				}
				
				if (mTargetVolume != 0)
				{
					if (SDK.EdsGetVolumeInfo(mTargetVolume, container) == 0)
					{
						SDK.VolumeInfo volumeInfo = (SDK.VolumeInfo) container.getObject();
						storageID = volumeInfo.mStorageID;
					}
				}
				
				// A failure listing the given volume or item is the command's error.
				if (mTargetItem == 0)
				{
					EOSException.throwIfSDKError_(getDirectoryTree(mTargetVolume, mTargetVolume, storageID, itemArray));
				}
				else
				{
					// A parent of 0 makes getDirectoryItem look up the item's parent itself.
					EOSException.throwIfSDKError_(getDirectoryItem(mTargetItem, 0, mTargetVolume, storageID, itemArray));
				}
			}
		}
		catch (EOSException e)
		{
			// An SDK error raised above ends the listing early and its code becomes the command's
			// error; any other exception becomes UNKNOWNERROR.
			mError = e.getError();
		}
		catch (Exception e)
		{
			mError = EOSError.UNKNOWNERROR;
		}
		
		// Assigned even after an error, so getItemList returns whatever items were gathered before
		// the failure.
		mDirectoryItemList = itemArray;
	}
	
	
	
	public List<EOSItem> getItemList()
	{
		return mDirectoryItemList;
	}
	
	
	
	/**
	 * Releases the volume and item references this command retained. The fields are zeroed so a
	 * repeated call cannot release them twice.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (mTargetVolume != 0)
			{
				SDK.EdsRelease(mTargetVolume);
				mTargetVolume = 0;
			}
			if (mTargetItem != 0)
			{
				SDK.EdsRelease(mTargetItem);
				mTargetItem = 0;
			}
		}
		finally
		{
			super.finalize();
		}
	}
}
