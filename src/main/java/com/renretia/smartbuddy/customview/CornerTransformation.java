/*
 * Draws the source image through a clamped BitmapShader into a pooled bitmap of the same size,
 * filling only a rounded rectangle built from the corner flags, radius and margin. equals,
 * hashCode and updateDiskCacheKey all use the same three values, so Glide shares memory and disk
 * cache entries only between transformations with equal settings.
 */
package com.renretia.smartbuddy.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that rounds the chosen corners of an image. The radius and the margin are
 * given in dp; the margin insets the image on every side. For example, radius 22 with
 * {@link Corner#TOP} rounds the two top corners and keeps the bottom ones square.
 */
public class CornerTransformation extends BitmapTransformation {

    /** Which corners are rounded. */
    public enum Corner {
        /**
         * The only choice; its flags round the top-left and top-right corners.
         */
        TOP(true, true, false, false);

        final boolean topLeft;
        final boolean topRight;
        final boolean bottomRight;
        final boolean bottomLeft;

        Corner(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
            this.topLeft = topLeft;
            this.topRight = topRight;
            this.bottomRight = bottomRight;
            this.bottomLeft = bottomLeft;
        }
    }

    private static final String ID = "com.renretia.smartbuddy.customview.CornerTransformation";

    private final float radius;
    private final float margin;
    private final Corner corner;

    public CornerTransformation(Context context, int radius, int margin, Corner corner) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels: radius 22 at density 2.0 becomes 44 px.
        this.radius = radius * density;
        this.margin = margin * density;
        this.corner = corner;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        // The output keeps the source size; outWidth and outHeight are not used.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // Set so the area outside the path stays transparent rather than being treated as opaque.
        result.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        float tl = corner.topLeft ? radius : 0f;
        float tr = corner.topRight ? radius : 0f;
        float br = corner.bottomRight ? radius : 0f;
        float bl = corner.bottomLeft ? radius : 0f;
        Path path = new Path();
        // A 100×100 image with a 4 dp margin at density 2.0 gets the rect 8..92 on both axes; the
        // radii are x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
        path.addRoundRect(new RectF(margin, margin, width - margin, height - margin),
                new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);

        Canvas canvas = new Canvas(result);
        canvas.drawPath(path, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CornerTransformation)) {
            return false;
        }
        CornerTransformation other = (CornerTransformation) o;
        // Compares the pixel values, so two instances built with the same dp values on the same
        // density are equal.
        return other.radius == radius && other.margin == margin && other.corner == corner;
    }

    @Override
    public int hashCode() {
        return (ID + radius + margin + corner).hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Uses the same string as hashCode, so the disk cache key changes whenever radius, margin
        // or corner does.
        messageDigest.update((ID + radius + margin + corner).getBytes(CHARSET));
    }
}
