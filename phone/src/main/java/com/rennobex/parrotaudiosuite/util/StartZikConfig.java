/*
 * Mutable holder for a room, preset id, angle, equalizer array, two noise states and several
 * on/off switches. It has plain getters and setters, with no validation and no defaults beyond
 * Java's zero, false and null.
 */
package com.rennobex.parrotaudiosuite.util;

import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseControlState;

public class StartZikConfig {
	/**
	 * Every field except noiseTelephonyState has package access, so classes in this package can
	 * read and write them without the accessors.
	 */
	String currentRoom;

	int currentPresetId;
	
	int currentAngle;
	
	 private ZikOptions.NOISE_MODE noiseTelephonyState;
	 
	 float []eq;
	 
	 NoiseControlState noise;
	 
	 boolean isSmartTuneEnabled;
	 
	 boolean	isEqualizerEnabled;
	 
	 boolean isHeadDetection;
	 
	 boolean isSoundEffect;
	 
	public boolean isHeadDetection() {
		return isHeadDetection;
	}

	public void setHeadDetection(boolean isHeadDetection) {
		this.isHeadDetection = isHeadDetection;
	}

	public int getCurrentPresetId() {
		return currentPresetId;
	}

	public void setCurrentPresetId(int currentPresetId) {
		this.currentPresetId = currentPresetId;
	}

	public boolean isSmartTuneEnabled() {
		return isSmartTuneEnabled;
	}

	public void setSmartTuneEnabled(boolean isSmartTuneEnabled) {
		this.isSmartTuneEnabled = isSmartTuneEnabled;
	}

	public NoiseControlState getNoise() {
		return noise;
	}

	public ZikOptions.NOISE_MODE getNoiseTelephonyState() {
		return noiseTelephonyState;
	}

	public void setNoiseTelephonyState(ZikOptions.NOISE_MODE noiseTelephonyState) {
		this.noiseTelephonyState = noiseTelephonyState;
	}

	public void setNoise(NoiseControlState noise) {
		this.noise = noise;
	}

	public float[] getEq() {
		return eq;
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array show through getEq, and
	 * the reverse holds too.
	 */
	public void setEq(float[] eq) {
		this.eq = eq;
	}

	public int getCurrentAngle() {
		return currentAngle;
	}

	public void setCurrentAngle(int currentAngle) {
		this.currentAngle = currentAngle;
	}

	public String getCurrentRoom() {
		return currentRoom;
	}

	public void setCurrentRoom(String currentRoom) {
		this.currentRoom = currentRoom;
	}

	public boolean isEqualizerEnabled() {
		return isEqualizerEnabled;
	}

	public void setEqualizerEnabled(boolean isEqualizerEnabled) {
		this.isEqualizerEnabled = isEqualizerEnabled;
	}

	public boolean isSoundEffect() {
		return isSoundEffect;
	}

	public void setSoundEffect(boolean isSoundEffect) {
		this.isSoundEffect = isSoundEffect;
	}

}
