/*
 * Keeps an audio message's meta in fields and converts it to and from the meta JSON that
 * MessageDAO stores as text and that the server's message carries. setRawMeta reads that meta,
 * getRawMeta writes the same five keys back, and getFileMap hands the local recording out under
 * the "audio" part name. A sender builds one with the file path and duration, while a received
 * message starts empty and is filled through setRawMeta.
 */
package com.obletec.howler.message;

import com.obletec.howler.util.JsonUtils;
import com.obletec.howler.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Message type "audio". The meta holds the duration in ms, the audio's URL and signed URL with its
 * expiry (ms), and on the sender's side the local file.
 */
public class AudioMessage extends Message {
    public static final String MESSAGE_TYPE = "audio";
    public static final String DURATION = "duration";
    public static final String URL = "url";
    public static final String SIGNED_URL = "signed_url";
    public static final String SIGNED_URL_EXPIRED_TIME = "signed_url_expires";
    public static final String AUDIO_LOCAL_PATH = "audio_local_path";

    /**
     * Zero and empty by default, so a message built for sending has a duration and URL before any
     * meta arrives.
     */
    private Long duration = 0L;
    private String audioUrl = "";
    private String signedAudioUrl;
    private long signedAudioUrlExpiredTime;
    private String localAudioPath;

    public AudioMessage() {
        super(MESSAGE_TYPE);
    }

    public AudioMessage(String audioPath, long durationMs, String roomId) {
        super(roomId, MESSAGE_TYPE);
        this.localAudioPath = audioPath;
        this.duration = durationMs;
    }

    /**
     * A local path that the meta lacks is kept, so the sender still plays its own file.
     */
    @Override
    public void setRawMeta(JSONObject meta) {
        try {
            // optLong gives 0 when the duration key is absent.
            duration = meta.optLong(DURATION);
            // A missing url key reads as an empty string rather than null, matching the field's
            // default.
            audioUrl = meta.has(URL) ? JsonUtils.optString(meta, URL) : "";
            signedAudioUrl = JsonUtils.optString(meta, SIGNED_URL);
            // 0 when the meta carries no expiry.
            signedAudioUrlExpiredTime = meta.optLong(SIGNED_URL_EXPIRED_TIME, 0L);
            String metaLocalPath = meta.has(AUDIO_LOCAL_PATH) ? JsonUtils.optString(meta, AUDIO_LOCAL_PATH) : null;
            // An empty path counts as missing, just as an absent key does.
            if (!StringUtils.isEmpty(metaLocalPath)) {
                localAudioPath = metaLocalPath;
            }
        } catch (JSONException e) {
            throw new RuntimeException("Corrupted meta for AudioMessage", e);
        }
    }

    @Override
    public JSONObject getRawMeta() {
        JSONObject meta = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null signed URL or local
            // path is left out of the meta; this is why setRawMeta checks has() first.
            meta.put(DURATION, duration)
                    .put(URL, audioUrl)
                    .put(SIGNED_URL, signedAudioUrl)
                    .put(SIGNED_URL_EXPIRED_TIME, signedAudioUrlExpiredTime)
                    .put(AUDIO_LOCAL_PATH, localAudioPath);
            return meta;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public Long getDuration() {
        return duration;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getSignedAudioUrl() {
        return signedAudioUrl;
    }

    public long getSignedAudioUrlExpiredTime() {
        return signedAudioUrlExpiredTime;
    }

    public String getLocalAudioPath() {
        return localAudioPath;
    }

    @Override
    public Map<String, File> getFileMap() {
        Map<String, File> map = new HashMap<>(1);
        // new File throws NullPointerException on a null path, so call this only on a message that
        // has a local recording.
        map.put(MESSAGE_TYPE, new File(localAudioPath));
        return map;
    }

    @Override
    public boolean hasAudio() {
        return true;
    }

    @Override
    public Object acceptVisitor(MessageVisitor visitor) {
        // The visitor receives this as an AudioMessage, and whatever it returns is passed back
        // unchanged.
        return visitor.processAudioMessage(this);
    }
}
