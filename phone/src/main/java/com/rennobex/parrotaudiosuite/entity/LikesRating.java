package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Like rating of a preset in percent, and whether the current user likes it.
 */
public class LikesRating {
	String presetGuid;
	@SerializedName("likes_rating")
	int likesRating;
	@SerializedName("current_user_liked")
	boolean currentUserLiked;

	public String getPresetGuid() {
		return presetGuid;
	}

	public void setPresetGuid(String presetGuid) {
		this.presetGuid = presetGuid;
	}

	public int getLikesRating() {
		return likesRating;
	}

	public boolean isCurrentUserLiked() {
		return currentUserLiked;
	}
}
