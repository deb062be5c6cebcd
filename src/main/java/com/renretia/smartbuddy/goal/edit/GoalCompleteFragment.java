/*
 * Shows the details of one achieved goal: its logo and a sentence built from the target amount,
 * goal name and achievement date. The goal arrives as a Parcelable in the arguments set by
 * newInstance, is read in onCreate and rendered when the view is created. The back button pops the
 * fragment, and on view destruction the target fragment is notified through onActivityResult.
 */
package com.renretia.smartbuddy.goal.edit;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.model.child.goal.GoalsAchievedData;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.analytics.PageName;

public class GoalCompleteFragment extends BaseFragment implements View.OnClickListener {

    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------
    private View rootView;

    private GoalsAchievedData goal;

    // ---------------------------------------------------------------------------------------------
    // Life cycle
    // ---------------------------------------------------------------------------------------------
    public static GoalCompleteFragment newInstance(GoalsAchievedData data) {
        // Build through this factory so the goal sits in the arguments, which survive fragment
        // recreation; without them goal stays null and the views keep their layout defaults.
        GoalCompleteFragment fragment = new GoalCompleteFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.renretia.smartbuddy.args.ARG_GOAL_ACHIEVED", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            goal = getArguments().getParcelable("com.renretia.smartbuddy.args.ARG_GOAL_ACHIEVED");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AnalyticsTracker.getInstance().trackPage(PageName.goals_details, null, getActivity());
        rootView = inflater.inflate(R.layout.fragment_goal_complete, container, false);
        populateViews();
        return rootView;
    }

    private void populateViews() {
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(R.string.goals);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        ImageView imgLogo = (ImageView) rootView.findViewById(R.id.img_logo_goal);
        TextView txtDetail = (TextView) rootView.findViewById(R.id.txt_detail_goal);

        if (goal != null) {
            if (!TextUtils.isEmpty(goal.getGoalLogo())) {
                // Escaped slashes in the stored link are unescaped before loading, so a\/b.png
                // becomes a/b.png; a null or empty link shows the default goal icon instead.
                Glide.with(getActivity()).load(goal.getGoalLogo().replace("\\/", "/")).into(imgLogo);
            } else
                imgLogo.setImageResource(R.drawable.ic_goal);

            // The amount from formatAmountTarget(true), the goal name and the formatted achieved
            // date fill the detail_goal format string in that order.
            txtDetail.setText(getString(R.string.detail_goal, goal.formatAmountTarget(true), goal.getGoalName(), AppUtils.getInstance().formatDate(goal.getAchievedDate())));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same 1405 and RESULT_OK callback as the logo screen, so a target fragment must have been
        // set before this view is destroyed.
        getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
    }
}
