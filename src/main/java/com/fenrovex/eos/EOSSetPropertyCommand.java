/*
 * Writes one camera property through SDK.EdsSetPropertyData. executeCommand maps the EOSDataType
 * to an SDK type code and the stored value to the object that is sent. Only four data types are
 * sent. For any other type the command completes without an SDK call and without an error.
 * Failures are kept in mError instead of being thrown.
 */
package com.fenrovex.eos;

import java.util.List;

class EOSSetPropertyCommand extends EOSCameraCommand {
    protected int mPropertyID;
    protected EOSProperty.EOSDataType mDataType;
    protected Object mData;
    protected int mParam;

    public EOSSetPropertyCommand(EOSCamera camera, int propertyID,
                                 EOSProperty.EOSDataType dataType, Object data) {
        super(camera);

        mPropertyID = propertyID;
        mDataType = dataType;
        mData = data;
        // Stays 0 for all types except custom functions, which replace it with the function id.
        mParam = 0;
    }

    public int getPropertyID() {
        return mPropertyID;
    }

    @Override
    public void executeCommand() {
        try {
            // A code of 0 means the type has no mapping, and nothing is sent.
            int type = 0;
            Object objData = mData;

            switch (mDataType) {
                case EOS_DATA_TYPE_UINT32:
                    type = 9;
                    break;

                case EOS_DATA_TYPE_POINT:
                    type = 21;
                    break;

                case EOS_DATA_TYPE_DATE:
                    type = 23;
                    break;

                case EOS_DATA_TYPE_CUSTOM_FUNCTION:
                    type = 36;
                    // The function's value list is sent rather than the wrapper. A null or empty
                    // list raises an EOSException with a fixed SDK error code, so nothing is sent.
                    objData = ((EOSData.EOSCustomFunction) mData).getValue();

                    EOSException.throwIfNull_(objData,
                            new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));

                    EOSException.throwIf_(((List) objData).size() == 0,
                            new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_SDK, 268435971));

                    mParam = ((EOSData.EOSCustomFunction) mData).getId();
                    break;

                default:
                    break;
            }

            if (type != 0) {
                int error = SDK.EdsSetPropertyData(
                        mCamera.getCameraRef(), mPropertyID, mParam, type, objData);
                EOSException.throwIfSDKError_(error);
            }

        } catch (EOSException e) {
            mError = e.getError();

        } catch (Exception e) {
            // Covers failed casts, for example when mData is not an EOSCustomFunction for that
            // type.
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
