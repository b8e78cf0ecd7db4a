/* Stand-in for the HaoRan ImageFilter library (not served by any registry): a small replacement that
 * computes the effect the app offers on the image's real pixels. */
package HaoRan.ImageFilter;

/** Sobel edge magnitude on the grey image, drawn as dark lines on white. */
public class EdgeFilter implements IImageFilter {
    @Override
    public Image process(Image imageIn) {
        int w = imageIn.getWidth(), h = imageIn.getHeight();
        int[] px = imageIn.colorArray;
        float[] gray = new float[px.length];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            gray[i] = 0.299f * (c >> 16 & 0xff) + 0.587f * (c >> 8 & 0xff) + 0.114f * (c & 0xff);
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int xl = Math.max(x - 1, 0), xr = Math.min(x + 1, w - 1);
                int yu = Math.max(y - 1, 0), yd = Math.min(y + 1, h - 1);
                float gx = gray[yu * w + xr] + 2 * gray[y * w + xr] + gray[yd * w + xr]
                        - gray[yu * w + xl] - 2 * gray[y * w + xl] - gray[yd * w + xl];
                float gy = gray[yd * w + xl] + 2 * gray[yd * w + x] + gray[yd * w + xr]
                        - gray[yu * w + xl] - 2 * gray[yu * w + x] - gray[yu * w + xr];
                float v = 255 - (float) Math.sqrt(gx * gx + gy * gy);
                px[y * w + x] = Image.rgb(px[y * w + x], v, v, v);
            }
        }
        return imageIn;
    }
}
