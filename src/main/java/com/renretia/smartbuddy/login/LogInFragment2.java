/*
 * Runs the sign-in screen: username and password login, Facebook and Google sign-in, and the
 * follow-up screens a login reply can require. A username login first fetches an RSA public key
 * for that username, encrypts the password chars with it, then posts the login request. Social
 * logins post the provider's user id and token directly. Login replies from the username, social
 * and link-account paths go through handleLoginResponse, which stores tokens and hands off to the
 * LoginRouter, or opens activation, password-reset or error dialogs. A social login rejected by a
 * header error code falls through to registerAccount, which may log in, ask to link accounts, or
 * route to activation. Provider data is kept in shared fields (loginType, userId, accessToken,
 * email, names) that later steps read, and every request subscription goes into one
 * CompositeDisposable that is cleared on stop.
 */
package com.renretia.smartbuddy.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.b.login.LoginRouter;
import com.renretia.smartbuddy.signup.SignUpFragment;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.PersonInfo;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.LinkAccountRequest;
import com.renretia.smartbuddy.model.user.LoginRequest;
import com.renretia.smartbuddy.model.user.LoginResponse;
import com.renretia.smartbuddy.model.user.RegisterRequest;
import com.renretia.smartbuddy.model.user.RegisterResponse;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Hosted by LogInActivity, since onCreate casts the activity to that type to get the
 * GoogleApiClient, and acts as the click listener for all five buttons wired in onCreateView.
 */
