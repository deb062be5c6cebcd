/*
 * Drives the home dashboard that sits inside a ChildHubFragment. It sizes the header row and a
 * grid of feature tiles once the layout has been measured, shows the selected child's avatar, name
 * and card status, and loads a per-child stats summary through the API into the adapter. The
 * selected child, the child list and the user profile are read from the parent hub and kept
 * current through local broadcasts, which are only registered between onResume and onPause. A
 * back-stack listener on the child fragment manager shows or hides the hub header as detail
 * screens are pushed into home_container and popped. Requests are held in a CompositeDisposable
 * that is cleared in onStop and disposed in onDestroy.
 */
package com.renretia.smartbuddy.home;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.HomeAdapter;
import com.renretia.smartbuddy.adapter.OnItemClickListener;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.ChildCardInfo;
import com.renretia.smartbuddy.model.child.ChildStats;
import com.renretia.smartbuddy.model.child.ChildStatsResult;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.alarm.AlarmDetailFragment;
import com.renretia.smartbuddy.allowance.AllowanceFragment;
import com.renretia.smartbuddy.goal.edit.GoalCompleteFragment;
import com.renretia.smartbuddy.goal.edit.GoalFragment;
import com.renretia.smartbuddy.health.WatchHealthFragment;
import com.renretia.smartbuddy.health.WatchSyncFragment;
import com.renretia.smartbuddy.heartrate.view.HeartRateFragment;
import com.renretia.smartbuddy.browser.SavingsFragment;
import com.renretia.smartbuddy.b.c.sedentary.SedentaryAlertFragment;
import com.renretia.smartbuddy.spending.allowance.SpendingFragment;
import com.renretia.smartbuddy.stamp.StampListFragment;
import com.renretia.smartbuddy.dialog.card.CardOptionDialog;
import com.renretia.smartbuddy.dialog.watch.WatchSetupDialog;
import com.renretia.smartbuddy.ecommerce.ActivateDialog;
import com.renretia.smartbuddy.ui.child.add.info.AddChildFragment;
import com.renretia.smartbuddy.childadding.checklist.ChildChecklistFragment;
import com.renretia.smartbuddy.b.j.feed.FeedFragment;
import com.renretia.smartbuddy.b.notification.NotificationFragment;
import com.renretia.smartbuddy.addchild.child.ChildProfileFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * Extends ChildAwareFragment, whose inherited child field holds the selected child and whose
 * onChildSelected callback is overridden below. The fragment is also the single click listener for
 * every button and panel wired in onCreateView, and onClick tells them apart by view id.
 */
public class HomeFragment extends ChildAwareFragment implements View.OnClickListener {

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * mainPanel and litePanel are kept mutually exclusive: every branch in updateProfileControls
     * and clearSelectedChild makes one VISIBLE and the other GONE.
     */
    private LinearLayout mainPanel, litePanel, homeContainer, avatarLayout;
    private RelativeLayout squirrelContainer;
    private LinearLayout viewListPanel, onboardPanel, registerPanel, visitPanel;
    private ImageView noActiveImage;

    private ImageView childImage, addButton, nextButton, prevButton;
    private RelativeLayout userInfoLayout;
    private TextView nameText, sbCardText, ccCardText, ezlinkCardText;

    private UserProfile userProfile;
    private List<Child> children;
    /**
     * Position of the inherited child within children. It is -1 when there is no child, the child
     * is not in the list, or the list is empty; findSelectedIndex recomputes it, and the next/prev
     * buttons step it.
     */
    private int selectedIndex = -1;
    private RelativeLayout homeLayout;

    private SmartBuddyApi childService;
    private HomeAdapter childAdapter;
    private CompositeDisposable disposables;

    /**
     * Formats today's date as the date parameter of the stats request, always eight digits in
     * year-month-day order. Locale.ENGLISH keeps those digits ASCII whatever the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    /**
     * Tile taps use a 1000 ms window on this timestamp, and the watch-setup dialog buttons use a
     * 200 ms window on the same one. A dialog button pressed within 200 ms of the tile tap that
     * opened the dialog is therefore ignored.
     */
    private long lastChildClickTime = 0;
    /**
     * Debounce timestamp for onClick only, kept apart from lastChildClickTime so buttons and tiles
     * do not block each other.
     */
    private long lastActionClickTime = 0;

    /**
     * Set in onStop and cleared in onCreateView and whenever a summary request terminates. While
     * it is set, timeout and IO failures of the summary request show no dialog.
     */
    private boolean stopped = false;
    /**
     * Both heights stay at zero until the first global layout of homeLayout has been measured.
     * layoutWhenReady and setupSuggestionView compare them with zero to decide whether to wait for
     * a layout pass or reuse the stored value.
     */
    private int userInfoHeight, contentHeight;

