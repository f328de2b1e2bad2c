/*
 * Two mutable static ints shared across the app; both stay 0 until they are first written.
 */
package unnamed;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it.
 */
public final class MaxTextureSize {
    public static int width;
    public static int height;
}
