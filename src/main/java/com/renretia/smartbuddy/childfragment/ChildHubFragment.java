/*
 * Hosts the signed-in parent's main screen: a five-item bottom navigation bar over a four-tab
 * FragmentTabHost (Home, Feed, E-Commerce, Settings), plus a header with the selected child's
 * avatar, a child-switching popup and a notification bell. On each resume until it succeeds, it
 * fetches the user profile, children, configuration and two badge counts in one zipped request. It
 * then picks a child, loads that child's profile and four watch settings, and announces results
 * through local broadcasts. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, reloads data or pushes fragments onto the back stack of the Home or Settings tab. The
 * receiver, the tab listeners and the public getters all share the fields children, selectedChild,
 * userProfile, the badge values and the cached watch settings. Rx subscriptions are collected in
 * one CompositeDisposable, which is cleared in onStop and disposed in onDestroy.
 */
package com.renretia.smartbuddy.childfragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.v13.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.activity.MessageActivity;
import com.renretia.smartbuddy.adapter.ChildSubmenuAdapter;
import com.renretia.smartbuddy.adapter.OnItemClickListener;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.ChildrenResponse;
import com.renretia.smartbuddy.model.child.alarm.AlarmInfo;
import com.renretia.smartbuddy.model.child.sedentary.SedentaryReminder;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.child.watch.WatchSetting;
import com.renretia.smartbuddy.model.child.watch.health.AutoMeasureSettings;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.model.user.VerificationAction;
import com.renretia.smartbuddy.model.user.feed.FeedBadge;
import com.renretia.smartbuddy.model.user.notification.NotificationBadge;
import com.renretia.smartbuddy.request.UserProfileRequest;
import com.renretia.smartbuddy.request.WatchCommandRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childaccess.SettingsFragment;
import com.renretia.smartbuddy.addchild.child.ChildProfileFragment;
import com.renretia.smartbuddy.allowance.AllowanceFragment;
import com.renretia.smartbuddy.goal.edit.GoalEditFragment;
import com.renretia.smartbuddy.health.WatchHealthFragment;
import com.renretia.smartbuddy.home.HomeFragment;
import com.renretia.smartbuddy.login.AccountLinkFragment;
import com.renretia.smartbuddy.login.EmailChangeDialog;
import com.renretia.smartbuddy.login.FragmentNavigator;
import com.renretia.smartbuddy.login.UserActivationFragment;
import com.renretia.smartbuddy.childadding.checklist.ChildChecklistFragment;
import com.renretia.smartbuddy.concessioncard.otp.ChildPresenter;
import com.renretia.smartbuddy.ecommerce.CommerceFragment;
import com.renretia.smartbuddy.b.j.feed.FeedFragment;
import com.renretia.smartbuddy.firmware.ChildWatchUpdateFragment;
import com.renretia.smartbuddy.firmware.WatchSyncController;
import com.renretia.smartbuddy.b.notification.NotificationFragment;
import com.renretia.smartbuddy.profile.UserAccountFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function4;
import io.reactivex.functions.Function5;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit2.Response;

public class ChildHubFragment extends ChildHomeFragment implements View.OnClickListener {
    /**
     * Bundle keys written by the two newInstance factories and read back in onCreate; a key that a
     * factory did not write reads back as false, 0 or null.
     */
    private static final String ARG_LOGIN_TYPE = "com.nets.smartbuddy.args.ARG_LOGIN_TYPE";
    private static final String ARG_IS_TOKEN_EXTEND = "com.nets.smartbuddy.args.ARG_IS_TOKEN_EXTEND";
    private static final String ARG_SHARED_FEED_IDS = "com.nets.smartbuddy.args.ARG_SHARED_FEED_IDS";
    private static final String ARG_IS_FIREBASE = "com.nets.smartbuddy.args.ARG_IS_FIREBASE";
    private static final String ARG_NOTIFICATION_ID = "com.nets.smartbuddy.args.ARG_NOTIFICATION_ID";
    private static final String ARG_NOTIFICATION_BADGE = "com.nets.smartbuddy.args.ARG_NOTIFICATION_BADGE";
    private static final String ARG_NOTIFICATION_TITLE = "com.nets.smartbuddy.args.ARG_NOTIFICATION_TITLE";
    private static final String ARG_NOTIFICATION_URL = "com.nets.smartbuddy.args.ARG_NOTIFICATION_URL";
    private static final String ARG_USER_NOTIFICATION_ID = "com.nets.smartbuddy.args.ARG_USER_NOTIFICATION_ID";


    /**
     * Two API interfaces built in onCreate: childService serves the profile, children,
     * configuration, badge and watch-model calls, and appService serves the child-profile and
     * watch-setting calls.
     */
    private SmartBuddyApi2 childService;
    private SmartBuddyApi appService;

    private AHBottomNavigation bottomNavigation;
    private ChildPresenter childPresenter;
    private ProgressDialog progressDialog;
    private io.reactivex.disposables.CompositeDisposable disposables;

    private View rootView;
    private FragmentTabHost tabHost;
    private ImageView childAvatar;
    private RelativeLayout topBar;
    /**
     * The popup's content view is built on the first showChildMenuPopup call and reused
     * afterwards; its being non-null is the test for whether the two popups and childAdapter
     * already exist.
     */
    private View popupView;
    private PopupWindow childMenuPopup;
    private PopupWindow backgroundPopup;
    private ChildSubmenuAdapter childAdapter;

    /**
     * Full menu-popup height computed on the latest show, before the bottom bar's height is
     * subtracted. The smaller value is derived from it while the popup is shown.
     */
    private int popupHeight = 0;

    /**
     * Stays null until refreshChildList picks a child or a child is chosen from the popup. Several
     * methods call getId or getAvatar on it, so they must only run once the children have loaded.
     */
    private Child selectedChild;
    /**
     * This field is never reassigned; it is emptied and refilled in place. The same instance is
     * handed to ChildSubmenuAdapter, returned by getChildren, and cast to ArrayList for the
     * child-list broadcast.
     */
    private List<Child> children = new ArrayList<>();
    private AppConfig accountStatus;
    private UserProfile userProfile;

    /**
     * Set to true only when the zipped initial load succeeds. Until then, every onResume repeats
     * loadInitialData.
     */
    private boolean dataLoaded = false;
    private FragmentNavigator profilePresenter;

    private String loginType;
    /**
     * When true, the account-link prompt in checkProfileStatus is not offered.
     */
    private boolean tokenExtend;
    private int notificationId;
    /**
     * When true, a successful initial load opens MessageActivity once for the stored notification
     * and clears the flag. showPromptFragment and ACTION_NOTIFICATION_FIRST also clear it.
     */
    private boolean isFromFirebase;

    /**
     * Watch-setting cache filled by loadWatchSettings. The getters and setters of the object-typed
     * entries exchange Gson deep copies, so callers never hold the cached instances.
     */
    private ArrayList<AlarmInfo> alarms;
    private SedentaryReminder childSettings;
    private Boolean watchEnabled;
    private AutoMeasureSettings watchSettings;
    /**
     * notificationBadge holds the latest unseen-notification count. userNotificationId is the user
     * a pushed notification targets, compared with the stored user id before MessageActivity is
     * opened.
     */
    private int notificationBadge, userNotificationId;
    private String notificationTitle, notificationUrl;
    /**
     * When non-empty, these ids are shown in a FeedFragment on the Home tab after the initial load
     * completes, or again when ACTION_OPEN_SHARED_FEED arrives.
     */
    private String sharedFeedIds;

    /**
     * Factory for a normal launch; the notification-related arguments are left out, so onCreate
     * reads them as false, 0 or null.
     */
    public static ChildHubFragment newInstance(String loginType, boolean isTokenExtend,String sharedFeedIds) {
        ChildHubFragment fragment = new ChildHubFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_TYPE, loginType);
        args.putBoolean(ARG_IS_TOKEN_EXTEND, isTokenExtend);
        args.putString(ARG_SHARED_FEED_IDS,sharedFeedIds);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for a launch from a pushed notification. It sets the notification flag and details
     * that the initial-load completion uses to open MessageActivity, and leaves the shared feed
     * ids unset.
     */
    public static ChildHubFragment newInstance(String loginType, boolean isTokenExtend, boolean isFromFirebase, int notificationId, int userNotificationId,String notificationUrl,String notificationTitle,int notificationBadge) {
        ChildHubFragment fragment = new ChildHubFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_TYPE, loginType);
        args.putBoolean(ARG_IS_TOKEN_EXTEND, isTokenExtend);
        args.putBoolean(ARG_IS_FIREBASE, isFromFirebase);
        args.putInt(ARG_NOTIFICATION_ID,notificationId);
        args.putInt(ARG_USER_NOTIFICATION_ID, userNotificationId);
        args.putString(ARG_NOTIFICATION_URL,notificationUrl);
        args.putString(ARG_NOTIFICATION_TITLE,notificationTitle);
        args.putInt(ARG_NOTIFICATION_BADGE,notificationBadge);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        childService = ApiClientFactory.createService(SmartBuddyApi2.class);
        appService = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        if (profilePresenter == null) {
            profilePresenter = new FragmentNavigator(getActivity(), this);
        }
        if (childPresenter == null) {
            childPresenter = new ChildPresenter(getActivity(), this);
        }

