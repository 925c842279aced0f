/*
 * Wraps a server reply for an S3 upload: the form_params object, a token and a list of CubaError
 * entries, all bound by Gson and exposed through plain getters and setters.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.rennobex.parrotaudiosuite.service.AcessToken;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AmazonS3Request {

	@SerializedName("form_params")
	AmazonS3FormParams formParams;

	/**
	 * Without SerializedName, Gson reads this and the errors list from keys spelled token and
	 * errors.
	 */
	AcessToken token;
	List<CubaError> errors;

	public List<CubaError> getErrors() {
		return errors;
	}

	public void setErrors(List<CubaError> errors) {
		this.errors = errors;
	}

	public AcessToken getToken() {
		return token;
	}

	public void setToken(AcessToken token) {
		this.token = token;
	}

	public AmazonS3FormParams getFormParams() {
		return formParams;
	}

	public void setFormParams(AmazonS3FormParams formParams) {
		this.formParams = formParams;
	}
}
