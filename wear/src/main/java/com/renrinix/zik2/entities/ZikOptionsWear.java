package com.renrinix.zik2.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrinix.zik2.R;
import com.renrinix.zik2.utils.DLog;
import com.renrinix.zik2.xmlparser.ANCandAOC;
import com.renrinix.zik2.xmlparser.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the headset settings shown on the wearable. Values arrive from the phone
 * through updateAllValues and are reset by clean. Only getInstance is synchronized; the other
 * accessors read and write plain fields with no locking.
 */
public class ZikOptionsWear {

    private static final String TAG = ZikOptionsWear.class.getSimpleName();
    /**
     * {@link ZikOptionsWear} instance
     */
    private static volatile ZikOptionsWear instance;
    /**
     * Android {@link Context} instance
     */
    private static Context mContext;
    /**
     * Data connexion status
     */
    private boolean isConnected;

    /**
     * This variable contains the state of noise control (all values)
     */
    private ANCandAOC mNoiseControlState = new ANCandAOC();
    /**
     * This variable contains the equalizer setting (thumb EQ values)
     */
    private float[] mThumbEQ = new float[7];
    /**
     * Smart tune is enabled
     */
    private boolean mSmartTuneEnabled;

    private boolean isUserLogined = false;
    /**
     * Equalizer enabled
     */
    private boolean mEqualizer;
    /**
     * Sound effect enabled
     */
    private boolean mSoundEffect;
    /**
     * Noise control enabled
     */
    private boolean mNoiseControlEnable;
    /**
     * Angle sound effect value
     */
    private int mAngleSoundEffect = 120;
    /**
     * Room size sound effect
     */
    private String mRoomSizeSoundEffect = "living";
    /**
     * Sound effect is surround
     */
    private boolean mIsSurround;
    /**
     * Battery level in percent
     */
    private int mBatteryLevelInPercent;
    /**
     * Battery level type
     */
    private BatteryState mBatteryLevelType;
    /**
     * Current preset id
     */
    private int mCurrentPresetId = -1;
    /**
     * This variable contains the presets
     */
    private List<PresetConfig> presetsList = new ArrayList<>();
    SharedPreferences sharedPreferences;
    int wearVersionCode;

    /**
     * Private constructor and creates the {@link ZikOptionsWear} object. Initializes variables and sets their values to default one
     *
     * @param context Android context
     */
    private ZikOptionsWear(final Context context) {
        // mContext is static and is set only when the single instance is first built, so later
        // getInstance calls ignore their context. It must be assigned before init(), which reads
        // preferences and resources through it.
        mContext = context;
        DLog.v(TAG, "@@@ Created temp object of Zik");
        init();
    }

    /**
     * Returns the unique instance of {@link ZikOptionsWear}
     *
     * @param context Android {@link Context}
     * @return our {@link ZikOptionsWear} instance
     */
    public synchronized static ZikOptionsWear getInstance(final Context context) {
        // The check and the creation both run under the class lock, so exactly one instance is
        // created and the first caller's context is the one kept.
        if (instance == null) {
            instance = new ZikOptionsWear(context);
        }
        return instance;
    }

    /**
     * Restore ZikOptions object to default one
     */
    public void clean() {
        // Resets everything init() covers and re-reads the stored install code. mSmartTuneEnabled
        // is not touched by init() and keeps its current value.
        init();
    }

    /**
     * Initializes variables
     */
    private void init() {
        DLog.e(TAG, "ZikOptions init");
        isUserLogined = false;
        isConnected = false;
        mSoundEffect = false;
        mEqualizer = false;
        mNoiseControlEnable = false;
        // These defaults match the field initializers, so clean() returns the same state as a
        // freshly built instance.
        mAngleSoundEffect = 120;
        mRoomSizeSoundEffect = "living";
        mIsSurround = false;
        mBatteryLevelInPercent = 0;
        mBatteryLevelType = BatteryState.IN_USE;
        // -1 means no preset is active. The fragments treat any id of 0 or below as no preset.
        mCurrentPresetId = -1;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        Version v = new Version();
        v.setSip6(sharedPreferences.getString("voyager_firmware_version", (String) mContext.getResources().getText(R.string.voyager_default_firmware_version)));
        // Returns 0 when the key has never been written. setWearVersionCode writes to the same
        // key.
        wearVersionCode = sharedPreferences.getInt("wear_install", 0);
        // A new object is created rather than the old one being reset, so references returned
        // earlier by getNoiseControlState keep their old values. The type "off" matches OFF_MODE.
        mNoiseControlState = new ANCandAOC();
        mNoiseControlState.setType("off");
        mNoiseControlState.setValue(0);
        mNoiseControlState.setAutoNc(false);
        // Seven zeroed EQ values. Arrays returned by getThumbEQ before the reset are not cleared.
        mThumbEQ = new float[7];
        presetsList = new ArrayList<PresetConfig>();
    }

