// Stand-in for the RenderScript support library (android.support.v8.renderscript), which is not
// served by any registry. An allocation here is a buffer holding a bitmap's raw pixels.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
    public enum MipmapControl {
        MIPMAP_FULL
    }

    public static final int USAGE_SHARED = 0x0080;

    private final Type type;
    final ByteBuffer pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = ByteBuffer.allocate(type.byteCount);
    }

    /**
     * Makes an allocation holding a copy of the bitmap's pixels; mips and usage are ignored.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips,
            int usage) {
        Allocation allocation = new Allocation(
                new Type(bitmap.getWidth(), bitmap.getHeight(), bitmap.getByteCount()));
        bitmap.copyPixelsToBuffer(allocation.pixels);
        allocation.pixels.rewind();
        return allocation;
    }

    /**
     * Makes an empty allocation of the given type.
     */
    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /**
     * Copies the pixels into the bitmap, which must have this allocation's size and config. The
     * bitmap may be immutable.
     */
    public void copyTo(Bitmap bitmap) {
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        pixels.rewind();
    }
}
