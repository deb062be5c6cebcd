/*
 * Shows a child's current goal and a paged, three-column grid of the goals they have already
 * achieved, fetching both through the API service with RxJava and handling results on the main
 * thread. onResume loads both until a current-goal response has been parsed; swipe-to-refresh,
 * child selection and a local goal-update broadcast trigger reloads, and an endless scroll
 * listener follows the next-page URL that each page returns. Two flags, noGoal and hasNoGoals, are
 * combined in updateEmptyState to choose between the first-goal prompt and the normal layout.
 * Buttons open the edit or completion screens in home_container, and completing a goal sends the
 * same goal-update broadcast this fragment listens for while resumed. Every subscription goes into
 * one CompositeDisposable, which is cleared in onStop and disposed in onDestroy.
 */
package com.renretia.smartbuddy.goal.edit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.GoalsAdapter;
import com.renretia.smartbuddy.adapter.OnItemClickListener;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.child.goal.GoalAchievement;
import com.renretia.smartbuddy.model.child.goal.GoalReference;
import com.renretia.smartbuddy.model.child.goal.GoalsAchievedData;
import com.renretia.smartbuddy.model.child.goal.GoalsAchievedPage;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.EndlessScrollListener;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Response;

/**
 * Acts as its own click and key listener, so every view wired in initViews routes taps into
 * onClick and the back key into onKey.
 */
public class GoalFragment extends ChildAwareFragment implements View.OnClickListener, View.OnKeyListener {
    private View rootView;
    /**
     * The adapter holds this same list, so it is only cleared and appended in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private ArrayList<GoalsAchievedData> goals;
    private GoalsAdapter goalsAdapter;
    private CircleImageView goalLogo;
    private LinearLayout addGoalContainer;
    private LinearLayout completeGoalContainer;
    private TextView goalNameText;
    private ImageView noGoalImage;
    private TextView goalAmountText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The last current goal received, used by the edit and complete buttons; it stays null until a
     * current goal arrives and is not cleared when a later response has none.
     */
    private GoalsAchievedData goal;

    private ProgressDialog progressDialog;
    private SmartBuddyApi goalService;

    private io.reactivex.disposables.CompositeDisposable disposables;
    private PrefsStore sessionManager;

    /**
     * Path of the first page; the {childId} placeholder is replaced with the selected child's id
     * before each first-page load, while later pages use nextPageUrl.
     */
    private String goalsPath = "child/{childId}/goal/achieved";
    /**
     * Next-page path from the last page received; null or empty stops load-more, and
     * onChildSelected empties it.
     */
    private String nextPageUrl;
    private EndlessScrollListener scrollListener;

    /**
     * Set only once a current-goal response with parsed headers arrives; onResume skips reloading
     * while it is true, and initViews resets it so a recreated view loads again.
     */
    private boolean goalsLoaded = false;
    /**
     * Set in onStop after subscriptions are cleared, and cleared when a list or current-goal
     * request finishes or fails, or when loadGoals runs offline; while true, offline loads skip
     * the connection error dialog.
     */
    private boolean requestPending = false;

    /**
     * Registered only between onResume and onStop, so goal-update broadcasts sent while the screen
     * is stopped are not received.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so a broadcast without it, like the one sent after
            // completing a goal here, takes the delayed path.
            boolean delayLoad = intent.getBooleanExtra("com.renretia.smartbuddy.args.ARG_IS_DELAY", false);
            // When offline, the broadcast is ignored without any dialog.
            if (CommonUtils.isNetworkAvailable(getActivity())) {
                // Broadcasts without the delay flag reload one second later, so the server can
                // reflect the change that triggered the broadcast. Senders that have already
                // waited pass the flag as true to skip this pause.
                if (!delayLoad) {
                    // The reload is posted, so the main thread delivering the broadcast stays
                    // free during the wait.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The screen may have been closed during the wait.
                            if (getActivity() != null) {
                                loadAchievedGoal();
                            }
                        }
                    }, 1000);
                    return;
                }
                // With the flag set, only the current goal is reloaded at once; the achieved list
                // is left as it is.
                loadAchievedGoal();
            }
        }
    };

    /**
     * Item taps and button taps have separate timestamps, so each kind is throttled on its own;
     * elapsedRealtime is monotonic, so wall-clock changes do not affect the one-second window.
     */
    private long lastClickTime = 0L;
    private long lastItemClickTime = 0L;

