package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-to-reveal for list rows. Each row holds a foreground view over a background view that
 * carries option views (for example mark-as-read and share). Swiping a row to the left slides its
 * foreground away to reveal the options; a tap on a revealed option reports the option's view id
 * and the row's adapter position to the listener and closes the row. Only one row is open at a
 * time; touching another row, or tapping the open row's foreground, closes it.
 */
public class SwipeTouchHelper implements RecyclerView.OnItemTouchListener {

    /** Told which option of which row was tapped. */
    public interface SwipeActionListener {
        void onItemAction(int viewId, int position);
    }

    /**
     * Milliseconds, used for both the open slide and the close slide.
     */
    private static final long ANIMATION_DURATION = 150;

    private final RecyclerView recyclerView;
    private final int touchSlop;

    private final List<Integer> optionViewIds = new ArrayList<>();
    private int foregroundId;
    private int backgroundId;
    private SwipeActionListener swipeListener;
    private boolean swipeEnabled = true;

    // Row being touched now
    private View touchedRow;
    private View touchedForeground;
    /**
     * -1 when no row is under the touch.
     */
    private int touchedPosition = -1;
    private float downX;
    private float downY;
    private float startTranslation;
    private boolean swiping;

    // Row whose options are shown
    private View openForeground;
    private View openRow;
    private int openPosition = -1;

