/*
 * Holds one camera display item whose type is fixed at creation, while its kind and value are
 * rewritten in place. The volatile fields let another thread read the latest write without
 * locking.
 */
package com.fenrovex.eos;

/**
 * A display item of the camera (2 Av, 1 Tv, 3 ISO, 5 exposure compensation, 7 countdown) with its
 * display kind and value. The camera updates one instance in place.
 */
public class EOSDispInfo {
    private final int mType;
    private volatile int mKind;
    private volatile int mValue;

    private EOSDispInfo(int inType, int inKind, int inValue) {
        mType = inType;
        mKind = inKind;
        mValue = inValue;
    }

    /**
     * The constructor is private and this factory is package-private, so only code in this package
     * creates instances.
     */
    static EOSDispInfo createIntData(int inType, int inKind, int inValue) {
        return new EOSDispInfo(inType, inKind, inValue);
    }

    public int getType() {
        return mType;
    }

    public int getKind() {
        return mKind;
    }

    void setKind(int inKind) {
        mKind = inKind;
    }

    public int getValue() {
        return mValue;
    }

    void setValue(int inValue) {
        mValue = inValue;
    }
}
