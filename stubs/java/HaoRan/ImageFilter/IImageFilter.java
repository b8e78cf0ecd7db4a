/* Stand-in for the HaoRan ImageFilter library (not served by any registry): a small replacement that
 * computes the effect the app offers on the image's real pixels. */
package HaoRan.ImageFilter;

public interface IImageFilter {
    Image process(Image imageIn);
}