    /**
     * @return {@link #isConnected} variable
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Set the value to {@link #isConnected}
     *
     * @param connected the value to set
     */
    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    /**
     * @return the equalizer enable state
     */
    public boolean isEqualizerEnabled() {
        return mEqualizer;
    }

    /**
     * Set the equalizer enable state
     *
     * @param equalizer true if enable or false
     */
    public void setEqualizerEnabled(boolean equalizer) {
        mEqualizer = equalizer;
    }

    /**
     * @return the value of {@link #mSoundEffect}
     */
    public boolean isSoundEffect() {
        return mSoundEffect;
    }

    /**
     * Set the value to {@link #mSoundEffect}
     *
     * @param soundEffect the value to set
     */
    public void setSoundEffect(boolean soundEffect) {
        mSoundEffect = soundEffect;
    }

    /**
     * @return value of {@link #mIsSurround}
     */
    public boolean isSurround() {
        return mIsSurround;
    }

    /**
     * Set value to {@link #mIsSurround}
     *
     * @param surround the value to set
     */
    public void setIsSurround(boolean surround) {
        mIsSurround = surround;
    }

    /**
     * @return the value of {@link #mNoiseControlState}
     */
    public ANCandAOC getNoiseControlState() {
        // Returns the stored object itself, so changes made through it change this state.
        return mNoiseControlState;
    }

    /**
     * Set the value to {@link #mNoiseControlState}
     *
     * @param noiseControlState the value to set
     */
    public void setNoiseControlState(ANCandAOC noiseControlState) {
        // null is stored as given. updateAllValues drops a null state before it gets here.
        this.mNoiseControlState = noiseControlState;
    }

    public int getWearVersionCode() {
        return wearVersionCode;
    }

    public void setWearVersionCode(int value) {
        // apply() writes to disk in the background, while the field below is updated at once. It
        // uses the same key that init() reads.
        sharedPreferences.edit().putInt("wear_install", value).apply();
        wearVersionCode = value;
    }

    /**
     * @return the value of {@link #mRoomSizeSoundEffect}
     */
    public String getRoomSizeSoundEffect() {
        return mRoomSizeSoundEffect;
    }

    /**
     * Set the value to {@link #mRoomSizeSoundEffect}
     *
     * @param roomSize the new value
     */
    public void setRoomSizeSoundEffect(String roomSize) {
        mRoomSizeSoundEffect = roomSize;
    }

    /**
     * @return the value of {@link #mAngleSoundEffect}
     */
    public int getAngleSoundEffect() {
        return mAngleSoundEffect;
    }

    /**
     * Set the value to {@link #mAngleSoundEffect}
     *
     * @param angleSoundEffect the new value
     */
    public void setAngleSoundEffect(int angleSoundEffect) {
        mAngleSoundEffect = angleSoundEffect;
    }

    /**
     * @return the value of {@link #mBatteryLevelInPercent}
     */
    public int getmBatteryLevelInPercent() {
        return mBatteryLevelInPercent;
    }

    /**
     * Set the value to {@link #mBatteryLevelInPercent}
     *
     * @param batteryLevelInPercent the new value
     */
    public void setmBatteryLevelInPercent(int batteryLevelInPercent) {
        mBatteryLevelInPercent = batteryLevelInPercent;
    }

    /**
     * Set the value to {@link #mBatteryLevelType}
     *
     * @param batteryLevelType the new value
     */
    public void setBatteryLevelType(BatteryState batteryLevelType) {
        mBatteryLevelType = batteryLevelType;
    }

    public BatteryState getBatteryLevelType() {
        return mBatteryLevelType;
    }

