/*
 * Holds two PresetConfig references side by side, numbered 1 and 2. Both start null and are set
 * and read independently.
 */
package com.rennobex.parrotaudiosuite.entity;

public class PairPresetConfig {

	PresetConfig presetConfig1;
	PresetConfig presetConfig2;
	
	public PresetConfig getPresetConfig1() {
		return presetConfig1;
	}
	public void setPresetConfig1(PresetConfig presetConfig1) {
		this.presetConfig1 = presetConfig1;
	}
	public PresetConfig getPresetConfig2() {
		return presetConfig2;
	}
	public void setPresetConfig2(PresetConfig presetConfig2) {
		this.presetConfig2 = presetConfig2;
	}
}
