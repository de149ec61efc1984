/*
 * Stand-in for Glide's builder (short name f_2): the decode format that a Glide module sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** The format images are decoded to. */
    public DecodeFormat g;
}
