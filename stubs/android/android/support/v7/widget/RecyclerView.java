// Stand-in for the support library's RecyclerView: a ViewGroup that creates a holder for every item of
// its adapter, binds it and lays the item views out as its layout manager says (a column or row for
// LinearLayoutManager, rows of spans for GridLayoutManager, shortest-lane-first for
// StaggeredGridLayoutManager). It scrolls its items by dragging or scrollBy/scrollToPosition, tells its
// OnScrollListeners, gives touches to its OnItemTouchListeners, asks its ItemDecorations for item
// offsets and drawing, and rebuilds or rebinds items on the adapter's notify calls.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int INVALID_TYPE = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    private Adapter adapter;
    private LayoutManager layout;
    /** Bound holders; index = adapter position = child index. */
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final HashMap<View, ViewHolder> holderOfView = new HashMap<>();
    /** Holders no longer shown, by view type, for reuse. */
    private final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();
    private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    private final ArrayList<OnItemTouchListener> itemTouchListeners = new ArrayList<>();
    private OnItemTouchListener activeTouchListener;
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    private final ArrayList<OnChildAttachStateChangeListener> attachListeners = new ArrayList<>();
    private final AdapterDataObserver observer = new ChangeObserver();
    private final State state = new State();
    private final Rect insets = new Rect();

    /** Pixels scrolled along the layout axis. */
    private int scrollOffset;
    /** Pixels of all items along the layout axis, without padding. */
    private int contentExtent;
    /** Item positions in content coordinates (along the axis / across it) and lanes. */
    private int[] itemMain = new int[0];
    private int[] itemCross = new int[0];
    private int[] itemOuterStart = new int[0];
    private int[] itemLane = new int[0];
    private int pendingScrollPosition = NO_POSITION;
    private int lastFirstVisible = Integer.MIN_VALUE;
    private int lastLastVisible = Integer.MIN_VALUE;

    private boolean binding;
    private boolean inLayout;
    private boolean rebuildPosted;
    private boolean adapterChanged;

    private final int touchSlop;
    private int scrollState = SCROLL_STATE_IDLE;
    private int scrollPointerId = -1;
    private float initialTouchX;
    private float initialTouchY;
    private float lastTouchX;
    private float lastTouchY;

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        state.owner = this;
        setWillNotDraw(false);
        setClipToPadding(true);
    }

    // ---------------------------------------------------------------- adapter and layout manager

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        clearHolders(false);
        pool.clear();
        this.adapter = adapter;
        scrollOffset = 0;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Like the real one, the items are read from the adapter at the next layout, not now.
        adapterChanged = true;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layoutManager == layout) {
            return;
        }
        if (layoutManager != null && layoutManager.recyclerView != null) {
            throw new IllegalArgumentException("LayoutManager " + layoutManager
                    + " is already attached to a RecyclerView");
        }
        if (layout != null) {
            layout.recyclerView = null;
        }
        layout = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
        scrollOffset = 0;
        rebuild();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    // ---------------------------------------------------------------- listeners and decorations

    public void addItemDecoration(ItemDecoration decor) {
        decorations.add(decor);
        requestLayout();
        invalidate();
    }

    public void removeItemDecoration(ItemDecoration decor) {
        decorations.remove(decor);
        requestLayout();
        invalidate();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListeners.remove(listener);
        if (activeTouchListener == listener) {
            activeTouchListener = null;
        }
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnChildAttachStateChangeListener(OnChildAttachStateChangeListener listener) {
        attachListeners.add(listener);
    }

    public void removeOnChildAttachStateChangeListener(OnChildAttachStateChangeListener listener) {
        attachListeners.remove(listener);
    }

    // ---------------------------------------------------------------- holders of child views

    public ViewHolder getChildViewHolder(View child) {
        // This check throws for a view with no parent as well, unlike the support library, which
        // throws only when the parent is another view and otherwise still returns the holder kept
        // in the view's layout params; here a view taken off the list gives null, since its map
        // entry is removed on detach.
        if (child.getParent() != this) {
            throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
        }
        return holderOfView.get(child);
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = holderOfView.get(child);
        return holder == null ? NO_POSITION : holder.getAdapterPosition();
    }

    /** The topmost item view under the point (in this view's coordinates), or null. */
    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX();
            float ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x <= child.getRight() + tx
                    && y >= child.getTop() + ty && y <= child.getBottom() + ty) {
                return child;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- building items

    /** Takes every item view off and builds them again from the adapter, reusing holders. */
    @SuppressWarnings("unchecked")
    private void rebuild() {
        if (binding || inLayout) {
            postRebuild();
            return;
        }
        if (adapter == null || layout == null) {
            clearHolders(true);
            requestLayout();
            invalidate();
            return;
        }
        binding = true;
        try {
            boolean stableIds = adapter.hasStableIds();
            HashMap<Long, ViewHolder> byId = new HashMap<>();
            for (int i = holders.size() - 1; i >= 0; i--) {
                ViewHolder holder = holders.get(i);
                detachItemView(holder);
                if (stableIds && holder.itemId != NO_ID && !byId.containsKey(holder.itemId)) {
                    byId.put(holder.itemId, holder);
                } else {
                    recycle(holder);
                }
            }
            holders.clear();
            int count = adapter.getItemCount();
            // Unlike the support library, which creates and binds only the items needed to fill
            // the viewport plus a small cache, every item of the adapter is created, bound and
            // added as a child here, so a long adapter gives as many child views as it has items.
            for (int position = 0; position < count; position++) {
                int type = adapter.getItemViewType(position);
                long id = stableIds ? adapter.getItemId(position) : NO_ID;
                ViewHolder holder = null;
                if (stableIds) {
                    holder = byId.remove(id);
                    if (holder != null && holder.itemViewType != type) {
                        recycle(holder);
                        holder = null;
                    }
                }
                if (holder == null) {
                    holder = fromPool(type);
                }
                if (holder == null) {
                    holder = adapter.createViewHolder(this, type);
                }
                holder.itemViewType = type;
                holder.itemId = id;
                holder.position = position;
                holder.owner = this;
                adapter.bindViewHolder(holder, position);
                holders.add(holder);
                attachItemView(holder, position);
            }
            for (ViewHolder left : byId.values()) {
                recycle(left);
            }
        } finally {
            binding = false;
        }
        requestLayout();
        invalidate();
    }

    /** Binds the items of the range again in their holders. */
    @SuppressWarnings("unchecked")
    private void rebind(int positionStart, int itemCount) {
        if (binding || inLayout) {
            postRebuild();
            return;
        }
        if (adapter == null || layout == null) {
            return;
        }
        binding = true;
        try {
            int end = Math.min(positionStart + itemCount, holders.size());
            for (int position = Math.max(0, positionStart); position < end; position++) {
                ViewHolder holder = holders.get(position);
                int type = adapter.getItemViewType(position);
                detachItemView(holder);
                if (type != holder.itemViewType) {
                    recycle(holder);
                    holder = fromPool(type);
                    if (holder == null) {
                        holder = adapter.createViewHolder(this, type);
                    }
                    holder.itemViewType = type;
                    holders.set(position, holder);
                }
                holder.itemId = adapter.hasStableIds() ? adapter.getItemId(position) : NO_ID;
                holder.position = position;
                holder.owner = this;
                adapter.bindViewHolder(holder, position);
                attachItemView(holder, position);
            }
        } finally {
            binding = false;
        }
        requestLayout();
        invalidate();
    }

    private void postRebuild() {
        if (rebuildPosted) {
            return;
        }
        rebuildPosted = true;
        post(new Runnable() {
            @Override
            public void run() {
                rebuildPosted = false;
                rebuild();
            }
        });
    }

    private void clearHolders(boolean keepInPool) {
        for (int i = holders.size() - 1; i >= 0; i--) {
            ViewHolder holder = holders.get(i);
            detachItemView(holder);
            if (keepInPool) {
                recycle(holder);
            } else {
                holder.owner = null;
                holder.position = NO_POSITION;
            }
        }
        holders.clear();
    }

    private void attachItemView(ViewHolder holder, int index) {
        View view = holder.itemView;
        if (view.getParent() != null) {
            throw new IllegalStateException("The item view of " + holder + " already has a parent");
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        holderOfView.put(view, holder);
        addView(view, index, params);
        for (int i = attachListeners.size() - 1; i >= 0; i--) {
            attachListeners.get(i).onChildViewAttachedToWindow(view);
        }
    }

    private void detachItemView(ViewHolder holder) {
        View view = holder.itemView;
        if (view.getParent() == this) {
            removeView(view);
            for (int i = attachListeners.size() - 1; i >= 0; i--) {
                attachListeners.get(i).onChildViewDetachedFromWindow(view);
            }
        }
        holderOfView.remove(view);
    }

    private void recycle(ViewHolder holder) {
        holder.owner = null;
        holder.position = NO_POSITION;
        ArrayList<ViewHolder> list = pool.get(holder.itemViewType);
        if (list == null) {
            list = new ArrayList<>();
            pool.put(holder.itemViewType, list);
        }
        // This pool has no size limit and the adapter is not told, unlike the library's
        // RecycledViewPool, which keeps five holders per view type by default and calls the
        // adapter's onViewRecycled for each holder it recycles.
        list.add(holder);
    }

    private ViewHolder fromPool(int type) {
        ArrayList<ViewHolder> list = pool.get(type);
        return list == null || list.isEmpty() ? null : list.remove(list.size() - 1);
    }

    private class ChangeObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // The changed items are bound again in place at once, with no item animator; the
            // library's default animator crossfades a change and may show it in a second holder
            // while the animation runs.
            rebind(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Unlike the support library, an insert does not shift the other holders' positions or
            // animate the new items in; every item is taken off and built again, so all holders
            // get new positions at once.
            rebuild();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // As with inserts, a removal rebuilds the whole list instead of animating the removed
            // items out.
            rebuild();
        }
    }

    // ---------------------------------------------------------------- measuring and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapterChanged) {
            adapterChanged = false;
            rebuild();
        }
        int count = holders.size();
        if (layout == null || count == 0) {
            contentExtent = 0;
            itemMain = new int[0];
            itemCross = new int[0];
            itemOuterStart = new int[0];
            itemLane = new int[0];
            int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? getPaddingTop() + getPaddingBottom() : MeasureSpec.getSize(heightMeasureSpec);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                h = getPaddingTop() + getPaddingBottom();
            }
            setMeasuredDimension(Math.max(w, getSuggestedMinimumWidth()), Math.max(h, getSuggestedMinimumHeight()));
            return;
        }
        boolean vertical = layout.isVerticalLayout();
        int spanCount = Math.max(1, layout.spanCountForLayout());
        boolean staggered = layout.isStaggeredLayout();
        int crossSpec = vertical ? widthMeasureSpec : heightMeasureSpec;
        int mainSpec = vertical ? heightMeasureSpec : widthMeasureSpec;
        int crossPadding = vertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int mainPadding = vertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int crossMode = MeasureSpec.getMode(crossSpec);
        int mainMode = MeasureSpec.getMode(mainSpec);
        int crossAvail = Math.max(0, MeasureSpec.getSize(crossSpec) - crossPadding);
        int mainViewport = Math.max(0, MeasureSpec.getSize(mainSpec) - mainPadding);

        Rect[] itemInsets = new Rect[count];
        for (int p = 0; p < count; p++) {
            View child = holders.get(p).itemView;
            Rect r = new Rect();
            for (ItemDecoration decor : decorations) {
                insets.setEmpty();
                decor.getItemOffsets(insets, child, this, state);
                r.left += insets.left;
                r.top += insets.top;
                r.right += insets.right;
                r.bottom += insets.bottom;
            }
            itemInsets[p] = r;
        }

        if (crossMode == MeasureSpec.UNSPECIFIED && spanCount > 1) {
            // No size given across the axis: lanes as wide as the widest item.
            int widest = 0;
            for (int p = 0; p < count; p++) {
                View child = holders.get(p).itemView;
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(unspecified, unspecified);
                int span = staggered ? 1 : clampSpan(layout.spanSizeFor(p), spanCount);
                int outer = (vertical ? child.getMeasuredWidth() : child.getMeasuredHeight())
                        + crossExtras(child, itemInsets[p], vertical);
                widest = Math.max(widest, (outer + span - 1) / span);
            }
            crossAvail = widest * spanCount;
        }

        itemMain = new int[count];
        itemCross = new int[count];
        itemOuterStart = new int[count];
        itemLane = new int[count];
        int[] laneEnds = new int[spanCount];
        int rowStart = 0;
        int rowEnd = 0;
        int rowFirst = 0;
        int lane = 0;
        int crossUsed = 0;
        for (int p = 0; p < count; p++) {
            View child = holders.get(p).itemView;
            int span = staggered ? 1 : clampSpan(layout.spanSizeFor(p), spanCount);
            if (staggered) {
                lane = 0;
                for (int l = 1; l < spanCount; l++) {
                    if (laneEnds[l] < laneEnds[lane]) {
                        lane = l;
                    }
                }
            } else if (lane + span > spanCount) {
                finishRow(rowFirst, p, rowEnd - rowStart, vertical, spanCount, itemInsets);
                rowStart = rowEnd;
                rowFirst = p;
                lane = 0;
            }
            int cellStart = crossAvail * lane / spanCount;
            int cellEnd = crossAvail * (lane + span) / spanCount;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int crossExtras = crossExtras(child, itemInsets[p], vertical);
            int mainExtras = mainExtras(child, itemInsets[p], vertical);
            int crossDim = vertical ? lp.width : lp.height;
            int mainDim = vertical ? lp.height : lp.width;
            int cellMode;
            if (spanCount > 1) {
                cellMode = MeasureSpec.EXACTLY;
            } else {
                cellMode = crossMode;
            }
            int childCrossSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(cellEnd - cellStart, cellMode),
                    crossExtras, crossDim);
            int childMainSpec;
            if (mainDim >= 0) {
                childMainSpec = MeasureSpec.makeMeasureSpec(mainDim, MeasureSpec.EXACTLY);
            } else if (mainDim == LayoutParams.MATCH_PARENT && spanCount == 1 && mainMode != MeasureSpec.UNSPECIFIED) {
                childMainSpec = MeasureSpec.makeMeasureSpec(Math.max(0, mainViewport - mainExtras), mainMode);
            } else {
                childMainSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            if (vertical) {
                child.measure(childCrossSpec, childMainSpec);
            } else {
                child.measure(childMainSpec, childCrossSpec);
            }
            int mainOuter = (vertical ? child.getMeasuredHeight() : child.getMeasuredWidth()) + mainExtras;
            int crossOuter = (vertical ? child.getMeasuredWidth() : child.getMeasuredHeight()) + crossExtras;
            int start = staggered ? laneEnds[lane] : rowStart;
            itemOuterStart[p] = start;
            itemMain[p] = start + leadingMain(child, itemInsets[p], vertical);
            itemCross[p] = cellStart + leadingCross(child, itemInsets[p], vertical);
            itemLane[p] = lane;
            crossUsed = Math.max(crossUsed, cellStart + crossOuter);
            if (staggered) {
                laneEnds[lane] += mainOuter;
            } else {
                rowEnd = Math.max(rowEnd, rowStart + mainOuter);
                lane += span;
            }
        }
        if (!staggered) {
            finishRow(rowFirst, count, rowEnd - rowStart, vertical, spanCount, itemInsets);
            contentExtent = rowEnd;
        } else {
            int longest = 0;
            for (int end : laneEnds) {
                longest = Math.max(longest, end);
            }
            contentExtent = longest;
        }

        int crossSize;
        if (crossMode == MeasureSpec.EXACTLY) {
            crossSize = MeasureSpec.getSize(crossSpec);
        } else if (crossMode == MeasureSpec.AT_MOST) {
            crossSize = spanCount > 1 ? MeasureSpec.getSize(crossSpec)
                    : Math.min(MeasureSpec.getSize(crossSpec), crossUsed + crossPadding);
        } else {
            crossSize = Math.max(crossAvail, crossUsed) + crossPadding;
        }
        int mainSize;
        if (mainMode == MeasureSpec.EXACTLY) {
            mainSize = MeasureSpec.getSize(mainSpec);
        } else if (mainMode == MeasureSpec.AT_MOST) {
            mainSize = Math.min(MeasureSpec.getSize(mainSpec), contentExtent + mainPadding);
        } else {
            mainSize = contentExtent + mainPadding;
        }
        if (vertical) {
            setMeasuredDimension(Math.max(crossSize, getSuggestedMinimumWidth()),
                    Math.max(mainSize, getSuggestedMinimumHeight()));
        } else {
            setMeasuredDimension(Math.max(mainSize, getSuggestedMinimumWidth()),
                    Math.max(crossSize, getSuggestedMinimumHeight()));
        }
    }

    /** Items of a grid row that match their parent along the axis get the row's size. */
    private void finishRow(int first, int end, int rowSize, boolean vertical, int spanCount, Rect[] itemInsets) {
        if (spanCount <= 1) {
            return;
        }
        for (int p = first; p < end; p++) {
            View child = holders.get(p).itemView;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int mainDim = vertical ? lp.height : lp.width;
            if (mainDim != LayoutParams.MATCH_PARENT) {
                continue;
            }
            int size = Math.max(0, rowSize - mainExtras(child, itemInsets[p], vertical));
            int mainSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            if (vertical) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), mainSpec);
            } else {
                child.measure(mainSpec, MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    private static int clampSpan(int span, int spanCount) {
        return Math.max(1, Math.min(span, spanCount));
    }

    private static int crossExtras(View child, Rect inset, boolean vertical) {
        int extras = vertical ? inset.left + inset.right : inset.top + inset.bottom;
        if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams m = (MarginLayoutParams) child.getLayoutParams();
            extras += vertical ? m.leftMargin + m.rightMargin : m.topMargin + m.bottomMargin;
        }
        return extras;
    }

    private static int mainExtras(View child, Rect inset, boolean vertical) {
        int extras = vertical ? inset.top + inset.bottom : inset.left + inset.right;
        if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams m = (MarginLayoutParams) child.getLayoutParams();
            extras += vertical ? m.topMargin + m.bottomMargin : m.leftMargin + m.rightMargin;
        }
        return extras;
    }

    private static int leadingMain(View child, Rect inset, boolean vertical) {
        int lead = vertical ? inset.top : inset.left;
        if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams m = (MarginLayoutParams) child.getLayoutParams();
            lead += vertical ? m.topMargin : m.leftMargin;
        }
        return lead;
    }

    private static int leadingCross(View child, Rect inset, boolean vertical) {
        int lead = vertical ? inset.left : inset.top;
        if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams m = (MarginLayoutParams) child.getLayoutParams();
            lead += vertical ? m.leftMargin : m.topMargin;
        }
        return lead;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        inLayout = true;
        try {
            int count = Math.min(holders.size(), itemMain.length);
            if (layout == null) {
                return;
            }
            if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < count) {
                scrollOffset = itemOuterStart[pendingScrollPosition];
            }
            pendingScrollPosition = NO_POSITION;
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset()));
            boolean vertical = layout.isVerticalLayout();
            for (int p = 0; p < count; p++) {
                View child = holders.get(p).itemView;
                int left;
                int top;
                if (vertical) {
                    left = getPaddingLeft() + itemCross[p];
                    top = getPaddingTop() + itemMain[p] - scrollOffset;
                } else {
                    left = getPaddingLeft() + itemMain[p] - scrollOffset;
                    top = getPaddingTop() + itemCross[p];
                }
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            // Like the real one: a layout that changes which items are visible counts as a scroll by 0.
            dispatchScrolledIfRangeChanged();
        } finally {
            inLayout = false;
        }
    }

    private void dispatchScrolledIfRangeChanged() {
        int first = firstVisiblePosition();
        int last = lastVisiblePosition();
        if (first != lastFirstVisible || last != lastLastVisible) {
            lastFirstVisible = first;
            lastLastVisible = last;
            dispatchScrolled(0, 0);
        }
    }

    private int maxScrollOffset() {
        if (layout == null) {
            return 0;
        }
        int viewport = layout.isVerticalLayout() ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
        return Math.max(0, contentExtent - viewport);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    // ---------------------------------------------------------------- visible items

    private boolean isVisibleChild(View child) {
        if (layout.isVerticalLayout()) {
            return child.getBottom() > getPaddingTop() && child.getTop() < getHeight() - getPaddingBottom();
        }
        return child.getRight() > getPaddingLeft() && child.getLeft() < getWidth() - getPaddingRight();
    }

    int firstVisiblePosition() {
        if (layout == null) {
            return NO_POSITION;
        }
        for (int p = 0; p < holders.size(); p++) {
            if (isVisibleChild(holders.get(p).itemView)) {
                return p;
            }
        }
        return NO_POSITION;
    }

    int lastVisiblePosition() {
        if (layout == null) {
            return NO_POSITION;
        }
        for (int p = holders.size() - 1; p >= 0; p--) {
            if (isVisibleChild(holders.get(p).itemView)) {
                return p;
            }
        }
        return NO_POSITION;
    }

    /** Per lane, the last visible item of that lane (NO_POSITION for a lane with none). */
    int[] lastVisiblePositionsByLane(int lanes) {
        int[] result = new int[lanes];
        java.util.Arrays.fill(result, NO_POSITION);
        if (layout == null) {
            return result;
        }
        for (int p = 0; p < holders.size() && p < itemLane.length; p++) {
            if (isVisibleChild(holders.get(p).itemView) && itemLane[p] < lanes) {
                result[itemLane[p]] = p;
            }
        }
        return result;
    }

    int itemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    View boundChildAt(int index) {
        return index >= 0 && index < holders.size() ? holders.get(index).itemView : null;
    }

    // ---------------------------------------------------------------- scrolling

    /** Scrolls the items so that the item at the position comes first (as far as the content allows). */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    public void scrollBy(int x, int y) {
        // With no layout manager this returns silently, while the library also logs an error.
        if (layout == null) {
            return;
        }
        if (layout.isVerticalLayout()) {
            scrollByInternal(y);
        } else {
            scrollByInternal(x);
        }
    }

    /**
     * The library logs a warning here; this stub ignores the call without any message.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Like the real one, no absolute scrolling: scrollBy and scrollToPosition move the items.
    }

    private boolean scrollByInternal(int delta) {
        int target = Math.max(0, Math.min(scrollOffset + delta, maxScrollOffset()));
        int moved = target - scrollOffset;
        if (moved == 0) {
            return false;
        }
        scrollOffset = target;
        boolean vertical = layout.isVerticalLayout();
        for (int i = 0; i < getChildCount(); i++) {
            if (vertical) {
                getChildAt(i).offsetTopAndBottom(-moved);
            } else {
                getChildAt(i).offsetLeftAndRight(-moved);
            }
        }
        lastFirstVisible = firstVisiblePosition();
        lastLastVisible = lastVisiblePosition();
        if (vertical) {
            dispatchScrolled(0, moved);
        } else {
            dispatchScrolled(moved, 0);
        }
        awakenScrollBars();
        invalidate();
        return true;
    }

    private void dispatchScrolled(int dx, int dy) {
        for (int i = scrollListeners.size() - 1; i >= 0; i--) {
            scrollListeners.get(i).onScrolled(this, dx, dy);
        }
    }

    private void setScrollState(int newState) {
        if (newState == scrollState) {
            return;
        }
        scrollState = newState;
        for (int i = scrollListeners.size() - 1; i >= 0; i--) {
            scrollListeners.get(i).onScrollStateChanged(this, newState);
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return layout != null && layout.isVerticalLayout() ? contentExtent : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return layout != null && layout.isVerticalLayout() ? scrollOffset : 0;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return layout != null && layout.isVerticalLayout()
                ? getHeight() - getPaddingTop() - getPaddingBottom() : super.computeVerticalScrollExtent();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return layout != null && !layout.isVerticalLayout() ? contentExtent : super.computeHorizontalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return layout != null && !layout.isVerticalLayout() ? scrollOffset : 0;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return layout != null && !layout.isVerticalLayout()
                ? getWidth() - getPaddingLeft() - getPaddingRight() : super.computeHorizontalScrollExtent();
    }

    // ---------------------------------------------------------------- touch

    private boolean interceptByItemTouchListener(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN) {
            activeTouchListener = null;
        }
        for (int i = 0; i < itemTouchListeners.size(); i++) {
            OnItemTouchListener listener = itemTouchListeners.get(i);
            if (listener.onInterceptTouchEvent(this, e) && action != MotionEvent.ACTION_CANCEL) {
                activeTouchListener = listener;
                return true;
            }
        }
        return false;
    }

    private boolean touchByItemTouchListener(MotionEvent e) {
        int action = e.getActionMasked();
        if (activeTouchListener != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                activeTouchListener = null;
            } else {
                activeTouchListener.onTouchEvent(this, e);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    activeTouchListener = null;
                }
                return true;
            }
        }
        if (action != MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < itemTouchListeners.size(); i++) {
                OnItemTouchListener listener = itemTouchListeners.get(i);
                if (listener.onInterceptTouchEvent(this, e)) {
                    activeTouchListener = listener;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the support library, which starts a drag whenever the layout manager can scroll along
     * the axis, a drag starts here only if the content is longer than the viewport. So a list that
     * fits never intercepts a move and never enters SCROLL_STATE_DRAGGING, and there is no
     * overscroll edge glow.
     */
    private boolean canScrollAlongAxis() {
        return layout != null && (layout.canScrollVertically() || layout.canScrollHorizontally())
                && maxScrollOffset() > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (interceptByItemTouchListener(e)) {
            setScrollState(SCROLL_STATE_IDLE);
            return true;
        }
        if (layout == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scrollPointerId = e.getPointerId(0);
                initialTouchX = lastTouchX = e.getX();
                initialTouchY = lastTouchY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(scrollPointerId);
                if (index < 0) {
                    return false;
                }
                float x = e.getX(index);
                float y = e.getY(index);
                if (scrollState != SCROLL_STATE_DRAGGING && canScrollAlongAxis()) {
                    float moved = layout.isVerticalLayout() ? y - initialTouchY : x - initialTouchX;
                    if (Math.abs(moved) > touchSlop) {
                        lastTouchX = x;
                        lastTouchY = y;
                        startDragging();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                break;
            default:
                break;
        }
        return scrollState == SCROLL_STATE_DRAGGING;
    }

    private void startDragging() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (touchByItemTouchListener(e)) {
            setScrollState(SCROLL_STATE_IDLE);
            return true;
        }
        if (layout == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scrollPointerId = e.getPointerId(0);
                initialTouchX = lastTouchX = e.getX();
                initialTouchY = lastTouchY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(scrollPointerId);
                if (index < 0) {
                    return false;
                }
                float x = e.getX(index);
                float y = e.getY(index);
                boolean vertical = layout.isVerticalLayout();
                if (scrollState != SCROLL_STATE_DRAGGING && canScrollAlongAxis()) {
                    float moved = vertical ? y - initialTouchY : x - initialTouchX;
                    if (Math.abs(moved) > touchSlop) {
                        startDragging();
                    }
                }
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    int delta = Math.round(vertical ? lastTouchY - y : lastTouchX - x);
                    scrollByInternal(delta);
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            }
            // There is no fling: lifting the finger sets the state straight to idle and the items
            // stop where the drag left them. The library measures the release velocity, flings and
            // passes through SCROLL_STATE_SETTLING first.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                break;
            // Extra pointers are ignored here, so the drag stays with the first finger until it
            // lifts; the library switches the scrolling pointer on ACTION_POINTER_DOWN and
            // ACTION_POINTER_UP.
            default:
                break;
        }
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        for (int i = 0; i < itemTouchListeners.size(); i++) {
            itemTouchListeners.get(i).onRequestDisallowInterceptTouchEvent(disallowIntercept);
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    // ---------------------------------------------------------------- drawing

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (int i = 0; i < decorations.size(); i++) {
            decorations.get(i).onDraw(c, this, state);
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (int i = 0; i < decorations.size(); i++) {
            decorations.get(i).onDrawOver(c, this, state);
        }
    }

    // ================================================================ nested types

    /** Supplies and binds the item views. */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();
        private boolean stableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            if (!observers.isEmpty()) {
                throw new IllegalStateException("Cannot change whether this adapter has "
                        + "stable IDs while the adapter has registered observers.");
            }
            stableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return stableIds;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.itemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            holder.position = position;
            onBindViewHolder(holder, position);
        }

        /**
         * A null observer is added here without complaint, while the library's observable throws
         * IllegalArgumentException for null.
         */
        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            if (observers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            // Removing an observer that was never registered does nothing here; the library throws
            // IllegalStateException in that case.
            observers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onItemRangeChanged(positionStart, itemCount);
            }
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onItemRangeInserted(positionStart, itemCount);
            }
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onItemRangeRemoved(positionStart, itemCount);
            }
        }
    }

    /** Told by an adapter about changes of its data. */
    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }
    }

    /** An item view and its place in the adapter. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType = INVALID_TYPE;
        long itemId = NO_ID;
        RecyclerView owner;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The item's position in the adapter, or NO_POSITION once the holder no longer shows an item. */
        public final int getAdapterPosition() {
            return owner == null ? NO_POSITION : position;
        }

        @Override
        public String toString() {
            return "ViewHolder{" + Integer.toHexString(hashCode()) + " position=" + position
                    + " id=" + itemId + "}";
        }
    }

    /** Decides how the items are placed: along a vertical or horizontal axis, in one or more lanes. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** The number of items of the adapter. */
        public int getItemCount() {
            return recyclerView == null ? 0 : recyclerView.itemCount();
        }

        /** The item view at the index among the RecyclerView's item views. */
        public View getChildAt(int index) {
            return recyclerView == null ? null : recyclerView.boundChildAt(index);
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        boolean isVerticalLayout() {
            return true;
        }

        int spanCountForLayout() {
            return 1;
        }

        int spanSizeFor(int position) {
            return 1;
        }

        boolean isStaggeredLayout() {
            return false;
        }
    }

    /** Layout parameters of an item view. */
    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Extra space around items and drawing below or over them. */
    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** Sees the touch events before the item views and the scrolling do. */
    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    /** Told when the items scroll (and with 0, 0 when a layout changes which items are visible). */
    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Told when an item view is added to or taken off the RecyclerView. */
    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);

        void onChildViewDetachedFromWindow(View view);
    }

    /** What decorations may ask about the list. */
    public static class State {
        /**
         * Decorations get no data from this State: the library's State offers getItemCount and
         * other layout details, while here it only holds the owner.
         */
        RecyclerView owner;
    }
}
