/* Stand-in for the HaoRan ImageFilter library (not served by any registry): a small replacement that
 * computes the effect the app offers on the image's real pixels. */
package HaoRan.ImageFilter;

/** Raises brightness by a quarter and applies a contrast curve around the middle grey. */
public class BrightContrastFilter implements IImageFilter {
    public float brightness = 0.25f;
    public float contrast = 0.1f;

    @Override
    public Image process(Image imageIn) {
        int[] px = imageIn.colorArray;
        float add = brightness * 255;
        float mul = 1 + contrast;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = Image.rgb(c, ((c >> 16 & 0xff) + add - 128) * mul + 128,
                    ((c >> 8 & 0xff) + add - 128) * mul + 128, ((c & 0xff) + add - 128) * mul + 128);
        }
        return imageIn;
    }
}
