/*
 * Shows a list of alarms, one row each with a time, a type and days line, and an on/off switch,
 * and lets a row slide left to reveal a delete label. The adapter does not change any alarm
 * itself: switch touches, taps and the delete label are passed to the AlarmItemListener with the
 * row's position. Each holder keeps a collapsed flag, and animateSwipe moves the row's main
 * container to match it. A tap on a delete button is stored in the adapter-wide swipedPosition,
 * and notifyDataSetChanged carries it into the next bind. Edit mode swaps the switch for the
 * delete and navigation icons.
 */
package com.renretia.smartbuddy.alarm;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.customview.SwipeGestureListener;
import com.renretia.smartbuddy.model.child.alarm.AlarmInfo;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.WatchPacketFactory;

import java.util.ArrayList;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.AlarmViewHolder> {

    /**
     * Replaced in the constructor by the caller's own list, so the adapter reads and indexes the
     * list the caller holds; changes to it show only after a notify call.
     */
    private ArrayList<AlarmInfo> alarms = new ArrayList<>();
    private Context context;
    /**
     * Read only in bind, so a change made through setEditMode shows once rows are rebound.
     */
    private boolean editMode = false;
    /**
     * Shared by all holders, with -1 meaning none: the position the next bind should open, set by
     * a delete button tap and cleared once that row is bound.
     */
    private int swipedPosition = -1;
    private AlarmListFragment.AlarmItemListener listener;


    public AlarmAdapter(Context context, ArrayList<AlarmInfo> alarms) {

        this.context = context;
        this.alarms = alarms;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setListener(AlarmListFragment.AlarmItemListener listener) {
        this.listener = listener;
    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlarmViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alarm, parent, false));
    }

    @Override
    public void onBindViewHolder(AlarmViewHolder holder, int position) {
        holder.bind(alarms.get(position), position);
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    public class AlarmViewHolder extends RecyclerView.ViewHolder {

        private View mainContainer;
        private ImageView deleteButton;
        private ImageView navigationButton;
        private View messageContainer;

        private TextView timeText;
        private TextView typeText;
        private Switch enableSwitch;

        /**
         * True while the row sits in its resting place, false while it is slid left to show the
         * delete label; bind puts it back to true when the holder is reused.
         */
        private boolean collapsed = true;

        private View.OnTouchListener touchListener;
        private View deleteLabel;
        /**
         * The adapter position from the last bind, -1 before any bind; each callback checks it
         * against the current list size before indexing alarms or calling the listener.
         */
        private int position = -1;

        public AlarmViewHolder(View itemView) {
            super(itemView);

            mainContainer = itemView.findViewById(R.id.ll_main_container);
            deleteButton = itemView.findViewById(R.id.img_delete);
            navigationButton = itemView.findViewById(R.id.img_navigation);
            enableSwitch = itemView.findViewById(R.id.sw_enable);
            messageContainer = itemView.findViewById(R.id.ll_message_container);
            deleteLabel = itemView.findViewById(R.id.txt_delete_label);
            timeText = itemView.findViewById(R.id.txt_time);
            typeText = itemView.findViewById(R.id.txt_type);

            deleteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(position >= 0 && position < alarms.size() && listener != null) {
                        listener.onItemLongClick(itemView, position);
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebinding every row lets bind open this position; because bind closes an
                    // open row before it checks swipedPosition, the open comes last and sticks.
                    swipedPosition = position;
                    notifyDataSetChanged();
                }
            });

            // The switch never flips itself, since its checked state is set only from alarm.isOn()
            // in bind; touches are reported to the listener instead, which is handed the opposite
            // of the current state.
            enableSwitch.setClickable(false);

            touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(position >= 0 && position < alarms.size() && listener != null) {
                        listener.onItemToggle(itemView, position, !alarms.get(position).isOn());
                    }
                    // Returning false leaves the touch unconsumed, so it still goes on to the
                    // switch's other handling.
                    return false;
                }
            };
            enableSwitch.setOnTouchListener(touchListener);

            // Any gesture closes an open row; a tap on a closed row opens the item
            mainContainer.setOnTouchListener(new SwipeGestureListener(context) {

                @Override
                public void onDoubleTapped() {
                    if (!collapsed) {
                        toggleSwipe();
                        animateSwipe();
                    }
                }

                @Override
                public void onSwipeLeft() {
                    super.onSwipeLeft();
                    if (!collapsed) {
                        toggleSwipe();
                        animateSwipe();
                    }
                }

                @Override
                public void onSwipeRight() {
                    super.onSwipeRight();
                    if (!collapsed) {
                        toggleSwipe();
                        animateSwipe();
                    }
                }

                @Override
                public void onSingleTapped() {
                    if (!collapsed) {
                        toggleSwipe();
                        animateSwipe();
                    } else {
                        if (position >= 0 && position < alarms.size() && listener != null) {
                            listener.onItemClick(itemView, position);
                        }
                    }
                }

                @Override
                public void onSwipeDown() {
                    super.onSwipeDown();
                    if (!collapsed) {
                        toggleSwipe();
                        animateSwipe();
                    }
                }
            });
        }

        public void bind(AlarmInfo alarm, int position) {
            this.position = position;

            String daysText = WatchPacketFactory.instance.describeDays
                    (alarm.getDayOfWeeks(), context);
            String typeText = alarm.getTypeLabel(context);
            // With an empty days description the type label stands alone; otherwise the two are
            // joined, e.g. label "Wake" and days "Mon" give "Wake, Mon".
            if(daysText.isEmpty()) {
                this.typeText.setText(typeText);
            } else {
                this.typeText.setText(typeText + ", " + daysText);
            }

            // A negative hour or minute means no time is set, shown as the no_data string on both
            // sides of " : ".
            if (alarm.getHour() >= 0 && alarm.getMinute() >= 0) {
                timeText.setText(
                        AppUtils.getInstance().formatTime(alarm.getHour(), alarm.getMinute(), true));
            } else {
                timeText.setText(context.getText(R.string.no_data) + " : " +
                        context.getText(R.string.no_data));
            }

            enableSwitch.setChecked(alarm.isOn());

            // A reused holder may still be open from the row it showed before; closing it here
            // keeps a new row from appearing slid left.
            if (!collapsed) {
                collapsed = true;
                animateSwipe();
            }

            // Outside edit mode INVISIBLE, unlike GONE, keeps the navigation icon's space in the
            // layout.
            if (editMode) {
                deleteButton.setVisibility(View.VISIBLE);
                navigationButton.setVisibility(View.VISIBLE);
                enableSwitch.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.GONE);
                navigationButton.setVisibility(View.INVISIBLE);
                enableSwitch.setVisibility(View.VISIBLE);
            }

            // Carries out the request from the delete button: the row opens, and swipedPosition
            // goes back to -1 so later rebinds leave it closed.
            if(position == swipedPosition) {
                toggleSwipe();
                animateSwipe();
                swipedPosition = -1;
            }
        }

        /**
         * Only flips the flag; each caller follows with animateSwipe, which reads the flag to pick
         * the target, so the order matters.
         */
        private void toggleSwipe() {
            if (collapsed) {
                collapsed = false;
            } else {
                collapsed = true;
            }
        }

        private void animateSwipe() {
            // Sets the view's x, its absolute left position rather than an offset: 0 when
            // collapsed, otherwise the pixel offset of the negative_d100 dimension, animated over
            // 200 ms.
            int translation = collapsed ? 0 : context.getResources().getDimensionPixelOffset
                    (R.dimen.negative_d100);

            ObjectAnimator animator = ObjectAnimator.ofFloat(mainContainer, "x", translation);
            animator.setDuration(200);
            animator.start();
        }
    }
}