    /**
     * @return the value of {@link #mCurrentPresetId}
     */
    public int getCurrentPresetId() {
        return mCurrentPresetId;
    }

    /**
     * Set the value to {@link #mCurrentPresetId}
     *
     * @param mCurrentPresetId the new value
     */
    public void setCurrentPresetId(int mCurrentPresetId) {
        this.mCurrentPresetId = mCurrentPresetId;
    }

    /**
     * @return the value of {@link #mNoiseControlEnable}
     */
    public boolean isNoiseControlEnable() {
        return mNoiseControlEnable;
    }

    /**
     * Set the value to {@link #mNoiseControlEnable}
     *
     * @param noiseControlEnable the new value
     */
    public void setNoiseControlEnable(boolean noiseControlEnable) {
        this.mNoiseControlEnable = noiseControlEnable;
    }

    /**
     * @return the current thumb EQ value
     */
    public float[] getThumbEQ() {
        // Returns the stored array itself, not a copy.
        return mThumbEQ;
    }

    /**
     * Set the value to {@link #mThumbEQ}
     *
     * @param thumbEQ the new value
     */
    public void setThumbEQ(float[] thumbEQ) {
        // The reference is kept as given, with no length check, so its length can differ from the
        // default 7.
        this.mThumbEQ = thumbEQ;
    }

    /**
     * @return the value of {@link #mSmartTuneEnabled}
     */
    public boolean isSmartTuneEnabled() {
        return mSmartTuneEnabled;
    }

    /**
     * Set the value to {@link #mSmartTuneEnabled}
     *
     * @param smartTuneEnabled the new value
     */
    public void setSmartTuneEnabled(boolean smartTuneEnabled) {
        this.mSmartTuneEnabled = smartTuneEnabled;
    }

    /**
     * Set the value to {@link #presetsList}
     *
     * @param presetsList the new value
     */
    public void setPresets(List<PresetConfig> presetsList) {
        // The list reference is kept as given. updateAllValues never replaces it.
        this.presetsList = presetsList;
    }

    /**
     * @return the value of {@link #presetsList}
     */
    public List<PresetConfig> getPresets() {
        return presetsList;
    }

    /**
     * Update all values inside the {@link ZikOptionsWear} object, withs new values
     *
     * @param zikOptionsFromPhone the object with new values
     */
    public void updateAllValues(ZikOptionsFromPhone zikOptionsFromPhone) {

        // Overwrites every field with the phone's snapshot except the presets and the install
        // code. Only the noise control state keeps its current value when the incoming value is
        // null. A null room size or EQ array is copied as is.
        setConnected(zikOptionsFromPhone.isConnected());
        setEqualizerEnabled(zikOptionsFromPhone.isEqualizerEnabled());
        ANCandAOC noiseControlStateNew = zikOptionsFromPhone.getNoiseControlState();
        if (noiseControlStateNew != null)
            setNoiseControlState(noiseControlStateNew);
        setSoundEffect(zikOptionsFromPhone.isSoundEffect());
        setRoomSizeSoundEffect(zikOptionsFromPhone.getRoomSizeSoundEffect());
        setAngleSoundEffect(zikOptionsFromPhone.getAngleSoundEffect());
        setIsSurround(zikOptionsFromPhone.isSurround());
        setmBatteryLevelInPercent(zikOptionsFromPhone.getmBatteryLevelInPercent());
        setBatteryLevelType(zikOptionsFromPhone.getBatteryLevelType());
        setCurrentPresetId(zikOptionsFromPhone.getCurrentPresetId());
        setNoiseControlEnable(zikOptionsFromPhone.isNoiseControlEnable());
        setThumbEQ(zikOptionsFromPhone.getThumbEQ());
        setSmartTuneEnabled(zikOptionsFromPhone.isSmartTuneEnabled());
        setUserLogined(zikOptionsFromPhone.isUserLogined());
    }

    public void setUserLogined(boolean isLogined) {
        this.isUserLogined = isLogined;
    }

    public boolean isUserLogined() {
        return isUserLogined;
    }

    /**
     * Battery levels
     */
    public enum BatteryState {
        IN_USE,
        CHARGING,
        CHARGED
    }

    /**
     * The noise control modes used on wearable
     */
    public static final String OFF_MODE = "off";
    public static final String AOC_MODE = "aoc";
    public static final String ANC_MODE = "anc";

}
