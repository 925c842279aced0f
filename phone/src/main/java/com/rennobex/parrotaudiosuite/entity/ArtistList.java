package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of artists; artistsCount is the total.
 */
public class ArtistList {
	List<Artist> artists;
	@SerializedName("artists_count")
	int artistsCount;

	public List<Artist> getArtists() {
		return artists;
	}

	public int getArtistsCount() {
		return artistsCount;
	}
}
