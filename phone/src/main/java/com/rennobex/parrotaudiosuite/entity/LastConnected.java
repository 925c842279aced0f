package com.rennobex.parrotaudiosuite.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Headset model the user last connected, as DEVICE_TYPE text ("2" or "3").
 */
public class LastConnected {
	@SerializedName("last_connected_device")
	String lastConnectedDevice;

	public String getLastConnectedDevice() {
		return lastConnectedDevice;
	}
}
