/*
 * Shows a dialog that cannot be cancelled, in one of three layouts chosen by the integer scenario
 * given to newInstance, and hides the watch buttons of the layout it inflates. onCreate reads the
 * scenario from the arguments. bindButtons sets texts and button visibility from the scenario, and
 * may hide one more button when the hub fragment's profile has cards. onClick sends the apply and
 * activate buttons to the optional CardOptionListener, to the hub fragment's refreshHomeTab, or to
 * a browser tab. Every accepted click ends by dismissing the dialog.
 */
package com.renretia.smartbuddy.dialog.card;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.dialog2.CallbackDialogFragment;
import com.renretia.smartbuddy.utils.CommonUtils;

public class CardOptionDialog extends CallbackDialogFragment implements View.OnClickListener {

    /**
     * Time of the last accepted click in elapsed-realtime milliseconds; it starts at 0, so the
     * first click passes the guard once the device has been up for more than a second.
     */
    private Long lastClickTime = 0L;
    // 1: no payment card found, 2: Smart Buddy update needed, otherwise: SB card only feature
    private int scenario = 0;
    /**
     * Optional and set through setListener; when it is null, the scenario 1 apply button falls
     * back to refreshing the hub fragment and the scenario 2 activate button only dismisses.
     */
    private CardOptionListener listener;

    public void setListener(CardOptionListener listener) {
        this.listener = listener;
    }

    public static CardOptionDialog newInstance(int scenario) {

        Bundle bundle = new Bundle();
        // onCreate reads the scenario back with this same key, so the two strings must match; a
        // missing value reads as 0, which the switch handles as the default layout.
        bundle.putInt("com.nets.smartbuddy.args.ARG_IS_SPENDING", scenario);
        CardOptionDialog fragment = new CardOptionDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the scenario keeps its initial 0 and gets the default layout.
        if (getArguments() != null)
            scenario = getArguments().getInt("com.nets.smartbuddy.args.ARG_IS_SPENDING", 0);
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

        TextView txtTitle = (TextView) root.findViewById(R.id.txt_title);
        TextView txtContent = (TextView) root.findViewById(R.id.txt_content);
        Button btnApply = (Button) root.findViewById(R.id.btn_apply_sb_card);
        btnApply.setVisibility(View.VISIBLE);
        Button btnActivate = (Button) root.findViewById(R.id.btn_active_sb_card);
        // Scenario 1 keeps only the apply button, scenario 2 replaces the title and hides the
        // content text, and every other value shows the card-only message with both buttons.
        switch (scenario) {
            case 1:
                txtContent.setText(R.string.no_payment_card_found);
                btnApply.setText(getString(R.string.no_payment_card));
                btnActivate.setVisibility(View.GONE);
                break;
            case 2:
                txtTitle.setText(getString(R.string.update_smart_buddy));
                btnApply.setText(getString(R.string.apply_sb_card));
                btnActivate.setText(getString(R.string.activate_smart_buddy_card));
                btnActivate.setVisibility(View.VISIBLE);
                txtContent.setVisibility(View.GONE);
                break;
            default:
                txtContent.setText(R.string.for_sb_card_only);
                btnApply.setText(getString(R.string.apply_sb_card));
                btnActivate.setText(getString(R.string.activate_sb_card));
                btnActivate.setVisibility(View.VISIBLE);
                break;
        }

        root.findViewById(R.id.btn_setup_watch).setVisibility(View.GONE);
        root.findViewById(R.id.btn_buy_watch).setVisibility(View.GONE);
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);
        btnApply.setOnClickListener(this);
        btnActivate.setOnClickListener(this);
        // The profile check runs only when the fragment in main_container of the activity's
        // fragment manager is a ChildHubFragment; otherwise the switch alone decides visibility.
        if(getActivity() != null && getActivity().getFragmentManager() != null
                && getActivity().getFragmentManager().findFragmentById(R.id.main_container)
                instanceof ChildHubFragment) {
            UserProfile profile = ((ChildHubFragment) getActivity().getFragmentManager().findFragmentById(R.id.main_container)).getUserProfile();
            // Example: with scenario 3 and a card count of 2, activate is hidden and apply and
            // cancel remain; with scenario 1 and a card count of 2, apply is hidden too, so only
            // cancel is left.
            if(profile != null && profile.getCardCount() > 0 ) {
                if(scenario != 1) {
                    btnActivate.setVisibility(View.GONE);
                } else {
                    btnApply.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A click within 1000 ms of the last accepted one is dropped without dismissing the
        // dialog.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.btn_apply_sb_card:
                // In scenario 1 the apply button goes to the listener when one is set, and
                // otherwise to the hub fragment's refreshHomeTab if that fragment is in
                // main_container.
                if(scenario == 1) {
                    if(listener!= null){
                        listener.onApplyClicked();
                    } else if(getActivity() != null && getActivity().getFragmentManager() != null
                            && getActivity().getFragmentManager().findFragmentById(R.id.main_container)
                            instanceof ChildHubFragment)
                        ((ChildHubFragment) getActivity().getFragmentManager().findFragmentById(R.id.main_container)).refreshHomeTab();
                } else {
                    // Other scenarios open the apply page in a Custom Tab whose toolbar uses the
                    // primary colour.
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    try {
                        builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(getActivity(), Uri.parse("https://www.bank.example/sbapp-apply"));
                    } catch (ActivityNotFoundException e) {
                        // If no app can open the link, an error message dialog is shown; this
                        // dialog is still dismissed afterwards.
                        MessageDialog.newInstance(R.string.error, R.string.install_proper_app).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }

                break;
            case R.id.btn_active_sb_card:

                // Activate reaches the listener only in scenario 2; the other scenarios refresh
                // the hub fragment's home tab instead.
                if(scenario == 2){
                    if(listener!= null){
                        listener.onActivateClicked();
                    }
                } else if(getActivity() != null && getActivity().getFragmentManager() != null
                        && getActivity().getFragmentManager().findFragmentById(R.id.main_container)
                        instanceof ChildHubFragment)
                    ((ChildHubFragment) getActivity().getFragmentManager().findFragmentById(R.id.main_container)).refreshHomeTab();

                break;
        }
        // Cancel has no case and reaches this line directly; dismissAllowingStateLoss still
        // dismisses even after the activity's state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back presses and outside touches no longer close the dialog, so the user must press one
        // of its buttons.
        setCancelable(false);
        DisplayMetrics displayMetrics = CommonUtils.getDisplayMetrics(getActivity());
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Width is the screen width minus the margin dimension, e.g. 1080 px minus 48 px gives
            // 1032 px, and the height wraps the content; this is reapplied on each resume.
            getDialog().getWindow().setLayout(displayMetrics.widthPixels - getResources().getDimensionPixelOffset(R.dimen.additional_child_dialog_margin_horizontal), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * CardUpdateDialog reuses this interface but calls only onActivateClicked.
     */
    public interface CardOptionListener {
        void onApplyClicked();
        void onActivateClicked();
    }
}
