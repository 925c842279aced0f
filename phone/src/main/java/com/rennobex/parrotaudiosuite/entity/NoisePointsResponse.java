package com.rennobex.parrotaudiosuite.entity;

/**
 * Reply to a noise point upload.
 */
public class NoisePointsResponse {
	boolean result;

	public boolean isResult() {
		return result;
	}
}
