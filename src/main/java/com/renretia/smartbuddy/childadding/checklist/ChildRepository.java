/*
 * Fetches one child's profile over the network on the io scheduler and delivers the reply on the
 * Android main thread. Each subscription is added to the inherited disposables container. The
 * inherited handleResponse and handleError turn the reply or failure into a call on the given
 * ValueCallback.
 */
package com.renretia.smartbuddy.childadding.checklist;

import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.dialog.base.BasePresenterImpl;

import io.reactivex.Observer;

import retrofit2.Response;

public class ChildRepository extends BasePresenterImpl {
    private SmartBuddyApi2 otpService;
    private SmartBuddyApi childService;
    public ChildRepository() {
        // init runs in the constructor so both services exist before the first loadChild call.
        init();
    }

    @Override
    public void init() {
        super.init();

        otpService = ApiClientFactory.createService(SmartBuddyApi2.class);
        childService = ApiClientFactory.createService(SmartBuddyApi.class);
    }

    public void loadChild(String token, int childId, final ValueCallback<Child> callback) {
        childService.getChildProfile(token, childId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<Child>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        // The qualified this is needed because a bare this here would be the
                        // anonymous Observer.
                        ChildRepository.this.disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<Child> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e, callback);
                    }

                    // Nothing is done here; the result has already gone to the callback from
                    // onNext.
                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void release() {
        super.release();

        // Services are nulled after the base release, so loadChild must not be called once release
        // has run.
        otpService = null;
        childService = null;
    }
}
