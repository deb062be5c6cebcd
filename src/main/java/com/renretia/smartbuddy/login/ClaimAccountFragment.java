/*
 * Lets a user submit a username to claim an account, with a confirmation dialog before anything is
 * sent. Submitting runs validateUsername, which stores the entered text in the username field. A
 * confirmation dialog then opens, and its positive callback checks connectivity and calls
 * claimAccount. claimAccount posts the stored username with the saved token on an IO thread and
 * handles the reply on the main thread; on success it resets the stored session values and sends
 * the user to the login screen. The in-flight request lives in a CompositeDisposable that onStop
 * clears and onDestroy disposes. A layout listener hides the bottom navigation of an enclosing
 * ChildHubFragment while the keyboard is open.
 */
package com.renretia.smartbuddy.login;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.ClaimAccountRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/*
 This fragment will provide UI to claim user account. User can submit
 username to claim the account.
 */

public class ClaimAccountFragment extends Fragment implements View.OnClickListener {
    private android.widget.EditText usernameInput;
    /**
     * Holds the text read at the last submit; claimAccount sends this value, so it only has
     * meaning after validateUsername has run.
     */
    private String username;
    /**
     * One spinner shared by claimAccount and the RxJava callbacks; it is set back to null whenever
     * it is dismissed, so a later call can tell that none is showing.
     */
    private ProgressDialog progressDialog;
    private SmartBuddyApi2 userService;
    private CompositeDisposable disposables;//Store api requests to cancel on stop when in progress

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service and the disposable container are made once per fragment instance in
        // onCreate, so re-creating the view does not replace them.
        userService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_claim_account, container, false);
        usernameInput = (android.widget.EditText) rootView.findViewById(R.id.et_username);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);
        // Runs on every layout pass of the root view, not only when the keyboard changes, so the
        // navigation visibility is applied again each time.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();
                        // Height hidden below the visible frame: a 1920 px root with a visible
                        // frame from 0 to 1100 gives 820, which is above 500 and counts as the
                        // keyboard being open.
                        int keypadHeight = screenHeight - (r.bottom - r.top);
                        if (keypadHeight > 500) { //Keyboard is shown
                            // The ChildHubFragment is looked for exactly two parent levels up; if
                            // this fragment sits anywhere else, neither branch changes anything.
                            if (getParentFragment() != null && getParentFragment().getParentFragment() != null
                                    && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                                ((ChildHubFragment) getParentFragment().getParentFragment()).setBottomNavVisible(false);
                            }
                        }
                        else {//Keyboard is hidden
                            if (getParentFragment() != null && getParentFragment().getParentFragment() != null
                                    && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
                                ((ChildHubFragment) getParentFragment().getParentFragment()).setBottomNavVisible(true);
                            }
                        }
                    }
                });
        return rootView;
    }

    @Override
    public void onStop() {
        // clear() disposes the pending request but keeps the container usable, so a claim can
        // start again after the fragment restarts; a disposed request delivers no callbacks, so
        // the spinner is closed here instead.
        disposables.clear();//Stop API request if it is in progress
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unlike clear(), dispose() is final: any disposable added afterwards is disposed at once.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden for both buttons before their action runs.
        CommonUtils.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_submit:
                // Nothing is sent unless validation passes, and connectivity is checked only after
                // the user confirms, so an offline device still sees the confirmation first.
                if (validateUsername()) {
                    MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
                        @Override
                        public void onPositive(DialogFragment dialog) {
                            if (CommonUtils.isNetworkAvailable(getActivity())) {
                                claimAccount();
                            }
                            else {
                                MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }

                        @Override
                        public void onNegative(DialogFragment dialog) {

                        }

                        @Override
                        public void onNeutral(DialogFragment dialog) {

                        }
                    };
                    // Only the positive callback acts; declining does nothing here.
                    MessageDialog messageDialog = MessageDialog.newInstance("", "");
                    messageDialog.setListener(listener);
                    messageDialog.setButtonLabels(getString(R.string.no), getString(R.string.yes));
                    messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
                break;
        }
    }

    private boolean validateUsername() {
        // TextUtils.isEmpty only rejects null or zero length, so input made only of spaces passes
        // and is sent as typed.
        username = usernameInput.getText().toString();
        if (TextUtils.isEmpty(username)) {
            MessageDialog.newInstance(R.string.error, R.string.username_validation)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        }
        return true;
    }

    /*This method will send account claim request and validate response*/
    private void claimAccount() {
        // A spinner that is still showing is reused rather than stacked, so repeated calls leave
        // one on screen.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        // The token is read from the store at send time, so the request carries whatever the store
        // holds at that moment.
        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
        ClaimAccountRequest request = new ClaimAccountRequest(username);
        // Network work runs on the IO scheduler and every callback runs on the main thread, so the
        // callbacks can touch views and dialogs directly.
        userService.requestAccountClaim(xToken, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<Object>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Registering the subscription lets onStop and onDestroy cancel it while
                        // it is in flight.
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(Response<Object> response) {
                        // HTTP success is not enough: the errorCode header decides the outcome,
                        // and code 0 means the claim succeeded.
                        if (response.isSuccessful()) {
                            ApiError error = ApiError.fromResponse(response.headers());
                            // A success response whose headers yield no ApiError shows nothing; the
                            // spinner is still closed by the completion callback.
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    //Clear user details
                                    PrefsStore.getInstance(getActivity()).setXToken("");
                                    // Token, user id and expiry are reset together before the
                                    // success dialog opens, so the login screen starts without the
                                    // old session values.
                                    PrefsStore.getInstance(getActivity()).setUserId(0);
                                    PrefsStore.getInstance(getActivity()).setXTokenExpiryTime(0);
                                    //Show dialog and navigate to login page
                                    MessageDialog.DialogActionListener dialogListener = new MessageDialog.DialogActionListener() {

                                        @Override
                                        public void onPositive(DialogFragment dialog) {

                                        }

                                        @Override
                                        public void onNegative(DialogFragment dialog) {

                                        }

                                        @Override
                                        public void onNeutral(DialogFragment dialog) {
                                            // Only the neutral callback acts: it opens the login
                                            // screen and finishes the current activity, so
                                            // pressing back does not return here.
                                            startActivity(new Intent(getActivity(), LogInActivity.class));
                                            getActivity().finish();
                                        }
                                    };
                                    MessageDialog dialog = MessageDialog.newInstance("", "");
                                    dialog.setListener(dialogListener);
                                    // With cancel disabled, back presses and outside taps do not
                                    // close this dialog.
                                    dialog.setCancelable(false);
                                    dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                                else {
                                    // Any non-zero code is shown together with the server's own
                                    // message.
                                    MessageDialog.newInstance(error.getErrorCode(),
                                            getString(R.string.error),
                                            error.getErrorMessage())
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }

                        }
                        else {
                            // A non-2xx status is formatted into the message, so a 503 reply shows
                            // 503.
                            MessageDialog.newInstance(getString(R.string.error),
                                    getString(R.string.service_temporarily_unavailable, response.code()))
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // RxJava ends a stream with either onError or onComplete, never both, so
                        // each of them closes the spinner itself.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // SocketTimeoutException is also an IOException, so this test must stay
                        // before the broader one below, or timeouts would get the generic
                        // connection message.
                        if (t instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error,
                                    R.string.network_not_available)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                        else if (t instanceof ConnectException || t instanceof UnknownHostException
                                || t instanceof IOException) {
                            // ConnectException and UnknownHostException are IOException subclasses
                            // too, so the IOException test on its own already covers them.
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                        else {
                            // Any other failure shows the throwable's own message, which can be
                            // null.
                            MessageDialog.newInstance(getString(R.string.error), t.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }
}
