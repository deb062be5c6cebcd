/*
 * Holds an error reported by the service. fromResponse builds it from the "errorCode" and
 * "errorMessage" response headers. httpErrorCode stores a transport status separately.
 */
package com.renretia.smartbuddy.model;

import okhttp3.Headers;

public class ApiError {
	private int errorCode;
	private String errorMessage;
	/**
	 * -1 means no HTTP status was set. LocalizedApiError uses this value only when it is above
	 * zero.
	 */
	private int httpErrorCode = -1;

	public ApiError() {
	}

	private ApiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public static ApiError fromResponse(Headers headers) {
		ApiError apiError;

		try {
			String value = headers.get("errorCode");
			// Integer.parseInt throws NumberFormatException for a missing header (null) and for
			// non-numeric text, so in both cases the method returns null instead of an error.
			int errorCode = Integer.parseInt(value);

			String errorMessage = headers.get("errorMessage");
			apiError = new ApiError(errorCode, errorMessage);
		} catch (NumberFormatException e) {
			return null;
		}

		return apiError;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getHttpErrorCode() {
		return httpErrorCode;
	}

	public void setHttpErrorCode(int httpErrorCode) {
		this.httpErrorCode = httpErrorCode;
	}
}
