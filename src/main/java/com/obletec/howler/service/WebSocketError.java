/*
 * Wraps one of three error codes in an immutable object that is passed to
 * WebSocketClientListener.onError.
 */
package com.obletec.howler.service;

public class WebSocketError {
    public enum ErrorCode {
        SERVER_INTERNAL_ERROR_CODE,
        UNKNOWN_ERROR_CODE,
        NETWORK_ERROR_CODE
    }

    private final ErrorCode errorCode;

    public WebSocketError(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
