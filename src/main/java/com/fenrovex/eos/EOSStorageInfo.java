/*
 * Describes one camera storage by its volume reference and storage ID, with the type, access and
 * catalog flags filled in from the SDK's volume info.
 */
package com.fenrovex.eos;

/**
 * One storage (card) of the camera. The volume reference is kept as a plain int, without a
 * retain.
 */
public class EOSStorageInfo {
    public enum EOSAccessType {
        EOS_ACCESS_READ,
        EOS_ACCESS_WRITE,
        EOS_ACCESS_READ_WRITE
    }

    private int mVolumeRef;
    private int mStorageID;
    private int mStorageType;
    private int mAccess;
    private volatile boolean mHasCatalog;

    EOSStorageInfo(int inVolumeRef, int inStorageID) {
        mVolumeRef = inVolumeRef;
        mStorageID = inStorageID;
        // Starts as read-write until setVolumeInfo supplies the storage's own access.
        mAccess = EOSAccessType.EOS_ACCESS_READ_WRITE.ordinal();
    }

    int getVolumeRef() {
        return mVolumeRef;
    }

    void setVolumeRef(int inVolumeRef) {
        mVolumeRef = inVolumeRef;
    }

    int getStorageId() {
        return mStorageID;
    }

    /**
     * The storage ID is refreshed too: after a format it may differ in its lowest bit.
     */
    void setVolumeInfo(SDK.VolumeInfo inInfo) {
        mStorageID = inInfo.mStorageID;
        mStorageType = inInfo.mStorageType;
        // getAccess uses this value as an index into EOSAccessType, so it must lie between 0 and
        // 2.
        mAccess = inInfo.mAccess;
    }

    boolean hasCatalog() {
        return mHasCatalog;
    }

    void setHasCatalog(boolean inHasCatalog) {
        mHasCatalog = inHasCatalog;
    }

    public boolean isStorageInCamera() {
        // Any nonzero storage type counts as in the camera; 0, the value before setVolumeInfo,
        // does not.
        return mStorageType != 0;
    }

    public EOSAccessType getAccess() {
        return EOSAccessType.values()[mAccess];
    }
}
