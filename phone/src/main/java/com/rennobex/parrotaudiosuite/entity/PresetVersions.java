package com.rennobex.parrotaudiosuite.entity;

import java.util.List;

/**
 * The versions of a preset available for each headset model.
 */
public class PresetVersions {
	List<PresetConfig> presets;

	public List<PresetConfig> getPresets() {
		return presets;
	}
}
