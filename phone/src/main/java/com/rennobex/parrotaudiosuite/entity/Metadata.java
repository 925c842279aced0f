package com.rennobex.parrotaudiosuite.entity;

import android.text.TextUtils;

import com.google.android.gms.wearable.DataMap;

/**
 * The track the headset is playing. The texts start empty, not null, because the screens pass
 * them to Html.fromHtml and isEmpty.
 */
public class Metadata {

	boolean playing;

	String artist = "";

	String title = "";

	String album = "";

	String genre = "";

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	/**
	 * True when previous is null or names another track: artist, title, album or genre differ.
	 * Pausing or resuming the same track is no change.
	 */
	public boolean isChanged(final Metadata previous) {
		return previous == null || !TextUtils.equals(artist, previous.artist) || !TextUtils.equals(title, previous.title)
				|| !TextUtils.equals(album, previous.album) || !TextUtils.equals(genre, previous.genre);
	}

	/**
	 * Fills the given map rather than a new one and returns it, like the xmlparser classes.
	 */
	public DataMap putToDataMap(final DataMap dataMap) {
		dataMap.putBoolean("playing", playing);
		dataMap.putString("artist", artist);
		dataMap.putString("title", title);
		dataMap.putString("album", album);
		dataMap.putString("genre", genre);
		return dataMap;
	}
}
