/*
 * Turns app actions into analytics events and user-profile updates, sent through four abstract
 * primitives (track, updateProfile, timeEvent, increment) that a subclass implements; identify and
 * initPushHandling are likewise left to it. One instance is shared through static setInstance and
 * getInstance. Most public methods build a JSONObject of properties and pass it with a fixed event
 * name. A JSONException while building is logged with Log.severe and, in every catch except
 * report's, with the ExceptionLogger instance, which must already be set. The counters that
 * increment raises are zeroed by initProperties after registration.
 */
package com.obletec.howler.service;

import com.obletec.howler.ReportManager;
import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageVisitor;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.room.Room;
import com.obletec.howler.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventTracker {
    /**
     * Shared tracker; it is null until setInstance is called, and getInstance returns it without a
     * check.
     */
    private static EventTracker instance;
    /**
     * Lesson names: lessonStart(RAISE_GESTURE_LESSON) would track "start raise gesture lesson" and
     * store false under "raise gesture lesson", and lessonFinished with the same name stores true
     * under that key.
     */
    public static final String RAISE_GESTURE_LESSON = "raise gesture lesson";
    public static final String PHOTO_MESSAGE_ACTION_LESSON = "photo message action lesson";
    public static final String PHOTO_MESSAGE_ATTACH_AUDIO_LESSON = "photo message attach lesson";
    public static final String STICKER_LESSON = "sticker lesson";
    public static final String RECORD_ACTION_LESSON = "record action lesson";
    public static final String CLICK_MESSAGE_LESSON = "click message lesson";

    /**
     * Wall-clock milliseconds of the last appBecomeActive call. appResignActive measures from this
     * value, so the session length is right only when appBecomeActive ran first.
     */
    private long appBecameActiveTime = 0L;

    static  private final String REGISTER_INPUT_PHONE_EVENT = "register input phone";

    /**
     * Replaces the shared tracker for all later getInstance calls; passing a MultiEventTracker
     * feeds several trackers at once.
     */
    public static void setInstance(EventTracker instance) {
        EventTracker.instance = instance;
    }

    public static EventTracker getInstance() {
        return instance;
    }

    public abstract void identify(String uid);

    /**
     * Abstract sink for one event. args is null when the one-argument overload is used, so
     * implementations must accept null.
     */
    protected abstract void track(String event, JSONObject args);

    public abstract void updateProfile(JSONObject args);

    /**
     * Starts timing an event by name; appBecomeActive uses it for the event that appResignActive
     * tracks later.
     */
    protected abstract void timeEvent(String event);

    /**
     * Adds number to a numeric profile property; the names passed here match the ones
     * initProperties zeroes.
     */
    protected abstract void increment(String property, double number);

    public abstract void initPushHandling(String token);

    protected void track(String event) {
        track(event, null);
    }

    public void openApp(boolean isFirst) {
        JSONObject args = new JSONObject();
        try {
            args.put("first time", isFirst);
            track("open app", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    /**
     * The time is stored before tracking, and timing starts here for "app resign active", the
     * event appResignActive sends.
     */
    public void appBecomeActive() {
        appBecameActiveTime = System.currentTimeMillis();
        track("app become active");
        timeEvent("app resign active");
    }

    /**
     * Adds the elapsed milliseconds to "open app duration": becoming active at 1,000 and resigning
     * at 61,000 adds 60,000. appBecameActiveTime is not reset, so a second resign without a new
     * become-active counts from the same start.
     */
    public void appResignActive() {
        increment("open app duration", System.currentTimeMillis() - appBecameActiveTime);
        track("app resign active");
    }

    public void registerEnterGender() {
        track("register enter gender");
    }

    public void registerEnterBirthday() {
        track("register enter birthday");
    }

    public void registerEnterCountry() {
        track("register enter country");
    }

    public void registerEnterName() {
        track("register enter name");
    }

    public void registerEnterAcceptCondition() {
        track("register accept condition");
    }

    public void registerFinish() {
        track("register finish screen");
    }

    /**
     * Sends the same event name as registerFinish, so the two cannot be told apart in the tracked
     * data.
     */
    public void registerFinishByKey() {
        track("register finish screen");
    }

    /**
     * Tracks the event, sets the profile name and the completion flag, then zeroes the counters
     * through initProperties. A JSONException at any put skips every later step.
     */
    public void registerComplete(String nickName, boolean hasImage) {
        JSONObject args = new JSONObject();
        JSONObject profileUpdateArgs = new JSONObject();
        try {
            args.put("has avatar", hasImage);
            track("register complete", args);
            profileUpdateArgs.put("$name", nickName);
            profileUpdateArgs.put("register completed", true);
            updateProfile(profileUpdateArgs);
            initProperties();
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    /**
     * Stores the uid under "$name", the key that registerComplete fills with the nickname,
     * together with the accepted age range and gender.
     */
    public void updateUser(String userUid, int minAge, int maxAge, String gender) {
        JSONObject profileUpdateArgs = new JSONObject();
        try {
            profileUpdateArgs.put("$name", userUid);
            profileUpdateArgs.put("accept_age_min", minAge);
            profileUpdateArgs.put("accept_age_max", maxAge);
            profileUpdateArgs.put("accept_gender", gender);
            updateProfile(profileUpdateArgs);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    /**
     * Resets each counter that increment raises, so the totals start at zero for a newly
     * registered user.
     */
    private void initProperties() {
        JSONObject profileUpdateArgs = new JSONObject();
        try {
            profileUpdateArgs.put("open app duration", 0);
            profileUpdateArgs.put("start record", 0f);
            profileUpdateArgs.put("send messages", 0f);
            profileUpdateArgs.put("listen", 0f);
            updateProfile(profileUpdateArgs);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void tryToShareObletecLink() {
        track("try to share obletec link");
    }

    public void tryToCreateRoom() {
        track("try to create room");
    }

    /**
     * updateProfile runs outside the try, so it is sent even when a put failed, carrying only the
     * keys added before the failure.
     */
    public void trackNumberOfRooms(int groupRoomCount, int directRoomCount) {
        JSONObject profileUpdateArgs = new JSONObject();
        try {
            profileUpdateArgs.put("group room count", groupRoomCount);
            profileUpdateArgs.put("direct room count", directRoomCount);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
        updateProfile(profileUpdateArgs);
    }

    public void createGroupRoom(int members, int localUser) {
        createRoom(Room.ROOM_TYPE_GROUP, members, localUser);
    }

    /**
     * Encodes the phone flag in the counts: with a phone it sends 0 members and 1 local user;
     * without one it sends 1 member and 0 local users.
     */
    public void createDirectRoom(boolean hasPhone) {
        if (hasPhone) {
            createRoom(Room.ROOM_TYPE_DIRECT, 0, 1);
        } else {
            createRoom(Room.ROOM_TYPE_DIRECT, 1, 0);
        }
    }

    /**
     * createGroupRoom and createDirectRoom route here with Room's type constants; the type string
     * is sent as given.
     */
    public void createRoom(String type, int members, int localUser) {
        JSONObject args = new JSONObject();
        try {
            args.put("member count", members);
            args.put("local user count", localUser);
            args.put("type", type);
            track("create room", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void leaveRoom(Room room) {
        JSONObject args = new JSONObject();
        try {
            args.put("room type", room.getType());
            track("leave room", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void kickMember() {
        track("kick member");
    }

    public void addNewMember(int members, int localUser) {
        JSONObject args = new JSONObject();
        try {
            args.put("member count", members);
            args.put("local user count", localUser);
            track("add new member", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    /**
     * Room properties are added first inside their own try, so a failure there is logged without
     * stopping the event. A failed put of the raise flag skips both the track call and the "start
     * record" increment.
     */
    public void startRecord(Room room, boolean raiseToRecord) {
        JSONObject args = new JSONObject();
        generateRoomProperties(args, room);
        try{
            args.put("raise to record", raiseToRecord);
            track("start record", args);
            increment("start record", 1);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    /**
     * Writes into the caller's args and needs a non-null room and member list. The key is "members
     * count", unlike the "member count" key that createRoom and addNewMember use.
     */
    private void generateRoomProperties(final JSONObject args, Room room) {
        try {
            args.put("members count", room.getMembers().size());
            args.put("room type", room.getType());
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void selectPhoto() {
        track("select photo");
    }

    public void takePhoto() {
        track("take photo");
    }

    public void attachAudio() {
        track("attach audio");
    }

    /**
     * The event and the counter are sent whatever happens, since property errors are caught inside
     * the helpers. Message keys are added before room keys in the same object.
     */
    public void sendMessage(Message message, Room room) {
        JSONObject args = new JSONObject();
        generateMessageProperties(args, message);
        generateRoomProperties(args, room);
        track("send message", args);
        increment("send messages", 1);
    }

    /**
     * Adds "type", then per-type fields through a MessageVisitor whose null return values are
     * ignored. A text of "hello" adds "text message length" 5; a photo adds "has audio" and
     * "duration ms".
     */
    private void generateMessageProperties(final JSONObject args, Message message) {
        try {
            args.put("type", message.getType());
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }

        message.acceptVisitor(new MessageVisitor() {
            @Override
            public Object processAudioMessage(AudioMessage message) {
                try {
                    args.put("duration ms", message.getDuration());
                } catch (JSONException e) {
                    Log.severe(this, "Track event error", e);
                    ExceptionLogger.getInstance().log(e);
                }
                return null;
            }

            @Override
            public Object processPhotoMessage(PhotoMessage message) {
                try {
                    args.put("has audio", message.hasAudio());
                    args.put("duration ms", message.getDuration());
                } catch (JSONException e) {
                    Log.severe(this, "Track event error", e);
                    ExceptionLogger.getInstance().log(e);
                }
                return null;
            }

            @Override
            public Object processStickerMessage(StickerMessage message) {
                try {
                    args.put("sticker_id", message.getStickerId());
                } catch (JSONException e) {
                    Log.severe(this, "Track event error", e);
                    ExceptionLogger.getInstance().log(e);
                }
                return null;
            }

            @Override
            public Object processTextMessage(TextMessage message) {
                try {
                    args.put("text message length", message.getText().length());
                } catch (JSONException e) {
                    Log.severe(this, "Track event error", e);
                    ExceptionLogger.getInstance().log(e);
                }
                return null;
            }
        });
    }

    /**
     * "first play" is the negation of isRead, so an unread message reports true.
     */
    public void listen(Message message, boolean coffeeMode, boolean raiseToListen, boolean fastPlayMode) {
        JSONObject args = new JSONObject();
        try {
            args.put("message type", message.getType());
            args.put("coffee mode", coffeeMode);
            args.put("raise to listen", raiseToListen);
            args.put("fast play", fastPlayMode);
            args.put("first play", !message.isRead());
            track("listen", args);
            increment("listen", 1);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void sendSFX(String sfxName) {
        JSONObject args = new JSONObject();
        try {
            args.put("sfx name", sfxName);
            track("send sfx", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void useSFX(String sfxName) {
        JSONObject args = new JSONObject();
        try {
            args.put("sfx name", sfxName);
            track("use sfx", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void viewPhoto(boolean hasAudio) {
        JSONObject args = new JSONObject();
        try {
            args.put("has audio", hasAudio);
            track("view photo", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    /**
     * Shares generateMessageProperties with sendMessage, so a message of any type adds its own
     * fields, not only a text message.
     */
    public void viewText(Message message) {
        JSONObject args = new JSONObject();
        generateMessageProperties(args, message);
        track("view text", args);
    }

    /**
     * The track call is outside the try, so the "start …" event goes out even if the profile flag
     * fails. lessonStart("sticker lesson") sends "start sticker lesson" and stores "sticker
     * lesson": false.
     */
    public void lessonStart(String lessonName) {
        track("start " + lessonName);
        JSONObject args = new JSONObject();
        try {
            args.put(lessonName, false);
            updateProfile(args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void selectMemberLessonStart(String name, int number) {
        JSONObject args = new JSONObject();
        try {
            args.put("lesson start", name);
            args.put("assign member count", number);
            track("start select member lesson", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void finishSelectMemberLesson(String name, int number) {
        JSONObject args = new JSONObject();
        try {
            args.put("finish lesson", name);
            args.put("select member count", number);
            track("finish select member lesson", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void addNewContact() {
        track("add new contact");
    }

    public void selectSuggestedUser(String displayName) {
        JSONObject args = new JSONObject();
        try {
            args.put("display name", displayName);
            track("select suggested user", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    /**
     * Updates the profile only; no event is tracked.
     */
    public void updateContactCount(int linkedContact, int localContactCount) {
        JSONObject args = new JSONObject();
        try {
            args.put("obletec contacts", linkedContact);
            args.put("local contacts", localContactCount);
            updateProfile(args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void openPhotoBrowser() {
        track("open photo browser");
    }

    public void closePhotoBrowser() {
        track("close photo browser");
    }

    /**
     * Updates the profile only, setting the lesson key to true, the counterpart of the false that
     * lessonStart stores; no event is tracked.
     */
    public void lessonFinished(String lessonName) {
        JSONObject args = new JSONObject();
        try {
            args.put(lessonName, true);
            updateProfile(args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void invitationFromCallPush(String phone) {
        JSONObject args = new JSONObject();
        try {
            args.put("phone", phone);
            track("Invitation from call push notification", args);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void dismissCallPush() {
        track("Dismiss call push notification");
    }

    public void promptRate() {
        track("prompt rate");
    }

    public void userLikeApp() {
        track("user like app");
    }

    public void userHateApp() {
        track("user hate app");
    }

    /**
     * Passes the caller's JSONObject straight to track, with no object built or copied here.
     */
    public void sendMatchRequest(JSONObject jsonObject) {
        track("send match request", jsonObject);
    }

    public void sendConnectionRequest() {
        track("send connection request");
    }

    public void connectionMade() {
        track("connection made");
    }

    public void recordForMatch() {
        track("record for match");
    }

    public void enterMatch(String roomId) {
        try {
            JSONObject props = new JSONObject();
            props.put("room_id", roomId);
            track("enter match", props);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    public void playMatch(String roomId) {
        try {
            JSONObject props = new JSONObject();
            props.put("room_id", roomId);
            track("play match", props);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
            ExceptionLogger.getInstance().log(e);
        }
    }

    /**
     * The type is sent as reportType.toString().
     */
    public void report(ReportManager.ReportType reportType) {
        try {
            JSONObject props = new JSONObject();
            props.put("type", reportType.toString());
            track("report", props);
        } catch (JSONException e) {
            Log.severe(this, "Track event error", e);
        }
    }

    public void getMeCompleted() {
        track("get me");
    }
}
