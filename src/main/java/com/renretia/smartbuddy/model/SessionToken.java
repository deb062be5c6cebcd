/*
 * Holds a session token, a long timeout and a user id mapped from JSON key "uid".
 */
package com.renretia.smartbuddy.model;

import com.google.gson.annotations.SerializedName;

public class SessionToken {

	private String token;
	private long timeout;
	@SerializedName("uid")
	private String userId;

	public String getUserId() {
		return userId;
	}

	public long getTimeout() {
		return timeout;
	}
}
