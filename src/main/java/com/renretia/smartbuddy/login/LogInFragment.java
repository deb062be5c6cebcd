/*
 * Drives the sign-in screen. It handles username and password login, fingerprint login that
 * decrypts a stored password with an Android Keystore AES/GCM key, and Facebook or Google sign-in
 * that falls back to registering or linking the social account. Each path ends in a
 * Retrofit/RxJava call through authService. Its LoginResponse reaches handleLoginResponse, or an
 * inline copy of it after registration, which stores the session token and hands off to
 * loginPresenter. The fields loginType, userId, accessToken, email, firstName and lastName carry
 * the social identity across asynchronous callbacks and dialog results, so they must be filled
 * before loginWithSocialAccount, registerAccount or linkAccount read them. The password lives in a
 * char array that the username login paths overwrite with spaces once a request ends, and
 * compositeDisposable ties every request to the fragment lifecycle.
 */
package com.renretia.smartbuddy.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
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
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.signup.SignUpFragment;
import com.renretia.smartbuddy.b.login.LoginRouter;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.ObservableSource;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so every button in the layout routes through onClick, which applies
 * one shared one-second debounce to all of them.
 */
public class LogInFragment extends Fragment implements View.OnClickListener {
  /**
   * Taken from the hosting LogInActivity in onCreate. It is used to build the Google sign-in
   * intent and to sign out once a sign-in result has been read.
   */
  private com.google.android.gms.common.api.GoogleApiClient googleApiClient;
  /**
   * Receives every onActivityResult call so the Facebook SDK can deliver its login result to
   * facebookLoginCallback. It is registered with LoginManager in onCreateView and unregistered in
   * onDestroy.
   */
  private CallbackManager facebookCallbackManager;

  /**
   * This and keyguardManager are assigned only in onCreateView, when the API level is at least M
   * and a fingerprint user id is stored. startFingerprintLogin and onRequestPermissionsResult
   * dereference them, so they rely on that branch having run.
   */
  private FingerprintManager fingerprintManager;
  private KeyguardManager keyguardManager;
  /**
   * A single AES/GCM/NoPadding instance shared by initCipherForDecrypt, the FingerprintDialog's
   * CryptoObject and onFingerprintAuthenticated. onActivityResult wraps this same instance again
   * after the dialog succeeds, so it must be the one that was initialised for decryption before
   * the dialog was shown.
   */
  private Cipher cipher;
  /**
   * Android Keystore handle. It has to be loaded before keys can be read, and initCipherForDecrypt
   * loads it on every call.
   */
  private KeyStore keyStore;

  /**
   * Login mode sent to the server: "username" for password and fingerprint logins, "google" or
   * "fb" for social ones. handleLoginResponse uses it to decide whether a failed login shows the
   * server error or falls back to registerAccount.
   */
  private String loginType;
  /**
   * userId through lastName hold the social account being signed in. They survive the email dialog
   * round trip (request code 300) and the link confirmation dialog, and the cancel paths of those
   * dialogs clear userId and accessToken.
   */
  private String userId;
  private String accessToken;
  /**
   * Set only when registration answers with the "link" action. linkAccount sends it back to the
   * server.
   */
  private String linkToken;
  private String email;
  private String firstName;
  private String lastName;
  /**
   * Kept as a char array rather than a String so it can be overwritten in place. validatePassword
   * or onFingerprintAuthenticated fill it, and the username login paths fill it with spaces when
   * the request finishes or cannot start.
   */
  private char[] password;

  private EditText usernameInput;
  private EditText passwordInput;
  private ImageView fingerprintButton;
  private TextView forgotPasswordButton;
  /**
   * At most one spinner is tracked. Each request method creates a new dialog only when none is
   * showing, and every onError or onComplete dismisses and nulls it.
   */
  private ProgressDialog progressDialog;

  private SmartBuddyApi2 authService;
  /**
   * Every request subscription is added here in onSubscribe, so onStop and onDestroy can cancel
   * work still in flight.
   */
  private io.reactivex.disposables.CompositeDisposable compositeDisposable;

  /**
   * Created in onCreate unless configurePresenter already created it, so notification extras
   * passed in before onCreate are kept.
   */
  private LoginRouter loginPresenter;
  /**
   * Elapsed-realtime timestamp in milliseconds of the last accepted click, compared against in
   * onClick. It starts at 0, so the first click is always accepted.
   */
  private long lastClickTime = 0;
  /**
   * Read from the fragment arguments in onCreate and forwarded to loginPresenter.
   */
  private String sharedFeedIds;

