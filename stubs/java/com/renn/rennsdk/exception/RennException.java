/* Plain stand-in for the RenRen SDK: a request that could not be sent. */
package com.renn.rennsdk.exception;

public class RennException extends Exception {
    public RennException(String message) {
        super(message);
    }
}
