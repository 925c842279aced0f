/*
 * Wraps a list of NoisePoint objects under the key points; the list is read and replaced as a
 * whole.
 */
package com.rennobex.parrotaudiosuite.entity;

import java.util.List;

public class NoisePoints {

	List<NoisePoint> points;

	public List<NoisePoint> getPoints() {
		return points;
	}

	public void setPoints(List<NoisePoint> points) {
		this.points = points;
	}

}
