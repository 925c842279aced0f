/*
 * Holds a mutable set of headset options: connection, noise control, sound effect room and angle,
 * equalizer, surround, battery, current preset, a thumb equalizer array, smart tune and login
 * flags. Each member is a plain getter or setter except setConnected, which also records the
 * connection time. Before any setter runs, the room is living at angle 120, there is no current
 * preset (-1) and the thumb array holds seven zeros.
 */
package com.renrinix.zik2.entities;

import com.renrinix.zik2.constants.SoundRooms;
import com.renrinix.zik2.entities.ZikOptionsWear.BatteryState;
import com.renrinix.zik2.xmlparser.ANCandAOC;

/**
 * Data from the Voyager mobile apk.
 */
public class ZikOptionsFromPhone {

    private boolean noiseControlEnable;
    /**
     * These defaults, angle 120 and the LIVING room name, stay in place until a setter replaces
     * them.
     */
    private int mAngleSoundEffect = 120;
    private String mRoomSizeSoundEffect = SoundRooms.LIVING;
    private boolean isSurround;
    private boolean mSoundEffect;
    private boolean mEqualizer;
    private boolean isConnected;
    /**
     * Starts as a new ANCandAOC instead of null, so getNoiseControlState returns an object before
     * any setter call. setNoiseControlState can still store null.
     */
    private ANCandAOC noiseControlState = new ANCandAOC();
    private BatteryState mBatteryLevelType;
    private int mBatteryLevelInPercent;
    private long timeConnected;
    /**
     * -1 is kept until setCurrentPresetId is called.
     */
    private int currentPresetId = -1;
    /**
     * Holds seven zeros until setThumbEQ runs. The setter stores the array it is given, and the
     * getter returns that same array, so a change made through either reference is seen by both.
     */
    private float[] thumbEQ = new float[7];
    private boolean smartTuneEnabled;
    private boolean isUserLogined;

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(final boolean connected) {
        // Only connecting records the time. After a disconnect, timeConnected still holds the last
        // connect moment, and setTimeConnected can overwrite it.
        if (connected) {
            timeConnected = System.currentTimeMillis();
        }
        isConnected = connected;
    }

    public long getTimeConnected() {
        return timeConnected;
    }

    public void setTimeConnected(long timeConnected) {
        this.timeConnected = timeConnected;
    }

    public boolean isEqualizerEnabled() {
        return mEqualizer;
    }

    public void setEqualizerEnabled(final boolean equalizer) {
        mEqualizer = equalizer;
    }

    public boolean isSoundEffect() {
        return mSoundEffect;
    }

    public void setSoundEffect(final boolean soundEffect) {
        mSoundEffect = soundEffect;
    }

    public boolean isSurround() {
        return isSurround;
    }

    public void setIsSurround(final boolean isSurround) {
        this.isSurround = isSurround;
    }

    public ANCandAOC getNoiseControlState() {
        return noiseControlState;
    }

    public void setNoiseControlState(final ANCandAOC noiseControlState) {
        this.noiseControlState = noiseControlState;
    }

    public String getRoomSizeSoundEffect() {
        return mRoomSizeSoundEffect;
    }

    public void setRoomSizeSoundEffect(String mRoomSizeSoundEffect) {
        this.mRoomSizeSoundEffect = mRoomSizeSoundEffect;
    }

    public int getAngleSoundEffect() {
        return mAngleSoundEffect;
    }

    public void setAngleSoundEffect(final int angleSoundEffect) {
        mAngleSoundEffect = angleSoundEffect;
    }

    /**
     * The percentage is stored apart from the BatteryState type, and neither setter updates the
     * other.
     */
    public int getmBatteryLevelInPercent() {
        return mBatteryLevelInPercent;
    }

    public void setmBatteryLevelInPercent(int mBatteryLevelInPercent) {
        this.mBatteryLevelInPercent = mBatteryLevelInPercent;
    }

    public void setBatteryLevelType(final BatteryState batteryLevelType) {
        mBatteryLevelType = batteryLevelType;
    }

    public BatteryState getBatteryLevelType() {
        return mBatteryLevelType;
    }

    public int getCurrentPresetId() {
        return currentPresetId;
    }

    public void setCurrentPresetId(int currentPreset) {
        this.currentPresetId = currentPreset;
    }

    public boolean isNoiseControlEnable() {
        return noiseControlEnable;
    }

    public void setNoiseControlEnable(boolean noiseControlEnable) {
        this.noiseControlEnable = noiseControlEnable;
    }

    public float[] getThumbEQ() {
        return thumbEQ;
    }

    public void setThumbEQ(float[] thumbEQ) {
        this.thumbEQ = thumbEQ;
    }

    public boolean isSmartTuneEnabled() {
        return smartTuneEnabled;
    }

    public void setSmartTuneEnabled(final boolean smartTuneEnabled) {
        this.smartTuneEnabled = smartTuneEnabled;
    }

    public void setUserLogined(boolean userLogined) {
        isUserLogined = userLogined;
    }

    public boolean isUserLogined() {
        return isUserLogined;
    }
}
