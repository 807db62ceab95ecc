/*
 * Keeps the local message store in step with the server and tells listeners what changed. Incoming
 * JSON becomes a message that is merged into the DAO by message id, advances the room's
 * last-message time, and is handed to arrival listeners through the main handler. Outgoing
 * messages are stored first with a placeholder created time and queued as a SendMessageTask, then
 * patched by processMessageSentResponse or marked failed by notifySentMessageError. The setters
 * for me, task manager, room manager and user manager must run before messageArrived or any send
 * method, because those fields start null. While isSuppressingNotification() is true, arrivals and
 * updates collect in two dirty lists that publishDirtyData later posts as batches.
 */
package com.obletec.howler.message;

import com.google.common.base.Preconditions;
import com.obletec.howler.AppError;
import com.obletec.howler.BaseManager;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItem;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.task.SendMessageTask;
import com.obletec.howler.task.TaskManager;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager extends BaseManager {

    /**
     * Messages held back while notifications are suppressed. Copy-on-write lets publishDirtyData
     * copy them while other threads keep adding without a ConcurrentModificationException.
     */
    private final List<Message> dirtyNewMessageList = new CopyOnWriteArrayList<>();
    private final List<Message> dirtyUpdatedMessageList = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write sets let a listener add or remove itself while a posted loop is iterating. A
     * listener registered twice is kept and called once.
     */
    private final Set<MessageArriveEventListener> messageArriveEventListeners = new CopyOnWriteArraySet<>();
    private final Set<MessageUpdateListener> messageUpdateListeners = new CopyOnWriteArraySet<>();
    private final Set<OnMessageSentHandler> onMessageSentHandlers = new CopyOnWriteArraySet<>();
    private final MessageDAO messageDAO;
    private final MessageFactory messageFactory;
    private final RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory;
    private final RemoteAudioPlayer remoteAudioPlayer;
    /**
     * These fields are filled by the constructor or by setters. They are not final, so the
     * setter-injected ones stay null until wired.
     */
    private Handler mainHandler;
    private TaskManager taskManager;
    private Me me;
    private RoomManager roomManager;
    private final HttpClient httpClient;
    private ObletecUserManager obletecUserManager;

    public MessageManager(MessageDAO messageDAO, MessageFactory messageFactory, RemoteAudioPlayer remoteAudioPlayer,
                          RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory, SystemServiceProvider systemServiceProvider) {
        this.messageDAO = messageDAO;
        this.messageFactory = messageFactory;
        this.remoteAudioPlayer = remoteAudioPlayer;
        this.remoteAudioPlayerItemFactory = remoteAudioPlayerItemFactory;
        this.mainHandler = systemServiceProvider.getMainHandler();
        this.httpClient = systemServiceProvider.getHttpClient();
    }

    public void setObletecUserManager(ObletecUserManager obletecUserManager) {
        this.obletecUserManager = obletecUserManager;
    }

    public void addOnMessageSentHandler(OnMessageSentHandler onMessageSentHandler) {
        onMessageSentHandlers.add(onMessageSentHandler);
    }

    public void removeOnMessageSentHandler(OnMessageSentHandler onMessageSentHandler) {
        onMessageSentHandlers.remove(onMessageSentHandler);
    }

    public void addMessageArriveEventListener(MessageArriveEventListener listener) {
        messageArriveEventListeners.add(listener);
    }

    public void removeMessageArriveEventListener(MessageArriveEventListener listener) {
        messageArriveEventListeners.remove(listener);
    }

    public void addMessageUpdateListener(MessageUpdateListener listener) {
        messageUpdateListeners.add(listener);
    }

    public void removeMessageUpdateListener(MessageUpdateListener listener) {
        messageUpdateListeners.remove(listener);
    }

    public void setMe(Me me) {
        this.me = me;
    }

    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    public void setRoomManager(RoomManager roomManager) {
        this.roomManager = roomManager;
    }

    public MessageDAO getMessageDAO() {
        return messageDAO;
    }

    /**
     * Returns the DAO's future for the insert; syncFirstMessage calls get() on it to wait for the
     * write.
     */
    public Future<Long> addMessage(Message message) {
        return messageDAO.insert(message);
    }

    public int getAllMessageCount(String roomId) {
        return messageDAO.getAllMessagesCount(roomId);
    }

    public List<Message> getUnreadMessages(String roomId) {
        return messageDAO.getUnreadMessagesInRoom(roomId);
    }

    public List<Message> getMessages(String roomId) {
        return messageDAO.getMessagesInRoom(roomId);
    }

    public List<Message> getMessages(String roomId, String excludeUserId, String messageType) {
        return messageDAO.getMessagesInRoomExcludeUser(roomId, excludeUserId, messageType);
    }

    public int getUnreadMessageCount(String roomId) {
        return messageDAO.getUnreadMessagesCount(roomId);
    }

    public int getUnreadMessageCount() {
        return messageDAO.getUnreadMessagesCount();
    }

    public int getUnreadMessageCount(List<String> roomIds) {
        return messageDAO.getUnreadMessagesCount(roomIds);
    }

    public Message getOldestUnreadMessageInRoom(String roomId, long roomLastReadTime) {
        return messageDAO.getOldestUnreadMessageInRoom(roomId, roomLastReadTime);
    }

    public Message getNextMessageInRoom(String roomId, long messageCreatedTime) {
        return messageDAO.getNextMessageInRoom(roomId, messageCreatedTime);
    }

    public Message getLastMessageInRoom(String roomId) {
        return messageDAO.getLastMessageInRoom(roomId);
    }

    /**
     * Only an unread message is written and announced, so a second call on the same object does
     * nothing.
     */
    public void markMessageRead(Message message) {
        if (!message.isRead()) {
            message.setRead(true);
            messageDAO.updateSync(message);
            notifyMessageUpdate(message);
        }
    }

    /**
     * Changes storage only; unlike markMessageRead, no update listener is told.
     */
    public void markAllMessagesRead(String roomId) {
        messageDAO.markAllRead(roomId);
    }

    public int getSentMessageCount(String senderUserId) {
        return messageDAO.getSentMessageCount(senderUserId);
    }

    /**
     * Handles a pushed message: parse, check the room, advance room time, insert or merge, attach
     * sender and receiver users, notify listeners, then cache audio on the main handler.
     */
    public void messageArrived(JSONObject messageJsonObject) {
        try {
            final Message message = messageFactory.create(messageJsonObject);

            // The create flag is false, so a message for an unknown room is dropped before
            // anything is written.
            Room room = roomManager.getRoom(message.getTo(), false, messageDAO.getWriteQueue());
            if (room == null) {
                Log.info(this, "Skip message update due to no room existing");
                return; // skip the message update if room doesn't exist
            }

            // The room already exists here, so this only advances its time and challenge state.
            updateRoomLastMessageTime(message.getTo(), message.getCreatedTime());

            boolean isMyMessage = message.isMyMessage(me);

            // A known id is merged from the JSON instead of inserted twice. On either branch the
            // read flag is reset from the sender, so my messages are read and others' are unread
            // on every delivery.
            Message messageInDB = messageDAO.getMessage(message.getId(), messageDAO.getWriteQueue());
            if (messageInDB != null) {
                messageInDB.update(messageJsonObject);
                messageInDB.setRead(isMyMessage);
                messageDAO.update(messageInDB);
            } else {
                message.setRead(isMyMessage);
                messageDAO.insert(message);
            }

            // Re-read from storage so listeners get the stored copy, with user objects attached
            // that are not in the JSON.
            final Message messageFromDb = messageDAO.getMessage(message.getId(), messageDAO.getWriteQueue());
            messageFromDb.setSenderUser(obletecUserManager.getUserById(messageFromDb.getSenderUserId(), messageDAO.getWriteQueue()));
            // The receiver is the room's other member for my message, else me.
            messageFromDb.setReceiverUser(obletecUserManager.getUserById(isMyMessage ? room.getOtherMemberId(me) : me.getUserId(), messageDAO.getWriteQueue()));
            notifyMessageArrive(messageFromDb);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (messageFromDb.hasAudio()) {
                        // cache remote audio(photo) messages when they arrived
                        RemoteAudioPlayerItem remoteItem = remoteAudioPlayerItemFactory.getRemoteItem(messageFromDb);
                        if (remoteItem != null) {
                            // cache audio message
                            remoteAudioPlayer.cache(remoteItem);
                        }
                    }
                }
            });
        } catch (JSONException | InvalidMessageTypeException e) {
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Error when received message arrive event", e);
        }
    }

    /**
     * Moves the room's last-message time forward only. For example, a room at 1000 given 900 keeps
     * 1000 and its challenge flag is not recomputed, but roomManager.update still runs. Returns
     * the room so sendMessage can read its challenge state.
     */
    private Room updateRoomLastMessageTime(String roomId, long messageTime) {
        // update last message time and challenge state for room
        Room room = roomManager.getRoom(roomId, true, messageDAO.getWriteQueue());
        if (room.getLastMessageTime() < messageTime) {
            room.setLastMessageTime(messageTime);
            room.setChallenge(roomManager.isRoomChallenge(room));
        }
        roomManager.update(room);
        return room;
    }

    /**
     * Unlike the other senders there are no null checks; the sticker-name event is tracked before
     * the message is stored.
     */
    public StickerMessage sendStickerMessage(Sticker sticker, Room room) throws AppError {
        StickerMessage stickerMessage = new StickerMessage(sticker.getId());
        stickerMessage.setTo(room.getId());
        EventTracker.getInstance().sendSFX(sticker.getName());
        return (StickerMessage) sendMessage(stickerMessage);
    }

    /**
     * Preconditions throw NullPointerException for a null photo path or room. The audio path may
     * be null, and PhotoMessage.getFileMap then skips the audio file.
     */
    public PhotoMessage sendPhotoMessage(String photoPath, String audioPath, long recordingTime, Room room) throws AppError {
        Preconditions.checkNotNull(photoPath);
        Preconditions.checkNotNull(room);

        Log.fine(this, "Send photo message with photo file : " + photoPath + " audio file : " + audioPath + " duration: " + recordingTime + "ms to: " + room.getId());

        PhotoMessage photoMessage = new PhotoMessage(photoPath, audioPath, recordingTime, room.getId());
        return (PhotoMessage) sendMessage(photoMessage);
    }

    public TextMessage sendTextMessage(String text, Room room) throws AppError {
        Preconditions.checkNotNull(text);
        Preconditions.checkNotNull(room);

        TextMessage textMessage = new TextMessage(text, room.getId());
        return (TextMessage) sendMessage(textMessage);
    }

    public AudioMessage sendAudioMessage(String audioPath, long recordingTime, Room room) throws AppError {
        Preconditions.checkNotNull(audioPath);
        Preconditions.checkNotNull(room);

        Log.fine(this, "Send audio message with file : " + audioPath + " duration: " + recordingTime + "ms to: " + room.getId());

        AudioMessage audioMessage = new AudioMessage(audioPath, recordingTime, room.getId());
        return (AudioMessage) sendMessage(audioMessage);
    }

    /**
     * Loads every message in the room just to count them, whereas getAllMessageCount asks the DAO
     * for a count.
     */
    public int getTotalMessageCountInRoom(String roomId) {
        return getMessages(roomId).size();
    }

    /**
     * Prepares and stores an outgoing message, then queues the network send. The returned object
     * is the one stored, so later updates to it go through processMessageSentResponse.
     */
    private Message sendMessage(Message message) throws AppError {
        long sendTime = System.currentTimeMillis();
        // the created time is put in the future until the sent response updates the message
        long futuredTime = sendTime + (30 * 24 * 3600 * 1000l); // 30 days future
        message.setCreatedTime(futuredTime);
        message.setSenderUserId(me.getUserId());
        message.setRead(true); // for my message, set it to read
        message.setRequestId(UUID.randomUUID().toString()); // generate a request id for the message
        // The room time is advanced with the real send time, not the placeholder.
        Room room = updateRoomLastMessageTime(message.getTo(), sendTime);
        message.setIsChallenge(roomManager.isRoomChallenge(room));

        try {
            // Blocks until the insert finishes, because SendMessageTask needs the generated row
            // id. If the wait is interrupted or fails, AppError is thrown after the room time has
            // already been advanced.
            long messageId = messageDAO.insert(message).get();

            SendMessageTask sendMessageTask = new SendMessageTask(messageId);
            taskManager.add(sendMessageTask);

            EventTracker.getInstance().sendMessage(message, room);

            return message;
        } catch (InterruptedException | ExecutionException e) {
            throw new AppError(e);
        }
    }

    /**
     * The server JSON overwrites the message fields, including the placeholder created time. The
     * room time then advances to the server's time only if it is later. If update throws
     * JSONException, nothing is stored or announced.
     */
    public void processMessageSentResponse(final Message message, JSONObject jsonObject) throws JSONException {
        message.update(jsonObject);
        message.setSent(true);

        updateRoomLastMessageTime(message.getTo(), message.getCreatedTime());
        messageDAO.update(message);
        notifyMessageUpdate(message);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // notify the onMessageSentHandlers after the local item is updated
                for (OnMessageSentHandler onMessageSentHandler : onMessageSentHandlers) {
                    onMessageSentHandler.onMessageSent(message);
                }
            }
        }, 0);

    }

    public Message getMessage(long id) {
        return messageDAO.get(id);
    }

    public Message getMessage(String messageId) {
        return messageDAO.getMessage(messageId);
    }

    public void updateMessage(Message message) {
        messageDAO.update(message);
    }

    public Map<String, Integer> getUnreadCountForAllRooms() {
        // key: roomId, value: unread count
        return messageDAO.getUnreadCountForAllRooms();
    }

    /**
     * An id with no stored message is ignored; otherwise the error is stored and update listeners
     * are told.
     */
    public void notifySentMessageError(long messageId, Exception e) {
        Message message = messageDAO.get(messageId);
        if (message != null) {
            message.setError(e);
            messageDAO.update(message);
            notifyMessageUpdate(message);
        }
    }

    /**
     * @param message, a message in DB after being updated
     */
    private void notifyMessageUpdate(final Message message) {
        if (isSuppressingNotification()) {
            dirtyUpdatedMessageList.add(message);
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<Message> messageList = new ArrayList<>();
                    messageList.add(message);
                    for (MessageUpdateListener messageUpdateListener : messageUpdateListeners) {
                        messageUpdateListener.onMessagesUpdate(messageList);
                    }
                }
            }, 0);
        }
    }

    /**
     * @param message, a message in DB after it arrived
     */
    private void notifyMessageArrive(final Message message) {
        if (isSuppressingNotification()) {
            dirtyNewMessageList.add(message);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<Message> messageList = new ArrayList<>();
                    messageList.add(message);
                    for (MessageArriveEventListener messageArriveEventListener : MessageManager.this.messageArriveEventListeners) {
                        messageArriveEventListener.onMessagesArrive(messageList);
                    }
                }
            });
        }
    }

    /**
     * Fetches a room's first message with a GET on a relative path and stores it, waiting on the
     * insert. Any parse or insert failure replaces the null HTTP error passed to the handler.
     * Arrival listeners are not told, and the room time is not changed. A null handler is allowed.
     */
    public void syncFirstMessage(final String roomId, final SyncFirstMessageHandler listener) {

        String url = "/rooms/" + roomId + "/first_message";

        httpClient.get(url, null, new HttpClient.HttpResponseHandler() {

            @Override
            public void onResponse(HttpException error, JSONObject response) {
                Exception finalError = error;
                if (error == null) {
                    try {
                        Message message = messageFactory.create(response);
                        addMessage(message).get();
                    } catch (Exception e) {
                        finalError = e;
                    }
                }

                if (listener != null) {
                    listener.onFirstMessageSynced(finalError, roomId);
                }
            }
        });
    }

    @Override
    protected void publishDirtyData() {
        if (!dirtyNewMessageList.isEmpty()) {
            // Posts a copy, so the runnable sees this snapshot after the list is cleared below.
            final List<Message> postList = new ArrayList<>(dirtyNewMessageList);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (MessageArriveEventListener listener : messageArriveEventListeners) {
                        listener.onMessagesArrive(postList);
                    }
                }
            });
            dirtyNewMessageList.clear();
        }

        // Updates are posted after arrivals, so arrival listeners are queued first.
        if (!dirtyUpdatedMessageList.isEmpty()) {
            final List<Message> postList = new ArrayList<>(dirtyUpdatedMessageList);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (MessageUpdateListener listener : messageUpdateListeners) {
                        listener.onMessagesUpdate(postList);
                    }
                }
            });
            dirtyUpdatedMessageList.clear();
        }
    }

    /**
     * Removes the message from storage without telling any listener.
     */
    public void deleteMessage(Message message) {
        messageDAO.remove(message);
    }

    /**
     * Receives a one-element list from an immediate notification or a batch from publishDirtyData.
     */
    public interface MessageArriveEventListener {
        void onMessagesArrive(List<Message> messages);
    }

    public interface MessageUpdateListener {
        void onMessagesUpdate(List<Message> messages);
    }

    /**
     * error is null when the first message was fetched and stored.
     */
    public interface SyncFirstMessageHandler {
        void onFirstMessageSynced(Exception error, String roomId);
    }

    public interface OnMessageSentHandler {
        void onMessageSent(Message message);
    }
}
