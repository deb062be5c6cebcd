// Stand-in for Glide 4 (com.bumptech.glide.load.resource.bitmap.BitmapTransformation): base of the
// transformations that work on a Bitmap; subclasses draw the result into a bitmap from the pool.
package com.bumptech.glide.load.resource.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;

public abstract class BitmapTransformation implements Transformation<Bitmap> {

    @Override
    public final Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap toTransform = resource.get();
        // Any size of 0 or less falls back to the bitmap's own size here; Glide throws unless it
        // is SIZE_ORIGINAL.
        int targetWidth = outWidth > 0 ? outWidth : toTransform.getWidth();
        int targetHeight = outHeight > 0 ? outHeight : toTransform.getHeight();
        BitmapPool pool = new BitmapPoolAdapter();
        Bitmap transformed = transform(pool, toTransform, targetWidth, targetHeight);
        if (toTransform.equals(transformed)) {
            return resource;
        }
        return BitmapResource.obtain(transformed, pool);
    }

    protected abstract Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight);
}
