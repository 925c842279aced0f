package com.rennobex.parrotaudiosuite.entity;

/**
 * A local row of a like or unlike made offline, with the token it is to be sent with.
 */
public class Like {
	int id;
	String guid;
	boolean liked;
	String token;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
