// Stand-in for the RenderScript support library (android.support.v8.renderscript), which is not
// served by any registry. The kind of value in each cell of an allocation.
package android.support.v8.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    private Element() {
    }

    /**
     * Four unsigned bytes per cell, as in an ARGB_8888 bitmap.
     */
    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
