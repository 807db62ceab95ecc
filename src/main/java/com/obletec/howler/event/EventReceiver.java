/*
 * Keeps local data in step with server events, using a web socket for live delivery and an HTTP
 * request to catch up. sync() fetches every event since the stored last-event time, and open()
 * connects the socket with that same time in its URL. Both paths hand JSON arrays to
 * processEvents, which builds each event through the RemoteEventFactory, runs it and moves the
 * stored time forward. The state field ties it together: socket callbacks and network changes move
 * it between OPENING, CONNECTED, RETRYING and CLOSED. Retries with exponential back-off happen
 * only while it is not CLOSED, and an open() requested during a sync waits until the sync
 * finishes.
 */
package com.obletec.howler.event;

import com.obletec.howler.BaseManager;
import com.obletec.howler.auth.Session;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.NetworkReachability;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.WebSocketError;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listen, handle and schedule re-open web socket connection.
 */
public class EventReceiver implements NetworkReachability.NetworkReachabilityListener, WebSocketClient.WebSocketClientListener {

    /**
     * Cap on the back-off delay: 30 000 ms, so retries never wait longer than 30 seconds.
     */
    private static final long MAX_RETRY_DELAY_MS = 1000 * 30;

    /**
     * Delay before the first retry, and the value restored on every successful onOpen.
     */
    private static final long DEFAULT_RETRY_DELAY_MS = 1000;

    private String webSocketURL;
    private final WebSocketClient webSocketClient;
    private final RemoteEventFactory remoteEventFactory;
    private final SharedPreferences sharedPreferences;
    private final Handler handler;
    private final NetworkReachability networkReachability;
    private final HttpClient httpClient;

    public void setSession(final Session session) {
        this.session = session;
    }

    public void setManagersToSuppressWhenBatchSyncing(List<BaseManager> managersToSuppressWhenBatchSyncing) {
        this.managersToSuppressWhenBatchSyncing = managersToSuppressWhenBatchSyncing;
    }

    private List<BaseManager> managersToSuppressWhenBatchSyncing;

    private Session session;

    /**
     * Current back-off delay. It is doubled just before each retried open() and capped at
     * MAX_RETRY_DELAY_MS, giving waits of 1000, 2000, 4000, 8000, 16000, then 30000 ms until a
     * connection opens.
     */
    private long retryDelayMs = DEFAULT_RETRY_DELAY_MS;

    /**
     * Preference key for the time in milliseconds of the newest executed event. When it is absent,
     * getLastEventTime returns 0.
     */
    private static final String LAST_EVENT_TIME_KEY = "LAST_EVENT_TIME_KEY";


    public State getState() {
        return this.state;
    }

    /**
     * Starts CLOSED, the only state in which sync() runs and in which a network-up notification
     * triggers open().
     */
    private State state = State.CLOSED;

    public EventReceiver(
        final String webSocketURL,
        final Session session,
        final WebSocketClient webSocketClient,
        final RemoteEventFactory remoteEventFactory,
        final SharedPreferences sharedPreferences,
        final Handler handler,
        final NetworkReachability networkReachability,
        final HttpClient httpClient
    ) {
        this.webSocketURL = webSocketURL;
        this.webSocketClient = webSocketClient;
        this.webSocketClient.setListener(this);
        this.remoteEventFactory = remoteEventFactory;
        this.sharedPreferences = sharedPreferences;
        this.session = session;
        this.handler = handler;
        this.networkReachability = networkReachability;
        this.networkReachability.setListener(this);
        this.httpClient = httpClient;
    }

    public static interface SyncHandler {
        void onSyncCompleted(Exception e);
    }

