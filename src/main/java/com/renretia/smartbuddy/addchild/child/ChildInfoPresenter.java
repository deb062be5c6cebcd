/*
 * Connects the child view to ChildRepository. Each public method shows loading, reads the stored
 * access token through PrefsStore and starts one repository call with a callback that reports back
 * to the view. The callbacks run on the main thread, because the repository delivers there, and
 * each one checks view for null before using it. Success and failure paths hide loading and then
 * choose a view method. The intermediate hooks onInfoResponse and onNoChildSelected leave loading
 * shown, because a profile request is still running after them.
 */
package com.renretia.smartbuddy.addchild.child;

import android.content.Context;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.LocalizedApiError;
import com.renretia.smartbuddy.model.SchoolsResponse;
import com.renretia.smartbuddy.model.ChildProfile;
import com.renretia.smartbuddy.model.SyncRecord;
import com.renretia.smartbuddy.model.SuccessResponse;
import com.renretia.smartbuddy.model.user.AccountRequest;
import com.renretia.smartbuddy.model.user.NotificationToggleRequest;
import com.renretia.smartbuddy.childinfo.validation.ChildInfoFormValidator;
import com.renretia.smartbuddy.utils.PrefsStore;

public class ChildInfoPresenter extends ChildInfoFormValidator {

    private ChildContract.ChildView view;

    private Context context;

    private ChildRepository repository;

