/*
 * Wraps a java_websocket client behind the app's WebSocketClient interface, holding at most one
 * live connection and forwarding its events to a single listener. connectWithURL replaces any
 * existing connection and sends the injected user agent as a header. For secure URLs it installs a
 * TLS socket before connecting. send needs a connection from connectWithURL that close has not
 * since dropped, because it uses the field directly.
 */
package com.obletec.howler.lib;

import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.WebSocketError;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClientImpl implements WebSocketClient {
    /**
     * Name of the injected binding that supplies the user agent string.
     */
    public static final String USER_AGENT = "user_agent";
    public static final String TAG = "WebSocket";

    org.java_websocket.client.WebSocketClient webSocketClient;
    WebSocketClientListener listener;
    private final String userAgent;

    @Inject
    public WebSocketClientImpl(@Named(USER_AGENT) String userAgent) {
        this.userAgent = userAgent;
    }

    public WebSocketClientListener getListener() {
        return listener;
    }

    @Override
    public void setListener(WebSocketClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void connectWithURL(String url) {
        // Closing first nulls the field, so any late callbacks from the old client are ignored.
        if (webSocketClient != null) {
            close();
        }
        Log.d(TAG, "Connect to " + url);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("User-Agent", userAgent);
        // Draft_17 is the library's handshake draft for the standard WebSocket protocol.
        webSocketClient = new org.java_websocket.client.WebSocketClient(
                URI.create(url), new Draft_17(), headerMap, 0) {
            // Callbacks from a replaced client are ignored
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // A null listener also silences every callback, even from the current client.
                if (WebSocketClientImpl.this.webSocketClient != this || listener == null) {
                    return;
                }
                listener.onOpen();
            }

            @Override
            public void onMessage(String message) {
                if (WebSocketClientImpl.this.webSocketClient != this || listener == null) {
                    return;
                }
                listener.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (WebSocketClientImpl.this.webSocketClient != this || listener == null) {
                    return;
                }
                listener.onClose(code, reason, remote);
            }

            @Override
            public void onError(Exception e) {
                if (WebSocketClientImpl.this.webSocketClient != this || listener == null) {
                    return;
                }
                // The library exception is not passed on, so every error reaches the listener with
                // the same UNKNOWN_ERROR_CODE.
                listener.onError(new WebSocketError(WebSocketError.ErrorCode.UNKNOWN_ERROR_CODE));
            }
        };
        // For wss URLs a TLS socket is installed before connecting. It checks, as HTTPS does, that
        // the server's certificate names the URL's host. If preparing it throws, the error is
        // logged and connect still runs.
        if (url.startsWith("wss")) {
            // The prefix check is case-sensitive, so only lowercase "wss" URLs get the TLS socket.
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null arguments select the platform's default key managers, trust managers and
                // random source.
                sslContext.init(null, null, null);
                SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
                // The socket is set before connect so the library uses it instead of opening its
                // own.
                webSocketClient.setSocket(socket);
            } catch (Exception exception) {
                Log.e(TAG, "Web socket SSL preparing failed: " + exception.getMessage());
                ExceptionLogger.getInstance().log(exception);
            }
        }
        // connect returns at once; the library opens the connection on its own thread and reports
        // through the callbacks.
        webSocketClient.connect();
    }

    @Override
    public void send(String content) {
        webSocketClient.send(content);
    }

    @Override
    public void close() {
        if (webSocketClient != null) {
            webSocketClient.close();
            // Clearing the field marks this client as replaced, so its remaining callbacks,
            // including the resulting onClose, are dropped.
            webSocketClient = null;
        }
    }
}
