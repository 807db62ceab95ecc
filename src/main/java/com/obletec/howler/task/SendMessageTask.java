/*
 * Sends one stored message to the server over HTTP and reports the outcome to a
 * TaskCompletedHandler. The task holds only the message's entity id, which getTaskMeta writes as
 * JSON and the string constructor reads back. execute looks the message up, checks that its
 * attached files exist, and posts to "/challenges" (wrapped under "message") or "/messages". The
 * response callback then settles needRetry before reporting completion. cancel aborts the request
 * through the handle that execute stored, and setError passes a failure to the message manager.
 */
package com.obletec.howler.task;

import com.obletec.howler.AppError;
import com.obletec.howler.HowlerService;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.service.http.HttpRequestHandle;
import com.obletec.howler.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageTask extends Task {

    public static final String MESSAGE_ENTITY_ID = "message_entity_id";

    private final long messageEntityId;
    private boolean cancelled = false;
    /**
     * Starts true, so a request that fails without a 4xx status leaves the task marked for another
     * attempt. Every other exit path of execute, and cancel, clears it.
     */
    private boolean needRetry = true;
    /**
     * Assigned only when execute reaches the post, so a cancel before that point finds it null and
     * only sets the flags.
     */
    private HttpRequestHandle requestHandle;

    public SendMessageTask(long messageEntityId) {
        this.messageEntityId = messageEntityId;
    }

    /**
     * Rebuilds a task from the string that getTaskMeta produced; throws JSONException if the id
     * key is absent or not a number.
     */
    public SendMessageTask(String taskMeta) throws JSONException {
        JSONObject jsonObject = new JSONObject(taskMeta);
        messageEntityId = jsonObject.getLong(MESSAGE_ENTITY_ID);
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.SEND_MESSAGE;
    }

    @Override
    public JSONObject getTaskMeta() {
        JSONObject result = new JSONObject();
        try {
            result.put(MESSAGE_ENTITY_ID, messageEntityId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    public void execute(HowlerService service, final TaskCompletedHandler handler) {
        MessageManager messageManager = service.getMessageManager();
        final RoomManager roomManager = service.getRoomManager();
        final HttpClient httpClient = service.getHttpClient();

        final Message message = messageManager.getMessage(messageEntityId);
        if (message != null) {

            JSONObject jMessage = new JSONObject();
            try {
                jMessage.put("client_id", message.getRequestId());
                // Tells the server whether this is a repeat attempt. The flag turns true once the
                // task has been executed and saved, so it is false on the first send and true on
                // every later one.
                jMessage.put("retry", isRetry());
                jMessage.put("type", message.getType());
                jMessage.put("to", message.getTo());
                jMessage.put("metadata", message.getRawMeta());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            Map<String, File> fileMap = message.getFileMap();
            // A missing attachment ends the task for good: no retry, cancelled false, and a
            // FileNotFoundException naming the path. An empty file map passes straight through.
            for (String name : fileMap.keySet()) {
                File file = fileMap.get(name);
                if (!file.exists()) {
                    needRetry = false;
                    handler.onTaskCompleted(this, false, new FileNotFoundException("Path " + file.getPath()));
                    return;
                }
            }

            final JSONObject requestJsonObject; final String urlPath;
            if (message.isChallenge()) {
                JSONObject parentWrapper = new JSONObject();
                try {
                    parentWrapper.put("message", jMessage);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                requestJsonObject = parentWrapper;
                urlPath = "/challenges";
            }else {
                requestJsonObject = jMessage;
                urlPath = "/messages";
            }

            requestHandle = httpClient.post(urlPath, requestJsonObject, fileMap, new HttpClient.HttpResponseHandler() {
                @Override
                public void onResponse(HttpException e, JSONObject response) {
                    if (e == null) {
                        try {
                            // A challenge reply nests the message under "message", mirroring the
                            // wrapped request.
                            JSONObject messageObject = message.isChallenge() ? response.getJSONObject("message") : response;
                            messageManager.processMessageSentResponse(message, messageObject);
                        } catch (JSONException e1) {
                            ExceptionLogger.getInstance().log(e1);
                            Log.severe(this, "Process message response failed", e1);
                        }
                        needRetry = false;
                    } else {
                        final int statusCode = e.getStatusCode();
                        // Client errors are final. For example, 404 only stops retries, while 401
                        // also removes the user from the local room and marks the message as
                        // failed.
                        if (statusCode >= 400 && statusCode < 500) {
                            needRetry = false;
                            if (statusCode == 401) {
                                // User removed from the chatroom
                                roomManager.kickMeInLocalRoom(message.getTo());
                                messageManager.notifySentMessageError(message.getEntityId(), e);
                            }
                        }
                    }
                    // Reports the cancel flag, not success. e is null when the post succeeded.
                    handler.onTaskCompleted(SendMessageTask.this, SendMessageTask.this.cancelled, e);
                }
            }, new HttpClient.HttpProgressHandler() {
                @Override
                public void onProgress(int progress, int total) {
                }
            });
        }else {
            // The message no longer exists, so retrying could not help.
            needRetry = false;
            handler.onTaskCompleted(this, false, new AppError("Message null"));
        }
    }

    @Override
    public void cancel() {
        this.cancelled = true;
        // Cleared so that the completion arriving after a cancel removes the task instead of
        // re-running it.
        needRetry = false;
        if (requestHandle != null) {
            requestHandle.cancel();
        }
    }

    @Override
    public void setError(HowlerService service, Exception e) {
        MessageManager messageManager = service.getMessageManager();
        messageManager.notifySentMessageError(messageEntityId, e);
    }

    @Override
    public boolean needRetry() {
        return needRetry;
    }

}
