/*
 * Drives the three steps of adding a child: checking the OTP, fetching child info and submitting
 * additional info. Each load method shows the spinner and calls the matching AddingChildRepository
 * request with the stored token. A dedicated callback then hides the spinner and forwards the
 * result or error to the view. Errors are routed by code, and onDestroy drops the view so late
 * replies are ignored.
 */
package com.renretia.smartbuddy.childadding.presenter;

import android.content.Context;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.ChildOTPResponse;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.OtpSession;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.dialog.base.PresenterHolder;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.util.ArrayList;

public class AddingChildPresenter extends PresenterHolder {
    private Context context;
    private AddingChildContract.AddingChildView view;
    private AddingChildRepository repository;
    private ChildAddingHelper helper;

    public AddingChildPresenter(AddingChildContract.AddingChildView view){
        this.view = view;
        // The context is captured once; without it, no request is ever made.
        this.context = view.getContext();
        repository = new AddingChildRepository();
        helper = new ChildAddingHelper();

        setPresenter(repository);
    }

    public void loadChildOtp(String refCode, OtpSession otpSession){
        if (repository != null && context != null){
            PrefsStore prefsStore = PrefsStore.getInstance(context);
            if (prefsStore != null) {
                // Each request calls showLoading before it starts, and each callback calls
                // hideLoading when a reply arrives. Keep the two paired if either side changes.
                if (view != null) view.showLoading();

                repository.requestChildOtp(prefsStore.getXToken(), refCode, otpSession, otpCallback);
            }
        }
    }

    /**
     * This goes through repository.requestChildInfo, whose callback has an extra showInfoError
     * path beyond result and error.
     */
    public void loadChildInfo(String refCode, OtpSession otpSession){
        if (repository != null && context != null){
            PrefsStore prefsStore = PrefsStore.getInstance(context);
            if (prefsStore != null) {
                if (view != null) view.showLoading();

                repository.requestChildInfo(prefsStore.getXToken(), refCode, otpSession, childInfoCallback);
            }
        }
    }

    /**
     * The credential arrays mm and password are passed straight through to the repository.
     */
    public void addChildInfo(ActivateRequest infoRequest, String refCode, AdditionalChildInfoRequest addChildRequest, ArrayList<char[]> mm, char[] password){
        if (repository != null && context != null){
            PrefsStore prefsStore = PrefsStore.getInstance(context);
            if (prefsStore != null) {
                if (view != null) view.showLoading();
                repository.addAdditionalChildInfo(prefsStore.getXToken(), infoRequest, refCode, addChildRequest, mm, password, additionalInfoCallback);
            }
        }
    }

    private ValueCallback<ChildOTPResponse> otpCallback = new ValueCallback<ChildOTPResponse>() {
        @Override
        public void onResult(ChildOTPResponse result) {
            if (view != null){
                view.hideLoading();
                view.showOtpResult(result);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (view != null){
                view.hideLoading();
                // Code 5011 on the OTP step shows the retry error with the dialog flag true; any
                // other error, including null, goes to the view's plain showError.
                if (error != null && 5011 == error.getErrorCode()) {
                    view.showErrorWithRetry(error, true);
                }else{
                    view.showError(error);
                }
            }
        }
    };

    private AddingChildContract.ChildInfoCallback childInfoCallback = new AddingChildContract.ChildInfoCallback() {
        @Override
        public void showInfoError(int code, String message) {
            if (view != null){
                view.hideLoading();
                view.showErrorMessage(code, message);
            }
        }

        @Override
        public void onResult(ChildInformationResponse result) {
            if (view != null){
                view.hideLoading();
                view.showChildInfo(result);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (view != null){
                view.hideLoading();
                // This calls the presenter's own showError, not the view's, so code 5011 becomes a
                // retry without dialog.
                showError(error);
            }
        }
    };

    private ValueCallback<AdditionalChildInfoResponse> additionalInfoCallback = new ValueCallback<AdditionalChildInfoResponse>() {
        @Override
        public void onResult(AdditionalChildInfoResponse result) {
            if (view != null){
                view.hideLoading();
                view.showAdditionalInfoResult(result);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (view != null){
                view.hideLoading();
                showError(error);
            }
        }
    };

    /**
     * Callers check that view is non-null first, since this method dereferences it. For example,
     * code 5011 from the additional-info step gives showErrorWithRetry(error, false). Any other
     * code, or a null error, is shown under the localized error title, but only while context is
     * set.
     */
    private void showError(LocalizedApiError error) {
        if (error != null && 5011 == error.getErrorCode()) {
            view.showErrorWithRetry(error, false);
        }else {
            if (context != null) view.showChildData(context.getString(R.string.error), error);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, every callback's view check fails, so replies that arrive late neither hide
        // a spinner nor draw anything.
        view = null;
        helper = null;
    }
}
