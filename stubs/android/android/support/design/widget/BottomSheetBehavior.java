// Stand-in for the design library's BottomSheetBehavior: keeps a bottom sheet's state and shows the sheet
// when EXPANDED, hides it when COLLAPSED (peek height 0, the starting state) or HIDDEN, and tells its
// BottomSheetCallback. A view whose layout gives it no behavior gets one from from().
package android.support.design.widget;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    /** Behaviors of sheets that are not children of a CoordinatorLayout. */
    private static final WeakHashMap<View, BottomSheetBehavior<?>> DETACHED = new WeakHashMap<>();

    private int state = STATE_COLLAPSED;
    private WeakReference<V> viewRef;
    private BottomSheetCallback callback;

    public BottomSheetBehavior() {
    }

    /** Told when the sheet changes state or moves. */
    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        CoordinatorLayout.LayoutParams coordinatorParams = params instanceof CoordinatorLayout.LayoutParams
                ? (CoordinatorLayout.LayoutParams) params : null;
        if (coordinatorParams != null && coordinatorParams.getBehavior() instanceof BottomSheetBehavior) {
            return (BottomSheetBehavior<V>) coordinatorParams.getBehavior();
        }
        // The library throws IllegalArgumentException for a view outside a CoordinatorLayout; this
        // stub makes a behavior instead.
        BottomSheetBehavior<V> behavior = (BottomSheetBehavior<V>) DETACHED.get(view);
        if (behavior == null) {
            behavior = new BottomSheetBehavior<>();
            behavior.viewRef = new WeakReference<>(view);
            behavior.show(view);
            if (coordinatorParams != null) {
                coordinatorParams.setBehavior(behavior);
            } else {
                DETACHED.put(view, behavior);
            }
        }
        return behavior;
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        this.callback = callback;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        if (state == this.state) {
            return;
        }
        if (state != STATE_EXPANDED && state != STATE_COLLAPSED && state != STATE_HIDDEN) {
            throw new IllegalArgumentException("Illegal state argument: " + state);
        }
        this.state = state;
        V view = viewRef == null ? null : viewRef.get();
        if (view == null) {
            return;
        }
        show(view);
        if (callback != null) {
            callback.onSlide(view, state == STATE_EXPANDED ? 1f : state == STATE_COLLAPSED ? 0f : -1f);
            callback.onStateChanged(view, state);
        }
    }

    private void show(View view) {
        // The library moves the sheet rather than changing its visibility.
        view.setVisibility(state == STATE_EXPANDED ? View.VISIBLE : View.INVISIBLE);
    }
}
