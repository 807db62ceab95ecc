/*
 * Checked error that carries an HTTP status code plus the optional error_code and description
 * fields of a JSON error body; its message has the form "[status] body", for example "[500] null"
 * when there is no body.
 */
package com.obletec.howler.service.http;

import org.json.JSONObject;

public class HttpException extends Exception {

    /**
     * force update error code
     */
    public static final int ERROR_FORCE_UPDATE = 41000;
    private int statusCode = 0;
    private int errorCode = 0;
    private String description;

    public HttpException(int statusCode, Throwable throwable) {
        this(statusCode, throwable, null);
    }

    public HttpException(int statusCode, Throwable throwable, JSONObject errorResponse) {
        super(String.format("[%d] %s", statusCode, errorResponse), throwable);

        this.statusCode = statusCode;

        // Without an error body, errorCode stays 0 and description stays null.
        if (errorResponse != null) {
            errorCode = errorResponse.optInt("error_code");
            description = errorResponse.optString("description");
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
