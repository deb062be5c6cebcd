/*
 * Connects the card dialog to the interactor. Through the form validator it extends, it checks and
 * formats card input; it also starts add and remove calls with the stored token and turns their
 * results into view calls. Adds answer through addCallback: success goes to showOtpResponse, and
 * two error codes become an existing-card message. Removals answer through linkCallback, which
 * goes to hideOtpProgress or showOtpError. Each callback hides loading first and does nothing
 * without a view. The view's context is captured once, in the constructor.
 */
package com.renretia.smartbuddy.addchild.otp;

import android.content.Context;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.childinfo.validation.ChildInfoFormValidator;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.util.ArrayList;

public class AdditionalCardPresenter extends ChildInfoFormValidator {

    private Context context;
    private AdditionalCardInteractor interactor;

    private AdditionalOtpNavigator childCardUpdater;
    private AdditionalOtpContract.AdditionalOtpView otpView;

    /**
     * Result path for addCard. Failures go through showError rather than straight to the view.
     */
    private ValueCallback<AdditionalChildInfoResponse> addCallback =
            new ValueCallback<AdditionalChildInfoResponse>() {
        @Override
        public void onResult(AdditionalChildInfoResponse result) {
            if (otpView != null) {
                otpView.hideLoading();
                otpView.showOtpResponse(result);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (otpView != null) {
                otpView.hideLoading();
                showError(error);
            }
        }
    };

    /**
     * Result path for removeCard. Errors reach the view only while a context is held.
     */
    private ValueCallback<AdditionalChildInfoResponse> linkCallback =
            new ValueCallback<AdditionalChildInfoResponse>() {
        @Override
        public void onResult(AdditionalChildInfoResponse result) {
            if (otpView != null) {
                otpView.hideLoading();
                otpView.hideOtpProgress();
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (otpView != null) {
                otpView.hideLoading();
                if (context != null) {
                    otpView.showOtpError(error);
                }
            }
        }
    };

    /**
     * Reads the view's getContext() here, so the view must already have an activity. The
     * interactor is registered with setPresenter before attach runs.
     */
    public AdditionalCardPresenter(AdditionalOtpContract.AdditionalOtpView transferView) {
        super();

        otpView = transferView;
        context = otpView.getContext();
        interactor = new AdditionalCardInteractor();
        setPresenter(interactor);
        attach(context, transferView);

        childCardUpdater = new AdditionalOtpNavigator();
    }

    @Override
    public void detach() {
        super.detach();
    }

    private void showError(LocalizedApiError error) {
        if (context != null) {
            // Codes 6011 and 6016 show the existing-card message: 6011 names the CONCESSION card
            // and 6016 the EZLINK card. The digits come from the view's getOtpText, which returns
            // text only when that type matches the dialog's type. Any other code, or a null error,
            // goes to showOtpError.
            if (error != null &&
                    (6011 == error.getErrorCode() || 6016 == error.getErrorCode())) {
                String cardType;
                String cardTypeName = context.getString(R.string.cc_card);

                if (6011 == error.getErrorCode()) {
                    cardType = "CONCESSION";

                } else {
                    cardType = "EZLINK";
                    cardTypeName = context.getString(R.string.ezlink_card);
                }
                String otpText = otpView.getOtpText(cardType);
                otpView.showMessage(error.getErrorCode(), context.getString(R.string.exist_card_title),
                        context.getString(R.string.exist_card_content, cardTypeName,
                                AppUtils.getInstance().lastFourDigits(otpText)));

            } else {
                otpView.showOtpError(error);
            }
        }
    }

    public void addCard(ActivateRequest activateRequest, String childId, AdditionalChildInfoRequest request,
                        ArrayList<char[]> cardNoChars) {
        // If the view, context or interactor is missing, the request is dropped silently and no
        // loading is shown.
        if (otpView != null && context != null && interactor != null) {
            otpView.showLoading();

            // The token is read from preferences on every call.
            PrefsStore store = PrefsStore.getInstance(context);
            interactor.addCard(store.getXToken(), activateRequest, childId, request, cardNoChars, addCallback);
        }
    }

    public void removeCard(String childId, final AdditionalChildInfoRequest request) {
        if (otpView != null && context != null && interactor != null) {
            otpView.showLoading();

            PrefsStore store = PrefsStore.getInstance(context);
            // linkCallback, not addCallback, receives the unlink result.
            interactor.removeCard(store.getXToken(), childId, request, linkCallback);
        }
    }

    public void showOtpScreen(ChildHubFragment fragment, String childName, String childId,
                              AdditionalChildInfoRequest request, ArrayList<char[]> cardNoChars,
                              AdditionalChildInfoResponse response) {
        if (childCardUpdater != null) {
            childCardUpdater.showAdditionalOtp(fragment, childName, childId, request, cardNoChars, response);
        }
    }
}