        if (getArguments() != null) {
            loginType = getArguments().getString(ARG_LOGIN_TYPE);
            tokenExtend = getArguments().getBoolean(ARG_IS_TOKEN_EXTEND);
            isFromFirebase = getArguments().getBoolean(ARG_IS_FIREBASE);
            notificationId = getArguments().getInt(ARG_NOTIFICATION_ID);
            userNotificationId = getArguments().getInt(ARG_USER_NOTIFICATION_ID);
            notificationUrl = getArguments().getString(ARG_NOTIFICATION_URL);
            notificationBadge = getArguments().getInt(ARG_NOTIFICATION_BADGE);
            notificationTitle = getArguments().getString(ARG_NOTIFICATION_TITLE);
            sharedFeedIds = getArguments().getString(ARG_SHARED_FEED_IDS);

        }

        // The receiver is registered here rather than in onCreateView, so it stays registered
        // while the view is destroyed and recreated. Its cases that touch tabHost check it for
        // null because onDestroyView sets it to null.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CHILD_PROFILE_UPDATES");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_USER_PROFILE_UPDATES");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ADD_CHILD");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_USER_PROFILE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_NOTIFICATION");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_OPEN_ALLOWANCE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_OPEN_CHILD_CHECKLIST");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_OPEN_DIALOG_EXCLUSIVE");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIRST");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_UNSEEN_FEED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_ADDITIONAL_CHILD_INFO_COMPLETED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_OPEN_SHARED_FEED");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_CLOSE_SHARED_FEED");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_child_manager, container, false);
        if (childPresenter != null) {
            childPresenter.register();
        }
        bottomNavigation = (AHBottomNavigation) rootView.findViewById(R.id.bottom_navigation);
        tabHost = (FragmentTabHost) rootView.findViewById(R.id.tab_host);
        childAvatar = (ImageView) rootView.findViewById(R.id.img_child);
        topBar = (RelativeLayout) rootView.findViewById(R.id.top_bar);

