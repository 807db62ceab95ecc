/*
 * Manages the session's access token and the two ways of creating an account. registerUser and
 * registerByToken post to /users, and a successful reply goes through setAccessToken, which hands
 * a new Session to the HTTP client and the event receiver, stores the token in the keychain and
 * notifies listeners. After that, getMe calls updateMeFromServer and only then reports to the
 * caller's RegisterHandler. The keychain token is shared state: isLoggedIn reads it and reset
 * removes it. Every collaborator arrives through a setter and is used without a null check, so all
 * of them must be set before any registration or token call.
 */
package com.obletec.howler.auth;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Keychain;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.Log;
import com.obletec.howler.util.StringUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Authenticator {
    /**
     * Key of the shared-preferences flag that registerParseInstallationId sets to true after a
     * successful post and that isRegisteredRemoteNotification reads.
     */
    public static final String REGISTERED_REMOTE_NOTIFICATION = "registered_remote_notification";
    /**
     * Serves as both the keychain key and the JSON field read from the /users reply.
     */
    public static final String ACCESS_TOKEN_KEY = "access_token";
    /**
     * Value of register_type in the body that registerUser sends.
     */
    public static final String TYPE_ANONYMOUS = "anonymous";
    /**
     * Value of register_type in the body that registerByToken sends, alongside migration_key.
     */
    public static final String TYPE_MIGRATION1 = "migration1";

    private int registerAttemptCount = 0;
    private Me me;
    private HttpClient httpClient;
    private EventReceiver eventReceiver;
    private Keychain keychain;
    private String phone;

    public void setMe(Me me) {
        this.me = me;
    }

    public Me getMe() {
        return me;
    }

    public void setKeychain(Keychain keychain) {
        this.keychain = keychain;
    }

    public Keychain getKeychain() {
        return keychain;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * A copy-on-write set lets setAccessToken loop over a snapshot, so a listener may add or
     * remove listeners during onSessionUpdate. Adding the same listener twice keeps only one
     * entry.
     */
    private final Set<SessionUpdateListener> sessionUpdateListenerSet = new CopyOnWriteArraySet<SessionUpdateListener>();

    public void addSessionUpdateListener(SessionUpdateListener listener) {
        sessionUpdateListenerSet.add(listener);
    }

    public void removeSessionUpdateListener(SessionUpdateListener listener) {
        sessionUpdateListenerSet.remove(listener);
    }

    /**
     * Reads the keychain on every call, so the answer follows the stored token rather than the
     * in-memory sessions.
     */
    public boolean isLoggedIn() {
        return !StringUtils.isEmpty(keychain.getString(ACCESS_TOKEN_KEY));
    }

    private SharedPreferences sharedPreferences;

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Sessions go to the HTTP client and the event receiver before the token is stored, and
     * listeners run last. Any listener therefore sees the client already using the new session.
     */
    private void setAccessToken(String accessToken) {
        Session session = new Session(accessToken);
        httpClient.setSession(session);
        eventReceiver.setSession(session);
        keychain.put(ACCESS_TOKEN_KEY, accessToken);
        keychain.sync();
        for (SessionUpdateListener listener: sessionUpdateListenerSet) {
            listener.onSessionUpdate(session);
        }
    }

    public void setEventReceiver(EventReceiver eventReceiver) {
        this.eventReceiver = eventReceiver;
    }

    public boolean isRegisteredRemoteNotification() {
        return sharedPreferences.getBoolean(REGISTERED_REMOTE_NOTIFICATION);
    }

    /**
     * Removes only the stored token. The sessions already handed to httpClient and eventReceiver
     * are left as they are.
     */
    public void reset() {
        keychain.remove(ACCESS_TOKEN_KEY);
        keychain.sync();
    }

    public interface RegisterParseInstallationIdHandler {
        public void onRegisterCompleted(Exception exception);
    }

    public interface SessionUpdateListener {
        public void onSessionUpdate(Session session);
    }

    public interface RegisterHandler {
        public void onRegisterCompleted(Exception exception);
    }

    /**
     * birthday, gender, country and acceptGender go into the body as given. The ages become
     * accept_age_min and accept_age_max inside match_preference.
     */
    public void registerUser(final String userName, String birthday, final String language,
        String country, String gender, String acceptGender, int acceptMinAge, int acceptMaxAge,
        final RegisterHandler handler) {
        Preconditions.checkNotNull(userName);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(birthday);
        Preconditions.checkNotNull(language);
        Preconditions.checkNotNull(country);
        Preconditions.checkNotNull(gender);
        Preconditions.checkNotNull(acceptGender);
        Preconditions.checkNotNull(acceptMinAge);
        Preconditions.checkNotNull(acceptMaxAge);

        Log.fine(this, "Register user with name: " + userName);
        final JSONObject postArgs = new JSONObject();
        try {
            postArgs.put("register_type", TYPE_ANONYMOUS);
            postArgs.put("name", userName);
            postArgs.put("language", language);
            postArgs.put("birthday", birthday);
            postArgs.put("gender", gender);

            // Country is optional: an empty string leaves the key out of the body entirely.
            if (!TextUtils.isEmpty(country)) {
                postArgs.put("country", country);
            }

            final JSONObject matchPreference = new JSONObject();
            JSONArray acceptLanguagesJsonArray = new JSONArray();
            // accept_languages is a one-element array holding the user's own language.
            acceptLanguagesJsonArray.put(language);
            matchPreference.put("accept_languages", acceptLanguagesJsonArray);
            matchPreference.put("accept_age_min", acceptMinAge);
            matchPreference.put("accept_age_max", acceptMaxAge);
            matchPreference.put("accept_gender", acceptGender);
            postArgs.put("match_preference", matchPreference);

            // Reparsing the serialized body gives an independent deep copy, so removing
            // match_preference from the tracker profile leaves postArgs and its nested object
            // untouched.
            final JSONObject trackerProfile = new JSONObject(postArgs.toString());
            trackerProfile.remove("match_preference");

            // The reply arrives in a callback. A transport error goes straight to the handler, and
            // success continues through setAccessToken and getMe.
            httpClient.post("/users", postArgs, null, new HttpClient.HttpResponseHandler() {
                @Override
                public void onResponse(HttpException error, JSONObject response) {
                    if (error == null) {
                        try {
                            String accessToken = response.getString(ACCESS_TOKEN_KEY);
                            setAccessToken(accessToken);

                            // The handler is not called here on success; getMe's callback forwards
                            // the completion.
                            getMe(handler);

                            // These tracker calls run right after getMe is started, not after its
                            // callback has fired.
                            EventTracker.getInstance().registerComplete(userName, false);
                            EventTracker.getInstance().updateProfile(trackerProfile);
                            EventTracker.getInstance().updateProfile(matchPreference);
                        } catch (Exception e) {
                            ExceptionLogger.getInstance().log(e);
                            handler.onRegisterCompleted(e);
                        }
                    } else {
                        handler.onRegisterCompleted(error);
                    }
                }
            }, null);
        } catch (JSONException e) {
            // A failure while building the body is rethrown unchecked to the caller and never
            // reaches the handler.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same flow as registerUser, but with a migration key and no profile fields. Only key is
     * null-checked here.
     */
    public void registerByToken(String key, final RegisterHandler handler) {
        Preconditions.checkNotNull(key);

        JSONObject postArgs = new JSONObject();
        try {
            postArgs.put("register_type", TYPE_MIGRATION1);
            postArgs.put("migration_key", key);
            // The request body carries register_type migration1 and the given key as
            // migration_key.
            httpClient.post("/users", postArgs, null, new HttpClient.HttpResponseHandler() {
                @Override
                public void onResponse(HttpException error, JSONObject response) {
                    if (error == null) {
                        try {
                            String accessToken = response.getString(ACCESS_TOKEN_KEY);
                            setAccessToken(accessToken);
                            getMe(handler);
                            EventTracker.getInstance().registerFinishByKey();
                        } catch (Exception e) {
                            ExceptionLogger.getInstance().log(e);
                            handler.onRegisterCompleted(e);
                        }
                    } else {
                        handler.onRegisterCompleted(error);
                    }
                }
            }, null);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * On success the callback's id is passed to the tracker's identify, the receiver's last event
     * time is set to 0 and the receiver is opened. In every case the handler then receives the
     * callback's exception, which is null on success.
     */
    private void getMe(final RegisterHandler handler) {
        me.updateMeFromServer(new Me.UpdateMeHandler() {
            @Override
            public void onUpdateMeCompleted(Exception exception, String id) {
                if (exception == null) {
                    EventTracker.getInstance().identify(id);
                    EventTracker.getInstance().getMeCompleted();

                    eventReceiver.setLastEventTime(0L);
                    eventReceiver.open();
                }
                handler.onRegisterCompleted(exception);
            }
        });
    }

    /**
     * Register the Parse installation id with the server
     */
    public void registerParseInstallationId(String id, final RegisterParseInstallationIdHandler handler) {
        // The id is inserted into the path without escaping; for example, a null id yields
        // /parse/installations/null.
        final String path = String.format("/parse/installations/%s", id);
        httpClient.post(path, null, new JSONObject(), new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException error, JSONObject response) {
                // The flag is written only on success, so a failed post leaves any earlier stored
                // value as it was.
                if (error == null) {
                    // Save to local key-value storage
                    sharedPreferences.put(REGISTERED_REMOTE_NOTIFICATION, true);
                    sharedPreferences.sync();
                }

                // The handler is called on both paths, with a null error meaning success.
                handler.onRegisterCompleted(error);
            }
        });
    }
}
