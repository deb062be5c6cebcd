// Stand-in for Glide 4 (com.bumptech.glide.request.RequestOptions): placeholder, caching and bitmap
// transformations of a request. Setters return this, as in the real API.
package com.bumptech.glide.request;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds request settings that each setter changes in place and returns; apply merges in another
 * object's settings, and clone copies them with its own transformation list.
 */
public class RequestOptions implements Cloneable {
    private int placeholderId;
    private boolean memoryCacheable = true;
    private DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;
    private boolean animate = true;
    private List<Transformation<Bitmap>> transformations = new ArrayList<>();

    public static RequestOptions placeholderOf(int resourceId) {
        return new RequestOptions().placeholder(resourceId);
    }

    public RequestOptions placeholder(int resourceId) {
        this.placeholderId = resourceId;
        return this;
    }

    public RequestOptions skipMemoryCache(boolean skip) {
        this.memoryCacheable = !skip;
        return this;
    }

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        this.diskCacheStrategy = strategy;
        return this;
    }

    public RequestOptions dontAnimate() {
        this.animate = false;
        return this;
    }

    public RequestOptions circleCrop() {
        return transform(new CircleCrop());
    }

    /** Replaces the transformations with this one. */
    public RequestOptions transform(Transformation<Bitmap> transformation) {
        transformations = new ArrayList<>();
        transformations.add(transformation);
        return this;
    }

    /** Replaces the transformations with these, applied in the given order. */
    @SafeVarargs
    public final RequestOptions transforms(Transformation<Bitmap>... transformations) {
        this.transformations = new ArrayList<>(Arrays.asList(transformations));
        return this;
    }

    /** Copies onto this the values that other sets, as RequestBuilder.apply does. */
    public RequestOptions apply(RequestOptions other) {
        // Merges by comparing with the defaults, unlike Glide, which copies every option the other
        // object set: here an explicit skipMemoryCache(false), AUTOMATIC strategy or placeholder 0
        // is not copied.
        if (other.placeholderId != 0) {
            placeholderId = other.placeholderId;
        }
        if (!other.memoryCacheable) {
            memoryCacheable = false;
        }
        if (other.diskCacheStrategy != DiskCacheStrategy.AUTOMATIC) {
            diskCacheStrategy = other.diskCacheStrategy;
        }
        if (!other.animate) {
            animate = false;
        }
        if (!other.transformations.isEmpty()) {
            transformations = new ArrayList<>(other.transformations);
        }
        return this;
    }

    public int getPlaceholderId() {
        return placeholderId;
    }

    public boolean isMemoryCacheable() {
        return memoryCacheable;
    }

    public List<Transformation<Bitmap>> getTransformations() {
        return Collections.unmodifiableList(transformations);
    }

    @Override
    public RequestOptions clone() {
        try {
            RequestOptions copy = (RequestOptions) super.clone();
            copy.transformations = new ArrayList<>(transformations);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
