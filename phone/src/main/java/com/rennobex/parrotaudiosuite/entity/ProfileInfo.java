/*
 * Gson-mapped profile of the signed-in user. The three preset counters are read-only here and set
 * only by deserialization, while email, name, description, avatar and url have setters for editing
 * the app's own copy.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's profile. url is set by the app only; avatar holds a URL or, after a local change, a file path starting with "/".
 */
public class ProfileInfo {
	/**
	 * guid has no setter, so its value comes only from the parsed reply.
	 */
	String guid;
	String email;
	String fullname;
	String description;
	String avatar;
	String url;
	/**
	 * The counters are ints, so a key missing from the JSON leaves them at 0 rather than null.
	 */
	@SerializedName("presets_created")
	int presetsCreated;
	@SerializedName("presets_downloaded")
	int presetsDownloaded;
	@SerializedName("presets_shared")
	int presetsShared;

	public String getGuid() {
		return guid;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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
