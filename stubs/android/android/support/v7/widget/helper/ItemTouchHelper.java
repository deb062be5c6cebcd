// Stand-in for the support library's ItemTouchHelper: attached to a RecyclerView, it lets the user swipe
// an item sideways in the directions its Callback allows; past the Callback's threshold the item leaves
// and Callback.onSwiped is called, otherwise it returns. (Drag-to-move is not offered: the app allows
// no drag directions.)
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import java.util.ArrayList;

public class ItemTouchHelper extends RecyclerView.ItemDecoration
        implements RecyclerView.OnChildAttachStateChangeListener {

    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int START = LEFT << 2;
    public static final int END = RIGHT << 2;

    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    private static final int DIRECTION_FLAG_COUNT = 8;
    private static final int ACTION_MODE_IDLE_MASK = (1 << DIRECTION_FLAG_COUNT) - 1;

    private final Callback callback;
    private RecyclerView recyclerView;
    private int touchSlop;

    private RecyclerView.ViewHolder candidate;
    private RecyclerView.ViewHolder selected;
    private int selectedSwipeFlags;
    private int activePointerId = -1;
    private float initialX;
    private float initialY;
    private float dX;
    /** Item views swiped away; their look is reset when they leave the RecyclerView. */
    private final ArrayList<View> pendingCleanup = new ArrayList<>();

    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    activePointerId = e.getPointerId(0);
                    initialX = e.getX();
                    initialY = e.getY();
                    dX = 0;
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    candidate = child == null ? null : rv.getChildViewHolder(child);
                    return false;
                }
                case MotionEvent.ACTION_MOVE:
                    return selected != null || checkSwipeStart(e);
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    candidate = null;
                    return selected != null;
                default:
                    return selected != null;
            }
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (selected == null) {
                return;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    int index = e.findPointerIndex(activePointerId);
                    if (index >= 0) {
                        updateDx(e.getX(index));
                        rv.invalidate();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    int index = e.findPointerIndex(activePointerId);
                    if (index >= 0) {
                        updateDx(e.getX(index));
                    }
                    finishSwipe(true);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    finishSwipe(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            if (disallowIntercept && selected != null) {
                finishSwipe(false);
            }
        }
    };

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }
        if (this.recyclerView != null) {
            this.recyclerView.removeItemDecoration(this);
            this.recyclerView.removeOnItemTouchListener(touchListener);
            this.recyclerView.removeOnChildAttachStateChangeListener(this);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addItemDecoration(this);
            recyclerView.addOnItemTouchListener(touchListener);
            recyclerView.addOnChildAttachStateChangeListener(this);
        }
    }

    private boolean checkSwipeStart(MotionEvent e) {
        if (candidate == null || !callback.isItemViewSwipeEnabled()) {
            return false;
        }
        int index = e.findPointerIndex(activePointerId);
        if (index < 0) {
            return false;
        }
        float dx = e.getX(index) - initialX;
        float dy = e.getY(index) - initialY;
        // Only a sideways move, wider than the touch slop and wider than the vertical move, starts
        // a swipe in this stub; the library's ItemTouchHelper can also swipe items up and down
        // with its UP and DOWN flags, which this stub does not define.
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        int flags = callback.convertToAbsoluteDirection(
                callback.getMovementFlags(recyclerView, candidate), recyclerView.getLayoutDirection());
        int swipeFlags = (flags >> (ACTION_STATE_SWIPE * DIRECTION_FLAG_COUNT)) & ACTION_MODE_IDLE_MASK;
        int direction = dx < 0 ? LEFT : RIGHT;
        if ((swipeFlags & direction) == 0) {
            return false;
        }
        selected = candidate;
        selectedSwipeFlags = swipeFlags;
        candidate = null;
        ViewParent parent = recyclerView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        callback.onSelectedChanged(selected, ACTION_STATE_SWIPE);
        updateDx(e.getX(index));
        return true;
    }

    private void updateDx(float x) {
        float dx = x - initialX;
        if ((selectedSwipeFlags & LEFT) == 0) {
            dx = Math.max(dx, 0);
        }
        if ((selectedSwipeFlags & RIGHT) == 0) {
            dx = Math.min(dx, 0);
        }
        dX = dx;
    }

    /** Ends the swipe: the item leaves (and onSwiped follows) when it went past the threshold. */
    private void finishSwipe(boolean allowSwipe) {
        final RecyclerView.ViewHolder holder = selected;
        selected = null;
        callback.onSelectedChanged(null, ACTION_STATE_IDLE);
        int width = recyclerView.getWidth();
        float threshold = callback.getSwipeThreshold(holder) * width;
        // Only the distance moved counts in this stub. The library's ItemTouchHelper also counts a
        // fast fling as a swipe. It animates the item out or back and calls onSwiped when that
        // animation ends. This stub instead moves the item at once and posts onSwiped.
        if (allowSwipe && dX != 0 && Math.abs(dX) >= threshold) {
            final int direction = dX < 0 ? LEFT : RIGHT;
            holder.itemView.setTranslationX(direction == LEFT ? -width : width);
            pendingCleanup.add(holder.itemView);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSwiped(holder, direction);
                }
            });
        } else {
            callback.clearView(recyclerView, holder);
        }
        dX = 0;
        recyclerView.invalidate();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (selected != null) {
            callback.onChildDraw(c, parent, selected, dX, 0, ACTION_STATE_SWIPE, true);
        }
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        if (selected != null && selected.itemView == view) {
            RecyclerView.ViewHolder holder = selected;
            selected = null;
            callback.onSelectedChanged(null, ACTION_STATE_IDLE);
            callback.clearView(recyclerView, holder);
        }
        if (pendingCleanup.remove(view)) {
            view.setTranslationX(0f);
            view.setTranslationY(0f);
        }
    }

    /** Says which directions an item may be swiped or dragged in, and hears the results. */
    public abstract static class Callback {

        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return makeFlag(ACTION_STATE_IDLE, swipeFlags | dragFlags)
                    | makeFlag(ACTION_STATE_SWIPE, swipeFlags)
                    | makeFlag(ACTION_STATE_DRAG, dragFlags);
        }

        public static int makeFlag(int actionState, int directions) {
            return directions << (actionState * DIRECTION_FLAG_COUNT);
        }

        /** Turns START/END flags into LEFT/RIGHT for the layout direction. */
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            boolean ltr = layoutDirection == View.LAYOUT_DIRECTION_LTR;
            int result = flags & ~((1 << (3 * DIRECTION_FLAG_COUNT)) - 1);
            for (int actionState = 0; actionState < 3; actionState++) {
                int shift = actionState * DIRECTION_FLAG_COUNT;
                int dirs = (flags >> shift) & ACTION_MODE_IDLE_MASK;
                int absolute = dirs & ~(START | END);
                if ((dirs & START) != 0) {
                    absolute |= ltr ? LEFT : RIGHT;
                }
                if ((dirs & END) != 0) {
                    absolute |= ltr ? RIGHT : LEFT;
                }
                result |= absolute << shift;
            }
            return result;
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        /**
         * This stub never calls onMove because it offers no drag; the library calls it while an
         * item is dragged over another.
         */
        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                       RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /** The fraction of the RecyclerView's width an item must be moved to count as swiped. */
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return .5f;
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        /** Puts the item view back as it was. */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0f);
            viewHolder.itemView.setTranslationY(0f);
        }

        /** Moves the item view by the swipe distance; called while the RecyclerView draws. */
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }
    }

    /** A Callback with fixed drag and swipe directions. */
    public abstract static class SimpleCallback extends Callback {
        private int defaultSwipeDirs;
        private int defaultDragDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            defaultSwipeDirs = swipeDirs;
            defaultDragDirs = dragDirs;
        }

        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return defaultSwipeDirs;
        }

        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return defaultDragDirs;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(getDragDirs(recyclerView, viewHolder), getSwipeDirs(recyclerView, viewHolder));
        }
    }
}
