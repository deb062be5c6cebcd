/*
 * Shows the signed-in user's notifications in a paged, pull-to-refresh RecyclerView, loading pages
 * from the notification API with RxJava and keeping them in one list, `notifications`, that the
 * adapter also holds. A first-page load and an unseen-count request run on start, on
 * pull-to-refresh and on a local push broadcast; the count is rebroadcast locally as the badge
 * value. Tapping an item adds NotificationDetailsFragment on top with this fragment as its target.
 * Swiping an item removes it at once, and a confirmation dialog then either restores it or sends
 * the delete request, which restores it again if the server refuses. All subscriptions go into one
 * CompositeDisposable, which is cleared on stop and disposed on destroy.
 */
package com.renretia.smartbuddy.b.notification;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.NotificationAdapter;
import com.renretia.smartbuddy.adapter.OnItemClickListener;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.notification.Notification2;
import com.renretia.smartbuddy.model.user.notification.NotificationBadge;
import com.renretia.smartbuddy.model.user.notification.NotificationPage;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.EndlessScrollListener;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.SwipeDeleteCallback;
import com.renretia.smartbuddy.utils.analytics.PageName;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Handles the back and trash buttons through View.OnClickListener. The list, adapter and views
 * exist only after onCreateView, so every callback below assumes the view has been created.
 */
public class NotificationFragment extends BaseFragment implements View.OnClickListener {

    private NotificationAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ImageView syncButton;
    /**
     * The one list instance shared with the adapter. Every load, delete and broadcast changes it
     * in place and then calls setNotifications so the adapter redraws. A new empty list is made
     * each time the view is created.
     */
    private List<Notification2> notifications;
    /**
     * Reset on pull-to-refresh so endless scrolling starts again from the first page.
     */
    private EndlessScrollListener scrollListener;
    private SmartBuddyApi2 notificationService;
    /**
     * URL of the next page, taken from the last loaded page. When it is null or empty, onLoadMore
     * requests nothing, so paging stops at the last page.
     */
    private String nextCursor;
    /**
     * Collects every request's Disposable so in-flight calls can be cancelled together when the
     * fragment stops or is destroyed.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * Holds whichever confirmation dialog was shown last, either the single-delete swipe dialog or
     * the delete-all dialog, so onDestroyView can dismiss it.
     */
    private MessageDialog deleteAllDialog;
    /**
     * Shared debounce time for item taps and button clicks. A second tap 600 ms after the first is
     * ignored; one at 1200 ms goes through.
     */
    private long lastClickTime = 0;

    /**
     * Only one pending swipe deletion is remembered. A second swipe before the first is resolved
     * overwrites both fields, and every restore path reads them.
     */
    private int deletedPosition;
    private Notification2 deletedItem;

    /**
     * loadNotifications shows the progress dialog only when this is true.
     */
    private boolean showProgress = false;
    /**
     * Set in onStop. While it is set, timeout and IO failures from a load show no dialog, and
     * onStart skips one connection-error dialog. It is cleared by onCreateView, by the end of a
     * load, or by that skipped onStart.
     */
    private boolean stopped = false;

    private TextView emptyText;
    /**
     * Shared by loads and deletes. It is null whenever no dialog is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Fragment found in main_container at creation time. When it is a ChildHubFragment, it
     * supplies the badge count and selected notification id, and its header is hidden on resume.
     */
    private Fragment homeFragment;
    /**
     * Notification id read from ChildHubFragment after each non-empty load and matched by
     * openSelectedNotification.
     */
    private int selectedId;

