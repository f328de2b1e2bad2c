/*
 * Image loader module that sets the preferred bitmap format to ARGB_8888, which keeps alpha and
 * full color.
 */
package com.mivorio.dev241078.app226431;

import unnamed.BitmapFormat;
import unnamed.ImageLoaderBuilder;
import unnamed.ImageModule;

public class GlideConfiguration implements ImageModule {
    @Override
    public final void applyOptions(ImageLoaderBuilder builder) {
        builder.bitmapFormat = BitmapFormat.PREFER_ARGB_8888;
    }
}
