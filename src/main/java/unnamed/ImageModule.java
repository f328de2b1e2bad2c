/*
 * Implementations change the passed builder in place; nothing is returned.
 */
package unnamed;

/**
 * Sets the image loader's options before it is built.
 */
public interface ImageModule {
    void applyOptions(ImageLoaderBuilder builder);
}