    /**
     * Blocks overlapping syncs. It is cleared only inside the HTTP response callback.
     */
    private boolean isSyncing = false;
    public void sync(final SyncHandler syncHandler) {
        // A sync is refused while one is running or while the socket is not CLOSED. The refusal is
        // only logged and syncHandler is not called.
        if (!this.isSyncing && this.state == State.CLOSED) {
            this.isSyncing = true;
            Map<String, String> queryString = new HashMap<String, String>();
            queryString.put("last_modified_time", String.valueOf(this.getLastEventTime()));
            this.httpClient.get("/events", queryString, new HttpClient.HttpResponseHandler() {
                @Override
                public void onResponse(HttpException error, JSONObject response) {
                    if (error != null) {
                        syncHandler.onSyncCompleted(error);
                    } else {
                        try {
                            JSONArray events = response.getJSONArray("events");
                            EventReceiver.this.processEvents(events);
                            syncHandler.onSyncCompleted(null);
                        } catch (JSONException e) {
                            Log.warning(this, "Can't process events");
                            ExceptionLogger.getInstance().log(e);
                            syncHandler.onSyncCompleted(e);
                        }
                    }
                    // Cleared before the check below, so the deferred open() connects instead of
                    // deferring again.
                    EventReceiver.this.isSyncing = false;
                    // if a open() call is triggered during syncing
                    if (EventReceiver.this.state == State.OPENING) {
                        EventReceiver.this.open();
                    }
                }
            });
        } else {
            Log.fine(this, "Already syncing. Please sync after previous operation completed");
        }
    }


    /**
     * Note that this call is asynchronous.
     */
    public void open() {
        // The state is set even while syncing, so the sync callback sees OPENING and makes the
        // connection once it finishes.
        state = State.OPENING;

        if (!this.isSyncing) {
            // Passes the access token and the stored last event time as query parameters, which is
            // 0 after reset().
            String url = this.webSocketURL + "?access_token=" + session.getAccessToken() + "&last_modified_time=" + this.getLastEventTime();
            webSocketClient.connectWithURL(url);
        }

    }

    /**
     * Close web socket will also cancel any scheduled {@link #retry()}.
     */
    public void close() {
        // CLOSED is set before closing the client. The resulting onClose then skips retry(), and
        // any posted retry Runnable finds a state other than RETRYING and returns.
        this.state = State.CLOSED;
        webSocketClient.close();
    }


    /**
     * Removing the key makes getLastEventTime return 0, so the next sync or open asks for events
     * from time 0.
     */
    public void reset() {
        sharedPreferences.remove(LAST_EVENT_TIME_KEY);
        sharedPreferences.sync();
    }


    public void setLastEventTime(long time) {
        sharedPreferences.put(LAST_EVENT_TIME_KEY, time);
        sharedPreferences.sync();
    }


    public long getLastEventTime() {
        return sharedPreferences.getLong(LAST_EVENT_TIME_KEY, 0);
    }


    public void setWebSocketURL(String webSocketURL) {
        this.webSocketURL = webSocketURL;
    }


