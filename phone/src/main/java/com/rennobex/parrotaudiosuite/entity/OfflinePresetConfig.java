/*
 * Pairs a PresetConfig with a token string. The two are only held together, with no checks and no
 * link between them.
 */
package com.rennobex.parrotaudiosuite.entity;

public class OfflinePresetConfig {

	private PresetConfig presetConfig;
	private String token;
	
	
	public PresetConfig getPresetConfig() {
		return presetConfig;
	}
	public void setPresetConfig(PresetConfig presetConfig) {
		this.presetConfig = presetConfig;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