    /**
     * True when a parsed current-goal response has a nonzero error code or an empty body.
     */
    private boolean noGoal = false;
    /**
     * True when the achieved list is empty after a page arrives; both flags start false, so the
     * normal layout shows until both sides are confirmed empty.
     */
    private boolean hasNoGoals = false;

    /**
     * Restarts paging from the first page: resetState lets the endless listener fire again, and
     * isLoadMore false makes the observer clear the list before adding. Only the achieved list is
     * reloaded here, not the current goal.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            scrollListener.resetState();

            String url = goalsPath.replace("{childId}", String.valueOf(child.getId()));
            loadGoals(url, false);
        }
    };

    /**
     * One shared observer is reused for every current-goal request; each subscription's disposable
     * goes into the shared container so onStop can cancel it.
     */
    private Observer<Response<GoalsAchievedData>> goalsAchievedObserver = new Observer<Response<GoalsAchievedData>>() {
        @Override
        public void onSubscribe(Disposable disposable) {
            disposables.add(disposable);
        }

        @Override
        public void onNext(Response<GoalsAchievedData> response) {
            if (response != null) {
                if (response.code() == 200) {
                    // A 200 response is further checked through the error parsed from its headers;
                    // if that is null nothing changes and goalsLoaded stays false, so the next
                    // onResume retries.
                    ApiError apiError = ApiError.fromResponse(response.headers());
                    if (apiError != null) {
                        // Set before the error code is checked, so a parsed response counts as
                        // loaded even when it reports an error.
                        goalsLoaded = true;
                        if (apiError.getErrorCode() == 0) {
                            GoalsAchievedData goalsAchievedData = response.body();
                            if (goalsAchievedData != null) {
                                addGoalContainer.setVisibility(View.GONE);
                                completeGoalContainer.setVisibility(View.VISIBLE);

                                String goalLogoUrl = goalsAchievedData.getGoalLogo();
                                if (!TextUtils.isEmpty(goalLogoUrl)) {
                                    com.bumptech.glide.Glide.with(getActivity())
                                            .load(goalLogoUrl.replace("\\/", "/"))
                                            .apply(RequestOptions.placeholderOf(R.drawable.ic_goal))
                                            .into(goalLogo);
                                } else {
                                    // Without a logo URL the default icon is set explicitly, so a
                                    // previous goal's image does not remain.
                                    goalLogo.setImageResource(R.drawable.ic_goal);
                                }
                                goalNameText.setText(goalsAchievedData.getGoalName());
                                goalAmountText.setText(goalsAchievedData.formatAmountTarget(true));
                                goal = goalsAchievedData;
                                noGoal = false;
                                updateEmptyState(noGoal, hasNoGoals);

                            } else {
                                completeGoalContainer.setVisibility(View.GONE);
                                addGoalContainer.setVisibility(View.VISIBLE);
                                noGoal = true;
                                updateEmptyState(noGoal, hasNoGoals);
                            }
                        } else {
                            // A nonzero error code is shown as the add-goal state with no dialog,
                            // unlike the list and complete observers, which show the server's
                            // message.
                            completeGoalContainer.setVisibility(View.GONE);
                            addGoalContainer.setVisibility(View.VISIBLE);
                            noGoal = true;
                            updateEmptyState(noGoal, hasNoGoals);
                        }
                    }
                } else {
                    // goalsLoaded stays false on a non-200 status, so the next onResume tries
                    // again.
                    MessageDialog.newInstance(getString(R.string.error),
                            getString(R.string.service_temporarily_unavailable, response.code()))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof SocketTimeoutException) {
                // SocketTimeoutException is itself an IOException, so it must be tested before the
                // IOException branch; ConnectException and UnknownHostException are also
                // IOException subclasses and land in that branch anyway.
                MessageDialog.newInstance(9199191,
                        R.string.error, R.string.network_not_available)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof ConnectException || e instanceof UnknownHostException
                    || e instanceof IOException) {
                MessageDialog.newInstance(R.string.error, R.string.connection_error)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
                MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }

            // Cleared on failure as well as on completion, so after any finished request an
            // offline load shows its dialog again.
            if (requestPending) {
                requestPending = false;
            }
        }

        @Override
        public void onComplete() {
            if (requestPending) {
                requestPending = false;
            }
        }
    };

    /**
     * Handles the result of the complete button: on success it records the achieved date and moves
     * to the completion screen.
     */
    private Observer<Response<GoalAchievement>> completeGoalObserver = new Observer<Response<GoalAchievement>>() {
        @Override
        public void onSubscribe(Disposable disposable) {
            disposables.add(disposable);
        }

        @Override
        public void onNext(Response<GoalAchievement> response) {
            // Dismissed first, so the dialog shown in onClick goes away on every response, whether
            // or not it succeeds.
            progressDialog.dismiss();
            if (response != null) {
                if (response.code() == 200) {
                    ApiError apiError = ApiError.fromResponse(response.headers());
                    if (apiError != null) {
                        if (apiError.getErrorCode() == 0) {
                            GoalAchievement goalAchievement = response.body();
                            if (goalAchievement != null) {
                                // The date is copied onto the goal this fragment holds, which is
                                // then handed to the completion screen; this needs goal to be set,
                                // which the complete button path assumes.
                                goal.setAchievedDate(goalAchievement.getAchievedDate());
                                Fragment fragment = GoalCompleteFragment.newInstance(goal);
                                fragment.setTargetFragment(GoalFragment.this, 1405);
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                // Replaces this fragment's view instead of adding over it, unlike
                                // an item tap; the back stack entry lets back return here.
                                transaction.replace(R.id.home_container, fragment, GoalCompleteFragment.class.getSimpleName());
                                transaction.addToBackStack(GoalCompleteFragment.class.getSimpleName());
                                transaction.commit();
                                // Sent without the delay extra, so receivers wait one second
                                // before reloading the current goal.
                                Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_GOAL_UPDATES");
                                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            }
                        } else {
                            // The server's error code and message are passed to the dialog as
                            // received.
                            MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }
                } else {
                    MessageDialog.newInstance(getString(R.string.error),
                            getString(R.string.service_temporarily_unavailable, response.code()))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            // Dismissed here too, because onNext never runs when the request fails.
            progressDialog.dismiss();
            if (e instanceof SocketTimeoutException) {
                MessageDialog.newInstance(9199191,
                        R.string.error, R.string.network_not_available)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof ConnectException || e instanceof UnknownHostException
                    || e instanceof IOException) {
                MessageDialog.newInstance(R.string.error, R.string.connection_error)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
                MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }

        // Nothing is needed here, since onNext or onError has already dismissed the progress
        // dialog.
        @Override
        public void onComplete() {
        }
    };

    /**
     * A new observer per request captures isLoadMore, so a first-page response replaces the list
     * while a later page appends to it.
     */
    private Observer<Response<GoalsAchievedPage>> createGoalsObserver(final boolean isLoadMore) {
        return new Observer<Response<GoalsAchievedPage>>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                disposables.add(disposable);
            }

            @Override
            public void onNext(Response<GoalsAchievedPage> response) {
                // The swipe spinner is stopped on any response, including errors.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                if (response != null) {
                    if (response.code() == 200) {
                        ApiError apiError = ApiError.fromResponse(response.headers());
                        if (apiError != null) {
                            if (apiError.getErrorCode() == 0) {
                                GoalsAchievedPage goalsAchievedPage = response.body();
                                if (goalsAchievedPage != null) {
                                    if (goalsAchievedPage.getData() != null) {
                                        // Example: refreshing with 12 items shown clears them and
                                        // a 9-item first page leaves 9; a load-more then adds the
                                        // next page after those 9.
                                        if (!isLoadMore) {
                                            goals.clear();
                                        }

                                        goals.addAll(goalsAchievedPage.getData());
                                        goalsAdapter.notifyDataSetChanged();
                                    }

                                    // Updated even when the page has no data; a null or empty
                                    // value stops further load-more calls.
                                    nextPageUrl = goalsAchievedPage.getNextUrl();

                                    // Judged on the whole list, so an empty later page after
                                    // earlier items keeps hasNoGoals false.
                                    if (goals != null && goals.size() != 0) {
                                        hasNoGoals = false;
                                    } else {
                                        hasNoGoals = true;
                                    }
                                    updateEmptyState(noGoal, hasNoGoals);
                                }
                            } else {
                                MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage())
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    } else {
                        MessageDialog.newInstance(getString(R.string.error),
                                getString(R.string.service_temporarily_unavailable, response.code()))
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if (e instanceof SocketTimeoutException) {
                    MessageDialog.newInstance(9199191,
                            R.string.error, R.string.network_not_available)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                } else if (e instanceof ConnectException || e instanceof UnknownHostException
                        || e instanceof IOException) {
                    MessageDialog.newInstance(R.string.error, R.string.connection_error)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                } else {
                    MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }

                if (requestPending) {
                    requestPending = false;
                }
            }

            @Override
            public void onComplete() {
                if (requestPending) {
                    requestPending = false;
                }
            }
        };
    }

    /**
     * The first-goal prompt shows only when there is neither a current goal nor any achieved goal.
     * trackOverview reads the fields, which every caller passes in here, so the no-goal page event
     * is recorded whenever the prompt is shown.
     */
    private void updateEmptyState(boolean noGoal, boolean hasNoGoals) {
        if (noGoal && hasNoGoals) {
            trackOverview(false);
            rootView.findViewById(R.id.ll_container_no_first_goal).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ll_container_has_goal).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.ll_container_no_first_goal).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_container_has_goal).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The child is stored in the arguments so the system can recreate the fragment with it;
     * onCreate reads it back.
     */
    public static GoalFragment newInstance(Child child) {
        GoalFragment fragment = new GoalFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.renretia.smartbuddy.args.ARG_CHILD", child);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Sets the child field inherited from ChildAwareFragment, which every load and button
            // reads; without arguments it keeps whatever value it had.
            child = getArguments().getParcelable("com.renretia.smartbuddy.args.ARG_CHILD");
        }

        // The overview page is tracked once per fragment creation, not on each view recreation.
        trackOverview(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_goal, container, false);
        // Reset so that after the view is recreated, an offline load shows its connection dialog.
        requestPending = false;
        initViews();
        return rootView;
    }

    /**
     * Switching child empties the list and paging state, then reloads both the current goal and
     * the first page. The list path is built from the parameter, while loadAchievedGoal reads the
     * child field.
     */
    @Override
    public void onChildSelected(Child child) {
        super.onChildSelected(child);

        if (CommonUtils.isNetworkAvailable(getActivity())) {
            // Emptied so a scroll before the new first page arrives cannot fetch the previous
            // child's next page.
            nextPageUrl = "";
            goals.clear();
            goalsAdapter.notifyDataSetChanged();
            scrollListener.resetState();
            loadAchievedGoal();
            loadGoals(goalsPath.replace("{childId}", String.valueOf(child.getId())), false);
        } else {
            // Offline, the old child's list is left untouched and only a dialog is shown.
            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Must run before any load, because it creates the API service, the disposable container, the
     * list and the scroll listener that the loads and observers use.
     */
    private void initViews() {
        TextView titleText = (TextView) rootView.findViewById(R.id.txt_title);
        titleText.setText(getString(R.string.goals));
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);

        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user waits until the complete request answers and dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));

        goalService = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        sessionManager = PrefsStore.getInstance(getActivity());

        RecyclerView goalRecycler = (RecyclerView) rootView.findViewById(R.id.rcv_goals);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        goalRecycler.setLayoutManager(layoutManager);

        goals = new ArrayList<>();
        goalsLoaded = false;
        goalsAdapter = new GoalsAdapter(getActivity(), goals, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps within 1000 ms of the last accepted one are ignored: a tap at 5000 ms
                // followed by one at 5600 ms drops the second, while one at 6100 ms opens.
                if ((SystemClock.elapsedRealtime() - lastItemClickTime) < 1000) {
                    return;
                }
                lastItemClickTime = SystemClock.elapsedRealtime();

                // Opens the achieved goal's detail, added over this fragment with slide animations
                // so it stays underneath.
                Fragment fragment = GoalCompleteFragment.newInstance(goals.get(position));
                fragment.setTargetFragment(GoalFragment.this, 1405);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
                transaction.add(R.id.home_container, fragment, GoalCompleteFragment.class.getSimpleName());
                transaction.addToBackStack(GoalCompleteFragment.class.getSimpleName());
                transaction.commit();
            }
        });
        goalRecycler.setAdapter(goalsAdapter);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Runs only while a next path exists; a leading slash is stripped, so "/a/b"
                // becomes "a/b", matching the relative form of goalsPath.
                if (!TextUtils.isEmpty(nextPageUrl)) {
                    String urlPath = nextPageUrl;
                    if (nextPageUrl.startsWith("/")) {
                        urlPath = urlPath.substring(1);
                    }
                    loadGoals(urlPath, true);
                }
            }
        };

        goalRecycler.addOnScrollListener(scrollListener);

        addGoalContainer = (LinearLayout) rootView.findViewById(R.id.ll_container_add_goal);
        rootView.findViewById(R.id.btn_add_goal).setOnClickListener(this);

        completeGoalContainer = (LinearLayout) rootView.findViewById(R.id.ll_container_complete_goal);
        goalLogo = (CircleImageView) rootView.findViewById(R.id.img_logo_goal);
        goalNameText = (TextView) rootView.findViewById(R.id.txt_name_goal);
        goalAmountText = (TextView) rootView.findViewById(R.id.txt_amount_goal);

        noGoalImage = (ImageView) rootView.findViewById(R.id.img_no_goal_info);
        noGoalImage.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(refreshListener);

        rootView.findViewById(R.id.rl_edit_goal).setOnClickListener(this);
        rootView.findViewById(R.id.btn_complete).setOnClickListener(this);
        rootView.findViewById(R.id.btn_add_first_goal).setOnClickListener(this);

        // The root view must be focusable and focused to receive key events, so onKey can handle
        // the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignore clicks within one second of the previous one to prevent double clicks
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // The transaction is begun before the switch; only the add and edit cases commit it.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.btn_add_goal:
            case R.id.btn_add_first_goal:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnAddGoal,
                        null, getActivity());

                // Passes null as the goal, while the edit case passes the current goal.
                Fragment editDialogFragment = GoalEditFragment.newInstance(child.getId(), null);
                editDialogFragment.setTargetFragment(this, 1405);
                transaction.add(R.id.home_container, editDialogFragment, GoalEditFragment.class.getSimpleName());
                transaction.addToBackStack(GoalEditFragment.class.getSimpleName());
                transaction.commit();
                break;

            case R.id.img_no_goal_info:
                MessageDialog noGoalDialog = MessageDialog.newInstance(R.string.no_current_goal_title, R.string.no_current_goal_info);
                noGoalDialog.setTextColor(R.color.warm_grey_two_color);
                // This dialog is shown through the activity's fragment manager, unlike the other
                // dialogs here.
                noGoalDialog.show(getActivity().getFragmentManager(), MessageDialog.class.getSimpleName());
                break;

            case R.id.rl_edit_goal:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnEditGoal,
                        null, getActivity());
                Fragment addGoalFragment = GoalEditFragment.newInstance(child.getId(), goal);
                addGoalFragment.setTargetFragment(this, 1405);
                transaction.add(R.id.home_container, addGoalFragment, GoalEditFragment.class.getSimpleName());
                transaction.addToBackStack(GoalEditFragment.class.getSimpleName());
                transaction.commit();
                break;

            case R.id.btn_complete:
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnComplete,
                        null, getActivity());
                // Offline, the tap does nothing: no progress dialog and no error message.
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    progressDialog.show();
                    // The goal id is wrapped in a GoalReference and sent with the session token
                    // and child id; the result is delivered on the main thread.
                    goalService.completeGoal(sessionManager.getXToken(), new GoalReference(goal.getId()), child.getId())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(completeGoalObserver);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The path is either the first-page path built from goalsPath or a next-page path, and
     * isLoadMore goes to the observer. Offline, a dialog is shown unless requestPending is set, in
     * which case the flag is only cleared, so just one load after onStop stays silent.
     */
    private void loadGoals(String path, boolean isLoadMore) {
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            goalService.fetchGoalByUrl(sessionManager.getXToken(), path)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(createGoalsObserver(isLoadMore));
        } else {
            if (!requestPending) {
                MessageDialog.newInstance(getString(R.string.error),
                        getResources().getString(R.string.connection_error))
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
                requestPending = false;
            }
        }
    }

    /**
     * Same offline rule as loadGoals, except requestPending is left set, so the dialog stays
     * hidden until a list load or request clears it.
     */
    private void loadAchievedGoal() {
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            goalService.getCurrentGoal(sessionManager.getXToken(), child.getId())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(goalsAchievedObserver);
        } else {
            if (!requestPending) {
                MessageDialog.newInstance(getString(R.string.error),
                        getResources().getString(R.string.connection_error))
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
    }

    @Override
    public void onResume() {
        // Registered on every resume and paired with the unregister in onStop.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.nets.smartbuddy.actions.ACTION_GOAL_UPDATES"));

        super.onResume();

        // The first resume after the view is created loads both the current goal and the first
        // page.
        if (!goalsLoaded) {
            loadAchievedGoal();
            loadGoals(goalsPath.replace("{childId}", String.valueOf(child.getId())), false);
        }
    }

    @Override
    public void onStop() {
        // Unregistering and clearing the subscriptions here means no in-flight response reaches
        // the stopped screen's views.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        // clear keeps the container usable for subscriptions after a later onResume; only
        // onDestroy disposes it for good.
        disposables.clear();
        // Marks that requests may have been dropped, so the next offline load skips its dialog.
        requestPending = true;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Dismissed so the dialog window does not outlive the view; it may be null if the view was
        // never created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // After dispose, any disposable added to the container is disposed at once.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of back is consumed: it pops the back stack if there are entries and
        // otherwise defers to the activity. All other keys return false and pass on.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().onBackPressed();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with request code 1405 and RESULT_OK record the no-goal page, which
        // trackOverview does only when both empty flags are set.
        if (requestCode == 1405
                && resultCode == Activity.RESULT_OK) {
            trackOverview(false);
        }
    }

    /**
     * With mainPage true the overview page is always tracked; with false, the no-goal page is
     * tracked only when both noGoal and hasNoGoals are true.
     */
    private void trackOverview(boolean mainPage) {
        if(mainPage) {
            AnalyticsTracker.getInstance().trackPage(PageName.goals_overview,
            null, getActivity());
        } else {
            if (noGoal && hasNoGoals) {
                AnalyticsTracker.getInstance().trackPage(
                        PageName.goals_no_goal, null, getActivity());
            }
        }
    }
}