  /**
   * Sets up the objects this fragment needs before its view exists. The cast of getActivity()
   * means the host must be LogInActivity.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_login, null, getActivity());
    facebookCallbackManager = CallbackManager.Factory.create();
    googleApiClient = ((LogInActivity) getActivity()).getGoogleApiClient();
    authService = ApiClientFactory.createService(SmartBuddyApi2.class);
    compositeDisposable = new io.reactivex.disposables.CompositeDisposable();
    // The null check keeps a presenter that configurePresenter created earlier, together with its
    // notification extras.
    if (loginPresenter == null) {
      loginPresenter = new LoginRouter(getActivity(), this);
    }
    // Arguments are optional. Without them, no shared feed ids reach the presenter.
    if (getArguments() != null) {
      sharedFeedIds = getArguments().getString("com.nets.smartbuddy.extras.EXTRA_SHARED_FEED_IDS");
      loginPresenter.setSharedFeedIds(sharedFeedIds);
    }
  }

  /**
   * Binds the views, sets up fingerprint login when the device and stored data allow it, and may
   * open the fingerprint dialog straight away. It then restores the last login id and wires every
   * listener.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_log_in, container, false);
    usernameInput = (EditText) view.findViewById(R.id.edt_username);
    passwordInput = (EditText) view.findViewById(R.id.edt_password);
    forgotPasswordButton = (TextView) view.findViewById(R.id.btn_forgot);
    fingerprintButton = (ImageView) view.findViewById(R.id.btn_fingerprint);

    // Fingerprint support needs API level M and a stored fingerprint user id. Otherwise the button
    // is made invisible and the fingerprint fields stay null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && !TextUtils.isEmpty(PrefsStore.getInstance(getActivity()).getFpId())) {
      // check keyguard manager
      keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
      fingerprintManager =
          (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
      // When USE_FINGERPRINT is not granted, permission is requested with code 100 and the button
      // keeps its layout visibility. onRequestPermissionsResult then finishes the visibility
      // decision.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
          Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
        if (fingerprintManager.isHardwareDetected()) {
          fingerprintButton.setVisibility(View.VISIBLE);
        } else {
          fingerprintButton.setVisibility(View.INVISIBLE);
        }
      } else {
        requestPermissions(new String[] { Manifest.permission.USE_FINGERPRINT }, 100);
      }
      // A KeyStoreException here is swallowed, and keyStore stays null.
      try {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
      } catch (KeyStoreException ignored) {
      }

      // The transformation has to match how the stored password was encrypted. The IV that GCM
      // needs is read from preferences later, in initCipherForDecrypt.
      try {
        //We need cipher to decrypt the saved password in shared preference
        cipher = Cipher.getInstance(
            KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_GCM + "/"
                + KeyProperties.ENCRYPTION_PADDING_NONE);
      } catch (NoSuchAlgorithmException |
          NoSuchPaddingException ignored) {
      }

      // The dialog opens on its own only when permission is granted, the lock screen is secure, a
      // finger is enrolled, and both the fingerprint user id and the encrypted password are
      // stored. If any check fails, the user has to tap the button instead.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT)
          == PackageManager.PERMISSION_GRANTED
          && keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()
          && !TextUtils.isEmpty(PrefsStore.getInstance(getActivity()).getFpId())
          && !TextUtils.isEmpty(PrefsStore.getInstance(getActivity()).getNewFpPwd())) {
        // Only a true result opens the dialog. False or null silently skip the automatic prompt,
        // whereas startFingerprintLogin reports those cases and clears the stored data.
        Boolean result = initCipherForDecrypt(cipher, "New_ENCrypted_DROWSSAP");
        if (result != null && result) {
          FingerprintDialog fingerprintDialog = new FingerprintDialog();
          // Request code 400 returns the dialog's outcome to onActivityResult, which then decrypts
          // with the same cipher.
          fingerprintDialog.setTargetFragment(this, 400);
          fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
          fingerprintDialog.show(getFragmentManager(), FingerprintDialog.class.getSimpleName());
        }
      }
    } else {
      fingerprintButton.setVisibility(View.INVISIBLE);
    }

    // Prefills the last successful login id and moves the cursor to its end so the user can type
    // straight away.
    String lastLoginId = PrefsStore.getInstance(getActivity()).getLastLoginId();
    if (!TextUtils.isEmpty(lastLoginId)) {
      usernameInput.setText(lastLoginId);
      usernameInput.setSelection(usernameInput.getText().length());
    }
    // Links the Facebook SDK's login results to this fragment's callback. onActivityResult must
    // forward results to facebookCallbackManager for this callback to fire.
    LoginManager.getInstance().registerCallback(facebookCallbackManager, facebookLoginCallback);
    // The keyboard Done action on the password field runs the same login as the login button.
    passwordInput.setOnEditorActionListener(editorActionListener);
    view.findViewById(R.id.btn_login).setOnClickListener(this);
    forgotPasswordButton.setOnClickListener(this);
    view.findViewById(R.id.btn_register).setOnClickListener(this);
    view.findViewById(R.id.btn_fingerprint).setOnClickListener(this);
    view.findViewById(R.id.btn_fb_log_in).setOnClickListener(this);
    view.findViewById(R.id.btn_gg_log_in).setOnClickListener(this);
    view.findViewById(R.id.btn_fingerprint).setOnClickListener(this);
    AppUtils.getInstance().underlineText(forgotPasswordButton);
    AppUtils.getInstance().toUpperHint(usernameInput);
    AppUtils.getInstance().toUpperHint(passwordInput);
    return view;
  }

  /**
   * clear() cancels in-flight requests but leaves the container usable if the fragment starts
   * again. The non-cancelable spinner is dismissed because the request behind it has just been
   * cancelled and would never close it.
   */
  @Override public void onStop() {
    compositeDisposable.clear();
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    super.onStop();
  }

  /**
   * dispose() makes the container reject later additions, so any subscription added afterwards is
   * disposed at once.
   */
  @Override public void onDestroy() {
    compositeDisposable.dispose();
    super.onDestroy();
    LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
  }

  /**
   * Handles only request code 100, which comes from the USE_FINGERPRINT requests. A denial or an
   * empty result array leaves the button as it was.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 100:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The Fingerprint API exists only from API level M, so older devices stop here.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
          }
          if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT)
              == PackageManager.PERMISSION_GRANTED) {
            if (fingerprintManager.isHardwareDetected()) {
              fingerprintButton.setVisibility(View.VISIBLE);
            } else {
              fingerprintButton.setVisibility(View.GONE);
            }
          }
        }
        break;
    }
  }

  /**
   * Forwards every result to the Facebook callback manager first. It then dispatches on this
   * fragment's own codes: 400 for the fingerprint dialog, 200 for the Google sign-in intent, 300
   * for the email dialog and 1405 for child screens.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 400:
        if (resultCode == Activity.RESULT_OK) {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
          }
          // The cipher field was initialised for decryption before the dialog was shown, so
          // wrapping it again gives onFingerprintAuthenticated a ready cipher.
          onFingerprintAuthenticated(new FingerprintManager.CryptoObject(cipher));
        }
        break;
      case 200:
        if (resultCode == Activity.RESULT_OK) {
          // Google Sign In result
          com.google.android.gms.auth.api.signin.GoogleSignInResult gsir =
              com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
          if (gsir.isSuccess()) {
            // login succeed
            // ask for email setup
            GoogleSignInAccount acct = gsir.getSignInAccount();
            if (acct != null) {
              // Fills the shared social fields so the email dialog round trip,
              // loginWithSocialAccount and registerAccount can all read them later.
              loginType = "google";
              userId = acct.getId();
              accessToken = acct.getIdToken();
              email = acct.getEmail();
              firstName = acct.getGivenName();
              lastName = acct.getFamilyName();
              // An account without an email asks for one first. The login continues under request
              // code 300 once the dialog returns OK.
              if (TextUtils.isEmpty(email)) {
                EmailChangeDialog emailDialog = EmailChangeDialog.newInstance(100);
                emailDialog.setTargetFragment(this, 300);
                emailDialog.show(getFragmentManager(), EmailChangeDialog.class.getSimpleName());
              } else {
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                  loginWithSocialAccount(loginType, userId, accessToken);
                } else {
                  MessageDialog.newInstance(R.string.error, R.string.connection_error)
                      .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
              }
            } else {
              MessageDialog.newInstance(getString(R.string.error), "Cannot get account information")
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
            // Signs out of the Google client after every successful sign-in result, whichever
            // branch ran. The copied fields keep what the later steps need.
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(googleApiClient);
          } else {
            // login failed
            MessageDialog.newInstance("", gsir.getStatus().getStatusMessage())
                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
          }
        }
        break;
      case 300:
        if (resultCode == Activity.RESULT_OK) {
          // The entered email is stored for registerAccount. loginWithSocialAccount itself sends
          // only the id, the type and the token.
          email = data.getStringExtra("com.nets.smartbuddy.extras.EXTRA_EMAIL_SETUP");
          if (CommonUtils.isNetworkAvailable(getActivity())) {
            loginWithSocialAccount(loginType, userId, accessToken);
          } else {
            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
          }
        } else {
          // A cancelled email dialog drops the pending social identity so a later step cannot
          // reuse it.
          userId = null;
          accessToken = null;
        }
        break;
      // When a child screen opened with target code 1405 returns OK, the pre-login page view is
      // recorded again.
      case 1405:
        // returning from a screen opened by this fragment
        if (resultCode == Activity.RESULT_OK) {
          AnalyticsTracker.getInstance().trackPreLoginPage(PageName.pre_login, null, getActivity());
        }
        break;
      default:
        break;
    }
  }

  /**
   * Hides the keyboard for every click, then ignores clicks that arrive within 1000 ms of the last
   * accepted one. For example, a click accepted at 5000 ms makes a tap at 5600 ms (600 < 1000)
   * drop without moving lastClickTime. A tap at 6100 ms (1100 later) then goes through.
   */
  @Override
  public void onClick(View view) {
    CommonUtils.hideKeyboard(view);

    if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
      return;
    }
    lastClickTime = SystemClock.elapsedRealtime();

