// Stand-in for Glide 4 (com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter): a pool that keeps
// nothing; every get creates a new bitmap.
package com.bumptech.glide.load.engine.bitmap_recycle;

import android.graphics.Bitmap;

public class BitmapPoolAdapter implements BitmapPool {
    @Override
    public Bitmap get(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
    }
}
