/*
 * Shows one notification's HTML page in a WebView, loaded from the notification host with the
 * user's X-Token header. It tells the server the notification was seen and lets the user delete it
 * after a confirmation dialog. newInstance packs the arguments, onCreate reads them and sets up
 * the API service, and onCreateView builds the URL, starts the load and starts the seen request.
 * Server outcomes reach other screens as local broadcasts: the seen position, a decremented badge
 * and the deleted ID. Both RxJava requests share one CompositeDisposable, which is cleared in
 * onStop and disposed in onDestroy. showError uses the isResumed flag, and errorDialog holds
 * whichever dialog is current.
 */
package com.renretia.smartbuddy.b.notification;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

public class NotificationDetailsFragment extends BaseFragment implements View.OnClickListener {
    private ProgressDialog progressDialog;
    /**
     * Holds the subscriptions of the seen and delete requests so that onStop and onDestroy can
     * cancel them in flight.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    private SmartBuddyApi2 notificationService;

    private int notificationId;
    private int notificationPosition;

    private String notificationTitle;
    private String notificationUrl;
    private int userId;

    /**
     * Read by showError; onCreate and onResume set it and onPause clears it.
     */
    private boolean isResumed = false;
    /**
     * Elapsed-realtime timestamp of the last accepted click, used for the one-second debounce in
     * onClick.
     */
    private long lastClickTime = 0;

    /**
     * Holds the current error dialog or the delete confirmation, so one dialog at a time can be
     * dismissed from showError, onDestroyView and onDestroy.
     */
    private MessageDialog errorDialog;

    private boolean isSeen;
    private boolean isFirebase;

    /**
     * Everything goes into the fragment arguments, so the values are read back in onCreate,
     * including after the system recreates the fragment.
     */
    public static NotificationDetailsFragment newInstance(int position, int userId, int notificationId, String title, String url, boolean isSeen, boolean isFirebase) {
        NotificationDetailsFragment fragment = new NotificationDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.nets.smartbuddy.args.ARG_POSITION", position);
        bundle.putInt("com.nets.smartbuddy.args.ARG_NOTIFICATION_ID", notificationId);
        bundle.putString("com.nets.smartbuddy.args.ARG_NOTIFICATION_TITLE", title);
        bundle.putString("com.nets.smartbuddy.args.ARG_NOTIFICATION_URL", url);
        bundle.putInt("com.nets.smartbuddy.args.ARG_NOTIFICATION_USER_ID", userId);
        bundle.putBoolean("com.nets.smartbuddy.args.ARG_IS_SEEN", isSeen);
        bundle.putBoolean("com.nets.smartbuddy.args.ARG_IS_FIREBASE", isFirebase);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {

        super.onCreate(saveInstanceState);
        // Set before the first resume because onCreateView can already call showError, for example
        // when the device is offline.
        isResumed = true;

        // Without arguments the fields keep 0, null or false; with an ID of 0 the seen call is
        // skipped and the URL becomes user/0/notification/0.html.
        if (getArguments() != null) {
            notificationPosition = getArguments().getInt("com.nets.smartbuddy.args.ARG_POSITION");
            notificationId = getArguments().getInt("com.nets.smartbuddy.args.ARG_NOTIFICATION_ID");
            notificationTitle = getArguments().getString("com.nets.smartbuddy.args.ARG_NOTIFICATION_TITLE");
            notificationUrl = getArguments().getString("com.nets.smartbuddy.args.ARG_NOTIFICATION_URL");
            userId = getArguments().getInt("com.nets.smartbuddy.args.ARG_NOTIFICATION_USER_ID");
            isSeen = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_SEEN");
            isFirebase = getArguments().getBoolean("com.nets.smartbuddy.args.ARG_IS_FIREBASE");
        }

        notificationService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();

        Bundle bundleAna = new Bundle();

        bundleAna.putString("title", CommonUtils.sanitize(notificationTitle));

        AnalyticsTracker.getInstance().trackPageWithFlag(PageName.notifications_message, null, false, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_details, container, false);
        // The shared sync button is reused as the delete button by showing it with a trash icon;
        // onClick tells it apart by its ID.
        ImageView btnDelete = (ImageView) view.findViewById(R.id.btn_sync);
        WebView webView = (WebView) view.findViewById(R.id.web_view);
        btnDelete.setVisibility(View.VISIBLE);
        btnDelete.setImageResource(R.drawable.ic_trash);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            boolean pageLoaded = false;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // URLs on the notification host fall through to the default handling and load
                // inside the WebView. Other URLs open in a Custom Tab and return true so the
                // WebView does not load them. Any exception is swallowed and also falls through to
                // the default.
                try {
                    // Links outside the notification host open in a custom tab
                    if (!urlNewString.startsWith("https://notifications.example/")) {
                        Bundle bundle = new Bundle();

                        String title = CommonUtils.sanitize(notificationTitle);
                        String url = CommonUtils.sanitize(urlNewString);

                        bundle.putString("title", title);
                        bundle.putString("url", url);

                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        try {
                            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(getActivity(), Uri.parse(urlNewString));
                        } catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
                            view.getContext().startActivity(intent);
                        }

                        return true;
                    }
                } catch (Exception e) {
                }

                return super.shouldOverrideUrlLoading(view, urlNewString);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // getTitle may return null, so TextUtils.isEmpty is used. A page titled "Page Not
                // Found" is reported as a 404 error.
                if(!TextUtils.isEmpty(view.getTitle())) {
                    if (view.getTitle().equals("Page Not Found"))
                        showError(404);
                }

                pageLoaded = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // showError only builds a dialog for -1 and 404, so any other normalized code is
                // dropped without a message.
                showError(AppUtils.getInstance().normalizeErrorCode(errorCode, false));
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.txt_title);
        textView.setText(R.string.message);

