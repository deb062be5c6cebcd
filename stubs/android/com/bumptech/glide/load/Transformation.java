// Stand-in for Glide 4 (com.bumptech.glide.load.Transformation): turns a decoded resource into another one
// of the same type (crop, rounding, ...), given the size of the target.
package com.bumptech.glide.load;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

public interface Transformation<T> extends Key {
    Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight);
}
