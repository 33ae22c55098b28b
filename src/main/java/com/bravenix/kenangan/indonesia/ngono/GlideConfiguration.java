/*
 * Glide module that makes decoding prefer ARGB_8888 bitmaps and registers no extra components.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    /**
     * ARGB_8888 keeps alpha and full color at 4 bytes per pixel.
     */
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
