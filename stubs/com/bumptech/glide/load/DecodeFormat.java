/*
 * Stand-in for Glide's DecodeFormat: the format the app's module asks for.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
