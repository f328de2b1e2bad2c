/*
 * There is one constant; ImageLoaderBuilder holds it in bitmapFormat.
 */
package unnamed;

/**
 * The bitmap format an image loader prefers.
 */
public enum BitmapFormat {
    PREFER_ARGB_8888
}
