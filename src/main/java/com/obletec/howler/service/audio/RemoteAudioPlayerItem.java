/*
 * Fixed description of one playable sound: where to download it, where its cached copy lives, and
 * a tag that keys its download in RemoteAudioPlayer.
 */
package com.obletec.howler.service.audio;

public class RemoteAudioPlayerItem
{

    private final String remoteUrl;
    private final String localCachePath;
    private final Object tag;

    public RemoteAudioPlayerItem(String remoteUrl, String localCachePath, Object tag)
    {
        this.remoteUrl = remoteUrl;
        this.localCachePath = localCachePath;
        this.tag = tag;
    }

    public String getRemoteUrl()
    {
        return remoteUrl;
    }

    public String getLocalCachePath()
    {
        return localCachePath;
    }

    public Object getTag()
    {
        return tag;
    }
}
