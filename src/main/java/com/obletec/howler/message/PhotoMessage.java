/*
 * A photo message with an optional audio part inherited from AudioMessage. It stores the audio and
 * photo metadata as two nested JSON objects under AudioMessage.MESSAGE_TYPE and "photo". The full
 * photo, display and thumbnail images each have a plain URL plus a signed URL with an expiry. The
 * public URL getters return the signed URL while it has more than ten seconds left; otherwise they
 * return the plain URL with the session access token added. getFileMap gives the local photo file
 * and, when set, the local audio file under their type keys.
 */
package com.obletec.howler.message;

import android.text.TextUtils;

import com.obletec.howler.auth.Session;
import com.obletec.howler.util.JsonUtils;
import com.obletec.howler.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoMessage extends AudioMessage {
    public static final String MESSAGE_TYPE = "photo";
    public static final String URL = "url";
    public static final String SIGNED_URL = "signed_url";
    public static final String SIGNED_URL_EXPIRED_TIME = "signed_url_expires";
    public static final String PHOTO_LOCAL_PATH = "photo_local_path";
    public static final String DISPLAY_URL = "display_url";
    public static final String SIGNED_DISPLAY_URL = "signed_display_url";
    public static final String SIGNED_DISPLAY_URL_EXPIRED_TIME = "signed_display_url_expires";
    public static final String THUMBNAIL_URL = "thumbnail_url";
    public static final String SIGNED_THUMBNAIL_URL = "signed_thumbnail_url";
    public static final String SIGNED_THUMBNAIL_URL_EXPIRED_TIME = "signed_thumbnail_url_expires";

    /**
     * Strings start empty and expiries null, so isTimeExpired treats a locally built message as
     * having no usable signed URL.
     */
    private String photoUrl = "";
    private String signedPhotoUrl = "";
    private Long signedPhotoUrlExpiredTime;
    private String displayUrl = "";
    private String signedDisplayUrl = "";
    private Long signedDisplayExpiredTime;
    private String localPhotoPath;
    private String thumbnailUrl = "";
    private String signedThumbnailUrl = "";
    private Long signedThumbnailUrlExpiredTime;

    public PhotoMessage() {
        setType(MESSAGE_TYPE);
    }

    /**
     * Used by MessageManager.sendPhotoMessage. audioLocalPath may be null for a photo without
     * audio.
     */
    public PhotoMessage(String photoLocalPath, String audioLocalPath, long audioDuration, String roomId) {
        super(audioLocalPath, audioDuration, roomId);
        setType(MESSAGE_TYPE);
        localPhotoPath = photoLocalPath;
    }

    /**
     * The audio sub-object is optional. The photo sub-object and its url and thumbnail_url are
     * required, and a missing one surfaces as a RuntimeException wrapping the JSONException.
     */
    @Override
    public void setRawMeta(JSONObject metaJsonObject) {
        try {
            if (metaJsonObject.has(AudioMessage.MESSAGE_TYPE)) {
                super.setRawMeta(metaJsonObject.getJSONObject(AudioMessage.MESSAGE_TYPE));
            }

            JSONObject photoMetaJsonObject = metaJsonObject.getJSONObject(MESSAGE_TYPE);
            photoUrl = photoMetaJsonObject.getString(URL);
            String tmpLocalPhotoPath = JsonUtils.optString(photoMetaJsonObject, PHOTO_LOCAL_PATH);
            // Keeps the current local path when the JSON has none, so a server payload does not
            // erase the sender's file path.
            if (!StringUtils.isEmpty(tmpLocalPhotoPath)) {
                localPhotoPath = tmpLocalPhotoPath;
            }
            signedPhotoUrl = JsonUtils.optString(photoMetaJsonObject, SIGNED_URL);
            // optLong yields 0 when the key is missing, and isTimeExpired treats 0 as expired.
            signedPhotoUrlExpiredTime = photoMetaJsonObject.optLong(SIGNED_URL_EXPIRED_TIME);
            displayUrl = JsonUtils.optString(photoMetaJsonObject, DISPLAY_URL);
            signedDisplayUrl = JsonUtils.optString(photoMetaJsonObject, SIGNED_DISPLAY_URL);
            signedDisplayExpiredTime = photoMetaJsonObject.optLong(SIGNED_DISPLAY_URL_EXPIRED_TIME, 0L);
            thumbnailUrl = photoMetaJsonObject.getString(THUMBNAIL_URL);
            signedThumbnailUrl = JsonUtils.optString(photoMetaJsonObject, SIGNED_THUMBNAIL_URL);
            signedThumbnailUrlExpiredTime = photoMetaJsonObject.optLong(SIGNED_THUMBNAIL_URL_EXPIRED_TIME, 0L);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the same nested shape that setRawMeta reads, including the local photo path, so a
     * message written and read back keeps it.
     */
    @Override
    public JSONObject getRawMeta() {
        JSONObject metaJsonObject = new JSONObject();
        JSONObject audioMetaJsonObject = super.getRawMeta();
        JSONObject photoMetaJsonObject = new JSONObject();
        try {
            photoMetaJsonObject
                    .put(URL, photoUrl);
            // Signed fields are written only when non-null; with the empty-string defaults they
            // are written as empty.
            if (signedPhotoUrl != null) {
                photoMetaJsonObject
                        .put(SIGNED_URL, signedPhotoUrl)
                        .put(SIGNED_URL_EXPIRED_TIME, signedPhotoUrlExpiredTime);
            }
            photoMetaJsonObject
                    .put(DISPLAY_URL, displayUrl);
            if (signedDisplayUrl != null) {
                photoMetaJsonObject
                        .put(SIGNED_DISPLAY_URL, signedDisplayUrl)
                        .put(SIGNED_DISPLAY_URL_EXPIRED_TIME, signedDisplayExpiredTime);
            }
            photoMetaJsonObject
                    .put(THUMBNAIL_URL, thumbnailUrl);
            if (signedThumbnailUrl != null) {
                photoMetaJsonObject
                        .put(SIGNED_THUMBNAIL_URL, signedThumbnailUrl)
                        .put(SIGNED_THUMBNAIL_URL_EXPIRED_TIME, signedThumbnailUrlExpiredTime);
            }
            if (localPhotoPath != null) {
                photoMetaJsonObject
                        .put(PHOTO_LOCAL_PATH, localPhotoPath);
            }

            metaJsonObject
                    .put(AudioMessage.MESSAGE_TYPE, audioMetaJsonObject)
                    .put(MESSAGE_TYPE, photoMetaJsonObject);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return metaJsonObject;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getSignedPhotoUrl() {
        return signedPhotoUrl;
    }

    public void setSignedPhotoUrl(String signedPhotoUrl) {
        this.signedPhotoUrl = signedPhotoUrl;
    }

    public Long getSignedPhotoUrlExpiredTime() {
        return signedPhotoUrlExpiredTime;
    }

    public void setSignedPhotoUrlExpiredTime(Long signedPhotoUrlExpiredTime) {
        this.signedPhotoUrlExpiredTime = signedPhotoUrlExpiredTime;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public String getSignedDisplayUrl() {
        return signedDisplayUrl;
    }

    public Long getSignedDisplayUrlExpiredTime() {
        return signedDisplayExpiredTime;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getSignedThumbnailUrl() {
        return signedThumbnailUrl;
    }

    public void setSignedThumbnailUrl(String signedThumbnailUrl) {
        this.signedThumbnailUrl = signedThumbnailUrl;
    }

    public Long getSignedThumbnailUrlExpiredTime() {
        return signedThumbnailUrlExpiredTime;
    }

    public void setSignedThumbnailUrlExpiredTime(Long signedThumbnailUrlExpiredTime) {
        this.signedThumbnailUrlExpiredTime = signedThumbnailUrlExpiredTime;
    }

    public String getLocalPhotoPath() {
        return localPhotoPath;
    }

    public void setLocalPhotoPath(String localPhotoPath) {
        this.localPhotoPath = localPhotoPath;
    }

    @Override
    public Map<String, File> getFileMap() {
        Map<String, File> map = new HashMap<>(2);
        // The local photo path must be set, because new File(null) throws NullPointerException.
        map.put(MESSAGE_TYPE, new File(getLocalPhotoPath()));
        String localAudioPath = getLocalAudioPath();
        if (localAudioPath != null) {
            map.put(AudioMessage.MESSAGE_TYPE, new File(getLocalAudioPath()));
        }

        return map;
    }

    @Override
    public Object acceptVisitor(MessageVisitor messageVisitor) {
        return messageVisitor.processPhotoMessage(this);
    }

    /**
     * True when either a local recording or a remote audio URL exists; MessageManager uses this to
     * decide whether to cache audio on arrival.
     */
    @Override
    public boolean hasAudio() {
        return !TextUtils.isEmpty(getLocalAudioPath()) || !TextUtils.isEmpty(getAudioUrl());
    }

    /**
     * When a display URL exists, the display image is returned in place of the thumbnail.
     */
    public String getThumbnailUrlWithToken(Session session) {

        String thumbUrl;

        if (StringUtils.isEmpty(displayUrl)) {
            if (isTimeExpired(signedThumbnailUrlExpiredTime)) {
                thumbUrl = getUrlWithToken(thumbnailUrl, session);
            } else {
                thumbUrl = signedThumbnailUrl;
            }
        } else {
            thumbUrl = getDisplayUrlWithToken(session);
        }
        return thumbUrl;
    }

    /**
     * For example, with now = 100,000 ms, an expiry of 109,000 counts as expired and 111,000 does
     * not.
     */
    private boolean isTimeExpired(Long expiredTime) {
        long currentTime = System.currentTimeMillis();

        // No expiry yet means no signed URL; one that ends within ten seconds counts as expired.
        return expiredTime == null || expiredTime <= (currentTime + (1000 * 10));
    }

    /**
     * Adds the token with "?", so the base URL must not already carry a query string.
     */
    private String getUrlWithToken(String baseUrl, Session session) {
        return baseUrl + "?access_token=" + session.getAccessToken();
    }

    /**
     * Without a display URL, this falls back to the full photo URL.
     */
    public String getDisplayUrlWithToken(Session session) {

        String url;

        if (StringUtils.isEmpty(displayUrl)) {
            if (isTimeExpired(signedPhotoUrlExpiredTime)) {
                url = getUrlWithToken(photoUrl, session);
            } else {
                url = signedPhotoUrl;
            }
        } else {
            url = getValidDisplayUrl(session);
        }
        return url;
    }

    /**
     * Called only when displayUrl is non-empty; it chooses the signed display URL or the tokened
     * plain one.
     */
    private String getValidDisplayUrl(Session session) {
        String url;
        if (isTimeExpired(signedDisplayExpiredTime)) {
            url = getUrlWithToken(displayUrl, session);
        } else {
            url = signedDisplayUrl;
        }
        return url;
    }
}
