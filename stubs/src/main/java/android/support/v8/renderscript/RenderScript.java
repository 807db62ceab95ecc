// Stand-in for the RenderScript support library (android.support.v8.renderscript), which is not
// served by any registry. The RenderScript context; the stand-in runs everything in plain Java,
// so it holds no state.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
