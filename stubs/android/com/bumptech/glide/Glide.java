// Stand-in for Glide 4 (com.bumptech.glide.Glide): entry point of the image load chains. Keeps a small
// in-memory cache of decoded bitmaps and a pool of loader threads shared by every RequestManager.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Glide {

    /** Decoded source bitmaps keyed by their model, before any transformation (8 MB). */
    static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    static final ExecutorService LOADERS = Executors.newFixedThreadPool(4, new ThreadFactory() {
        private int count;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "glide-source-" + (++count));
            t.setDaemon(true);
            return t;
        }
    });

    private Glide() {
    }

    public static RequestManager with(Context context) {
        // A new RequestManager on each call, tied to no lifecycle, unlike Glide.
        return new RequestManager(context);
    }

    public static RequestManager with(Activity activity) {
        return new RequestManager(activity);
    }
}
