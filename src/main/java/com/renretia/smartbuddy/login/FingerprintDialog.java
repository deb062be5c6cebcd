/*
 * Shows a fingerprint prompt and hands the sensor work to FingerprintAuthHandler, which
 * onCreateView builds with the icon and status views and this dialog as listener. Listening starts
 * in onResume with the crypto object given through setCryptoObject and stops in onPause, so it
 * runs only while the dialog is in the foreground. A match reports RESULT_OK with request code 400
 * to the target fragment, and onRetry closes the dialog after a short delay.
 */
package com.renretia.smartbuddy.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nets.smartbuddy.R;

/**
 * This dialog fragment is used to handle fingerprint authentication. It presents dialog window
 * to capture user's fingerprint. Then it sends result to target fragment if validation
 * was successful.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialog extends DialogFragment implements FingerprintAuthHandler.FingerprintAuthListener {
    private ImageView iconView;
    private FingerprintAuthHandler fingerprintAuth;
    private FingerprintManager.CryptoObject cryptoObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the Material light dialog theme; the title bar is removed separately in
        // onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL,
                android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            // requestFeature has to run before the window content is set, so it comes ahead of the
            // inflation below.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View rootView = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        iconView = (ImageView) rootView.findViewById(R.id.fingerprint_icon);//Used to change icon of fingerprint dialog
        TextView statusText = (TextView) rootView.findViewById(R.id.fingerprint_status);//This displays fingerprint validation status
        //Initialize FingerprintAuthHandler and provide it with callback
        fingerprintAuth = new FingerprintAuthHandler(getActivity().getSystemService(FingerprintManager.class), iconView, statusText, this);
        rootView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes whatever crypto object was set before this point; if setCryptoObject was never
        // called, null is passed.
        fingerprintAuth.startListening(cryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintAuth.stopListening();
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    @Override
    public void onSuccess() {
        // Whoever shows this dialog must have set the target fragment.
        getTargetFragment().onActivityResult(400, Activity.RESULT_OK, null);
        try {
            // dismiss throws IllegalStateException once the fragment state has been saved; that
            // case is swallowed, so the result already sent still stands.
            dismiss();
        } catch (IllegalStateException e) {
            //ignore
        }
    }

    @Override
    public void onRetry() {
        // The dialog stays up for 500 ms before closing; dismissAllowingStateLoss avoids the
        // exception if state is saved during that delay.
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, 500);
    }

}
