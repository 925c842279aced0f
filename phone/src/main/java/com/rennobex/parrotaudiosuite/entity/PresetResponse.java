package com.rennobex.parrotaudiosuite.entity;

/**
 * Reply to a preset create, update or delete.
 */
public class PresetResponse {
	String guid;
	boolean result;

	public String getGuid() {
		return guid;
	}

	public boolean isResult() {
		return result;
	}
}
