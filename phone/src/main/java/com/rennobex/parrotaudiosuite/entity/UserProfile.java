/*
 * Read-only Gson target: with no setters, every value comes from the JSON, and absent keys leave
 * strings null and counters 0.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Another user's profile, the user_profile object of ProfilePresets. Same keys as ProfileInfo.
 */
public class UserProfile {
	/**
	 * Unlike ProfileInfo, there is no guid or url field, so a profile read here carries no guid to
	 * match on.
	 */
	String email;
	String fullname;
	String description;
	String avatar;
	@SerializedName("presets_created")
	int presetsCreated;
	@SerializedName("presets_downloaded")
	int presetsDownloaded;
	@SerializedName("presets_shared")
	int presetsShared;

	public String getEmail() {
		return email;
	}

	public String getFullname() {
		return fullname;
	}

	public String getDescription() {
		return description;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getPresetsCreated() {
		return presetsCreated;
	}

	public int getPresetsDownloaded() {
		return presetsDownloaded;
	}

	public int getPresetsShared() {
		return presetsShared;
	}
}
