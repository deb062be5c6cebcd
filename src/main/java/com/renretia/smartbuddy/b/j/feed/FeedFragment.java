/*
 * Shows a scrollable news feed with pull-to-refresh, endless paging, swipe actions and a
 * multi-select edit mode. When created with encoded ids, it shows a read-only list of shared
 * entries instead. Every load goes through loadFeed, which fetches a page by URL, fetches the
 * shared ids, or asks the feed manager to refresh the unseen count so that onChanged can start the
 * fetch. subscribeFeed and handleFeedResponse append results to feedItems and keep the next-page
 * cursor. Seen-state changes travel as local broadcasts into seenFeedReceiver, which updates the
 * same list the adapter shows, and setEditMode switches swipe, refresh and paging together.
 */
package com.renretia.smartbuddy.b.j.feed;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.adapter.FeedAdapter;
import com.renretia.smartbuddy.adapter.OnItemClickListener;
import com.renretia.smartbuddy.adapter.OnSelectionChangedListener;
import com.renretia.smartbuddy.adapter.SwipeTouchHelper;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.callback.ActionCallback;
import com.renretia.smartbuddy.callback.BooleanCallback;
import com.renretia.smartbuddy.callback.StartStopListener;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.feed.FeedEntry;
import com.renretia.smartbuddy.model.user.feed.FeedIds;
import com.renretia.smartbuddy.model.user.feed.FeedPage;
import com.renretia.smartbuddy.receiver.AppChooserReceiver;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.EndlessScrollListener;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.Observable;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public class FeedFragment extends BaseFragment implements View.OnClickListener, BooleanCallback,
    StartStopListener, SwipeTouchHelper.SwipeActionListener {

  /**
   * API client created once in onCreate and used by loadFeed for both the page-by-URL request and
   * the shared-id request.
   */
  private SmartBuddyApi2 feedService;
  /**
   * Filled by showSharedFeed from the share argument; a non-null value is what setEditMode and
   * onComplete check to keep editing, swipe and refresh off.
   */
  private List<Integer> sharedFeedIds;
  /**
   * Collects every feed subscription; onStop clears it so pending responses stop reaching the
   * views, and onDestroy disposes it.
   */
  private io.reactivex.disposables.CompositeDisposable disposables;
  private SwipeRefreshLayout refreshLayout;
  private RecyclerView feedList;
  /**
   * List the adapter displays; markIdsSeen and collectUnread hand back a list that replaces it, so
   * each replacement must be passed to the adapter through updateItems.
   */
  private List<FeedEntry> feedItems;
  private FeedAdapter feedAdapter;
  private FeedManager feedSelectionHelper;
  private ImageView backButton;
  private ImageView syncButton;
  private TextView markAsReadText;
  private TextView shareText;
  private TextView selectAllText;
  private TextView doneText;
  private RelativeLayout editMenuLayout;
  private SwipeTouchHelper swipeTouchHelper;
  /**
   * Base64 text read from the fragment argument in onCreateView; null or empty selects the normal
   * feed.
   */
  private String sharedFeedArgs;
  private TextView titleText;

  /**
   * Next-page path taken from the last FeedPage; while it is empty, onLoadMore does not fetch.
   */
  private String nextCursor;
  private EndlessScrollListener endlessScrollListener;
  /**
   * elapsedRealtime in milliseconds of the last item tap that passed the double-tap check.
   */
  private long lastClickTime = 0;
  /**
   * Set by Select all and reset by setEditMode; it changes which entries the mark-as-read button
   * collects.
   */
  private boolean allSelected = false;

  // regards the pull down refresh
  private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
    // Clears the list and resets the endless-scroll state so paging starts again from the first
    // page. Swipe stays off until setEditMode(false) runs after a response arrives. Without a
    // network nothing is requested and the list stays empty. byFeedUrl is false here, so outside
    // shared mode loadFeed only requests the unseen-count refresh and the fetch itself happens in
    // onChanged.
    @Override
    public void onRefresh() {
      feedItems.clear();
      feedAdapter.updateItems(feedItems);
      endlessScrollListener.resetState();
      swipeTouchHelper.setSwipeEnabled(false);
      if (CommonUtils.isNetworkAvailable(getActivity())) {
        loadFeed("feed/recent?filter=mixed", false);
      }
    }
  };

  /**
   * Recomputes the edit bar after each checkbox change. The label switches to deselect-all only
   * when every row is checked: 3 of 3 shows deselect-all, 2 of 3 shows select-all. Mark-as-read is
   * enabled for any non-empty selection, but share turns off above five entries, so 5 selected
   * enables share and 6 disables it.
   */
  private OnSelectionChangedListener selectionListener = new OnSelectionChangedListener() {
    @Override
    public void onSelectionChanged() {
      List<FeedEntry> selectedList = feedAdapter.filterByChecked(true);

      if (selectedList.size() != feedAdapter.getItemCount()) {
        selectAllText.setText(getString(R.string.select_all_label));
      } else {
        selectAllText.setText(getString(R.string.deselect_all_label));
      }

      if (selectedList.size() > 0) {
        boolean isOverLimit = selectedList.size() > 5;
        updateMarkAsReadButton(false);
        updateShareButton(isOverLimit);
      } else {
        updateMarkAsReadButton(true);
        updateShareButton(true);
      }
    }
  };

  /**
   * Applies seen-state updates from any local sender, this fragment included. An empty or missing
   * id list leaves the list untouched. Otherwise the list returned by markIdsSeen becomes
   * feedItems and is pushed to the adapter before a full redraw.
   */
  BroadcastReceiver seenFeedReceiver = new BroadcastReceiver() {
    public void onReceive(final Context pContext, final Intent pIntent) {

      String action = pIntent.getAction();

      switch (action) {
        case "com.nets.smartbuddy.actions.ACTION_UPDATE_SEEN_FEED":
          Bundle bundle = pIntent.getExtras();
          ArrayList<Integer> updatedIds = bundle.getIntegerArrayList("com.nets.smartbuddy.extras.EXTRA_ID_FEED_UPDATE");

          if (updatedIds != null && !updatedIds.isEmpty()) {
            feedItems = feedSelectionHelper.markIdsSeen(feedItems, updatedIds);
            feedAdapter.updateItems(feedItems);
            feedAdapter.notifyDataSetChanged();
          }
          break;
      }

    }
  };

  private OnItemClickListener itemClickListener = new OnItemClickListener() {
    @Override
    public void onItemClick(View view, int position) {

      // avoid double tapping. simple elapsedRealTime solution.
      if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
        // Taps within 1000 ms of the last accepted tap are dropped: with the last tap at 5000 ms,
        // a tap at 5800 returns here and a tap at 6000 goes on.
        return;
      }
      // The time is recorded before the position check, so a tap on an invalid position still
      // starts a new 1000 ms window.
      lastClickTime = SystemClock.elapsedRealtime();

      // Guards against positions that went stale after the list was cleared or replaced.
      if (feedItems == null || (position < 0 || position >= feedItems.size())) {
        return;
      }

      FeedEntry entry = feedItems.get(position);
      // Only entries with a non-empty url or refUrl react. url takes priority and opens in the
      // in-app detail page; refUrl alone is handed to another app through ACTION_VIEW.
      if (entry != null
          && entry.getItem() != null
          && (
              (entry.getItem().getUrl() != null && !TextUtils.isEmpty(entry.getItem().getUrl()))
              || (entry.getItem().getRefUrl() != null  && !TextUtils.isEmpty(entry.getItem().getRefUrl()))
          )
      ) {
        if (!TextUtils.isEmpty(entry.getItem().getUrl())) {
          Fragment fragment = null;
          // Stays -1 for entries the feed manager reports as unread and takes the item id
          // otherwise.
          int readId = -1;

          if (!feedSelectionHelper.isUnread(entry)) {
            readId = entry.getItem().getId();
          }

          fragment = FeedDetailFragment.newInstance(entry.getItem().getTitle(), entry.getItem().getUrl(), readId);
          // The detail page is added on top of the list inside feed_container and pushed to the
          // back stack, which the back handler set in registerActivityCallback pops.
          FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
          transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
              R.animator.slide_in_right, R.animator.slide_out_left);
          transaction.add(R.id.feed_container, fragment, FeedDetailFragment.class.getSimpleName());
          transaction.addToBackStack(FeedDetailFragment.class.getSimpleName());
          transaction.commit();
        } else if (!TextUtils.isEmpty(entry.getItem().getRefUrl())){
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getItem().getRefUrl())));
        }
      }

    }
  };

  /**
   * Registered by launchShareIntent while the newer chooser is open; any ACTION_SHARE_FEED
   * broadcast it receives ends edit mode, and onResume unregisters it.
   */
  BroadcastReceiver shareResultReceiver = new BroadcastReceiver() {

    public void onReceive(final Context pContext, final Intent pIntent) {
      setEditMode(false);
    }

  };

  public FeedFragment() {

  }

  /**
   * Stores the encoded id string under the argument key that onCreateView reads back; null or
   * empty gives the normal feed.
   */
  public static FeedFragment newInstance(final String pShareData) {
    final FeedFragment fragment = new FeedFragment();
    final Bundle bundle = new Bundle();

    bundle.putString("com.nets.smartbuddy.args.ARG_SHARED_FEED_IDS", pShareData);
    fragment.setArguments(bundle);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before any view exists, so both objects outlive view recreation until onDestroy.
    feedService = ApiClientFactory.createService(SmartBuddyApi2.class);
    disposables = new io.reactivex.disposables.CompositeDisposable();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view =  inflater.inflate(R.layout.fragment_feed, container, false);

    trackNewsfeedView();
    if (getArguments() != null) {
      sharedFeedArgs = getArguments().getString("com.nets.smartbuddy.args.ARG_SHARED_FEED_IDS");
    }

    titleText = (TextView) view.findViewById(R.id.txt_title);
    selectAllText = (TextView) view.findViewById(R.id.txt_left_text);
    doneText = (TextView) view.findViewById(R.id.txt_right_text);
    selectAllText.setText(R.string.select_all_label);
    doneText.setText(R.string.done);


    markAsReadText = (TextView) view.findViewById(R.id.txt_mark_as_read);
    shareText = (TextView) view.findViewById(R.id.txt_share);
    editMenuLayout = (RelativeLayout) view.findViewById(R.id.rl_feed_edit_menu);
    backButton = (ImageView) view.findViewById(R.id.btn_back);
    syncButton = (ImageView) view.findViewById(R.id.btn_sync);
    syncButton.setVisibility(View.VISIBLE);
    // The sync icon works as the edit toggle: a click reaches onClick, which calls
    // setEditMode(true).
    syncButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_feed_selector));
    syncButton.setOnClickListener(this);

    selectAllText.setOnClickListener(this);
    doneText.setOnClickListener(this);

    markAsReadText.setOnClickListener(this);
    shareText.setOnClickListener(this);
    // Both actions start disabled because nothing is selected yet.
    updateMarkAsReadButton(true);
    updateShareButton(true);
    feedSelectionHelper = new FeedManager(getActivity());

    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
    feedList = (RecyclerView) view.findViewById(R.id.list_feed);

    // Hidden in the normal feed; showSharedFeed shows it again as a close button.
    view.findViewById(R.id.btn_back).setVisibility(View.GONE);
    view.findViewById(R.id.btn_back).setOnClickListener(this);
    ((TextView)view.findViewById(R.id.txt_title)).setText(R.string.newsfeed);

    // setup feed list
    feedItems = new ArrayList<>();
    feedAdapter = new FeedAdapter(getActivity(), feedItems);
    feedAdapter.setOnItemClickListener(itemClickListener);
    feedAdapter.setOnSelectionChangedListener(selectionListener);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    feedList.setLayoutManager(layoutManager);
    // Stable ids let the RecyclerView keep row views across the full notifyDataSetChanged calls
    // used throughout.
    feedAdapter.setHasStableIds(true);
    feedList.setAdapter(feedAdapter);
    // Reveals the mark-as-read and share icons behind each row's foreground view and reports taps
    // on them to onItemAction.
    swipeTouchHelper = new SwipeTouchHelper(getActivity(), feedList);
    swipeTouchHelper.setSwipeOptionViews(R.id.img_mark_as_read, R.id.img_share)
        .setSwipeable(R.id.view_foreground, R.id.view_background, this);
    feedList.addOnItemTouchListener(swipeTouchHelper);

    endlessScrollListener = new EndlessScrollListener(layoutManager) {
      @Override
      public void onLoadMore(int pPage, int pTotalItemsCount, RecyclerView pView) {

        // Paging stops once the server returns no next URL. A leading slash is dropped, so "/abc"
        // becomes "abc", matching the relative form of the first-page path.
        if (!TextUtils.isEmpty(nextCursor)) {

          if (CommonUtils.isNetworkAvailable(getActivity())) {
            String nextUrlCursor = nextCursor;

            if (nextCursor.startsWith("/")) {
              nextUrlCursor = nextCursor.substring(1);
            }
            // byFeedUrl true fetches this page directly, and handleFeedResponse appends it to the
            // current list.
            loadFeed(nextUrlCursor, true);
          }
        }
      }
    };

    feedList.addOnScrollListener(endlessScrollListener);
    refreshLayout.setOnRefreshListener(refreshListener);

    // Initial load: the normal feed without a share argument, otherwise the shared entries. When
    // offline, the error dialog appears only while the fragment is visible.
    if (CommonUtils.isNetworkAvailable(getActivity())) {
      if (TextUtils.isEmpty(sharedFeedArgs)) {
        loadFeed("feed/recent?filter=mixed", false);
      } else {
        showSharedFeed();
      }
    } else {
      if (!isHidden()) {
        MessageDialog.newInstance(R.string.error, R.string.connection_error)
            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
      }
    }

    registerActivityCallback();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    Fragment parentFragment = getParentFragment();
    // Hides the hub header whether this fragment sits directly in the hub or one level deeper; the
    // deeper case also hides the bottom navigation.
    if (parentFragment instanceof ChildHubFragment) {
      ((ChildHubFragment) parentFragment).setHomeHeaderVisible(false);
    } else if (parentFragment.getParentFragment() instanceof ChildHubFragment) {
      ((ChildHubFragment) parentFragment.getParentFragment()).hideHeader();
      ((ChildHubFragment) parentFragment.getParentFragment()).setBottomNavVisible(false);
    }

    // Seen updates are received from each resume until onDestroy, including broadcasts this
    // fragment sends itself.
    IntentFilter seenFilter = new IntentFilter();
    seenFilter.addAction("com.nets.smartbuddy.actions.ACTION_UPDATE_SEEN_FEED");
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(seenFeedReceiver, seenFilter);

    // the share result receiver may not be registered
    try {
      // Ends the share-result listening that launchShareIntent started, once the user is back on
      // this screen.
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(shareResultReceiver);
    } catch (Exception e) {
    }
  }

  @Override
  public void onStop() {
    // clear leaves the container usable for subscriptions made after a restart, whereas dispose in
    // onDestroy makes it reject any later ones.
    disposables.clear();

    super.onStop();
  }

  @Override
  public void onDestroy() {
    disposables.dispose();

    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(seenFeedReceiver);
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Drops the back handler so the activity stops routing back presses to a fragment that has no
    // view.
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity()).setBackPressListener(null);
    }
  }

  /**
   * true greys the label and icon and blocks clicks; false applies the blue enabled style.
   */
  private void updateMarkAsReadButton(boolean isDisabled) {
    markAsReadText.setEnabled(!isDisabled);
    if (isDisabled) {
      markAsReadText.setTextColor(getResources().getColor(R.color.warm_grey_two_color));
      markAsReadText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mark_as_read_small_gray, 0, 0, 0);
    } else {
      markAsReadText.setTextColor(getResources().getColor(R.color.mid_blue_color));
      markAsReadText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mark_as_read_small, 0, 0, 0);
    }
  }

  private void updateShareButton(boolean isDisabled) {
    shareText.setEnabled(!isDisabled);
    if (isDisabled) {
      shareText.setTextColor(getResources().getColor(R.color.warm_grey_two_color));
      shareText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_small_grey, 0, 0, 0);
    } else {
      shareText.setTextColor(getResources().getColor(R.color.mid_blue_color));
      shareText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_small_blue, 0, 0, 0);
    }
  }

  /* START OF SHARED FEED SECTION */
  private void showSharedFeed() {
    // Puts the header in close-button form and turns off refresh and swipe before loading. The
    // argument decodes to ids joined by '-', so an encoding of "12-34" yields [12, 34]. A decode
    // or parse failure is caught and loadFeed is then never reached.
    try {
      backButton.setVisibility(View.VISIBLE);
      backButton.setImageResource(R.drawable.ic_close_share_feed);
      titleText.setVisibility(View.INVISIBLE);
      syncButton.setVisibility(View.GONE);
      refreshLayout.setEnabled(false);
      swipeTouchHelper.setSwipeEnabled(false);

      String decodedId = new String(Base64.decode(sharedFeedArgs.getBytes(), Base64.DEFAULT));
      String[] feedIds = decodedId.split("-");
      sharedFeedIds = new ArrayList<>();
      for (String strId : feedIds) {
        sharedFeedIds.add(Integer.parseInt(strId));
      }

      // A null URL with byFeedUrl false takes the shared-id branch, because sharedFeedIds now
      // holds at least one id.
      loadFeed(null, false);
    } catch (Exception e) {
    }

  }

  /**
   * When the host is MainActivity, a back press first closes an open detail page and re-tracks the
   * feed view; otherwise it hands back to the hub.
   */
  private void registerActivityCallback() {
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity()).setBackPressListener(new ActionCallback() {

        @Override
        public void onAction() {
          if (getChildFragmentManager().findFragmentById(R.id.feed_container) instanceof FeedDetailFragment) {
            getChildFragmentManager().popBackStack();
            // trigger analytics
            trackNewsfeedView();
          } else if (getParentFragment() instanceof ChildHubFragment) {
            ((ChildHubFragment) getParentFragment()).handleBack();
          }
        }

      });
    }
  }

  /**
   * Chooses one of three paths. It fetches a page when byFeedUrl is set and the URL is non-null,
   * or the shared entries when ids are present. Otherwise it asks for an unseen-count refresh with
   * this fragment as the callback and builds no request here. The token is read from preferences
   * on every call.
   */
  private void loadFeed(final String feedUrl, final boolean byFeedUrl) {
    String xToken = PrefsStore.getInstance(getActivity()).getXToken();
    final Observable<Response<FeedPage>> feedObservable;

    if (byFeedUrl && feedUrl != null) {
      feedObservable = feedService.fetchFeedPageByUrl(feedUrl, xToken);
    } else if (sharedFeedIds != null && !sharedFeedIds.isEmpty()) {
      feedObservable = feedService.getFeedList(xToken, new FeedIds(sharedFeedIds));
    } else {
      // No request here; the recent page is loaded from onChanged when the refresh reports true.
      feedObservable = null;
      // refresh unseen count
      feedSelectionHelper.refreshUnseenCount(true, this);
    }

    if (feedObservable == null) return;

    subscribeFeed(feedObservable);
  }

  @Override
  public void onChanged(boolean isUnseenCleared) {
    // A false flag leaves the list as it stands, so after a pull-to-refresh it can stay empty.
    if (isUnseenCleared) {
      // refetch latest feeds
      loadFeed("feed/recent?filter=mixed", true);
    }

  }

  public void trackNewsfeedView() {
    AnalyticsTracker.getInstance().trackPageWithFlag(PageName.newsfeed_home, null, false, getActivity());
  }

  private void setEditMode(boolean isEditMode) {
    // Shared mode forces list-only behaviour and skips the checkbox and label reset below.
    if (sharedFeedIds != null)  {
        // prohibit features in shared feeds. only list available.
        swipeTouchHelper.setSwipeEnabled(false);
        refreshLayout.setEnabled(false);
        feedList.setNestedScrollingEnabled(false);
        endlessScrollListener.setLoadingDisabled(true);
    } else {
      // Entering edit mode stops paging, refresh and swipe and shows the select/done bar; leaving
      // restores them and shows the edit icon again.
      if (isEditMode) {
        feedList.setNestedScrollingEnabled(false);
        endlessScrollListener.setLoadingDisabled(true);
        refreshLayout.setEnabled(false);
        swipeTouchHelper.setSwipeEnabled(false);
        editMenuLayout.setVisibility(View.VISIBLE);
        doneText.setVisibility(View.VISIBLE);
        selectAllText.setVisibility(View.VISIBLE);
        syncButton.setVisibility(View.GONE);
      } else {
        feedList.setNestedScrollingEnabled(true);
        endlessScrollListener.setLoadingDisabled(false);
        refreshLayout.setEnabled(true);
        swipeTouchHelper.setSwipeEnabled(true);
        editMenuLayout.setVisibility(View.GONE);
        doneText.setVisibility(View.GONE);
        selectAllText.setVisibility(View.GONE);
        syncButton.setVisibility(View.VISIBLE);
      }

      // On every call outside shared mode, all checkboxes end up cleared and allSelected is false,
      // so each entry starts unselected.
      feedAdapter.setAllChecked(isEditMode);
      feedAdapter.setAllCheckedAndNotify(false);
      allSelected = false;
      swipeTouchHelper.setSwipeListener(null);
      feedAdapter.notifyDataSetChanged();
    }

  }

  /**
   * The ids are copied into an ArrayList because seenFeedReceiver reads the extra back with
   * getIntegerArrayList.
   */
  private void broadcastSeenUpdate(final List<Integer> pSeenIds) {
    Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_UPDATE_SEEN_FEED");
    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_ID_FEED_UPDATE", new ArrayList<>(pSeenIds));
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
  }

  /**
   * Sent when the close button is pressed in shared mode; the receiver is registered outside this
   * class.
   */
  private void broadcastCloseSharedFeed() {
    Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_CLOSE_SHARED_FEED");
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
  }

  @Override
  public void onClick(View v) {
    List<FeedEntry> selectedList;
    List<Integer> seenIds;

    switch (v.getId()) {
      case R.id.txt_left_text:
        // The label text itself records the toggle state; the select-all text means the next tap
        // checks every row.
        if (selectAllText.getText().equals(getString(R.string.select_all_label))) {
          selectAllText.setText(getString(R.string.deselect_all_label));
          allSelected = true;
          feedAdapter.setAllCheckedAndNotify(true);
        } else {
          allSelected = false;
          selectAllText.setText(getString(R.string.select_all_label));
          feedAdapter.setAllCheckedAndNotify(false);
        }
        feedAdapter.notifyDataSetChanged();
        break;

      case R.id.txt_right_text:
        setEditMode(false);
        break;

      case R.id.btn_back:
        broadcastCloseSharedFeed();
        break;

      case R.id.btn_sync:
        setEditMode(true);
        break;

      case R.id.txt_mark_as_read:
        // When allSelected is false, the checked entries are marked seen and their ids broadcast.
        // When it is true, filterByChecked(false) picks the unchecked entries for markFeedsRead,
        // while the broadcast carries the ids of the checked ones.
        selectedList = feedAdapter.filterByChecked(!allSelected);
        seenIds = feedSelectionHelper.collectIds(selectedList, true);

        if (allSelected) {
          List<FeedEntry> totalSelectedList = feedAdapter.filterByChecked(true);
          List<Integer> updateIds = feedSelectionHelper.collectIds(totalSelectedList, true);
          broadcastSeenUpdate(updateIds);
          feedSelectionHelper.markFeedsRead(seenIds, this);
        } else {
          feedSelectionHelper.markFeedsSeen(seenIds, this);
          broadcastSeenUpdate(seenIds);
        }
        break;

      case R.id.txt_share:
        selectedList = feedAdapter.filterByChecked(true);
        shareItems(selectedList);
        break;

    }
  }

  /**
   * A null list is ignored; an empty one still goes on to build the share text from no ids.
   */
  private void shareItems(final List<FeedEntry> pItems) {
    if (pItems == null) {
      return;
    }

    List<Integer> ids = feedSelectionHelper.collectIds(pItems, false);
    launchShareIntent(ids);
  }

  private void launchShareIntent(final List<Integer> pIds) {

    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    // The message text is followed on a new line by the URL the feed manager builds from the ids.
    String postMessage = getString(R.string.share_message) + '\n' + feedSelectionHelper.buildShareUrl(pIds);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, postMessage);
    Intent intentChooser = null;
    // From Lollipop MR1 on, the chooser reports the picked target through a PendingIntent to
    // AppChooserReceiver, and edit mode ends only when ACTION_SHARE_FEED arrives. On older
    // versions edit mode ends before the chooser opens.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      Intent broadcastIntent = new Intent(getActivity(), AppChooserReceiver.class);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0,
          broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      intentChooser = Intent.createChooser(shareIntent, null, pendingIntent.getIntentSender());
      // listen for the chooser result.
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(shareResultReceiver, new IntentFilter("com.nets.smartbuddy.actions.ACTION_SHARE_FEED"));
    } else {
      setEditMode(false);
      intentChooser = Intent.createChooser(shareIntent, null);
    }

    startActivity(intentChooser);
  }

  /**
   * Success requires the ApiError parsed from the headers to be non-null with code 0. A null
   * result drops the response without a message, and a non-zero code shows the server's message
   * while the fragment is visible.
   */
  private void handleFeedResponse(final Response<FeedPage> pResponse) {
    ApiError apiError = ApiError.fromResponse(pResponse.headers());

    if (apiError != null) {
      if (apiError.getErrorCode() == 0) {
        FeedPage feedPage = pResponse.body();
        if (feedPage != null) {
          // for endless scrolling
          this.nextCursor = feedPage.getNextUrl();
          // Entries are appended, so after a refresh cleared the list this fills the first page,
          // and while paging it extends the list.
          feedItems.addAll(feedPage.getFeeds());
          feedAdapter.notifyDataSetChanged();

          // Only a two-element result of [entries, unreadIds] is used; any other shape leaves
          // feedItems unchanged. The unread ids go to markFeedsSeen with no callback.
          List<Object> unreadExtractorResult = feedSelectionHelper.collectUnread(feedItems);
          if (unreadExtractorResult != null && unreadExtractorResult.size() == 2) {
            feedItems = (List<FeedEntry>) unreadExtractorResult.get(0);
            List<Integer> unreadIds = (List<Integer>) unreadExtractorResult.get(1);
            feedSelectionHelper.markFeedsSeen(unreadIds,  null /* no state callback required */);
          }

          feedAdapter.updateItems(feedItems);
          // Runs after every page. It re-enables the swipe and refresh that onRefresh turned off
          // and clears all checkboxes.
          setEditMode(false); // force edit mode off.
        }
      } else {
        if (!isHidden()) {
          MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage())
              .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
      }
    }
  }

  /**
   * Nothing is shown while hidden. A timeout gets its own dialog code, and ConnectException and
   * UnknownHostException are IOException subclasses, so all three get the connection message.
   * Anything else shows the raw exception message.
   */
  private void handleError(final Throwable pError) {
    if (!isHidden()) {
      if (pError instanceof SocketTimeoutException) {
        MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available)
            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
      } else if (pError instanceof ConnectException
          || pError instanceof UnknownHostException
          || pError instanceof IOException) {
        MessageDialog.newInstance(R.string.error, R.string.connection_error)
            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
      } else {
        MessageDialog.newInstance(getString(R.string.error), pError.getMessage())
            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
      }
    }
  }

  private void subscribeFeed(final Observable<Response<FeedPage>> pFeedObservable) {
    // The request runs on the IO scheduler and results come back on the main thread because every
    // handler touches views. Each Disposable joins disposables on subscribe, so onStop can cancel
    // it.
    pFeedObservable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.Observer<Response<FeedPage>>() {

          @Override
          public void onSubscribe(io.reactivex.disposables.Disposable d) {
            disposables.add(d);
          }

          @Override
          public void onNext(Response<FeedPage> pResponse) {
            // Only HTTP 200 is parsed; any other status, such as 503, is shown in the
            // temporary-unavailable message.
            if (pResponse.code() == 200) {
              handleFeedResponse(pResponse);
            } else {
              // non-200 response
              if (!isHidden()) {
                MessageDialog.newInstance(getString(R.string.error),
                    getString(R.string.service_temporarily_unavailable, pResponse.code()))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
              }
            }
          }

          @Override
          public void onError(Throwable pT) {
            // The refresh spinner is stopped on both error and completion.
            if (refreshLayout.isRefreshing()) {
              refreshLayout.setRefreshing(false);
            }

            handleError(pT);
          }

          @Override
          public void onComplete() {
            if (refreshLayout.isRefreshing()) {
              refreshLayout.setRefreshing(false);
            }

            // Shared mode re-applies its locks after every load.
            if (sharedFeedIds != null) {
              swipeTouchHelper.setSwipeEnabled(false);
              refreshLayout.setEnabled(false);
            }

          }
        });
  }

  @Override
  public void onStart2() {
    // Returns the screen to normal mode with every selection cleared.
    setEditMode(false); // force back to default mode.
  }

  @Override
  public void onStop2() {
    // Requests an unseen-count refresh with false, so onChanged does not fetch the recent page.
    feedSelectionHelper.refreshUnseenCount(false, this);
  }

  /**
   * pPosition indexes feedItems directly. Swipe mark-as-read acts only on entries the feed manager
   * does not report as unread, sending a one-id list to markFeedsSeen and to the broadcast. Swipe
   * share wraps the single entry in a list and follows the same path as multi-select share.
   */
  @Override
  public void onItemAction(final int pImageId, final int pPosition) {
    List<Integer> seenIds;
    FeedEntry entry = feedItems.get(pPosition);
    List<FeedEntry> selectedList;
    switch (pImageId) {
      case R.id.img_mark_as_read:
        if (!feedSelectionHelper.isUnread(entry)) {
          seenIds = Collections.singletonList(entry.getItem().getId());
          feedSelectionHelper.markFeedsSeen(seenIds, (StartStopListener) null);
          broadcastSeenUpdate(seenIds);

        }
        break;

      case R.id.img_share:
        if (entry.getItem() != null) {
          selectedList = Collections.singletonList(entry);
          shareItems(selectedList);
        }
        break;

      default:
        break;
    }
  }
}
