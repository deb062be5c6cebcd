/*
 * Describes one school as listed in a schools response. getLevels returns the stored list itself,
 * so changes made to it also change this object.
 */
package com.renretia.smartbuddy.model;

import java.util.ArrayList;

public class School {

	private int id;
	private String schoolName;
	private String schoolCode;
	private String schoolType;
	private int isActive;
	private ArrayList<String> levels;
	private String createdTime;

	public int getId() {
		return id;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public ArrayList<String> getLevels() {
		return levels;
	}
}
