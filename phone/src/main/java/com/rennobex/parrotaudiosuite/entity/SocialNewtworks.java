package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;
import com.rennobex.parrotaudiosuite.service.AcessToken;

import java.util.List;

/**
 * E-mail of a social (Facebook or Google) sign-in, and the reply carrying the user token.
 */
public class SocialNewtworks {
	String email;
	@SerializedName("login_from")
	String loginFrom;
	@SerializedName("zik_connected")
	boolean zikConnected;
	AcessToken token;
	List<CubaError> errors;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setLoginFrom(String loginFrom) {
		this.loginFrom = loginFrom;
	}

	public void setZikConnected(boolean zikConnected) {
		this.zikConnected = zikConnected;
	}

	public AcessToken getToken() {
		return token;
	}

	public List<CubaError> getErrors() {
		return errors;
	}
}
