/*
 * Holds a like-status reply: whether the call succeeded, its errors, whether the preset can be
 * liked and has been liked before, plus a presetGuid string.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LikeStatus {

	private boolean result;
	private List<Error> errors;

	@SerializedName("can_like")
	boolean canLike;

	@SerializedName("has_liked_before")
	boolean hasLikedBefore;

	/**
	 * Without SerializedName, Gson binds this from a key spelled presetGuid, unlike the snake_case
	 * keys above it.
	 */
	String presetGuid;

	public String getPresetGuid() {
		return presetGuid;
	}

	public void setPresetGuid(String presetGuid) {
		this.presetGuid = presetGuid;
	}

	public boolean isCanLike() {
		return canLike;
	}

	public void setCanLike(boolean canLike) {
		this.canLike = canLike;
	}

	public boolean isHasLikedBefore() {
		return hasLikedBefore;
	}

	public void setHasLikedBefore(boolean hasLikedBefore) {
		this.hasLikedBefore = hasLikedBefore;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
	public List<Error> getErrors() {
		return errors;
	}

	public void setErrors(List<Error> errors) {
		this.errors = errors;
	}

}
