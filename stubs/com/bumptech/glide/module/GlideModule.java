/*
 * Stand-in for Glide's module interface: a module changes the builder it is handed.
 */
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {
    void applyOptions(GlideBuilder builder);
}
