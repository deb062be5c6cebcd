/*
 * Runs the sign-up screen, which has two paths. The first is username registration: the form is
 * validated, an RSA public key is fetched for the username, the password characters are encrypted
 * with it, the user is registered, and on a "verify" action an activation screen opens. The second
 * is Google or Facebook sign-up: profile data from either SDK goes into shared fields, the app
 * tries a server login, and if that returns an error it registers the social account. That
 * registration can lead on to login, account linking or verification. Password characters live in
 * a char array that is overwritten with spaces once a request ends.
 */
package com.renretia.smartbuddy.signup;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.login.EmailChangeDialog;
import com.renretia.smartbuddy.login.UserActivationFragment;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.PersonInfo;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.LinkAccountRequest;
import com.renretia.smartbuddy.model.user.LoginRequest;
import com.renretia.smartbuddy.model.user.LoginResponse;
import com.renretia.smartbuddy.model.user.RegisterRequest;
import com.renretia.smartbuddy.model.user.RegisterResponse;
import com.renretia.smartbuddy.password.PasswordValidator;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.DisposableManager;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.webtab.WebTabLauncher;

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
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Must be hosted by LogInActivity, because onCreate casts the activity to reach its
 * GoogleApiClient. Social sign-in state is kept in fields between asynchronous callbacks, so field
 * values from one step are read by later steps.
 */
public class SignUpFragment extends Fragment implements View.OnClickListener {

    private EditText usernameField;
    private EditText emailField;
    private EditText reEmailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private GoogleApiClient googleClient;
    private CallbackManager callbackManager;
    private SmartBuddyApi2 authService;
    private ProgressDialog progressDialog;
    private CompositeDisposable disposables;
    /**
     * Filled by validatePassword and read by validateConfirmPassword and the RSA encryption step.
     * It is overwritten with spaces when there is no network or when the registration stream ends.
     */
    private char[] password;
    /**
     * Set from the form by validateUsername, or from the server's "verify" data during social
     * registration. It is passed to the activation fragment.
     */
    private String username;
    /**
     * Holds the form email, the social profile email, or the email returned by the email dialog.
     * Whichever path ran last sets the value sent to the server.
     */
    private String email;
    /**
     * socialId, accessToken and loginType are set by the Google or Facebook handlers. They are
     * reused by loginWithServer, submitSocialRegistration and confirmLinkAccount, and are cleared
     * when the user declines linking or cancels the email dialog.
     */
    private String socialId;
    private String accessToken;
    /**
     * Received from a "link" registration action and sent back unchanged by confirmLinkAccount.
     */
    private String linkToken;
    /**
     * In this class it is set to "google" or "fb". handleLoginResponse reads this field rather
     * than its caller's argument to choose the error path and the extra passed to MainActivity.
     */
    private String loginType;
    private String firstName;
    private String lastName;

    /**
     * Elapsed-realtime timestamp of the last accepted tap on the terms link. Ignored taps do not
     * update it.
     */
    private long lastClickTime = 0;

    /**
     * Created in onCreateView, so the terms link works only after the view exists.
     */
    private WebTabLauncher urlLauncher;