    /**
     * Retry after retryDelayMs.
     * Double retryDelayMs, underlying exponential back-off.
     */
    private void retry() {
        // Both onClose and onError can call retry() for one failure. This guard keeps it to one
        // pending Runnable until open() moves the state back to OPENING.
        if (state != State.RETRYING) { // A retry has already been scheduled
            Log.info(this, "retry open after " + retryDelayMs + "ms");
            state = State.RETRYING;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry was cancelled by close() or superseded by another open()
                    if (state != State.RETRYING) {
                        return;
                    }
                    // The delay is doubled before connecting, so the wait just used was the old
                    // value. For example, a 1000 ms wait is followed by retryDelayMs becoming 2000
                    // for the next failure.
                    retryDelayMs = Math.min(MAX_RETRY_DELAY_MS, retryDelayMs *= 2);
                    open();
                }
            }, retryDelayMs);
        }
    }



    /********************************* WebSocketClientListener *********************************/

    @Override
    public void onOpen() {
        Log.info(this, "web socket opened");
        // A successful connection resets the back-off, so the next failure waits only 1000 ms
        // again.
        retryDelayMs = DEFAULT_RETRY_DELAY_MS;
        this.state = State.CONNECTED;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.info(this, "web socket closed for reason: " + reason);
        // Any close not requested through close() or a network loss schedules a retry.
        if (this.state != State.CLOSED) {
            retry();
        }
    }

    @Override
    public void onError(WebSocketError error) {
        Log.severe(this, "web socket error " + error.getErrorCode());
        // Error codes other than these two are only logged. Neither retries after close() or a
        // network loss.
        switch (error.getErrorCode()) {
            case SERVER_INTERNAL_ERROR_CODE:
                if (this.state != State.CLOSED) {
                    retry();
                }
                break;
            case NETWORK_ERROR_CODE:
                if (this.state != State.CLOSED) {
                    this.retry();
                }
            break;
        }
    }

    @Override
    public void onMessage(String message) {
        try {
            // Each message must be a JSON array of events. A malformed message is logged and
            // dropped, and the connection is left as it is.
            JSONArray events = new JSONArray(message);
            processEvents(events);
        } catch (JSONException e) {
            Log.warning(EventReceiver.this, "malformed json received: " + message);
            ExceptionLogger.getInstance().log(e);
        }
    }

    /**
     * Runs a batch of events in array order. Each manager in managersToSuppressWhenBatchSyncing
     * gets suppress() before the batch and publicise() after it; a null list skips both steps.
     */
    private void processEvents(JSONArray events) throws JSONException {
        if (Log.shouldLogLevel(Level.INFO)) {
            Log.info(this, "Received event: " + events.toString(2));
        }
        if (managersToSuppressWhenBatchSyncing != null) {
            for (BaseManager manager : managersToSuppressWhenBatchSyncing) {
                manager.suppress();
            }
        }
        int len = events.length();
        for (int i = 0; i < len; i++) {
            try {
                // The catch below handles any failure in parsing, in the factory (an unknown type
                // included) or in execute, so one bad event does not stop the rest.
                JSONObject jsonObject = events.getJSONObject(i);
                RemoteEvent remoteEvent = remoteEventFactory.createRemoteEvent(jsonObject);
                // Skip outdated events
                long eventTime = remoteEvent.getDate().getTime();
                // Events older than the stored time are skipped; equal times still run. For
                // example, with a stored time of 1000 and a batch of 900, 1000 and 1500, the first
                // is skipped and the other two run, leaving 1500 stored.
                if (eventTime >= getLastEventTime()) { // We deal with latest events
                    remoteEvent.execute();
                    // The time is stored only after execute() returns. An event whose execute
                    // throws therefore leaves the stored time where it was.
                    setLastEventTime(eventTime);
                } else {
                    Log.info(this, "Skip outdated event " + jsonObject);
                }
            } catch (Exception e) {
                // Keep executing other events
                Log.severe(this, "Event error", e);
                ExceptionLogger.getInstance().log(e);
            }
        }
        // Flushes preferences once more after the whole batch, even when every event was skipped.
        sharedPreferences.sync();
        if (managersToSuppressWhenBatchSyncing != null) {
            for (BaseManager manager : managersToSuppressWhenBatchSyncing) {
                manager.publicise();
            }
        }
    }



    /********************************* NetworkReachabilityListener *********************************/

    public static enum NetStatus {
        WIFI,
        WANN,
        DISCONNECT
    }

    @Override
    public void onNetworkStatusChanged(NetStatus netStatus) {
        // WANN or WIFI opens only from CLOSED; a socket that is opening, connected or retrying is
        // left alone. Any other status closes the socket, which also cancels a pending retry.
        if (netStatus == NetStatus.WANN || netStatus == NetStatus.WIFI) {
            if (state == State.CLOSED) {
                open();
            }
        } else {
           close();
        }
    }

    /**
     * OPENING covers both an open() waiting on a sync and a connection in progress; RETRYING means
     * a delayed open() is posted.
     */
    public static enum State {
        OPENING,
        CONNECTED,
        RETRYING,
        CLOSED
    }

}
