package com.obletec.howler.message;

import com.obletec.howler.Entity;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

/**
 * A message in a room. The server's JSON has the keys the app sends (type, to, metadata,
 * client_id) plus id, from (the sender's user id), created_time and modified_time. Each subclass
 * keeps its own meta and files.
 */
public abstract class Message extends Entity implements Serializable {
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String TO = "to";
    public static final String FROM = "from";
    public static final String METADATA = "metadata";
    public static final String CLIENT_ID = "client_id";

    private String id;
    private String type;
    private String to;
    private String senderUserId;
    private String requestId;
    private boolean read;
    private boolean sent;
    private boolean challenge;
    private Exception error;
    private transient ObletecUser senderUser;
    private transient ObletecUser receiverUser;

    public Message(String type) {
        this.type = type;
    }

    public Message(String roomId, String type) {
        this(type);
        this.to = roomId;
    }

    public abstract JSONObject getRawMeta();

    public abstract void setRawMeta(JSONObject meta);

    /**
     * Files to upload with the message, by form part name.
     */
    public abstract Map<String, File> getFileMap();

    public abstract boolean hasAudio();

    public abstract Object acceptVisitor(MessageVisitor visitor);

    /**
     * Takes the server's copy. The client_id is kept when the server leaves it out, and each
     * subclass keeps its local file paths when the meta has none.
     */
    @Override
    public void update(JSONObject json) throws JSONException {
        super.update(json);
        id = json.getString(ID);
        type = json.getString(TYPE);
        to = json.getString(TO);
        senderUserId = json.getString(FROM);
        if (json.has(CLIENT_ID)) {
            requestId = JsonUtils.optString(json, CLIENT_ID);
        }
        setRawMeta(json.getJSONObject(METADATA));
    }

    public boolean isMyMessage(Me me) {
        return senderUserId != null && senderUserId.equals(me.getUserId());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public ObletecUser getSenderUser() {
        return senderUser;
    }

    public void setSenderUser(ObletecUser senderUser) {
        this.senderUser = senderUser;
    }

    public void setReceiverUser(ObletecUser receiverUser) {
        this.receiverUser = receiverUser;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isChallenge() {
        return challenge;
    }

    public void setIsChallenge(boolean challenge) {
        this.challenge = challenge;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
