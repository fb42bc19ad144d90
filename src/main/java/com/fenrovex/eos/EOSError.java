/*
 * Defines the errors that commands and API calls return: a type tag plus an integer ID, with
 * shared constants for the internal failures.
 */
package com.fenrovex.eos;

/**
 * An error type and ID. Instances are immutable, so the shared constants can be handed to any
 * command. ID 0 means success.
 */
public class EOSError {
    public enum ErrorType {
        EOS_ERR_TYPE_SDK,
        EOS_ERR_TYPE_INTERNAL
    }

    /**
     * Success is tested through getErrorID() == 0, as throwIfEOSError_ does, so any error whose ID
     * is 0 counts as success whatever its type.
     */
    public static final EOSError NOERR = new EOSError(ErrorType.EOS_ERR_TYPE_INTERNAL, 0);
    public static final EOSError UNKNOWNERROR = new EOSError(ErrorType.EOS_ERR_TYPE_INTERNAL, 0x10000002);
    public static final EOSError PARAMERROR = new EOSError(ErrorType.EOS_ERR_TYPE_INTERNAL, 0x10000003);
    public static final EOSError SEQUENCEERROR = new EOSError(ErrorType.EOS_ERR_TYPE_INTERNAL, 0x10000004);
    public static final EOSError MEMORYERROR = new EOSError(ErrorType.EOS_ERR_TYPE_INTERNAL, 0x10000005);
    public static final EOSError NOTCONNECTEDERROR = new EOSError(ErrorType.EOS_ERR_TYPE_INTERNAL, 0x10000105);

    private final ErrorType mErrorType;
    private final int mErrorID;

    /**
     * EOSException.throwIfSDKError_ uses this to wrap a nonzero SDK return code as an error with
     * that code as its ID.
     */
    public EOSError(ErrorType inErrorType, int inErrorID) {
        mErrorType = inErrorType;
        mErrorID = inErrorID;
    }

    public int getErrorID() {
        return mErrorID;
    }
}
