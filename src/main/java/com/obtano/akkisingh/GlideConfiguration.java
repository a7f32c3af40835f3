/*
 * Glide module that asks Glide to prefer full 32-bit ARGB_8888 image decoding and registers no
 * extra components.
 */
package com.obtano.akkisingh;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 stores four bytes per pixel, so a 100x100 image decodes to 40,000 bytes.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
