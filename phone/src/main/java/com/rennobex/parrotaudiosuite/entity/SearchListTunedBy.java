/*
 * Gson-mapped reply that nests three result groups, each holding a list of items. Every level can
 * be null when its key is absent, so reading a cover image means checking searchResult, the group
 * and its items in turn.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Tuned-by search reply: artists, albums and songs matching searchRequest. searchRequest is set by
 * the app to remember which query the result answers.
 */
public class SearchListTunedBy {
	String searchRequest;
	@SerializedName("search_result")
	SearchResult searchResult;

	public String getSearchRequest() {
		return searchRequest;
	}

	public void setSearchRequest(String searchRequest) {
		this.searchRequest = searchRequest;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	public static class SearchResult {
		Group artists;
		Group albums;
		Group songs;

		public Group getArtists() {
			return artists;
		}

		public Group getAlbums() {
			return albums;
		}

		public Group getSongs() {
			return songs;
		}

		/**
		 * Group wraps its list in an object, matching a JSON shape with a single items array.
		 */
		public static class Group {
			List<Item> items;

			public List<Item> getItems() {
				return items;
			}
		}

		/**
		 * Item has the same four keys in every group, and any key the reply omits reads as null.
		 */
		public static class Item {
			String artist;
			String album;
			String song;
			@SerializedName("cover_image")
			String coverImage;

			public String getArtist() {
				return artist;
			}

			public String getAlbum() {
				return album;
			}

			public String getSong() {
				return song;
			}

			public String getCoverImage() {
				return coverImage;
			}
		}
	}
}