    switch (view.getId()) {
      case R.id.btn_fingerprint:
        startFingerprintLogin();
        break;
      // Forgot password and register both add their screen over this hidden fragment with a
      // back-stack entry, so Back pops it and shows this fragment again. Target code 1405 routes
      // their results back to onActivityResult.
      case R.id.btn_forgot:
        Fragment forgotPasswordFragment = new ForgotPasswordFragment();
        forgotPasswordFragment.setTargetFragment(LogInFragment.this, 1405);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
            R.animator.slide_in_right, R.animator.slide_out_left);
        transaction.add(R.id.main_container, forgotPasswordFragment,
            ForgotPasswordFragment.class.getSimpleName());
        transaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
        transaction.hide(LogInFragment.this);
        transaction.commit();
        break;
      case R.id.btn_register:
        Fragment signUpfragment = new SignUpFragment();
        signUpfragment.setTargetFragment(LogInFragment.this, 1405);

        FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
        transaction2.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
            R.animator.slide_in_right, R.animator.slide_out_left);
        transaction2.add(R.id.main_container, signUpfragment, SignUpFragment.class.getSimpleName());
        transaction2.addToBackStack(SignUpFragment.class.getSimpleName());
        transaction2.hide(LogInFragment.this);
        transaction2.commit();
        break;
      case R.id.btn_login:
        // Validation fills username and password. The offline branch wipes the freshly copied
        // password at once because no request will use it.
        if (validateUsername() && validatePassword()) {
          if (CommonUtils.isNetworkAvailable(getActivity())) {
            loginWithUsername();
          } else {
            AnalyticsTracker.getInstance().trackLoginFailure(getActivity());
            Arrays.fill(password, ' ');
            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
          }
        }
        break;
      case R.id.btn_fb_log_in:
        // Asks for the public profile and email permissions. The result comes back through
        // onActivityResult into facebookLoginCallback.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        break;
      case R.id.btn_gg_log_in:
        // The sign-in result is handled in onActivityResult under request code 200.
        Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 200);
        break;
      default:
        break;
    }
  }

  /**
   * Handle Fingerprint login
   */
  private void startFingerprintLogin() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }
    // Without the permission, it only requests it with code 100. The user has to tap again after
    // granting it.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT)
        == PackageManager.PERMISSION_GRANTED) {
      // A secure lock screen and an enrolled finger are both required. Otherwise the dialog built
      // below offers to open the system security settings.
      if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
        // There are three outcomes. True opens the dialog. False (key invalidated or unusable) and
        // null (key missing or keystore unreadable) both fall through to the error message and
        // wipe the stored fingerprint login.
        Boolean result = initCipherForDecrypt(cipher, "New_ENCrypted_DROWSSAP");
        String message = "Cannot load fingerprint. Please try setting up fingerprint again.";
        // Only the null case checks the getFpPwd preference. If it holds a value, that value is
        // cleared and the message switches to the upgrade text.
        if (result == null) {
          // Key is missing or could not be loaded
          if (hasStoredPasswordKey()) {
            // An old stored password exists: clear it so fingerprint can be set up again
            PrefsStore.getInstance(getActivity()).clearFpPwd();
            message = getString(R.string.upgrade_algorithm);
          }
        } else if (result) {
          // Set up the execution
          FingerprintDialog fingerprintDialog = new FingerprintDialog();
          fingerprintDialog.setTargetFragment(this, 400);
          fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
          fingerprintDialog.show(getFragmentManager(), FingerprintDialog.class.getSimpleName());
          return;
        }
        // Show the message
        MessageDialog.newInstance(getString(R.string.error), message)
            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        // Clearing both stored values and hiding the button stops onCreateView from offering
        // fingerprint login again until it is set up anew.
        PrefsStore.getInstance(getActivity()).setFpId("");
        PrefsStore.getInstance(getActivity()).setNewFpPwd("");
        fingerprintButton.setVisibility(View.GONE);
      } else {
        // onPositive opens the security settings screen. The other two buttons only close the
        // dialog.
        MessageDialog.DialogActionListener listener = new MessageDialog.DialogActionListener() {
          @Override public void onPositive(DialogFragment fragment) {
            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            startActivity(intent);
          }

          @Override public void onNegative(DialogFragment fragment) {
          }

          @Override public void onNeutral(DialogFragment fragment) {

          }
        };
        MessageDialog dialog = MessageDialog.newInstance("",
            getString(R.string.set_up_fingerprint));
        dialog.setButtonLabels(getString(R.string.cancel), getString(R.string.ok));
        dialog.setListener(listener);
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
      }
    } else {
      requestPermissions(new String[] { Manifest.permission.USE_FINGERPRINT }, 100);
    }
  }

  /**
   * Init the Cipher object to decrypt
   *
   * @param keyName the key name to be used
   * @return true when initialized, false when the key can no longer be used, null when the key
   * is missing or the key store cannot be read
   */
  @TargetApi(Build.VERSION_CODES.M)
  private Boolean initCipherForDecrypt(Cipher cipher, String keyName) {
    try {
      // Loading with a null parameter opens the Android Keystore. Keys in it are fetched without a
      // password, hence the null in getKey.
      keyStore.load(null);
      Key key = keyStore.getKey(keyName, null);
      // A missing alias returns null rather than throwing, so it is reported as a missing key.
      if (key == null) {
        return null;
      }
      SecretKey secretKey = (SecretKey) key;
      // The IV saved at encryption time comes from preferences. 128 is the GCM authentication tag
      // length in bits, so a changed ciphertext or IV fails later in doFinal rather than here.
      byte[] iv = Base64.decode(PrefsStore.getInstance(getActivity()).getIv(), Base64.NO_PADDING);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
      return true;
    } catch (KeyPermanentlyInvalidatedException e) {
      return false;
    } catch (KeyStoreException
        | NoSuchAlgorithmException
        | UnrecoverableKeyException e) {
      return null;
    } catch (CertificateException
        | IOException
        | InvalidKeyException
        | InvalidAlgorithmParameterException e) {
      return false;
    }
  }

  /**
   * True when the getFpPwd preference holds a non-empty value.
   */
  private boolean hasStoredPasswordKey() {
    String encryptedEnsuredPassword = PrefsStore.getInstance(getActivity()).getFpPwd();
    return encryptedEnsuredPassword != null && !TextUtils.isEmpty(encryptedEnsuredPassword);
  }

  /**
   * Callback event when fingerprint is authenticated
   */
  @TargetApi(Build.VERSION_CODES.M)
  public void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject) {
    assert cryptoObject != null;
    // Decrypts the stored password with the cipher unlocked by the fingerprint dialog, then reuses
    // the username login path with the stored fingerprint user id as username. A GCM tag mismatch
    // surfaces as AEADBadTagException, a subclass of BadPaddingException, so it ends in the
    // decrypt error dialog.
    try {
      username = PrefsStore.getInstance(getActivity()).getFpId();
      byte[] encryptedPassword =
          Base64.decode(PrefsStore.getInstance(getActivity()).getNewFpPwd(), Base64.NO_PADDING);
      // decodeUtf8 turns the plaintext bytes into the char array that loginWithUsername encrypts
      // and later wipes.
      password = CommonUtils.decodeUtf8(cryptoObject.getCipher().doFinal(encryptedPassword));

      if (CommonUtils.isNetworkAvailable(getActivity())) {
        loginWithUsername();
      } else {
        AnalyticsTracker.getInstance().trackLoginFailure(getActivity());
        Arrays.fill(password, ' ');
        MessageDialog.newInstance(R.string.error, R.string.connection_error)
            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
      }
    } catch (BadPaddingException |
        IllegalBlockSizeException e) {
      MessageDialog.newInstance(getString(R.string.error), "Cannot decrypt password")
          .show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }
  }

  /**
   * Copies the field into username on every call, so the latest text is always used. An empty
   * field refocuses the input and shows a dialog.
   */
  private boolean validateUsername() {
    username = usernameInput.getText().toString();
    if (TextUtils.isEmpty(username)) {
      usernameInput.requestFocus();
      MessageDialog.newInstance(R.string.error, R.string.please_enter_username_email)
          .show(getFragmentManager(), MessageDialog.class.getSimpleName());
      return false;
    }
    return true;
  }

  /**
   * Allocates a char array exactly as long as the field and copies the characters into it. For
   * example, an 8-character entry gives new char[8], filled by getChars(0, 8, password, 0).
   */
  private boolean validatePassword() {
    // Copy the password into a separate char[] instead of a String
    int passwordLength = passwordInput.length();

    if (passwordLength <= 0) {
      passwordInput.requestFocus();
      MessageDialog.newInstance(R.string.error, R.string.please_enter_password)
          .show(getFragmentManager(), MessageDialog.class.getSimpleName());
      return false;
    } else {
      password = new char[passwordLength];
      passwordInput.getText().getChars(0, passwordLength, password, 0);
    }
    return true;
  }

  /**
   * Login using username and password
   */
  private void loginWithUsername() {
    // Reuses a dialog that is already showing, so repeated calls do not stack spinners.
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setCancelable(false);
      progressDialog.setMessage(getString(R.string.please_wait));
      progressDialog.show();
    }
    final ActivateRequest activateRequest = new ActivateRequest(username);
    // Chains two requests: fetch an RSA public key for this username, then send the password
    // encrypted with it. Both run on the io scheduler, and any exception thrown inside flatMap
    // ends the chain in onError.
    authService.getPublicKey(activateRequest)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .flatMap(new io.reactivex.functions.Function<retrofit2.Response<RsaPublicKey>, io.reactivex.Observable<retrofit2.Response<LoginResponse>>>() {
          @Override public io.reactivex.Observable<retrofit2.Response<LoginResponse>> apply(
              retrofit2.Response<RsaPublicKey> publicKeyResponse) throws Exception {
            // A non-200 HTTP code becomes a message carrying that code. A 200 is judged by the
            // ApiError parsed from headers: null means unparseable, 0 means success, and any other
            // code becomes a GeneralException.
            if (publicKeyResponse.code() == 200) {
              ApiError apiError = ApiError.fromResponse(publicKeyResponse.headers());
              if (apiError == null) {
                throw new Exception("Cannot parse respone");
              } else if (apiError.getErrorCode() == 0) {
                RsaPublicKey publicKey = publicKeyResponse.body();
                if (publicKey != null) {
                  // The password array is read here on the io thread, before onComplete or onError
                  // overwrites it.
                  String encryptedChars =
                      CommonUtils.rsaEncryptChars(publicKey.getModulus(), publicKey.getExponent(), password);
                  String token = PrefsStore.getInstance(getActivity()).getDeviceToken();
                  String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
                  String osVersion = Build.VERSION.RELEASE;
                  String modelName = Build.MODEL;
                  // Manufacturer and product are joined with no separator between them.
                  String manufacturerName = Build.MANUFACTURER + Build.PRODUCT;
                  // Set inside the chain, so loginType is "username" only once the key request has
                  // succeeded.
                  loginType = "username";
                  LoginRequest loginRequest =
                      new LoginRequest(username, encryptedChars, osVersion, token, deviceId,
                          modelName, manufacturerName, loginType, "3.12.0");
                  return authService.login(loginRequest);
                } else {
                  throw new Exception("Cannot parse respone");
                }
              } else {
                // errorCode != 0
                throw new GeneralException(apiError.getErrorCode(), apiError.getErrorMessage());
              }
            } else {
              throw new Exception(
                  getString(R.string.service_temporarily_unavailable, publicKeyResponse.code()));
            }
          }
        })
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.Observer<retrofit2.Response<LoginResponse>>() {
          @Override public void onSubscribe(io.reactivex.disposables.Disposable d) {
            compositeDisposable.add(d);
          }

          // Runs on the main thread because of observeOn, so handleLoginResponse can touch views
          // and dialogs.
          @Override public void onNext(retrofit2.Response<LoginResponse> loginResponse) {
            handleLoginResponse(loginResponse);
          }

          @Override public void onError(Throwable e) {
            AnalyticsTracker.getInstance().trackLoginFailure(getActivity());
            // The password is wiped first so it is gone whichever dialog follows.
            Arrays.fill(password, ' ');
            passwordInput.getText().clear();
            if (progressDialog != null) {
              progressDialog.dismiss();
              progressDialog = null;
            }

            // Order matters here. SocketTimeoutException, ConnectException and
            // UnknownHostException are all IOExceptions, so the timeout test must come before the
            // IOException test to get its own message.
            if (e instanceof GeneralException) {
              MessageDialog.newInstance(((GeneralException) e).getDetailCode(),
                  getString(R.string.error), e.getMessage())
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof SocketTimeoutException) {
              MessageDialog.newInstance(9199191, R.string.error,
                  R.string.network_not_available)
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof ConnectException
                || e instanceof UnknownHostException
                || e instanceof IOException) {
              MessageDialog.newInstance(R.string.error, R.string.connection_error)
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
              MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
          }

          // Runs after onNext, so handleLoginResponse still sees the password and clones it
          // wherever it passes it on. The wipe then happens here.
          @Override public void onComplete() {
            Arrays.fill(password, ' ');
            passwordInput.getText().clear();
            if (progressDialog != null) {
              progressDialog.dismiss();
              progressDialog = null;
            }
          }
        });
  }

  /**
   * Sends one login request identified by the social user id and provider token, with no password.
   * The response goes through handleLoginResponse, where a non-zero error code for a non-username
   * loginType triggers registerAccount.
   */
  private void loginWithSocialAccount(final String inType, final String inUserId,
      final String inAccessToken) {
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setCancelable(false);
      progressDialog.setMessage(getString(R.string.please_wait));
      progressDialog.show();
    }
    // social logins do not use a username
    username = "";
    String token = PrefsStore.getInstance(getActivity()).getDeviceToken();
    String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
    String osVersion = Build.VERSION.RELEASE;
    String modelName = Build.MODEL;
    String manufacturerName = Build.MANUFACTURER + Build.PRODUCT;
    LoginRequest loginRequest =
        new LoginRequest(inUserId, null, osVersion, token, deviceId, modelName, manufacturerName,
            inType, inAccessToken, "3.12.0");
    authService.login(loginRequest)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.Observer<retrofit2.Response<LoginResponse>>() {
          @Override public void onSubscribe(io.reactivex.disposables.Disposable d) {
            compositeDisposable.add(d);
          }

          @Override public void onNext(retrofit2.Response<LoginResponse> loginResponse) {
            handleLoginResponse(loginResponse);
          }

          // There is no GeneralException branch because this chain has no flatMap that throws one.
          @Override public void onError(Throwable e) {
            if (progressDialog != null) {
              progressDialog.dismiss();
              progressDialog = null;
            }
            if (e instanceof SocketTimeoutException) {
              MessageDialog.newInstance(9199191, R.string.error,
                  R.string.network_not_available)
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof ConnectException
                || e instanceof UnknownHostException
                || e instanceof IOException) {
              MessageDialog.newInstance(R.string.error, R.string.connection_error)
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
              MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
          }

          @Override public void onComplete() {
            if (progressDialog != null) {
              progressDialog.dismiss();
              progressDialog = null;
            }
          }
        });
  }

  /**
   * Create the MessageDialogListener, redirect to the SubmitNewPasswordFragment
   *
   * @param temporaryToken temporaryToken
   * @return dialogListener
   */
  private MessageDialog.DialogActionListener createMessageDialogListener(
      final String temporaryToken) {
    // Only the neutral button acts. It opens SubmitNewPasswordFragment with the temporary token on
    // top of this fragment, without hiding it.
    return new MessageDialog.DialogActionListener() {
      @Override public void onNeutral(DialogFragment fragment) {
        Fragment submitNewPasswordFragment =
            SubmitNewPasswordFragment.newInstance(temporaryToken);
        submitNewPasswordFragment.setTargetFragment(LogInFragment.this, 1405);

        FragmentTransaction transaction =
            getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
            R.animator.slide_in_right, R.animator.slide_out_left);
        transaction.add(R.id.main_container, submitNewPasswordFragment,
            SubmitNewPasswordFragment.class.getSimpleName());
        transaction.addToBackStack(SubmitNewPasswordFragment.class.getSimpleName());
        transaction.commit();
      }

      @Override public void onNegative(DialogFragment fragment) {

      }

      @Override public void onPositive(DialogFragment fragment) {

      }
    };
  }

  /* Handle login response from API */
  private void handleLoginResponse(retrofit2.Response<LoginResponse> loginResponse) {
    // Called on the main thread from onNext, and the following onComplete dismisses the progress
    // dialog. A 200 with missing ApiError headers or a missing body returns without any message.
    if (loginResponse.code() == 200) {
      ApiError apiError = ApiError.fromResponse(loginResponse.headers());
      if (apiError == null) {
        return;
      }
      if (apiError.getErrorCode() == 0) {
        LoginResponse lstResponse = loginResponse.body();
        if (lstResponse == null) {
          return;
        }
        // Status 5067 shows a dialog that cannot be cancelled. With reset info it uses the
        // expired-password text, and its neutral button leads to SubmitNewPasswordFragment.
        // Without reset info it uses the other text and has no listener.
        if (lstResponse.getStatusCode() == 5067 && getFragmentManager() != null
            && getActivity() != null) {
          String alertMessage = getString(R.string.expired_password);
          // Password expired: ask the user to set a new one
          MessageDialog dialog = MessageDialog.newInstance(null,
              lstResponse.getPasswordResetInfo() == null
                  ? getString(R.string.expired_child_password) : alertMessage);
          dialog.setCancelable(false);
          if (lstResponse.getPasswordResetInfo() != null) {
            dialog.setListener(
                createMessageDialogListener(lstResponse.getPasswordResetInfo().getTemporaryToken()));
          }
          dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
          return;
        } else if (lstResponse.getStatusCode() == 5031) {
          Fragment userActivationFragment =
              UserActivationFragment.newInstance(300, username,
                  null, null, password == null ? null : password.clone(),
                  lstResponse.getActivationInfo());
          userActivationFragment.setTargetFragment(LogInFragment.this, 1405);

          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
              R.animator.slide_in_right, R.animator.slide_out_left);
          transaction.add(R.id.main_container, userActivationFragment,
              UserActivationFragment.class.getSimpleName());
          transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
          transaction.commit();
          return;
        }
        // successful
        if (!TextUtils.isEmpty(lstResponse.getToken())) {
          // Analytics for login success with user id
          AnalyticsTracker.getInstance().trackLogin(getActivity(), lstResponse.getAnalyticsId());
          PrefsStore.getInstance(getActivity()).setXToken(lstResponse.getToken());
          PrefsStore.getInstance(getActivity()).setUserId(lstResponse.getUserId());
          long expiryTime;
          // A negative expiresIn is stored as -1. Otherwise the expiry is now in seconds plus
          // expiresIn; for example, 1,000,000 ms now gives 1000 s, and adding an expiresIn of 3600
          // stores 4600.
          if (lstResponse.getExpiresIn() < 0) {
            // A negative value means the session does not expire
            expiryTime = -1;
            PrefsStore.getInstance(getActivity()).setXTokenExpiryTime(expiryTime);
          } else {
            // expiry time in seconds since epoch
            expiryTime = Calendar.getInstance().getTimeInMillis() / 1000 + lstResponse.getExpiresIn();
            PrefsStore.getInstance(getActivity()).setXTokenExpiryTime(expiryTime);
          }
          // remember last used username to facilitate repeated login
          PrefsStore.getInstance(getActivity()).setLastLoginId(username);
          // Clear the fingerprint login if it belongs to another user
          String fpId = PrefsStore.getInstance(getActivity()).getFpId();
          // For example, a stored fingerprint id "user1" with a login as "user2" clears both
          // fingerprint values, while a login as "user1" keeps them.
          if (!TextUtils.isEmpty(fpId) && !fpId.equals(username)) {
            PrefsStore.getInstance(getActivity()).setFpId("");
            PrefsStore.getInstance(getActivity()).setNewFpPwd("");
          }
          // The presenter decides what follows a successful login. Without one, the success is
          // reported as an unknown error.
          if (loginPresenter != null) {
            loginPresenter.handleLogin(lstResponse, loginType);
          } else {
            MessageDialog.newInstance(lstResponse.getStatusCode(), getString(R.string.error),
                getString(R.string.unknown_error))
                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
          }
        } else {
          MessageDialog.newInstance(lstResponse.getStatusCode(), getString(R.string.error),
              getString(R.string.unknown_error))
              .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
      } else { // errorCode != 0
        // account needs activation
        if (apiError.getErrorCode() == 5031) {
          Fragment userActivationFragment =
              UserActivationFragment.newInstance(300, username,
                  null, null, password == null ? null : password.clone());
          userActivationFragment.setTargetFragment(LogInFragment.this, 1405);

          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
              R.animator.slide_in_right, R.animator.slide_out_left);
          transaction.add(R.id.main_container, userActivationFragment,
              UserActivationFragment.class.getSimpleName());
          transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
          transaction.commit();
        } else {
          AnalyticsTracker.getInstance().trackLoginFailure(getActivity());
          // A username or fingerprint login shows the server's error. Any other loginType is
          // treated as an unregistered social account, and registration is tried if the network is
          // up.
          if (loginType.equals("username")) {
            MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error),
                apiError.getErrorMessage())
                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
          } else { // unregistered user with social account
            if (CommonUtils.isNetworkAvailable(getActivity())) {
              // try registration only with social network login
              registerAccount();
            } else {
              MessageDialog.newInstance(R.string.error, R.string.connection_error)
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
          }
        }
      }
    } else {
      // A non-200 HTTP status is formatted into the unavailable message.
      AnalyticsTracker.getInstance().trackLoginFailure(getActivity());
      MessageDialog.newInstance(getString(R.string.error),
          String.format(getString(R.string.service_temporarily_unavailable), loginResponse.code()))
          .show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }
  }

  // Helper variables
  private String username;
  /**
   * Only IME_ACTION_DONE is consumed (it returns true). It skips onClick's debounce but otherwise
   * matches the login button.
   */
  private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        CommonUtils.hideKeyboard(v);

        if (validateUsername() && validatePassword()) {
          if (CommonUtils.isNetworkAvailable(getActivity())) {
            loginWithUsername();
          } else {
            AnalyticsTracker.getInstance().trackLoginFailure(getActivity());
            Arrays.fill(password, ' ');
            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
          }
        }
        return true;
      }
      return false;
    }
  };

  // Receives the Facebook profile requested after a successful Facebook login
  private GraphRequest.GraphJSONObjectCallback graphRequestCallback = new GraphRequest.GraphJSONObjectCallback() {
    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
      // Offline at this point shows a connection error and drops the login. The Facebook session
      // is still logged out below.
      if (CommonUtils.isNetworkAvailable(getActivity())) {
        loginType = "fb";
        // A JSONException stops reading at the first missing field, so the fields after it keep
        // their earlier values.
        try {
          userId = object.getString("id");
          if (object.has("email")) {
            email = object.getString("email");
          } else {
            email = null;
          }
          firstName = object.getString("first_name");
          lastName = object.getString("last_name");
        } catch (JSONException ignored) {
        }
        // A missing email goes through EmailChangeDialog and request code 300, the same as for
        // Google.
        if (TextUtils.isEmpty(email)) {
          EmailChangeDialog emailDialog = EmailChangeDialog.newInstance(100);
          emailDialog.setTargetFragment(LogInFragment.this, 300);
          emailDialog.show(getFragmentManager(), EmailChangeDialog.class.getSimpleName());
        } else {
          loginWithSocialAccount(loginType, userId, accessToken);
        }
      } else {
        MessageDialog.newInstance(R.string.error, R.string.connection_error)
            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
      }
      // Logs out of the Facebook SDK after each Graph result, so no Facebook session is kept once
      // the needed values are copied.
      if (AccessToken.getCurrentAccessToken() != null) {
        LoginManager.getInstance().logOut();
      }
    }
  };

  private FacebookCallback<LoginResult> facebookLoginCallback = new FacebookCallback<LoginResult>() {
    @Override
    public void onSuccess(LoginResult loginResult) {
      // The provider token is saved before the Graph request so graphRequestCallback can pass it
      // on to loginWithSocialAccount.
      accessToken = loginResult.getAccessToken().getToken();
      GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), graphRequestCallback);
      Bundle parameters = new Bundle();
      // Asks the Graph API for these profile fields. The email may still be absent, which
      // graphRequestCallback checks with has().
      parameters.putString("fields", "id, first_name, last_name, name, email");
      request.setParameters(parameters);
      request.executeAsync();
    }

    @Override
    public void onError(FacebookException error) {
      MessageDialog.newInstance("", error.getMessage())
          .show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    // A cancelled Facebook login does nothing.
    @Override
    public void onCancel() {
    }
  };

  private void registerAccount() {
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setCancelable(false);
      progressDialog.setMessage(getString(R.string.please_wait));
      progressDialog.show();
    }

    // Builds the request from the shared social fields, including the email that may have come
    // from EmailChangeDialog.
    final RegisterRequest registerRequest =
        new RegisterRequest(userId, email, loginType, accessToken,
            new PersonInfo(firstName, lastName));

    // subscribeOn applies to the whole chain wherever it sits, so both the registration and the
    // chained login run on the io scheduler.
    authService.registerUser(registerRequest)
        .flatMap(
            new io.reactivex.functions.Function<retrofit2.Response<RegisterResponse>, ObservableSource<retrofit2.Response<LoginResponse>>>() {
              @Override public ObservableSource<retrofit2.Response<LoginResponse>> apply(retrofit2.Response<RegisterResponse> registerResponse)
                  throws Exception {
                if (registerResponse == null) {
                  return null;
                } else if (registerResponse.code() == 200) {
                  ApiError apiError = ApiError.fromResponse(registerResponse.headers());
                  if (apiError == null) {
                    return null;
                  } else if (apiError.getErrorCode() != 0) {
                    throw new GeneralException(apiError.getErrorCode(), apiError.getErrorMessage());
                  } else {
                    RegisterResponse registerData = registerResponse.body();
                    if (registerData != null) {
                      // Action "login" chains a login request. "link" and "verify" save linkToken
                      // or username, then end the chain with marker messages that onError matches
                      // by text. Any other action is reported as unknown.
                      if (registerData.getAction().equals("login")) {
                        String token =
                            PrefsStore.getInstance(getActivity()).getDeviceToken();
                        String deviceId =
                            PrefsStore.getInstance(getActivity()).getDeviceId();
                        String osVersion = Build.VERSION.RELEASE;
                        String modelName = Build.MODEL;
                        String manufacturerName = Build.MANUFACTURER + Build.PRODUCT;
                        LoginRequest loginRequest =
                            new LoginRequest(userId, null, osVersion, token,
                                deviceId, modelName, manufacturerName, loginType,
                                accessToken, "3.12.0");
                        return authService.login(loginRequest);
                      } else if (registerData.getAction().equals("link")) {
                        linkToken = registerData.getData().getLinkToken();
                        throw new Exception("EXCEPTION_LINK_ACCOUNT");
                      } else if (registerData.getAction().equals("verify")) {
                        username = registerData.getData().getUsername();
                        throw new Exception("EXCEPTION_VERIFY_ACCOUNT");
                      } else {
                        throw new Exception("Unknown action");
                      }
                    }
                  }
                } else {
                  throw new Exception(
                      getResources().getString(R.string.service_temporarily_unavailable,
                          registerResponse.code()));
                }
                return null;
              }
            })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.Observer<retrofit2.Response<LoginResponse>>() {
          @Override public void onSubscribe(io.reactivex.disposables.Disposable d) {
            compositeDisposable.add(d);
          }

          // Handles the login inline rather than through handleLoginResponse. A non-empty token
          // starts MainActivity with the login type as an extra and finishes this activity,
          // without going through loginPresenter.
          @Override public void onNext(retrofit2.Response<LoginResponse> loginResponse) {
            if (loginResponse != null) {
              if (loginResponse.code() == 200) {
                ApiError apiError = ApiError.fromResponse(loginResponse.headers());
                if (apiError == null) {
                  // nothing to show
                } else if (apiError.getErrorCode() == 0) {
                  LoginResponse lstResponse = loginResponse.body();
                  if (lstResponse != null) {
                    // successful
                    if (!TextUtils.isEmpty(lstResponse.getToken())) {
                      // Analytics for login success with user id
                      AnalyticsTracker.getInstance().trackLogin(getActivity(), lstResponse.getAnalyticsId());
                      PrefsStore.getInstance(getActivity()).setXToken(lstResponse.getToken());
                      PrefsStore.getInstance(getActivity()).setUserId(lstResponse.getUserId());
                      if (lstResponse.getExpiresIn() < 0) {
                        PrefsStore.getInstance(getActivity())
                            .setXTokenExpiryTime(-1);
                      } else {
                        // expiry time in seconds since epoch
                        long expiryTime =
                            Calendar.getInstance().getTimeInMillis() / 1000 + lstResponse.getExpiresIn();
                        PrefsStore.getInstance(getActivity()).setXTokenExpiryTime(expiryTime);
                      }
                      Intent intent = new Intent(getActivity(), MainActivity.class);
                      intent.putExtra("com.nets.smartbuddy.extras.EXTRA_LOGIN_TYPE", loginType);
                      startActivity(intent);
                      getActivity().finish();
                    }
                  }
                } else {
                  MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error),
                      apiError.getErrorMessage())
                      .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
              } else {
                MessageDialog.newInstance(getString(R.string.error),
                    String.format(getString(R.string.service_temporarily_unavailable),
                        loginResponse.code()))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
              }
            }
          }

          @Override public void onError(Throwable e) {
            if (progressDialog != null) {
              progressDialog.dismiss();
              progressDialog = null;
            }
            // The exception types are tested before the marker messages, so only plain exceptions
            // reach the message comparisons below.
            if (e instanceof GeneralException) {
              MessageDialog.newInstance(((GeneralException) e).getDetailCode(),
                  getString(R.string.error), e.getMessage())
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof SocketTimeoutException) {
              MessageDialog.newInstance(9199191, R.string.error,
                  R.string.network_not_available)
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof ConnectException
                || e instanceof UnknownHostException
                || e instanceof IOException) {
              MessageDialog.newInstance(R.string.error, R.string.connection_error)
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e.getMessage().equals("EXCEPTION_LINK_ACCOUNT")) {
              confirmLinkAccount();
            } else if (e.getMessage().equals("EXCEPTION_VERIFY_ACCOUNT")) {
              // redirect to activation screen
              Fragment userActivationFragment =
                  UserActivationFragment.newInstance(300,
                      username, email, null, password == null ? null : password.clone());
              userActivationFragment.setTargetFragment(LogInFragment.this, 1405);

              FragmentTransaction transaction = getFragmentManager().beginTransaction();
              transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                  R.animator.slide_in_right, R.animator.slide_out_left);
              transaction.add(R.id.main_container, userActivationFragment,
                  UserActivationFragment.class.getSimpleName());
              transaction.addToBackStack(UserActivationFragment.class.getSimpleName());
              transaction.commit();
            } else {
              MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
          }

          @Override public void onComplete() {
            if (progressDialog != null) {
              progressDialog.dismiss();
              progressDialog = null;
            }
          }
        });
  }

  private void confirmLinkAccount() {
    // Asks before linking the social account to an existing one. Confirming calls linkAccount, and
    // refusing clears linkToken, userId and accessToken.
    MessageDialog.DialogActionListener dialogActionListener =
        new MessageDialog.DialogActionListener() {
          @Override public void onNegative(DialogFragment fragment) {
            // clear the pending link data
            linkToken = null;
            userId = null;
            accessToken = null;
          }

          @Override public void onPositive(DialogFragment fragment) {
            // link the social account
            linkAccount();
          }

          @Override public void onNeutral(DialogFragment fragment) {

          }
        };
    MessageDialog dialog = MessageDialog.newInstance("",
        "");
    dialog.setButtonLabels(getString(R.string.no), getString(R.string.confirm));
    dialog.setListener(dialogActionListener);
    dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
  }

  private void linkAccount() {
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setCancelable(false);
      progressDialog.setMessage(getString(R.string.please_wait));
      progressDialog.show();
    }

    final LinkAccountRequest linkRequest = new LinkAccountRequest(linkToken);
    // Sends the link token, and on an ApiError code of 0 logs in with the stored social identity.
    // The login result goes through handleLoginResponse like any other login.
    authService.linkAccountRegistration(linkRequest)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .flatMap(new io.reactivex.functions.Function<retrofit2.Response<Object>, ObservableSource<retrofit2.Response<LoginResponse>>>() {
          @Override
          public ObservableSource<retrofit2.Response<LoginResponse>> apply(retrofit2.Response<Object> linkResponse)
              throws Exception {
            if (linkResponse.code() == 200) {
              ApiError apiError = ApiError.fromResponse(linkResponse.headers());
              if (apiError == null) {
                throw new Exception("Cannot parse response");
              } else if (apiError.getErrorCode() == 0) {
                String token = PrefsStore.getInstance(getActivity()).getDeviceToken();
                String deviceId = PrefsStore.getInstance(getActivity()).getDeviceId();
                String osVersion = Build.VERSION.RELEASE;
                String modelName = Build.MODEL;
                String manufacturerName = Build.MANUFACTURER + Build.PRODUCT;
                LoginRequest loginRequest =
                    new LoginRequest(userId, null, osVersion, token, deviceId, modelName,
                        manufacturerName, loginType, accessToken,
                        "3.12.0");
                return authService.login(loginRequest);
              } else {
                throw new GeneralException(apiError.getErrorCode(), apiError.getErrorMessage());
              }
            } else {
              throw new Exception(
                  getString(R.string.service_temporarily_unavailable, linkResponse.code()));
            }
          }
        })
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new io.reactivex.Observer<retrofit2.Response<LoginResponse>>() {
          @Override public void onSubscribe(io.reactivex.disposables.Disposable d) {
            compositeDisposable.add(d);
          }

          @Override public void onNext(retrofit2.Response<LoginResponse> loginResponse) {
            handleLoginResponse(loginResponse);
          }

          @Override public void onError(Throwable e) {
            if (progressDialog != null) {
              progressDialog.dismiss();
              progressDialog = null;
            }
            if (e instanceof GeneralException) {
              MessageDialog.newInstance(((GeneralException) e).getDetailCode(),
                  getString(R.string.error), e.getMessage())
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof SocketTimeoutException) {
              MessageDialog.newInstance(9199191, R.string.error,
                  R.string.network_not_available)
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else if (e instanceof ConnectException
                || e instanceof UnknownHostException
                || e instanceof IOException) {
              MessageDialog.newInstance(R.string.error, R.string.connection_error)
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            } else {
              MessageDialog.newInstance(getString(R.string.error), e.getMessage())
                  .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
          }

          @Override public void onComplete() {
            if (progressDialog != null) {
              progressDialog.dismiss();
              progressDialog = null;
            }
          }
        });
  }

  /**
   * Pass notification extras to the login presenter
   */
  public void configurePresenter(Context inContext, boolean inToPendingAction, int inBadge,
      int inType, int inKey, String inSenderName, String uri) {
    // May run before onCreate. Creating the presenter here with the given context lets onCreate
    // keep it instead of replacing it.
    if (loginPresenter == null) {
      loginPresenter = new LoginRouter(inContext, this);
    }
    loginPresenter.setNotificationExtras(inToPendingAction, inBadge, inType, inKey, inSenderName,
        uri);
  }
}
