/*
 * Shows the terms of use by fetching a link from the API and loading it in a transparent web view.
 * onCreateView builds the service, the subscription container and the dialog, wires the back
 * button and starts the load. The request runs on the io scheduler and its result is handled on
 * the main thread, where either the link is loaded or an error dialog is shown. Subscriptions are
 * cleared in onStop and the container is disposed in onDestroy.
 */
package com.renretia.smartbuddy.terms;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.link.LinkInfo;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.CommonUtils;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Response;

/**
 * Terms of use screen
 */
public class TermsFragment extends Fragment implements View.OnClickListener {

    private ProgressDialog progressDialog;

    private WebView webView;

    private SmartBuddyApi2 apiService;

    private io.reactivex.disposables.CompositeDisposable disposables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_terms_conditions, container, false);
        apiService = ApiClientFactory.createService(SmartBuddyApi2.class);
        // A new container is made on each view creation, so a view rebuilt after onDestroy
        // disposed the old one can still track requests.
        disposables = new io.reactivex.disposables.CompositeDisposable();

        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so back presses do not dismiss it; it is dismissed at the start of both
        // onNext and onError.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");

        ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.terms_conditions));

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);

        webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);

        loadTerms();

        return rootView;
    }

    private void loadTerms() {
        // Without network, no request is made and a connection-error dialog is shown instead.
        if(CommonUtils.isNetworkAvailable((Context) getActivity())) {
            apiService.getTermsOfUse().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.Observer<Response<LinkInfo>>() {

                        @Override
                        public void onSubscribe(Disposable b) {
                            // Tracking the subscription lets onStop cancel an in-flight request,
                            // so its result does not reach the views after the fragment stops.
                            disposables.add(b);
                        }

                        @Override
                        public void onNext(Response<LinkInfo> response) {
                            progressDialog.dismiss();
                            if(response != null) {
                                // Only status 200 is examined further; any other code is shown to
                                // the user inside the service-unavailable message.
                                if(response.code() == 200) {
                                    ApiError apiError = ApiError.fromResponse(response.headers());
                                    // When fromResponse returns null, nothing is loaded and no
                                    // dialog appears.
                                    if(apiError != null) {
                                        // Only error code 0 lets the body through; any other code
                                        // is shown with its message.
                                        if (apiError.getErrorCode() == 0) {
                                            LinkInfo terms = response.body();
                                            if (terms != null) {
                                                // An empty or missing URL leaves the web view blank
                                                // without a dialog.
                                                if(!TextUtils.isEmpty(terms.getUrl())) {
                                                    String link = terms.getUrl();
                                                    // One leading slash is dropped, and a value not
                                                    // starting with http gets the fixed content host
                                                    // prepended; for example "/terms.html" becomes
                                                    // "terms.html" and then the host plus "terms.html",
                                                    // while a value already starting with http is loaded
                                                    // unchanged.
                                                    if(link.startsWith("/")) {
                                                        link = link.substring(1);
                                                    }
                                                    if(!link.startsWith("http")) {
                                                        link = "https://content.example/" + link;
                                                    }
                                                    webView.loadUrl(link);
                                                }
                                            }
                                        }
                                        else {
                                            MessageDialog.newInstance(
                                                    apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage())
                                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                        }
                                    }
                                }
                                else {
                                    MessageDialog.newInstance(
                                            getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialog.dismiss();
                            // Checked before the IOException branch because SocketTimeoutException
                            // is itself an IOException and would otherwise get the
                            // connection-error text.
                            if(e instanceof SocketTimeoutException) {
                                MessageDialog.newInstance(
                                        9199191,
                                        R.string.error,
                                        R.string.network_not_available)
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                            else if(e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                                MessageDialog.newInstance(
                                        R.string.error, R.string.connection_error)
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                            else {
                                // Anything else shows the exception's own message.
                                MessageDialog.newInstance(
                                        getString(R.string.error),
                                        e.getMessage())
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }

                    });
        }
        else {
            MessageDialog.newInstance(
                    getString(R.string.error),
                    getString(R.string.connection_error))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                // Back returns to the previous back-stack entry.
                getFragmentManager().popBackStack();
                break;
            default:break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear disposes the current subscriptions but keeps the container usable for later
        // requests.
        disposables.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose also makes the container dispose anything added afterwards.
        disposables.dispose();
    }
}