    /**
     * Empties the list and resets paging before reloading, so stale rows never mix with the fresh
     * first page. With a connection, the spinner is stopped later by the load's onComplete or
     * onError. Without one no request runs, so the spinner must be stopped here.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            notifications.clear();
            adapter.setNotifications(notifications);
            scrollListener.resetState();

            if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
                // First-page path. Later pages use nextCursor instead.
                loadNotifications("user/notification/list", false);
                loadBadgeCount();
            } else {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    };

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            // Ignores taps that come less than 1000 ms after the previous tap or button click, so
            // one row cannot open two details screens.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            // The position can be stale if the list changed between layout and tap, so
            // out-of-range indexes are dropped.
            if (position < 0 || position >= notifications.size()) {
                return;
            }

            Notification2 notification = notifications.get(position);
            if (notification != null) {
                // Title and image URL stay empty strings when the notification has no info block.
                String imgUrl = "";
                String title = "";
                if (notification.getInfo() != null) {
                    title = notification.getInfo().getTitle();
                    imgUrl = notification.getInfo().getUrl();
                }

                // The last argument is the animate flag; openSelectedNotification passes true here
                // for a push-opened item.
                Fragment fragment = NotificationDetailsFragment.newInstance(position,
                        PrefsStore.getInstance(getActivity()).getUserId(),
                        notification.getId(),
                        title,
                        imgUrl,
                        notification.isSeen(),
                        false);
                // onActivityResult matches request code 1405 to re-track the overview page when
                // the details screen reports back.
                fragment.setTargetFragment(NotificationFragment.this, 1405);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Four animators, covering enter, exit, pop-enter and pop-exit.
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                        R.animator.slide_in_right, R.animator.slide_out_left);
                // add rather than replace keeps this fragment and its list state alive underneath
                // the details screen.
                ft.add(R.id.notification_container, fragment, NotificationDetailsFragment.class.getSimpleName());
                // The back-stack entry lets Back pop the details screen and return to the list.
                ft.addToBackStack(NotificationDetailsFragment.class.getSimpleName());
                ft.commit();
            }
        }
    };

    private SwipeDeleteCallback.OnSwipeListener swipeListener = new SwipeDeleteCallback.OnSwipeListener() {
        @Override
        public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnDeleteMessage, null, getActivity());
            // The row is removed before the user confirms, so it disappears at once. The removed
            // item and its index are kept so cancel, no-network and server failure can put it back
            // in the same place. For example, swiping index 2 of five rows leaves four rows, and a
            // restore reinserts the item at index 2.
            deletedPosition = position;
            deletedItem = notifications.get(position);
            notifications.remove(position);
            adapter.setNotifications(notifications);

            MessageDialog.DialogActionListener okListener = new MessageDialog.DialogActionListener() {
                @Override
                public void onNegative(DialogFragment dialog) {
                    // Cancel reinserts the item at its old index, undoing the optimistic removal.
                    notifications.add(deletedPosition, deletedItem);
                    adapter.setNotifications(notifications);
                }

                @Override
                public void onPositive(DialogFragment dialog) {
                    if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
                        // deleteNotification reads deletedItem and deletedPosition again when its
                        // result arrives, so they must not change before then.
                        deleteNotification(deletedItem.getId());
                    } else {
                        // Without a connection no request is sent, so the item is restored here
                        // instead.
                        notifications.add(deletedPosition, deletedItem);
                        adapter.setNotifications(notifications);

                        MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }

                @Override
                public void onNeutral(DialogFragment dialog) {}
            };

            deleteAllDialog = MessageDialog.newInstance(R.string.delete_message, R.string.delete_message_desc);
            deleteAllDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.ok));
            deleteAllDialog.setListener(okListener);
            // Back and outside taps cannot dismiss this dialog, so the user has to pick cancel or
            // OK, and one of them settles the removed row.
            deleteAllDialog.setCancelable(false);
            deleteAllDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    };

    /**
     * Receives local broadcasts registered in onCreate. Each action changes the same shared list
     * the adapter shows.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (intentAction.equals("com.nets.smartbuddy.actions.ACTION_DELETE_NOTIFICATION")) {
                // Missing extras give -1, and only ids above zero are looked up.
                int deletedId = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_DELETED_ID", -1);
                if (deletedId > 0) {
                    Notification2 deleted = null;
                    // Linear search by id; only the first matching item is removed. If no item
                    // matches, for example because it is on a page not yet loaded, the list is
                    // left unchanged.
                    for (Notification2 notification : notifications) {
                        if (notification.getId() == deletedId) {
                            deleted = notification;
                            break;
                        }
                    }

                    if (deleted != null) {
                        notifications.remove(deleted);
                        adapter.setNotifications(notifications);
                    }
                }
            } else if (intentAction.equals("com.nets.smartbuddy.actions.ACTION_SET_NOTIFICATION_SEEN")) {
                int seenPosition = intent.getIntExtra("com.nets.smartbuddy.extras.EXTRA_SEEN_POSITION", -1);
                // Seen updates are matched by list index, not id, and out-of-range indexes are
                // ignored.
                if (seenPosition >= 0 && seenPosition < notifications.size()) {
                    notifications.get(seenPosition).setSeen(true);
                    // Redraws only that row instead of resetting the whole adapter.
                    adapter.notifyItemChanged(seenPosition);
                }
            } else if (intentAction.equals("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIREBASE")) {
                // A push arrived, so the first page and badge are reloaded. The connection error
                // is shown only while this fragment is visible.
                if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
                    loadNotifications("user/notification/list", false);
                    loadBadgeCount();
                } else {
                    if (!isHidden()) {
                        MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
            }
        }
    };

    /**
     * Read from the arguments. The first successful non-empty load opens the selected notification
     * and then clears this flag, so later loads do not reopen it.
     */
    private boolean fromFirebase = false;

