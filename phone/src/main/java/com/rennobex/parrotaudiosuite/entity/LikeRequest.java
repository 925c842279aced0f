package com.rennobex.parrotaudiosuite.entity;

/**
 * A like or unlike of a preset; the reply to it carries only result.
 */
public class LikeRequest {
	String presetGuid;
	boolean like;
	boolean result;

	public String getPresetGuid() {
		return presetGuid;
	}

	public void setPresetGuid(String presetGuid) {
		this.presetGuid = presetGuid;
	}

	public boolean isLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public boolean isResult() {
		return result;
	}
}
