/*
 * Submits the additional child info in two network steps. It fetches an RSA public key, checks the
 * reply, encrypts the password and card numbers inside the request with that key, and then posts
 * the request to link the child's card. submitChildInfo builds the whole chain and picks one of
 * the two encryption methods, both of which write the ciphertext back into the request object they
 * are given. Results and errors go to the inherited handleResponse and handleError on the main
 * thread. Each subscription joins the inherited disposables.
 */
package com.renretia.smartbuddy.childadding.additionalinfo;

import com.renretia.smartbuddy.dialog.base.BasePresenterImpl;
import com.renretia.smartbuddy.callback.ValueCallback;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.ChildCardInfo;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.CommonUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import retrofit2.Response;

public class AddChildInfoPresenter extends BasePresenterImpl {

    /**
     * Encrypts a request whose card display numbers are already plain Strings, then mutates and
     * returns that same request. A null password gives a null encrypted password, which is still
     * written into the account info, so any existing account info has its password replaced. key
     * must be non-null whenever password or any display number is.
     */
    public AdditionalChildInfoRequest encryptFields(RsaPublicKey key,
                                                    AdditionalChildInfoRequest request, char[] password) {
        String encryptedPassword = null;

        if (password != null)
            encryptedPassword = CommonUtils.rsaEncryptChars(key.getModulus(), key.getExponent(),
                        password);

        if (request != null) {
            if (request.getAccountInfo() != null)
                request.getAccountInfo().setPassword(encryptedPassword);

            //Encrypt card details
            if (request.getCards() != null)
                for (ChildCardInfo childCardInfo: request.getCards()) {
                    // Null cards and cards without a display number are left untouched.
                    if (childCardInfo != null && childCardInfo.getDisplayNumber() != null)
                        childCardInfo.setDisplayNumber(CommonUtils.rsaEncrypt(
                                key.getModulus(), key.getExponent(), childCardInfo.getDisplayNumber()));
            }
        }

        return request;
    }

    /**
     * Variant for when the plain card numbers are held as char arrays outside the request. Array i
     * is encrypted into the display number of card i, so the lists are matched by position and the
     * cards list must be at least as long as cardNumbers. For example, with two arrays and three
     * cards, cards 0 and 1 get new ciphertext and card 2 keeps its display number. The password is
     * handled as in encryptFields.
     */
    public AdditionalChildInfoRequest encryptCardFields(RsaPublicKey key,
                                                        AdditionalChildInfoRequest request, ArrayList<char[]> cardNumbers, char[] password) {
        String encryptedPassword = null;

        if (password != null)
            encryptedPassword = CommonUtils.rsaEncryptChars(
                    key.getModulus(), key.getExponent(), password);
        if (request != null) {
            if (request.getAccountInfo() != null)
                request.getAccountInfo().setPassword(encryptedPassword);

            //Encrypt card details
            if (request.getCards() != null && cardNumbers != null)
                for (int i = 0; i < cardNumbers.size(); i++) {
                    ChildCardInfo childCardInfo = request.getCards().get(i);
                    // A null card slot is skipped, leaving its char array unused.
                    if (childCardInfo != null)
                        childCardInfo.setDisplayNumber(CommonUtils.rsaEncryptChars(
                                key.getModulus(), key.getExponent(), cardNumbers.get(i)));
                }
        }

        return request;
    }

    /**
     * Chains the key fetch into the link call, so the link request is only made after a valid key
     * arrives. Each response from the link call goes to handleResponse, and a failure in either
     * step goes to handleError.
     */
    public void submitChildInfo(final SmartBuddyApi2 smartBuddyApi2, final String accessToken,
                                final ActivateRequest publicKeyRequest, final String childId,
                                final AdditionalChildInfoRequest request,
                                final ArrayList<char[]> cardNumbers, final char[] password,
                                final ValueCallback<AdditionalChildInfoResponse> callback) {

        Function<Response<RsaPublicKey>,
                Observable<Response<AdditionalChildInfoResponse>>> getResponseFunction = new Function<Response<RsaPublicKey>,
                Observable<Response<AdditionalChildInfoResponse>>>() {

            @Override
            public Observable<Response<AdditionalChildInfoResponse>> apply(Response<RsaPublicKey> response) throws Exception {
                // Any exception thrown here ends the chain before linkChildCard is called and
                // arrives in onError.
                if (response == null)
                    throw new Exception("Cannot parse response");

                if (!response.isSuccessful())
                    throw new GeneralException(response.code());

                // A successful HTTP status is not enough, because the API's own error code travels
                // in the response headers. A missing or non-zero code stops the submission.
                ApiError apiError = ApiError.fromResponse(response.headers());
                if (apiError == null)
                    throw new Exception("Cannot parse response");

                if (apiError.getErrorCode() != 0)
                    throw new GeneralException(apiError.getErrorCode(), apiError.getErrorMessage());

                RsaPublicKey key = response.body();
                // The encryption calls below use both key parts, so an incomplete key is treated
                // like an unreadable response.
                if (key == null || key.getExponent() == null || key.getModulus() == null)
                    throw new Exception("Cannot parse response");

                // Non-null cardNumbers selects the char-array path; otherwise the display numbers
                // already in the request are encrypted. flatMap subscribes to the returned
                // Observable and passes its items on.
                if (cardNumbers != null)
                    return smartBuddyApi2.linkChildCard(accessToken, childId,
                        encryptCardFields(key, request, cardNumbers, password));
                else
                    return smartBuddyApi2.linkChildCard(accessToken, childId,
                        encryptFields(key, request, password));
            }
        };

        Observer<Response<AdditionalChildInfoResponse>> observer =
                new Observer<Response<AdditionalChildInfoResponse>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // When the inherited container is null, the subscription is not added to it.
                if (disposables != null)
                    disposables.add(d);
            }

            @Override
            public void onComplete() {
                //no-op
            }

            @Override
            public void onNext(Response<AdditionalChildInfoResponse> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onError(Throwable t) {
                handleError(t, callback);
            }
        };

        // subscribeOn takes the key request off the main thread, and flatMap runs the checks and
        // encryption before observeOn. Only the link results and errors are moved to the main
        // thread for the view.
        smartBuddyApi2.getPublicKey(publicKeyRequest)
                .subscribeOn(Schedulers.io())
                .flatMap(getResponseFunction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

    }
}