    /**
     * Attached to the tail of the terms text in onCreateView. It tracks the tap and opens the
     * terms document.
     */
    private ClickableSpan termsSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            // Ignore clicks repeated within one second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            // Example: an accepted tap at 4000 ms followed by a tap at 4600 ms gives a difference
            // of 600, which is below 1000, so the second tap is dropped; a tap at 5200 ms is
            // accepted and becomes the new reference.
            lastClickTime = SystemClock.elapsedRealtime();
            AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnTermsAndConditions, null, getActivity());
            urlLauncher.openUrl("https://www.bank.example/programme_tnc.pdf");
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Called after the parent so the underline is forced on whatever the parent styling
            // set.
            ds.setUnderlineText(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK routes its login result through this manager, which onActivityResult
        // feeds for every request code.
        callbackManager = CallbackManager.Factory.create();
        // Throws ClassCastException if the host activity is not LogInActivity.
        googleClient = ((LogInActivity) getActivity()).getGoogleApiClient();
        authService = ApiClientFactory.createService(SmartBuddyApi2.class);
        // Holds the subscriptions from username registration and account linking. It is cleared in
        // onStop and disposed for good in onDestroy.
        disposables = new CompositeDisposable();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs the page only when the fragment in main_container is a SignUpFragment, so a start
        // while the activation fragment is present is not counted.
        if (getFragmentManager() != null && getFragmentManager().findFragmentById(R.id.main_container) instanceof SignUpFragment) {
            AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_sign_up, null, getActivity());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        // Must exist before any tap on the terms span, which calls openUrl on it.
        urlLauncher = new WebTabLauncher(getActivity());

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        usernameField = (EditText) view.findViewById(R.id.et_username);
        emailField = (EditText) view.findViewById(R.id.et_email);
        reEmailField = (EditText) view.findViewById(R.id.et_re_email);
        passwordField = (EditText) view.findViewById(R.id.et_password);
        confirmPasswordField = (EditText) view.findViewById(R.id.edt_confirm_password);
        TextView termsAndConditionsText = (TextView) view.findViewById(R.id.txt_terms_and_conditions);

        AppUtils.getInstance().toUpperHint(usernameField);
        AppUtils.getInstance().toUpperHint(emailField);
        AppUtils.getInstance().toUpperHint(reEmailField);
        AppUtils.getInstance().toUpperHint(passwordField);
        AppUtils.getInstance().toUpperHint(confirmPasswordField);

        // Caps input at 15 characters; validateUsername enforces the lower bound of 5.
        AppUtils.getInstance().setMaxLength(usernameField, 15);

        // Ties fbLoginCallback to callbackManager, so results forwarded in onActivityResult reach
        // onSuccess, onCancel or onError.
        LoginManager.getInstance().registerCallback(callbackManager, fbLoginCallback);

        // The span covers the last (terms length + 1) characters of the text. Example: text length
        // 40 and terms string length 20 give the range 19 to 40, the last 21 characters.
        AppUtils.getInstance().setClickableSpan(termsAndConditionsText, termsAndConditionsText.getText().toString().length() -
                        (getString(R.string.terms_conditions).length() + 1),
                termsAndConditionsText.getText().toString().length(),
                getResources().getColor(R.color.mid_blue_color),
                termsSpan);

        // Without a link movement method, taps on the ClickableSpan would not be delivered to
        // termsSpan.
        termsAndConditionsText.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        // ll_container has no case in onClick, so tapping the background only hides the keyboard.
        view.findViewById(R.id.ll_container).setOnClickListener(this);
        view.findViewById(R.id.btn_register_google).setOnClickListener(this);
        view.findViewById(R.id.btn_register_fb).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStop() {
        // clear cancels the composite's current subscriptions but keeps it usable for a later
        // start. Requests registered with DisposableManager are not affected here.
        disposables.clear();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // dispose is final, unlike clear in onStop. The Facebook callback is unregistered here
        // even though it was registered in onCreateView.
        disposables.dispose();
        super.onDestroy();
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Notifies the fragment this one targets with code 1405, which is the same code this class
        // handles as "page visible again" in onActivityResult.
        if (getTargetFragment() != null && getFragmentManager() != null
                && getFragmentManager().findFragmentById(R.id.main_container) instanceof SignUpFragment) {
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded first and for every code so the Facebook SDK can pick out its own login
        // result; the code checks below handle the Google and email-dialog results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // 200 is the request code used when onClick starts the Google sign-in intent.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    GoogleSignInAccount account = result.getSignInAccount();
                    if (account != null) {
                        // Copies the profile into the shared fields before any branch, so the
                        // email dialog path can later call loginWithServer with the same values.
                        loginType = "google";
                        socialId = account.getId();
                        accessToken = account.getIdToken();
                        email = account.getEmail();
                        firstName = account.getGivenName();
                        lastName = account.getFamilyName();
                        // With no email, the user is asked for one; the dialog's result comes back
                        // here with code 300 and resumes the login.
                        if (TextUtils.isEmpty(email)) {
                            EmailChangeDialog emailChangeDialog = EmailChangeDialog.newInstance(100);
                            emailChangeDialog.setTargetFragment(SignUpFragment.this, 300);
                            emailChangeDialog.show(getFragmentManager(),
                                    EmailChangeDialog.class.getSimpleName());
                        } else {
                            if (CommonUtils.isNetworkAvailable(getActivity())) {
                                loginWithServer(loginType, socialId, accessToken);
                            } else {
                                MessageDialog.newInstance(R.string.error,
                                        R.string.connection_error).show(getFragmentManager(),
                                        MessageDialog.class.getSimpleName());
                            }
                        }
                    } else {
                        MessageDialog.newInstance(getString(R.string.error), "Cannot get account information").show(getFragmentManager(),
                                MessageDialog.class.getSimpleName());
                    }
                    // Runs after the account data has been copied, whether a login was started,
                    // the dialog was opened or an error was shown.
                    Auth.GoogleSignInApi.signOut(googleClient);
                } else {
                    // A failed Google result shows only the status message, with an empty title.
                    MessageDialog.newInstance("", result.getStatus().getStatusMessage()).show(getFragmentManager(),
                            MessageDialog.class.getSimpleName());
                }
            }
        } else if (requestCode == 300) {
            if (resultCode == Activity.RESULT_OK) {
                // The email typed in the dialog replaces the missing profile email before the
                // login request is built.
                email = data.getStringExtra("com.nets.smartbuddy.extras.EXTRA_EMAIL_SETUP");
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    loginWithServer(loginType, socialId, accessToken);
                } else {
                    MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(),
                            MessageDialog.class.getSimpleName());
                }
            } else {
                // Cancelling the email dialog drops the pending social identity, so a new sign-in
                // is needed to continue.
                socialId = null;
                accessToken = null;
            }
        } else if (requestCode == 1405 && resultCode == Activity.RESULT_OK) {
            // Code 1405 is what this fragment gives the activation fragment as its target request
            // code. An OK result logs the sign-up page view again.
            AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_sign_up, null, getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        // Runs for every click before the switch, so every button hides the keyboard.
        CommonUtils.hideKeyboard(v);
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_next:
                // Short-circuit order matters: the first failing check shows its own message and
                // stops the rest. validatePassword must run before validateConfirmPassword,
                // because it fills the password array that the confirm check compares against.
                if (validateUsername() && validateEmail() && validateReEmail() && validatePassword() && validateConfirmPassword()) {
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        submitUsernameRegistration();
                    } else {
                        // No request will use the password, so its characters are overwritten at
                        // once.
                        Arrays.fill(password, ' ');
                        MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(),
                                MessageDialog.class.getSimpleName());
                    }
                }
                break;
            case R.id.btn_register_google:
                // The result returns to onActivityResult with request code 200.
                Intent loginIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
                startActivityForResult(loginIntent, 200);
                break;
            case R.id.btn_register_fb:
                // Passing this fragment makes the Facebook result arrive in this fragment's
                // onActivityResult, which forwards it to callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(SignUpFragment.this, Arrays.asList("public_profile", "email"));
                break;
            default:
                break;
        }
    }

    /**
     * Receives the /me profile requested in fbLoginCallback.onSuccess. It fills the social fields,
     * then either asks for an email or starts the server login, and finally logs out of Facebook.
     */
    private GraphRequest.GraphJSONObjectCallback graphCallback = new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {
            if (CommonUtils.isNetworkAvailable(getActivity())) {
                // accessToken is not set here; fbLoginCallback.onSuccess stored it before the
                // graph request.
                loginType = "fb";
                try {
                    socialId = object.getString("id");
                    // Reset to null when absent, so an email left over from an earlier attempt
                    // cannot skip the email prompt below.
                    if (object.has("email")) {
                        email = object.getString("email");
                    } else {
                        email = null;
                    }
                    firstName = object.getString("first_name");
                    lastName = object.getString("last_name");
                } catch (JSONException e) {
                }
                // Same branching as the Google path: an empty email goes through EmailChangeDialog
                // with code 300, otherwise login starts at once.
                if (TextUtils.isEmpty(email)) {
                    EmailChangeDialog emailChangeDialog = EmailChangeDialog.newInstance(100);
                    emailChangeDialog.setTargetFragment(SignUpFragment.this, 300);
                    emailChangeDialog.show(getFragmentManager(),
                            EmailChangeDialog.class.getSimpleName());
                } else {
                    loginWithServer(loginType, socialId, accessToken);
                }
            } else {
                MessageDialog.newInstance(R.string.error,
                        R.string.connection_error).show(getFragmentManager(),
                        MessageDialog.class.getSimpleName());
            }

            // The token string is already copied into accessToken, so the SDK session is ended
            // after each profile fetch.
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }
        }
    };

    private FacebookCallback<LoginResult> fbLoginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Stored before the asynchronous graph request so graphCallback and the later server
            // calls can send it.
            accessToken = loginResult.getAccessToken().getToken();
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    graphCallback);
            Bundle parameters = new Bundle();
            // Limits the /me response to these fields; graphCallback reads id, first_name,
            // last_name and email.
            parameters.putString("fields", "id, first_name, last_name, name, email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            // Cancellation shows nothing; only SDK errors show a dialog, with the SDK message and
            // an empty title.
            MessageDialog.newInstance("", error.getMessage()).show(getFragmentManager(),
                    MessageDialog.class.getSimpleName());
        }
    };

    /**
     * Stores the typed username in the field as a side effect, even when validation fails.
     */
    private boolean validateUsername() {
        username = usernameField.getText().toString();
        // Example: "abcd" has length 4 and is rejected with a message formatted with the minimum
        // 5.
        if (username.length() < 5) {
            usernameField.requestFocus();
            MessageDialog.newInstance(getString(R.string.error), String.format(Locale.ENGLISH,
                    getString(R.string.username_contains_min_characters_at_least), 5)).show(getFragmentManager(),
                    MessageDialog.class.getSimpleName());
            return false;
        }
        // Any one character outside ASCII letters and digits fails the check. Example: "john_doe"
        // fails at the underscore, and "jöhn1" fails at the ö.
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        Matcher matcher = pattern.matcher(usernameField.getText().toString());
        if (matcher.find()) {
            MessageDialog.newInstance(getString(R.string.error), getResources().getString(R.string.username_validation)).show(getFragmentManager(),
                    MessageDialog.class.getSimpleName());
            return false;
        }
        return true;
    }

    private boolean validateEmail() {
        // Stores the email field used later in RegisterRequest and in the activation fragment.
        email = emailField.getText().toString();
        if (!CommonUtils.isValidEmail(email)) {
            emailField.requestFocus();
            MessageDialog.newInstance(R.string.error, R.string.please_enter_valid_email).show(getFragmentManager(),
                    MessageDialog.class.getSimpleName());
            return false;
        }
        return true;
    }

    private boolean validateReEmail() {
        // The local variable shadows the field and reads the box again, so this check does not
        // depend on validateEmail having run.
        String email = emailField.getText().toString();
        String reEmail = reEmailField.getText().toString();
        if (!reEmail.equals(email)) {
            reEmailField.requestFocus();
            MessageDialog.newInstance(R.string.error, R.string.re_email_not_match).show(getFragmentManager(),
                    MessageDialog.class.getSimpleName());
            return false;
        }
        return true;
    }

    private boolean validatePassword() {
        // The length is read before validation and used to size the char array copied below.
        int len = passwordField.length();
        // Unlike the other validators, no error dialog is shown here; the validator is given the
        // FragmentManager instead.
        PasswordValidator passwordValidator = new PasswordValidator(getFragmentManager());
        if (!passwordValidator.validate(passwordField.getText().toString())) {
            passwordField.requestFocus();
            return false;
        } else {
            // The password is kept as chars, not a String, so it can be overwritten with spaces
            // after use.
            password = new char[len];
            passwordField.getText().getChars(0, len, password, 0);
        }
        return true;
    }

    private boolean validateConfirmPassword() {
        // Copies the confirm box into a temporary char array that is overwritten with spaces on
        // both outcomes.
        int len = confirmPasswordField.length();
        char[] confirmPassword = new char[len];
        confirmPasswordField.getText().getChars(0, len, confirmPassword, 0);
        // Arrays.equals checks length and every character. Example: "abc1" against "abc12" differs
        // in length and fails.
        if (!Arrays.equals(password, confirmPassword)) {
            Arrays.fill(confirmPassword, ' ');
            confirmPasswordField.requestFocus();
            MessageDialog.newInstance(R.string.error, R.string.confirm_password_not_match).show(getFragmentManager(),
                    MessageDialog.class.getSimpleName());
            return false;
        }
        Arrays.fill(confirmPassword, ' ');
        return true;
    }

    /**
     * Two steps run in one stream: fetch an RSA key for the username, then register with the
     * encrypted password. A problem in the first step throws, which sends the stream to onError;
     * no other outcome skips the second step.
     */
    private void submitUsernameRegistration() {
        // A new dialog is created only when none is showing, so repeated calls do not stack
        // dialogs. It cannot be cancelled, which keeps it up until the stream ends.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        // The key is requested per username, and the returned modulus and exponent are used only
        // for this registration.
        authService.getPublicKey(new ActivateRequest(username))
                .flatMap(new Function<Response<RsaPublicKey>, ObservableSource<Response<RegisterResponse>>>() {
                    @Override
                    public ObservableSource<Response<RegisterResponse>> apply(Response<RsaPublicKey> rsaPublicKeyResponse) throws Exception {
                        // Each failure throws inside flatMap. A non-200 status gives a message
                        // containing the code; a header error code other than 0 gives a
                        // GeneralException carrying that code; a missing header error or body
                        // gives "Cannot parse response".
                        if (rsaPublicKeyResponse.code() == 200) {
                            ApiError error = ApiError.fromResponse(rsaPublicKeyResponse.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    RsaPublicKey key = rsaPublicKeyResponse.body();
                                    if (key != null) {
                                        // Encrypts the char array directly, so the password is
                                        // never turned into a String at this step.
                                        String encryptedPass = CommonUtils.rsaEncryptChars(key.getModulus(), key.getExponent(), password);
                                        RegisterRequest request = new RegisterRequest(username, encryptedPass, email);
                                        // The register call is subscribed inside flatMap, so it
                                        // runs only after the key step succeeded.
                                        return authService.registerUser(request);
                                    } else {
                                        throw new Exception("Cannot parse response");
                                    }
                                } else {
                                    throw new GeneralException(error.getErrorCode(), error.getErrorMessage());
                                }
                            } else {
                                throw new Exception("Cannot parse response");
                            }
                        } else {
                            throw new Exception(getResources().getString(R.string.service_temporarily_unavailable,
                                    rsaPublicKeyResponse.code()));
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<RegisterResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Added to the fragment's composite, so onStop cancels this request.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<RegisterResponse> registerResponseResponse) {
                        if (registerResponseResponse != null) {
                            if (registerResponseResponse.code() == 200) {
                                ApiError error = ApiError.fromResponse(registerResponseResponse.headers());
                                if (error != null) {
                                    if (error.getErrorCode() == 0) {
                                        RegisterResponse response = registerResponseResponse.body();
                                        // Only the "verify" action opens the next screen; any
                                        // other action ends the stream with no further screen.
                                        if (response != null && response.getAction().equals("verify")) {
                                            // The activation fragment gets a clone because
                                            // onComplete, which follows this onNext, overwrites
                                            // the shared array with spaces.
                                            Fragment activationFragment = UserActivationFragment.newInstance(
                                                    300,
                                                    username,
                                                    email,
                                                    null,
                                                    password.clone(),
                                                    response.getTimeout());
                                            activationFragment.setTargetFragment(SignUpFragment.this,
                                                    1405);
                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                                                    R.animator.slide_in_right, R.animator.slide_out_left);
                                            // Added and this fragment hidden rather than replaced,
                                            // so popping the back stack shows the sign-up form
                                            // again with its state.
                                            transaction.add(R.id.main_container, activationFragment, UserActivationFragment.class.getSimpleName());
                                            transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                                            transaction.hide(SignUpFragment.this);
                                            transaction.commit();
                                        }
                                    } else {
                                        // For code 3000 the message text picks the field to
                                        // highlight, checked in the order userName, password,
                                        // email. Example: a message naming both password and email
                                        // tints only the password box. The error dialog below is
                                        // shown for every nonzero code.
                                        if (error.getErrorCode() == 3000 && !TextUtils.isEmpty(error.getErrorMessage())) {
                                            if (error.getErrorMessage().contains("userName")) {
                                                usernameField.requestFocus();
                                                CommonUtils.setInputTint(usernameField, getActivity(), false);
                                            } else if (error.getErrorMessage().contains("password")) {
                                                passwordField.requestFocus();
                                                CommonUtils.setInputTint(passwordField, getActivity(), false);
                                            } else if (error.getErrorMessage().contains("email")) {
                                                emailField.requestFocus();
                                                CommonUtils.setInputTint(emailField, getActivity(), false);
                                            }
                                        }
                                        // The progress dialog stays up here; onComplete dismisses
                                        // it after this handler returns.
                                        MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error),
                                                error.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                    }
                                }
                            } else {
                                MessageDialog.newInstance(getString(R.string.error),
                                        getString(R.string.service_temporarily_unavailable,
                                                registerResponseResponse.code())).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both terminal paths overwrite the password and clear both password
                        // boxes, so a retry needs the password typed again.
                        Arrays.fill(password, ' ');
                        passwordField.getText().clear();
                        confirmPasswordField.getText().clear();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // SocketTimeoutException is an IOException subtype, so it must be tested
                        // before the IOException branch or it would get the generic connection
                        // message.
                        if (e instanceof GeneralException) {
                            MessageDialog.newInstance(((GeneralException) e).getDetailCode(),
                                    getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance(getString(R.string.error),
                                    e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Reached after onNext, which is why the activation fragment was given a
                        // clone rather than this array.
                        Arrays.fill(password, ' ');
                        passwordField.getText().clear();
                        confirmPasswordField.getText().clear();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }

    /**
     * The parameters shadow the fields of the same names, but the response handler reads the
     * fields. Callers pass those fields, so both agree. The password slot is null because social
     * logins send the provider token instead.
     */
    private void loginWithServer(String loginType, String socialId, String accessToken) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }
        // Device token and id come from stored preferences; the other values come from
        // android.os.Build.
        String deviceToken = PrefsStore.getInstance(getActivity()).getDeviceToken();
        String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
        String deviceVersion = android.os.Build.VERSION.RELEASE;
        String deviceName = android.os.Build.MODEL;
        // Manufacturer and product are joined with no separator. Example: "maker" and "model1"
        // give "makermodel1".
        String deviceMake = android.os.Build.MANUFACTURER + android.os.Build.PRODUCT;

        LoginRequest loginRequest = new LoginRequest(socialId,
                null, // password
                deviceVersion,
                deviceToken,
                deviceId,
                deviceName,
                deviceMake,
                loginType,
                accessToken,
                "3.12.0"
        );
        // Registered with DisposableManager instead of the fragment's composite, so onStop here
        // does not cancel it.
        authService.login(loginRequest).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<LoginResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        DisposableManager.addDisposable(d);
                    }

                    @Override
                    public void onNext(Response<LoginResponse> loginResponse) {
                        handleLoginResponse(loginResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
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
     * Shared by the direct social login and the login after linking. A successful token starts
     * MainActivity. A nonzero error code on a social login leads to social registration, while a
     * "username" login only shows the error.
     */
    private void handleLoginResponse(Response<LoginResponse> loginResponse) {
        // A non-200 status shows a message with the code formatted in; a missing header error
        // object shows nothing.
        if (loginResponse.code() == 200) {
            ApiError error = ApiError.fromResponse(loginResponse.headers());
            if (error != null) {
                if (error.getErrorCode() == 0) {
                    LoginResponse responseBody = loginResponse.body();
                    if (responseBody != null) {
                        String xToken = responseBody.getXToken();
                        // An empty token shows nothing; the progress dialog is dismissed later in
                        // onComplete.
                        if (!TextUtils.isEmpty(xToken)) {
                            AnalyticsTracker.getInstance().trackLogin(getActivity(), responseBody.getAnalyticsId());
                            PrefsStore.getInstance(getActivity()).setXToken(xToken);
                            PrefsStore.getInstance(getActivity()).setUserId(responseBody.getUserId());
                            // xtoken not expired if expiresIn < 0
                            if (responseBody.getExpiresIn() < 0) {
                                PrefsStore.getInstance(getActivity()).setXTokenExpiryTime(-1);
                            } else {
                                // Stored as epoch seconds. Example: a clock of 1,700,000,000,000
                                // ms gives 1,700,000,000 s, and adding expiresIn 3600 stores
                                // 1,700,003,600.
                                long xTokenExpiryTime = (Calendar.getInstance().getTimeInMillis() / 1000) + responseBody.getExpiresIn();
                                PrefsStore.getInstance(getActivity()).setXTokenExpiryTime(xTokenExpiryTime);
                            }
                            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                            mainIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_LOGIN_TYPE", loginType);
                            startActivity(mainIntent);
                            // Finishing the host activity keeps back navigation from returning to
                            // sign-up after login.
                            getActivity().finish();

                            if (loginType.equals("fb")) {
                                Bundle params = new Bundle();
                                params.putString("type", "Facebook");
                            } else if (loginType.equals("google")) {
                                Bundle params = new Bundle();
                                params.putString("type", "Google");
                            }
                        }
                    }
                } else {
                    // The same server error thus leads to a message for username logins but a
                    // registration attempt for the social types this class sets.
                    if (loginType.equals("username")) {
                        MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    } else {
                        // Registration reuses socialId, email, accessToken and the name fields
                        // already stored by the Google or Facebook handler.
                        if (CommonUtils.isNetworkAvailable(getActivity())) {
                            submitSocialRegistration();
                        } else {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        }
                    }
                }
            }
        } else {
            MessageDialog.newInstance(getString(R.string.error),
                    String.format(getString(R.string.service_temporarily_unavailable), loginResponse.code())).show(getFragmentManager(),
                    MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Registers the social account, then acts on the returned action. "login" chains a login
     * request in the same stream. "link" and "verify" store data and throw marker exceptions that
     * onError turns into the link dialog or the activation screen.
     */
    private void submitSocialRegistration() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }
        // Holds no password; the provider token and the name from the social profile identify the
        // user.
        RegisterRequest request = new RegisterRequest(socialId, email, loginType, accessToken,
                new PersonInfo(firstName, lastName));
        // Any exception thrown in this function ends the stream and goes to onError, which is how
        // the link and verify outcomes leave the chain.
        authService.registerUser(request).flatMap(new Function<Response<RegisterResponse>,
                                                               Observable<Response<LoginResponse>>>() {
            @Override
            public Observable<Response<LoginResponse>> apply(Response<RegisterResponse> response)
                    throws Exception {
                if (response.code() == 200) {
                    ApiError error = ApiError.fromResponse(response.headers());
                    if (error != null) {
                        if (error.getErrorCode() == 0) {
                            RegisterResponse registerResponse = response.body();
                            if (registerResponse != null) {
                                // Action strings are compared exactly; an unknown action becomes
                                // an "Unknown action" error dialog.
                                if (registerResponse.getAction().equals("login")) {
                                    String deviceToken = PrefsStore.getInstance(getActivity()).getDeviceToken();
                                    String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
                                    String deviceVersion = android.os.Build.VERSION.RELEASE;
                                    String deviceName = android.os.Build.MODEL;
                                    String deviceMake = android.os.Build.MANUFACTURER + android.os.Build.PRODUCT;

                                    LoginRequest loginRequest = new LoginRequest(socialId,
                                            null, // password
                                            deviceVersion,
                                            deviceToken,
                                            deviceId,
                                            deviceName,
                                            deviceMake,
                                            loginType,
                                            accessToken,
                                            "3.12.0"
                                    );
                                    return authService.login(loginRequest);
                                } else if (registerResponse.getAction().equals("link")) {
                                    // Saved for confirmLinkAccount, which sends it back if the
                                    // user confirms the link.
                                    linkToken = registerResponse.getData().getLinkToken();
                                    throw new Exception("EXCEPTION_LINK_ACCOUNT");
                                } else if (registerResponse.getAction().equals("verify")) {
                                    // The username from the server replaces any earlier value
                                    // before the activation fragment is built in onError.
                                    username = registerResponse.getData().getUsername();
                                    throw new Exception("EXCEPTION_VERIFY_ACCOUNT");
                                } else {
                                    throw new Exception("Unknown action");
                                }
                            } else {
                                throw new Exception("Cannot parse response");
                            }
                        } else {
                            throw new GeneralException(error.getErrorCode(), error.getErrorMessage());
                        }
                    } else {
                        throw new Exception("Cannot parse response");
                    }
                } else {
                    throw new Exception(getResources().getString(R.string.service_temporarily_unavailable,
                            response.code()));
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<LoginResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered with DisposableManager, not the composite, so it is not
                        // cancelled in onStop.
                        DisposableManager.addDisposable(d);
                    }

                    @Override
                    public void onNext(Response<LoginResponse> loginResponse) {
                        if (loginResponse != null) {
                            if (loginResponse.code() == 200) {
                                ApiError error = ApiError.fromResponse(loginResponse.headers());
                                if (error != null) {
                                    // Unlike handleLoginResponse, a nonzero code here only shows
                                    // the error and does not start another registration.
                                    if (error.getErrorCode() == 0) {
                                        LoginResponse responseBody = loginResponse.body();
                                        if (responseBody != null) {
                                            String xToken = responseBody.getXToken();
                                            if (!TextUtils.isEmpty(xToken)) {
                                                AnalyticsTracker.getInstance().trackLogin(getActivity(), responseBody.getAnalyticsId());
                                                PrefsStore.getInstance(getActivity()).setXToken(xToken);
                                                PrefsStore.getInstance(getActivity()).setUserId(responseBody.getUserId());
                                                // xtoken not expired if expiresIn < 0
                                                if (responseBody.getExpiresIn() < 0) {
                                                    PrefsStore.getInstance(getActivity()).setXTokenExpiryTime(-1);
                                                } else {
                                                    long xTokenExpiryTime = (Calendar.getInstance().getTimeInMillis() / 1000) + responseBody.getExpiresIn();
                                                    PrefsStore.getInstance(getActivity()).setXTokenExpiryTime(xTokenExpiryTime);
                                                }
                                                Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                                                mainIntent.putExtra("com.nets.smartbuddy.extras.EXTRA_LOGIN_TYPE", loginType);
                                                startActivity(mainIntent);
                                                getActivity().finish();
                                            }
                                        }
                                    } else {
                                        // The error code is passed to the dialog along with the
                                        // message.
                                        MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                    }
                                }
                            } else {
                                MessageDialog.newInstance(getString(R.string.error),
                                        String.format(getString(R.string.service_temporarily_unavailable), loginResponse.code())).show(getFragmentManager(),
                                        MessageDialog.class.getSimpleName());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The progress dialog is dismissed first on every error, including the
                        // marker cases that open a new dialog or screen.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Typed exceptions are tested before the marker messages, so a network
                        // failure cannot be mistaken for a link or verify outcome.
                        if (e instanceof GeneralException) {
                            MessageDialog.newInstance(((GeneralException) e).getDetailCode(),
                                    getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        } else {
                            // Marker messages are matched exactly against the strings thrown in
                            // the flatMap above.
                            if (e.getMessage().equals("EXCEPTION_LINK_ACCOUNT")) {
                                showLinkAccountDialog();
                            } else if (e.getMessage().equals("EXCEPTION_VERIFY_ACCOUNT")) {
                                // Uses the four-argument factory with no password, because social
                                // registration collected none.
                                Fragment activationFragment = UserActivationFragment.newInstance(
                                        300,
                                        username,
                                        email,
                                        null);
                                activationFragment.setTargetFragment(SignUpFragment.this,
                                        1405);
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                                        R.animator.slide_in_right, R.animator.slide_out_left);
                                transaction.add(R.id.main_container, activationFragment, UserActivationFragment.class.getSimpleName());
                                transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
                                transaction.hide(SignUpFragment.this);
                                transaction.commit();
                            } else {
                                MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(),
                                        MessageDialog.class.getSimpleName());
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
     * Asks the user to confirm linking, with "No" and "Confirm" buttons and an empty title and
     * message. The neutral action does nothing.
     */
    private void showLinkAccountDialog() {
        MessageDialog.DialogActionListener actionListener = new MessageDialog.DialogActionListener() {
            @Override
            public void onNegative(DialogFragment dialog) {
                // Declining drops the link token and the social identity, so linking cannot be
                // confirmed later without a new sign-in.
                linkToken = null;
                socialId = null;
                accessToken = null;
            }

            @Override
            public void onNeutral(DialogFragment dialog) {

            }

            @Override
            public void onPositive(DialogFragment dialog) {
                confirmLinkAccount();
            }
        };

        MessageDialog dialog = MessageDialog.newInstance("", "");
        dialog.setButtonLabels(getString(R.string.no), getString(R.string.confirm));
        dialog.setListener(actionListener);
        dialog.show(getFragmentManager(),
                MessageDialog.class.getSimpleName());
    }

    /**
     * Sends the stored link token, then logs in with the same social identity in one stream. The
     * login response goes through handleLoginResponse.
     */
    private void confirmLinkAccount() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        LinkAccountRequest linkAccountRequest = new LinkAccountRequest(linkToken);
        // subscribeOn takes effect for the whole chain wherever it is placed, so the link request
        // runs on a new thread; the login returned by flatMap is subscribed from that stream.
        authService.linkAccountRegistration(linkAccountRequest)
                .subscribeOn(Schedulers.newThread())
                .flatMap(new Function<Response<Object>, Observable<Response<LoginResponse>>>() {
                    // The link response body is ignored; only the status code and header error
                    // decide whether the login follows.
                    @Override
                    public Observable<Response<LoginResponse>> apply(Response<Object> linkAccountResponse)
                            throws Exception {
                        // A non-200 status, a missing header error or a nonzero code throws, and
                        // onError shows the matching dialog.
                        if (linkAccountResponse.code() == 200) {
                            ApiError error = ApiError.fromResponse(linkAccountResponse.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    String deviceToken = PrefsStore.getInstance(getActivity()).getDeviceToken();
                                    String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
                                    String deviceVersion = android.os.Build.VERSION.RELEASE;
                                    String deviceName = android.os.Build.MODEL;
                                    String deviceMake = android.os.Build.MANUFACTURER + android.os.Build.PRODUCT;

                                    LoginRequest loginRequest = new LoginRequest(socialId,
                                            null, // password
                                            deviceVersion,
                                            deviceToken,
                                            deviceId,
                                            deviceName,
                                            deviceMake,
                                            loginType,
                                            accessToken,
                                            "3.12.0"
                                    );
                                    // Reuses socialId, loginType and accessToken from the social
                                    // sign-in that produced the link token.
                                    return authService.login(loginRequest);
                                } else {
                                    throw new GeneralException(error.getErrorCode(), error.getErrorMessage());
                                }
                            } else {
                                throw new Exception("Cannot parse response");
                            }
                        } else {
                            throw new Exception(getString(R.string.service_temporarily_unavailable,
                                    linkAccountResponse.code()));
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<LoginResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Added to the fragment's composite, so onStop cancels this request.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<LoginResponse> loginResponse) {
                        // A nonzero error code in the login response makes handleLoginResponse
                        // start a new social registration for the social types set in this class.
                        handleLoginResponse(loginResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Same order as the other error handlers: GeneralException, then timeout
                        // before the broader IOException group, then the raw message.
                        if (e instanceof GeneralException) {
                            MessageDialog.newInstance(((GeneralException) e).getDetailCode(),
                                    getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        } else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(),
                                    MessageDialog.class.getSimpleName());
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