    /**
     * Handles taps on the dashboard tiles supplied by HomeAdapter. An inactive tile opens a
     * dialog, and an active tile pushes a detail screen.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Drops a tap that comes less than a second after the last accepted one. For example,
            // a second tap 400 ms later is ignored and leaves the timestamp unchanged.
            if ((SystemClock.elapsedRealtime() - lastChildClickTime) < 1000) {
                return;
            }
            lastChildClickTime = SystemClock.elapsedRealtime();

            // Every branch below works on the selected child, so nothing happens until one is set.
            if (child == null) {
                return;
            }

            // For an inactive tile the item id is read as a status type. Type 1 offers card
            // options whose apply action opens the child profile, type 5 opens the watch-setup
            // picker, and any other type shows a plain CardOptionDialog.
            if (!childAdapter.getItem(position).isActive()) {
                int childStatusType = (int) childAdapter.getItemId(position);
                switch (childStatusType) {
                    case 1:
                        CardOptionDialog dialog1 = CardOptionDialog.newInstance(1);
                        dialog1.setListener(new CardOptionDialog.CardOptionListener() {
                            @Override
                            public void onActivateClicked() {

                            }

                            @Override
                            public void onApplyClicked() {
                                showChildProfile(false);
                            }
                        });
                        dialog1.show(getFragmentManager(), CardOptionDialog.class.getCanonicalName());
                        break;
                    case 5:
                        reloadChildren(false);
                        break;
                    default:
                        new CardOptionDialog().show(getFragmentManager(), CardOptionDialog.class.getCanonicalName());
                        break;
                }
                return;
            }

            // For an active tile the item id selects the detail fragment. Each one is added on top
            // of home_container in this fragment's child manager and put on its back stack, so
            // backStackListener sees the change and adjusts the hub header.
            int itemId = (int) childAdapter.getItemId(position);
            switch (itemId) {
                case 1:
                    FragmentTransaction spendingTx = getChildFragmentManager().beginTransaction();
                    // HomeFragment.super.child reaches the inherited child field from inside the
                    // anonymous listener.
                    SpendingFragment spendingFragment = SpendingFragment.newInstance(HomeFragment.super.child);
                    spendingTx.add(R.id.home_container, spendingFragment, SpendingFragment.class.getSimpleName());
                    spendingTx.addToBackStack(SpendingFragment.class.getSimpleName());
                    spendingTx.commit();
                    break;
                case 2:
                    FragmentTransaction savingsTx = getChildFragmentManager().beginTransaction();
                    SavingsFragment savingsFragment = SavingsFragment.newInstance(HomeFragment.super.child);
                    savingsTx.add(R.id.home_container, savingsFragment, SavingsFragment.class.getSimpleName());
                    savingsTx.addToBackStack(SavingsFragment.class.getSimpleName());
                    savingsTx.commit();
                    break;
                case 3:
                    FragmentTransaction goalsTx = getChildFragmentManager().beginTransaction();
                    GoalFragment goalFragment = GoalFragment.newInstance(HomeFragment.super.child);
                    // The four animators are the enter, exit, pop-enter and pop-exit animations,
                    // in that order, so popping back plays the reverse slide.
                    goalsTx.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                    goalsTx.add(R.id.home_container, goalFragment, GoalFragment.class.getSimpleName());
                    goalsTx.addToBackStack(GoalFragment.class.getSimpleName());
                    goalsTx.commit();
                    break;
                case 4:
                    FragmentTransaction stampTx = getChildFragmentManager().beginTransaction();
                    StampListFragment stampFragment = StampListFragment.newInstance(HomeFragment.super.child);
                    stampTx.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                    stampTx.add(R.id.home_container, stampFragment, StampListFragment.class.getSimpleName());
                    stampTx.addToBackStack(StampListFragment.class.getSimpleName());
                    stampTx.commit();
                    break;
                case 5:
                    FragmentTransaction healthTx = getChildFragmentManager().beginTransaction();
                    WatchHealthFragment healthFragment = (WatchHealthFragment) WatchHealthFragment.newInstance(HomeFragment.super.child);
                    healthTx.add(R.id.home_container, healthFragment, FragmentTag.HealthFragment.getName());
                    healthTx.addToBackStack(FragmentTag.HealthFragment.getName());
                    healthTx.commit();
                    break;
                case 6:
                    FragmentTransaction allowanceTx = getChildFragmentManager().beginTransaction();
                    AllowanceFragment allowanceFragment = AllowanceFragment.newInstance(HomeFragment.super.child);
                    allowanceTx.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                    allowanceTx.add(R.id.home_container, allowanceFragment, AllowanceFragment.class.getSimpleName());
                    allowanceTx.addToBackStack(AllowanceFragment.class.getSimpleName());
                    allowanceTx.commit();
                    break;
                // Tiles 7 and 8 only show a short toast and open no screen.
                case 7:
                    Toast.makeText(getActivity(), "Locator school", Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    Toast.makeText(getActivity(), "Locator bus", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Runs on every change to this fragment's child back stack and decides whether the hub header
     * is shown. Its last line casts getParentFragment to ChildHubFragment without checking, so it
     * expects to be attached under a hub.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // When something is stacked, the top fragment in home_container decides.
                    // ChildProfileFragment, and a HeartRateFragment for a new child, hide the
                    // header; any other ChildAwareFragment shows it. The notification, alarm,
                    // sedentary, goal-complete, checklist and feed screens also hide it. Both of
                    // these paths return early.
                    if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                        if (getParentFragment() != null && getParentFragment() instanceof ChildHubFragment) {
                            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.home_container);
                            if (fragment != null && fragment instanceof ChildAwareFragment) {
                                if (fragment instanceof ChildProfileFragment) {
                                    ((ChildHubFragment)getParentFragment()).hideHeader();
                                } else if (fragment instanceof HeartRateFragment && ((HeartRateFragment)fragment).isNewChild()) {
                                    ((ChildHubFragment)getParentFragment()).hideHeader();
                                } else {
                                    ((ChildHubFragment)getParentFragment()).setHomeHeaderVisible(true);
                                }
                                return;
                            } else if ((fragment != null && fragment instanceof NotificationFragment ) ||
                                    fragment instanceof AlarmDetailFragment ||
                                    fragment instanceof SedentaryAlertFragment ||
                                    fragment instanceof GoalCompleteFragment ||
                                    fragment instanceof ChildChecklistFragment ||
                                    fragment instanceof FeedFragment) {
                                ((ChildHubFragment)getParentFragment()).hideHeader();
                                return;
                            }
                        }
                    } else {
                        // The stack is empty again, so the dashboard is back on top: a dashboard
                        // refresh is checked and the header and summary are reloaded. Then, like a
                        // stacked fragment that matched neither check, it falls through to the
                        // header-mode reset.
                        checkChildBackStack(getChildFragmentManager());
                        refreshChildHeader();
                    }
                    ((ChildHubFragment) getParentFragment()).setHeaderMode(false, true);
                }
            };

    /**
     * Receives the local broadcasts registered in onResume.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The allowance, watch-sync and goal actions are accepted but do nothing here.
            switch (intent.getAction()) {
                case "com.nets.smartbuddy.actions.ACTION_ALLOWANCE_UPDATES":
                    break;
                case "com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED":
                    break;
                case "com.nets.smartbuddy.actions.ACTION_GOAL_UPDATES":
                    break;
                case "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE":
                    // The broadcast child replaces the inherited one. The header is repainted the
                    // same way as in refreshChildHeader but without a new summary request, and
                    // then the tiles and card icons are updated.
                    child = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
                    if (child != null) {
                        if (!TextUtils.isEmpty(child.getAvatar())) {
                            Glide.with(getActivity()).load(child.getAvatar())
                                    .apply(new RequestOptions().placeholder(R.drawable.bg_default_avatar).circleCrop()).into(childImage);
                        } else {
                            Glide.with(getActivity()).load(R.drawable.ic_default_profile)
                                    .apply(new RequestOptions().placeholder(R.drawable.ic_default_profile).circleCrop()).into(childImage);
                        }
                        nameText.setText(child.getName());
                        refreshSelectedChild();
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_LIST":
                    // The whole list is replaced, so selectedIndex is recomputed against it before
                    // the panels and the next/prev selectors are redrawn.
                    children = intent.getParcelableArrayListExtra("com.nets.smartbuddy.extras.EXTRA_CHILD_LIST");
                    selectedIndex = findSelectedIndex();
                    updateProfileControls();
                    break;
                case "com.nets.smartbuddy.actions.ACTION_NAVIGATION_HR_VIEW":
                    // The new-child flag defaults to false when the extra is missing and is passed
                    // on to showHealth.
                    boolean isNewChild = intent.getBooleanExtra("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", false);
                    showHealth(isNewChild);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_USER_PROFILE_LOADED":
                    // The profile is taken from the hub. refreshDashboard(false) then prompts for
                    // watch setup and tracks the page at most once per fragment instance.
                    if (getParentFragment() != null && getParentFragment() instanceof ChildHubFragment) {
                        userProfile = ((ChildHubFragment)getParentFragment()).getUserProfile();
                    }
                    updateProfileControls();
                    refreshDashboard(false);
                    break;
            }
        }
    };

    /**
     * Looks up whatever fragment the hub hosts in child_container. Only when that fragment is a
     * HomeFragment does it ask that instance to show the update-profile prompt; otherwise nothing
     * happens.
     */
    private void refreshChildFragment(ChildHubFragment hub) {
        if (hub == null) {
            return;
        }

        if (hub.getChildFragmentManager() == null) {
            return;
        }

        Fragment fragment = hub.getChildFragmentManager().findFragmentById(R.id.child_container);
        if (fragment instanceof HomeFragment) {
            ((HomeFragment)fragment).showUpdateProfilePrompt();
        }
    }

