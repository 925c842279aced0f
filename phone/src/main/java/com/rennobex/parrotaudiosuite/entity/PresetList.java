package com.rennobex.parrotaudiosuite.entity;

import java.util.List;

/**
 * One page of presets; count is the total the server holds for the query. presets stays null when the JSON leaves it out.
 */
public class PresetList {
	List<PresetConfig> presets;
	int count;

	public List<PresetConfig> getPresets() {
		return presets;
	}

	public int getCount() {
		return count;
	}
}
