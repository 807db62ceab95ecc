// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which is not served by any registry.
// A sample source for a file or URI; the stand-in only keeps what MediaPlayer needs to open it.
package com.google.android.exoplayer;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

public final class FrameworkSampleSource implements SampleSource {
    final Context context;
    final Uri uri;
    final Map<String, String> headers;

    /**
     * @param headers request headers for a network URI, or null
     * @param downstreamRendererCount the number of renderers reading from this source (unused)
     */
    public FrameworkSampleSource(Context context, Uri uri, Map<String, String> headers,
            int downstreamRendererCount) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
    }
}
