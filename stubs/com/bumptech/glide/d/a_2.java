/*
 * Stand-in for Glide's module interface (short name d.a_2): a module changes the builder it is
 * handed.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a_2 {
    void a(f_2 builder);
}
