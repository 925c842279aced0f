package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of genre names; genresCount is the total.
 */
public class TunedByGenreList {
	List<String> genres;
	@SerializedName("genres_count")
	int genresCount;

	public List<String> getGenres() {
		return genres;
	}

	public int getGenresCount() {
		return genresCount;
	}
}
