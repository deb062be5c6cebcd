/*
 * Settings payload for a child's account: credentials plus two int settings. It has an empty
 * public constructor and is filled only through setters, with no getters.
 */
package com.renretia.smartbuddy.model.child.profile;

import com.renretia.smartbuddy.model.Credentials;

public class ChildAccountSettings {
	private Credentials account;

	private int allowLogin;

	private int isChangePassword;

	public ChildAccountSettings() {
	}

	public void setAccount(Credentials account) {
		this.account = account;
	}

	public void setAllowLogin(int allowLogin) {
		this.allowLogin = allowLogin;
	}

	public void setChangePassword(int isChangePassword) {
		this.isChangePassword = isChangePassword;
	}
}