        // Each navigation icon is a StateListDrawable. Home and Feed supply a highlighted drawable
        // for the selected and checked states, while the other three items reuse one drawable for
        // every state.
        StateListDrawable homeDrawable = new StateListDrawable();
        homeDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.ic_home));
        homeDrawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(R.drawable.ic_home_selected));
        homeDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.ic_home_selected));

        AHBottomNavigationItem menuHome = new AHBottomNavigationItem("", homeDrawable);
        bottomNavigation.addItem(menuHome);

        StateListDrawable feedDrawable = new StateListDrawable();
        feedDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.ic_feed));
        feedDrawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(R.drawable.ic_feed_selected));
        feedDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.ic_feed_selected));

        AHBottomNavigationItem menuFeed = new AHBottomNavigationItem("", feedDrawable);
        bottomNavigation.addItem(menuFeed);

        StateListDrawable communityDrawable = new StateListDrawable();
        communityDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.ic_tab_community));
        communityDrawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(R.drawable.ic_tab_community));
        communityDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.ic_tab_community));


        AHBottomNavigationItem menuCommunity = new AHBottomNavigationItem("", communityDrawable);
        bottomNavigation.addItem(menuCommunity);

        StateListDrawable ecommerceDrawable = new StateListDrawable();
        ecommerceDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.ic_e_commerce));
        ecommerceDrawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(R.drawable.ic_e_commerce));
        ecommerceDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.ic_e_commerce));


        AHBottomNavigationItem menuECommerce = new AHBottomNavigationItem("", ecommerceDrawable);
        bottomNavigation.addItem(menuECommerce);

        StateListDrawable menuDrawable = new StateListDrawable();
        menuDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.ic_menu));
        menuDrawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(R.drawable.ic_menu));
        menuDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.ic_menu));


        AHBottomNavigationItem menuMenu = new AHBottomNavigationItem("", menuDrawable);
        bottomNavigation.addItem(menuMenu);

        // The items are created with empty titles, so titles are hidden and the bar relies on the
        // icons and the accent tint alone.
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_HIDE);
        bottomNavigation.setAccentColor(getResources().getColor(R.color.mid_blue_color));

        bottomNavigation.setForceTint(true);
        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(android.R.color.white));



        // Tab indices are Home 0, Feed 1, E-Commerce 2 and Settings 3. The tab widget is hidden,
        // so tabs change only through navListener and the public methods. The tab tags double as
        // the fragment tags that findFragmentByTag looks up throughout this class.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.child_container);
        tabHost.addTab(tabHost.newTabSpec("Home").setIndicator(""), HomeFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Feed").setIndicator(""), FeedFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("E-Commerce").setIndicator(""), CommerceFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Settings").setIndicator(""), SettingsFragment.class, null);
        tabHost.getTabWidget().setVisibility(View.GONE);

        bottomNavigation.setOnTabSelectedListener(navListener);
        tabHost.setOnTabChangedListener(tabChangeListener);

        // The child selector (llChild) opens the child-switching popup, and the bell container
        // opens the notification list; both go through onClick and its one-second click guard.
        childAvatar.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llChild).setOnClickListener(this);
        rootView.findViewById(R.id.rl_bell_container).setOnClickListener(this);

        return rootView;
    }

    /**
     * Selects the Home item, then pushes a FeedFragment for the given ids onto the Home tab's own
     * back stack inside home_container. The push is posted 100 ms later so the Home tab fragment
     * can be looked up after the tab switch; if it is not found, nothing is pushed.
     */
    private void showSharedFeed(final String sharedIds){
        bottomNavigation.setCurrentItem(0);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getChildFragmentManager() != null && getChildFragmentManager().findFragmentByTag("Home")!=null
                        && getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager()!=null) {
                    FragmentTransaction trans= getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager().beginTransaction();
                    FeedFragment feedFragment = FeedFragment.newInstance(sharedIds);
                    trans.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                    trans.add(R.id.home_container, feedFragment, FeedFragment.class.getSimpleName());
                    trans.addToBackStack(FeedFragment.class.getSimpleName());
                    trans.commit();
                }

            }
        }, 100);
    }

    /**
     * Dispatches each local broadcast by its action string. Most data-reloading cases run only
     * when the network is available and otherwise ignore the event.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.nets.smartbuddy.actions.ACTION_CHILD_PROFILE_UPDATES":
                    // A missing child id reads as 0. The whole list is reloaded, and the selected
                    // child's profile is reloaded only when the update names that child.
                    int childId = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_CHILD_ID", 0);
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        loadChildren(null);
                        if (selectedChild != null && selectedChild.getId() == childId) {
                            loadChild(selectedChild.getId());
                        }
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_ADD_CHILD":
                    // The -1 default marks a missing id and becomes null. refreshChildList then
                    // keeps the current selection; with an id it selects that child. For example,
                    // extra 42 reaches loadChildren(42), and the refreshed list selects the child
                    // whose id is 42.
                    Integer id = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_CHILD_ID", -1);
                    id = (-1 == id) ? null : id;
                    if(CommonUtils.isNetworkAvailable(ChildHubFragment.this.getActivity())) {
                        loadChildren(id);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_USER_PROFILE_UPDATES":
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        reloadUserProfile();
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_WATCH_SYNC_COMPLETED":
                // Both events may change data shown for any child, so the list and the currently
                // selected child are reloaded without checking an id.
                case "com.nets.smartbuddy.actions.ACTION_ADDITIONAL_CHILD_INFO_COMPLETED":
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        loadChildren(null);
                        if (selectedChild != null) {
                            loadChild(selectedChild.getId());
                        }
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_OPEN_DIALOG_EXCLUSIVE":
                    if (tabHost == null) break;
                    showExclusiveDialog();
                    break;
                case "com.nets.smartbuddy.actions.ACTION_OPEN_CHILD_CHECKLIST":
                    // The child id is read before the tabHost check. If another tab is showing,
                    // the Home item is selected, and the checklist is pushed 50 ms later so it
                    // lands on the tab that is then visible.
                    final Integer childId1 = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_CHILD_ID",0);
                    if (tabHost == null) break;
                    if (tabHost.getCurrentTabTag() != null) {
                        if (!tabHost.getCurrentTabTag().equalsIgnoreCase("Home")) {
                            bottomNavigation.setCurrentItem(0);
                        }
                    }
                    Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showChecklist(childId1);
                        }
                    }, 50);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_UNSEEN_FEED":
                    // Nav position 1 is the Feed item. A count of 0 or less passes an empty
                    // string, which clears the badge; for example, 3 shows "3".
                    int feedCount = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_UNSEEN_FEED_BADGE",0);
                    if (bottomNavigation != null) {
                        bottomNavigation.setNotification(feedCount>0?String.valueOf(feedCount):"",1);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_OPEN_ALLOWANCE":
                    // A missing flag is treated as a new child. As with the checklist, Home is
                    // selected first and the allowance screen is pushed 50 ms later.
                    final boolean isNewChild = intent.getBooleanExtra("com.nets.smartbuddy.args.ARG_IS_NEW_CHILD", true);
                    if (tabHost == null) break;
                    if (tabHost.getCurrentTabTag() != null) {
                        if (!tabHost.getCurrentTabTag().equalsIgnoreCase("Home")) {
                            bottomNavigation.setCurrentItem(0);
                        }
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showAlarmFragment(isNewChild);
                        }
                    }, 50);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_UPDATE_USER_PROFILE":
                    // Patches the cached userProfile with whichever extras are present and then
                    // rebroadcasts ACTION_USER_PROFILE_LOADED so listeners reread it. userProfile
                    // must already be loaded. An empty verifying email clears the pending
                    // verification; a non-empty one replaces it with that email and the remaining
                    // time, which defaults to 0.
                    String email = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_EMAIL");
                    if (email != null) {
                        userProfile.setEmail(email);
                    }
                    String verifyingEmail = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_VERIFYING_EMAIL");
                    Long remainingTime = intent.getLongExtra("com.nets.smartbuddy.extras.EXTRA_REMAINING_TIME", 0);
                    if (verifyingEmail != null) {
                        if (verifyingEmail.equals("")) {
                            userProfile.setVerificationAction(null);
                        } else {
                            userProfile.setVerificationAction(new VerificationAction(verifyingEmail, remainingTime));
                        }
                    }
                    // A token is applied only when it is positive and a verification action
                    // exists, including one created just above from the same intent.
                    int verifyingToken = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_VERIFYING_TOKEN", 0);
                    if (verifyingToken > 0) {
                        if (userProfile.getVerificationAction() != null) {
                            userProfile.getVerificationAction().setToken(verifyingToken);
                        }
                    }
                    String userName = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_PROFILE_USER_NAME");
                    if (userName != null) {
                        userProfile.setUserName(userName);
                    }
                    Intent userProfileIntent = new Intent("com.nets.smartbuddy.actions.ACTION_USER_PROFILE_LOADED");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(userProfileIntent);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE":
                    // Refreshes only the header avatar from the broadcast child: a circle-cropped
                    // remote image with the default avatar as placeholder, or the default avatar
                    // alone when no avatar URL is set.
                    Child child = intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CHILD");
                    if (!TextUtils.isEmpty(child.getAvatar())) {
                        Glide.with(getActivity())
                                .load(child.getAvatar())
                                .apply(new RequestOptions().placeholder(R.drawable.ic_default_avatar).circleCrop())
                                .into(childAvatar);
                    } else {
                        Glide.with(getActivity())
                                .load(R.drawable.ic_default_avatar)
                                .into(childAvatar);
                    }
                    break;
                case "com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIRST":
                    // Overwrites the stored notification details with the intent's values. It
                    // clears the launch flag so the initial-load completion does not open the
                    // message again. MessageActivity opens only when the notification's user id
                    // equals the signed-in user id, and ACTION_NOTIFICATION_FIREBASE is
                    // rebroadcast with the id either way.
                    int userId = PrefsStore.getInstance(getActivity()).getUserId();
                    notificationId = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID",0);
                    notificationBadge = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE",0);
                    notificationTitle = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE");
                    notificationUrl = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL");
                    userNotificationId = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID",0);
                    isFromFirebase = false;
                    if (userId == userNotificationId) {
                        Intent intentMsg =  new Intent(getActivity(), MessageActivity.class);
                        intentMsg.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE",notificationBadge);
                        intentMsg.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID",notificationId);
                        intentMsg.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE",notificationTitle);
                        intentMsg.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL",notificationUrl);
                        intentMsg.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", userNotificationId);
                        startActivity(intentMsg);
                    }
                    Intent firebaseIntent = new Intent("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIREBASE");
                    firebaseIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID",notificationId);

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(firebaseIntent);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_NOTIFICATION":

                    // The same count drives the header bell number and the launcher-icon badge;
                    // the initial load sends this action to itself to set both.
                    notificationBadge = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", 0);
                    updateNotificationBadge(notificationBadge);
                    ShortcutBadger.applyCount(getActivity(), notificationBadge);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_OPEN_SHARED_FEED":
                    sharedFeedIds = intent.getStringExtra("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS");
                    showSharedFeed(sharedFeedIds);
                    break;
                case "com.nets.smartbuddy.actions.ACTION_CLOSE_SHARED_FEED":
                    // Returns from a shared feed: selects Home, reshows the bottom bar and
                    // switches the header to bell mode.
                    bottomNavigation.setCurrentItem(0);
                    bottomNavigation.setVisibility(View.VISIBLE);
                    setHeaderMode(true,true );

                    break;
            }
        }
    };

    /**
     * Maps the five navigation positions onto the four tabs: 0 is Home (tab 0), 1 is Feed (tab 1),
     * 2 opens the community page in a browser tab without changing tabs, 3 is E-Commerce (tab 2)
     * and 4 is Settings (tab 3). Returning true accepts every selection.
     */
    private AHBottomNavigation.OnTabSelectedListener navListener= new AHBottomNavigation.OnTabSelectedListener() {
        @Override
        public boolean onTabSelected(int position, boolean wasSelected) {
            switch (position) {
                case 0:
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnHome,null,getActivity());
                    // Reselecting the current tab pops that tab's whole child back stack, because
                    // a null name with POP_BACK_STACK_INCLUSIVE pops every entry, returning it to
                    // its root screen.
                    if (tabHost.getCurrentTab() == 0) {
                        if (getChildFragmentManager().findFragmentByTag("Home") != null) {
                            getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        }
                    } else {
                        tabHost.setCurrentTab(0);
                    }
                    break;
                case 1:
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnNewsFeed,null,getActivity());
                    // Leaving Home first empties Home's child stack, wrapped in beforeStackReset
                    // and afterStackReset on HomeFragment. Home then reopens at its root the next
                    // time it is chosen.
                    if (tabHost.getCurrentTab() == 0) {
                        if (getChildFragmentManager().findFragmentByTag("Home") != null ) {
                            ((HomeFragment) getChildFragmentManager().findFragmentByTag("Home")).beforeStackReset();
                            getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            ((HomeFragment) getChildFragmentManager().findFragmentByTag("Home")).afterStackReset();
                        }
                    }

                    if (tabHost.getCurrentTab() == 1) {
                        if (getChildFragmentManager().findFragmentByTag("Feed") != null) {
                            getChildFragmentManager().findFragmentByTag("Feed").getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        }
                    } else {
                        tabHost.setCurrentTab(1);

                    }
                    break;
                case 2:
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnFBParentsCommunity,null,getActivity());
                    // The community page needs a connection; offline, an error dialog is shown
                    // instead.
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        openCommunity("social");
                    } else
                        MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());

                    break;
                case 3:
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnEcommerce,null,getActivity());
                    if (tabHost.getCurrentTab() == 0) {
                        if (getChildFragmentManager().findFragmentByTag("Home") != null ) {
                            ((HomeFragment) getChildFragmentManager().findFragmentByTag("Home")).beforeStackReset();
                            getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            ((HomeFragment) getChildFragmentManager().findFragmentByTag("Home")).afterStackReset();
                        }
                    }

                    // When E-Commerce is already showing, its stack is popped. If the
                    // notification-launch flag is still set, the tab is set again and a bare
                    // ACTION_NOTIFICATION_FIREBASE is broadcast with no id extra; the flag itself
                    // is not cleared here.
                    if (tabHost.getCurrentTab() == 2) {
                        if (getChildFragmentManager().findFragmentByTag("E-Commerce") != null) {
                            getChildFragmentManager().findFragmentByTag("E-Commerce").getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        }if(isFromFirebase){

                            tabHost.setCurrentTab(2);

                            Intent notificationIntent = new Intent("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIREBASE");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notificationIntent);
                        }

                    } else {
                        tabHost.setCurrentTab(2);

                    }
                    break;
                case 4:
                    AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSettings,null,getActivity());
                    if (tabHost.getCurrentTab() == 0) {
                        if (getChildFragmentManager().findFragmentByTag("Home") != null ) {
                            ((HomeFragment) getChildFragmentManager().findFragmentByTag("Home")).beforeStackReset();
                            getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            ((HomeFragment) getChildFragmentManager().findFragmentByTag("Home")).afterStackReset();
                        }
                    }

                    // Same reselect or switch rule as the other tabs, for Settings at tab index 3.
                    if (tabHost.getCurrentTab() == 3) {
                        if (getChildFragmentManager().findFragmentByTag("Settings") != null) {
                            getChildFragmentManager().findFragmentByTag("Settings").getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        }
                    } else {
                        tabHost.setCurrentTab(3);

                    }
                    break;

            }
            return true;
        }
    };

    /**
     * Controls the header for the new tab. Only Settings can show it, and only when the fragment
     * in settings_container is a ChildAwareFragment; that fragment first receives selectedChild,
     * and any exception it throws is ignored. Every other case calls setHomeHeaderVisible(false).
     */
    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            if (tabId.equals("Settings")) {
                if (getChildFragmentManager().findFragmentByTag(tabId) != null) {
                    Fragment visibleFragment = getChildFragmentManager().findFragmentByTag(tabId).getChildFragmentManager().findFragmentById(R.id.settings_container);
                    if (visibleFragment != null && visibleFragment instanceof ChildAwareFragment) {
                        try {
                            ((ChildAwareFragment) visibleFragment).onChildProfileUpdated(selectedChild);
                        } catch (Exception e) {

                        }

                        setHomeHeaderVisible(true);
                    }else {
                        setHomeHeaderVisible(false);
                    }
                }
                else
                    setHomeHeaderVisible(false);

            } else
                setHomeHeaderVisible(false);
        }
    };

    /**
     * Pushes a NotificationFragment onto the Home tab's child stack, then clears the
     * notification-launch flag. With isFromSettings, the Home item is selected first. The push
     * waits 100 ms when isHideTopBar is false, otherwise 0 ms; the bell passes (true, false), so
     * the push is immediate and the tab does not change.
     */
    private void showPromptFragment(final boolean isHideTopBar, final boolean isFromSettings) {
        isFromFirebase=false;
        if (isFromSettings) {
            bottomNavigation.setCurrentItem(0);
        }
        final int delay = !isHideTopBar ? 100 : 0;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getChildFragmentManager() != null && getChildFragmentManager().findFragmentByTag("Home")!=null
                        && getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager()!=null) {
                    FragmentTransaction trans= getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager().beginTransaction();
                    NotificationFragment messageFragment = NotificationFragment.newInstance(false);
                    trans.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                    trans.add(R.id.home_container, messageFragment, NotificationFragment.class.getSimpleName());
                    trans.addToBackStack(NotificationFragment.class.getSimpleName());
                    trans.commit();
                }

            }
        }, delay);

    }

    /**
     * A count of 0 hides the bell number with INVISIBLE, so its space in the layout is kept. Any
     * other value, including a negative one, is shown as text.
     */
    private void updateNotificationBadge(int notificationBadge) {
        TextView badgeCount = (TextView) rootView.findViewById(R.id.txt_notification_number);
        if (notificationBadge == 0) {
            badgeCount.setVisibility(View.INVISIBLE);
        } else {
            badgeCount.setVisibility(View.VISIBLE);
            badgeCount.setText("" + notificationBadge);
        }
    }

    /**
     * Empties Home's child stack when Home is current, with the same before and after hooks as
     * navListener, then selects nav position 3, the E-Commerce item.
     */
    public void selectEcommerceTab() {
        if (tabHost.getCurrentTab() == 0) {
            if (getChildFragmentManager().findFragmentByTag("Home") != null ) {
                ((HomeFragment) getChildFragmentManager().findFragmentByTag("Home")).beforeStackReset();
                getChildFragmentManager().findFragmentByTag("Home").getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ((HomeFragment) getChildFragmentManager().findFragmentByTag("Home")).afterStackReset();
            }
        }
        bottomNavigation.setCurrentItem(3);
    }

    /**
     * Asks the Home dashboard to refresh only when Home is the current tab; the instanceof test is
     * also false when no Home fragment is attached.
     */
    public void refreshHomeTab() {
        if (tabHost.getCurrentTab() == 0 && getChildFragmentManager()!=null &&
                getChildFragmentManager().findFragmentByTag("Home") instanceof HomeFragment) {
            ((HomeFragment) getChildFragmentManager().findFragmentByTag("Home")).refreshDashboard(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        loadNotificationBadge();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!dataLoaded) {
            if (CommonUtils.isNetworkAvailable(getActivity())) {
                loadInitialData();
                loadWatchDevices();
            } else {
                MessageDialog dialog = MessageDialog.newInstance(R.string.error, R.string.connection_error);
                dialog.setCancelable(false);
                dialog.setListener(errorDialogListener);
                dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
        if(pendingCommit){
            showAlarmFragment(true);
            pendingCommit = false;
        }
    }

    /**
     * Shows the given code and text in a MessageDialog with an empty title.
     */
    public void showErrorDialog(int code, String errorText) {
        MessageDialog.newInstance(code, "", errorText)
                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    public int getNotificationId(){
        return notificationId;
    }

    /**
     * Shows a blocking progress dialog unless one is already visible, then attaches a callback to
     * the request. The callback dismisses the dialog and shows the result message, if any, only
     * while this fragment still has a fragment manager.
     */
    public void executeWithProgress(WatchCommandRequest request) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        request.withCallback(new ResultCallback<Object>() {
            @Override
            public void onResult(ApiResult<Object> result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (result.getMessage() != null) {
                    MessageDialog fragment = MessageDialog.newInstance(result.getCode(), "", result.getMessage());
                    if (getFragmentManager() != null) {
                        fragment.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        disposables.clear();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (childPresenter != null) {
            childPresenter.unregister();
            childPresenter = null;
        }
        super.onDestroyView();
        tabHost = null;

        if (getFragmentManager().findFragmentById(R.id.main_container) instanceof ChildHubFragment) {
            clearWatchState();
        }

    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        CommonUtils.hideKeyboard(v);
        switch (v.getId()) {
            case R.id.llChild:
                // The child menu opens only once the profile has loaded and the user type is 0.
                if(userProfile!=null) {
                    if (userProfile.getUserType() == 0) {
                        if (tabHost.getCurrentTabTag()!=null && "Home".equals(tabHost.getCurrentTabTag())) {
                            Fragment homeFragment = getChildFragmentManager().findFragmentById(R.id.child_container);
                            if (homeFragment instanceof HomeFragment && homeFragment.getChildFragmentManager()!=null){
                                Fragment goalEditFragment = homeFragment.getChildFragmentManager().findFragmentById(R.id.home_container);
                                // When a GoalEditFragment is on top of the Home tab, the popup
                                // opens 110 ms later, and break leaves the switch so the immediate
                                // call below is skipped.
                                if(goalEditFragment instanceof GoalEditFragment) {
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showChildMenuPopup(v);
                                        }
                                    }, 110);
                                    break;
                                }
                            }
                        }
                        showChildMenuPopup(v);
                    }
                }
                break;
            case R.id.rl_bell_container:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnNotifications,null,getActivity());
                showPromptFragment(true, false);
                break;
        }
    }

    /**
     * Shows a blocking progress dialog and fires five requests together, combining their responses
     * with Observable.zip into one success flag. The profile, configuration and notification-badge
     * responses must each be HTTP-successful and carry error code 0 in their headers, or the flag
     * is false. Children and feed count are optional. If any source errors, onError runs instead
     * of onNext.
     */
    private void loadInitialData() {

        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        final int userId = PrefsStore.getInstance(getActivity()).getUserId();
        AnalyticsTracker.getInstance().logEvent("" + userId);

        // The combiner runs on the io scheduler, so the fields it assigns and the broadcasts it
        // sends happen off the main thread; the result is observed on the main thread.
        Observable.zip(
                childService.getUserProfile(userId, xToken),
                childService.getChildren(xToken, userId),
                childService.getConfiguration(xToken),
                childService.getUnseenNotificationCount(xToken),
                childService.getUnseenFeedCount(xToken),
                new Function5<Response<UserProfile>, Response<ChildrenResponse>, Response<AppConfig>, Response<NotificationBadge>, Response<FeedBadge>, Boolean>(){
                    @Override
                    public Boolean apply(Response<UserProfile> profileResponse,
                                           Response<ChildrenResponse> childrenResponse,
                                           Response<AppConfig> accountResponse,
                                           Response<NotificationBadge> notificationResponse,
                                           Response<FeedBadge> feedCount)
                    {
                        // Profile, account and notification badge are mandatory.
                        ApiError apiError = ApiError.fromResponse(accountResponse.headers());
                        // A null ApiError means the error header could not be read, and that
                        // counts as failure just like a non-zero code. accountStatus is assigned
                        // only after this check passes.
                        if (!accountResponse.isSuccessful() || apiError == null || apiError.getErrorCode() != 0)
                            return false;
                        accountStatus = accountResponse.body();

                        apiError = ApiError.fromResponse(notificationResponse.headers());
                        if (!notificationResponse.isSuccessful() || apiError == null || apiError.getErrorCode() != 0)
                            return false;

                        // The badge reaches the header and launcher icon through this fragment's
                        // own receiver, by way of the ACTION_NOTIFICATION broadcast.
                        if(notificationResponse.body()!=null){
                            notificationBadge = notificationResponse.body().getBadge();
                            Intent notificationIntent = new Intent("com.nets.smartbuddy.actions.ACTION_NOTIFICATION");
                            notificationIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE",notificationBadge);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notificationIntent);
                        }

                        // Checked after the badge broadcast, so a failing profile response still
                        // updates the badge before the load is reported as failed.
                        apiError = ApiError.fromResponse(profileResponse.headers());
                        if (!profileResponse.isSuccessful() || apiError == null || apiError.getErrorCode() != 0)
                            return false;
                        userProfile = profileResponse.body();
                        if (userProfile != null) {
                            userProfile.initialize();
                        }

                        // Children is optional.
                        apiError = ApiError.fromResponse(childrenResponse.headers());
                        // The list is emptied before the optional check, so a failed or empty
                        // children response leaves no children rather than an old list.
                        children.clear();
                        if (childrenResponse.isSuccessful() && apiError != null && apiError.getErrorCode() == 0) {
                            ChildrenResponse response = childrenResponse.body();
                            if (response != null) {
                                List<Child> list = response.getChildren();
                                if (list != null && list.size() > 0)
                                    children.addAll(list);
                            }
                        }

                        // A feed body that is present updates the activity's tab state and is
                        // broadcast as ACTION_UNSEEN_FEED, which the receiver turns into the Feed
                        // item's badge.
                        if(feedCount.body()!=null){
                            int unseenFeed = feedCount.body().getBadge();
                            if((MainActivity)getActivity()!=null) {
                                ((MainActivity) getActivity()).setTabIndex(unseenFeed);
                            }
                            Intent feedIntent = new Intent("com.nets.smartbuddy.actions.ACTION_UNSEEN_FEED");
                            feedIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_UNSEEN_FEED_BADGE",unseenFeed);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(feedIntent);
                        }

                        return true;

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        .subscribe(new io.reactivex.Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                disposables.add(disposable);
            }

            @Override
            public void onNext(Boolean isSuccess) {
                // On success, dataLoaded stops further retries. refreshChildList(null) selects the
                // first child when none is selected yet, and checkProfileStatus decides whether to
                // show a profile prompt. On failure, a blocking dialog offers a way back to login.
                if (isSuccess) {
                    dataLoaded = true;
                    refreshChildList(null);
                    checkProfileStatus();
                } else {
                    MessageDialog dialog = MessageDialog.newInstance(R.string.error, R.string.failed_init_data);
                    dialog.setCancelable(false);
                    dialog.setListener(errorDialogListener);
                    dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }

            @Override
            public void onError(Throwable e) {
                // Network or parsing errors from any of the five requests end here; the dialog is
                // dismissed before the blocking error dialog appears.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                MessageDialog dialog = MessageDialog.newInstance(R.string.error, R.string.failed_init_data);
                dialog.setCancelable(false);
                dialog.setListener(errorDialogListener);
                dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }

            @Override
            public void onComplete() {
                // onComplete follows onNext whether the flag was true or false. The shared-feed
                // and notification follow-ups sit inside the progress-dialog null check, so they
                // run only if that dialog was still set at this point.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    if(! TextUtils.isEmpty(sharedFeedIds)){
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSharedFeed(sharedFeedIds);
                            }
                        }, 100);
                    }
                    if (isFromFirebase) {
                        isFromFirebase = false;
                        // Uses the same user-id match as ACTION_NOTIFICATION_FIRST; userId was
                        // captured when the load started.
                        if (userId == userNotificationId) {
                            Intent intentMsg =  new Intent(getActivity(), MessageActivity.class);
                            intentMsg.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE",notificationBadge);
                            intentMsg.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_ID",notificationId);
                            intentMsg.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_TITLE",notificationTitle);
                            intentMsg.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_URL",notificationUrl);
                            intentMsg.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_USER_ID", userNotificationId);
                            startActivity(intentMsg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches the supported watch models and stores them in the AppUtils instance only for HTTP
     * 200, header error code 0 and a non-empty list. Failures and empty lists are ignored and keep
     * any earlier options.
     */
    private void loadWatchDevices() {
        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        childService.getSupportedWatchModels(xToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<ArrayList<DeviceModelConfig>>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<ArrayList<DeviceModelConfig>> response) {
                        if (response.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null && apiError.getErrorCode() == 0) {
                                ArrayList<DeviceModelConfig> list = response.body();
                                if (list != null && list.size() > 0) {
                                    AppUtils.getInstance().setOptions(list);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Reloads only the child list. The parameter shadows the selectedChild field and is the id to
     * select after the refresh, or null to keep the current choice. An empty returned list keeps
     * the previous children, and errors are ignored.
     */
    private void loadChildren(final Integer selectedChild) {
        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        int userId = PrefsStore.getInstance(getActivity()).getUserId();

        childService.getChildren(xToken, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<ChildrenResponse>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<ChildrenResponse> response) {
                        if (response.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null && apiError.getErrorCode() == 0) {
                                ChildrenResponse res = response.body();
                                if (res != null) {
                                    List<Child> list = res.getChildren();
                                    if (list != null && list.size() > 0) {
                                        children.clear();
                                        children.addAll(list);
                                    }

                                    // Runs even when the returned list was empty. refreshChildList
                                    // then does nothing if the kept list is also empty.
                                    refreshChildList(selectedChild);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Fetches one child's full profile and replaces selectedChild with it, then loads that child's
     * watch settings. With no prior selection it only broadcasts ACTION_CHILD_CHANGE. Otherwise it
     * calls onChildSelected and broadcasts ACTION_UPDATE_CHILD_PROFILE, which this receiver uses
     * to refresh the avatar. Errors are ignored.
     */
    private void loadChild(int childId) {
        String xToken = PrefsStore.getInstance(getActivity()).getXToken();

        appService.getChildProfile(xToken, childId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<Child>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<Child> response) {
                        if (response.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null && apiError.getErrorCode() == 0) {
                                if(selectedChild == null) {

                                    selectedChild = response.body();
                                    loadWatchSettings();
                                    Intent selectedChildIntent = new Intent();
                                    selectedChildIntent.setAction("com.nets.smartbuddy.actions.ACTION_CHILD_CHANGE");
                                    selectedChildIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_CHILD",selectedChild);
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(selectedChildIntent);
                                }else {
                                    selectedChild = response.body();
                                    loadWatchSettings();
                                    onChildSelected(selectedChild);
                                    Intent childIntent = new Intent("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_PROFILE");
                                    childIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_CHILD",selectedChild);
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(childIntent);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Replaces the cached profile from the server and reruns checkProfileStatus, which
     * rebroadcasts ACTION_USER_PROFILE_LOADED and may show a profile prompt again.
     */
    private void reloadUserProfile() {
        int userId = PrefsStore.getInstance(getActivity()).getUserId();
        String xToken = PrefsStore.getInstance(getActivity()).getXToken();

        childService.getUserProfile(userId, xToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<UserProfile>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<UserProfile> response) {
                        if (response.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(response.headers());
                            if (apiError != null && apiError.getErrorCode() == 0) {
                                userProfile = response.body();
                                checkProfileStatus();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Starts with a transaction on this fragment's own manager, then switches to the visible tab
     * fragment's child manager. The checklist is added to settings_container or home_container
     * only when that tab is Settings or Home; for other tabs the transaction carries only the
     * back-stack entry. An exception from commit, such as one thrown after the state has been
     * saved, is swallowed.
     */
    private void showChecklist(Integer childId) {
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        Fragment visibleFragment;
        if (getChildFragmentManager() != null && getChildFragmentManager().findFragmentById(R.id.child_container) != null) {
            visibleFragment = getChildFragmentManager().findFragmentById(R.id.child_container);
            if (visibleFragment.getChildFragmentManager() != null) {
                trans = visibleFragment.getChildFragmentManager().beginTransaction();
            }
        } else {
            visibleFragment = null;
        }
        ChildChecklistFragment fragment = ChildChecklistFragment.newInstance(childId);
        trans.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
        if (visibleFragment != null) {
            if (visibleFragment instanceof SettingsFragment) {
                trans.add(R.id.settings_container, fragment, FragmentTag.AddingChildCheckListFragment.getName());
            } else if (visibleFragment instanceof  HomeFragment){
                trans.add(R.id.home_container, fragment, FragmentTag.AddingChildCheckListFragment.getName());
            }
        }
        trans.addToBackStack(FragmentTag.AddingChildCheckListFragment.getName());
        try {
            trans.commit();
        }catch (Exception e){

        }
    }

    /**
     * Opens the parents' community page in a Custom Tab, or shows an error dialog when no app can
     * handle it.
     */
    private void openCommunity(String type) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        try {
            CustomTabsIntent customTabsIntent = builder.build();
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            customTabsIntent.launchUrl(getActivity(), Uri.parse("https://community.example/parents"));
        } catch (ActivityNotFoundException ex) {
            MessageDialog.newInstance(R.string.error, R.string.install_proper_app)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * The first call builds the popup view, its adapter and two popups: a full-width background
     * below the header and the child list. Later calls only recompute both heights. Either way,
     * when the bottom bar is visible both popups are shortened by its height before being dropped
     * below the anchor.
     */
    private void showChildMenuPopup(View anchor) {
        if (popupView == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.popup_child_menu, null);
            RecyclerView listView = (RecyclerView) popupView.findViewById(R.id.list_sub_menu);
            int selectedID = -1;
            if (selectedChild != null)
                selectedID = selectedChild.getId();
            childAdapter = new ChildSubmenuAdapter(getActivity(), children, selectedID);
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            listView.setAdapter(childAdapter);
            childAdapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Analytics records a switch only when a different child is tapped.
                    // selectedChild must already be set, because its id is read here.
                    if(children.get(position).getId() != selectedChild.getId()) {
                        AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSwitchProfile, null, getActivity());
                    }
                    selectedChild = children.get(position);
                    childAdapter.setSelectedId(selectedChild.getId());
                    childAdapter.notifyDataSetChanged();
                    childMenuPopup.dismiss();
                    onSelectedChildChanged();
                }
            });

            childAdapter.setEditListener(childMenuListener);

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            int statusBarHeight = getStatusBarHeight();
            int topBarHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
            // Navigation-bar height is inferred as what remains of the real screen height after
            // this fragment's view and the status bar. For example, a 1920 px screen with a 1740
            // px view and a 60 px status bar gives 120 px, or 0 before the view exists.
            int navBarHeight = getView() != null ? realHeight - getView().getHeight() - statusBarHeight : 0;
            // The background covers the area between the header and the navigation bar. For
            // example, 1920 − 60 − 150 (top bar) − 120 = 1590 px.
            int bgHeight = realHeight - statusBarHeight - topBarHeight - navBarHeight;

            View bgView = inflater.inflate(R.layout.popup_background, null);
            backgroundPopup = new PopupWindow(bgView, realWidth, bgHeight);
            backgroundPopup.setAnimationStyle(R.style.PopupAnimation);

            // The menu is one header row plus one row per child, capped at the background height.
            // For example, three 140 px rows plus 150 gives 570 px, below 1590, so it stays at
            // 570.
            int menuHeight = topBarHeight + children.size() * getResources().getDimensionPixelSize(R.dimen.tabs_submenu_child_height);
            if (menuHeight > bgHeight) {
                menuHeight = bgHeight;
            }


            childMenuPopup = new PopupWindow(popupView, realWidth, menuHeight);
            childMenuPopup.setFocusable(true);
            childMenuPopup.setOutsideTouchable(true);
            // A transparent background drawable together with focusable and outside-touchable lets
            // a tap outside the popup dismiss it, and the dismiss listener then closes the
            // background as well.
            childMenuPopup.setBackgroundDrawable(new ColorDrawable(0));
            childMenuPopup.setAnimationStyle(R.style.PopupAnimation);
            // Saves the full height before the bottom-bar adjustment below, so the shortened
            // height is always derived from the full one.
            popupHeight=childMenuPopup.getHeight();

        } else {
            backgroundPopup.setHeight(computePopupHeight(true));
            childMenuPopup.setHeight(computePopupHeight(false));
            popupHeight=childMenuPopup.getHeight();
        }
        if(bottomNavigation.getVisibility()==View.VISIBLE){
            backgroundPopup.setHeight(backgroundPopup.getHeight()-bottomNavigation.getHeight());
            childMenuPopup.setHeight(popupHeight-bottomNavigation.getHeight());
        }
        backgroundPopup.showAsDropDown(anchor);
        childMenuPopup.showAsDropDown(anchor);

        // The listener is set again on each show, replacing the previous one. It closes the
        // background and adds the bottom-bar height back to both popups.
        childMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundPopup.dismiss();
                if(bottomNavigation.getVisibility()==View.VISIBLE){
                    backgroundPopup.setHeight(backgroundPopup.getHeight()+bottomNavigation.getHeight());
                    childMenuPopup.setHeight(childMenuPopup.getHeight()+bottomNavigation.getHeight());
                }
            }
        });
    }

    /**
     * Repeats the height formula from showChildMenuPopup for later shows. isBackground selects the
     * background height; otherwise it returns the per-child menu height capped at that background
     * height, using the current child count.
     */
    private int computePopupHeight(boolean isBackground) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;

        int statusBarHeight = getStatusBarHeight();
        int topBarHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        int navBarHeight = getView() != null ? realHeight - getView().getHeight() - statusBarHeight : 0;
        int bgHeight = realHeight - statusBarHeight - topBarHeight - navBarHeight;

        if (isBackground) {
            return bgHeight;
        } else {
            int menuHeight = topBarHeight + children.size() * getResources().getDimensionPixelSize(R.dimen.tabs_submenu_child_height);
            if (menuHeight > bgHeight) {
                menuHeight = bgHeight;
            }

            return menuHeight;
        }
    }

    /**
     * The popup's edit action closes the popup and pushes a ChildProfileFragment for that child
     * onto the Home or Settings tab's child stack, depending on which tab is showing. On other
     * tabs it only closes the popup.
     */
    private ChildSubmenuAdapter.ChildEditListener childMenuListener = new ChildSubmenuAdapter.ChildEditListener() {
        @Override
        public void onEdit(View v, Child details) {
            childMenuPopup.dismiss();

            if (tabHost.getCurrentTabTag() != null) {
                String selectedTab = tabHost.getCurrentTabTag();
                Fragment visibleFragment;
                FragmentTransaction trans;
                ChildProfileFragment fragment;
                switch (selectedTab) {
                    case "Home":
                        visibleFragment = getChildFragmentManager().findFragmentByTag(selectedTab);
                        trans = visibleFragment.getChildFragmentManager().beginTransaction();

                        fragment = ChildProfileFragment.newInstance(false, details);
                        trans.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                        trans.add(R.id.home_container, fragment, ChildProfileFragment.class.getSimpleName());
                        trans.addToBackStack(ChildProfileFragment.class.getSimpleName());
                        trans.commit();
                        break;
                    case "Settings":
                        visibleFragment = getChildFragmentManager().findFragmentByTag(selectedTab);
                        trans = visibleFragment.getChildFragmentManager().beginTransaction();

                        fragment = ChildProfileFragment.newInstance(false, details);
                        trans.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                        trans.add(R.id.settings_container, fragment, ChildProfileFragment.class.getSimpleName());
                        trans.addToBackStack(ChildProfileFragment.class.getSimpleName());
                        trans.commit();
                        break;
                }

            }
        }
    };

    /**
     * Publishes the new selectedChild through ACTION_CHILD_CHANGE, shows its avatar, then, when
     * online, reloads its full profile through loadChild. selectedChild must be non-null, because
     * getAvatar is read before the later null check.
     */
    private void onSelectedChildChanged() {
        Intent childIntent = new Intent();
        childIntent.setAction("com.nets.smartbuddy.actions.ACTION_CHILD_CHANGE");
        childIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_CHILD", selectedChild);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(childIntent);
        if (!TextUtils.isEmpty(selectedChild.getAvatar())) {
            Glide.with(getActivity())
                    .load(selectedChild.getAvatar())
                    .apply(new RequestOptions().placeholder(R.drawable.ic_default_avatar).circleCrop())
                    .into(childAvatar);
        } else {
            Glide.with(getActivity())
                    .load(R.drawable.ic_default_avatar)
                    .into(childAvatar);
        }
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            if(selectedChild != null)
                loadChild(selectedChild.getId());
        }
    }

    /**
     * Shared by the blocking load-failure dialogs. Only the neutral action does something: it
     * records a profile-load error, opens the login screen and finishes the current activity.
     */
    private MessageDialog.DialogActionListener errorDialogListener = new MessageDialog.DialogActionListener() {
        @Override
        public void onPositive(DialogFragment dailog) {

        }

        @Override
        public void onNegative(DialogFragment dailog) {

        }

        @Override
        public void onNeutral(DialogFragment dialog) {
            logProfileError();
            startActivity(new Intent(getActivity(), LogInActivity.class));
            getActivity().finish();
        }
    };

    /**
     * Returns the top of the window's visible frame, which is the space taken by the status bar
     * above the content; it is 0 when the window draws behind the status bar.
     */
    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * Time of the last accepted header click, on the elapsedRealtime clock, used by onClick's
     * one-second guard.
     */
    private long lastClickTime = 0;

    /**
     * Pops one entry from the current tab's child back stack; when that stack is empty, the
     * activity finishes. The current tab's fragment must be attached, since its manager is read
     * without a null check.
     */
    public void handleBack() {
        String selectedTab = tabHost.getCurrentTabTag();
        if (getChildFragmentManager().findFragmentByTag(selectedTab).getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().findFragmentByTag(selectedTab).getChildFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }
    /**
     * Shows or removes the bottom bar. The popup height code reads its visibility to decide
     * whether to subtract its height.
     */
    public void setBottomNavVisible(boolean isVisible){
        if(isVisible){
            bottomNavigation.setVisibility(View.VISIBLE);
        }else{
            bottomNavigation.setVisibility(View.GONE);

        }

    }

    /**
     * Shows the child selector and hides the bell in every case. The top bar is visible only when
     * isVisible is true and the loaded profile has user type 0; otherwise it is hidden.
     */
    public void setHomeHeaderVisible(boolean isVisible) {
        rootView.findViewById(R.id.llChild).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.rl_bell_container).setVisibility(View.GONE);
        if (userProfile != null && userProfile.getUserType() == 0) {
            if (isVisible) {
                topBar.setVisibility(View.VISIBLE);
            } else {
                topBar.setVisibility(View.GONE);
            }
        } else
            topBar.setVisibility(View.GONE);
    }

    /**
     * In bell mode (isBell true), the top bar shows the bell instead of the child selector and
     * isReset is ignored. Otherwise it behaves like setHomeHeaderVisible, with isReset deciding
     * the top bar for user type 0.
     */
    public void setHeaderMode(boolean isReset,boolean isBell)
    {
        if(!isBell){
            rootView.findViewById(R.id.llChild).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rl_bell_container).setVisibility(View.GONE);

            if(userProfile != null && userProfile.getUserType()==0)
            {
                if(isReset)
                    topBar.setVisibility(View.VISIBLE);
                else
                    topBar.setVisibility(View.GONE);
            }else
                topBar.setVisibility(View.GONE);

        }else
        {
            rootView.findViewById(R.id.rl_bell_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llChild).setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideHeader() {
        topBar.setVisibility(View.GONE);
        rootView.findViewById(R.id.llChild).setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_bell_container).setVisibility(View.GONE);
    }

    /**
     * Returns the live list itself, so callers see later in-place refreshes and any change they
     * make affects this fragment.
     */
    public List<Child> getChildren() {
        return children;
    }

    public Child getSelectedChild() {
        return selectedChild;
    }

    /**
     * An index of -1 clears the selection without any broadcast. Any other value indexes children
     * directly, so it must be in range; the popup's highlight is updated if the popup has been
     * built, and the change is then published.
     */
    public void selectChild(int idx) {
        if (idx == -1) {
            selectedChild = null;
        } else {
            selectedChild = children.get(idx);
            if (childMenuPopup != null) {
                childAdapter.setSelectedId(selectedChild.getId());
                childAdapter.notifyDataSetChanged();
            }

            onSelectedChildChanged();
        }
    }

    public AppConfig getAccountStatus() {
        return accountStatus;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * Updates the countdown of a pending verification in the cached profile, if there is one.
     */
    public void setRemainingTime(Long remainingTime) {
        if (userProfile != null) {
            if (userProfile.getVerificationAction() != null) {
                userProfile.getVerificationAction().setRemainingTime(remainingTime);
            }
        }
    }

    /**
     * Does nothing, not even the list broadcast, when there are no children. With no current
     * selection, it picks the first child. With a selection and a requested id, it searches from
     * the end and switches to the matching child, keeping the current one if none matches. For
     * example, ids [5, 8, 12] with child 5 selected and id 12 requested switch to 12.
     */
    private void refreshChildList(final Integer selectedChild) {
        if (children != null && children.size() > 0) {
            if (this.selectedChild == null) {
                this.selectedChild = children.get(0);
                onSelectedChildChanged();
            } else {
                if(selectedChild != null){
                    for(int i = children.size() - 1; i >= 0; i--){
                        if(selectedChild == children.get(i).getId()){
                            this.selectedChild = children.get(i);
                            onSelectedChildChanged();
                            break;
                        }
                    }
                }
            }
            // If the popup exists, it is re-highlighted and resized to the new child count with
            // the same capped formula, so it fits the refreshed list the next time it opens.
            if (childMenuPopup != null) {
                childAdapter.setSelectedId(this.selectedChild.getId());
                childAdapter.notifyDataSetChanged();

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                display.getRealMetrics(realDisplayMetrics);

                int realHeight = realDisplayMetrics.heightPixels;

                int statusBarHeight = getStatusBarHeight();
                int availablePopupHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height) + children.size() * getResources().getDimensionPixelSize(R.dimen.tabs_submenu_child_height);
                int topBarHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
                int navBarHeight = getView() != null ? realHeight - getView().getHeight() - statusBarHeight : 0;
                int bgHeight = realHeight - statusBarHeight - topBarHeight - navBarHeight;

                if (availablePopupHeight > bgHeight) {
                    availablePopupHeight = bgHeight;
                }

                childMenuPopup.setHeight(availablePopupHeight);

            }


            // Every non-empty refresh broadcasts the full list; the cast holds because the field
            // is always the ArrayList created at declaration.
            Intent childIntent = new Intent("com.nets.smartbuddy.actions.ACTION_UPDATE_CHILD_LIST");
            childIntent.putParcelableArrayListExtra("com.nets.smartbuddy.extras.EXTRA_CHILD_LIST", (ArrayList<Child>)children);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(childIntent);
        }

    }


    /**
     * Delegates to FragmentNavigator with the activity's password-expired state. It returns false
     * without checking when the host is not a MainActivity.
     */
    private boolean shouldShowPrompt(UserProfile profile) {
        if (profilePresenter != null && getActivity() instanceof MainActivity) {
            boolean isExpired = ((MainActivity) getActivity()).isPasswordExpired();
            return profilePresenter.navigateToProfile(isExpired, profile);
        }
        return false;
    }

    /**
     * Announces that the profile has loaded, then takes the first matching branch. A user type
     * above 0 loads that profile's child. For user type 0 it stops if a profile prompt was shown;
     * otherwise, with no linked account, it shows a pending verification screen, then an email
     * request, then the account-link offer.
     */
    private void checkProfileStatus() {
        Intent userProfileIntent = new Intent("com.nets.smartbuddy.actions.ACTION_USER_PROFILE_LOADED");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(userProfileIntent);

        boolean isNavigatedToProfile = shouldShowPrompt(userProfile);
        if (userProfile.getUserType() > 0) {
            loadChild(userProfile.getChildId());
        } else {
            if (isNavigatedToProfile) return;
            if (userProfile.getLinkedAccount() == null) {
                if (userProfile.getVerificationAction() != null) {
                    // The verification screen opens only while time remains. For example, a
                    // duration of 300 with 120 elapsed passes 180 as the remaining time; once
                    // elapsed reaches the duration, nothing is shown.
                    long elapsed = userProfile.getVerificationAction().getElapsedTime();
                    if (elapsed >= userProfile.getVerificationAction().getDuration()) return;
                    Long remainingTime = userProfile.getVerificationAction().getDuration() - elapsed;
                    Fragment fragment;
                    // The activation screen receives 301 when the profile has no email yet and 302
                    // when it has one.
                    if (TextUtils.isEmpty(userProfile.getEmail())) {
                        fragment = UserActivationFragment.newInstance(301,
                                null, userProfile.getVerificationAction().getEmail(), null, remainingTime);
                    } else {
                        fragment = UserActivationFragment.newInstance(302,
                                null, userProfile.getVerificationAction().getEmail(), null, remainingTime);
                    }
                    // Result code 1405 is the one onActivityResult checks to reload the visible
                    // screen after activation.
                    fragment.setTargetFragment(this, 1405);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                    transaction.add(R.id.main_container, fragment, UserActivationFragment.class.getSimpleName());
                    transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                    transaction.commit();
                } else if (TextUtils.isEmpty(userProfile.getEmail())) {
                    EmailChangeDialog.newInstance(101)
                            .show(getFragmentManager(), EmailChangeDialog.class.getSimpleName());
                } else if (userProfile.getAccountType() == 1 && !tokenExtend) {
                    // Offers the account-link screen; its positive button opens it.
                    MessageDialog linkDialog = MessageDialog.newInstance(R.string.link_update_account, R.string.label_btn_migrate);
                    linkDialog.setButtonLabels(getString(R.string.not_now), getString(R.string.link_now));
                    linkDialog.setListener(new MessageDialog.DialogActionListener() {
                        @Override
                        public void onPositive(DialogFragment dailog) {
                            AccountLinkFragment accountLinkFragment;
                            // The account-link screen is opened with 1 or 2 for the two social
                            // login types, or with its default constructor for any other login
                            // type.
                            if (loginType.equals("fb")) {
                                accountLinkFragment = AccountLinkFragment.newInstance(1);
                            } else if (loginType.equals("google")) {
                                accountLinkFragment = AccountLinkFragment.newInstance(2);
                            } else {
                                accountLinkFragment = new AccountLinkFragment();
                            }

                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                            transaction.add(R.id.main_container, accountLinkFragment, AccountLinkFragment.class.getSimpleName());
                            transaction.addToBackStack(AccountLinkFragment.class.getSimpleName());
                            transaction.commit();
                        }

                        @Override
                        public void onNegative(DialogFragment dailog) {}

                        @Override
                        public void onNeutral(DialogFragment dailog) {}
                    });
                    linkDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }
        }
    }

    public int getNotificationBadge() {
        return notificationBadge;
    }

    /**
     * Refreshes only the bell number; it leaves the notificationBadge field and the launcher-icon
     * badge unchanged.
     */
    private void loadNotificationBadge(){
        new UserProfileRequest(getActivity()).initApi().withCallback(new ResultCallback<NotificationBadge>() {
            @Override
            public void onResult(ApiResult<NotificationBadge> apiResult) {
                if(apiResult.getMessage()==null && apiResult.getValue() !=null){
                    int notificationBadge = apiResult.getValue().getBadge();
                    updateNotificationBadge(notificationBadge);
                }
            }
        });
    }

    /**
     * Records the profile-load error under one of two pre-login page names, chosen by whether the
     * host MainActivity has an extended token.
     */
    private void logProfileError() {
        if (getActivity() instanceof MainActivity) {
            if(((MainActivity) getActivity()).isTokenExtended()){
                AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_landing_load_profile_error, null, getActivity());
            }else{
                AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_login_load_profile_error, null, getActivity());
            }
        }
    }

    /**
     * Returns early when no child is selected or its id is 0. Otherwise it fetches four watch
     * settings for the child and caches them, broadcasting ACTION_UPDATE_WATCH_SETTINGS on success
     * or showing the blocking error dialog on failure.
     */
    private void loadWatchSettings() {
        if (selectedChild == null) return;
        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        int childId = selectedChild.getId();
        if (childId == 0) return;
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "alarm");
        // The same map is reused for each request with a new type. Each request gets its own clone
        // taken before the next put, so earlier requests keep their own type value.
        final Observable alarmSettings = appService.getWatchSetting(xToken, childId, (HashMap<String, Object>)params.clone());
        params.put("type", "sedentary");
        final Observable sedentarySettings = appService.getWatchSetting(xToken, childId, (HashMap<String, Object>)params.clone());
        params.put("type", "raise-to-wake");
        final Observable rtwSettings = appService.getWatchSetting(xToken, childId, (HashMap<String, Object>)params.clone());
        params.put("type", "hr");
        final Observable hrSettings = appService.getWatchSetting(xToken, childId, (HashMap<String, Object>)params.clone());
        // The four responses are checked in a fixed order: alarm, sedentary, raise-to-wake, heart
        // rate. A failure returns false at once, but settings already stored by earlier checks in
        // the same pass stay updated. Each response must be HTTP-successful with a readable error
        // header, and a zero code also needs a non-null body.
        Observable.zip(
                alarmSettings,
                sedentarySettings,
                rtwSettings,
                hrSettings,
                new Function4<Response<WatchSetting>, Response<WatchSetting>, Response<WatchSetting>, Response<WatchSetting>, Boolean>() {
                    @Override
                    public Boolean apply(Response<WatchSetting> alarmResponse,
                                           Response<WatchSetting> sedentaryResponse,
                                           Response<WatchSetting> rtwResponse,
                                           Response<WatchSetting> hrResponse) {
                        // Error code 5065 is accepted and leaves the setting unchanged.
                        ApiError apiError = ApiError.fromResponse(alarmResponse.headers());
                        if (!alarmResponse.isSuccessful() || apiError == null)
                            return false;
                        else if (apiError.getErrorCode() == 5065)
                            ;// No op
                        else if (apiError.getErrorCode() != 0)
                            return false;
                        else {
                            WatchSetting item = alarmResponse.body();
                            if (item == null)
                                return false;
                            alarms = item.getAlarms(getActivity());
                        }

                        apiError = ApiError.fromResponse(sedentaryResponse.headers());
                        if (!sedentaryResponse.isSuccessful() || apiError == null)
                            return false;
                        else if (apiError.getErrorCode() == 5065)
                            ;// No op
                        else  if (apiError.getErrorCode() != 0)
                            return false;
                        else {
                            WatchSetting item = sedentaryResponse.body();
                            if (item == null)
                                return false;
                            else
                                childSettings = item.getSedentaryInfo(getActivity());
                        }

                        apiError = ApiError.fromResponse(rtwResponse.headers());
                        if (!rtwResponse.isSuccessful() || apiError == null)
                            return false;
                        else if (apiError.getErrorCode() == 5065)
                            ;// No op
                        else if (apiError.getErrorCode() != 0)
                            return false;
                        else {
                            WatchSetting item = rtwResponse.body();
                            if (item == null)
                                return false;
                            else
                                watchEnabled = item.getRaiseToWake();
                        }

                        apiError = ApiError.fromResponse(hrResponse.headers());
                        if (!hrResponse.isSuccessful() || apiError == null)
                            return false;
                        else if (apiError.getErrorCode() == 5065)
                            ;// No op
                        else if (apiError.getErrorCode() != 0)
                            return false;
                        else {
                            WatchSetting item = hrResponse.body();
                            if (item == null)
                                return false;
                            else
                                watchSettings = item.getHeartRate();
                        }

                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Boolean isSuccess) {
                        // A false flag shows the same blocking dialog as the initial load, whose
                        // neutral action goes back to login.
                        if (!isSuccess) {
                            MessageDialog dialog = MessageDialog.newInstance(R.string.error, R.string.failed_init_data);
                            dialog.setCancelable(false);
                            dialog.setListener(errorDialogListener);
                            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                        else {
                            Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_UPDATE_WATCH_SETTINGS");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        MessageDialog dialog = MessageDialog.newInstance(R.string.error, R.string.failed_init_data);
                        dialog.setCancelable(false);
                        dialog.setListener(errorDialogListener);
                        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                });

    }

    /**
     * Returns a deep copy made by a Gson round trip, so a caller can edit alarms without changing
     * the cache; a null cache comes back as null.
     */
    public ArrayList<AlarmInfo> getAlarms() {
        Type listType = new TypeToken<ArrayList<AlarmInfo>>() {

        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(alarms), listType);
    }

    /**
     * Stores a Gson deep copy, so later edits to the caller's list do not reach the cache.
     */
    public void setAlarms(ArrayList<AlarmInfo> alarms) {
        Type listType = new TypeToken<ArrayList<AlarmInfo>>() {

        }.getType();
        Gson gson = new Gson();
        this.alarms = gson.fromJson(gson.toJson(alarms), listType);
    }

    /**
     * These four methods give and take Gson deep copies in the same way as the alarm list.
     */
    public SedentaryReminder getChildSettings() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(childSettings), SedentaryReminder.class);
    }

    public void setChildSettings(SedentaryReminder childSettings) {
        Gson gson = new Gson();
        this.childSettings = gson.fromJson(gson.toJson(childSettings), SedentaryReminder.class);
    }

    public AutoMeasureSettings getWatchSettings() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(watchSettings), AutoMeasureSettings.class);
    }

    public void setWatchSettings(AutoMeasureSettings watchSettings) {
        Gson gson = new Gson();
        this.watchSettings = gson.fromJson(gson.toJson(watchSettings), AutoMeasureSettings.class);
    }

    /**
     * Returned and stored directly without a copy, since a Boolean value cannot be modified.
     */
    public Boolean getWatchEnabled() {
        return watchEnabled;
    }

    public void setWatchEnabled(Boolean watched) {
        this.watchEnabled = watched;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1405 && resultCode == Activity.RESULT_OK) {
            if (getFragmentManager() != null && getFragmentManager().findFragmentById(R.id.child_container) instanceof HomeFragment) {
                ((HomeFragment)getFragmentManager().findFragmentById(R.id.child_container)).reloadChildren(true);
            } else if (getFragmentManager() != null && getFragmentManager().findFragmentById(R.id.main_container)!=null &&
                    getFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager()!=null) {
                refreshFragment(getFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager().findFragmentById(R.id.child_container));
            }
        }

    }

    /**
     * Reloads the screen on top of a Home or Settings tab: the tab root when its container is
     * empty, otherwise the supported fragment in that container. Fragments of any other type are
     * left as they are.
     */
    private void refreshFragment(Fragment fragment) {
        if (fragment instanceof HomeFragment) {
            if (fragment.getChildFragmentManager() != null) {
                Fragment contentFragment = fragment.getChildFragmentManager().findFragmentById(R.id.home_container);
                if (contentFragment == null) {
                    ((HomeFragment) fragment).reloadChildren(true);
                } else if (contentFragment instanceof HomeFragment) {
                    ((HomeFragment) contentFragment).reloadChildren(true);
                } else if (contentFragment instanceof WatchHealthFragment) {
                    ((WatchHealthFragment) contentFragment).reload();
                } else if (contentFragment instanceof ChildProfileFragment) {
                    ((ChildProfileFragment) contentFragment).reload();
                }
            }
        } else if (fragment instanceof SettingsFragment) {
            if (fragment.getChildFragmentManager() != null) {
                Fragment contentFragment = fragment.getChildFragmentManager().findFragmentById(R.id.settings_container);
                if (contentFragment == null) {
                    ((SettingsFragment) fragment).reload();
                } else if (contentFragment instanceof ChildWatchUpdateFragment) {
                    ((ChildWatchUpdateFragment) contentFragment).reload();
                } else if (contentFragment instanceof ChildProfileFragment) {
                    ((ChildProfileFragment) contentFragment).reload();
                } else if (contentFragment instanceof UserAccountFragment) {
                    ((UserAccountFragment) contentFragment).reload();
                } else if (contentFragment instanceof AllowanceFragment) {
                    ((AllowanceFragment) contentFragment).reload();
                }
            }
        }
    }

    /**
     * After 100 ms, checks for recoverable watch records, but only when no recovery is running and
     * the profile has loaded.
     */
    public void promptWatchSetup() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!WatchSyncController.getInstance(getActivity()).isRecoveryActive() && userProfile != null) {
                    WatchSyncController.getInstance(getActivity()).checkRecoverableRecords(true, null, false);
                }
            }
        }, 100);
    }

    private void clearWatchState() {
        WatchSyncController.getInstance(getActivity()).stopRecoveryIfActive();
    }

    /**
     * Built the same way as showChecklist, but for the selected child's allowance screen. A failed
     * commit sets pendingCommit instead of being ignored, so onResume retries it.
     */
    private void showAlarmFragment(boolean isNewChild) {
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        Fragment visibleFragment;
        if (getChildFragmentManager() != null && getChildFragmentManager().findFragmentById(R.id.child_container) != null) {
            visibleFragment = getChildFragmentManager().findFragmentById(R.id.child_container);
            if (visibleFragment.getChildFragmentManager() != null) {
                trans = visibleFragment.getChildFragmentManager().beginTransaction();
            }
        } else {
            visibleFragment = null;
        }
        AllowanceFragment fragment = AllowanceFragment.newInstanceForNewChild(selectedChild, isNewChild);
        trans.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
        if (visibleFragment != null) {
            if (visibleFragment instanceof SettingsFragment) {
                trans.add(R.id.settings_container, fragment, AllowanceFragment.class.getSimpleName());
            } else if (visibleFragment instanceof  HomeFragment){
                trans.add(R.id.home_container, fragment, AllowanceFragment.class.getSimpleName());
            }
        }

        trans.addToBackStack(AllowanceFragment.class.getSimpleName());
        try {
            trans.commit();
        }catch (Exception e){
            pendingCommit = true;
        }
    }
    /**
     * Set when an allowance-screen commit throws, and cleared by onResume after it retries
     * showAlarmFragment(true).
     */
    private boolean pendingCommit;

    /**
     * Selects Home if another tab is showing, then stops when the configuration's exclusive offer
     * has status 0. Otherwise it shows the offer dialog. Its title, text and destination page
     * depend on whether the selected child has a crediting account, falling back to the general
     * offer when no child is selected.
     */
    private void showExclusiveDialog(){
        if (tabHost.getCurrentTabTag() != null && !tabHost.getCurrentTabTag().equalsIgnoreCase("Home")) {
            bottomNavigation.setCurrentItem(0);
        }
        if(accountStatus!=null && accountStatus.getExclusiveOffer()!=null && accountStatus.getExclusiveOffer().getStatus() == 0 )
            return;
        AnalyticsTracker.getInstance().trackPageWithFlag(PageName.dashboard_community_prompt, null, false, getActivity());
        String title =getString(R.string.parents_exclusive_other_title);
        String content =getString(R.string.parents_exclusive_other_content);
        Boolean isCreditingAccount=false;
        if (selectedChild != null) {
            if(selectedChild.isCreditingAccount()){
                title =getString(R.string.parents_exclusive_title);
                content =getString(R.string.parents_exclusive_content);
                isCreditingAccount=true;
            }
        }
        MessageDialog messageDialog = MessageDialog.newInstance(title,content);
        messageDialog.setButtonLabels(getString(R.string.not_now), getString(R.string.find_out_more));
        // An effectively final copy so the anonymous listener below can read the flag.
        Boolean finalIsCreditingAccount = isCreditingAccount;
        messageDialog.setListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dailog) {
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnJoinNow,null,getActivity());
                String url = "https://bank.example/app-apply";
                if(finalIsCreditingAccount)
                    url = "https://bank.example/crediting-account";
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                try {
                    CustomTabsIntent customTabsIntent = builder.build();
                    builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                } catch (ActivityNotFoundException ex) {
                    MessageDialog.newInstance(R.string.error, R.string.install_proper_app)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }

            @Override
            public void onNegative(DialogFragment dailog) {
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnLater,null,getActivity());
            }

            @Override
            public void onNeutral(DialogFragment dialog) {

            }
        });
        messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }


}
