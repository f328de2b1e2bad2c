/*
 * Modules write the public field directly; it stays null until one does.
 */
package unnamed;

/**
 * The image loader's options that an ImageModule sets.
 */
public class ImageLoaderBuilder {
    public BitmapFormat bitmapFormat;
}
