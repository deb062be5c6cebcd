/*
 * Defines the callback through which a received concession card OTP is passed on.
 */
package com.renretia.smartbuddy.concessioncard.otp;

import com.renretia.smartbuddy.model.user.concessionCard.ConcessionCardOTP;

public interface ConcessionCardOtpView {
  interface ConcessionCardCallback {
    void forwardConcessionCardOtp(ConcessionCardOTP otp);
  }
}
