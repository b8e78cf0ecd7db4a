/* Stand-in for the HaoRan ImageFilter library (not served by any registry): a small replacement that
 * computes the effect the app offers on the image's real pixels. */
package HaoRan.ImageFilter;

/** Sepia toning. */
public class OldPhotoFilter implements IImageFilter {
    @Override
    public Image process(Image imageIn) {
        int[] px = imageIn.colorArray;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
            px[i] = Image.rgb(c, 0.393f * r + 0.769f * g + 0.189f * b, 0.349f * r + 0.686f * g + 0.168f * b,
                    0.272f * r + 0.534f * g + 0.131f * b);
        }
        return imageIn;
    }
}
