// Stand-in for the support library's GridLayoutManager: tells RecyclerView to put its items in rows of
// spanCount spans, each item taking the spans its SpanSizeLookup gives (1 by default).
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    private int spanCount;
    private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    int spanCountForLayout() {
        return spanCount;
    }

    @Override
    int spanSizeFor(int position) {
        // A size above spanCount is cut down to spanCount by RecyclerView here; the library throws
        // for it.
        return spanSizeLookup.getSpanSize(position);
    }

    /** How many spans each item takes. */
    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
