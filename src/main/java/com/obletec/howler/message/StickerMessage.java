/*
 * Represents a sticker message whose serialized meta carries only the sticker's id: setRawMeta
 * reads sticker_id into stickerId and getRawMeta writes it back under the same key. The resolved
 * Sticker object is held apart through setSticker and never enters the meta, so after
 * deserializing it stays null until set again. Visitors are dispatched to processStickerMessage.
 */
package com.obletec.howler.message;

import com.obletec.howler.sticker.Sticker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerMessage extends Message {
    public static final String MESSAGE_TYPE = "sticker";

    private static final String STICKER_ID = "sticker_id";

    private String stickerId;
    private Sticker sticker;

    public StickerMessage() {
        super(MESSAGE_TYPE);
    }

    /**
     * Unlike the two-argument TextMessage constructor, this one passes no room id to the base
     * class.
     */
    public StickerMessage(String stickerId) {
        super(MESSAGE_TYPE);

        this.stickerId = stickerId;
    }

    /**
     * A meta object without sticker_id becomes a RuntimeException wrapping the JSONException, so
     * callers never see the checked exception.
     */
    public void setRawMeta(JSONObject rawMeta) {
        try {
            this.stickerId = rawMeta.getString(STICKER_ID);
        } catch (JSONException e) {
            throw new RuntimeException("Corrupted meta for StickerMessage", e);
        }
    }

    public JSONObject getRawMeta() {
        JSONObject rawData = new JSONObject();
        try {
            rawData.put(STICKER_ID, stickerId);
            return rawData;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void setStickerId(final String stickerId) {
        this.stickerId = stickerId;
    }

    public String getStickerId() {
        return stickerId;
    }

    @Override
    public boolean hasAudio() {
        return true;
    }

    @Override
    public Map<String, File> getFileMap() {
        // Stickers carry no attached files; a new empty map is built on each call.
        return new HashMap<String, File>();
    }

    @Override
    public Object acceptVisitor(MessageVisitor visitor) {
        return visitor.processStickerMessage(this);
    }

    public void setSticker(final Sticker sticker) {
        this.sticker = sticker;
    }

    public Sticker getSticker() {
        return sticker;
    }
}
