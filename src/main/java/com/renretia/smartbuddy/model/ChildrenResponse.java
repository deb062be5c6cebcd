/*
 * Wraps the list of children found under the JSON "data" key.
 */
package com.renretia.smartbuddy.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChildrenResponse {
	@SerializedName("data")
	private List<Child> children;

	public List<Child> getChildren() {
		return children;
	}
}
