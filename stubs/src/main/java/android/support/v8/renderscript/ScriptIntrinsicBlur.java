// Stand-in for the RenderScript support library (android.support.v8.renderscript), which is not
// served by any registry. The Gaussian blur script; the stand-in does not blur, forEach copies the
// input's pixels to the output unchanged.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation input;
    private float radius;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * The blur radius in pixels, from just above 0 to 25.
     */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25): " + radius);
        }
        this.radius = radius;
    }

    public void forEach(Allocation output) {
        if (input == null) {
            throw new IllegalStateException("setInput() must be called before forEach()");
        }
        if (output.pixels.capacity() != input.pixels.capacity()) {
            throw new IllegalArgumentException("Output size differs from the input size");
        }
        output.pixels.clear();
        output.pixels.put(input.pixels.duplicate().rewind());
        output.pixels.rewind();
    }
}
