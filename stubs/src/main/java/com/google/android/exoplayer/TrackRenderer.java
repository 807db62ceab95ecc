// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which is not served by any registry.
// The base type of the renderers passed to ExoPlayer.prepare.
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}
