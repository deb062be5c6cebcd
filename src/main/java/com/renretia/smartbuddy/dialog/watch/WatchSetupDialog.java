/*
 * Offers to set up or buy a watch for a child, in a dialog that cannot be cancelled. It reuses the
 * layout of the card dialog and hides that layout's apply button. newInstance stores the child
 * and, optionally, a parent-account flag. onCreate reads them back, and bindButtons shows the
 * watch buttons and hides setup for non-parent accounts. Each accepted click on buy, cancel or
 * setup goes to the optional WatchSetupListener, and then the dialog is dismissed. onResume sets
 * the window width.
 */
package com.renretia.smartbuddy.dialog.watch;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.dialog2.CallbackDialogFragment;
import com.renretia.smartbuddy.utils.CommonUtils;

public class WatchSetupDialog extends CallbackDialogFragment implements View.OnClickListener {

    private Long lastClickTime = 0L;
    private Child child;
    private WatchSetupListener listener;
    /**
     * Stays false only when the fragment has no arguments at all, because onCreate otherwise
     * overwrites it.
     */
    private boolean isParentAccount = false;

    public void setListener(WatchSetupListener listener) {
        this.listener = listener;
    }

    public static WatchSetupDialog newInstance(Child child) {

        Bundle bundle = new Bundle();
        // The flag is not stored here, so onCreate reads its default of true and the setup button
        // stays visible.
        bundle.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        WatchSetupDialog fragment = new WatchSetupDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static WatchSetupDialog newInstance(Child child, boolean isParentAccount) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        bundle.putBoolean("com.nets.smartbuddy.args.ARG_IS_PARENT_ACCOUNT", isParentAccount);
        WatchSetupDialog fragment = new WatchSetupDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
            // A missing flag reads as true, so only an explicit false from the two-argument
            // factory hides the setup button.
            isParentAccount = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_PARENT_ACCOUNT", true);
        }
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_dialog_invalid_feature, viewGroup, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindButtons(view);
    }

    private void bindButtons(View root) {

        TextView contentText = (TextView) root.findViewById(R.id.txt_content);

        contentText.setText(R.string.no_watch_found_title);

        // The layout is shared with the card dialog, so the watch buttons are made visible here
        // and the apply button is hidden below.
        root.findViewById(R.id.btn_setup_watch).setVisibility(View.VISIBLE);
        root.findViewById(R.id.btn_buy_watch).setVisibility(View.VISIBLE);

        root.findViewById(R.id.btn_setup_watch).setOnClickListener(this);
        root.findViewById(R.id.btn_buy_watch).setOnClickListener(this);
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);
        root.findViewById(R.id.btn_apply_sb_card).setVisibility(View.GONE);
        // Runs after the visibility calls above, so for a non-parent account the setup button ends
        // up hidden and only buy and cancel stay visible.
        if(!isParentAccount)
            root.findViewById(R.id.btn_setup_watch).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // A click within 1000 ms of the last accepted one is ignored without dismissing.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.btn_buy_watch:
                if(listener!= null){
                    listener.onBuyWatchClicked();
                }
                break;
            // Unlike the card dialogs, cancel is passed on to the listener before the dialog
            // closes.
            case R.id.btn_cancel:
                if(listener!= null){
                    listener.onCancelClicked();
                }
                break;
            case R.id.btn_setup_watch:
                if(listener!= null){
                    // Passes the child read from the arguments, which is null when none was
                    // stored.
                    listener.onSetupWatchClicked(child);
                }
                break;
        }
        // Every accepted click dismisses the dialog, whether or not a listener is set.
        dismissAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        setCancelable(false);
        DisplayMetrics displayMetrics = CommonUtils.getDisplayMetrics(getActivity());
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Width is the screen width minus the horizontal margin dimension, reapplied on each
            // resume; the height wraps the content.
            getDialog().getWindow().setLayout(displayMetrics.widthPixels - getResources().getDimensionPixelOffset(R.dimen.additional_child_dialog_margin_horizontal), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface WatchSetupListener {
        void onSetupWatchClicked(Child child);

        void onBuyWatchClicked();

        void onCancelClicked();
    }
}
