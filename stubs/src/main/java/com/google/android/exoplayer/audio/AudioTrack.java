// Stand-in for ExoPlayer r1 (com.google.android.exoplayer.audio), which is not served by any
// registry. ExoPlayer's wrapper around the platform audio track; MediaPlayer owns the real one
// here, so this holds no state.
package com.google.android.exoplayer.audio;

public final class AudioTrack {
    /**
     * Releases the underlying track so the object can be reused; nothing to do in the stand-in.
     */
    public void reset() {
    }
}
