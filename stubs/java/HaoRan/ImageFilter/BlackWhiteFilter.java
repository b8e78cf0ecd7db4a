/* Stand-in for the HaoRan ImageFilter library (not served by any registry): a small replacement that
 * computes the effect the app offers on the image's real pixels. */
package HaoRan.ImageFilter;

/** Greyscale by luma. */
public class BlackWhiteFilter implements IImageFilter {
    @Override
    public Image process(Image imageIn) {
        int[] px = imageIn.colorArray;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            float gray = 0.299f * (c >> 16 & 0xff) + 0.587f * (c >> 8 & 0xff) + 0.114f * (c & 0xff);
            px[i] = Image.rgb(c, gray, gray, gray);
        }
        return imageIn;
    }
}
