/*
 * Drives the add-child screen: it loads the school list for the child card, submits the child
 * details and moves on to the OTP or additional-info step. Each request shows the loading state,
 * reads the stored token and hands a callback to ChildInfoRepository. Results come back on the
 * main thread and end the loading state. Navigation goes through ChildInfoNavigator, with the view
 * as the host fragment.
 */
package com.renretia.smartbuddy.child.add;

import android.content.Context;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.ui.child.add.info.AddChildFragment;
import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.ChildCardInfo;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.SchoolsResponse;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.childinfo.validation.ChildInfoFormValidator;
import com.renretia.smartbuddy.utils.PrefsStore;

public class ChildInfoPresenter extends ChildInfoFormValidator {

    private ChildInfoContract.View view;

    private ChildInfoNavigator navigator;

    private ChildInfoRepository repository;

    private Context context;

    /**
     * Handles results from the school list request. With a null view the result is dropped, and an
     * error also needs a context to look up its title.
     */
    private ValueCallback<SchoolsResponse> loadCallback = new ValueCallback<SchoolsResponse>() {
        @Override
        public void onResult(SchoolsResponse response) {
            // hideLoading runs on both result and error, while showLoading runs when a request
            // starts.
            if (null != view) {
                view.hideLoading();
                view.showChildCard(response);
            }
        }

        @Override
        public void onProfile(LocalizedApiError localizedApiError) {
            if (null != view && null != context) {
                view.hideLoading();
                view.showChildData(context.getString(R.string.error), localizedApiError);
            }
        }
    };

    /**
     * Calls view directly, so view must be non-null whenever a submit answers. onError carries the
     * server's header error code, while onProfile carries other failures.
     */
    private ChildInfoContract.ResponseCallback resultCallback = new ChildInfoContract.ResponseCallback() {
        @Override
        public void onResult(ChildInformationResponse response) {
            view.showResponse(response);
            view.hideLoading();
        }

        @Override
        public void onError(int code, String errorMessage) {
            view.showError(code, errorMessage);
            view.hideLoading();
        }

        @Override
        public void onProfile(LocalizedApiError localizedApiError) {
            view.showException(localizedApiError);
            view.hideLoading();
        }

    };

    /**
     * view must be non-null, because its context is read at once. The repository is created before
     * it is passed to setPresenter and attach.
     */
    public ChildInfoPresenter(ChildInfoContract.View view) {
        this.view = view;
        this.context = view.getContext();
        repository = new ChildInfoRepository();
        setPresenter(repository);
        attach(context, view);
        navigator = new ChildInfoNavigator();
    }

    /**
     * Returns quietly if any collaborator is missing. Otherwise the loading state stays visible
     * until loadCallback runs.
     */
    public void loadChildInfo() {

        if (null == repository || null == context || null == view) {
            return;
        }

        view.showLoading();

        PrefsStore preferenceStore = PrefsStore.getInstance(context);
        String xToken = preferenceStore.getXToken();

        repository.getChildInfo(xToken, loadCallback);
    }

    /**
     * When activateRequest and cardInfo are both set, the repository first fetches a public key
     * and encrypts the card number; otherwise it adds the child directly.
     */
    public void submit(ActivateRequest activateRequest, ChildInformationRequest requestInfo, ChildCardInfo cardInfo) {

        if (null == repository || null == context) {
            return;
        }

        view.showLoading();
        PrefsStore preferenceStore = PrefsStore.getInstance(context);
        String xToken = preferenceStore.getXToken();

        repository.submitChildInfo(xToken, activateRequest, requestInfo, cardInfo, resultCallback);
    }

    public void showOtp(AddChildFragment targetFragment, ChildInformationRequest child, ChildInformationResponse childInformationResponse, boolean isFirst, char[] otp, boolean isCompanionShows) {

        // Nothing happens unless the presenter's view is an AddChildFragment, which then serves as
        // the host for the transaction.
        if (null != navigator && view instanceof AddChildFragment) {

            navigator.showOtpFragment(
                    (AddChildFragment) view,
                    child,
                    childInformationResponse,
                    isFirst,
                    otp,
                    isCompanionShows);
        }
    }

    public void showAdditionalInfo(AddChildFragment targetFragment, String otp,  ChildInformationRequest childInfo, boolean isFirst) {

        if (null != navigator && view instanceof AddChildFragment) {
            navigator.showAdditionalInfoFragment((AddChildFragment) view, otp, childInfo, isFirst);
        }
    }
}
