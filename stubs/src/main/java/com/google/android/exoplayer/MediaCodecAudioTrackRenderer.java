// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which is not served by any registry.
// The audio renderer; the stand-in only carries the source, stream type and playback rate to the
// MediaPlayer that MediaPlayerExoPlayer creates.
package com.google.android.exoplayer;

import com.google.android.exoplayer.audio.AudioTrack;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    /**
     * Message type for ExoPlayer.sendMessage; the message is the volume as a Float from 0 to 1.
     */
    public static final int MSG_SET_VOLUME = 1;

    final SampleSource source;
    final int streamType;
    final float rate;

    public MediaCodecAudioTrackRenderer(AudioTrack audioTrack, SampleSource source, int streamType,
            float rate) {
        this.source = source;
        this.streamType = streamType;
        this.rate = rate;
    }
}
