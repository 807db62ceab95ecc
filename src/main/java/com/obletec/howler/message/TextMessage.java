/*
 * Holds a plain text message whose meta JSON is a single text entry, read by setRawMeta and
 * written by getRawMeta. The no-argument constructor leaves text null until setRawMeta or setText
 * fills it, while the two-argument one also hands the room id to the base class. It reports no
 * audio and no files, and visitors are dispatched to processTextMessage.
 */
package com.obletec.howler.message;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage extends Message {
    public static final String MESSAGE_TYPE = "text";
    private static final String TEXT = "text";

    private String text;

    public TextMessage() {
        super(MESSAGE_TYPE);
    }

    public TextMessage(String text, String roomId) {
        super(roomId, MESSAGE_TYPE);
        this.text = text;
    }

    /**
     * A missing text key becomes a RuntimeException wrapping the JSONException.
     */
    public void setRawMeta(JSONObject meta) {
        try {
            this.text = meta.getString(TEXT);
        } catch (JSONException e) {
            throw new RuntimeException("Corrupted meta for TextMessage", e);
        }
    }

    public JSONObject getRawMeta() {
        JSONObject rawMeta = new JSONObject();
        try {
            rawMeta.put(TEXT, text);
            return rawMeta;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public boolean hasAudio() {
        return false;
    }

    @Override
    public Map<String, File> getFileMap() {
        return new HashMap<String, File>();
    }

    @Override
    public Object acceptVisitor(MessageVisitor visitor) {
        return visitor.processTextMessage(this);
    }
}
