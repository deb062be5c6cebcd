/*
 * Collects the user's password, confirms it with the server, then stores it encrypted under a
 * fingerprint-gated keystore key. On confirm, the password is read into a char array,
 * RSA-encrypted with a public key fetched from the server, and checked. A positive result leads
 * startFingerprintAuth to create the AES/GCM key, initialise the cipher and show a
 * FingerprintDialog that reports back here with request code 400. When that dialog returns
 * RESULT_OK, storeEncryptedPassword encrypts with the now-unlocked cipher and saves user id,
 * ciphertext and IV to PrefsStore. The target fragment learns the outcome through onActivityResult
 * with request code 800, which carries RESULT_OK only once fingerprintVerified is set.
 */
package com.renretia.smartbuddy.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.exception.GeneralException;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.CheckPasswordResponse;
import com.renretia.smartbuddy.model.user.LoginRequest;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi2;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.utils.analytics.PageName;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.DisposableManager;
import com.renretia.smartbuddy.utils.PrefsStore;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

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

import retrofit2.Response;

/**
 * Fingerprint login setup dialog
 */
public class FingerprintSetupDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The user id travels in the argument bundle so it survives fragment re-creation; onCreate
     * reads it back under the same key.
     */
    public static FingerprintSetupDialog newInstance(String userId) {
        FingerprintSetupDialog fragment = new FingerprintSetupDialog();
        Bundle args = new Bundle();
        args.putString("com.nets.smartbuddy.args.ARG_USER_ID", userId);
        fragment.setArguments(args);
        return fragment;
    }

    private EditText passwordField;
    private ProgressDialog progressDialog;

    private SmartBuddyApi2 userService;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;

    private String userId;
    /**
     * Kept as a char array so it can be overwritten with spaces once stored or abandoned; it stays
     * set from the confirm click until the fingerprint result arrives.
     */
    private char[]password;

    /**
     * Set only after the encrypted password has been saved; onDismiss turns it into RESULT_OK for
     * the target.
     */
    private boolean fingerprintVerified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userService = ApiClientFactory.createService(SmartBuddyApi2.class);
        if (getArguments() != null) {
            userId = getArguments().getString("com.nets.smartbuddy.args.ARG_USER_ID");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_fingerprint_setup, null);
        passwordField = (EditText)view.findViewById(R.id.et_password);

        // Keystore-backed AES keys and the fingerprint APIs need API 23; below that these fields
        // stay null and startFingerprintAuth does nothing.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // Get an instance of KeyStore, KeyGenerator & Cipher.
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
            }
            try {
                keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            }

            try {
                // GCM with no padding matches the only block mode and padding that createKey
                // allows for the key.
                cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_GCM + "/"
                                + KeyProperties.ENCRYPTION_PADDING_NONE);
            } catch (NoSuchAlgorithmException |
                    NoSuchPaddingException e) {
            }
        }

        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        return dialog;
    }

    /**
     * Reports RESULT_OK to the target with request code 800 only after the password was stored;
     * any other way of closing reports RESULT_CANCELED.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if(fingerprintVerified == false) {
            getTargetFragment().onActivityResult(800, Activity.RESULT_CANCELED, null);
        } else {
            getTargetFragment().onActivityResult(800, Activity.RESULT_OK, null);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStop() {
        // Disposing the pending server chain stops its callbacks from reaching views after the
        // dialog has stopped.
        DisposableManager.disposeAll();
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        CommonUtils.hideKeyboard(v);
        switch (v.getId()) {
            case R.id.btn_confirm: {
                // A password must be entered and the network must be up before any request is
                // sent; otherwise a message is shown and the dialog stays open.
                if (readPassword()) {
                    if(CommonUtils.isNetworkAvailable(getActivity())) {
                        verifyPasswordWithServer();
                    } else {
                        MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }                }
                break;
            }
            case R.id.btn_cancel: {
                dismiss();
                getTargetFragment().onActivityResult(800, Activity.RESULT_CANCELED, null);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the FingerprintDialog started in startFingerprintAuth; on success its cipher,
        // unlocked by the fingerprint, is able to encrypt.
        if(requestCode == 400) {
            if(resultCode == Activity.RESULT_OK && android.os.Build.VERSION.SDK_INT >= 23) {
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                // The user has authenticated with a fingerprint, so the password
                // can now be encrypted and stored.
                storeEncryptedPassword(cryptoObject);
            } else {
                // Without a fingerprint the typed password is overwritten with spaces and nothing
                // is stored.
                Arrays.fill(password, ' ');
            }
        }
    }

    private boolean readPassword() {
        // Copies the text straight into a char array of exact length instead of building a String;
        // for example, a 6-character entry fills password[0] through password[5].
        int length = passwordField.length();
        if(length <= 0) {
            MessageDialog.newInstance(R.string.error, R.string.please_enter_password).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            return false;
        }
        password = new char[length];
        passwordField.getText().getChars(0, length, password, 0);
        return true;
    }

    private void startFingerprintAuth() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // Initialize the KeyGenerator
            createKey("New_ENCrypted_DROWSSAP", true /* invalidateByBiometricEnrollment */);

            // Initialize the Cipher with key and encrypt mode
            if(initCipher(cipher, "New_ENCrypted_DROWSSAP")) {
                // The fingerprint dialog is shown only when the cipher is ready; its result comes
                // back to onActivityResult with request code 400.
                AnalyticsTracker.getInstance().trackPageWithFlag(PageName.settings_touch_id_enabled, null, false,  getActivity());

                FingerprintDialog dialog = new FingerprintDialog();
                dialog.setTargetFragment(this, 400);
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                dialog.setCryptoObject(cryptoObject);
                dialog.show(getFragmentManager(), FingerprintDialog.class.getSimpleName());
            }
            else {
                // If the key cannot be loaded or used for encryption, setup ends and the target
                // gets RESULT_CANCELED.
                dismiss();
                getTargetFragment().onActivityResult(800, Activity.RESULT_CANCELED, null);
            }
        }
    }

    @TargetApi(23)
    public void createKey(String keyName, boolean invalidatedByEnrollment) {
        try {
            // The AndroidKeyStore has no file to read, so it is loaded with null before entries
            // can be accessed.
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

                // On API 24 and later, the key can be made invalid when a new fingerprint is
                // enrolled; API 23 has no such setting.
                if (android.os.Build.VERSION.SDK_INT >= 24) {
                    builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
                }

            // Because the key requires user authentication, a cipher using it can only encrypt
            // after a fingerprint is accepted for its CryptoObject.
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            // Do nothing
        }
    }

    @TargetApi(23)
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            keyStore.load(null);
            // The key is fetched with a null password, because AndroidKeyStore entries have none.
            // Initialising in encrypt mode lets the keystore choose a fresh GCM IV, which
            // storeEncryptedPassword reads back.
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            // A key invalidated after it was created lands here and is handled the same way as any
            // other failure.
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            return false;
        }
    }

    @TargetApi(23)
    public void storeEncryptedPassword(FingerprintManager.CryptoObject cryptoObject) {
        assert(cryptoObject != null);
        try {
            // The password becomes UTF-8 bytes and is encrypted; the plaintext bytes are then
            // zeroed straight away.
            byte[] data = CommonUtils.encodeUtf8(password);
            byte[] encrypted = cryptoObject.getCipher().doFinal(data);
            Arrays.fill(data, (byte)0);

            PrefsStore.getInstance(getActivity()).setFpId(userId);
            // Ciphertext and IV are saved separately as unpadded Base64, because GCM decryption
            // needs the same IV that encryption used.
            PrefsStore.getInstance(getActivity()).setNewFpPwd(Base64.encodeToString(encrypted, Base64.NO_PADDING));
            PrefsStore.getInstance(getActivity()).setIv(Base64.encodeToString(cryptoObject.getCipher().getIV(), Base64.NO_PADDING));

            // Set before dismiss() so that onDismiss reports RESULT_OK.
            fingerprintVerified = true;
            dismiss();
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            // On an encryption failure the dialog stays open and shows a message.
            MessageDialog.newInstance(R.string.error, R.string.cannot_setup_fingerprint).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
        // Runs on both success and failure, so the plaintext password does not outlive this call.
        Arrays.fill(password, ' ');
    }

    private void verifyPasswordWithServer() {
        // A new progress dialog is created only when none is showing.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        // Two chained calls: fetch the server's RSA public key, then send the RSA-encrypted
        // password for checking. Both run on the io scheduler, and results arrive on the main
        // thread.
        userService.getPublicKey(new ActivateRequest(userId)).subscribeOn(Schedulers.io()).
                flatMap(new Function<Response<RsaPublicKey>, io.reactivex.Observable<Response<CheckPasswordResponse>>>() {
                    @Override
                    public io.reactivex.Observable<Response<CheckPasswordResponse>> apply(Response<RsaPublicKey> rsaPublicKeyResponse) throws Exception {
                        // A non-200 status, a missing or non-zero error header, or an empty body
                        // each abort the chain with an exception that lands in onError, so
                        // checkPassword is never called.
                        if (rsaPublicKeyResponse.code() != 200) {
                            throw new Exception(getString(R.string.service_temporarily_unavailable, rsaPublicKeyResponse.code()));
                        }
                        ApiError apiError = ApiError.fromResponse(rsaPublicKeyResponse.headers());
                        if (apiError == null) {
                            throw new Exception("Cannot parse response");
                        }
                        if (apiError.getErrorCode() != 0) {
                            throw new GeneralException(apiError.getErrorCode(), apiError.getErrorMessage());
                        }

                        RsaPublicKey rsaPublicKey = rsaPublicKeyResponse.body();
                        if (rsaPublicKey == null) {
                            throw new Exception("Cannot parse response");
                        }
                        // Only the RSA ciphertext of the password is sent; the check request
                        // carries the stored X token.
                        String encPwd = CommonUtils.rsaEncryptChars(rsaPublicKey.getModulus(), rsaPublicKey.getExponent(), password);
                        String xToken = PrefsStore.getInstance(getActivity()).getXToken();
                        LoginRequest checkPwdRequest = new LoginRequest(userId, encPwd);
                        return userService.checkPassword(xToken, checkPwdRequest);
                    }
                }).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new io.reactivex.Observer<Response<CheckPasswordResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering with DisposableManager lets onStop cancel this chain.
                        DisposableManager.addDisposable(d);
                    }

                    @Override
                    public void onNext(Response<CheckPasswordResponse> passwordResponse) {
                        // Fingerprint setup starts only on status 200, error code 0 and a result
                        // above 0; the other checked cases show a message instead.
                        if(passwordResponse.code() == 200) {
                            ApiError apiError = ApiError.fromResponse(passwordResponse.headers());
                            if(apiError == null) {
                            } else if(apiError.getErrorCode() == 0) {
                                CheckPasswordResponse res = passwordResponse.body();
                                if(res != null && res.getResult() > 0) {
                                    startFingerprintAuth();
                                } else {
                                    MessageDialog.newInstance(R.string.error, R.string.check_password_failed).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                                }
                            } else {
                                MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                            }
                        } else {
                            MessageDialog.newInstance(getString(R.string.error), String.format(getString(R.string.service_temporarily_unavailable), passwordResponse.code())).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The password field is cleared and the progress dialog closed both here
                        // and in onComplete, so either ending leaves the same state.
                        passwordField.setText("");
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // GeneralException carries the error code the server sent in the
                        // public-key response headers.
                        if (e instanceof GeneralException) {
                            GeneralException ge = (GeneralException) e;
                            MessageDialog.newInstance(ge.getDetailCode(), getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                        // SocketTimeoutException is tested first because it is itself an
                        // IOException and would otherwise get the generic connection message.
                        if(e instanceof SocketTimeoutException) {
                            MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else if(e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException) {
                            MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        } else {
                            // Any other failure, including the exceptions thrown inside flatMap,
                            // shows its own message text.
                            MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }

                    @Override
                    public void onComplete() {
                        passwordField.setText("");
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });

    }
}
