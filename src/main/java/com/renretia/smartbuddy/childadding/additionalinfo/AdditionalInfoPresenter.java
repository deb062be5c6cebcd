/*
 * Connects the additional info fragment to the network submit and to the OTP navigation. The
 * constructor takes the view's context and creates a submit presenter and a navigator. It then
 * registers the submit presenter with the inherited validator and attaches the view, so the
 * validation methods the fragment calls come from ChildInfoFormValidator. A submission shows
 * loading, runs through the submit presenter and comes back through submitCallback.
 */
package com.renretia.smartbuddy.childadding.additionalinfo;

import android.content.Context;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.childinfo.validation.ChildInfoFormValidator;
import com.renretia.smartbuddy.utils.PrefsStore;

import java.util.ArrayList;

/**
 * Presenter for the additional child info screen.
 */
public class AdditionalInfoPresenter extends ChildInfoFormValidator {

    private Context context;
    private AddChildInfoContract.AddChildInfoView view;
    private AdditionalInfoSubmitPresenter submitPresenter;
    private AdditionalInfoNavigator navigator;

    /**
     * The context is read once here. If it is null, every later submitAdditionalInfo call returns
     * without doing anything.
     */
    public AdditionalInfoPresenter(AddChildInfoContract.AddChildInfoView view) {
        this.view = view;

        this.context = view.getContext();
        submitPresenter = new AdditionalInfoSubmitPresenter();
        navigator = new AdditionalInfoNavigator();

        setPresenter(submitPresenter);
        attach(context, view);
    }

    /**
     * Both branches hide the loading indicator before handing over the outcome, so loading ends
     * whether the call succeeds or fails.
     */
    private ValueCallback<AdditionalChildInfoResponse> submitCallback =
            new ValueCallback<AdditionalChildInfoResponse>() {
        @Override
        public void onResult(AdditionalChildInfoResponse info) {
            if (view != null) {
                view.hideLoading();
                view.showSuccess(info);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (view != null) {
                view.hideLoading();
                view.showError(error);
            }
        }
    };

    /**
     * Returns silently, without showing loading, when the submit presenter, the context or the
     * preferences store is missing. request2 carries the user token, while the x-token comes from
     * PrefsStore.
     */
    public void submitAdditionalInfo(ActivateRequest request2, final String childId,
                         AdditionalChildInfoRequest request, final char[] password) {
        if (submitPresenter == null || context == null) {
            return;
        }

        PrefsStore prefs = PrefsStore.getInstance(context);
        if (prefs == null) {
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        submitPresenter.submitInfo(prefs.getXToken(), request2, childId,
                request, password, submitCallback);
    }
    
    public void forwardToOtpStep(final String childId, final AdditionalChildInfoRequest info,
                          char [] password, ArrayList<char[]> cardNumbers,
                          AdditionalChildInfoResponse infoResponse,
                          ChildInformationRequest childInfoRequest,
                          boolean watchSelected) {
        if (navigator == null) {
            return;
        }

        // Navigation needs the fragment's manager and target, so nothing happens when the view is
        // any other implementation of the contract.
        if (this.view instanceof AdditionalChildInfoFragment) {
            navigator.showOtpFragment((AdditionalChildInfoFragment) view, childId, info, password, cardNumbers, infoResponse,
                    childInfoRequest, watchSelected);
        }
    }
}
