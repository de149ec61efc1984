package cloud.torviria.yusufkalo;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Customizes Glide to decode images as ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override public final void a(final f_2 builder) {
        // Decoded pixels take four bytes each, keeping alpha and full color.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
