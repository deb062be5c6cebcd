/*
 * Builds and shows the home dashboard tiles for a child: spending, savings, goal, stamps, steps
 * and allowance, each created only when the matching ChildStats field is present. Each tile is a
 * HomeItem with a numeric type from 1 to 6, icons for the enabled and disabled states, a label and
 * a formatted value. updateFromChild sets the enabled flags from the child's card and wearable
 * state, and buildItems carries those flags over by type whenever the stats are rebuilt. Taps go
 * to an OnItemClickListener with the tapped position.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.ChildStats;
import com.renretia.smartbuddy.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter {
    private OnItemClickListener itemClickListener;
    private List<HomeItem> items;
    /**
     * Row height in pixels, applied on every bind. It stays 0 until setItemHeight is called.
     */
    private int itemHeight;
    private Context context;

    public HomeAdapter(Context context, ChildStats childStats) {
        this.context = context;
        items = new ArrayList<>();
        buildItems(childStats, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

    public HomeViewHolder inflateItemView(ViewGroup parent, int viewType) {
        View logView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_item, parent, false);

        return new HomeViewHolder(logView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((HomeViewHolder) holder, position);
    }

    public void bindItemView(final HomeViewHolder holder, int position) {
        final HomeItem item = items.get(position);
        // A later setItemHeight call affects only rows bound after it.
        applyItemHeight(holder.itemLayout);

        if (item.enabled) {
            holder.logo.setImageResource(item.iconRes);
        } else {
            holder.logo.setImageResource(item.disabledIconRes);
        }

        holder.title.setText(item.titleRes);
        if (!TextUtils.isEmpty(item.label)) {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(item.label);
        } else {
            holder.content.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.value)) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(item.value);
        } else {
            holder.price.setVisibility(View.GONE);
        }

        // Disabled tiles get a grey title, and their value text is replaced by a zero even though
        // a real value was set above.
        if (item.enabled) {
            holder.title.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.mid_blue_color));
        } else {
            holder.title.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.warm_grey_two_color));
            String result;
            // Stamps (4) and watch (5) items show a plain zero instead of an amount
            if ((4 == item.type) || (5 == item.type)) {
                result = "0";
            } else {
                // Other types show the same formatted zero that buildItems produces for money
                // amounts.
                result = CommonUtils.formatNumberWithPrefix("", 0, 2);
            }
            holder.price.setText(result);
        }
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    private void applyItemHeight(RelativeLayout logMealsLayout) {
        ViewGroup.LayoutParams logMealsParams = logMealsLayout.getLayoutParams();
        logMealsParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        logMealsParams.height = itemHeight;
        logMealsLayout.setLayoutParams(logMealsParams);
    }

    @Override
    public long getItemId(int position) {
        // Returns the tile's type. When the list is built with isAllowanceResponse false, each
        // type is added at most once, so the id stays stable across rebuilds.
        if (position >= 0) {
            HomeItem item = items.get(position);
            return item.type;
        } else {
            return 0L;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public HomeItem getItem(int position) {
        // Returns null for positions outside the list, including the NO_POSITION (-1) a tap can
        // report while its row is being removed.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void updateData(ChildStats childStats, boolean isAllowanceResponse) {
        // Rebuilds every tile and redraws the whole list; no finer change events are sent.
        buildItems(childStats, isAllowanceResponse);
        notifyDataSetChanged();
    }

    public void updateFromChild(Child child) {
        // Worked case: an SBCard child with a locked card and an active additional card gets
        // spending (1) enabled and savings, stamps and allowance disabled; with an unlocked card
        // all four are enabled. With any other card type only spending is enabled, and with no
        // card type all four are disabled. The goal tile is never changed here.
        if (items != null && !items.isEmpty() && child != null) {
            for (int i = 0; i < items.size(); ++i) {
                // Item types: 1 spending, 3 goals, 5 watch
                if (5 == (items.get(i).type)) {
                    if (child.hasWearable()) {
                        items.get(i).setEnabled(true);
                    } else {
                        items.get(i).setEnabled(false);
                    }
                } else if (3 != items.get(i).type) {
                    String cardType = child.getCardType();
                    if (cardType != null && !cardType.isEmpty()) {
                        if ("SBCard".equals(cardType)) {
                            // True only for the spending tile of a child with an active additional
                            // card. That tile then stays enabled even while the card is locked.
                            boolean isActivated = (
                                    (1 == (items.get(i).type)) && (child.hasActiveAdditionalCard())) ?
                                    true : false;
                            if (child.isSbCardLocked() && !isActivated) {
                                items.get(i).setEnabled(false);
                            } else {
                                items.get(i).setEnabled(true);
                            }
                        } else {
                            if (1 == (items.get(i).type)) {
                                items.get(i).setEnabled(true);
                            } else  {
                                items.get(i).setEnabled(false);
                            }
                        }
                    } else {
                        items.get(i).setEnabled(false);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * With isAllowanceResponse false, the current tiles are copied to a snapshot and the list is
     * cleared, so each rebuilt tile takes the enabled flag of the old tile of the same type. With
     * true, the list is kept and oldItem stays null, so tiles other than allowance start enabled.
     */
    private void buildItems(ChildStats childStats, boolean isAllowanceResponse) {
        ArrayList<HomeItem> oldItem = null;
        if (!isAllowanceResponse) {
            oldItem = new ArrayList<>();
            oldItem.addAll(items);
            items.clear();
        }

        if (childStats != null) {
            HomeItem homeItem;
            if (null != childStats.getTotalSpending()) {
                // Money values are in hundredths and are divided by 100 before formatting, so a
                // total of 1234 is formatted from 12.34. A zero or negative total shows the
                // formatted zero instead.
                homeItem = new HomeItem(1, R.drawable.ic_spending,
                        R.drawable.ic_spending_disable, R.string.spending,
                        context.getString(R.string.today),
                        (childStats.getTotalSpending().intValue() > 0) ?
                                CommonUtils.formatNumberWithPrefix("",
                                        (((double)childStats.getTotalSpending().intValue()) / 100),
                                        2)  :
                                CommonUtils.formatNumberWithPrefix("", 0.0,
                                        2));
                homeItem.setEnabled(isItemEnabled(oldItem, 1));
                items.add(homeItem);
            }

            if (null != childStats.getSavings()) {
                homeItem = new HomeItem(2, R.drawable.ic_saving,
                        R.drawable.ic_saving_disable, R.string.savings,
                        context.getString(R.string.this_month),
                        (childStats.getSavings().intValue() > 0) ?
                                CommonUtils.formatNumberWithPrefix("",
                                        (((double)childStats.getSavings().intValue()) / 100),
                                        2)  :
                                        CommonUtils.formatNumberWithPrefix("", 0.0,
                                                2));
                homeItem.setEnabled(isItemEnabled(oldItem, 2));
                items.add(homeItem);
            }

            if (null != childStats.getGoals()) {
                homeItem = new HomeItem(3, R.drawable.ic_goal,
                        R.drawable.ic_goal, R.string.home_item_goals, context.getString(R.string.current_goal),
                        (childStats.getGoals().getAmountTarget() > 0) ?
                                CommonUtils.formatNumberWithPrefix("",
                                        (((double)childStats.getGoals().getAmountTarget()) / 100),
                                        2)  :
                                CommonUtils.formatNumberWithPrefix("", 0.0,
                                        2));
                homeItem.setEnabled(isItemEnabled(oldItem, 3));
                items.add(homeItem);
            }

            if (null != childStats.getStamps()) {
                homeItem = new HomeItem(4, R.drawable.ic_stamp,
                        R.drawable.ic_stamp_disable, R.string.dashboard_stamps,
                        context.getString(R.string.this_month),
                        (childStats.getStamps().intValue() > 0) ?
                                CommonUtils.formatNumber(childStats.getStamps().intValue(), 0) :
                                CommonUtils.formatNumber(0.0, 0));
                homeItem.setEnabled(isItemEnabled(oldItem, 4));
                items.add(homeItem);
            }

            if (null != childStats.getWatch()) {
                // Steps are formatted as they are, without the positive-value check the other
                // tiles use.
                homeItem = new HomeItem(5, R.drawable.ic_watch,
                        R.drawable.ic_watch_disable, R.string.health,
                        context.getString(R.string.steps_today),
                        CommonUtils.formatNumber(childStats.getWatch().getSteps(), 0));
                homeItem.setEnabled(isItemEnabled(oldItem, 5));
                items.add(homeItem);
            }

            if (null != childStats.getAllowance()) {
                homeItem = new HomeItem(6, R.drawable.ic_allowance,
                        R.drawable.ic_allowance_disable, R.string.home_item_allowance,
                        context.getString(R.string.today),
                        (childStats.getAllowance().intValue() > 0) ?
                                CommonUtils.formatNumberWithPrefix("",
                                        (((double)childStats.getAllowance().intValue()) / 100),
                                        2)  :
                                        CommonUtils.formatNumberWithPrefix("", 0.0,
                                                2));
                // On an allowance response, the enabled flag is read from a copy of the current
                // list, where the first type-6 tile wins. The new tile then overwrites the last
                // element instead of being appended, so a list ending in the old allowance tile
                // has it swapped in place.
                homeItem.setEnabled(isItemEnabled(isAllowanceResponse ? new ArrayList<>(items) : oldItem, 6));
                if (isAllowanceResponse) {
                    items.set(items.size() - 1, homeItem);
                } else {
                    items.add(homeItem);
                }
            }
        }

        if (oldItem != null) {
            // Empties only the snapshot. The tiles now in items are new objects and are not
            // affected.
            oldItem.clear();
        }
    }

    /**
     * Returns the enabled flag of the first tile with the given type. It returns true when the
     * list is null or empty or has no tile of that type.
     */
    private boolean isItemEnabled(ArrayList<HomeItem> items, int itemType) {
        if (items != null && items.size() > 0) {
            for (HomeItem item : items) {
                if (itemType == item.type) {
                    return item.enabled;
                }
            }
        }

        return true;
    }

    /**
     * The fields are private but read directly by the adapter, which Java allows for an inner
     * class. enabled starts as true, and isActive exposes it outside the adapter.
     */
    public class HomeItem {
        private int type;
        private int iconRes;
        private int disabledIconRes;
        private int titleRes;
        private String label;
        private String value;
        private boolean enabled = true;

        private HomeItem(int type, int iconRes, int disabledIconRes, int titleRes, String label, String value) {
            this.type = type;
            this.iconRes = iconRes;
            this.disabledIconRes = disabledIconRes;
            this.titleRes = titleRes;
            this.label = label;
            this.value = value;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isActive() {
            return enabled;
        }
    }

    /**
     * The whole row view is the click target. The position is read at click time and can be
     * NO_POSITION, which getItem turns into null.
     */
    class HomeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView logo;
        private TextView title;
        private TextView content;
        private TextView price;
        private RelativeLayout itemLayout;

        private HomeViewHolder(View view) {
            super(view);
            logo = (ImageView) view.findViewById(R.id.logo);
            title = (TextView) view.findViewById(R.id.txt_title);
            content = (TextView) view.findViewById(R.id.txt_content);
            price = (TextView) view.findViewById(R.id.txtPrice);
            itemLayout = (RelativeLayout) view.findViewById(R.id.llItem);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
