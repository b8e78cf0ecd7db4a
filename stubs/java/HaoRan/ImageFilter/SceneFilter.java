/* Stand-in for the HaoRan ImageFilter library (not served by any registry): a small replacement that
 * computes the effect the app offers on the image's real pixels. */
package HaoRan.ImageFilter;

/** Tints the image with a gradient laid across it at the given angle (degrees), blended by half. */
public class SceneFilter implements IImageFilter {
    private final float angle;
    private final Gradient gradient;

    public SceneFilter(float angle, Gradient gradient) {
        this.angle = angle;
        this.gradient = gradient;
    }

    @Override
    public Image process(Image imageIn) {
        int w = imageIn.getWidth(), h = imageIn.getHeight();
        int[] px = imageIn.colorArray;
        double rad = Math.toRadians(angle);
        float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
        float min = Math.min(0, w * cos) + Math.min(0, h * sin);
        float span = Math.abs(w * cos) + Math.abs(h * sin);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int g = gradient.getColor(span == 0 ? 0 : (x * cos + y * sin - min) / span);
                px[y * w + x] = Image.rgb(c, ((c >> 16 & 0xff) + (g >> 16 & 0xff)) / 2f,
                        ((c >> 8 & 0xff) + (g >> 8 & 0xff)) / 2f, ((c & 0xff) + (g & 0xff)) / 2f);
            }
        }
        return imageIn;
    }
}