    public NotificationFragment() {
        // Required empty public constructor
    }

    /**
     * Scans the loaded list for items whose id equals selectedId and adds a details screen for
     * each match, using the list index as the position. If no loaded item matches, nothing opens.
     */
    private void openSelectedNotification(boolean animate) {
        if(notifications!=null) {
            if (notifications.size() > 0) {
                for (int i = 0; i < notifications.size(); i++) {
                    if (notifications.get(i).getId() == selectedId) {
                        Notification2 notification = notifications.get(i);
                        if (notification != null) {
                            String imgUrl = "";
                            String title = "";
                            if (notification.getInfo() != null) {
                                title = notification.getInfo().getTitle();
                                imgUrl = notification.getInfo().getUrl();
                            }

                            Fragment fragment = NotificationDetailsFragment.newInstance(i,
                                    PrefsStore.getInstance(getActivity()).getUserId(),
                                    notification.getId(),
                                    title,
                                    imgUrl,
                                    notification.isSeen(), animate);
                            fragment.setTargetFragment(NotificationFragment.this, 1405);

                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                                    R.animator.slide_in_right, R.animator.slide_out_left);
                            ft.add(R.id.notification_container, fragment, NotificationDetailsFragment.class.getSimpleName());
                            ft.commit();
                        }
                    }
                }
            }
        }
    }

    /**
     * With true, creates and shows a new dialog that cannot be cancelled unless one is already
     * showing. A dialog that exists but is hidden is replaced. With false, dismisses and clears
     * the current dialog; calling it with none present does nothing.
     */
    public void showProgressDialog(boolean b) {
        if(b){
            if(progressDialog==null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }else{
            if(progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }


    /**
     * Stores the flag in the fragment arguments under the push extra key, which onCreate reads
     * back. Arguments are kept when the framework recreates the fragment.
     */
    public static NotificationFragment newInstance(boolean b) {
        Bundle args = new Bundle();
        NotificationFragment fragment = new NotificationFragment();
        args.putBoolean("com.nets.smartbuddy.extras.EXTRA_IS_FIREBASE",b);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the push flag, builds the API service and disposable container, and registers the
     * broadcast receiver. The receiver stays registered until onDestroy unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null){
            fromFirebase = getArguments().getBoolean("com.nets.smartbuddy.extras.EXTRA_IS_FIREBASE",false);
        }
        notificationService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nets.smartbuddy.actions.ACTION_DELETE_NOTIFICATION");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_SET_NOTIFICATION_SEEN");
        filter.addAction("com.nets.smartbuddy.actions.ACTION_NOTIFICATION_FIREBASE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, filter);

        if (getActivity() != null && getActivity().getFragmentManager() != null) {
            // Looked up once per creation; later changes to main_container are not seen here.
            homeFragment = getActivity().getFragmentManager().findFragmentById(R.id.main_container);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notification, container, false);
        // A new view starts with no pending stop state.
        stopped = false;

        syncButton = (ImageView) v.findViewById(R.id.btn_sync);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);
        RecyclerView list = (RecyclerView) v.findViewById(R.id.list_notification);
        emptyText = (TextView) v.findViewById(R.id.txt_no_notification);

        ((TextView) v.findViewById(R.id.txt_title)).setText(R.string.notification);
        v.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        v.findViewById(R.id.btn_back).setOnClickListener(this);
        // The header's right button shows a trash icon and acts as delete-all.
        syncButton.setImageResource(R.drawable.ic_trash);

        // A new list on every view creation means items from an earlier view are dropped; onStart
        // reloads them.
        notifications = new ArrayList<>();
        adapter = new NotificationAdapter(notifications, getActivity());
        adapter.setOnItemClickListener(itemClickListener);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        list.setLayoutManager(llm);
        list.setAdapter(adapter);

        scrollListener = new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // No cursor means the last page was reached, and without a connection no request
                // is attempted.
                if (TextUtils.isEmpty(nextCursor) || !CommonUtils.isNetworkAvailable((Context) getActivity())) {
                    return;
                }

                String cursor = nextCursor;
                // A leading slash is stripped so the next URL is relative, like the first-page
                // path. For example, "/page/2" becomes "page/2".
                if (cursor.startsWith("/")) {
                    cursor = cursor.substring(1);
                }

                // paging true makes the load append to the list rather than replace it.
                loadNotifications(cursor, true);
            }
        };
        list.addOnScrollListener(scrollListener);

        refreshLayout.setOnRefreshListener(refreshListener);

        // Passes 0 and ItemTouchHelper.LEFT to SwipeDeleteCallback, with swipeListener receiving
        // each swiped row and its position.
        ItemTouchHelper helper = new ItemTouchHelper(new SwipeDeleteCallback(0, ItemTouchHelper.LEFT,
                getActivity(), swipeListener));
        helper.attachToRecyclerView(list);
        syncButton.setOnClickListener(this);
        return v;
    }

    /**
     * Reloads the first page and badge each time the fragment starts, so coming back from the
     * background refreshes the list.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
            loadNotifications("user/notification/list", false);
            loadBadgeCount();
        } else {
            // When a details screen is on top of notification_container, no connection dialog is
            // shown.
            if (getFragmentManager() != null && getFragmentManager().findFragmentById(R.id.notification_container) != null
                    && getFragmentManager().findFragmentById(R.id.notification_container) instanceof NotificationDetailsFragment) {
            } else {
                // After a stop, the first offline start only clears the flag instead of showing
                // the dialog. For example, backgrounding the app sets stopped in onStop, and
                // returning offline clears it silently.
                if(!stopped){
                    if (!isHidden()) {
                        MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }else{
                    stopped = false;
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the home screen's header while the list is shown.
        if (homeFragment instanceof ChildHubFragment) {
            ((ChildHubFragment) homeFragment).hideHeader();
        }

        AnalyticsTracker.getInstance().trackPageWithFlag(PageName.notifications_overview, null, false, getActivity());
    }

    @Override
    public void onStop() {
        // clear cancels in-flight requests but leaves the container usable, so requests made after
        // the next onStart are still tracked.
        disposables.clear();
        stopped = true;
        // Dismisses any progress dialog, since a cancelled request will not dismiss it.
        showProgressDialog(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);

        // After dispose the container cannot be reused, and any Disposable added to it later is
        // disposed at once.
        disposables.dispose();
        showProgressDialog(false);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (deleteAllDialog != null) {
            // Allows state loss because the view can be torn down after the activity's state has
            // been saved.
            deleteAllDialog.dismissAllowingStateLoss();
        }
        super.onDestroyView();
        if (getTargetFragment() != null) {
            // When this fragment itself has a target, that target is told with code 1405 and
            // RESULT_OK that this screen closed.
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onClick(View v) {
        // Uses the same debounce time as item taps, so a tap on a row followed within a second by
        // a button click ignores the click.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;

            case R.id.btn_sync:
                // Nothing is removed locally before confirmation, so cancel has nothing to undo.
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnDeleteAllMessages, null, getActivity());
                MessageDialog.DialogActionListener okListener = new MessageDialog.DialogActionListener() {
                    @Override
                    public void onNegative(DialogFragment dialog) {
                    }

                    @Override
                    public void onPositive(DialogFragment dialog) {
                        AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnDeleteAllMessages_Ok, null, getActivity());
                        if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
                            // "all" is the id argument sent for delete-all.
                            deleteNotifications("all");
                        } else {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onNeutral(DialogFragment dialog) {
                    }
                };
                deleteAllDialog = MessageDialog.newInstance(R.string.delete_all_messages, R.string.delete_all_messages_desc);
                deleteAllDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.ok));
                deleteAllDialog.setListener(okListener);
                // This dialog keeps the default cancelable setting, since dismissing it leaves the
                // list unchanged.
                deleteAllDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                break;
        }
    }


    /**
     * cursor is a relative path: the first-page path or a trimmed nextCursor. paging false
     * replaces the list and true appends to it. Success updates nextCursor, the list, the
     * empty-state views and, for a push launch, opens the selected item.
     */
    private void loadNotifications(String cursor, final boolean paging) {
        if(showProgress) {
            showProgressDialog(true);
        }

        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        // The request runs on the IO scheduler, and all callbacks run on the main thread, where
        // views and the shared list are changed.
        notificationService.fetchNotificationPageByUrl(cursor, xToken)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<NotificationPage>>() {

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                        // Tracked so onStop and onDestroy can cancel it.
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<NotificationPage> response) {
                        showProgressDialog(false);
                        int statusCode = response.code();
                        // Only HTTP 200 is read as a page; any other status shows a
                        // service-unavailable dialog with that code.
                        if (statusCode == 200) {
                            // API errors arrive in response headers. Error code 0 means success.
                            // When no ApiError is parsed, nothing is shown and the list is left
                            // unchanged.
                            ApiError error = ApiError.fromResponse(response.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    NotificationPage page = response.body();
                                    if (page != null) {
                                        // Updated on every successful load, so a first-page load
                                        // also restarts paging from that page's next URL.
                                        nextCursor = page.getNextUrl();
                                        if (!paging) {
                                            notifications.clear();
                                        }
                                        // Appends even for a first page, because the clear above
                                        // already emptied the list.
                                        notifications.addAll(page.getNotifications());
                                        adapter.setNotifications(notifications);

                                        if (notifications.size() > 0) {
                                            if(homeFragment instanceof ChildHubFragment){
                                                // selectedId is refreshed from the home screen on
                                                // every non-empty load.
                                                selectedId = ((ChildHubFragment) homeFragment).getNotificationId();
                                            }
                                            if(fromFirebase){
                                                openSelectedNotification(true);
                                                fromFirebase = false;
                                            }

                                            syncButton.setVisibility(View.VISIBLE);
                                            emptyText.setVisibility(View.GONE);
                                        } else {
                                            syncButton.setVisibility(View.GONE);
                                            emptyText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    // Error code 401 shows no dialog here; other codes show the
                                    // server's message while the fragment is visible.
                                    if (error.getErrorCode() != 401) {
                                        if (!isHidden()) {
                                            MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!isHidden()) {
                                MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable,statusCode)).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // RxJava calls either onError or onComplete, not both, so the progress
                        // dialog and spinner are stopped here as well.
                        showProgressDialog(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        if (!isHidden()) {
                            // SocketTimeoutException is a subclass of IOException, so it must be
                            // tested first to get its own message.
                            if(e instanceof SocketTimeoutException){
                                if(!stopped){
                                    MessageDialog.newInstance(9199191,
                                            R.string.error,
                                            R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }

                            }else if(e instanceof IOException){
                                // Timeout and IO dialogs are skipped while stopped, because the
                                // failure comes from the request cancelled in onStop.
                                if(!stopped){
                                    MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }else{
                                // Any other failure shows its message, whether or not the fragment
                                // was stopped.
                                MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                        // The stop state is used up once a load ends, whichever way it ends.
                        if(stopped){
                            stopped = false;
                        }
                    }

                    @Override
                    public void onComplete() {
                        if(stopped){
                            stopped = false;
                        }

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Deletes by the given id; delete-all is the only caller and passes "all". It shows its own
     * progress dialog, which onError or onComplete dismisses.
     */
    private void deleteNotifications(String notifiId) {
        if(progressDialog==null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        notificationService.deleteNotifications(xToken, notifiId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<Object>>() {

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<Object> response) {
                        // isSuccessful accepts any 2xx status, not only 200.
                        if (response.isSuccessful()) {
                            ApiError error = ApiError.fromResponse(response.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    // On success the list is cleared locally rather than reloaded.
                                    notifications.clear();
                                    adapter.setNotifications(notifications);
                                    syncButton.setVisibility(View.GONE);
                                    emptyText.setVisibility(View.VISIBLE);
                                    // The badge is reset to 0 only when the home screen reports a
                                    // positive count, so no broadcast is sent when it is already
                                    // zero.
                                    if(homeFragment instanceof ChildHubFragment && ((ChildHubFragment) homeFragment).getNotificationBadge()>0){
                                        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_NOTIFICATION");
                                        intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE",0);
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                    }
                                } else {
                                    MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code())).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Timeout is tested first because it is also an IOException.
                        // ConnectException and UnknownHostException are IOException subclasses
                        // too, so all three share the connection-error dialog.
                        if(e instanceof SocketTimeoutException){
                            MessageDialog.newInstance(9199191,
                                    R.string.error,
                                    R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }else if(e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException){
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }else{
                            MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onComplete() {
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }

    /**
     * Runs after a confirmed swipe, when the item is already gone from the list. Success keeps it
     * gone and adjusts the badge; every other outcome reinserts deletedItem at deletedPosition.
     */
    private void deleteNotification(int id) {
        if(progressDialog==null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        notificationService.deleteNotification(xToken, id)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<Object>>() {

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<Object> response) {
                        if (response.isSuccessful()) {
                            ApiError error = ApiError.fromResponse(response.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    // Deleting an unseen item lowers the badge by one, for example
                                    // from 3 to 2. At a count of 0 nothing is sent, so the value
                                    // never goes below zero.
                                    if(!deletedItem.isSeen()){
                                        if(homeFragment instanceof ChildHubFragment) {
                                            int badgeCount = ((ChildHubFragment) homeFragment).getNotificationBadge();
                                            if (badgeCount > 0) {
                                                Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_NOTIFICATION");
                                                intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", badgeCount - 1);
                                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                            }
                                        }
                                    }

                                    // The list may have become empty from this deletion, which
                                    // switches to the empty-state text.
                                    if (notifications.size() > 0) {
                                        syncButton.setVisibility(View.VISIBLE);
                                        emptyText.setVisibility(View.GONE);
                                    } else {
                                        syncButton.setVisibility(View.GONE);
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                    // This return is the only path that keeps the item removed; a
                                    // non-zero error code, a missing ApiError or a non-2xx status
                                    // all fall through to the restore below.
                                    return;
                                } else {
                                    MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code())).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }

                        // Deletion did not succeed: put the swiped item back
                        notifications.add(deletedPosition, deletedItem);
                        adapter.setNotifications(notifications);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if(e instanceof SocketTimeoutException){
                            MessageDialog.newInstance(9199191,
                                    R.string.error,
                                    R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }else if(e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException){
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }else{
                            MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }

                        // Network and other failures also put the swiped item back at its old
                        // index.
                        notifications.add(deletedPosition, deletedItem);
                        adapter.setNotifications(notifications);
                    }

                    @Override
                    public void onComplete() {
                        // Dismissed here on the success path, since onNext does not dismiss it.
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }

    /**
     * Fetches the unseen count and rebroadcasts it locally as the badge value. Failures, non-2xx
     * responses, non-zero error codes and empty bodies send nothing and show no dialog.
     */
    private void loadBadgeCount() {
        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        notificationService.getUnseenNotificationCount(xToken)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<NotificationBadge>>() {

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<NotificationBadge> response) {
                        if (response.isSuccessful()) {
                            ApiError error = ApiError.fromResponse(response.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    NotificationBadge badge = response.body();
                                    if (badge != null) {
                                        int badgeCount = badge.getBadge();
                                        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_NOTIFICATION");
                                        intent.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", badgeCount);
                                        // Sent through LocalBroadcastManager, so only receivers in
                                        // this app process get the new badge.
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                    }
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
     * The details screen is added with this fragment as its target and request code 1405. Adding
     * and popping a fragment on top does not resume this one, so the overview page view is tracked
     * again here when that code comes back with RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1405 && resultCode == Activity.RESULT_OK) {
            AnalyticsTracker.getInstance().trackPageWithFlag(PageName.notifications_overview, null, false, getActivity());
        }
    }
}
