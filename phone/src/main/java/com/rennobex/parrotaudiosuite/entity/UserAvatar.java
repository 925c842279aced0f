package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Avatar upload: a local file path on the way out, the image URL in the reply.
 */
public class UserAvatar {
	@SerializedName("avatar_img")
	String avatarImg;
	@SerializedName("user_guid")
	String userGuid;
	boolean result;

	public String getAvatarImg() {
		return avatarImg;
	}

	public void setAvatarImg(String avatarImg) {
		this.avatarImg = avatarImg;
	}

	public String getUserGuid() {
		return userGuid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

	public boolean isResult() {
		return result;
	}
}
