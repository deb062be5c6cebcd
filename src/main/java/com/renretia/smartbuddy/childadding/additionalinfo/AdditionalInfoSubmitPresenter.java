/*
 * Sends the additional child info to the server through the inherited submitChildInfo. The
 * constructor calls init, which creates both API services after the superclass setup. release
 * drops them again, and submitInfo passes the child service, the x-token, both requests and the
 * password, with null for the argument between the request and the password.
 */
package com.renretia.smartbuddy.childadding.additionalinfo;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.service.SmartBuddyApi2;

public class AdditionalInfoSubmitPresenter extends AddChildInfoPresenter {

    private SmartBuddyApi2 childService;
    private SmartBuddyApi accountService;

    public AdditionalInfoSubmitPresenter() {
        init();
    }

    @Override
    public void init() {
        // Runs the superclass setup first, then creates the services, so a subclass init chain
        // stays in the same order.
        super.init();
        childService = ApiClientFactory.createService(SmartBuddyApi2.class);
        accountService = ApiClientFactory.createService(SmartBuddyApi.class);
    }


    public void submitInfo(String xAuthToken,
                    ActivateRequest request2,
                    final String childId,
                    AdditionalChildInfoRequest request,
                    final char[] password,
                    final ValueCallback<AdditionalChildInfoResponse> callback) {
        submitChildInfo(childService, xAuthToken, request2, childId, request, null, password, callback);
    }

    @Override
    public void release() {
        // After release, childService is null until init runs again.
        super.release();
        childService = null;
        accountService = null;
    }
}