    /**
     * Passed to loadChild, so the overload taking ChildInfoCallback is chosen. onInfoResponse
     * shows the school list without hiding loading, since the profile request is still in flight.
     */
    private ChildContract.ChildInfoCallback infoCallback = new ChildContract.ChildInfoCallback() {
        @Override
        public void onInfoResponse(SchoolsResponse childs) {
            if (view != null) {
                view.showResponse(childs);
            }
        }

        @Override
        public void onResult(Child body) {
            if (view != null) {
                view.hideLoading();
                view.showChild(body);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (view != null) {
                view.hideLoading();
                view.showEditError(error);
            }
        }
    };

    /**
     * Declared as ValueCallback<Child> so that loadChildDetail resolves to the single-request
     * loadChild overload. Giving this field the ChildInfoCallback type would switch it to the
     * school-list chain.
     */
    private ValueCallback<Child> childCallback = new ValueCallback<Child>() {
        @Override
        public void onResult(Child body) {
            if (view != null) {
                view.hideLoading();
                view.showChild(body);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (view != null) {
                view.hideLoading();
                // Load failures go through showChildData with an empty first argument rather than
                // through one of the contract's error methods.
                view.showChildData("", error);
            }
        }
    };

    /**
     * Passed to registerChild. onNoChildSelected fires after the profile update succeeds and
     * before the reloaded child reaches onResult, which shows it through showChildDetail.
     */
    private ChildContract.ChildSelectCallback deleteCallback = new ChildContract.ChildSelectCallback() {
        @Override
        public void onNoChildSelected() {
            if (view != null) {
                view.showNoChildSelected();
            }
        }

        @Override
        public void onResult(Child childList) {
            if (view != null) {
                view.hideLoading();
                view.showChildDetail(childList);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (view != null) {
                view.hideLoading();
                view.showChildData("", error);
            }
        }
    };

    /**
     * Shared by every toggleChildNotification call. Unlike the per-call add and remove callbacks,
     * it holds no request data.
     */
    private ValueCallback<SuccessResponse> registerCallback = new ValueCallback<SuccessResponse>() {
        @Override
        public void onResult(SuccessResponse successResponse) {
            if (view != null) {
                view.hideLoading();
                view.showRegisterResult(successResponse);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (view != null) {
                view.hideLoading();
                view.showLoadError(error);
            }
        }
    };

    /**
     * Receives the results of editChild, which come from the setAutoTransfer request. Failures go
     * to showAddError.
     */
    private ValueCallback<SyncRecord> editCallback = new ValueCallback<SyncRecord>() {
        @Override
        public void onResult(SyncRecord syncRecord) {
            if (view != null) {
                view.hideLoading();
                view.showChildResponse(syncRecord);
            }
        }

        @Override
        public void onProfile(LocalizedApiError error) {
            if (view != null) {
                view.hideLoading();
                view.showAddError(error);
            }
        }
    };

    /**
     * Calls view.getContext() at once, so a null view fails here. The repository is created before
     * setPresenter so that the base class gets a built instance. attach gets the same context that
     * the request methods later use for PrefsStore.
     */
    public ChildInfoPresenter(ChildContract.ChildView view) {
        this.view = view;
        this.context = view.getContext();
        repository = new ChildRepository();

        setPresenter(repository);
        attach(context, view);
    }

    /**
     * Starts the chained request: the school list first, then the profile for alertId, with
     * infoCallback getting both results in that order. Nothing happens, not even the loading
     * indicator, when repository or context is null.
     */
    public void loadChild(int alertId) {
        if (repository != null) {
            if (context != null) {
                view.showLoading();

                PrefsStore store = PrefsStore.getInstance(context);
                // The token is read from PrefsStore on every call, so a token stored after
                // construction is used by the next request.
                repository.loadChild(store.getXToken(), alertId, infoCallback);

            }
        }
    }

    /**
     * Fetches only the child profile for alertId, without the school list.
     */
    public void loadChildDetail(int alertId) {
        if (repository != null) {
            if (context != null) {
                view.showLoading();

                PrefsStore store = PrefsStore.getInstance(context);
                repository.loadChild(store.getXToken(), alertId, childCallback);
            }
        }
    }

    /**
     * Sends putChild as a profile update and, if it is accepted, reloads the child.
     */
    public void registerChild(int alertId, ChildProfile putChild) {
        if (repository != null) {
            if (context != null) {
                view.showLoading();

                PrefsStore store = PrefsStore.getInstance(context);
                repository.registerChild(store.getXToken(), alertId, putChild, deleteCallback);
            }
        }
    }

    /**
     * Builds a fresh callback for each call that captures postChild. The view then gets back the
     * exact request that produced each SyncRecord, even when several adds overlap.
     */
    private ValueCallback<SyncRecord> createAddCallback(AccountRequest postChild) {
        return new ValueCallback<SyncRecord>() {
            @Override
            public void onResult(SyncRecord successResponse) {
                if (view != null) {
                    view.hideLoading();
                    view.showChildResult(successResponse, postChild);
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
    }

    /**
     * Goes through repository.updateChild, which means the allowChildPayment call.
     */
    public void addChild(int alertId, AccountRequest postChild) {
        if (repository != null) {
            if (context != null) {
                view.showLoading();

                PrefsStore store = PrefsStore.getInstance(context);
                repository.updateChild(store.getXToken(), alertId, postChild, createAddCallback(postChild));
            }
        }
    }

    /**
     * Success reports only onRemoved; the SuccessResponse body is not passed to the view.
     */
    private ValueCallback<SuccessResponse> createRemoveCallback() {
        return new ValueCallback<SuccessResponse>() {
            @Override
            public void onResult(SuccessResponse successResponse) {
                if (view != null) {
                    view.hideLoading();
                    view.onRemoved();
                }
            }

            @Override
            public void onProfile(LocalizedApiError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showRemoveError(error);
                }
            }
        };
    }

    /**
     * Goes through repository.editChild, which issues setAutoTransfer, and reports through
     * editCallback.
     */
    public void editChild(int alertId, AccountRequest postChild) {
        if (repository != null) {
            if (context != null) {
                view.showLoading();

                PrefsStore store = PrefsStore.getInstance(context);
                repository.editChild(store.getXToken(), alertId, postChild, editCallback);
            }
        }
    }


    public void removeChild(int alertId) {

        view.showLoading();

        PrefsStore store = PrefsStore.getInstance(context);
        repository.removeChild(store.getXToken(), alertId, createRemoveCallback());
    }

    /**
     * Results arrive in registerCallback: showRegisterResult on success, showLoadError on failure.
     */
    public void toggleChildNotification(int alertId, NotificationToggleRequest putChild) {
        view.showLoading();

        PrefsStore store = PrefsStore.getInstance(context);
        repository.toggleChildNotification(store.getXToken(), alertId, putChild, registerCallback);
    }

    /**
     * Adds nothing to the base cleanup; the private view field is not cleared here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
