// Stand-in for the RenderScript support library (android.support.v8.renderscript), which is not
// served by any registry. The shape of an allocation: its size and how many bytes its pixels take.
package android.support.v8.renderscript;

public class Type {
    final int width;
    final int height;
    final int byteCount;

    Type(int width, int height, int byteCount) {
        this.width = width;
        this.height = height;
        this.byteCount = byteCount;
    }
}
