/*
 * Declares a WebSocket client that connects to a URL, sends text and closes, with a listener that
 * receives open, message, error and close callbacks.
 */
package com.obletec.howler.service;

public interface WebSocketClient {
    void connectWithURL(String url);

    void setListener(WebSocketClientListener listener);

    void send(String text);

    void close();

    interface WebSocketClientListener {
        void onOpen();

        void onMessage(String message);

        void onError(WebSocketError error);

        void onClose(int code, String reason, boolean remote);
    }
}
