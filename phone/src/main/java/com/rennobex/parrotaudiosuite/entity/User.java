/*
 * One bean serves as both the sign-up body and its parsed reply. Setters fill the request, and
 * result, errors and token are read after the call.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;
import com.rennobex.parrotaudiosuite.service.AcessToken;

import java.util.List;

/**
 * Account sent on sign-up and newsletter sign-up; the reply carries result, errors and the user token.
 */
public class User {
	String email;
	String password;
	/**
	 * subscribe and zikConnected are primitives, so they are sent as false unless set.
	 */
	boolean subscribe;
	@SerializedName("zik_connected")
	boolean zikConnected;
	boolean result;
	List<CubaError> errors;
	AcessToken token;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSubscribe(boolean subscribe) {
		this.subscribe = subscribe;
	}

	public void setZikConnected(boolean zikConnected) {
		this.zikConnected = zikConnected;
	}

	public boolean isResult() {
		return result;
	}

	public List<CubaError> getErrors() {
		return errors;
	}

	public AcessToken getToken() {
		return token;
	}
}
