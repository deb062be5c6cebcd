package com.renretia.smartbuddy.model;

/*
    Class to store input for OTP validation/verification
 */
public class OtpSession {
	/**
	 * The two constructors fill either the counter or the OTP code, never both.
	 */
	private String otpCode; //store otpCode to be validated/verified.
	private int counter;
	private String sessionId; //to store session id.

	public OtpSession(String sessionId, int counter) {
		this.sessionId = sessionId;
		this.counter = counter;
	}

	public OtpSession(String otpCode, String sessionId) {
		this.otpCode = otpCode;
		this.sessionId = sessionId;
	}
}
