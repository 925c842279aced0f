/*
 * Request and reply share one object: fullname, description and password go out, while result and
 * errors come back.
 */
package com.rennobex.parrotaudiosuite.entity;

import java.util.List;

/**
 * Profile change sent as the body of the profile PUT, and its reply.
 */
public class UpdateProfile {
	String fullname;
	String description;
	/**
	 * password has no getter, so only serialization reads it.
	 */
	String password;
	boolean result;
	List<CubaError> errors;

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isResult() {
		return result;
	}

	public List<CubaError> getErrors() {
		return errors;
	}
}