public class LogInFragment2 extends Fragment implements View.OnClickListener {
    private EditText usernameView;
    private EditText passwordView;
    private TextView forgotPasswordView;
    /**
     * Receives the Facebook SDK's activity results through onActivityResult. It is tied to
     * facebookCallback in onCreateView and unregistered in onDestroy.
     */
    private CallbackManager callbackManager;
    /**
     * Owned by the hosting LogInActivity. It is used here only to build the Google sign-in intent
     * and to sign out once the account fields have been copied.
     */
    private GoogleApiClient googleApiClient;
    /**
     * elapsedRealtime of the last accepted click, for the one-second debounce in onClick; it
     * starts at 0.
     */
    private long lastClickTime = 0;
    /**
     * Only one spinner is kept. Each request method creates one only when none is showing, and
     * every request callback that finishes the work dismisses it and sets this back to null, as
     * onStop also does.
     */
    private ProgressDialog progressDialog;
    private SmartBuddyApi2 apiService;
    /**
     * Snapshot set by validateUsername from the text box, or by registerAccount from a "verify"
     * reply. Later steps send it, save it as the last login user and pass it to the activation
     * screens.
     */
    private String username;
    /**
     * Password held as a char array so it can be overwritten with spaces after use, which a String
     * would not allow. It is null until validatePassword first succeeds.
     */
    private char[] password;
    /**
     * Holds every in-flight request subscription. onStop clears it, which cancels them but leaves
     * it reusable; onDestroy disposes it for good.
     */
    private CompositeDisposable disposables;
    /**
     * Set to "username", "fb" or "google" by whichever login path runs. handleLoginResponse,
     * registerAccount, confirmLinkAccount and the router read it later.
     */
    private String loginType;
    /**
     * userId, accessToken, email, firstName and lastName hold the social identity captured from
     * the provider. loginSocial, registerAccount and confirmLinkAccount reuse them unchanged.
     * Declining the e-mail dialog or the link dialog clears the id and token.
     */
    private String userId;
    private String accessToken;
    private String email;
    private String firstName;
    private String lastName;
    /**
     * Token taken from a "link" register reply and sent by confirmLinkAccount. It is set to null
     * when the user declines linking.
     */
    private String linkToken;
    /**
     * Read from the fragment arguments in onCreate and passed on to the router. It stays null when
     * no arguments were given.
     */
    private String sharedFeedIds;
    /**
     * Created in onCreate, or earlier by forwardResult if that runs first. It receives each
     * successful login that goes through handleLoginResponse.
     */
    private LoginRouter presenter;
    /**
     * Lets the keyboard's Done action on the password field run the same validate-then-login steps
     * as the login button, but without onClick's debounce.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                CommonUtils.hideKeyboard(textView);

                // The && means validatePassword runs only after a non-empty username. Each
                // validator shows its own error dialog and focuses its field, and validatePassword
                // also fills password, which the offline branch below overwrites at once.
                if (validateUsername() && validatePassword()) {
                    if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
                        loginWithUsername();
                    } else {
                        // track error event
                        AnalyticsTracker.getInstance().trackLoginFailure(getActivity());

                        //clear password
                        Arrays.fill(password, ' ');

                        MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }

                // Returning true marks Done as handled. Any other editor action returns false, so
                // the keyboard treats it as usual.
                return true;
            }

            return false;
        }
    };
    /**
     * Runs when the Graph "me" request finishes. It fills the social fields from the JSON, then
     * either asks for an e-mail address or logs in.
     */
    private GraphRequest.GraphJSONObjectCallback graphCallback = new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject jsonObject, GraphResponse response) {
            // Checks connectivity before the JSON is read. Offline, only the error dialog is shown
            // and the social fields keep their previous values.
            if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
                // For this path the server gets the value "fb" in the login type, with the
                // Facebook user id and access token.
                loginType = "fb";

                // getString throws JSONException when a key is missing. The empty catch ignores
                // it, so any field after the missing key keeps whatever value it held before.
                try {
                    userId = jsonObject.getString("id");

                    // email is read only when the key is present and is otherwise reset to null.
                    // This keeps an address from an earlier attempt out of this one and makes the
                    // check below ask for it.
                    if (jsonObject.has("email")) {
                        email = jsonObject.getString("email");
                    } else {
                        email = null;
                    }

                    firstName = jsonObject.getString("first_name");
                    lastName = jsonObject.getString("last_name");
                } catch (JSONException e) {
                }

                // isEmpty is true for both null and "", so an empty address from the provider also
                // opens the e-mail dialog.
                if (TextUtils.isEmpty(email)) {
                    // ask the user for an e-mail address, the result comes back with request code 300
                    EmailChangeDialog dialog = EmailChangeDialog.newInstance(100);
                    // The 300 branch of onActivityResult reads the address the user chose and
                    // calls loginSocial with the loginType, userId and accessToken set above.
                    dialog.setTargetFragment(LogInFragment2.this, 300);
                    dialog.show(getFragmentManager(), EmailChangeDialog.class.getSimpleName());
                } else {
                    // accessToken was stored by facebookCallback.onSuccess before the Graph
                    // request started, so it is set by the time this runs.
                    loginSocial(loginType, userId, accessToken);
                }
            } else {
                MessageDialog.newInstance(R.string.error, R.string.connection_error)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }

            // The Facebook session is logged out on every path here, including offline, once its
            // data has been read. From here on the app uses only the copied token and ids.
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }
        }
    };
    /**
     * Registered with LoginManager in onCreateView. A successful Facebook login keeps the token
     * string and starts an async Graph request whose result goes to graphCallback.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            accessToken = loginResult.getAccessToken().getToken();
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), graphCallback);
            Bundle parameters = new Bundle();
            // The Graph API returns only the fields named here, so this list must include every
            // key graphCallback reads: id, first_name, last_name and email.
            parameters.putString("fields", "id, first_name, last_name, name, email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        // Cancelling the Facebook login is silent: no dialog, and no field changes.
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException caught) {
            // Shows the SDK's error message under an empty title.
            MessageDialog.newInstance("", caught.getMessage())
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // track log in page
        AnalyticsTracker.getInstance().trackPage(PageName.pre_login, null, getActivity());

        callbackManager = CallbackManager.Factory.create();
        // The cast fails if the fragment is attached to any activity other than LogInActivity.
        googleApiClient = ((LogInActivity) getActivity()).getGoogleApiClient();
        // One API service instance serves the key, login, register and link-account calls.
        apiService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new CompositeDisposable();

        // forwardResult may already have made the router before onCreate. That instance is kept,
        // so the notification extras it was given are not lost.
        if (presenter == null) {
            presenter = new LoginRouter(getActivity(), this);
        }

        // Without arguments sharedFeedIds stays null, and null is still passed to the router
        // below.
        if (getArguments() != null) {
            sharedFeedIds = getArguments().getString("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS");
        }

        presenter.setSharedFeedIds(sharedFeedIds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_log_in, container, false);
        usernameView = view.findViewById(R.id.edt_username);
        passwordView = view.findViewById(R.id.edt_password);
        forgotPasswordView = view.findViewById(R.id.btn_forgot);

        // populate last login user
        //noinspection ConstantConditions
        String lastLoginUser = PrefsStore.getInstance(getActivity()).getLastLoginUser();

        // Prefills the username saved by handleLoginResponse after the last successful login. The
        // cursor is put at the end so typing appends.
        if (!TextUtils.isEmpty(lastLoginUser)) {
            usernameView.setText(lastLoginUser);
            usernameView.setSelection(usernameView.getText().length());
        }

        // Links facebookCallback to callbackManager, which onActivityResult feeds. Without this,
        // Facebook login results would never reach this fragment.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

        // Only the password field gets the Done handler, so pressing Done in the username field
        // does not submit.
        passwordView.setOnEditorActionListener(editorActionListener);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        view.findViewById(R.id.btn_register).setOnClickListener(this);
        view.findViewById(R.id.btn_fb_log_in).setOnClickListener(this);
        view.findViewById(R.id.btn_gg_log_in).setOnClickListener(this);

        AppUtils.getInstance().setupTextView(forgotPasswordView);
        AppUtils.getInstance().setupEditText(usernameView);
        AppUtils.getInstance().setupEditText(passwordView);

        return view;
    }

    @Override
    public void onStop() {
        // Clearing cancels in-flight requests but, unlike dispose, leaves the container able to
        // take new subscriptions if the fragment starts again.
        disposables.clear();

        // Cancelled requests never reach their onError or onComplete, so the spinner they would
        // have dismissed has to be dismissed here.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Disposing is final: after this, any subscription added to the container is disposed at
        // once.
        disposables.dispose();

        super.onDestroy();
        // Detaches the Facebook callback registered in onCreateView.
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Always forwarded first, so the Facebook SDK can pick up its own request codes. The
        // Google and fragment codes below are handled here.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // 200: Google sign-in, 300: e-mail setup, 1405: back from activation or password update
        if (requestCode == 200) {
            // A non-OK result from the Google sign-in screen is ignored without a message.
            if (resultCode == Activity.RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // When sign-in fails, the status message of the result is shown under an empty
                // title.
                if (result.isSuccess()) {
                    // Signed in successfully
                    GoogleSignInAccount acct = result.getSignInAccount();

                    if (acct != null) {
                        loginType = "google";
                        userId = acct.getId();
                        // For Google, the ID token (not an OAuth access token) goes into the
                        // accessToken slot that loginSocial sends.
                        accessToken = acct.getIdToken();
                        email = acct.getEmail();
                        firstName = acct.getGivenName();
                        lastName = acct.getFamilyName();

                        // The same rule as the Facebook path applies: an empty e-mail opens the
                        // dialog, and the login resumes from the 300 branch below.
                        if (TextUtils.isEmpty(email)) {
                            EmailChangeDialog dialog = EmailChangeDialog.newInstance(100);
                            dialog.setTargetFragment(this, 300);
                            dialog.show(getFragmentManager(), EmailChangeDialog.class.getSimpleName());
                        } else if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
                            loginSocial(loginType, userId, accessToken);
                        } else {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    } else {
                        // acct can be null even after a successful result, so that case gets its
                        // own error dialog.
                        MessageDialog.newInstance(getString(R.string.error), "Cannot get account information")
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }

                    // Signs out of Google once the account has been read or found missing. From
                    // here on only the copied fields are kept.
                    Auth.GoogleSignInApi.signOut(googleApiClient);
                } else {
                    // sign-in failed
                    MessageDialog.newInstance("", result.getStatus().getStatusMessage())
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }
        } else if (requestCode == 300) {
            if (resultCode == Activity.RESULT_OK) {
                // Only email changes here. loginType, userId and accessToken are still the values
                // set by the provider step that opened the dialog.
                email = data.getStringExtra("com.nets.smartbuddy.extras.EXTRA_EMAIL_SETUP");

                if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
                    loginSocial(loginType, userId, accessToken);
                } else {
                    MessageDialog.newInstance(R.string.error, R.string.connection_error)
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            } else {
                // Backing out of the e-mail dialog drops the social identity, so a stale id and
                // token cannot be sent by a later step.
                userId = null;
                accessToken = null;
            }
        } else if (requestCode == 1405) {
            // Activation and new-password screens are targeted with 1405. An OK result re-records
            // the login page view because the user is back on it.
            if (resultCode == Activity.RESULT_OK) {
                // track log in page
                AnalyticsTracker.getInstance().trackPage(PageName.pre_login, null, getActivity());
            }
        }
    }

    /**
     * Shared click handler for the login, forgot-password, register, Facebook and Google buttons.
     * Each press is debounced before it is dispatched.
     */
    @Override
    public void onClick(View view) {
        CommonUtils.hideKeyboard(view);

        long time = SystemClock.elapsedRealtime();

        // ignore clicks that come within a second of the last one
        if (time - lastClickTime < 1000) {
            return;
        }

        // Only accepted clicks move the reference time. For example, taps at 1000, 1400, 1800 and
        // 2200 ms let only 1000 and 2200 through, because the rejected taps do not reset the
        // clock.
        lastClickTime = time;

        switch (view.getId()) {
            case R.id.btn_login:
                // Same steps as the keyboard Done handler: validate both fields, then log in if
                // the device is online.
                if (validateUsername() && validatePassword()) {
                    if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
                        loginWithUsername();
                    } else {
                        // track error event
                        AnalyticsTracker.getInstance().trackLoginFailure(getActivity());

                        //clear password
                        Arrays.fill(password, ' ');

                        MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }

                break;
            case R.id.btn_forgot:
                // add plus hide, rather than replace, keeps this fragment and its typed username
                // alive. Popping the back stack shows it again.
                ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
                FragmentTransaction forgotPasswordTransaction = getFragmentManager().beginTransaction();
                // The four animators are, in order, the enter, exit, pop-enter and pop-exit
                // animations, so going back plays the reverse slide.
                forgotPasswordTransaction.setCustomAnimations(R.animator.slide_in_left,
                        R.animator.slide_out_right,
                        R.animator.slide_in_right,
                        R.animator.slide_out_left);
                forgotPasswordTransaction.add(R.id.main_container, forgotPasswordFragment,
                        ForgotPasswordFragment.class.getSimpleName());
                forgotPasswordTransaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
                forgotPasswordTransaction.hide(this);
                forgotPasswordTransaction.commit();
                break;
            case R.id.btn_register:
                // Sign-up is added the same way. Its back-stack entry is named, but the fragment
                // itself has no tag.
                SignUpFragment signUpFragment = new SignUpFragment();
                FragmentTransaction signUpTransaction = getFragmentManager().beginTransaction();
                signUpTransaction.setCustomAnimations(R.animator.slide_in_left,
                        R.animator.slide_out_right,
                        R.animator.slide_in_right,
                        R.animator.slide_out_left);
                signUpTransaction.add(R.id.main_container, signUpFragment)
                        .addToBackStack(SignUpFragment.class.getSimpleName());
                signUpTransaction.hide(this);
                signUpTransaction.commit();
                break;
            case R.id.btn_fb_log_in:
                // Asks for the public_profile and email permissions. The result comes back through
                // onActivityResult to callbackManager and then to facebookCallback.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;
            case R.id.btn_gg_log_in:
                // The result comes back to onActivityResult with request code 200.
                Intent googleSignInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(googleSignInIntent, 200);
                break;
        }
    }

    /**
     * Stores the field text in username as a side effect, so later steps use this snapshot. A
     * username of only spaces passes, because isEmpty checks only the length.
     */
    private boolean validateUsername() {
        username = usernameView.getText().toString();

        if (TextUtils.isEmpty(username)) {
            usernameView.requestFocus();
            MessageDialog.newInstance(R.string.error, R.string.please_enter_username_email)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());

            return false;
        }

        return true;
    }

    /**
     * Copies the password straight from the Editable into a new char array, so no String copy is
     * made here.
     */
    private boolean validatePassword() {
        int len = passwordView.length();

        // length() is never negative, so this check catches an empty field.
        if (len <= 0) {
            passwordView.requestFocus();
            MessageDialog.newInstance(R.string.error, R.string.please_enter_password)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());

            return false;
        }

        // Each call replaces the array reference. For example, "abc" gives {'a','b','c'} with len
        // 3.
        password = new char[len];
        passwordView.getText().getChars(0, len, password, 0);

        return true;
    }

    /**
     * Two chained requests on the io scheduler: fetch the RSA key for this username, then encrypt
     * the password and send the login. The single reply is handled on the main thread.
     */
    private void loginWithUsername() {
        // A spinner that is already showing is reused, so a second login call does not stack
        // another dialog.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        apiService.getPublicKey(new ActivateRequest(username))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Response<RsaPublicKey>, Observable<Response<LoginResponse>>>() {
                    @Override
                    public Observable<Response<LoginResponse>> apply(Response<RsaPublicKey> response) throws Exception {
                        // A non-200 reply ends the chain. The exception message is the
                        // service_temporarily_unavailable text with the HTTP code filled in, which
                        // onError shows.
                        if (response.code() != HttpURLConnection.HTTP_OK) {
                            throw new Exception(getString(R.string.service_temporarily_unavailable,
                                    response.code()));
                        }

                        // The server reports errors in headers, read through ApiError, even on
                        // HTTP 200. A missing or nonzero code stops the chain before the key is
                        // used.
                        ApiError rsaError = ApiError.fromResponse(response.headers());

                        if (rsaError == null) {
                            throw new Exception("Cannot parse respone");
                        }

                        if (rsaError.getErrorCode() != 0) { // have error
                            // GeneralException carries the server's code, which onError passes to
                            // the dialog along with the message.
                            throw new GeneralException(rsaError.getErrorCode(), rsaError.getErrorMessage());
                        }

                        RsaPublicKey rsaKey = response.body();

                        if (rsaKey == null) {
                            throw new Exception("Cannot parse respone");
                        }

                        // Encrypts the char array with the modulus and exponent from the reply.
                        // The array is still intact here; it is wiped only when the whole chain
                        // ends.
                        String encryptedPassword = CommonUtils.rsaEncryptChars(rsaKey.getModulus(), rsaKey.getExponent(), password);
                        String deviceToken = PrefsStore.getInstance(getActivity()).getDeviceToken();
                        String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
                        String osVersion = Build.VERSION.RELEASE;
                        String deviceModel = Build.MODEL;
                        String deviceName = Build.MANUFACTURER + Build.PRODUCT;
                        // Set on the background thread just before the request is built.
                        // handleLoginResponse therefore sees "username", and the server's error
                        // text is shown to the user instead of registering.
                        loginType = "username";

                        // In this nine-argument form, the username and encrypted password take the
                        // first two slots. The social form adds a token argument.
                        LoginRequest loginRequest = new LoginRequest(username,
                                encryptedPassword,
                                osVersion,
                                deviceToken,
                                deviceId,
                                deviceModel,
                                deviceName,
                                loginType,
                                "3.12.0");

                        // flatMap subscribes to this second request, so its reply becomes the
                        // chain's only value.
                        return apiService.login(loginRequest);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<LoginResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Tracked so that onStop and onDestroy can cancel the chain.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<LoginResponse> loginResponse) {
                        // handleLoginResponse runs before onComplete wipes the password, which is
                        // why the activation path there can still clone it.
                        handleLoginResponse(loginResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // track error event
                        AnalyticsTracker.getInstance().trackLoginFailure(getActivity());

                        //clear password
                        Arrays.fill(password, ' ');
                        // On failure both the array and the on-screen field are emptied, so the
                        // user has to type the password again.
                        passwordView.getText().clear();

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // The order matters. SocketTimeoutException is a subclass of IOException
                        // and must be tested before the IOException branch, which also covers
                        // ConnectException and UnknownHostException.
                        if (e instanceof GeneralException) {
                            MessageDialog.newInstance(((GeneralException) e).getDetailCode(),
                                    getString(R.string.error),
                                    e.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191,
                                    R.string.error,
                                    R.string.network_not_available)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof ConnectException ||
                                e instanceof UnknownHostException ||
                                e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            // Covers the exceptions thrown in the flatMap, such as the parse
                            // failure or the service_temporarily_unavailable text, and shows their
                            // message as it is.
                            MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    // onComplete follows onNext on success, so the password and field are wiped
                    // even when handleLoginResponse opened the activation screen.
                    @Override
                    public void onComplete() {
                        //clear password
                        Arrays.fill(password, ' ');
                        passwordView.getText().clear();

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }

    /**
     * One login call that carries the provider's user id and token instead of a password, so no
     * key fetch is needed. The parameters shadow the fields of the same names.
     */
    private void loginSocial(String loginType, String userId, String accessToken) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        String deviceToken = PrefsStore.getInstance(getActivity()).getDeviceToken();
        String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
        String osVersion = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;
        String deviceName = Build.MANUFACTURER + Build.PRODUCT;

        // userId fills the username slot and the password slot is null. The extra accessToken
        // argument carries the provider token.
        LoginRequest loginRequest = new LoginRequest(userId,
                null,
                osVersion,
                deviceToken,
                deviceId,
                deviceModel,
                deviceName,
                loginType,
                accessToken,
                "3.12.0");

        apiService.login(loginRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<LoginResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<LoginResponse> response) {
                        handleLoginResponse(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Nothing in this chain throws GeneralException, so its errors are sorted
                        // only by network type and otherwise show their message.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        if (e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191,
                                    R.string.error,
                                    R.string.network_not_available)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof ConnectException ||
                                e instanceof UnknownHostException ||
                                e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), e.getMessage())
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

    /**
     * Builds the listener for the expired-password dialog. Only the neutral button does anything:
     * it opens SubmitNewPasswordFragment for the given reset session. sessionId is final so the
     * inner class can capture it.
     */
    private MessageDialog.DialogActionListener createResetListener(final String sessionId) {
        return new MessageDialog.DialogActionListener() {
            @Override
            public void onNegative(DialogFragment dialog) {
            }

            @Override
            public void onPositive(DialogFragment dialog) {
            }

            @Override
            public void onNeutral(DialogFragment dialog) {
                Fragment submitNewPasswordFragment = SubmitNewPasswordFragment.newInstance(sessionId);
                // With target 1405, this screen's result lands in the branch of onActivityResult
                // that re-records the login page.
                submitNewPasswordFragment.setTargetFragment(LogInFragment2.this, 1405);
                FragmentTransaction submitNewPasswordTransaction = getFragmentManager().beginTransaction();
                submitNewPasswordTransaction.setCustomAnimations(R.animator.slide_in_left,
                        R.animator.slide_out_right,
                        R.animator.slide_in_right,
                        R.animator.slide_out_left);
                submitNewPasswordTransaction.add(R.id.main_container,
                        submitNewPasswordFragment,
                        SubmitNewPasswordFragment.class.getSimpleName());
                submitNewPasswordTransaction.addToBackStack(SubmitNewPasswordFragment.class.getSimpleName());
                submitNewPasswordTransaction.commit();
            }
        };
    }

    /**
     * Interprets every login reply from the username, social and link paths. The checks run in
     * order: HTTP status, then the header error code, then the body status code, then the token.
     */
    private void handleLoginResponse(Response<LoginResponse> response) {
        if (response.code() == HttpURLConnection.HTTP_OK) {
            ApiError error = ApiError.fromResponse(response.headers());

            if (error != null) {
                // A zero header code means the request was accepted. The body's status code can
                // still require a password reset or activation before any token is used.
                if (error.getErrorCode() == 0) { // no error
                    LoginResponse loginResponse = response.body();

                    if (loginResponse != null) {
                        // 5067: password expired
                        if (loginResponse.getStatusCode() == 5067 && getFragmentManager() != null && getActivity() != null) {
                            String expirePasswordMessage = getString(R.string.expired_password);
                            // With reset info, the expired_password text is shown with a listener
                            // that can open the new-password screen. Without it,
                            // expired_child_password is shown with no listener. In both cases the
                            // dialog cannot be dismissed by cancelling.
                            MessageDialog dialog = MessageDialog.newInstance(null, loginResponse.getResetInfo() == null ? getString(R.string.expired_child_password) : expirePasswordMessage);
                            dialog.setCancelable(false);
                            if (loginResponse.getResetInfo() != null) {
                                dialog.setListener(createResetListener(loginResponse.getResetInfo().getSessionId()));
                            }
                            dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            return;
                        }

                        // 5031: account needs activation
                        if (loginResponse.getStatusCode() == 5031) {
                            // The activation screen gets a clone of the password because this
                            // fragment wipes its own array once the request finishes. A social
                            // or linked login may reach this with no password, and then null is
                            // passed.
                            Fragment fragment = UserActivationFragment.newInstance(300, username, null, null, password == null ? null : password.clone(), loginResponse.getActivationInfo());
                            // Targeted with 1405 so the return to this screen is handled in
                            // onActivityResult. The activation info from the body goes along with
                            // the username and password clone.
                            fragment.setTargetFragment(this, 1405);

                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.animator.slide_in_left,
                                    R.animator.slide_out_right,
                                    R.animator.slide_in_right,
                                    R.animator.slide_out_left);
                            transaction.add(R.id.main_container, fragment, UserActivationFragment.class.getSimpleName());
                            transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                            transaction.commit();
                            return;
                        }

                        // A non-empty token is the only case treated as a successful login. A body
                        // with none shows unknown_error with its status code.
                        if (!TextUtils.isEmpty(loginResponse.getToken())) {
                            // Track login event
                            AnalyticsTracker.getInstance().trackLogin(getActivity(), loginResponse.getAnalyticsId());

                            // store token
                            //noinspection ConstantConditions
                            PrefsStore.getInstance(getActivity()).saveAccessToken(loginResponse.getToken());
                            // Both tokens are saved before the router is called, so the router's
                            // handling can rely on them being stored.
                            PrefsStore.getInstance(getActivity()).saveRefreshToken(loginResponse.getRefreshToken());

                            // store expire time
                            if (loginResponse.getExpiresIn() < 0) {
                                PrefsStore.getInstance(getActivity()).saveExpireTime(-1L);
                            } else {
                                long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
                                long expireTime = currentTime + loginResponse.getExpiresIn();
                                PrefsStore.getInstance(getActivity()).saveExpireTime(expireTime);
                            }

                            // store last login user
                            PrefsStore.getInstance(getActivity()).saveLastLoginUser(username);

                            if (this.presenter != null) {
                                // The router receives the reply and the login type. A missing
                                // router shows unknown_error instead.
                                this.presenter.handleLogin(loginResponse, loginType);
                            } else {
                                MessageDialog.newInstance(loginResponse.getStatusCode(), getString(R.string.error), getString(R.string.unknown_error))
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        } else {
                            MessageDialog.newInstance(loginResponse.getStatusCode(), getString(R.string.error), getString(R.string.unknown_error))
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }
                } else if (error.getErrorCode() == 5031) {
                    // Here 5031 arrives as a header error rather than a body status, so the
                    // activation screen opens without activation info.
                    Fragment fragment = UserActivationFragment.newInstance(300, username, null, null, password == null ? null : password.clone());
                    fragment.setTargetFragment(this, 1405);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_in_left,
                            R.animator.slide_out_right,
                            R.animator.slide_in_right,
                            R.animator.slide_out_left);
                    transaction.add(R.id.main_container, fragment, UserActivationFragment.class.getSimpleName());
                    transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                    transaction.commit();
                } else {
                    // track error event
                    AnalyticsTracker.getInstance().trackLoginFailure(getActivity());

                    // Username logins show the server's error text. For a social login, any other
                    // header code leads to registerAccount when the device is online.
                    if (loginType.equals("username")) {
                        MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    } else if (CommonUtils.isNetworkAvailable((Context) getActivity())) {
                        registerAccount();
                    } else {
                        MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
            }
        } else {
            // track error event
            AnalyticsTracker.getInstance().trackLoginFailure(getActivity());
            // A non-200 status shows the service_temporarily_unavailable text with the code filled
            // in. For example, 503 is formatted into that message.
            MessageDialog.newInstance(getString(R.string.error),
                    String.format(getString(R.string.service_temporarily_unavailable),
                            response.code()))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Registers the social identity, then acts on the reply's action. "login" chains a social
     * login; "link" and "verify" store data and end the chain with marker exceptions that onError
     * turns into the link dialog or the activation screen.
     */
    private void registerAccount() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        // Built from the fields set by the provider step, including an e-mail from the provider or
        // from the e-mail dialog.
        RegisterRequest registerRequest = new RegisterRequest(userId,
                email,
                loginType,
                accessToken,
                new PersonInfo(firstName, lastName));

        apiService.registerUser(registerRequest)
                .flatMap(new Function<Response<RegisterResponse>, ObservableSource<Response<LoginResponse>>>() {
                    @Override
                    public ObservableSource<Response<LoginResponse>> apply(Response<RegisterResponse> response) throws Exception {
                        if (response != null) {
                            if (response.code() != HttpURLConnection.HTTP_OK) {
                                throw new Exception(getResources().getString(R.string
                                        .service_temporarily_unavailable,
                                        response.code()));
                            }

                            ApiError error = ApiError.fromResponse(response.headers());

                            if (error != null) {
                                // A nonzero header code ends the chain as a GeneralException,
                                // shown by onError with that code.
                                if (error.getErrorCode() != 0) {
                                    throw new GeneralException(error.getErrorCode(), error.getErrorMessage());
                                }

                                RegisterResponse registerResponse = response.body();

                                if (registerResponse != null) {
                                    // The action decides the next step. Any value other than the
                                    // three handled ones ends in the "Unknown action" message.
                                    if (registerResponse.getAction().equals("login")) {
                                        String deviceToken = PrefsStore.getInstance(getActivity()).getDeviceToken();
                                        String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
                                        String osVersion = Build.VERSION.RELEASE;
                                        String deviceModel = Build.MODEL;
                                        String deviceName = Build.MANUFACTURER + Build.PRODUCT;

                                        LoginRequest loginRequest = new LoginRequest(userId,
                                                null,
                                                osVersion,
                                                deviceToken,
                                                deviceId,
                                                deviceModel,
                                                deviceName,
                                                loginType,
                                                accessToken,
                                                "3.12.0");

                                        return apiService.login(loginRequest);
                                    } else if (registerResponse.getAction().equals("link")) {
                                        // The link token is kept in a field because the exception
                                        // thrown next can carry only a message.
                                        linkToken = registerResponse.getData().getLinkToken();
                                        // A marker message that onError matches exactly to open
                                        // the link dialog.
                                        throw new Exception("EXCEPTION_LINK_ACCOUNT");
                                    } else if (registerResponse.getAction().equals("verify")) {
                                        // Replaces username with the server's value, which the
                                        // activation screen then receives.
                                        username = registerResponse.getData().getUsername();
                                        throw new Exception("EXCEPTION_VERIFY_ACCOUNT");
                                    } else {
                                        throw new Exception("Unknown action");
                                    }
                                }
                            }
                        }

                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<LoginResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<LoginResponse> response) {
                        // handle response for this api
                        if (response != null) {
                            if (response.code() == HttpURLConnection.HTTP_OK) {
                                ApiError error = ApiError.fromResponse(response.headers());

                                if (error != null) {
                                    if (error.getErrorCode() == 0) {
                                        LoginResponse loginResponse = response.body();

                                        if (loginResponse != null && !TextUtils.isEmpty(loginResponse.getToken())) {
                                            // Track login event
                                            AnalyticsTracker.getInstance().trackLogin(getActivity(), loginResponse.getAnalyticsId());

                                            PrefsStore.getInstance(getActivity()).saveAccessToken(loginResponse.getToken());
                                            PrefsStore.getInstance(getActivity()).saveRefreshToken(loginResponse.getRefreshToken());

                                            // store expire time
                                            if (loginResponse.getExpiresIn() < 0) {
                                                PrefsStore.getInstance(getActivity()).saveExpireTime(-1L);
                                            } else {
                                                // The same expiry rule as in handleLoginResponse
                                                // applies: now plus expiresIn seconds, or -1 for a
                                                // negative value.
                                                long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
                                                long expireTime = currentTime + loginResponse.getExpiresIn();
                                                PrefsStore.getInstance(getActivity()).saveExpireTime(expireTime);
                                            }

                                            Bundle args = new Bundle();
                                            args.putString("com.nets.smartbuddy.extras.EXTRA_LOGIN_TYPE", loginType);

                                            AppUtils.getInstance().startActivity(getActivity(), MainActivity.class, args);
                                            // Finishing the login activity means Back from
                                            // MainActivity does not return here.
                                            getActivity().finish();
                                        }
                                    } else {
                                        MessageDialog.newInstance(error.getErrorCode(),
                                                getString(R.string.error),
                                                error.getErrorMessage())
                                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                    }
                                }
                            } else {
                                MessageDialog.newInstance(getString(R.string.error),
                                        String.format(getString(R.string
                                                .service_temporarily_unavailable), response.code()))
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // Sorted in the same order as loginWithUsername's onError, so that
                        // SocketTimeoutException is caught before the IOException branch.
                        if (e instanceof GeneralException) {
                            MessageDialog.newInstance(((GeneralException) e).getDetailCode(),
                                    getString(R.string.error),
                                    e.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191,
                                    R.string.error,
                                    R.string.network_not_available)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof ConnectException ||
                                e instanceof UnknownHostException ||
                                e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            // The marker messages from the flatMap are matched here. "verify"
                            // opens activation with the stored e-mail as well as the server's
                            // username; the login-side activation calls pass null in that place.
                            if (e.getMessage().equals("EXCEPTION_LINK_ACCOUNT")) {
                                showLinkAccountDialog();
                            } else if (e.getMessage().equals("EXCEPTION_VERIFY_ACCOUNT")) {
                                // password is null if no username login has filled it before,
                                // and then null is passed.
                                Fragment fragment = UserActivationFragment.newInstance(300, username, email, null, password == null ? null : password.clone());
                                // Targeted with 1405, like the other activation screens.
                                fragment.setTargetFragment(LogInFragment2.this, 1405);

                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.animator.slide_in_left,
                                        R.animator.slide_out_right,
                                        R.animator.slide_in_right,
                                        R.animator.slide_out_left);
                                transaction.add(R.id.main_container, fragment, UserActivationFragment.class.getSimpleName());
                                transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                                transaction.commit();
                            } else {
                                MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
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

    /**
     * Asks the user to confirm linking. The positive button calls confirmLinkAccount with the
     * stored linkToken. The negative button forgets linkToken, userId and accessToken, so nothing
     * from this attempt can be resent.
     */
    private void showLinkAccountDialog() {
        MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
            @Override
            public void onNegative(DialogFragment dialog) {
                linkToken = null;
                userId = null;
                accessToken = null;
            }

            @Override
            public void onPositive(DialogFragment dialog) {
                confirmLinkAccount();
            }

            @Override
            public void onNeutral(DialogFragment dialog) {
            }
        };
        MessageDialog dialog = MessageDialog.newInstance("", "");
        // The button labels come from the no and confirm strings, and the listener is attached
        // before show.
        dialog.setButtonLabels(getString(R.string.no), getString(R.string.confirm));
        dialog.setListener(listener);
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    /**
     * Sends linkToken. Once the server accepts it, the same social identity logs in again, and the
     * reply goes through handleLoginResponse like any social login.
     */
    private void confirmLinkAccount() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        LinkAccountRequest linkRequest = new LinkAccountRequest(linkToken);
        apiService.linkAccountRegistration(linkRequest)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Response<Object>, ObservableSource<Response<LoginResponse>>>() {
                    @Override
                    public ObservableSource<Response<LoginResponse>> apply(Response<Object> response) throws Exception {
                        // handle response for this api
                        if (response.code() != HttpURLConnection.HTTP_OK) {
                            throw new Exception(getString(R.string
                                    .service_temporarily_unavailable,
                                    response.code()));
                        }

                        ApiError error = ApiError.fromResponse(response.headers());

                        // Unlike registerAccount, an unreadable header here fails the chain with
                        // its own message.
                        if (error == null) {
                            throw new Exception("Cannot parse response");
                        }

                        if (error.getErrorCode() != 0) { // have error
                            throw new GeneralException(error.getErrorCode(), error.getErrorMessage());
                        }

                        // log in with the linked social account
                        String deviceToken = PrefsStore.getInstance(getActivity()).getDeviceToken();
                        String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
                        String osVersion = Build.VERSION.RELEASE;
                        String deviceModel = Build.MODEL;
                        String deviceName = Build.MANUFACTURER + Build.PRODUCT;

                        // Reuses userId, loginType and accessToken as stored by the provider step.
                        // They must not have been cleared between the link dialog and this call.
                        LoginRequest loginRequest = new LoginRequest(userId,
                                null,
                                osVersion,
                                deviceToken,
                                deviceId,
                                deviceModel,
                                deviceName,
                                loginType,
                                accessToken,
                                "3.12.0");

                        return apiService.login(loginRequest);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<LoginResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<LoginResponse> response) {
                        // The reply is handled exactly like a social login's, including the
                        // expired-password and activation checks.
                        handleLoginResponse(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // The error branches are sorted in the same order as the other request
                        // methods, so GeneralException and SocketTimeoutException come before the
                        // general IOException branch.
                        if (e instanceof GeneralException) {
                            MessageDialog.newInstance(((GeneralException) e).getDetailCode(),
                                    getString(R.string.error),
                                    e.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191,
                                    R.string.error,
                                    R.string.network_not_available)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof ConnectException ||
                                e instanceof UnknownHostException ||
                                e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), e.getMessage())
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

    /**
     * Public entry that can run before onCreate. It creates the router with the given context if
     * none exists; onCreate then keeps that instance, so the extras set here survive.
     */
    public void forwardResult(Context context, boolean hasShortcutExtras,
                              int connectionId, int entityType, int entityId,
                              String entityInfo, String feedToken) {
        if (this.presenter == null) {
            this.presenter = new LoginRouter(context, this);
        }

        // All arguments are passed to the router unchanged.
        this.presenter.setNotificationExtras(hasShortcutExtras, connectionId, entityType, entityId, entityInfo, feedToken);
    }
}
