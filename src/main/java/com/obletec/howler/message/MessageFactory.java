package com.obletec.howler.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the message of the JSON's type and fills it from the JSON.
 */
public class MessageFactory {

    public Message create(JSONObject json) throws JSONException, InvalidMessageTypeException {
        Message message = newMessage(json.getString(Message.TYPE));
        message.update(json);
        return message;
    }

    static Message newMessage(String type) throws InvalidMessageTypeException {
        switch (type) {
            case TextMessage.MESSAGE_TYPE:
                return new TextMessage();
            case StickerMessage.MESSAGE_TYPE:
                return new StickerMessage();
            case PhotoMessage.MESSAGE_TYPE:
                return new PhotoMessage();
            case AudioMessage.MESSAGE_TYPE:
                return new AudioMessage();
            default:
                throw new InvalidMessageTypeException(type);
        }
    }
}
