/*
 * Reads one display-info entry from the camera and keeps its fields in volatile ints that another
 * thread can poll after execution. executeCommand calls getDispInfoData, which asks the SDK for
 * the entry and copies the fields that match its type. The outcome is stored in mError. Fields
 * that are not filled stay at -1.
 */
package com.fenrovex.eos;

public class EOSGetDispInfoCommand extends EOSCameraCommand {

    public EOSGetDispInfoCommand(EOSCamera inCamera, int inDispInfoID) {
        super(inCamera);
        mDispInfoID = inDispInfoID;
        // -1 marks a field as not yet filled; it stays that way if the fetch fails or the type
        // does not fill that field.
        mState = -1;
        mKind = -1;
        mValue = -1;
    }

    public int getDispInfoID() {
        return mDispInfoID;
    }

    public int getState() {
        return mState;
    }

    public int getKind() {
        return mKind;
    }

    public int getValue() {
        return mValue;
    }

    // コールバックに対応した情報を表示データから取得します。
    private EOSError getDispInfoData(int inDispInfoID) {
        EOSError ret = EOSError.NOERR;
        try{
            SDK.ObjectContainer dispInfoData = new SDK.ObjectContainer();
            EOSException.throwIfSDKError_(
                    SDK.EdsGetDispInfoData(mCamera.getCameraRef(), inDispInfoID, dispInfoData));
            SDK.DispInfo dispInfo = (SDK.DispInfo)dispInfoData.getObject();
            // A null result leaves every field at -1 but still returns NOERR.
            if (dispInfo != null) {
                switch (dispInfo.mType) {
                    case DispInfoType_Int32:
                        // For Int32 entries only ID 0 fills mState; other IDs change nothing.
                        if (inDispInfoID == 0) {
                            mState = dispInfo.mState;
                        }
                        break;
                    case DispInfoType_Standard:
                        mKind = dispInfo.mKind;
                        mValue = dispInfo.mValue;
                        break;
                    default:
                        break;
                }
            }
        } catch(EOSException e){
            ret = e.getError();
        } catch (Exception e) {
            // Any non-EOS exception, such as a failed cast of the result, becomes UNKNOWNERROR.
            ret = EOSError.UNKNOWNERROR;
        }
        return ret;
    }

    @Override
    public void executeCommand() {
        mError = getDispInfoData(mDispInfoID);
    }

    /**
     * These must be compile-time constants because they serve as switch case labels on
     * dispInfo.mType.
     */
    static final int DispInfoType_Int32 = 0;
    static final int DispInfoType_Standard = 1;

    protected volatile int mDispInfoID;
    protected volatile int mState;
    protected volatile int mKind;
    protected volatile int mValue;

}
