package com.rennobex.parrotaudiosuite.entity;

/**
 * Time since a start mark, in milliseconds, for Analytics.trackTime.
 */
public class TimeTracker {

	private long startTime;

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getDuration() {
		return System.currentTimeMillis() - startTime;
	}
}
