/*
 * Lets a signed-in user change their password, and afterwards can re-store the new password for
 * fingerprint login. A tap on the change button runs validateInputs, which copies the current and
 * new passwords into the char array fields. submitPasswordChange then fetches an RSA public key,
 * encrypts both arrays and posts the change on an RxJava chain. On success, the success dialog's
 * neutral button can create an AndroidKeyStore AES-GCM key and show FingerprintDialog. Its result
 * returns through onActivityResult to saveEncryptedPassword, which stores the encrypted new
 * password and its IV. The char arrays are overwritten with spaces once each path is done with
 * them.
 */
package com.renretia.smartbuddy.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.PasswordChangeRequest;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.password.PasswordValidator;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.AppUtils;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import retrofit2.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {
    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private View rootView;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ProgressDialog progressDialog;
    /**
     * Holds the subscription of the password-change chain: cleared in onStop so a stopped screen
     * gets no callbacks, and disposed only in onDestroy.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * Plain copies of the typed passwords, filled only by validateInputs, so they can be
     * overwritten with spaces after use instead of lingering as Strings.
     */
    private char[] currentPasswordChars;
    private char[] newPasswordChars;

    private KeyGenerator keyGenerator;
    private KeyStore keyStore;
    /**
     * Set up in the success dialog's neutral handler and kept here, because onActivityResult wraps
     * this same initialised cipher once the fingerprint dialog returns.
     */
    private Cipher cipher;
    /**
     * Elapsed-realtime timestamp of the last accepted click, used by onClick to drop taps that
     * come less than 1000 ms apart.
     */
    private long lastClickTime = 0L;

    private UserProfile userProfile;
    private SmartBuddyApi2 userService;

    public ChangePasswordFragment() {
    }

    /**
     * The argument key written here must match the one read back in onCreate.
     */
    public static ChangePasswordFragment newInstance(UserProfile userProfile) {
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.nets.smartbuddy.extras.ARG_EXTRA_USER_PROFILE", userProfile);
        changePasswordFragment.setArguments(args);
        return changePasswordFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API service and the disposable container are created before any click can start a
        // request that uses them.
        userService = ApiClientFactory.createService(SmartBuddyApi2.class);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        // The profile passed in arguments is only a default; either branch below overwrites it
        // with the profile held by a ChildHubFragment.
        if (getArguments() != null) {
            userProfile = getArguments().getParcelable("com.nets.smartbuddy.extras.ARG_EXTRA_USER_PROFILE");
        }
        // The grandparent fragment is checked first; a fragment found under the
        // ChildManagerFragment tag is used only when it is a ChildHubFragment.
        if (getParentFragment() != null && getParentFragment().getParentFragment() != null && getParentFragment().getParentFragment() instanceof ChildHubFragment) {
            ChildHubFragment childHubFragment = (ChildHubFragment) getParentFragment().getParentFragment();
            userProfile = childHubFragment.getUserProfile();
        } else if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName()) instanceof ChildHubFragment) {
            ChildHubFragment childHubFragment = (ChildHubFragment) getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            userProfile = childHubFragment.getUserProfile();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs the page view only when the fragment in the settings container is a
        // ChangePasswordFragment; see trackScreenView.
        trackScreenView();
        rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        currentPasswordInput = ((EditText) rootView.findViewById(R.id.edt_current_password));
        newPasswordInput = ((EditText) rootView.findViewById(R.id.edt_new_password));
        confirmPasswordInput = ((EditText) rootView.findViewById(R.id.edt_confirm_password));
        TextView titleTxt = ((TextView) rootView.findViewById(R.id.txt_title));
        titleTxt.setText(R.string.change_password);
        // Both buttons share this fragment as listener, and onClick tells them apart by view id.
        rootView.findViewById(R.id.btn_change_password).setOnClickListener(this);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        setupInputHelpers();
        // The keyboard listener exists only when there is a parent fragment; onResume and onPause
        // skip registration when it is null.
        if (getParentFragment() != null) {
            layoutListener = AppUtils.getInstance().createKeyboardListener(rootView, getParentFragment().getParentFragment());
        }
        return rootView;
    }

    private void setupInputHelpers() {
        AppUtils.getInstance().toUpperHint(currentPasswordInput);
        AppUtils.getInstance().toUpperHint(newPasswordInput);
        AppUtils.getInstance().toUpperHint(confirmPasswordInput);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the listener is attached to the view tree
        // only while the fragment is resumed.
        if (layoutListener != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        // clear, unlike dispose, leaves the container usable, so a request made after the fragment
        // restarts can still be tracked.
        disposables.clear();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When leaving, tells the target fragment a result with request code 1405 and RESULT_OK,
        // with no data.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onClick(View view) {
        CommonUtils.hideKeyboard(view);
        // Taps inside one second of the last accepted tap are ignored; for example, a second tap
        // 400 ms after the first returns here, though the keyboard was already hidden.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_change_password:
                // validateInputs fills both char arrays when it returns true, so
                // submitPasswordChange can rely on them.
                if (validateInputs()) {
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        submitPasswordChange();
                    } else {
                        // With no network nothing is sent, so the copied passwords are wiped at
                        // once.
                        Arrays.fill(currentPasswordChars, ' ');
                        Arrays.fill(newPasswordChars, ' ');
                        MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 400 is the request code given to FingerprintDialog in the success dialog's neutral
        // handler.
        if (requestCode == 400) {
            if (resultCode == Activity.RESULT_OK
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Wraps the cipher kept in the field; any other result wipes the new password
                // instead of saving it.
                saveEncryptedPassword(new FingerprintManager.CryptoObject(cipher));
            } else {
                Arrays.fill(newPasswordChars, ' ');
            }
        }
    }

    private void submitPasswordChange() {
        // Without a profile there is no user id for the public-key request, so nothing is sent and
        // no progress dialog appears.
        if (userProfile == null) {
            return;
        }
        // A progress dialog that is already showing is reused rather than stacked; it is dismissed
        // in onError or onComplete.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // The key fetch and the change request both run on the io scheduler; only the Observer
        // callbacks return to the main thread.
        userService.getPublicKey(new ActivateRequest(userProfile.getUserId()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new Function<Response<RsaPublicKey>,
                        io.reactivex.Observable<Response<Object>>>() {
                    @Override
                    public io.reactivex.Observable<Response<Object>> apply(Response<RsaPublicKey> rsaPublicKeyResponse)
                            throws Exception {
                        // A non-200 status, an unreadable error header, a non-zero error code or
                        // an empty body each become an exception, so the chain skips the change
                        // call and goes to onError.
                        if (rsaPublicKeyResponse.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(rsaPublicKeyResponse.headers());
                            if (apiError == null) {
                                throw new Exception("Cannot parse response");
                            } else if (apiError.getErrorCode() != 0) {
                                throw new GeneralException(apiError.getErrorCode(), apiError.getErrorMessage());
                            }
                            RsaPublicKey publicKey = rsaPublicKeyResponse.body();
                            if (publicKey == null) {
                                throw new Exception("Cannot parse response");
                            }
                            // Each password is RSA-encrypted from its char array with the fetched
                            // modulus and exponent, giving the hex strings sent in place of the
                            // plain passwords.
                            String currentHex = CommonUtils.rsaEncryptChars(publicKey.getModulus(), publicKey.getExponent(), currentPasswordChars);
                            String newHex = CommonUtils.rsaEncryptChars(publicKey.getModulus(), publicKey.getExponent(), newPasswordChars);
                            PasswordChangeRequest passwordChangeRequest = new PasswordChangeRequest(currentHex, newHex);
                            // The stored X token goes with the change request.
                            String xToken = PrefsStore.getInstance(getActivity()).getXToken();
                            return userService.changePassword(xToken, passwordChangeRequest);
                        } else {
                            // The HTTP status is formatted into the message; for example, a 503
                            // reply produces the service-unavailable text with 503 in it.
                            throw new Exception(getString(R.string.service_temporarily_unavailable, rsaPublicKeyResponse.code()));
                        }
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Response<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Adding the subscription lets onStop cancel an unfinished request.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<Object> response) {
                        // For HTTP 200 the outcome comes from the error header: code 0 is success,
                        // and other codes show an error dialog; a missing header shows nothing.
                        if (response.code() == 200) {
                            ApiError error = ApiError.fromResponse(response.headers());
                            if (error != null) {
                                if (error.getErrorCode() == 0) {
                                    AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_user_profile_password_success, null, false, getActivity());
                                    showChangeSuccessDialog();
                                } else if (error.getErrorCode() == 5074) {
                                    MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), getString(R.string.different_from_five_previous_passwords))
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                } else {
                                    // For code 3000 the server message is searched for a field
                                    // name, and the matching input is focused and tinted before
                                    // the shared error dialog appears.
                                    if (error.getErrorCode() == 3000) {
                                        if (!TextUtils.isEmpty(error.getErrorMessage())) {
                                            if (error.getErrorMessage().contains("currentPassword")) {
                                                currentPasswordInput.requestFocus();
                                                CommonUtils.setInputTint(currentPasswordInput, getActivity(), false);
                                            } else if (error.getErrorMessage().contains("newPassword")) {
                                                newPasswordInput.requestFocus();
                                                CommonUtils.setInputTint(newPasswordInput, getActivity(), false);
                                            }
                                        }
                                    }
                                    MessageDialog.newInstance(error.getErrorCode(), getString(R.string.error), error.getErrorMessage())
                                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            }
                        } else {
                            // A non-200 status on the change call shows a dialog with that status
                            // code.
                            MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Any failure wipes both password arrays and clears all three inputs, so
                        // the user must retype before trying again.
                        Arrays.fill(currentPasswordChars, ' ');
                        Arrays.fill(newPasswordChars, ' ');
                        currentPasswordInput.getText().clear();
                        newPasswordInput.getText().clear();
                        confirmPasswordInput.getText().clear();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Order matters: SocketTimeoutException, ConnectException and
                        // UnknownHostException are all IOExceptions, so the timeout test must come
                        // first or the general IOException branch would catch it.
                        if (throwable instanceof GeneralException) {
                            GeneralException exception = (GeneralException) throwable;
                            MessageDialog.newInstance(exception.getDetailCode(), getString(R.string.error)
                                    , throwable.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (throwable instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if (throwable instanceof ConnectException || throwable instanceof UnknownHostException || throwable instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error)
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), throwable.getMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Only the current password is wiped here; the new one stays because the
                        // fingerprint step may still encrypt it, and saveEncryptedPassword or
                        // onActivityResult wipes it afterwards.
                        Arrays.fill(currentPasswordChars, ' ');
                        currentPasswordInput.getText().clear();
                        newPasswordInput.getText().clear();
                        confirmPasswordInput.getText().clear();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }

    private boolean validateInputs() {
        // length is read from the EditText, so no String copy of the current password is made.
        int currentLength = currentPasswordInput.length();
        if (currentLength <= 0) {
            currentPasswordInput.requestFocus();
            MessageDialog.newInstance(R.string.error, R.string.please_enter_current_password)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        } else {
            // getChars copies the characters into a fresh array; a tap that follows a failed check
            // replaces the array from the earlier tap.
            currentPasswordChars = new char[currentLength];
            currentPasswordInput.getText().getChars(0, currentLength, currentPasswordChars, 0);
        }

        int newLength = newPasswordInput.length();
        // PasswordValidator checks the new password's rules and is given the fragment manager; on
        // failure only focus is moved here.
        PasswordValidator passwordValidator = new PasswordValidator(getFragmentManager());

        if (!passwordValidator.validate(newPasswordInput.getText().toString())) {
            newPasswordInput.requestFocus();
            return false;
        } else {
            newPasswordChars = new char[newLength];
            newPasswordInput.getText().getChars(0, newLength, newPasswordChars, 0);
        }

        // Compares contents, not references; identical current and new passwords are rejected
        // before the confirm field is read.
        if (Arrays.equals(currentPasswordChars, newPasswordChars)) {
            newPasswordInput.requestFocus();
            MessageDialog.newInstance(R.string.error, R.string.new_password_must_different_current_password)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        }
        int confirmLength = confirmPasswordInput.length();
        // The confirm text gets its own array, which is wiped with spaces on both the mismatch and
        // the success path.
        char[] confirmChars = new char[confirmLength];
        confirmPasswordInput.getText().getChars(0, confirmLength, confirmChars, 0);

        if (!Arrays.equals(confirmChars, newPasswordChars)) {
            Arrays.fill(confirmChars, ' ');
            confirmPasswordInput.requestFocus();
            MessageDialog.newInstance(R.string.error, R.string.confirm_password_not_match)
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        }
        Arrays.fill(confirmChars, ' ');
        return true;
    }

    private void showChangeSuccessDialog() {
        // Only the neutral button acts; the positive and negative handlers are empty.
        MessageDialog.DialogActionListener actionListener = new MessageDialog.DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialog) {

            }

            @Override
            public void onNegative(DialogFragment dialog) {

            }

            @Override
            public void onNeutral(DialogFragment dialog) {
                // Fingerprint re-enrolment is offered only on API 23 or later, and only when this
                // profile's user id equals the stored fingerprint id; otherwise the screen just
                // closes.
                if (Build.VERSION.SDK_INT >= 23 && userProfile != null &&
                        userProfile.getUserId().equals(PrefsStore.getInstance(getActivity()).getFpId())) {
                    try {
                        // The key store, key generator and cipher are all tied to the
                        // AndroidKeyStore provider, and GCM with no padding matches the key spec
                        // that createKey builds.
                        keyStore = KeyStore.getInstance("AndroidKeyStore");
                    } catch (KeyStoreException e) {
                    }

                    try {
                        keyGenerator = KeyGenerator
                                .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    }

                    try {
                        cipher = Cipher.getInstance(
                                KeyProperties.KEY_ALGORITHM_AES + "/"
                                        + KeyProperties.BLOCK_MODE_GCM + "/"
                                        + KeyProperties.ENCRYPTION_PADDING_NONE);
                    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                    }
                    // The same alias is used to create and then to load the key, so the two
                    // strings must stay equal.
                    createKey("New_ENCrypted_DROWSSAP", true);

                    // The cipher can be handed to the fingerprint dialog only after it has been
                    // initialised with the new key; if that fails, the screen closes without
                    // saving.
                    if (initCipher(cipher, "New_ENCrypted_DROWSSAP")) {
                        FingerprintDialog fingerprintDialog = new FingerprintDialog();
                        // The request code 400 set here is the one onActivityResult checks before
                        // saving.
                        fingerprintDialog.setTargetFragment(ChangePasswordFragment.this, 400);
                        fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                        fingerprintDialog.show(getFragmentManager(), FingerprintDialog.class.getSimpleName());
                    } else {
                        getActivity().onBackPressed();
                    }
                } else {
                    getActivity().onBackPressed();
                }
            }
        };

        MessageDialog messageDialog = MessageDialog.newInstance(R.string.success, R.string.change_password_success);
        messageDialog.setListener(actionListener);
        // The dialog cannot be dismissed by back or outside taps, so the neutral button is the
        // only way on from success.
        messageDialog.setCancelable(false);
        messageDialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // AndroidKeyStore must be loaded, with a null parameter, before keys can be generated
            // or read.
            keyStore.load(null);
            // Requiring user authentication means the key works only through an authenticated
            // CryptoObject, which is why the cipher goes to FingerprintDialog.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            // setInvalidatedByBiometricEnrollment exists only from API 24, so on API 23 the
            // builder default applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // Generating under an existing alias replaces that key, so the stored password and IV
            // must always come from the latest key.
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            // Loads the key just created under keyName and initialises the cipher for encryption
            // without parameters, so the cipher chooses its own GCM IV.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void saveEncryptedPassword(FingerprintManager.CryptoObject cryptoObject) {

        assert cryptoObject != null;
        try {
            // The new password is turned into UTF-8 bytes only for the encryption, and the byte
            // array is zeroed right after.
            byte[] bytes = CommonUtils.encodeUtf8(newPasswordChars);
            // doFinal runs on the cipher inside the CryptoObject that the fingerprint dialog
            // authenticated.
            byte[] enc = cryptoObject.getCipher().doFinal(bytes);
            Arrays.fill(bytes, (byte) 0);

            // The ciphertext and the IV are stored Base64-encoded without padding; decrypting
            // later needs both, since a GCM key cannot decrypt without the IV used here.
            PrefsStore.getInstance(getActivity()).setNewFpPwd(Base64.encodeToString(enc, Base64.NO_PADDING));
            PrefsStore.getInstance(getActivity()).setIv(Base64.encodeToString(cryptoObject.getCipher().getIV(), Base64.NO_PADDING));
            getActivity().onBackPressed();
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            // If encryption fails, an error dialog is shown and its neutral button closes the
            // screen, as a successful save does.
            MessageDialog.DialogActionListener dialogActionListener = new MessageDialog.DialogActionListener() {
                @Override
                public void onPositive(DialogFragment dialog) {

                }

                @Override
                public void onNegative(DialogFragment dialog) {

                }

                @Override
                public void onNeutral(DialogFragment dialog) {
                    getActivity().onBackPressed();
                }
            };
            MessageDialog dialogFragment = MessageDialog.newInstance(R.string.error, R.string.cannot_setup_fingerprint);
            dialogFragment.setListener(dialogActionListener);
            dialogFragment.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
        // Runs after both the success and the error path, so the new password is wiped whenever
        // encryption was attempted.
        Arrays.fill(newPasswordChars, ' ');
    }

    public void trackScreenView(){
        // Looks up whichever fragment is in the settings container; the page is logged only when
        // that fragment is a ChangePasswordFragment.
        if(getFragmentManager() != null) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.settings_container);
            if (fragment instanceof ChangePasswordFragment)
                AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_user_profile_password, null, false, getActivity());
        }
    }
}
