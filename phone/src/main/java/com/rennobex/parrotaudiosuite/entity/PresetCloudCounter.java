package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Count of preset actions the cloud has recorded for the user.
 */
public class PresetCloudCounter {
	@SerializedName("sync_counter")
	int syncCounter;

	public int getSyncCounter() {
		return syncCounter;
	}
}
