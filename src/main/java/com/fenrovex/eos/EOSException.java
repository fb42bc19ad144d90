/*
 * Turns error conditions into a thrown EOSError, so a command body can stop with one call and a
 * single catch turns it back into a value.
 */
package com.fenrovex.eos;

/**
 * Carries an EOSError out of a command or API call. It is unchecked, so SDK calls need no throws
 * clause.
 */
class EOSException extends RuntimeException {
    private final EOSError mError;

    EOSException(EOSError inError) {
        mError = inError;
    }

    EOSError getError() {
        return mError;
    }

    /**
     * All the other helpers route here, and the thrown exception carries inError unchanged for the
     * catch to read back with getError.
     */
    static void throwIf_(boolean inCondition, EOSError inError) {
        if (inCondition) {
            throw new EOSException(inError);
        }
    }

    static void throwIf_(boolean inCondition) {
        throwIf_(inCondition, EOSError.UNKNOWNERROR);
    }

    static void throwIfNull_(Object inObject, EOSError inError) {
        throwIf_(inObject == null, inError);
    }

    static void throwIfNull_(Object inObject) {
        throwIf_(inObject == null, EOSError.UNKNOWNERROR);
    }

    /**
     * A nonzero SDK return code becomes the error ID.
     */
    static void throwIfSDKError_(int inErrorCode) {
        // Example: return code 7 becomes an INTERNAL-typed error with ID 7; return code 0 throws
        // nothing.
        throwIf_(inErrorCode != 0, new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_INTERNAL, inErrorCode));
    }

    static void throwIfEOSError_(EOSError inError) {
        // The given error itself is thrown, so the caller sees the very same constant, such as
        // NOTCONNECTEDERROR.
        throwIf_(inError.getErrorID() != 0, inError);
    }
}
