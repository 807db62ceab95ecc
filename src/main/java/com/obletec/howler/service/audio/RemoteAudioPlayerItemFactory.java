/*
 * Builds RemoteAudioPlayerItems by visiting the message type: audio messages map to their audio
 * file, sticker messages to the sticker's sound, and text messages to null. For audio messages it
 * uses the signed URL while it is still valid and places the cached file under the audio root;
 * sticker sounds go under the sticker root. The message or sticker itself becomes the item's tag.
 */
package com.obletec.howler.service.audio;

import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageVisitor;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.sticker.StickerManager;
import com.obletec.howler.util.Log;
import com.obletec.howler.util.StringUtils;

import java.util.Date;

public class RemoteAudioPlayerItemFactory implements MessageVisitor
{

    /**
     * A signed URL is used only if it stays valid at least this many seconds past now, so a
     * download does not begin just before the URL expires.
     */
    private static final int BUFFER_SECONDS_TO_DOWNLOAD_FROM_SIGNED_URL = 10;

    private final StickerManager stickerManager;

    private final String stickerRootPath;

    private final String audioRootPath;

    public RemoteAudioPlayerItemFactory(StickerManager stickerManager, String stickerRootPath, String audioRootPath)
    {
        this.stickerManager = stickerManager;
        this.stickerRootPath = stickerRootPath;
        this.audioRootPath = audioRootPath;
    }

    /**
     * Returns null for text messages and for stickers the manager cannot find, so callers must
     * handle null.
     */
    public RemoteAudioPlayerItem getRemoteItem(Message message)
    {
        return (RemoteAudioPlayerItem) message.acceptVisitor(this);
    }

    public RemoteAudioPlayerItem getRemoteItem(Sticker sticker)
    {
        // Plain concatenation, so the root must carry its own trailing separator.
        final String audioCachePath = stickerRootPath + sticker.getCacheAudioFileName();
        return new RemoteAudioPlayerItem(sticker.getAudioFilePath(), audioCachePath, sticker);
    }

    private RemoteAudioPlayerItem getRemoteItem(AudioMessage message)
    {
        final String rootPath = audioRootPath;

        final long currentTime = new Date().getTime();

        final String audioUrlToDownload;
        // Example: with expiry at 100000 ms and now at 89000, 89000 < 90000, so the signed URL is
        // used. At 95000 the plain audio URL is used, as it is when no signed URL is set.
        if (!StringUtils.isEmpty(message.getSignedAudioUrl()) && currentTime < message.getSignedAudioUrlExpiredTime() -
                BUFFER_SECONDS_TO_DOWNLOAD_FROM_SIGNED_URL * 1000L)
        {
            audioUrlToDownload = message.getSignedAudioUrl();
        } else
        {
            audioUrlToDownload = message.getAudioUrl();
        }

        // Only the file name of a stored local path is kept and moved under the audio root, so
        // a/b/x.mp4 becomes root plus x.mp4. A name with no slash is kept whole because
        // lastIndexOf returns -1. With no local path, the message id plus .mp4 is used.
        String audioPath = message.getLocalAudioPath();
        if (StringUtils.isEmpty(audioPath))
        {
            audioPath = rootPath + message.getId() + ".mp4";
        } else
        {
            String fileName = audioPath.substring(audioPath.lastIndexOf("/") + 1);
            audioPath = rootPath + fileName;
        }
        Log.fine(this, "Play message id " + message.getEntityId());
        return new RemoteAudioPlayerItem(audioUrlToDownload, audioPath, message);
    }

    @Override
    public Object processAudioMessage(AudioMessage message)
    {
        return getRemoteItem(message);
    }

    @Override
    public Object processPhotoMessage(PhotoMessage message)
    {
        return getRemoteItem(message);
    }

    @Override
    public Object processStickerMessage(StickerMessage stickerMessage)
    {
        // An unknown sticker id yields null rather than an item.
        Sticker sticker = stickerManager.getStickerById(stickerMessage.getStickerId());
        return sticker == null ? null : getRemoteItem(sticker);
    }

    @Override
    public Object processTextMessage(TextMessage textMessage)
    {
        return null;
    }
}