    public SwipeTouchHelper(Context context, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Movement within the touch slop stays a tap or a vertical scroll.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A scrolled list recycles its rows, so the open row is closed before it can be reused.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only vertical scrolling closes the row, and without animation because the row
                // may be reused at once.
                if (dy != 0 && openRow != null) {
                    closeOpenRow(false);
                }
            }
        });
    }

    /** The ids of the option views inside each row's background. */
    public SwipeTouchHelper setSwipeOptionViews(Integer... viewIds) {
        // Replaces any ids set before.
        optionViewIds.clear();
        for (Integer id : viewIds) {
            optionViewIds.add(id);
        }
        return this;
    }

    /** The ids of the sliding foreground and of the background of each row, and the listener. */
    public SwipeTouchHelper setSwipeable(int foregroundId, int backgroundId, SwipeActionListener listener) {
        this.foregroundId = foregroundId;
        this.backgroundId = backgroundId;
        this.swipeListener = listener;
        return this;
    }

    public void setSwipeListener(SwipeActionListener listener) {
        this.swipeListener = listener;
    }

    /** Turning swiping off also closes the open row at once. */
    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
        if (!enabled) {
            closeOpenRow(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // While swiping is off, every touch goes to the list as usual.
        if (!swipeEnabled) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                downX = e.getX();
                downY = e.getY();
                // The row is found before the open one is closed, so touching another row closes
                // the open row while touching the open row keeps it.
                touchedRow = findRowUnder(e.getX(), e.getY());
                touchedForeground = touchedRow != null ? touchedRow.findViewById(foregroundId) : null;
                touchedPosition = touchedRow != null ? rv.getChildAdapterPosition(touchedRow) : -1;
                if (openRow != null && openRow != touchedRow) {
                    closeOpenRow(true);
                }
                // Read after any close, so an already open row starts from its open offset and a
                // drag moves it from there.
                startTranslation = touchedForeground != null ? touchedForeground.getTranslationX() : 0f;
                // Down is never intercepted, so the row still gets a plain tap.
                return false;

            case MotionEvent.ACTION_MOVE:
                // Rows with no background, or with nothing to reveal, are never swiped.
                if (touchedForeground == null || revealWidth(touchedRow) <= 0) {
                    return false;
                }
                float dx = e.getX() - downX;
                float dy = e.getY() - downY;
                // Only a drag beyond the slop that is more horizontal than vertical becomes a
                // swipe. Returning true takes the rest of the gesture from the list and its rows.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    if (rv.getParent() != null) {
                        // Keeps an enclosing scrolling parent from taking the gesture.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (openRow != null && openRow == touchedRow) {
                    // A tap on an open row: an option reports its action, anywhere else closes it.
                    int optionId = optionUnder(openRow, e.getX(), e.getY());
                    // Saved first, because closeOpenRow resets openPosition to -1.
                    int position = openPosition;
                    closeOpenRow(true);
                    // optionId 0 means the tap hit no option.
                    if (optionId != 0 && swipeListener != null && position >= 0) {
                        swipeListener.onItemAction(optionId, position);
                    }
                    // The tap is consumed, so it does not also reach the row's own click listener.
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // Events arrive here only after the intercept returned true for a swipe.
        if (!swiping || touchedForeground == null) {
            return;
        }
        int reveal = revealWidth(touchedRow);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float translation = startTranslation + (e.getX() - downX);
                // Clamped between fully open (-reveal) and closed (0). For example, with reveal
                // 200, start 0 and a drag of -250, the translation is -200.
                touchedForeground.setTranslationX(Math.max(-reveal, Math.min(0f, translation)));
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                // Past half the reveal width the row snaps open, otherwise it snaps shut. With
                // reveal 200, a translation below -100 opens it.
                if (touchedForeground.getTranslationX() < -reveal / 2f) {
                    touchedForeground.animate().translationX(-reveal).setDuration(ANIMATION_DURATION).start();
                    // Any other open row was already closed when this touch went down.
                    openRow = touchedRow;
                    openForeground = touchedForeground;
                    openPosition = touchedPosition;
                } else {
                    touchedForeground.animate().translationX(0f).setDuration(ANIMATION_DURATION).start();
                    // Cleared only when the row dragged shut was the open row.
                    if (openRow == touchedRow) {
                        openRow = null;
                        openForeground = null;
                        openPosition = -1;
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Without animation, any running slide is cancelled and the offset is reset at once, as
     * recycling and disabling need. The fields are cleared either way.
     */
    private void closeOpenRow(boolean animate) {
        if (openForeground != null) {
            if (animate) {
                openForeground.animate().translationX(0f).setDuration(ANIMATION_DURATION).start();
            } else {
                openForeground.animate().cancel();
                openForeground.setTranslationX(0f);
            }
        }
        openRow = null;
        openForeground = null;
        openPosition = -1;
    }

    private View findRowUnder(float x, float y) {
        // Searches from the last child, so the row drawn on top wins. Translation is included, so
        // a moving row is hit where it is drawn.
        for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
            View child = recyclerView.getChildAt(i);
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            if (x >= left && x <= left + child.getWidth() && y >= top && y <= top + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    /**
     * How far the foreground slides: from the leftmost visible option to the right edge of the
     * background, or the whole background when it holds none of the options.
     */
    private int revealWidth(View row) {
        if (row == null) {
            return 0;
        }
        View background = row.findViewById(backgroundId);
        if (background == null) {
            return 0;
        }
        if (!(row instanceof ViewGroup)) {
            return background.getWidth();
        }
        // MAX_VALUE remains only when no visible, laid-out option is found.
        int leftmost = Integer.MAX_VALUE;
        Rect rect = new Rect();
        for (int id : optionViewIds) {
            View option = background.findViewById(id);
            if (option != null && option.getVisibility() == View.VISIBLE && option.getWidth() > 0) {
                // Option bounds are mapped into the row's coordinates.
                option.getDrawingRect(rect);
                ((ViewGroup) row).offsetDescendantRectToMyCoords(option, rect);
                leftmost = Math.min(leftmost, rect.left);
            }
        }
        if (leftmost == Integer.MAX_VALUE) {
            return background.getWidth();
        }
        // For example, a row 1080 wide with its leftmost option at 800 reveals 280.
        return Math.max(0, row.getWidth() - leftmost);
    }

    /** The id of the option view under the point (list coordinates), or 0. */
    private int optionUnder(View row, float x, float y) {
        View background = row.findViewById(backgroundId);
        if (background == null || !(row instanceof ViewGroup)) {
            return 0;
        }
        // Moves the point from list coordinates into the row's coordinates, the same space as the
        // option rects.
        int rowX = (int) (x - row.getLeft() - row.getTranslationX());
        int rowY = (int) (y - row.getTop() - row.getTranslationY());
        Rect rect = new Rect();
        for (int id : optionViewIds) {
            View option = background.findViewById(id);
            if (option != null && option.getVisibility() == View.VISIBLE) {
                option.getDrawingRect(rect);
                ((ViewGroup) row).offsetDescendantRectToMyCoords(option, rect);
                if (rect.contains(rowX, rowY)) {
                    return id;
                }
            }
        }
        return 0;
    }
}
