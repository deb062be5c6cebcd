// Stand-in for the support library's SwipeRefreshLayout: a FrameLayout around one scrolling view. When
// that view is at its top and the user pulls down far enough, it shows its refresh indicator and calls
// OnRefreshListener.onRefresh(); setRefreshing(false) hides the indicator again.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Both touch handlers stand down while the layout is disabled, while it is refreshing, or while
 * the child can still scroll up. The pull is the drag beyond the touch slop at half rate, so a 200
 * px drag with a 16 px slop gives 92 px.
 */
public class SwipeRefreshLayout extends FrameLayout {

    /** Hears a pull-to-refresh by the user. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = .5f;
    private static final int TRIGGER_DISTANCE_DP = 64;
    private static final int INDICATOR_DP = 40;

    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean beingDragged;
    private float initialDownY;
    private int activePointerId = -1;
    /** How far the indicator has been pulled, in pixels. */
    private float pull;
    private final int touchSlop;
    private final float density;
    private int[] colors = {Color.BLACK};
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
        circlePaint.setColor(Color.WHITE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * density);
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the refresh indicator; the listener is not called for this. */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing != refreshing) {
            this.refreshing = refreshing;
            pull = 0;
            invalidate();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** The view the user scrolls: the first child. */
    private View target() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean targetCanScrollUp() {
        View target = target();
        return target != null && target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || targetCanScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                beingDragged = false;
                initialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    return false;
                }
                startDragIfPulled(ev.getY(index));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                activePointerId = -1;
                break;
            default:
                break;
        }
        return beingDragged;
    }

    private void startDragIfPulled(float y) {
        if (!beingDragged && y - initialDownY > touchSlop) {
            beingDragged = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || targetCanScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                beingDragged = false;
                initialDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    return false;
                }
                float y = ev.getY(index);
                startDragIfPulled(y);
                if (beingDragged) {
                    pull = Math.max(0, (y - initialDownY - touchSlop) * DRAG_RATE);
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                boolean trigger = beingDragged && pull >= TRIGGER_DISTANCE_DP * density;
                beingDragged = false;
                activePointerId = -1;
                pull = 0;
                // The listener is called here straight away, inside ACTION_UP, whereas the support
                // library's SwipeRefreshLayout first animates its indicator into place and calls
                // onRefresh only when that animation ends.
                if (trigger) {
                    refreshing = true;
                    invalidate();
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    invalidate();
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                activePointerId = -1;
                pull = 0;
                invalidate();
                return false;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!refreshing && pull <= 0) {
            return;
        }
        float size = INDICATOR_DP * density;
        float distance = refreshing ? TRIGGER_DISTANCE_DP * density : Math.min(pull, TRIGGER_DISTANCE_DP * density);
        float cx = getWidth() / 2f;
        float cy = distance - size / 2f + 8 * density;
        canvas.drawCircle(cx, cy, size / 2f, circlePaint);
        float radius = size / 2f - 8 * density;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        arcPaint.setColor(colors[0]);
        // While refreshing, the arc stays at a fixed 270 degrees and never turns, unlike the
        // support library's spinning progress indicator.
        float sweep = refreshing ? 270f : 270f * Math.min(1f, pull / (TRIGGER_DISTANCE_DP * density));
        canvas.drawArc(arcBounds, -90f, sweep, false, arcPaint);
    }
}
