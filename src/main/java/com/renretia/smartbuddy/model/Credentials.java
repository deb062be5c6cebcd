/*
 * Holds a user name and password set through setters, with no getters for reading them back.
 */
package com.renretia.smartbuddy.model;

public class Credentials {
	private String userName;
	private String password;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
