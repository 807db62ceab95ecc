// Part of the test stand-in for the app's backend (stubs/backend): the event WebSocket (wss).
package backend;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.java_websocket.*;
import org.java_websocket.framing.*;
import org.java_websocket.handshake.*;
import org.java_websocket.server.*;

/**
 * Path /ws/v4.0?access_token=TOKEN&amp;last_modified_time=T. Sends what the user missed as one
 * JSON array, then each new event as a one-element array, and a ping event every 20 s.
 *
 * TLS is ended in front of it, with the JDK's SSLServerSocket, and each connection is piped to
 * this plain WebSocket server on a loopback port: Java-WebSocket 1.3.4's own TLS channel
 * (SSLSocketChannel2, used by DefaultSSLWebSocketServerFactory) hangs when a client resumes a TLS
 * session, i.e. on every reconnect from the same JVM, and now and then on TLS 1.3.
 */
final class EventSocket extends WebSocketServer implements Store.Listener {
    static final long PING_PERIOD_MS = 20_000;

    private final Store store;
    private final Map<WebSocket, String> userOfSocket = new ConcurrentHashMap<>();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> daemon("backend-ws-ping", r));
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private ServerSocket front;

    EventSocket(Store store) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.store = store;
    }

    /** Starts the plain server, then the TLS front on the public address. */
    void startAndWait(InetSocketAddress address, SSLContext ssl) throws Exception {
        start();
        if (!started.await(15, TimeUnit.SECONDS) || startError != null) {
            throw new IllegalStateException("WebSocket server did not start", startError);
        }
        front = ssl.getServerSocketFactory().createServerSocket();
        front.setReuseAddress(true);
        front.bind(address);
        daemon("backend-wss-accept", this::acceptLoop).start();
        pinger.scheduleAtFixedRate(this::pingAll, PING_PERIOD_MS, PING_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    void shutdown() {
        pinger.shutdownNow();
        try {
            if (front != null) front.close();
            stop(1000);
        } catch (Exception e) {
            Backend.log("ws: stop: " + e);
        }
    }

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket outside = front.accept();
                Socket inside = new Socket(InetAddress.getLoopbackAddress(), getPort());
                daemon("backend-wss-in", () -> pipe(outside, inside)).start();
                daemon("backend-wss-out", () -> pipe(inside, outside)).start();
            } catch (IOException e) {
                if (!front.isClosed()) Backend.log("ws: accept failed: " + e);
            }
        }
    }

    /** Copies until either side ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ended) {
            // a TLS handshake failure or the other direction closing; both sockets are closed now
        }
    }

    private static Thread daemon(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        return t;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (store) {
            String userId = userOf(handshake);
            if (userId == null) {
                // Closed a moment after the open: closing while the handshake is still being decoded trips
                // Java-WebSocket 1.3.4 (an NPE in WebSocketImpl.decode).
                Backend.log("ws: refused " + handshake.getResourceDescriptor());
                pinger.schedule(() -> conn.close(CloseFrame.POLICY_VALIDATION, "unknown access_token"), 300, TimeUnit.MILLISECONDS);
                return;
            }
            userOfSocket.put(conn, userId);
            long since = Backend.parseLong(query(handshake).get("last_modified_time"), 0);
            List<Map<String, Object>> missed = store.eventsAfter(store.users.get(userId), since);
            Backend.log("ws: open for " + userId + ", " + missed.size() + " missed event(s) since " + since);
            if (!missed.isEmpty()) conn.send(Json.write(missed));
        }
    }

    private String userOf(ClientHandshake handshake) {
        synchronized (store) {
            boolean path = handshake.getResourceDescriptor().startsWith("/ws/v4.0");
            return path ? store.tokens.get(query(handshake).get("access_token")) : null;
        }
    }

    private static Map<String, String> query(ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        int q = resource.indexOf('?');
        return Backend.query(q < 0 ? null : resource.substring(q + 1));
    }

    /** Called with the store's monitor held, so frames go out in event_time order. */
    @Override
    public void onEvent(String userId, Map<String, Object> event) {
        String frame = Json.write(List.of(event));
        for (Map.Entry<WebSocket, String> e : userOfSocket.entrySet()) {
            if (e.getValue().equals(userId) && e.getKey().isOpen()) e.getKey().send(frame);
        }
    }

    private void pingAll() {
        try {
            synchronized (store) {
                for (Map.Entry<WebSocket, String> e : new ArrayList<>(userOfSocket.entrySet())) {
                    if (e.getKey().isOpen()) {
                        Map<String, Object> ping = Json.obj("type", "ping", "id", store.nextId("ping"),
                                "event_time", store.nextEventTime());
                        e.getKey().send(Json.write(List.of(ping)));
                    }
                }
            }
        } catch (RuntimeException e) {
            Backend.log("ws: ping failed: " + e);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            Map<String, Object> command = Json.parseObject(message);
            Backend.log("ws: " + command.get("command") + " " + command.get("id") + " from " + userOfSocket.get(conn));
        } catch (RuntimeException e) {
            Backend.log("ws: unreadable frame from " + userOfSocket.get(conn) + ": " + message);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String userId = userOfSocket.remove(conn);
        Backend.log("ws: closed " + (userId == null ? "" : "for " + userId + " ") + "(" + code + " " + reason + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
        Backend.log("ws: error " + ex);
    }
}
