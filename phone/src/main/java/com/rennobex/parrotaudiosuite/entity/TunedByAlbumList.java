package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of album names; albumsCount is the total.
 */
public class TunedByAlbumList {
	List<String> albums;
	@SerializedName("albums_count")
	int albumsCount;

	public List<String> getAlbums() {
		return albums;
	}

	public int getAlbumsCount() {
		return albumsCount;
	}
}
