/*
 * Checked exception for failed protocol decoding. It records whether the bytes ran out
 * (ERROR_DATA, keeping the BufferUnderflowException) or a length or count was over its limit
 * (ERROR_LEN).
 */
package com.yy.sdk.proto;

import java.nio.BufferUnderflowException;

public class InvalidProtocolData extends Exception {
    private static final long serialVersionUID = 1L;
    private BufferUnderflowException mException;
    private int mErrorType;

    // Protocol data format is not correct, raised by BufferUnderflowException
    public static final int ERROR_DATA = 0;

    // Length or size in protocol data exceeds limit
    public static final int ERROR_LEN = 1;

    public static final int MAX_PROTO_STR_LEN = 256 * 1024;

    public static final int MAX_PROTO_ELEMENT_COUNT = 512;

    public InvalidProtocolData(BufferUnderflowException exception) {
        super("Protocol data format is not correct");
        mErrorType = ERROR_DATA;
        mException = exception;
    }

    /**
     * Stores the error type as given and no cause, so originException returns null for such
     * instances.
     */
    public InvalidProtocolData(int error) {
        super("Length or size in protocol data exceeds limit");
        mErrorType = error;
    }

    public int errorType() {
        return mErrorType;
    }

    public Exception originException() {
        return mException;
    }

}
