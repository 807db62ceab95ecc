// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which is not served by any registry.
// The error reported to ExoPlayer.Listener.onPlayerError; its cause is the underlying failure.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
