// Stand-in for Glide 4 (com.bumptech.glide.RequestManager): starts a request for a model (url string or
// drawable resource id), as a Drawable or as a GIF.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> asDrawable() {
        return new RequestBuilder<Drawable>(context, Drawable.class);
    }

    public RequestBuilder<GifDrawable> asGif() {
        return new RequestBuilder<GifDrawable>(context, GifDrawable.class);
    }

    public RequestBuilder<Drawable> load(String string) {
        return asDrawable().load(string);
    }

    public RequestBuilder<Drawable> load(Integer resourceId) {
        return asDrawable().load(resourceId);
    }
}
