/*
 * Stand-in for Glide's builder: the decode format that a Glide module sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    /** The format images are decoded to. */
    public DecodeFormat decodeFormat;
}
