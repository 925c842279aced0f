package com.rennobex.parrotaudiosuite.service;

import com.google.gson.annotations.SerializedName;
import com.rennobex.parrotaudiosuite.entity.CubaError;

import java.util.List;

/**
 * Token reply of the auth endpoints, also read from most error bodies for its errors.
 */
public class AcessToken {
	@SerializedName("access_token")
	String accessToken;
	boolean result;
	List<CubaError> errors;

	/**
	 * Copies field by field, so obj must be non-null. The error list is shared, not copied.
	 */
	public AcessToken(AcessToken obj) {
		this.accessToken = obj.accessToken;
		this.result = obj.result;
		this.errors = obj.errors;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isResult() {
		return result;
	}

	public List<CubaError> getErrors() {
		return errors;
	}
}
