package com.obletec.howler.sticker;

import com.obletec.howler.Entity;
import com.obletec.howler.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A sound sticker: an icon and a sound, each with its remote URL, cached locally under file names
 * made from the sticker id. The JSON, bundled or from GET /stickers/{id}, has id, name, audio_url,
 * photo_url, emoji, created_time and modified_time.
 */
public class Sticker extends Entity implements Serializable {

    public enum Type {
        SYSTEM("system");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private String id;
    private String name;
    private String iconFilePath;
    private String audioFilePath;
    private String emoji;
    private String type = Type.SYSTEM.getValue();
    private long lastUsedTime;

    /**
     * The emoji may be missing.
     */
    @Override
    public void update(JSONObject json) throws JSONException {
        super.update(json);
        id = json.getString("id");
        name = json.getString("name");
        audioFilePath = json.getString("audio_url");
        iconFilePath = json.getString("photo_url");
        emoji = json.has("emoji") ? JsonUtils.optString(json, "emoji") : null;
    }

    public String getCacheImageFileName() {
        return id + ".png";
    }

    public String getCacheAudioFileName() {
        return id + ".mp4";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconFilePath() {
        return iconFilePath;
    }

    public void setIconFilePath(String iconFilePath) {
        this.iconFilePath = iconFilePath;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public void setAudioFilePath(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }
}
