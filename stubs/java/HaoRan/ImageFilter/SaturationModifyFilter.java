/* Stand-in for the HaoRan ImageFilter library (not served by any registry): a small replacement that
 * computes the effect the app offers on the image's real pixels. */
package HaoRan.ImageFilter;

/** Moves each channel away from the pixel's grey value, which raises the saturation. */
public class SaturationModifyFilter implements IImageFilter {
    public float saturationFactor = 0.5f;

    @Override
    public Image process(Image imageIn) {
        int[] px = imageIn.colorArray;
        float k = 1 + saturationFactor;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
            float gray = 0.299f * r + 0.587f * g + 0.114f * b;
            px[i] = Image.rgb(c, gray + (r - gray) * k, gray + (g - gray) * k, gray + (b - gray) * k);
        }
        return imageIn;
    }
}
