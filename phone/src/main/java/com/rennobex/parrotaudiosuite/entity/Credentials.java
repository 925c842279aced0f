package com.rennobex.parrotaudiosuite.entity;

/**
 * Login typed by the user; sent as form fields, never as JSON.
 */
public class Credentials {
	String username;
	String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
