/*
 * Glide module that makes Glide prefer ARGB_8888 decoding by setting the builder's decode format
 * in applyOptions.
 */
package cloud.torviria.yusufkalo;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Customizes Glide to decode images as ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override public final void applyOptions(final GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
