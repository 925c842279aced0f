/*
 * Holds an artist's name and cover image, read by Gson, with cover_image mapped through an
 * annotation.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An artist of the tuned-by list.
 */
public class Artist {
	String name;
	@SerializedName("cover_image")
	String coverImage;

	public String getName() {
		return name;
	}

	public String getCoverImage() {
		return coverImage;
	}
}
