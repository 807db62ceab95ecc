// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which is not served by any registry.
// A source of media samples; here only the type that renderers are built from.
package com.google.android.exoplayer;

public interface SampleSource {
}