    /**
     * When isFromBilling is true, the loading indicator is hidden and, 200 ms later, shown again
     * before the picker opens without a free-trial flag. Otherwise the picker opens at once, and
     * the flag is true only for a profile whose user type is 0.
     */
    public void reloadChildren(boolean isFromBilling) {
        if (isFromBilling) {
            hideLoading();
            // new Handler() attaches to the calling thread's looper, so the delayed picker runs on
            // the same thread that called reloadChildren.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                    showChildPicker(null);
                }
            }, 200);
        } else {
            showChildPicker(userProfile != null && userProfile.getUserType() == 0);
        }
    }

    /**
     * A null hasFreeTrial selects the newInstance overload that takes no flag.
     */
    private void showChildPicker(Boolean hasFreeTrial) {
        WatchSetupDialog dialog;
        if (hasFreeTrial != null) {
            dialog = WatchSetupDialog.newInstance(child, hasFreeTrial);
        } else {
            dialog = WatchSetupDialog.newInstance(child);
        }
        dialog.setListener(new WatchSetupDialog.WatchSetupListener() {
            @Override
            public void onCancelClicked() {

            }

            @Override
            public void onBuyWatchClicked() {
                // Uses the 200 ms window on the timestamp it shares with the tile listener.
                if ((SystemClock.elapsedRealtime() - lastChildClickTime) < 200) {
                    return;
                }
                lastChildClickTime = SystemClock.elapsedRealtime();
                new ActivateDialog().show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }

            @Override
            public void onSetupWatchClicked(Child child) {
                if ((SystemClock.elapsedRealtime() - lastChildClickTime) < 200) {
                    return;
                }
                lastChildClickTime = SystemClock.elapsedRealtime();
                // The hub is found through the activity's main_container, not through
                // getParentFragment.
                ChildHubFragment childHubFragment = null;
                if (getActivity() != null && getActivity().getFragmentManager() != null &&
                        getActivity().getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment) {
                    childHubFragment = (ChildHubFragment) getActivity().getFragmentManager()
                            .findFragmentById(R.id.main_container);
                }

                if (childHubFragment != null) {
                    // This child is the callback parameter, which shadows the inherited field. If
                    // it meets the health condition for the hub's account status, a
                    // WatchSyncFragment is pushed onto the hub's own manager. Otherwise the hub's
                    // HomeFragment is asked to prompt for a profile update.
                    if (child != null && child.matchesHealthCondition(childHubFragment.getAccountStatus())) {
                        WatchSyncFragment watchSyncFragment = WatchSyncFragment.newInstance(
                                false, child, child.getHealthProfile());
                        // With the hub as target fragment and request code 1405, the sync screen's
                        // result is routed to the hub rather than to this fragment.
                        watchSyncFragment.setTargetFragment(childHubFragment, 1405);
                        FragmentTransaction syncTx = childHubFragment.getFragmentManager().beginTransaction();
                        syncTx.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                        syncTx.add(R.id.main_container, watchSyncFragment, FragmentTag.WatchSyncFragment.getName());
                        syncTx.addToBackStack(FragmentTag.WatchSyncFragment.getName());
                        syncTx.commit();
                    } else {
                        refreshChildFragment(childHubFragment);
                    }
                }
            }
        });
        dialog.show(getFragmentManager(), WatchSetupDialog.class.getCanonicalName());
    }

    /**
     * Only the neutral action of this dialog does anything: it opens the child profile in
     * initial-edit mode and then dismisses the prompt.
     */
    public void showUpdateProfilePrompt() {
        MessageDialog dialog = MessageDialog.newInstance(null, getString(R.string.update_profile_now));
        dialog.setListener(new MessageDialog.DialogActionListener() {

            @Override
            public void onNegative(DialogFragment dialog) {

            }

            @Override
            public void onPositive(DialogFragment dialog) {

            }

            @Override
            public void onNeutral(DialogFragment dialog1) {
                showChildProfile(true);
                // dialog here is the outer MessageDialog captured by the listener; the callback's
                // own argument is named dialog1.
                dialog.dismiss();
            }
        });
        dialog.show(getFragmentManager(), MessageDialog.class.getCanonicalName());
    }

    /**
     * isInitialEdit selects the four-argument factory; otherwise the two-argument one is used. The
     * screen goes into home_container, so backStackListener hides the hub header while it is
     * shown.
     */
    public void showChildProfile(boolean isInitialEdit) {
        FragmentTransaction profileTx = getChildFragmentManager().beginTransaction();
        ChildProfileFragment profileFragment = isInitialEdit ?
                ChildProfileFragment.newInstance(false, child, true, false) :
                ChildProfileFragment.newInstance(false, child);
        profileTx.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
        profileTx.add(R.id.home_container, profileFragment, ChildProfileFragment.class.getSimpleName());
        profileTx.addToBackStack(ChildProfileFragment.class.getSimpleName());
        profileTx.commit();
    }

    /**
     * Nothing happens while the fragment is detached from an activity.
     */
    private void showHealth(boolean isNew) {
        if (getActivity() == null || getChildFragmentManager() == null) {
            return;
        }

        // If a WatchHealthFragment is already on top of home_container, it is told to open its
        // heart-rate view rather than stacking a second copy. Otherwise a new one built for
        // navigation is pushed.
        if (getChildFragmentManager().findFragmentById(R.id.home_container) instanceof WatchHealthFragment) {
            ((WatchHealthFragment)getChildFragmentManager().findFragmentById(R.id.home_container)).openHrView(true);
        } else {
            FragmentTransaction healthTx = getChildFragmentManager().beginTransaction();
            healthTx.add(R.id.home_container, WatchHealthFragment.newInstanceForNavigation(child, true, isNew),
                    FragmentTag.HealthFragment.getName());
            healthTx.addToBackStack(FragmentTag.HealthFragment.getName());
            healthTx.commit();
        }

    }

    /**
     * The API service and the disposable container are created once per fragment instance and
     * outlive any recreation of the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childService = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // A new view starts with error dialogs enabled again.
        stopped = false;
        homeLayout = rootView.findViewById(R.id.rlHome);
        mainPanel = rootView.findViewById(R.id.main_panel);
        litePanel = rootView.findViewById(R.id.lite_panel);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_item);
        childImage = (ImageView) rootView.findViewById(R.id.img_child);
        nameText = (TextView) rootView.findViewById(R.id.txt_name);
        sbCardText = (TextView) rootView.findViewById(R.id.txt_sb_card);
        addButton = (ImageView) rootView.findViewById(R.id.btn_add);
        nextButton = (ImageView) rootView.findViewById(R.id.btn_next);
        prevButton = (ImageView) rootView.findViewById(R.id.btn_prev);
        homeContainer = rootView.findViewById(R.id.llHome);
        avatarLayout = rootView.findViewById(R.id.rlAvatar);
        ccCardText = rootView.findViewById(R.id.txt_cc_card);
        ezlinkCardText = rootView.findViewById(R.id.txt_ezlink_card);
        squirrelContainer = rootView.findViewById(R.id.llSquirrel);
        viewListPanel = rootView.findViewById(R.id.ll_view_list);
        onboardPanel = rootView.findViewById(R.id.ll_onboard);
        registerPanel = rootView.findViewById(R.id.ll_register);
        visitPanel = rootView.findViewById(R.id.ll_visit);
        noActiveImage = rootView.findViewById(R.id.img_no_active);
        userInfoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_user_info);

        avatarLayout.setOnClickListener(this);

        // layoutWhenReady and setupSuggestionView each add a one-shot global layout listener on
        // homeLayout, because its height is zero until the first layout pass.
        layoutWhenReady();

        setupSuggestionView();

        // The profile, the selected child and the list are copied from the hub. Without a hub
        // these fields keep their previous values.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof ChildHubFragment) {
            ChildHubFragment childHubFragment = (ChildHubFragment) parentFragment;
            userProfile = childHubFragment.getUserProfile();
            child = childHubFragment.getSelectedChild();
            children = childHubFragment.getChildren();
            selectedIndex = findSelectedIndex();
        }
        // Panel visibility is applied at once, before any sizes are known.
        updateProfileControls();

        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_activate_sb).setOnClickListener(this);
        rootView.findViewById(R.id.rl_view_list_container).setOnClickListener(this);
        rootView.findViewById(R.id.rl_onboard_container).setOnClickListener(this);
        rootView.findViewById(R.id.rl_register_container).setOnClickListener(this);
        rootView.findViewById(R.id.rl_visit_container).setOnClickListener(this);

        return rootView;
    }

    /**
     * Loads a local HTML asset into a WebView with a transparent background. clearCache(true) also
     * drops the WebView's disk cache, so the asset is read fresh.
     */
    private void setupSuggestionView() {
        WebView suggestionView = rootView.findViewById(R.id.wv_suggestion);
        suggestionView.setBackgroundColor(Color.TRANSPARENT);
        suggestionView.clearCache(true);
        suggestionView.loadUrl("file:///android_asset/lite_panel_suggestion.html");

        // contentHeight is measured only once per instance; later view creations reuse the stored
        // value and size the panels at once.
        if (contentHeight <= 0) {
            homeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so that the sizes are applied on the first
                    // layout only. API 16 and later use removeOnGlobalLayoutListener, and older
                    // releases use the old spelling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        homeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        homeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    contentHeight = homeLayout.getHeight();
                    applyLayoutSizes();
                }
            });
        } else {
            applyLayoutSizes();
        }
    }

    private void applyLayoutSizes() {
        // The squirrel area takes a third of the content height; for example, 1800 px gives 600.
        // Every step uses integer division and truncates.
        int squirrelHeight = 3 * contentHeight / 9;
        setSquirrelSize(squirrelHeight);

        // Each of the four panels gets a third of that height after one d10 gap. For example, with
        // d10 at 30 px, (600 - 30) / 3 = 190.
        int panelSize = ((squirrelHeight - getResources().getDimensionPixelOffset(R.dimen.d10)) / 3);
        // Shrinks the size by about two percent using integer fiftieths, so 190 becomes 187. Sizes
        // below 50 are left unchanged.
        panelSize = panelSize - (panelSize / 50);
        setPanelSize(panelSize, viewListPanel);
        setPanelSize(panelSize, onboardPanel);
        setPanelSize(panelSize, registerPanel);
        setPanelSize(panelSize, visitPanel);

        setupLabels();
    }

    private void setSquirrelSize(int height) {
        ViewGroup.LayoutParams layoutParams = squirrelContainer.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        squirrelContainer.setLayoutParams(layoutParams);

        // The no-active image is a square two fifths of the squirrel height; for example, 600
        // gives 240.
        int noActiveSize = height * 2 / 5;
        layoutParams = noActiveImage.getLayoutParams();
        layoutParams.width = noActiveSize;
        layoutParams.height = noActiveSize;
        noActiveImage.setLayoutParams(layoutParams);
    }

    private void setPanelSize(int size, LinearLayout layout) {
        // Removes two d5 and two d3 offsets from the given size. For example, 187 with d5 at 15
        // and d3 at 9 gives 187 - 30 - 18 = 139, and the panel becomes a square of that side.
        int innerSize = size - 2 * getResources().getDimensionPixelOffset(R.dimen.d5) -
                2 * getResources().getDimensionPixelOffset(R.dimen.d3);

        // The cast needs the panel's parent to supply margin layout params.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        layoutParams.height = innerSize;
        layoutParams.width = innerSize;
        layout.setLayoutParams(layoutParams);
    }

    /**
     * Each label reads "primary secondary", and autoFont true highlights the primary word.
     */
    private void setupLabels() {
        TextView labelView = rootView.findViewById(R.id.txt_view_list);
        styleLabel(labelView, R.string.view_list, R.string.participating_schools, true);

        labelView = rootView.findViewById(R.id.btn_onboard);
        styleLabel(labelView, R.string.request, R.string.on_board, true);

        labelView = rootView.findViewById(R.id.txt_register);
        styleLabel(labelView, R.string.register, R.string.school_smart_card, true);

        labelView = rootView.findViewById(R.id.txt_visit);
        styleLabel(labelView, R.string.visit, R.string.sb_website, true);
    }

    /**
     * Sets the combined text and applies a coloured heavy typeface to one range of it. For "View"
     * + " " + "List", autoFont true spans 0..4, which is "View". autoFont false spans 4..9, which
     * is " List" including the space.
     */
    private void styleLabel(TextView labelView, int primaryResId, int secondaryResId, boolean autoFont) {
        String primaryText = getString(primaryResId);
        String secondaryText = getString(secondaryResId);
        labelView.setText(primaryText + " " + secondaryText);

        int firstStart, firstEnd;
        if (autoFont) {
            firstStart = 0;
            firstEnd = primaryText.length();
        } else {
            firstStart = primaryText.length();
            firstEnd = firstStart + secondaryText.length() + 1;
        }

        // The font path comes from a string resource, and the typeface is loaded from assets again
        // on every call.
        Typeface avenirHeavyTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                getActivity().getString(R.string.avenir_heavy));

        AppUtils.getInstance().applyTypefaceSpan(labelView, firstStart, firstEnd,
                ContextCompat.getColor(getActivity(), R.color.blue_color_1),
                avenirHeavyTypeface);
    }

    private void layoutWhenReady() {
        if (userInfoHeight <= 0) {
            homeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        homeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        homeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Header height is a third of homeLayout's height minus one d15, two d10 and
                    // two d5 offsets. For example, 1800 px with 45, 30 and 15 gives 600 - 45 - 60
                    // - 30 = 465.
                    userInfoHeight = homeLayout.getHeight() / 3 - getResources().getDimensionPixelOffset(R.dimen.d15) -
                            2 * getResources().getDimensionPixelOffset(R.dimen.d10) -
                            2 * getResources().getDimensionPixelOffset(R.dimen.d5);
                    applyRowSizes();
                }
            });
        } else {
            applyRowSizes();
        }
    }

    private void applyRowSizes() {
        // The avatar is a square half the header height; for example, 465 gives 232.
        int imageSize = userInfoHeight / 2;

        setUserInfoSize();

        setChildImageSize(imageSize);

        // The adapter is only created here, after measurement, so childAdapter is null until the
        // first layout pass. refreshSelectedChild checks for that.
        setupChildList();
    }

    private void setUserInfoSize() {
        ViewGroup.LayoutParams layoutParams = userInfoLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = userInfoHeight;
        userInfoLayout.setLayoutParams(layoutParams);
    }

    private void setChildImageSize(int imageSize) {
        ViewGroup.LayoutParams layoutParams = childImage.getLayoutParams();
        layoutParams.width = imageSize;
        layoutParams.height = imageSize;
        childImage.setLayoutParams(layoutParams);
    }

    private void setupChildList() {
        // Placeholder stats until the summary is loaded
        ChildStats childStats = new ChildStats(0, 0, null, 0, null, 0);
        childStats.setWatch(childStats.new ActivityStats(0, 0, 0));
        childStats.setGoals(childStats.new GoalProgress("", "", 0, 0));

        // The adapter starts from zeroed stats, and loadSummary later replaces them through
        // updateData.
        childAdapter = new HomeAdapter(getActivity(), childStats);
        childAdapter.setOnItemClickListener(itemClickListener);
        // Tiles are laid out in a three-column grid.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // The tile height passed to the adapter is the header height plus three d10 offsets; for
        // example, 465 + 90 = 555.
        int bottomContentPadding = userInfoHeight + getResources().getDimensionPixelOffset(R.dimen.d10) * 3;
        childAdapter.setItemHeight(bottomContentPadding);
        recyclerView.setAdapter(childAdapter);
    }

    /**
     * Tiles are refreshed only once the adapter exists, but the card icons are refreshed whenever
     * a child is set.
     */
    private void refreshSelectedChild() {
        if (child != null) {
            if (childAdapter != null) {
                childAdapter.updateFromChild(child);
            }
        }
        refreshCards();
    }

    private void refreshCards() {
        if (child != null) {
            updateSbCard();
            updateCardStatus();
        }
    }

    /**
     * Shows one of three icons: delete when the child has no active masked PAN, block when the
     * card is locked, and tick otherwise.
     */
    private void updateSbCard() {
        if (child != null) {
            sbCardText.setVisibility(View.VISIBLE);
            if (child.getActiveMaskedPan(getActivity()) != null) {
                if (child.isSbCardLocked()) {
                    sbCardText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_block, 0, 0, 0);
                } else {
                    sbCardText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_tick, 0, 0, 0);
                }
            } else {
                sbCardText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delete1, 0, 0, 0);
            }
        }
    }

    private void updateCardStatus() {
        if (child != null) {
            ccCardText.setVisibility(View.VISIBLE);
            ezlinkCardText.setVisibility(View.VISIBLE);

            // Both icons are reset to delete first, so a card type that is no longer listed does
            // not keep a tick from an earlier child or refresh.
            ccCardText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delete1, 0, 0, 0);
            ezlinkCardText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delete1, 0, 0, 0);

            ArrayList<ChildCardInfo> additionalCards = child.getAdditionalCards();
            if (additionalCards != null && additionalCards.size() > 0) {
                // CONCESSION and EZLINK entries set their icons, and any other type is ignored. If
                // several entries share a type, the last one decides.
                for (ChildCardInfo cardInfo : additionalCards) {
                    switch (cardInfo.getCardType()) {
                        case "CONCESSION":
                            updateCcCard(cardInfo.getDisplayNumber());
                            break;
                        case "EZLINK":
                            updateEzlinkCard(cardInfo.getDisplayNumber());
                            break;
                    }
                }
            }
        }
    }

    /**
     * Tick only for a non-null, non-empty display number; otherwise delete.
     */
    private void updateCcCard(String displayNumber) {
        if (displayNumber != null && !displayNumber.isEmpty()) {
            ccCardText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_tick, 0, 0, 0);
        } else {
            ccCardText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delete1, 0, 0, 0);
        }
    }

    private void updateEzlinkCard(String displayNumber) {
        if (displayNumber != null && !displayNumber.isEmpty()) {
            ezlinkCardText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_tick, 0, 0, 0);
        } else {
            ezlinkCardText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delete1, 0, 0, 0);
        }
    }

    private void updateProfileControls() {
        // User type 0 gets the rename icon, the add button and the child selector. Any other type,
        // or no profile yet, always shows the main panel and no selectors.
        if (userProfile != null && userProfile.getUserType() == 0) {
            // Enable profile rename
            nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_4, 0);
            // Show panels and selectors depending on the profiles
            if (children != null) {
                if (children.size() > 0) {
                    mainPanel.setVisibility(View.VISIBLE);
                    litePanel.setVisibility(View.GONE);
                } else {
                    mainPanel.setVisibility(View.GONE);
                    litePanel.setVisibility(View.VISIBLE);
                }
                // The selector arrows need at least two children and a valid index. With three
                // children, index 0 shows next only, index 2 shows prev only, index 1 shows both,
                // and -1 shows neither.
                if (children.size() > 1) {
                    if (selectedIndex >= 0 && selectedIndex < children.size()) {
                        if (selectedIndex == 0) {
                            nextButton.setVisibility(View.VISIBLE);
                            prevButton.setVisibility(View.GONE);
                        } else if (selectedIndex == children.size() - 1) {
                            nextButton.setVisibility(View.GONE);
                            prevButton.setVisibility(View.VISIBLE);
                        } else {
                            nextButton.setVisibility(View.VISIBLE);
                            prevButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        nextButton.setVisibility(View.GONE);
                        prevButton.setVisibility(View.GONE);
                    }
                } else {
                    nextButton.setVisibility(View.GONE);
                    prevButton.setVisibility(View.GONE);
                }
            } else {
                mainPanel.setVisibility(View.GONE);
                litePanel.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
            }
            // Add new child
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(this);
        } else {
            mainPanel.setVisibility(View.VISIBLE);
            litePanel.setVisibility(View.GONE);
            // Disable profile rename
            nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Hide add button and selectors
            addButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the selected entry from the hub's list, falls back to the first child or to -1 and
     * the lite panel, and tells the hub the new selection. It expects children to be non-null and,
     * while it is non-empty, selectedIndex to be a valid position, because remove(int) is called
     * with it.
     */
    public void clearSelectedChild() {
        child = null;
        Fragment parentFragment = getParentFragment();
        if (!children.isEmpty()) {
            if (parentFragment instanceof ChildHubFragment) {
                ChildHubFragment childHubFragment = (ChildHubFragment) parentFragment;
                childHubFragment.getChildren().remove(selectedIndex);
                // After the removal, children refers to the hub's own list again.
                this.children = childHubFragment.getChildren();
            }
        }
        if (!children.isEmpty()) {
            selectedIndex = 0;
        } else {
            selectedIndex = -1;
            mainPanel.setVisibility(View.GONE);
            litePanel.setVisibility(View.VISIBLE);
        }
        if (parentFragment instanceof ChildHubFragment) {
            ((ChildHubFragment)parentFragment).selectChild(selectedIndex);
        }
    }

    /**
     * Skips the dashboard refresh on the first onStart after creation. refreshDashboard(true) also
     * consumes this flag.
     */
    private boolean firstStart = true;
    @Override
    public void onStart() {
        super.onStart();
        if (firstStart) {
            firstStart = false;
        } else {
            // On a later start, the dashboard is refreshed when nothing is stacked in
            // home_container and the activity's main_container holds a hub, or when a HomeFragment
            // sits in home_container.
            if (getChildFragmentManager() != null &&
                    ((getChildFragmentManager().findFragmentById(R.id.home_container) == null &&
                            getActivity() != null && getActivity().getFragmentManager() != null &&
                            getActivity().getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment) ||
                            getChildFragmentManager().findFragmentById(R.id.home_container) instanceof HomeFragment)) {
                refreshDashboard(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With nothing stacked over the dashboard, the hub header is put back into dashboard mode.
        if (getChildFragmentManager() != null &&
                getChildFragmentManager().findFragmentById(R.id.home_container) == null) {
            ((ChildHubFragment) getParentFragment()).setHeaderMode(false, true);
        }
        // The back-stack listener is added here and removed in onPause, so it is attached only
        // while the fragment is resumed.
        afterStackReset();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_ALLOWANCE_UPDATES");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_GOAL_UPDATES");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_USER_PROFILE_LOADED");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_LIST");
        intentFilter.addAction("com.nets.smartbuddy.actions.ACTION_NAVIGATION_HR_VIEW");
        // Broadcasts sent while the fragment is paused are missed. The header and tile refresh
        // right after registration catches up on resume.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
        refreshChildHeader();
        refreshSelectedChild();
    }

    @Override
    public void onPause() {
        super.onPause();
        beforeStackReset();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onStop() {
        // clear disposes in-flight summary requests but leaves the container usable for the next
        // start.
        disposables.clear();
        stopped = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // After dispose, anything added to the container is disposed at once, so no request can
        // outlive the fragment.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Drops clicks that come less than a second after the last accepted one.
        if ((SystemClock.elapsedRealtime() - lastActionClickTime) < 1000) {
            return;
        }
        lastActionClickTime = SystemClock.elapsedRealtime();

        FragmentTransaction addTx;
        AddChildFragment addFragment;

        switch (v.getId()) {
            // Both buttons push AddChildFragment onto the parent's own manager in main_container,
            // covering the whole hub rather than home_container.
            case R.id.btn_activate_sb:
            case R.id.btn_add:
                addTx = getParentFragment().getFragmentManager().beginTransaction();
                addFragment = new AddChildFragment();
                addTx.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                addTx.add(R.id.main_container, addFragment, AddChildFragment.class.getSimpleName());
                addTx.addToBackStack(AddChildFragment.class.getSimpleName());
                addTx.commit();
                break;
            case R.id.btn_next:
                // Next acts only below the last index. The index is pre-incremented, so the hub
                // receives the new position; for example, at 1 of 3 the hub selects 2 and the next
                // arrow hides.
                if (selectedIndex < children.size() - 1) {
                    if (getParentFragment() != null && getParentFragment() instanceof ChildHubFragment) {
                        ((ChildHubFragment)getParentFragment()).selectChild(++selectedIndex);
                    }
                    if (selectedIndex == children.size() - 1) {
                        nextButton.setVisibility(View.GONE);
                    }
                    prevButton.setVisibility(View.VISIBLE);
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSwitchProfile, null, getActivity());
                }
                break;
            case R.id.btn_prev:
                // Prev mirrors next: at index 1 the hub selects 0 and the prev arrow hides.
                if (selectedIndex > 0) {
                    if (getParentFragment() != null && getParentFragment() instanceof ChildHubFragment) {
                        ((ChildHubFragment)getParentFragment()).selectChild(--selectedIndex);
                    }
                    if (selectedIndex == 0) {
                        prevButton.setVisibility(View.GONE);
                    }
                    nextButton.setVisibility(View.VISIBLE);
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSwitchProfile, null, getActivity());
                }
                break;
            case R.id.rlAvatar:
                // The avatar opens the profile only for user type 0 with a child selected, and the
                // tap is tracked first.
                if (userProfile != null && userProfile.getUserType() == 0 && child != null) {
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnProfile, null, getActivity());
                    FragmentTransaction profileTx = getChildFragmentManager().beginTransaction();
                    ChildProfileFragment profileFragment = ChildProfileFragment.newInstance(false, child);
                    profileTx.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                    profileTx.add(R.id.home_container, profileFragment, ChildProfileFragment.class.getSimpleName());
                    profileTx.addToBackStack(ChildProfileFragment.class.getSimpleName());
                    profileTx.commit();
                }
                break;
            // Both panels open the same page in a Custom Tab. An ActivityNotFoundException shows
            // an error dialog instead.
            case R.id.rl_view_list_container:
            case R.id.rl_onboard_container:
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                try {
                    CustomTabsIntent customTabsIntent = builder.build();
                    builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                    customTabsIntent.launchUrl(getActivity(),
                            Uri.parse("https://www.bank.example/app-schools"));
                } catch (ActivityNotFoundException e) {
                    MessageDialog.newInstance(R.string.error, R.string.install_proper_app)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
            case R.id.rl_register_container:
                builder = new CustomTabsIntent.Builder();
                try {
                    CustomTabsIntent customTabsIntent = builder.build();
                    builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                    customTabsIntent.launchUrl(getActivity(),
                            Uri.parse("https://www.bank.example/resources/pdf/mobileapp-guide.pdf"));
                } catch (ActivityNotFoundException e) {
                    MessageDialog.newInstance(R.string.error, R.string.install_proper_app)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
            case R.id.rl_visit_container:
                builder = new CustomTabsIntent.Builder();
                try {
                    CustomTabsIntent customTabsIntent = builder.build();
                    builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                    customTabsIntent.launchUrl(getActivity(),
                            Uri.parse("https://www.bank.example/app"));
                } catch (ActivityNotFoundException e) {
                    MessageDialog.newInstance(R.string.error, R.string.install_proper_app)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
        }
    }

    /**
     * Reads the inherited child field, not the parameter. The header, summary, index and selector
     * are updated for every user type, but the tiles and card icons are refreshed here only for
     * user types above 0.
     */
    @Override
    public void onChildSelected(Child child) {
        refreshChildHeader();
        selectedIndex = findSelectedIndex();
        updateProfileControls();
        if (userProfile != null && userProfile.getUserType() > 0) {
            refreshSelectedChild();
        }
    }

    public void afterStackReset() {
        // Must be balanced with beforeStackReset; onResume and onPause do so.
        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    public void beforeStackReset() {
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Does nothing without a child. The avatar is circle-cropped, with a default drawable when the
     * avatar string is empty.
     */
    private void refreshChildHeader() {
        if (child != null) {
            if (!TextUtils.isEmpty(child.getAvatar())) {
                Glide.with(getActivity()).load(child.getAvatar())
                        .apply(new RequestOptions().placeholder(R.drawable.bg_default_avatar).circleCrop()).into(childImage);
            } else {
                Glide.with(getActivity()).load(R.drawable.ic_default_profile)
                        .apply(new RequestOptions().placeholder(R.drawable.ic_default_profile).circleCrop()).into(childImage);
            }
            nameText.setText(child.getName());
            // The summary is requested only when a network is available. It asks for all six stat
            // groups, with fromBrowsing false.
            if (CommonUtils.isNetworkAvailable(getActivity())) {
                loadSummary(child.getId(), true, true, true, true, true, true, false);
            }
        }
    }

    public void refreshDashboard(boolean checkWatch) {
        // The checkWatch path shares firstStart with onStart: the first call only clears the flag,
        // and every later call prompts for watch setup and tracks the dashboard page.
        if (checkWatch) {
            if (firstStart) {
                firstStart = false;
            } else {
                if (getParentFragment() instanceof ChildHubFragment) {
                    ((ChildHubFragment)getParentFragment()).promptWatchSetup();
                }
                AnalyticsTracker.getInstance().trackPage(PageName.dashboard, null, getActivity());
            }
        } else {
            // Without checkWatch, the prompt and the page tracking happen at most once per
            // fragment instance.
            if (!dashboardTracked) {
                if (getParentFragment() instanceof ChildHubFragment) {
                    ((ChildHubFragment)getParentFragment()).promptWatchSetup();
                }
                dashboardTracked = true;
                AnalyticsTracker.getInstance().trackPage(PageName.dashboard, null, getActivity());
            }
        }
    }

    /**
     * Set by the first refreshDashboard(false) and never cleared afterwards.
     */
    private boolean dashboardTracked = false;

    public void checkChildBackStack(FragmentManager fm) {
        // While a ChildProfileFragment on top of home_container reports that its watch sync is
        // shown, the dashboard refresh is skipped.
        if (fm != null && fm.findFragmentById(R.id.home_container) instanceof ChildProfileFragment &&
                ((ChildProfileFragment) fm.findFragmentById(R.id.home_container)).isWatchSyncShown()) {
            return;
        }
        refreshDashboard(true);
    }

    private void loadSummary(int childId, boolean refreshSpending, boolean refreshSavings,
                             boolean refreshGoal, boolean refreshStamp,
                             boolean refreshWatch, boolean refreshAllowance, boolean fromBrowsing) {
        String token = PrefsStore.getInstance(getActivity()).getXToken();
        // Today's date, for example eight digits such as 20240131, is sent with the request.
        String date = dateFormat.format(Calendar.getInstance().getTime());
        // Comma-separated list of the stats to request
        String statsTypes = "";
        // Each enabled group adds a comma only when text is already present, so the list never
        // starts with one. Goals and watch alone give "goals,watch", and all six give
        // "spending,savings,goals,stamps,watch,allowance".
        if (refreshSpending) {
            statsTypes += TextUtils.isEmpty(statsTypes) ? "" : ",";
            statsTypes += "spending";
        }
        if (refreshSavings) {
            statsTypes += TextUtils.isEmpty(statsTypes) ? "" : ",";
            statsTypes += "savings";
        }
        if (refreshGoal) {
            statsTypes += TextUtils.isEmpty(statsTypes) ? "" : ",";
            statsTypes += "goals";
        }
        if (refreshStamp) {
            statsTypes += TextUtils.isEmpty(statsTypes) ? "" : ",";
            statsTypes += "stamps";
        }
        if (refreshWatch) {
            statsTypes += TextUtils.isEmpty(statsTypes) ? "" : ",";
            statsTypes += "watch";
        }
        if (refreshAllowance) {
            statsTypes += TextUtils.isEmpty(statsTypes) ? "" : ",";
            statsTypes += "allowance";
        }
        // The selected child's card-type labels are appended after the stat groups.
        if (child != null) {
            statsTypes += TextUtils.isEmpty(statsTypes) ? "" : ",";
            statsTypes += child.getCardTypeLabels(false);
        }

        // The request runs on the IO scheduler and delivers its result on the main thread, where
        // the adapter and dialogs can be touched.
        childService.getChildStats(token, childId, statsTypes, date)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<ChildStatsResult>>(){

                    @Override
                    public void onSubscribe(Disposable b) {
                        // Registering the subscription lets onStop cancel it through clear.
                        disposables.add(b);
                    }

                    @Override
                    public void onNext(Response<ChildStatsResult> childStatsResultResponse) {
                        // On HTTP 200 the outcome is read from an error object built from the
                        // headers. Code 0 feeds the stats to the adapter, and any other code shows
                        // its message; when fromResponse returns null, nothing happens. A non-200
                        // status shows a service-unavailable message that includes the HTTP code.
                        // No dialog is shown while the fragment is hidden.
                        if (childStatsResultResponse.code() == 200) {
                            ApiError error = ApiError.fromResponse(childStatsResultResponse.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    ChildStatsResult result = childStatsResultResponse.body();
                                    if (result != null) {
                                        childAdapter.updateData(result.getStats(), fromBrowsing);
                                    }
                                } else {
                                    if (!isHidden()) {
                                        MessageDialog.newInstance(error.getErrorCode(),
                                                getString(R.string.error),
                                                error.getErrorMessage())
                                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                    }
                                }
                            }
                        } else {
                            if (!isHidden()) {
                                MessageDialog.newInstance(getString(R.string.error),
                                        getString(R.string.service_temporarily_unavailable, childStatsResultResponse.code()))
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!isHidden()) {
                            // The timeout case is tested first because SocketTimeoutException is
                            // itself an IOException. Both network cases stay silent once the
                            // fragment has stopped, while other errors always show their message.
                            if (e instanceof SocketTimeoutException) {
                                if (!stopped) {
                                    MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available)
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            } else if (e instanceof IOException) {
                                if (!stopped) {
                                    MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            } else {
                                MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                        // A terminated request clears stopped, so failures of later requests show
                        // dialogs again.
                        if (stopped) {
                            stopped = false;
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (stopped) {
                            stopped = false;
                        }
                    }
                });
    }

    /**
     * Matches by id rather than by reference, so an updated Child with the same id is still found.
     * It needs children to be non-null whenever child is set, and returns -1 when no entry
     * matches.
     */
    private int findSelectedIndex() {
        if (child != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                if (child.getId() == children.get(i).getId()) {
                    return i;
                }
            }
        }
        return -1;
    }
}
