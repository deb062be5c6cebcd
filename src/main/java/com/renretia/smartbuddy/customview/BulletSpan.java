/*
 * Draws a filled round bullet in a paragraph's leading margin and reserves its width as indent.
 * The bullet appears once per span, on its first line, centred vertically. Hardware-accelerated
 * canvases get a cached circle path drawn after a translate; other canvases get drawCircle. Paint
 * style, and color when hasColor is set, are put back afterwards.
 */
package com.renretia.smartbuddy.customview;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class BulletSpan implements LeadingMarginSpan {
    private final int gapWidth;
    private final int bulletRadius;
    private final boolean hasColor;
    private final int color;

    public BulletSpan() {
        this.gapWidth = 2;
        this.bulletRadius = 4;
        this.hasColor = false;
        this.color = 0;
    }

    public BulletSpan(int bulletRadius, int gapWidth) {
        this.gapWidth = gapWidth;
        this.bulletRadius = bulletRadius;
        this.hasColor = false;
        this.color = 0;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // E.g. the defaults give 2 * 4 + 2 = 10 px, applied to every line of the paragraph.
        return 2 * this.bulletRadius + this.gapWidth;
    }

    @Override
    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        // Wrapped lines also reach this method; only the line where the span starts draws a
        // bullet.
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Style style = p.getStyle();
            int oldcolor = 0;

            if (this.hasColor) {
                oldcolor = p.getColor();
                p.setColor(this.color);
            }
            p.setStyle(Paint.Style.FILL);
            if (Build.VERSION.SDK_INT >= 11 && c.isHardwareAccelerated()) {
                // circlePath is static: it is built once with the radius of the first instance to
                // get here, then reused by all instances.
                if (circlePath == null) {
                    circlePath = new Path();
                    circlePath.addCircle(0.0F, 0.0F, (float) this.bulletRadius * 1.2F, Path.Direction.CW);
                }

                c.save();
                // dir is 1 or -1 by paragraph direction, so the centre sits radius * 1.2 + 1 px
                // from x on the text side; the path itself uses 1.2 times the radius.
                c.translate((float) (x + dir * (this.bulletRadius * 1.2F + 1.0F)), (float) (top + bottom) / 2.0F);
                c.drawPath(circlePath, p);
                c.restore();
            } else {
                c.drawCircle((float) x + dir * (this.bulletRadius + 1), (float) (top + bottom) / 2.0F, (float) this.bulletRadius, p);
            }

            if (this.hasColor) {
                p.setColor(oldcolor);
            }
            p.setStyle(style);
        }
    }

    /**
     * Variable name :- circlePath
     * Use :- bullet path reused when the canvas is hardware accelerated
     */
    private static Path circlePath;
}
