/*
 * Relays concession card OTPs delivered by local broadcast to a ConcessionCardCallback. register
 * and unregister add and remove the receiver, and the registered flag makes repeated calls
 * harmless. The receiver checks the action, pulls the ConcessionCardOTP parcelable from the extras
 * and forwards it to the listener.
 */
package com.renretia.smartbuddy.concessioncard.otp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.renretia.smartbuddy.dialog.base.PresenterHolder;
import com.renretia.smartbuddy.model.user.concessionCard.ConcessionCardOTP;

public class ChildPresenter extends PresenterHolder {
  /**
   * Tracks receiver registration so that register and unregister each act once per cycle.
   */
  private boolean registered = false;
  private Context context;
  private ConcessionCardOtpView.ConcessionCardCallback listener;

  public ChildPresenter(Context context,
      ConcessionCardOtpView.ConcessionCardCallback listener) {
    this.context = context;
    this.listener = listener;
  }

  public void register() {
    // With a null context nothing is registered and the flag stays false.
    if (context != null && !registered) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.nets.smartbuddy.actions.ACTION_CONCESSION_CARD_OTP");
      LocalBroadcastManager.getInstance(context)
          .registerReceiver(otpReceiver, filter);
      registered = true;
    }
  }

  /**
   * Removes the receiver if it is registered. Then, even when nothing was registered or the
   * context is null, it cancels every notification the app has posted, using the SDK's application
   * context.
   */
  public void unregister() {
    if (context != null && registered) {
      LocalBroadcastManager.getInstance(context)
          .unregisterReceiver(otpReceiver);
      registered = false;
    }
    ((NotificationManager) FacebookSdk.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

  }

  private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        if (action != null && action.equals("com.nets.smartbuddy.actions.ACTION_CONCESSION_CARD_OTP")) {
          ConcessionCardOTP otp =
              intent.getParcelableExtra("com.nets.smartbuddy.extras.EXTRA_CONCESSION_CARD_OTP");
          // If the OTP extra is absent, null is forwarded.
          if (listener != null) listener.forwardConcessionCardOtp(otp);
        }
      }
    }
  };
}
