/*
 * Shows one news feed article. The fragment reads its title, relative URL and feed id from its
 * arguments, then loads the article from the app's API host into a WebView, sending the stored
 * X-Token as a header. The WebView client keeps API-host pages inside the view and sends every
 * other link to a custom tab, falling back to a plain view intent. When a page finishes loading, a
 * feed id other than -1 is marked read through FeedManager and broadcast locally as seen. Load
 * failures, a "Page Not Found" title, no network and a 403 from the mark-read call can each raise
 * a MessageDialog, gated by the resumed flag and the single errorDialog field.
 */
package com.renretia.smartbuddy.b.j.feed;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsIntent.Builder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.service.ApiResult;
import com.renretia.smartbuddy.service.ResultCallback;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedDetailFragment extends BaseFragment implements View.OnClickListener {

  private FeedManager feedLoader;

  private String title;
  private String detailUrl;
  private int feedId;
  /**
   * Gate for showError. It is set true in onCreate as well as in onResume, so the no-network error
   * raised from onCreateView, before the first onResume, can still show a dialog. onPause clears
   * it.
   */
  private boolean resumed = false;
  /**
   * The error dialog most recently shown by showError, kept so a newer error can replace it and
   * onDestroy can dismiss it.
   */
  private MessageDialog errorDialog;

  /**
   * Packs the three values into the arguments so they survive the fragment being recreated;
   * onCreate reads them back under the same keys.
   */
  public static FeedDetailFragment newInstance(String title, String detailUrl, int feedId) {
    FeedDetailFragment fragment = new FeedDetailFragment();
    Bundle bundle = new Bundle();
    bundle.putString("com.nets.smartbuddy.args.ARG_TITLE", title);
    bundle.putString("com.nets.smartbuddy.args.ARG_DETAIL_URL", detailUrl);
    bundle.putInt("com.nets.smartbuddy.args.ARG_FEED", feedId);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    resumed = true;
    if (getArguments() != null) {
      title = getArguments().getString("com.nets.smartbuddy.args.ARG_TITLE");
      detailUrl = getArguments().getString("com.nets.smartbuddy.args.ARG_DETAIL_URL");
      feedId = getArguments().getInt("com.nets.smartbuddy.args.ARG_FEED");
    }
    feedLoader = new FeedManager(getActivity());

      Bundle params = new Bundle();
      params.putString("title", CommonUtils.sanitize(title));
      AnalyticsTracker.getInstance().trackPageWithFlag(PageName.newsfeed_article, null, false, getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_feed_details, container, false);
    TextView titleView = view.findViewById(R.id.txt_title);
    WebView webView = view.findViewById(R.id.web_view);

    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setWebViewClient(new WebViewClient() {

      private boolean pageFinished = false;

      // Returning true stops the WebView from loading the URL itself, so it stays on the current
      // page while the URL is handed off. API-host URLs fall through to the default handling.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
          // Links outside the app's host open in a custom tab or external browser
          if (!url.startsWith("https://api-prod.example/")) {
              Bundle params = new Bundle();
              params.putString("title", CommonUtils.sanitize(title));
              params.putString("url", CommonUtils.sanitize(url));

              Builder builder = new Builder();
              try {
                builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
              } catch (ActivityNotFoundException e) {
                // No custom-tab handler was found, so a plain ACTION_VIEW intent is started from
                // the WebView's context.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext()
                    .startActivity(intent);
              }
              return true;
          }
        }catch (Exception e){

          }
        // Also reached when the handoff throws an exception, in which case the WebView handles the
        // URL itself.
        return super.shouldOverrideUrlLoading(view, url);
      }

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A not-found page is detected by its document title and reported as code 404, which is
        // the one HTTP code showError handles besides -1.
        if (!TextUtils.isEmpty(view.getTitle()) && view.getTitle()
                .equals("Page Not Found")) {
            showError(404);
        }

        // An id of -1 means there is no feed to mark. Otherwise the id is marked read on the
        // server, with feedCallback handling the reply, and broadcast locally as seen. This runs
        // on every finished page, including pages reached by links inside the WebView.
        if (feedId != -1) {
          List<Integer> idList = Collections.singletonList(feedId);
          feedLoader.markFeedsReadWithCallback(idList, feedCallback);
          markFeedSeen();
        }

        pageFinished = true;
      }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The WebView error code is mapped through normalizeErrorCode, and a dialog appears
            // only if the result is -1 or 404.
            showError(AppUtils.getInstance().normalizeErrorCode(errorCode, false));
        }

    });

    if (!TextUtils.isEmpty(title)) {
      titleView.setText(title);
    }

    if (!TextUtils.isEmpty(detailUrl)) {
      // The base URL already ends in "/", so a leading slash is dropped: "/news/12" becomes
      // "news/12", leaving a single slash after the host.
      if (detailUrl.startsWith("/")) {
        detailUrl = detailUrl.substring(1);
      }

      // When offline, nothing is loaded and the connection-error dialog (code -1) is shown
      // instead.
      if(CommonUtils.isNetworkAvailable((Context) getActivity())) {
          Map<String, String> headers = new HashMap<>();
          headers.put("X-Token", PrefsStore.getInstance(getActivity()).getXToken());
          webView.loadUrl("https://api-prod.example/" + detailUrl, headers);
      }else{
            showError(-1);
      }
    }

    view.findViewById(R.id.btn_back).setOnClickListener(this);
    return view;
  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.btn_back) {
      getActivity().onBackPressed();
    }
  }

  /**
   * Broadcasts the feed id in a one-element ArrayList so local receivers in the app can update
   * their seen state without a network call.
   */
  private void markFeedSeen() {
    Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_UPDATE_SEEN_FEED");
    ArrayList<Integer> idList = new ArrayList<>();
    idList.add(feedId);
    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_ID_FEED_UPDATE", idList);
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
  }

  /**
   * Handles the reply to the mark-read call. Only a 403 while the fragment is not hidden shows a
   * dialog; every other result is ignored.
   */
  private ResultCallback<Object> feedCallback = new ResultCallback<Object>() {
    @Override public void onResult(ApiResult<Object> result) {
      if (result.getCode() == 403 && !isHidden()) {
        MessageDialog dialog =
            MessageDialog.newInstance(result.getCode(), getString(R.string.error), result.getMessage());
        dialog.setListener(dialogListener);
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
      }
    }
  };

  /**
   * Shared by the 403 dialog and by showError's dialogs. Positive and negative do nothing, while
   * neutral leaves the article by popping the back stack.
   */
  private MessageDialog.DialogActionListener dialogListener = new MessageDialog.DialogActionListener() {
    @Override public void onPositive(DialogFragment dialog) {

    }

    @Override public void onNegative(DialogFragment dialog) {

    }

    @Override public void onNeutral(DialogFragment dialog) {
      getFragmentManager().popBackStack();
    }
  };


    @Override public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Does nothing unless resumed. It first dismisses any earlier error dialog, so at most one
     * dialog from here is on screen. It then builds a dialog only for -1 (connection error) or 404
     * (service-unavailable text formatted with the code); any other code just clears the old
     * dialog.
     */
    private void showError(int code) {
        if(resumed) {
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }

            if (code == -1)
                errorDialog = MessageDialog.newInstance(code, getString(R.string.error), getString(R.string.connection_error));
            else if (code == HttpURLConnection.HTTP_NOT_FOUND)
                errorDialog = MessageDialog.newInstance(code, getString(R.string.error), getString(R.string.service_temporarily_unavailable, code));

            if (errorDialog != null) {
                errorDialog.setListener(dialogListener);
                errorDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
    }

    private void dismissErrorDialog(){
        if(errorDialog !=null && getFragmentManager()!=null){
            // dismissAllowingStateLoss is used because onDestroy may run after the state has been
            // saved, when a plain dismiss would throw.
            errorDialog.dismissAllowingStateLoss();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        dismissErrorDialog();
    }
}
