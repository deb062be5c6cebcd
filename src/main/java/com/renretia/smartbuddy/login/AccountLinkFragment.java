/*
 * Lets the signed-in user link a Google or Facebook identity to their account, or move on to
 * ClaimAccountFragment, with the visible buttons chosen by the accountType argument. A tap in
 * onClick starts the provider's sign-in, and both providers report back through onActivityResult:
 * the Facebook result is passed to callbackManager and the Google result is read directly. Each
 * path fills the shared fields loginType, socialId and socialToken and only then calls
 * sendLinkRequest. sendLinkRequest posts those fields with the stored X token on an IO thread and
 * handles the reply on the main thread. Requests are held in disposables, cleared in onStop and
 * disposed in onDestroy.
 */
package com.renretia.smartbuddy.login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.user.SocialLinkRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class AccountLinkFragment extends Fragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Bundle key under which newInstance stores accountType and onCreate reads it back.
     */
    private static final String ARG_TYPE = "com.nets.smartbuddyargs.ARG_TYPE";

    /**
     * Request code passed to startActivityForResult for the Google sign-in intent;
     * onActivityResult runs the Google branch only when this code comes back.
     */
    private static final int RC_SIGN_IN = 200;

    /**
     * Shared by sendLinkRequest and its observer: a new one is created only when no dialog is
     * showing, and it is nulled after dismissal in onStop, onError and onComplete so the null
     * checks there stay valid.
     */
    private ProgressDialog progressDialog;
    private CallbackManager callbackManager;
    private GoogleApiClient googleClient;

    private SmartBuddyApi2 service;
    /**
     * Holds the subscription of each link request so onStop can cancel it before the fragment
     * stops using its views and activity.
     */
    private CompositeDisposable disposables;

    /**
     * Defaults to 0 when no arguments are set, which takes the last branch in onCreateView:
     * migrate hidden, both link buttons shown.
     */
    private int accountType;
    /**
     * These three fields are written by the Google branch of onActivityResult or by the Facebook
     * callbacks, and sendLinkRequest reads them together, so all three must be set before it runs.
     */
    private String socialToken;
    private String loginType;
    private String socialId;

    /**
     * Carries accountType in the arguments bundle, so the value survives the framework re-creating
     * the fragment through its no-argument constructor.
     */
    public static AccountLinkFragment newInstance(int accountType) {
        AccountLinkFragment fragment = new AccountLinkFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, accountType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new CompositeDisposable();

        // Must exist before onCreateView registers loginCallback with it and before
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        // requestIdToken makes the returned account carry an ID token, which onActivityResult
        // stores in socialToken; requestEmail adds the email scope.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.google_client_id))
            .requestEmail()
            .build();

        // enableAutoManage ties the client's connect and disconnect to the host activity's
        // lifecycle and reports failures to onConnectionFailed; because of the cast, the host
        // activity must be a FragmentActivity.
        googleClient = new GoogleApiClient.Builder(getActivity())
            .enableAutoManage((FragmentActivity) getActivity(), this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build();

        // Arguments are absent only when the fragment was built without newInstance, and
        // accountType then keeps 0.
        if (getArguments() != null) {
            accountType = getArguments().getInt(ARG_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_link_account, container, false);
        Button btnMigrate = root.findViewById(R.id.btn_migrate);
        Button btnLinkGoogle = root.findViewById(R.id.btn_link_google);
        Button btnLinkFB = root.findViewById(R.id.btn_link_fb);

        // Routes Facebook login results arriving through callbackManager to loginCallback; the
        // matching unregisterCallback runs in onDestroy.
        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

        TextView tvTitle = root.findViewById(R.id.txt_title);
        tvTitle.setText("");

        // Show only the buttons that apply to this account type
        if (accountType == 1) {
            // With accountType 1 the migrate and Google buttons stay visible and Facebook is
            // hidden; accountType 2 swaps the two link buttons.
            btnMigrate.setVisibility(View.VISIBLE);
            btnLinkFB.setVisibility(View.GONE);
            btnLinkGoogle.setVisibility(View.VISIBLE);
        } else if (accountType == 2) {
            btnMigrate.setVisibility(View.VISIBLE);
            btnLinkFB.setVisibility(View.VISIBLE);
            btnLinkGoogle.setVisibility(View.GONE);
        } else {
            btnMigrate.setVisibility(View.GONE);
            btnLinkFB.setVisibility(View.VISIBLE);
            btnLinkGoogle.setVisibility(View.VISIBLE);
        }

        root.findViewById(R.id.btn_back).setOnClickListener(this);
        // onClick tells the buttons apart by view id, so every button shares this single listener.
        root.findViewById(R.id.btn_migrate).setOnClickListener(this);
        btnLinkFB.setOnClickListener(this);
        btnLinkGoogle.setOnClickListener(this);
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the auto-managed registration made in onCreate; an activity allows only one
        // auto-managed client per id, so leaving it registered would make a later instance's
        // enableAutoManage throw.
        googleClient.stopAutoManage((FragmentActivity) getActivity());
        googleClient.disconnect();
    }

    @Override
    public void onStop() {
        // clear() cancels any link request still in flight, so its observer cannot show dialogs or
        // call onBackPressed after the fragment stops, while the container stays usable for a
        // request made after a restart.
        disposables.clear();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unlike clear(), dispose() makes the container dispose any disposable added afterwards at
        // once, ending its use for this fragment.
        disposables.dispose();
        super.onDestroy();
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Both sign-in flows return here. callbackManager above ignores request codes it did not
        // start, and the Google branch runs only for RC_SIGN_IN with RESULT_OK, so a cancelled
        // Google sign-in shows nothing.
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                if (account != null) {
                    // The Google account ID becomes socialId, and the ID token requested in
                    // onCreate becomes socialToken.
                    loginType = "google";
                    socialId = account.getId();
                    socialToken = account.getIdToken();

                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        sendLinkRequest();
                    } else {
                        MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                } else {
                    MessageDialog.newInstance(getString(R.string.error), "Cannot get account information").show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }

                // Google Sign Out
                if (googleClient.isConnected()) {
                    // Signing out after the account has been read clears the cached Google
                    // account, so the next tap on the Google button asks for an account again.
                    Auth.GoogleSignInApi.signOut(googleClient);
                }

            } else {
                // A failed result shows the status message reported by Google Play services.
                MessageDialog.newInstance(getString(R.string.error), result.getStatus().getStatusMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_migrate:
                // Adds ClaimAccountFragment on top of this one and hides this one; with
                // addToBackStack, Back pops the transaction, removing the new fragment and showing
                // this one again with the reverse animations.
                ClaimAccountFragment fragment = new ClaimAccountFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                    R.animator.slide_in_right, R.animator.slide_out_left);
                transaction.add(R.id.main_container, fragment, ClaimAccountFragment.class.getSimpleName());
                transaction.addToBackStack(ClaimAccountFragment.class.getSimpleName());
                transaction.hide(this);
                transaction.commit();
                break;
            case R.id.btn_link_fb:
                // The login result comes back through onActivityResult to callbackManager and then
                // to loginCallback.
                List<String> permissions = Arrays.asList("public_profile", "email");
                LoginManager.getInstance().logInWithReadPermissions(this, permissions);
                break;
            case R.id.btn_link_google:
                // The result arrives in onActivityResult under RC_SIGN_IN.
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleClient), RC_SIGN_IN);
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    // Facebook Callback
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        // Keeps the access token as socialToken, then asks the Graph API for the user's profile;
        // loginType and socialId are set only in profileCallback, which then sends the link
        // request.
        @Override
        public void onSuccess(LoginResult loginResult) {
            socialToken = loginResult.getAccessToken().getToken();

            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), profileCallback);
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id, first_name, last_name, name, email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {

        }
    };

    /**
     * Runs when the Graph me request finishes. It sends the link request only when the network is
     * up, and in either case logs out of Facebook so the next attempt starts a fresh login.
     */
    private GraphRequest.GraphJSONObjectCallback profileCallback = new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {
            if (CommonUtils.isNetworkAvailable(getActivity())) {
                loginType = "fb";
                try {
                    socialId = object.getString("id");
                } catch (JSONException e) {

                }

                sendLinkRequest();
            } else {
                MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }

            // Log out of Facebook
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }
        }
    };

    /**
     * Builds a SocialLinkRequest from socialToken, loginType and socialId and sends it with the X
     * token from PrefsStore. The network call runs on an IO thread and the observer runs on the
     * main thread, where it may touch views and dialogs.
     */
    private void sendLinkRequest() {
        // A dialog already on screen is reused, so two calls in a row do not stack two progress
        // dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        String xtoken = PrefsStore.getInstance(getActivity()).getXToken();
        SocialLinkRequest request = new SocialLinkRequest(socialToken, loginType, socialId);
        service.linkSocialProfile(xtoken, request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new io.reactivex.Observer<Response<Object>>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    // Registering here lets onStop and onDestroy cancel the request.
                    disposables.add(disposable);
                }

                @Override
                public void onNext(Response<Object> response) {
                    // The outcome comes from an ApiError parsed from the response headers: code 0
                    // closes this screen with onBackPressed, any other code is shown with its
                    // message, and no parsable error header shows nothing.
                    if (response.isSuccessful()) {
                        ApiError error = ApiError.fromResponse(response.headers());
                        if (error != null) {
                            if (error.getErrorCode() == 0) {
                                getActivity().onBackPressed();
                            } else {
                                MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    } else {
                        // Non-2xx replies put the HTTP status into the message; for example, a 503
                        // reply is formatted into service_temporarily_unavailable as 503.
                        MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // onComplete does not run after an error, so the progress dialog is dismissed
                    // here.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // SocketTimeoutException is an IOException, so it must be tested before the
                    // IOException branch or a timeout would get the general connection message;
                    // ConnectException and UnknownHostException are IOExceptions too and would
                    // reach that branch anyway.
                    if (e instanceof SocketTimeoutException) {
                        MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                        MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    } else {
                        MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }

                @Override
                public void onComplete() {
                    // Runs after onNext, so the progress dialog stays up while onNext handles the
                    // reply.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
    }
}
