package com.renretia.smartbuddy.childadding.checklist;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.dialog.base.BasePresenterImpl;

import io.reactivex.i;

import retrofit2.l;

/**
 * Loads one child's profile for the checklist. Subscriptions are tracked in the inherited
 * disposables.
 */
public class ChildRepository extends BasePresenterImpl {
    private SmartBuddyApi2 otpService;
    private SmartBuddyApi childService;
    public ChildRepository() {
        init();
    }

    @Override
    public void init() {
        super.init();

        otpService = ApiClientFactory.createService(SmartBuddyApi2.class);
        childService = ApiClientFactory.createService(SmartBuddyApi.class);
    }

    /**
     * The reply is passed to the inherited handleResponse and handleError, so success and error
     * mapping follow the base class.
     */
    public void loadChild(String token, int childId, final ValueCallback<Child> callback) {
        childService.getChildProfile(token, childId)
                .b(io.reactivex.g.a_2.b())
                .a(io.reactivex.a.b.a_2.a())
                .a(new i<l<Child>>() {
                    @Override
                    public void a(io.reactivex.b.b d) {
                        ChildRepository.this.disposables.a(d);
                    }

                    @Override
                    public void a(l<Child> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void a(Throwable e) {
                        handleError(e, callback);
                    }

                    @Override
                    public void a() {

                    }
                });
    }

    @Override
    public void release() {
        // The parent is released before the services are set to null. After this, loadChild would
        // fail on the null childService.
        super.release();

        otpService = null;
        childService = null;
    }
}
