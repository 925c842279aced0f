/*
 * Holds a profile reply: a success flag, a list of CubaError entries, a list of PresetConfig
 * objects and a user_profile object, each bound by Gson and exposed through plain accessors.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProfilePresets {
	private boolean result;
	private List<CubaError> errors;
	/**
	 * PresetConfig entries are filled by Gson, so their local flags start at defaults unless Gson
	 * ignores the Expose settings.
	 */
	private List<PresetConfig> presets;
	
	@SerializedName("user_profile")
	UserProfile userProfile;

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

	public List<PresetConfig> getPresets() {
		return presets;
	}

	public void setPresets(List<PresetConfig> presets) {
		this.presets = presets;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}
}
