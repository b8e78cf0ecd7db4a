/* Stand-in for the HaoRan ImageFilter library (not served by any registry): a small replacement that
 * computes the effect the app offers on the image's real pixels. */
package HaoRan.ImageFilter;

import android.graphics.Bitmap;

/** A bitmap with a working ARGB pixel buffer: filters change colorArray, copyPixelsFromBuffer writes it out. */
public class Image {
    public Bitmap image;
    public Bitmap destImage;
    public int[] colorArray;
    private final int width;
    private final int height;

    public Image(Bitmap src) {
        image = src;
        width = src.getWidth();
        height = src.getHeight();
        colorArray = new int[width * height];
        src.getPixels(colorArray, 0, width, 0, 0, width, height);
        destImage = src.copy(Bitmap.Config.ARGB_8888, true);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void copyPixelsFromBuffer() {
        destImage.setPixels(colorArray, 0, width, 0, 0, width, height);
    }

    public Bitmap getImage() {
        return destImage;
    }

    static int clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
    }

    static int rgb(int alphaOf, float r, float g, float b) {
        return (alphaOf & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }
}
