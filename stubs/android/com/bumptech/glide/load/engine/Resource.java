// Stand-in for Glide 4 (com.bumptech.glide.load.engine.Resource): a decoded resource handed through the
// transformations.
package com.bumptech.glide.load.engine;

public interface Resource<Z> {
    Z get();
}