        // When no URL was passed, the relative path comes from the IDs; for userId 7 and
        // notificationId 42 it is user/7/notification/42.html.
        if (TextUtils.isEmpty(notificationUrl)) {
            notificationUrl = "user/{userId}/notification/{notificationId}.html".replace("{userId}", String.valueOf(userId))
                    .replace("{notificationId}", String.valueOf(notificationId));
        } else {
            // One leading slash is stripped because the host prefix already ends in a slash:
            // "/a/b.html" becomes "a/b.html". A second leading slash would remain.
            if (notificationUrl.startsWith("/")) {
                notificationUrl = notificationUrl.substring(1);
            }
        }
        // Offline, nothing is loaded and the -1 case of showError shows the connection error
        // dialog.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("X-Token", PrefsStore.getInstance(getActivity()).getXToken());
            webView.loadUrl("https://notifications.example/" + notificationUrl, extraHeaders);
        } else {
            showError(-1);
        }

        // Only positive IDs are reported as seen, and only when online; the network check runs
        // again here after the load decision.
        if (notificationId > 0 && CommonUtils.isNetworkAvailable(getActivity()))
            markNotificationSeen(notificationId);

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStop() {
        // clear disposes pending requests but leaves the container usable if the fragment starts
        // again; onDestroy's dispose also makes any later additions dispose at once.
        disposables.clear();

        // Dropping the reference lets deleteNotification create a fresh progress dialog next time.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        dismissErrorDialog();
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {

        // Allowing state loss lets the dialog close even after the instance state has been saved.
        if(errorDialog!=null) {
            errorDialog.dismissAllowingStateLoss();
        }


        super.onDestroyView();
        // Reports to the target fragment with this request code and RESULT_OK; any exception,
        // including the one thrown when no target fragment is set, is ignored.
        try {
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }catch (Exception e){

        }
    }

    @Override
    public void onClick(View view) {
        // Prevent multiple click detected
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L)
            return;

        lastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.btn_back:
                goBack();
                break;
            case R.id.btn_sync:

                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnDeleteMessage, null, getActivity());

                // Confirmation actions: positive deletes only for a positive ID and only when
                // online, otherwise it shows a connection error; negative and neutral just close
                // the dialog.
                MessageDialog.DialogActionListener dialogListener = new MessageDialog.DialogActionListener() {
                    @Override
                    public void onPositive(DialogFragment dialog) {
                        if (notificationId > 0) {
                            if (CommonUtils.isNetworkAvailable(getActivity())) {
                                deleteNotification();
                            } else {
                                MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onNegative(DialogFragment dialog) {
                    }

                    @Override
                    public void onNeutral(DialogFragment dialog) {

                    }
                };
                // The confirmation is stored in errorDialog, so a later showError or the destroy
                // callbacks dismiss it like an error dialog.
                errorDialog = MessageDialog.newInstance(R.string.delete_message, R.string.delete_message_desc);
                errorDialog.setButtonLabels(getString(R.string.cancel), getString(R.string.ok));
                errorDialog.setListener(dialogListener);
                errorDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());

                break;
        }
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * The request runs on the IO scheduler and delivers on the main thread. Its disposable goes
     * into the shared container, so stopping the fragment cancels it and none of the callbacks
     * below run.
     */
    private void markNotificationSeen(int notificationId) {

        final String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        notificationService.markNotificationSeen(xToken, notificationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<Object>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<Object> response) {
                        // A 200 response can still carry an error in its headers. A 403 error
                        // shows a dialog, but only while the fragment is not hidden, and that
                        // dialog uses the dialogListener field.
                        if (response.code() == 200) {
                            ApiError error = ApiError.fromResponse(response.headers());
                            if (error != null && error.getErrorCode() == 403) {
                                if (!isHidden()) {
                                    MessageDialog dialog = MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage());
                                    dialog.setListener(dialogListener);
                                    dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        }
                    }

                    // RxJava does not call onComplete after onError, so a failed request sends
                    // neither the seen broadcast nor the badge update.
                    @Override
                    public void onError(Throwable throwable) {
                        // Do nothing
                    }

                    @Override
                    public void onComplete() {
                        // Broadcasts the list position given to newInstance under the seen action.
                        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_SET_NOTIFICATION_SEEN");
                        intent.putExtra("com.nets.smartbuddy.extras.EXTRA_SEEN_POSITION", notificationPosition);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        // The badge is decremented only for a notification that was unseen when
                        // opened. It is read from a ChildHubFragment in the main container and
                        // broadcast only when positive, so 3 becomes 2 and 0 stays 0. Any other
                        // fragment in the container means no badge broadcast.
                        if (!isSeen) {
                            if (getActivity() != null && getActivity().getFragmentManager() != null) {
                                int badge = 0;

                                android.app.Fragment frag = getActivity().getFragmentManager().findFragmentById(R.id.main_container);
                                if (frag instanceof ChildHubFragment) {
                                    ChildHubFragment fragment = (ChildHubFragment) frag;
                                    badge = fragment.getNotificationBadge();

                                    if (badge > 0) {
                                        Intent intent2 = new Intent("com.nets.smartbuddy.actions.ACTION_NOTIFICATION");
                                        intent2.putExtra("com.nets.smartbuddy.extras.EXTRA_NOTIFICATION_BADGE", --badge);
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent2);
                                    }
                                }
                            }
                        }
                    }
                });


    }
    /**
     * Shared by showError and the 403 dialog: the neutral action pops the back stack, and positive
     * and negative do nothing.
     */
    private MessageDialog.DialogActionListener dialogListener = new MessageDialog.DialogActionListener() {
        @Override
        public void onPositive(DialogFragment dialog) {

        }

        @Override
        public void onNegative(DialogFragment dialog) {

        }

        @Override
        public void onNeutral(DialogFragment dialog) {
            getFragmentManager().popBackStack();
        }
    };

    /**
     * Reuses a progress dialog that is already showing, otherwise shows a new non-cancelable one.
     * A successful response with header error code 0 broadcasts the deleted ID and goes back. A
     * nonzero code shows the server message, and no header error shows nothing. An unsuccessful
     * HTTP response reports its status code.
     */
    private void deleteNotification() {
        if (progressDialog != null && progressDialog.isShowing()) {
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        final String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        notificationService.deleteNotification(xToken, notificationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<Object>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<Object> response) {


                        if (response.isSuccessful()) {
                            ApiError error = ApiError.fromResponse(response.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_DELETE_NOTIFICATION");
                                    intent.putExtra("com.nets.smartbuddy.extras.EXTRA_DELETED_ID", notificationId);
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                    goBack();
                                } else {
                                    MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }


                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Order matters: SocketTimeoutException, ConnectException and
                        // UnknownHostException are all IOException subclasses, so the timeout must
                        // be tested first; the later IOException test covers the other two.
                        if (throwable instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (throwable instanceof ConnectException || throwable instanceof UnknownHostException || throwable instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            // Any other failure shows the throwable's own message text.
                            MessageDialog.newInstance(getString(R.string.error), throwable.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onComplete() {
                        // onComplete follows onNext, so after a successful delete the progress
                        // dialog closes after goBack has already been called.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Dismisses any current dialog first so that only one is ever shown. -1 maps to the connection
     * error, and 404 to the service-unavailable text formatted with the code. Any other code
     * leaves errorDialog null and shows nothing. Calls made while isResumed is false are dropped.
     */
    private void showError(int errorCode) {
        if (isResumed) {
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }

            if (errorCode == -1) {
                errorDialog = MessageDialog.newInstance(errorCode, getString(R.string.error), getString(R.string.connection_error));
            } else if (errorCode == 404) {
                errorDialog = MessageDialog.newInstance(errorCode, getString(R.string.error), getString(R.string.service_temporarily_unavailable, errorCode));
            }

            if (errorDialog != null) {
                errorDialog.setListener(dialogListener);
                errorDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Called from onDestroy, when the state may already be saved, so dismissal allows state loss
     * and is skipped once no fragment manager is attached.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null && getFragmentManager() != null) {
            errorDialog.dismissAllowingStateLoss();
        }
    }
}
