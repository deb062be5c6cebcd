// Stand-in for the support library's StaggeredGridLayoutManager: tells RecyclerView to put each item in
// the shortest of spanCount lanes, and finds the last visible item of each lane.
package android.support.v7.widget;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final int spanCount;
    private final int orientation;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        this.spanCount = spanCount;
        // Any orientation is kept here; the support library throws for one other than HORIZONTAL
        // or VERTICAL.
        this.orientation = orientation;
    }

    /**
     * The last visible item of each lane, in the given array if it has spanCount places (a new one
     * when null).
     */
    public int[] findLastVisibleItemPositions(int[] into) {
        if (into == null) {
            into = new int[spanCount];
        } else if (into.length < spanCount) {
            throw new IllegalArgumentException("Provided int[]'s size must be more than or equal to span count."
                    + " Expected:" + spanCount + ", array size:" + into.length);
        }
        int[] lanes = recyclerView == null ? null : recyclerView.lastVisiblePositionsByLane(spanCount);
        for (int i = 0; i < spanCount; i++) {
            into[i] = lanes == null ? RecyclerView.NO_POSITION : lanes[i];
        }
        return into;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    boolean isVerticalLayout() {
        return orientation == VERTICAL;
    }

    @Override
    int spanCountForLayout() {
        return spanCount;
    }

    @Override
    boolean isStaggeredLayout() {
        return true;
    }
}
