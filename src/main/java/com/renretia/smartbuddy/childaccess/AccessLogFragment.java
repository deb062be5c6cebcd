/*
 * Shows a paged, pull-to-refresh list of activity log entries. setupViews wires the list, an
 * endless-scroll listener and the refresh layout, then loads the first page from logUrl. Each
 * response either replaces or extends the shared entries list and stores nextUrl, which the scroll
 * listener uses to fetch the following page. Requests go through the raw-URL API call with the
 * stored token, the body is parsed with Gson, and failures appear as message dialogs. All
 * subscriptions go into one composite, cleared in onStop and disposed in onDestroy.
 */
package com.renretia.smartbuddy.childaccess;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.AccessLogAdapter;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.user.AccessLog;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.EndlessScrollListener;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class AccessLogFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private EndlessScrollListener scrollListener;
    private AccessLogAdapter adapter;
    /**
     * The adapter holds this same list instance. It is cleared and refilled in place, so
     * notifyDataSetChanged picks up the changes.
     */
    private ArrayList<AccessLog.AccessLogItem> entries;
    private Child child;
    private SmartBuddyApi2 apiService;
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * Relative path of the first page; a refresh always restarts from here.
     */
    private String logUrl = "user/activity/log?mode=parent";
    private SwipeRefreshLayout refreshLayout;
    /**
     * Overwritten by every successful parsed response, including a refresh. When it is empty or
     * null, scrolling loads nothing more.
     */
    private String nextUrl; // next Url
    /**
     * Time scale handed to the adapter. It stays 1 unless the enclosing ChildHubFragment provides
     * a calendar config.
     */
    private int childLevel = 1;

    /**
     * The child is stored as a parcelable argument, and onCreate reads it back from there.
     */
    public static AccessLogFragment newInstance(Child child) {
        AccessLogFragment accessLogFragment = new AccessLogFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.args.ARG_CHILD", child);
        accessLogFragment.setArguments(args);
        return accessLogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            child = getArguments().getParcelable("com.nets.smartbuddy.args.ARG_CHILD");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_activity, null, false, getActivity());
        rootView = inflater.inflate(R.layout.fragment_access_log, container, false);
        setupViews();

        return rootView;
    }

    /**
     * Resets the scroll listener's paging state before reloading page one with append false, so
     * the old entries are replaced rather than extended.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            scrollListener.resetState();
            fetchLogs(logUrl, false);
        }
    };

    private void setupViews() {
        // Looks two fragments up for ChildHubFragment. This has to run before the adapter is
        // built, because childLevel is only passed in at construction.
        if (getParentFragment() != null && getParentFragment().getParentFragment() != null &&
                getParentFragment().getParentFragment() instanceof ChildHubFragment) {
            AppConfig config = ((ChildHubFragment)(getParentFragment().getParentFragment())).getAccountStatus();
            if (config != null && config.getCalendarConfig() != null) {
                childLevel = config.getCalendarConfig().getDisplayTimeScale();
            }
        }
        ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.activity));
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        apiService = ApiClientFactory.createService(SmartBuddyApi2.class);
        // Must exist before the first fetch, because onSubscribe adds each new subscription to it.
        disposables = new io.reactivex.disposables.CompositeDisposable();
        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv_list_access_log);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Loads only when the last response gave a next link. A leading slash is removed,
                // so "/user/activity/log?page=2" becomes "user/activity/log?page=2", the same
                // relative form as logUrl.
                if (!TextUtils.isEmpty(nextUrl)) {
                    String url = nextUrl;
                    if (nextUrl.startsWith("/")) {
                        url = url.substring(1); // remove leading '/'
                    }
                    fetchLogs(url, true);
                }
            }
        };
        entries = new ArrayList<>();
        adapter = new AccessLogAdapter(entries, getActivity(), childLevel);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srf_refresh);
        refreshLayout.setOnRefreshListener(refreshListener);

        // Initial load of the first page, replacing the empty list.
        fetchLogs(logUrl, false);

    }

    private void fetchLogs(String url, final boolean append) {
        // Without a network no request is made, and only a connection-error dialog is shown.
        if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
            String token = PrefsStore.getInstance(getActivity()).getXToken();
            apiService.fetchRawByUrlWithToken(token, url)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<ResponseBody>>() {
                          @Override
                          public void onSubscribe(Disposable disposable) {
                              disposables.add(disposable);
                          }

                          @Override
                          public void onNext(Response<ResponseBody> response) {
                              // The refresh spinner is stopped on any response, before its
                              // contents are checked.
                              if (refreshLayout.isRefreshing()) {
                                  refreshLayout.setRefreshing(false);
                              }
                              if (null != response) {
                                  // Only code 200 is processed further; any other code shows the
                                  // temporarily-unavailable message with that code. When the error
                                  // object from the headers is null, nothing is shown at all.
                                  if (response.code() == 200) {
                                      ApiError apiError = ApiError.fromResponse(response.headers());
                                      if (apiError != null) {
                                          if (apiError.getErrorCode() == 0) {
                                              ResponseBody body = response.body();
                                              if (null != body) {
                                                  Gson converter = new Gson();
                                                  try {
                                                      AccessLog log = converter.fromJson(body.string(),
                                                              AccessLog.class);
                                                      if (null != log) {
                                                          // nextUrl is updated even when items is null, so
                                                          // paging always follows the latest response.
                                                          nextUrl = log.getNextUrl();
                                                          if (null != log.getItems()) {
                                                              // With append false (first page or refresh) the old
                                                              // entries are dropped; with append true (scroll) the
                                                              // new items go after the existing ones.
                                                              if (!append) {
                                                                  entries.clear();
                                                              }
                                                              entries.addAll(log.getItems());
                                                              adapter.notifyDataSetChanged();
                                                          }
                                                      }
                                                  } catch (IOException e1) {
                                                  }

                                              }
                                              // Ends the success path, so the error dialog below
                                              // is reached only for a nonzero error code.
                                              return;
                                          }

                                          MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage())
                                                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                      }
                                  } else {
                                      MessageDialog.newInstance(getString(R.string.error),
                                              getString(R.string.service_temporarily_unavailable, response.code()))
                                              .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                  }
                              }
                          }

                          @Override
                          public void onError(Throwable throwable) {
                              if (refreshLayout.isRefreshing()) {
                                  refreshLayout.setRefreshing(false);
                              }
                              // SocketTimeoutException is a subclass of IOException, so this check
                              // must come first to get the network-unavailable message. The next
                              // branch matches any IOException, including ConnectException and
                              // UnknownHostException.
                              if (throwable instanceof SocketTimeoutException) {
                                  MessageDialog.newInstance(9199191, R.string.error,
                                          R.string.network_not_available)
                                          .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                              } else if (throwable instanceof ConnectException || throwable instanceof UnknownHostException
                                      || throwable instanceof IOException) {
                                  MessageDialog.newInstance(R.string.error,
                                          R.string.connection_error)
                                          .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                              } else {
                                  // Any other error shows the throwable's own message, which can
                                  // be null.
                                  MessageDialog.newInstance(getString(R.string.error), throwable.getMessage())
                                          .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                              }
                          }

                          @Override
                          public void onComplete() {

                          }
                      }
                    );
        } else {
            MessageDialog.newInstance(R.string.error,
                    R.string.connection_error)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear disposes the active requests but leaves the composite usable for later fetches.
        // dispose in onDestroy ends it for good, and anything added after that is disposed at
        // once.
        disposables.clear();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }
}
