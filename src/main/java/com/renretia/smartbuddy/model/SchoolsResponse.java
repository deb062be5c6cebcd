package com.renretia.smartbuddy.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model for a response holding a list of schools
 */
public class SchoolsResponse {
	/**
	 * null if the response has no "data" key.
	 */
	@SerializedName("data")
	private List<School> schools;

	public List<School> getSchools() {
		return schools;
	}
}
