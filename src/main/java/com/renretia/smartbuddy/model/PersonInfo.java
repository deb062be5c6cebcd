/*
 * Holds a first and last name given at construction and declares no accessors.
 */
package com.renretia.smartbuddy.model;

public class PersonInfo {

	private String firstName;
	private String lastName;
	private String phone;

	public PersonInfo(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}
}
