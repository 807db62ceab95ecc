/*
 * Keeps the signed-in user's own profile and match settings in SharedPreferences and keeps them in
 * step with the server's /me and /me/contacts endpoints. All collaborators are injected through
 * setters after construction. sharedPreferences must be set before any getter or setter runs, and
 * the network methods also need httpClient, obletecUserManager, contactDAO and invitationManager.
 * Server responses are written back field by field through the setters. Contact changes flow
 * through updateContacts or addContact into contactDAO, then through notifyContactsUpdated and
 * notifyUsersUpdated to the registered UpdateUsersListeners via mainHandler.
 */
package com.obletec.howler.user;

import com.almworks.sqlite4java.SQLiteQueue;
import com.google.common.base.Preconditions;
import com.obletec.howler.invitation.InvitationManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.service.location.Location;
import com.obletec.howler.util.JsonUtils;
import com.obletec.howler.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Me {

    /**
     * Preference key for the server-assigned user id; updateContacts, addContact and getContact
     * use the stored value as the owner of each contact row.
     */
    private static final String MY_USER_ID = "my_user_id";
    private static final String MY_ENTITY_ID = "my_entity_id";
    /**
     * Public key read as a long by getJoinTime; updateMeFromServer fills it from the profile's
     * join_time.
     */
    public static final String JOIN_TIME = "join_time";

    public interface UpdateUsersListener {
        public void onUsersUpdated(List<User> newUsers, List<User> updatedUsers);
    }

    public interface UpdateMeHandler {
        public void onUpdateMeCompleted(Exception e, String userId);
    }

    public interface AddContactHandler {
        public void onAddContactsCompleted(Exception e);
    }

    /**
     * Carries listener notifications; both notify methods post their work here rather than calling
     * listeners inline.
     */
    private final Handler mainHandler;

    private final static String ACCEPT_LANGUAGES = "accept_languages";
    private final static String COUNTRY = "country";
    private static final String SEND_GENDER = "send_gender";
    private static final String GENDER = "gender";
    private static final String SEND_MIN_AGE = "send_min_age";
    private static final String SEND_MAX_AGE = "send_max_age";
    private static final String ACCEPT_GENDER = "accept_gender";
    private static final String ACCEPT_MAX_AGE = "accept_max_age";
    private static final String ACCEPT_MIN_AGE = "accept_min_age";
    private final static String LANGUAGE = "language";
    private final static String BIRTHDAY = "birthday";

    /**
     * Public key holding a boolean: updateMeFromServer stores true when the profile has a
     * last_visit object and false when it does not.
     */
    public static final String TUTORIAL_SKIP_KEY = "welcome-tutorial";

    private SharedPreferences sharedPreferences;

    /**
     * A copy-on-write set registers a listener added twice only once, and an add or remove made
     * during a notification loop does not disturb the loop in progress.
     */
    private final Set<UpdateUsersListener> updateUsersListeners = new CopyOnWriteArraySet<UpdateUsersListener>();

    private HttpClient httpClient;
    private ObletecUserManager obletecUserManager;
    private InvitationManager invitationManager;
    private ContactDAO contactDAO;

    public Me(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Like every setter below, this writes one key and calls sync at once. The response handlers
     * call several setters in a row, so a failure partway leaves the earlier values stored and the
     * later ones unchanged.
     */
    public void setUserId(String userId) {
        sharedPreferences.put(MY_USER_ID, userId);
        sharedPreferences.sync();
    }

    public String getUserId() {
        return sharedPreferences.getString(MY_USER_ID);
    }

    /**
     * Holds the local entity id of the user's own ObletecUser, taken either from addUser's Future
     * or from the existing user in updateMe and updateMeFromServer.
     */
    public void setMyEntityId(long entityId) {
        sharedPreferences.put(MY_ENTITY_ID, entityId);
        sharedPreferences.sync();
    }

    public long getUserEntityId() {
        return sharedPreferences.getLong(MY_ENTITY_ID);
    }

    /**
     * Returns this so that the languages and country setters can be chained; the other setters
     * return void.
     */
    public Me setAcceptLanguages(Set<String> acceptLanguages) {
        sharedPreferences.put(ACCEPT_LANGUAGES, acceptLanguages);
        sharedPreferences.sync();
        return this;
    }

    public Set<String> getAcceptLanguages() {
        return sharedPreferences.getStringSet(ACCEPT_LANGUAGES);
    }

    public Me setCountry(String country) {
        sharedPreferences.put(COUNTRY, country);
        sharedPreferences.sync();
        return this;
    }

    public String getCountry() {
        return sharedPreferences.getString(COUNTRY);
    }


    public void setJoinTime(long joinTime) {
        sharedPreferences.put(JOIN_TIME, joinTime);
        sharedPreferences.sync();
    }

    public long getJoinTime() {
        return sharedPreferences.getLong(JOIN_TIME);
    }

    public void setSendGender(Gender gender) {
        // Stored as gender.toString() and turned back into a Gender by Gender.parse in
        // getSendGender.
        sharedPreferences.put(SEND_GENDER, gender.toString());
        sharedPreferences.sync();
    }

    public Gender getGender() {
        return Gender.parse(sharedPreferences.getString(GENDER));
    }


    public void setGender(Gender gender) {
        sharedPreferences.put(GENDER, gender.toString());
        sharedPreferences.sync();
    }

    public void setSendMinAge(long minAge) {
        sharedPreferences.put(SEND_MIN_AGE, minAge);
        sharedPreferences.sync();
    }

    public void setSendMaxAge(long maxAge) {
        sharedPreferences.put(SEND_MAX_AGE, maxAge);
        sharedPreferences.sync();
    }

    public Gender getSendGender() {
        return Gender.parse(sharedPreferences.getString(SEND_GENDER));
    }

    public long getSendMinAge() {
        return sharedPreferences.getLong(SEND_MIN_AGE);
    }

    public long getSendMaxAge() {
        return sharedPreferences.getLong(SEND_MAX_AGE);
    }

    public void setAcceptGender(Gender gender) {
        sharedPreferences.put(ACCEPT_GENDER, gender.toString());
        sharedPreferences.sync();
    }

    public Gender getAcceptGender() {
        return Gender.parse(sharedPreferences.getString(ACCEPT_GENDER));
    }

    public void setAcceptMaxAge(int maxAge) {
        sharedPreferences.put(ACCEPT_MAX_AGE, maxAge);
        sharedPreferences.sync();
    }

    public long getAcceptMaxAge() {
        return sharedPreferences.getLong(ACCEPT_MAX_AGE);
    }

    public void setLanguage(String language) {
        sharedPreferences.put(LANGUAGE, language);
        sharedPreferences.sync();
    }

    public String getLanguage() {
        return sharedPreferences.getString(LANGUAGE);
    }

    public void setAcceptMinAge(int minAge) {
        sharedPreferences.put(ACCEPT_MIN_AGE, minAge);
        sharedPreferences.sync();
    }

    public long getAcceptMinAge() {
        return sharedPreferences.getLong(ACCEPT_MIN_AGE);
    }

    public void setBirthday(String birthday) {
        sharedPreferences.put(BIRTHDAY, birthday);
        sharedPreferences.sync();
    }

    public String getBirthday() {
        return sharedPreferences.getString(BIRTHDAY);
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setObletecUserManager(ObletecUserManager obletecUserManager) {
        this.obletecUserManager = obletecUserManager;
    }

    public void setContactDAO(ContactDAO contactDAO) {
        this.contactDAO = contactDAO;
    }

    public InvitationManager getInvitationManager() {
        return invitationManager;
    }

    public void setInvitationManager(InvitationManager invitationManager) {
        this.invitationManager = invitationManager;
    }

    /**
     * Looks the stored id up in obletecUserManager, so it depends on setUserId having run and on
     * the user having been added locally.
     */
    public ObletecUser getMyUser() {
        return obletecUserManager.getUserById(getUserId());
    }

    public void addUsersUpdateListener(UpdateUsersListener updateUsersListener) {
        updateUsersListeners.add(updateUsersListener);
    }

    public void removeUsersUpdateListener(UpdateUsersListener updateUsersListener) {
        updateUsersListeners.remove(updateUsersListener);
    }

    /**
     * Runs on mainHandler. It resolves each contact's contactId to an ObletecUser, drops contacts
     * with no stored user and splits the rest by the contact's new flag. For example, three
     * contacts (one new, one existing, one unknown) give one newUser and one updatedUser.
     */
    private void notifyContactsUpdated(final List<Contact> updatedContacts) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<User> newUsers = new ArrayList<User>();
                List<User> updatedUsers = new ArrayList<User>();
                for (Contact contact : updatedContacts) {
                    ObletecUser user = obletecUserManager.getUserById(contact.getContactId());
                    if (user != null) {
                        if (contact.isNewContact()) {
                            newUsers.add(user);
                        } else {
                            updatedUsers.add(user);
                        }
                    }
                }
                notifyUsersUpdated(newUsers, updatedUsers);
            }
        });
    }

    /**
     * Posts a separate zero-delay task that hands the same two list instances to every listener in
     * turn, so a listener that changes a list changes it for the listeners after it.
     */
    private void notifyUsersUpdated(final List<User> newUsers, final List<User> updatedUsers) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (UpdateUsersListener listener : updateUsersListeners) {
                    listener.onUsersUpdated(newUsers, updatedUsers);
                }
            }
        }, 0);
    }

    /**
     * Sends the avatar file with an empty JSON body in a PUT to /me, then copies the returned
     * avatar_url onto the stored ObletecUser.
     */
    public void uploadAvatar(File avatarFile, final UpdateMeHandler handler) {
        Preconditions.checkNotNull(avatarFile);
        Preconditions.checkNotNull(handler);
        httpClient.put("/me", null, new JSONObject(), avatarFile, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException e, JSONObject response) {
                if (e == null) {
                    try {
                        ObletecUser obletecUser = obletecUserManager.getUserById(getUserId());
                        // With no stored user yet there is nothing to update locally.
                        if (obletecUser != null) {
                            // A JSONException from reading avatar_url is logged and reported to
                            // the handler with a null id, and the normal completion call below is
                            // skipped.
                            obletecUser.setAvatarURL(JsonUtils.optString(response, "avatar_url"));
                            obletecUserManager.updateUser(obletecUser);
                        }
                    } catch (JSONException ex) {
                        Log.severe(this, "Uploading avatar failed", ex);
                        ExceptionLogger.getInstance().log(ex);
                        handler.onUpdateMeCompleted(ex, null);
                        return;
                    }
                }

                // This line is also reached on an HTTP failure, so the handler then gets the error
                // together with the stored user id.
                handler.onUpdateMeCompleted(e, getUserId());
            }
        });
    }

    /**
     * Builds the PUT /me body from the arguments plus the stored accept languages and country,
     * then writes the server's reply into local state.
     */
    public void updateMe(final String name, final String signature, final String birthday, final int acceptMinAge, final int acceptMaxAge, final Gender acceptGender,
            final Location location, final UpdateMeHandler handler) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(acceptMinAge);
        Preconditions.checkNotNull(acceptMaxAge);
        Preconditions.checkNotNull(acceptGender);

        JSONObject requestBody = new JSONObject();
        JSONObject matchPreference = new JSONObject();
        JSONObject locationJson = new JSONObject();
        // Body shape: {"location": {"latitude", "longitude"}, "match_preference":
        // {"accept_age_min", "accept_age_max", "accept_gender", "accept_languages": [...]},
        // "name", "birthday", "country", "signature"}. The location object is included only when a
        // Location is given.
        try {
            matchPreference.put("accept_age_min", acceptMinAge);
            matchPreference.put("accept_age_max", acceptMaxAge);
            matchPreference.put("accept_gender", acceptGender.toString());
            JSONArray acceptLanguagesArray = new JSONArray();
            Set<String> acceptLanguages = getAcceptLanguages();
            for (String acceptLanguage : acceptLanguages) {
                acceptLanguagesArray.put(acceptLanguage);
            }
            matchPreference.put("accept_languages", acceptLanguagesArray);

            if (location != null) {
                locationJson.put("latitude", location.getLatitude());
                locationJson.put("longitude", location.getLongitude());
                requestBody.put("location", locationJson);
            }
            requestBody.put("match_preference", matchPreference);
            requestBody.put("name", name);
            requestBody.put("birthday", birthday);
            requestBody.put("country", getCountry());
            requestBody.put("signature", signature);
        } catch (JSONException e1) {
            // A JSONException while building the body surfaces to the caller as an unchecked
            // exception, before any request is sent.
            throw new RuntimeException(e1);
        }


        httpClient.put("/me", null, requestBody, null, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException e, JSONObject response) {
                if (e == null) {
                    String userId = response.optString("id");
                    // Stored before the try, so a later parse failure still leaves the returned id
                    // saved, while the handler is told of the error with a null id.
                    setUserId(userId);
                    ObletecUser obletecUser = obletecUserManager.getUserById(userId);

                    try {
                        long myEntityId;
                        if (obletecUser == null) {
                            // Blocks on the Future returned by addUser to get the new local entity
                            // id before storing it.
                            myEntityId = obletecUserManager.addUser(response).get();
                        } else {
                            myEntityId = obletecUser.getEntityId();
                            obletecUser.setName(response.optString("name"));
                            obletecUser.setAvatarURL(JsonUtils.optString(response, "avatar_url"));
                            obletecUser.setPhone(JsonUtils.optString(response, "phone"));
                            obletecUser.setSignature(JsonUtils.optString(response, "signature"));
                            obletecUserManager.updateUser(obletecUser);
                        }
                        setMyEntityId(myEntityId);

                        setCountry(JsonUtils.optString(response, "country"));
                        setBirthday(JsonUtils.optString(response, "birthday"));

                        // optJSONObject gives null when match_preference is absent. The calls
                        // below then throw, and the broad catch reports the failure after country
                        // and birthday were already saved.
                        JSONObject matchPreferenceJSON = response.optJSONObject("match_preference");
                        setAcceptGender(Gender.parse(JsonUtils.optString(matchPreferenceJSON, "accept_gender")));
                        setAcceptMaxAge(matchPreferenceJSON.getInt("accept_age_max"));
                        setAcceptMinAge(matchPreferenceJSON.getInt("accept_age_min"));

                        // The send gender and send ages come from the same accept_gender and
                        // accept_age fields as the accept values above, so the two groups end up
                        // equal.
                        setSendGender(Gender.parse(JsonUtils.optString(matchPreferenceJSON, "accept_gender")));
                        setSendMaxAge(matchPreferenceJSON.getInt("accept_age_max"));
                        setSendMinAge(matchPreferenceJSON.getInt("accept_age_min"));

                        Set<String> acceptLanguages = new HashSet<String>();
                        JSONArray acceptLanguageArray = matchPreferenceJSON.getJSONArray("accept_languages");
                        int length = acceptLanguageArray.length();
                        // Replaces the stored languages with exactly the set returned; duplicate
                        // entries in the array collapse into one in the HashSet.
                        for (int i = 0; i < length; ++i) {
                            acceptLanguages.add(acceptLanguageArray.getString(i));
                        }
                        setAcceptLanguages(acceptLanguages);
                    } catch (Exception ex) {
                        Log.severe(this, "Updating Me failed", ex);
                        ExceptionLogger.getInstance().log(ex);
                        handler.onUpdateMeCompleted(ex, null);
                        return;
                    }

                    handler.onUpdateMeCompleted(null, userId);
                } else {
                    handler.onUpdateMeCompleted(e, null);
                }
            }
        });
    }

    /**
     * Fetches GET /me and mirrors the result locally. The profile sits under "profile", while the
     * users and contacts arrays sit at the top level of the response. Unlike the other methods,
     * the handler may be null here.
     */
    public void updateMeFromServer(final UpdateMeHandler handler) {
        httpClient.get("/me", null, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException e, JSONObject response) {
                Exception responseError = e;
                String myId = null;
                if (e == null) {
                    try {
                        JSONObject meRemoteObject = response.getJSONObject("profile");
                        JSONObject remoteMatchPreference = meRemoteObject.getJSONObject("match_preference");

                        // Read first, so if a later step throws, the handler still receives this
                        // id along with the error.
                        myId = meRemoteObject.getString("id");
                        // getString, getLong and getInt throw when a key is missing. Any absent
                        // profile field therefore ends the update at that point and is reported as
                        // the error, while fields set before it stay stored.
                        setJoinTime(meRemoteObject.getLong("join_time"));

                        Set<String> acceptLanguages = new HashSet<String>();
                        JSONArray acceptLanguageArray = remoteMatchPreference.getJSONArray("accept_languages");
                        int size = acceptLanguageArray.length();
                        for (int i = 0; i < size; ++i) {
                            acceptLanguages.add(acceptLanguageArray.getString(i));
                        }
                        setAcceptLanguages(acceptLanguages);
                        setCountry(meRemoteObject.getString("country"));
                        setLanguage(meRemoteObject.getString("language"));

                        setBirthday(meRemoteObject.getString("birthday"));

                        setAcceptGender(Gender.parse(remoteMatchPreference.getString("accept_gender")));
                        setAcceptMaxAge(remoteMatchPreference.getInt("accept_age_max"));
                        setAcceptMinAge(remoteMatchPreference.getInt("accept_age_min"));

                        setSendGender(Gender.parse(remoteMatchPreference.getString("accept_gender")));
                        setSendMaxAge(remoteMatchPreference.getInt("accept_age_max"));
                        setSendMinAge(remoteMatchPreference.getInt("accept_age_min"));

                        setGender(Gender.parse(meRemoteObject.getString("gender")));

                        JSONObject lastVisitJSON = meRemoteObject.optJSONObject("last_visit");
                        sharedPreferences.put(TUTORIAL_SKIP_KEY, lastVisitJSON != null);

                        ObletecUser obletecUser = obletecUserManager.getUserById(myId);
                        // Must run before updateContacts below, which reads getUserId to skip the
                        // user's own entry and to set the owner of each contact row.
                        setUserId(myId);
                        if (obletecUser == null) {
                            Future<Long> future = obletecUserManager.addUser(meRemoteObject);
                            setMyEntityId(future.get());
                        } else {
                            setMyEntityId(obletecUser.getEntityId());
                        }

                        // Passes the whole response so that its top-level "users" and "contacts"
                        // arrays are imported; a RuntimeException from updateContacts is also
                        // caught by the catch below.
                        updateContacts(response);

                    } catch (Exception ex) {
                        Log.severe(this, "Get me failed", ex);
                        ExceptionLogger.getInstance().log(ex);
                        responseError = ex;
                    }
                }

                if (handler != null) {
                    handler.onUpdateMeCompleted(responseError, myId);
                }
            }
        });
    }

    /**
     * Posts {"user_ids": [id]} to /me/contacts and imports the returned users and contacts through
     * updateContacts.
     */
    public void addContact(ObletecUser obletecUser, final AddContactHandler handler) throws JSONException {
        JSONArray userIds = new JSONArray();
        userIds.put(obletecUser.getId());
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("user_ids", userIds);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        httpClient.post("/me/contacts", null, requestBody, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException e, JSONObject response) {
                if (e == null) {
                    try {
                        updateContacts(response);
                    } catch (JSONException ex) {
                        Log.severe(this, "add contact failed", ex);
                        ExceptionLogger.getInstance().log(ex);
                        handler.onAddContactsCompleted(ex);
                        return;
                    }

                    handler.onAddContactsCompleted(null);
                } else {
                    handler.onAddContactsCompleted(e);
                }
            }
        });
    }

    /**
     * Looks the contact up under the stored user id, so it only finds contacts of the current
     * account.
     */
    public Contact getContact(String contactId) {
        return contactDAO.getContact(getUserId(), contactId);
    }

    /**
     * JSON format: {"users": [], "contacts": []}
     *
     * @throws JSONException
     */
    public void updateContacts(JSONObject contactsJSON) throws JSONException {
        // Imports server users and contacts. The optional "users" array is upserted first. Then
        // each entry of the "contacts" array becomes a Contact row; getJSONArray makes that key
        // required, and a missing "contacts" key throws JSONException.
        Preconditions.checkNotNull(contactsJSON);
        // The user DAO's write queue is passed to getUserById for the lookups in the loop below.
        SQLiteQueue queue = obletecUserManager.getObletecUserDAO().getWriteQueue();

        final String myUserId = getUserId();
        int userCount = 0;
        if (contactsJSON.has("users")) {
            JSONArray usersArray = contactsJSON.getJSONArray("users");
            for (int i = 0; i < usersArray.length(); ++i) {
                JSONObject userJSON = usersArray.getJSONObject(i);
                obletecUserManager.insertOrUpdateUser(userJSON);
            }
            userCount = usersArray.length();
        }

        JSONArray contactsJSONArray = contactsJSON.getJSONArray("contacts");
        final List<Contact> updatedContacts = new ArrayList<Contact>();
        int size = contactsJSONArray.length();
        for (int i = 0; i < size; ++i) {
            JSONObject contactObject = contactsJSONArray.getJSONObject(i);
            String userId = contactObject.getString("id");
            // The user's own id is skipped if it appears in the list, so no contact row points
            // back at its owner.
            if (userId.equals(myUserId)) {
                continue;
            }
            ObletecUser obletecUser = obletecUserManager.getUserById(userId, queue);
            // An unknown id gets a placeholder ObletecUser holding only that id, so the contact
            // row below has a local user to match.
            if (obletecUser == null) {
                obletecUser = new ObletecUser();
                obletecUser.setId(userId);
                obletecUserManager.addUser(obletecUser);
            }

            try {
                Contact contact;
                // Locks on this together with addContact(ObletecUser, String), so the
                // read-then-insert for the same pair cannot interleave and create the contact
                // twice.
                synchronized (this) {
                    contact = contactDAO.getContact(myUserId, userId);
                    if (contact == null) {
                        contact = new Contact();
                        contact.setUserId(myUserId);
                        contact.setContactId(userId);
                        // Only contacts created here are marked new and tracked as a connection. An
                        // existing contact keeps its current new/old flag and gets only its name
                        // updated.
                        contact.setNewContact(true);
                        EventTracker.getInstance().connectionMade();
                    }
                    String name = JsonUtils.optString(contactObject, "contact_name");
                    contact.setName(name);
                    contactDAO.insertOrUpdate(contact);
                    updatedContacts.add(contact);

                    // Clears any invitation tied to this user once they are stored as a contact.
                    invitationManager.clearInvitationRelatedToUser(userId);
                }
            } catch (Exception e) {
                // Errors from the DAO or invitationManager are wrapped unchecked and stop the
                // loop, so later entries are not processed and no notification is sent.
                throw new RuntimeException(e);
            }
        }

        // Notifies even when only users were imported. For example, two users and an empty
        // contacts array still post an empty contact list, which reaches listeners as two empty
        // user lists.
        if (userCount > 0 || !updatedContacts.isEmpty()) {
            notifyContactsUpdated(updatedContacts);
        }
    }

    /**
     * Adds or updates one contact locally with no server call. The contact is always flagged new,
     * its created and modified times are both taken from the user's created time, and listeners
     * are notified with it. Unlike updateContacts, no connection event is tracked.
     */
    public void addContact(ObletecUser user, String name) {
        synchronized (this) {
            String myUserId = getUserId();
            Contact contact = contactDAO.getContact(myUserId, user.getId());
            if (contact == null) {
                contact = new Contact();
                contact.setUserId(myUserId);
                contact.setContactId(user.getId());
            }
            contact.setName(name);
            contact.setCreatedTime(user.getCreatedTime());
            contact.setModifiedTime(user.getCreatedTime());
            contact.setNewContact(true);
            contactDAO.insertOrUpdate(contact);
            List<Contact> updatedContacts = new ArrayList<Contact>(1);
            updatedContacts.add(contact);
            notifyContactsUpdated(updatedContacts);
        }
    }

    /**
     * Delegates to contactDAO with the contact id alone; no owning user id is passed.
     */
    public void markContactAsOld(String contactId) {
        contactDAO.markContactAsOld(contactId);
    }

}
