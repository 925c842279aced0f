/*
 * Holds a snapshot of headset settings and the cloud login flag, built from a ZikOptions and a
 * CloudOptions, for passing to a wear device. The constructor reads each value through the
 * matching ZikOptions getter and stores it through this class's own setters. Because it goes
 * through setConnected, a connected snapshot gets timeConnected set to the moment the object was
 * built, not the moment the headset connected. The noise control state and noise level are only
 * copied when ZikOptions returns non-null, so their field defaults survive otherwise. Other
 * setters store whatever they are given, including null or a shared array.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseControlState;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseLevel;

/**
 * This class is prepared to send data to wear device.
 */
public class ZikOptionsForWear {

    private boolean isConnected;
    private boolean isUserLogined;
    /**
     * Wall-clock milliseconds; setConnected updates it only on a true value, so after a disconnect
     * it keeps the last connect time.
     */
    private long timeConnected;
    private boolean mEqualizer;
    private boolean mSoundEffect;
    /**
     * Starts as a fresh instance so it is non-null after construction even when ZikOptions has no
     * state; a later setNoiseControlState(null) can still clear it.
     */
    private NoiseControlState noiseControlState = new NoiseControlState();
    private int mAngleSoundEffect = 120;
    private String mRoomSizeSoundEffect = "living";
    private boolean isSurround;
    private String mFriendlyName;
    private int mBatteryLevelInPercent;
    private int mBatteryLevelITimeLeft;
    private ZikOptions.BatteryState mBatteryLevelType;
    private Metadata metadata = new Metadata();
    private int currentPresetId = -1;
    /**
     * Stays null when ZikOptions reports no noise level, so readers of getmNoiseLevel must handle
     * null.
     */
    private NoiseLevel mNoiseLevel = null;
    private boolean noiseControlEnable;
    /**
     * The seven-slot zero array is always replaced by the constructor with whatever ZikOptions
     * returns, null included.
     */
    private float thumbEQ[] = new float[7];
    private boolean smartTuneEnabled;

    /**
     * Copies every field in one pass; both arguments are dereferenced with no null check, so
     * neither may be null.
     */
    public ZikOptionsForWear(ZikOptions zikOptions, CloudOptions cloudOptions) {
        setConnected(zikOptions.isConnected());
        setEqualizerEnabled(zikOptions.isEqualizerEnabled());
        NoiseControlState noiseControlState = zikOptions.getNoiseControlState();
        // Skips a null state so the default instance from the field initialiser is kept rather
        // than overwritten with null.
        if (noiseControlState != null) {
            setNoiseControlState(noiseControlState);
        }
        setSoundEffect(zikOptions.isSoundEffect());
        setRoomSizeSoundEffect(zikOptions.getRoomSizeSoundEffect());
        setAngleSoundEffect(zikOptions.getAngleSoundEffect());
        setIsSurround(zikOptions.isSurround());
        setFriendlyName(zikOptions.getFriendlyName());
        setmBatteryLevelInPercent(zikOptions.getmBatteryLevelInPercent());
        setmBatteryLevelITimeLeft(zikOptions.getmBatteryLevelITimeLeft());
        setBatteryLevelType(zikOptions.getBatteryLevelType());
        setMetadata(zikOptions.getMetadata());
        setCurrentPresetId(zikOptions.getCurrentPresetId());
        NoiseLevel noiseLevel = zikOptions.getNoiseLevel();
        // Same pattern as the noise control state, but here the default is itself null, so the
        // guard only avoids a redundant assignment.
        if (noiseLevel != null) {
            setmNoiseLevel(noiseLevel);
        }
        setNoiseControlEnable(zikOptions.isNoiseControlEnable());
        setThumbEQ(zikOptions.getThumbEQ());
        setSmartTuneEnabled(zikOptions.isSmartTuneEnabled());
        // Parrot cloud options
        setUserLogined(cloudOptions.isUserLogined());
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        // A false value leaves timeConnected untouched, so the timestamp always refers to the most
        // recent transition into the connected state.
        if (isConnected) {
            timeConnected = System.currentTimeMillis();
        }
        this.isConnected = isConnected;
    }

    public long getTimeConnected() {
        return timeConnected;
    }

    /**
     * To keep a specific connect time, call this after setConnected(true); the other order lets
     * setConnected overwrite it with the current time.
     */
    public void setTimeConnected(long timeConnected) {
        this.timeConnected = timeConnected;
    }

    public boolean isEqualizerEnabled() {
        return mEqualizer;
    }

    public void setEqualizerEnabled(boolean equalizer) {
        this.mEqualizer = equalizer;
    }

    public boolean isSoundEffect() {
        return mSoundEffect;
    }

    public void setSoundEffect(boolean soundEffect) {
        this.mSoundEffect = soundEffect;
    }

    public NoiseControlState getNoiseControlState() {
        return noiseControlState;
    }

    public void setNoiseControlState(NoiseControlState controlState) {
        this.noiseControlState = controlState;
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

    public void setAngleSoundEffect(int mAngleSoundEffect) {
        this.mAngleSoundEffect = mAngleSoundEffect;
    }

    public boolean isSurround() {
        return isSurround;
    }

    public void setIsSurround(boolean isSurround) {
        this.isSurround = isSurround;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setFriendlyName(String friendluName) {
        this.mFriendlyName = friendluName;
    }

    public int getmBatteryLevelInPercent() {
        return mBatteryLevelInPercent;
    }

    public void setmBatteryLevelInPercent(int mBatteryLevelInPercent) {
        this.mBatteryLevelInPercent = mBatteryLevelInPercent;
    }

    public int getmBatteryLevelITimeLeft() {
        return mBatteryLevelITimeLeft;
    }

    public void setmBatteryLevelITimeLeft(int mBatteryLevelITimeLeft) {
        this.mBatteryLevelITimeLeft = mBatteryLevelITimeLeft;
    }

    public void setBatteryLevelType(ZikOptions.BatteryState batteryLevelType) {
        this.mBatteryLevelType = batteryLevelType;
    }

    public ZikOptions.BatteryState getBatteryLevelType() {
        return mBatteryLevelType;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public int getCurrentPresetId() {
        return currentPresetId;
    }

    public void setCurrentPresetId(int currentPresetId) {
        this.currentPresetId = currentPresetId;
    }

    public NoiseLevel getmNoiseLevel() {
        return mNoiseLevel;
    }

    public void setmNoiseLevel(NoiseLevel mNoiseLevel) {
        this.mNoiseLevel = mNoiseLevel;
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
        // Stores the caller's array reference, so later writes to that array are visible through
        // getThumbEQ.
        this.thumbEQ = thumbEQ;
    }

    public boolean isSmartTuneEnabled() {
        return smartTuneEnabled;
    }

    public void setSmartTuneEnabled(boolean smartTuneEnabled) {
        this.smartTuneEnabled = smartTuneEnabled;
    }

    public void setUserLogined(boolean isUserLogginedToCloud) {
        isUserLogined = isUserLogginedToCloud;
    }

    public boolean isUserLogined() {
        return isUserLogined;
    }
}
