// Stand-in for AHBottomNavigation (com.aurelhubert.ahbottomnavigation.AHBottomNavigation): a bottom
// navigation bar. A horizontal row of item views (icon, title, notification badge); tapping an item or
// setCurrentItem asks the OnTabSelectedListener and then selects the item.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends FrameLayout {

    public enum TitleState {
        SHOW_WHEN_ACTIVE,
        ALWAYS_HIDE
    }

    public interface OnTabSelectedListener {
        /** Returns false to refuse the selection. */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final LinearLayout row;
    private OnTabSelectedListener tabSelectedListener;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private int currentItem = 0;
    private int accentColor = 0xFF3F51B5;
    private int inactiveColor = 0xFF747474;
    private boolean forceTint = false;

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.WHITE);
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        notifications.add("");
        createItems();
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        createItems();
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        createItems();
    }

    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        createItems();
    }

    public void setDefaultBackgroundColor(int defaultBackgroundColor) {
        setBackgroundColor(defaultBackgroundColor);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    /** Selects the item at position, through the listener; positions out of range are ignored. */
    public void setCurrentItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (tabSelectedListener != null
                && !tabSelectedListener.onTabSelected(position, currentItem == position)) {
            return;
        }
        currentItem = position;
        createItems();
    }

    /** Shows title as the badge of the item at itemPosition; an empty title hides the badge. */
    public void setNotification(String title, int itemPosition) {
        if (itemPosition < 0 || itemPosition >= items.size()) {
            throw new IndexOutOfBoundsException("The position " + itemPosition + " is out of bounds of the items ("
                    + items.size() + " elements)");
        }
        notifications.set(itemPosition, title == null ? "" : title);
        createItems();
    }

    /**
     * Rebuilds every item view on each change, without the selection animations of
     * AHBottomNavigation.
     */
    private void createItems() {
        row.removeAllViews();
        Context context = getContext();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            AHBottomNavigationItem item = items.get(i);
            boolean selected = i == currentItem;

            FrameLayout cell = new FrameLayout(context);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);

            ImageView icon = new ImageView(context);
            Drawable drawable = item.getDrawable();
            if (drawable != null) {
                drawable = drawable.mutate();
                if (forceTint) {
                    drawable.setColorFilter(selected ? accentColor : inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                icon.setImageDrawable(drawable);
            }
            content.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

            TextView title = new TextView(context);
            title.setText(item.getTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setTextColor(selected ? accentColor : inactiveColor);
            boolean showTitle = titleState != TitleState.ALWAYS_HIDE && selected;
            title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            content.addView(title, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            cell.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            String notification = notifications.get(i);
            if (!TextUtils.isEmpty(notification)) {
                TextView badge = new TextView(context);
                badge.setText(notification);
                badge.setTextColor(Color.WHITE);
                badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                badge.setGravity(Gravity.CENTER);
                badge.setPadding(dp(4), 0, dp(4), 0);
                badge.setMinWidth(dp(16));
                GradientDrawable background = new GradientDrawable();
                background.setColor(0xFFF63D2B);
                background.setCornerRadius(dp(8));
                badge.setBackground(background);
                LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                badgeParams.topMargin = dp(4);
                badgeParams.leftMargin = dp(20);
                cell.addView(badge, badgeParams);
            }

            cell.setSelected(selected);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(position);
                }
            });
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
