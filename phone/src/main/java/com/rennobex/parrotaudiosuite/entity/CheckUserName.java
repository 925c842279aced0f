/*
 * Holds the outcome of a user-name check: a response status, a boolean result and a list of
 * CubaError entries, set and read through plain accessors.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.rennobex.parrotaudiosuite.service.ResponseStatus;

import java.util.List;

public class CheckUserName {
	ResponseStatus responseStatus;
	/**
	 * A primitive, so it reads false until it is set or filled from input.
	 */
	boolean result;
	List<CubaError> errors;

	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(ResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public List<CubaError> getErrors() {
		return errors;
	}

	public void setErrors(List<CubaError> errors) {
		this.errors = errors;
	}

}
