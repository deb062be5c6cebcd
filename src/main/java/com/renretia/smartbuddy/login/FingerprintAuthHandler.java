/*
 * Drives one fingerprint scan through FingerprintManager and mirrors its progress on an icon and a
 * status text. startListening begins a scan only when hardware exists and a finger is enrolled.
 * stopListening cancels the scan and marks the cancel as its own, so the error callback that
 * follows stays silent. Help and failure callbacks show a warning that resetHintRunnable turns
 * back into the hint after 1600 ms. A real error also calls the listener's onRetry after 1600 ms,
 * and a match shows the success state and calls onSuccess after 1300 ms.
 */
package com.renretia.smartbuddy.login;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.nets.smartbuddy.R;

@TargetApi(23)
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Receives the outcome only after the on-screen feedback has been visible for a moment:
     * onSuccess 1300 ms after a match, onRetry 1600 ms after an error not caused by stopListening.
     */
    public interface FingerprintAuthListener {
        void onSuccess();
        void onRetry();
    }

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView statusText;
    private final FingerprintAuthListener listener;
    private CancellationSignal cancellationSignal;
    /**
     * Set by stopListening before it cancels, so onAuthenticationError can tell its own
     * cancellation from a real error; cleared again by each startListening.
     */
    private boolean selfCancelled;

    FingerprintAuthHandler(FingerprintManager fingerprintManager,
                           ImageView icon, TextView statusText, FingerprintAuthListener listener) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = statusText;
        this.listener = listener;
    }

    private boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Without hardware or an enrolled finger no scan starts, so no callback fires and the
        // listener is never called.
        if (!isFingerprintAvailable()) {
            return;
        }
        // A fresh signal for each scan keeps stopListening tied to the scan that is currently
        // running.
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        fingerprintManager
                .authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
        icon.setImageResource(R.drawable.ic_fingerprint);
    }

    public void stopListening() {
        // A null signal means no scan is running, so repeat calls do nothing.
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // Cancelling through stopListening also ends in this callback; the flag keeps that from
        // showing an error and asking for a retry.
        if (!selfCancelled) {
            showErrorMessage(errString);
            icon.postDelayed(new Runnable() {
                @Override public void run() {
                    listener.onRetry();
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationHelp(int help, CharSequence helpMsg) {
        showErrorMessage(helpMsg);
    }

    @Override
    public void onAuthenticationFailed() {
        showErrorMessage(icon.getResources().getString(
                R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops any pending hint reset so it cannot overwrite the success state shown next.
        statusText.removeCallbacks(resetHintRunnable);
        icon.setImageResource(R.drawable.ic_fingerprint_success);
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.success_color, null));
        statusText.setText(
                statusText.getResources().getString(R.string.fingerprint_success));
        icon.postDelayed(new Runnable() {
            @Override public void run() {
                listener.onSuccess();
            }
        }, 1300);
    }

    private void showErrorMessage(CharSequence msg) {
        icon.setImageResource(R.drawable.ic_fingerprint_error);
        statusText.setText(msg);
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.warning_color, null));
        // Removing before posting restarts the 1600 ms countdown, so after several quick messages
        // the hint returns 1600 ms after the last one.
        statusText.removeCallbacks(resetHintRunnable);
        statusText.postDelayed(resetHintRunnable, 1600);
    }

    private Runnable resetHintRunnable = new Runnable() {
        @Override public void run() {
            statusText.setTextColor(statusText.getResources().getColor(R.color.hint_color, null));
            statusText.setText(statusText.getResources().getString(R.string.fingerprint_hint));
            icon.setImageResource(R.drawable.ic_fingerprint);
        }
    };
}
