package com.obletec.howler.auth;

/**
 * Holds the access token. One instance is shared by the HTTP client and the event receiver, so a
 * token set here reaches both.
 */
public class Session {
    private String accessToken;

    public Session(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void reset() {
        accessToken = null;
    }
}
