// Stand-in for Glide 4 (com.bumptech.glide.RequestBuilder): loads its model into an ImageView. The
// placeholder shows at once; a drawable resource is decoded right away, a url is fetched and decoded on a
// loader thread (HttpURLConnection + BitmapFactory) and set on the main thread, after the transformations
// of the request options ran on it. A newer request into the same view cancels the older one.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ViewTarget;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class RequestBuilder<TranscodeType> {
    private static final String TAG = "Glide";
    private static final Map<ImageView, Object> CURRENT = new WeakHashMap<>();

    private final Context context;
    private final Class<TranscodeType> transcodeClass;
    private RequestOptions options = new RequestOptions();
    private Object model;

    RequestBuilder(Context context, Class<TranscodeType> transcodeClass) {
        this.context = context;
        this.transcodeClass = transcodeClass;
    }

    public RequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        options = options.clone().apply(requestOptions);
        return this;
    }

    public RequestBuilder<TranscodeType> load(String string) {
        this.model = string;
        return this;
    }

    public RequestBuilder<TranscodeType> load(Integer resourceId) {
        this.model = resourceId;
        return this;
    }

    public ViewTarget<ImageView, TranscodeType> into(final ImageView view) {
        final Object token = new Object();
        synchronized (CURRENT) {
            CURRENT.put(view, token);
        }
        final RequestOptions opts = options;
        final Object source = model;
        view.setImageDrawable(placeholder(opts));

        // Glide waits for the view to be laid out to learn its size; this stub reads it at call
        // time, so an unmeasured view without a fixed layout size gets 0 and the image keeps its
        // own size.
        final int outWidth = targetWidth(view);
        final int outHeight = targetHeight(view);

        if (source instanceof Integer) {
            // The resource is decoded and set on the calling thread, where Glide loads it in the
            // background and hands the result to the main thread.
            Drawable drawable = context.getDrawable((Integer) source);
            if (drawable == null) {
                return new ViewTarget<ImageView, TranscodeType>(view);
            }
            // No transformation is taken from the ImageView's scale type here, unlike Glide's
            // into(ImageView), which adds for example a centre crop for CENTER_CROP when none was
            // set.
            if (opts.getTransformations().isEmpty() && transcodeClass != GifDrawable.class) {
                view.setImageDrawable(drawable);
            } else {
                Bitmap bitmap = transform(toBitmap(drawable), opts, outWidth, outHeight);
                view.setImageDrawable(wrap(bitmap));
            }
        } else if (source instanceof String && !((String) source).isEmpty()) {
            final String url = (String) source;
            Glide.LOADERS.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap result = null;
                    try {
                        Bitmap decoded = opts.isMemoryCacheable() ? Glide.MEMORY_CACHE.get(url) : null;
                        if (decoded == null) {
                            decoded = fetch(url);
                            if (decoded != null && opts.isMemoryCacheable()) {
                                Glide.MEMORY_CACHE.put(url, decoded);
                            }
                        }
                        if (decoded != null) {
                            result = transform(decoded, opts, outWidth, outHeight);
                        }
                    } catch (IOException | RuntimeException e) {
                        Log.w(TAG, "Load failed for " + url + ": " + e);
                    }
                    final Bitmap loaded = result;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (CURRENT) {
                                // A newer request into the view only makes this result be dropped;
                                // the older fetch still runs to its end, where Glide clears the
                                // older request.
                                if (CURRENT.get(view) != token) {
                                    return;
                                }
                                CURRENT.remove(view);
                            }
                            // On failure the placeholder stays.
                            if (loaded != null) {
                                view.setImageDrawable(wrap(loaded));
                            }
                        }
                    });
                }
            });
        }
        return new ViewTarget<ImageView, TranscodeType>(view);
    }

    private Drawable placeholder(RequestOptions opts) {
        return opts.getPlaceholderId() != 0 ? context.getDrawable(opts.getPlaceholderId()) : null;
    }

    private Drawable wrap(Bitmap bitmap) {
        if (transcodeClass == GifDrawable.class) {
            return new GifDrawable(bitmap);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Bitmap fetch(String url) throws IOException {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        InputStream in;
        HttpURLConnection connection = null;
        if (scheme == null) {
            in = new FileInputStream(url);
        } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            in = connection.getInputStream();
        } else {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("No stream for " + url);
            }
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + url);
            }
            return bitmap;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Bitmap transform(Bitmap bitmap, RequestOptions opts, int outWidth, int outHeight) {
        Resource<Bitmap> resource = BitmapResource.obtain(bitmap, new BitmapPoolAdapter());
        for (Transformation<Bitmap> transformation : opts.getTransformations()) {
            resource = transformation.transform(context, resource, outWidth, outHeight);
        }
        return resource.get();
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 100;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 100;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The view's width, else its fixed layout width, else 0 (the image's own size is used). */
    private static int targetWidth(ImageView view) {
        if (view.getWidth() > 0) {
            return Math.max(0, view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp != null && lp.width > 0 ? Math.max(0, lp.width - view.getPaddingLeft() - view.getPaddingRight()) : 0;
    }

    private static int targetHeight(ImageView view) {
        if (view.getHeight() > 0) {
            return Math.max(0, view.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp != null && lp.height > 0 ? Math.max(0, lp.height - view.getPaddingTop() - view.getPaddingBottom()) : 0;
    }
}
