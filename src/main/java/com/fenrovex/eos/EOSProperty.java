/*
 * Holds one camera property. The ID and data type are fixed at creation, while the value, the
 * allowed values and the access flags are replaced as the camera reports them. Code outside the
 * package reads through the public getters; only package code writes.
 */
package com.fenrovex.eos;

import java.util.ArrayList;

/**
 * One camera property: its SDK ID, data type, current value and the values it may take. The value
 * is written on the command thread and read by the app, so access holds the instance lock.
 */
public class EOSProperty {
    public enum EOSDataType {
        EOS_DATA_TYPE_UNKNOWN,
        EOS_DATA_TYPE_UINT32,
        EOS_DATA_TYPE_POINT,
        EOS_DATA_TYPE_DATE,
        EOS_DATA_TYPE_CUSTOM_FUNCTION,
        EOS_DATA_TYPE_LIVEVIEW_STATE,
        EOS_DATA_TYPE_ARRAY
    }

    private final int mPropertyID;
    private final EOSDataType mDataType;
    private Object mData;
    private ArrayList<Object> mAvailList;
    private int mPropAccess;

    EOSProperty(int inPropertyID, EOSDataType inDataType) {
        mPropertyID = inPropertyID;
        mDataType = inDataType;
    }

    /**
     * A public factory that sets the value at creation; the list of allowed values stays null.
     */
    public static EOSProperty newInstanceProperty(int inPropertyID, EOSDataType inDataType, Object inData) {
        EOSProperty property = new EOSProperty(inPropertyID, inDataType);
        property.setData(inData);
        return property;
    }

    public int getPropertyID() {
        return mPropertyID;
    }

    public EOSDataType getDataType() {
        return mDataType;
    }

    /**
     * Returns the stored object itself, not a copy.
     */
    public synchronized Object getData() {
        return mData;
    }

    synchronized void setData(Object inData) {
        mData = inData;
    }

    /**
     * Null until the camera has reported the values.
     */
    public synchronized ArrayList<Object> getAvailList() {
        return mAvailList;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through
     * getAvailList.
     */
    synchronized void setAvailList(ArrayList<Object> inAvailList) {
        mAvailList = inAvailList;
    }

    synchronized void setPropAccess(int inPropAccess) {
        mPropAccess = inPropAccess;
    }
}
