/* Stand-in for the HaoRan ImageFilter library (not served by any registry): a small replacement that
 * computes the effect the app offers on the image's real pixels. */
package HaoRan.ImageFilter;

/** A colour ramp: colours spread evenly from position 0 to 1. */
public class Gradient {
    private final int[] colors;

    private Gradient(int... colors) {
        this.colors = colors;
    }

    /** A warm evening ramp: deep blue, purple, orange, pale yellow. */
    public static Gradient Scene0() {
        return new Gradient(0xff1e2a78, 0xff8a3b8f, 0xfff08a3c, 0xfffff2b0);
    }

    public int getColor(float pos) {
        float p = Math.max(0, Math.min(1, pos)) * (colors.length - 1);
        int i = Math.min((int) p, colors.length - 2);
        float t = p - i;
        int a = colors[i], b = colors[i + 1];
        return Image.rgb(0xff000000, (a >> 16 & 0xff) * (1 - t) + (b >> 16 & 0xff) * t,
                (a >> 8 & 0xff) * (1 - t) + (b >> 8 & 0xff) * t, (a & 0xff) * (1 - t) + (b & 0xff) * t);
    }
}
