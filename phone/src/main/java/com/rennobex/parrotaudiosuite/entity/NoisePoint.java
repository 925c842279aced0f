/*
 * Plain Gson bean for one noise sample, with paired getters and setters and no validation,
 * conversion or derived values.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One measured noise level with its place and time. The keys mirror the noise point table's columns.
 */
public class NoisePoint {
	double lat;
	double lng;
	/**
	 * The four annotated fields use snake_case JSON keys, while lat and lng go by their field
	 * names.
	 */
	@SerializedName("noise_level")
	float noiseLevel;
	/**
	 * captureDtm and localHours are stored as given; nothing here derives the local hour from the
	 * timestamp and time_zone.
	 */
	@SerializedName("capture_dtm")
	long captureDtm;
	@SerializedName("time_zone")
	String timezone;
	@SerializedName("local_hours")
	int localHours;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public float getNoiseLevel() {
		return noiseLevel;
	}

	public void setNoiseLevel(float noiseLevel) {
		this.noiseLevel = noiseLevel;
	}

	public long getCaptureDtm() {
		return captureDtm;
	}

	public void setCaptureDtm(long captureDtm) {
		this.captureDtm = captureDtm;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getLocalHours() {
		return localHours;
	}

	public void setLocalHours(int localHours) {
		this.localHours = localHours;
	}
}
