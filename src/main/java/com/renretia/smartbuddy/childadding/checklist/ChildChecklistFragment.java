/*
 * Shows a checklist of setup steps for one child, marking each row with a tick or a cross. The
 * child id comes from the fragment arguments, and the presenter built in onCreate loads the child
 * once the view exists. showChild and bindCardDrawables then set each row's left drawable from the
 * loaded data. While shown it hides a ChildHubFragment grandparent's bottom navigation, and the
 * done button or hardware back run dismissChecklist, which broadcasts, pops the back stack and
 * restores that navigation.
 */
package com.renretia.smartbuddy.childadding.checklist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.ChildCardInfo;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;

public class ChildChecklistFragment extends BaseFragment implements View.OnClickListener, ChecklistContract.ChecklistView {
    private View rootView;

    private Integer childId;
    private ChecklistPresenter presenter;

    /**
     * childId is unboxed into putInt, so it must not be null; the key must match the one read in
     * onCreate.
     */
    public static ChildChecklistFragment newInstance(Integer childId){
        Bundle bundle = new Bundle();
        bundle.putInt("com.nets.smartbuddy.extras.EXTRA_CHILD_ID", childId);

        ChildChecklistFragment fragment = new ChildChecklistFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public ChildChecklistFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            // If arguments exist but lack the key, getInt yields 0 and that id is what gets
            // requested.
            childId = getArguments().getInt("com.nets.smartbuddy.extras.EXTRA_CHILD_ID");
        }

        // The presenter's constructor reads getContext, the hosting activity, so it must run while
        // the fragment is attached, as it is in onCreate.
        presenter = new ChecklistPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_adding_child_checklist, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a ChildHubFragment exactly two levels up has its bottom navigation hidden;
        // dismissChecklist makes it visible again.
        if (getParentFragment()!=null && getParentFragment().getParentFragment() != null && getParentFragment().getParentFragment() instanceof ChildHubFragment){
            ((ChildHubFragment)getParentFragment().getParentFragment()).setBottomNavVisible(false);
        }

        view.findViewById(R.id.btn_done).setOnClickListener(this);

        // Loading starts only after rootView is set, because showChild looks up its rows in
        // rootView.
        if (presenter != null) presenter.loadChildById(childId);

        //hardware back dismisses the checklist
        view.setFocusableInTouchMode(true);
        // The root view must be focusable and focused to receive key events; otherwise the
        // listener below never fires.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back sends both a down and an up event, so acting only on ACTION_UP dismisses
                // once per press, and returning true keeps the activity from handling back as
                // well.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                    dismissChecklist();
                    return true;
                }
                return false;
            }
        });
    }

    private void dismissChecklist(){
        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_OPEN_DIALOG_EXCLUSIVE");
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        // popBackStack is queued rather than run at once, so the parent lookup below still finds
        // this fragment's parents.
        getFragmentManager().popBackStack();

        if (getParentFragment()!=null && getParentFragment().getParentFragment() != null && getParentFragment().getParentFragment() instanceof ChildHubFragment){
            ((ChildHubFragment)getParentFragment().getParentFragment()).setBottomNavVisible(true);
        }
    }

    @Override
    public void showChild(Child child) {
        if (child != null){
            // The activation and allowance rows get a tick only when the masked PAN is non-null
            // and non-empty and the card is not locked; a present PAN on a locked card still gives
            // a cross.
            int drawableRight = R.drawable.ic_tick1;
            if (child.getMaskedPan()==null || child.getMaskedPan().isEmpty() || child.isSbCardLocked()){
                drawableRight = R.drawable.ic_delete2;
            }

            TextView textView = rootView.findViewById(R.id.txt_actived_sb);
            textView.setCompoundDrawablesWithIntrinsicBounds( drawableRight, 0, 0, 0);

            textView = rootView.findViewById(R.id.txt_set_allowance);
            textView.setCompoundDrawablesWithIntrinsicBounds( drawableRight, 0, 0, 0);

            drawableRight = (child.getMaskedPan()==null || child.getMaskedPan().isEmpty() || child.isSbCardLocked())? R.drawable.ic_delete2 : R.drawable.ic_tick1;
            TextView txtActivateSb = rootView.findViewById(R.id.txt_actived_sb);
            txtActivateSb.setCompoundDrawablesWithIntrinsicBounds(drawableRight, 0, 0, 0);


            bindCardDrawables(child);

            // Child access counts as created when the user name is non-null and non-empty.
            drawableRight = (child.getUserName()==null || child.getUserName().isEmpty())?
                    R.drawable.ic_delete2 : R.drawable.ic_tick1;

            txtActivateSb = rootView.findViewById(R.id.txt_create_child_access);
            txtActivateSb.setCompoundDrawablesWithIntrinsicBounds(drawableRight, 0, 0, 0);

            drawableRight = (child.hasWearable())? R.drawable.ic_tick1 : R.drawable.ic_delete2;
            txtActivateSb = rootView.findViewById(R.id.txt_setup_watch);
            txtActivateSb.setCompoundDrawablesWithIntrinsicBounds(drawableRight, 0, 0, 0);
        }
    }

    /**
     * For each additional card, EZLINK ticks the EZ-Link row and CONCESSION ticks the smartcard
     * row. Any other type reapplies the previous row and drawable, which for a first card is a
     * cross on the smartcard row. Rows that no card matches keep their layout drawable: for
     * example, cards [EZLINK] tick the EZ-Link row and leave the smartcard row as it was.
     */
    private void bindCardDrawables(Child child){
        int drawableId =R.drawable.ic_delete2;
        TextView textView = rootView.findViewById(R.id.txt_linked_smartcard);
        if (child.getAdditionalCards() != null && child.getAdditionalCards().size()>0) {
            for (int i = 0; i < child.getAdditionalCards().size(); i++) {
                ChildCardInfo card = child.getAdditionalCards().get(i);
                if ("EZLINK".equals(card.getCardType())){
                    textView = rootView.findViewById(R.id.txt_linked_ezlink_card);
                    drawableId = R.drawable.ic_tick1;
                } else if ("CONCESSION".equals(card.getCardType())){
                    textView = rootView.findViewById(R.id.txt_linked_smartcard);
                    drawableId = R.drawable.ic_tick1;
                }

                textView.setCompoundDrawablesWithIntrinsicBounds( drawableId, 0, 0, 0);
            }
        }else {
            TextView txtEzlinkCard = rootView.findViewById(R.id.txt_linked_smartcard);
            txtEzlinkCard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete2, 0, 0, 0);

            txtEzlinkCard = rootView.findViewById(R.id.txt_linked_ezlink_card);
            txtEzlinkCard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete2, 0, 0, 0);
        }
    }

    @Override
    public void showError(LocalizedApiError error) {
        // The error is shown under the localized error title through the base fragment's
        // showChildData.
        showChildData(getString(R.string.error), error);
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity, which is null once the fragment is detached; the presenter
        // skips loading in that case.
        return getActivity();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) presenter.onDestroy();
        // Late replies are ignored from here on, so no spinner is left behind.
        hideLoading();

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_done:
                dismissChecklist();
                break;
        }
    }
}
