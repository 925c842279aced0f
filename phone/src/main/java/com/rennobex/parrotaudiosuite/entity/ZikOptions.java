/*
 * Keeps one shared, in-memory record of the connected headset's state: connection, noise control,
 * sound effects, equalizer, battery, firmware version, device type, theme colour and a preset sync
 * queue. getInstance builds the single object from a Context, and the constructor runs init. init
 * resets fields to defaults and reloads the persisted ones from the default SharedPreferences.
 * clean() runs init again. Several setters write their value through to SharedPreferences with
 * apply() before updating the field, and init reads those same keys back, so those values survive
 * a restart. setStartZikConfig copies the current fields into the StartZikConfig that
 * getStartZikConfig returns.
 */
package com.rennobex.parrotaudiosuite.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.StartZikConfig;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseControlState;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseLevel;
import com.rennobex.parrotaudiosuite.xmlparser.Version;
import com.renrinix.zik2.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ZikOptions {
    private static final String TAG = ZikOptions.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Texture codes stored in mTexture; both the field initializer and init set it to
     * TEXTURE_LEATHER.
     */
    public static final int TEXTURE_LEATHER = 1;
    public static final int TEXTURE_CROCODILE = 2;
    public static final int TEXTURE_OVERSTITCHED = 3;

    /**
     * Integer device codes; these are what gets persisted under "last_connected" and mapped back
     * to DEVICE_TYPE constants.
     */
    public final static int DEVICE_TYPE_NONE = 0;
    public final static int DEVICE_TYPE_CUBA = 3;
    public final static int DEVICE_TYPE_EVO = 5;

    public static final String SOURCE_USB_AUDIO = "usb-audio";
    public static final String SOURCE_LINE_IN = "line-in";

    /**
     * Static and set only by the private constructor, which runs once, so the Context given on the
     * first getInstance call serves every SharedPreferences and resource access for the life of
     * the process.
     */
    private static Context mContext;
    /**
     * Created lazily inside the synchronized getInstance; volatile makes the assigned reference
     * visible to other threads.
     */
    private static volatile ZikOptions instance = null;
    private boolean isHeadDetection;
    private boolean isConnected;
    private long timeConnected;
    private boolean mNoiseCancellation;
    private boolean mNoiseOcclusion;
    private boolean mSoundEffect;
    private boolean mEqualizer;
    private boolean noiseControlEnable;
    private int mAngleSoundEffect;
    private String mRoomSizeSoundEffect;
    private Version mSoftwareVersion;
    private String mFriendlyName;
    private BatteryState mBatteryLevelType;
    private boolean isTTSEnabled;
    private StartZikConfig startZikConfig;
    private ZikFwUpdate zikFwUpdate;
    private boolean mBTAutoConnect;

    public enum BatteryState {
        IN_USE,
        CHARGING,
        CHARGED,
    }

    /**
     * Pairs a string code with the integer code that is persisted. toString returns the string
     * code, not the constant name: CUBA gives "2" from toString and 3 from toInt.
     */
    public enum DEVICE_TYPE {
        CUBA("2", DEVICE_TYPE_CUBA),
        EVO("3", DEVICE_TYPE_EVO),
        NO_DEVICE("0", DEVICE_TYPE_NONE);

        private final String stringValue;
        private final int intValue;

        private DEVICE_TYPE(String toString, int toInt) {
            stringValue = toString;
            intValue = toInt;
        }

        @Override
        public String toString() {
            return stringValue;
        }

        public int toInt() {
            return intValue;
        }
    }

    /**
     * These strings are the same codes that DEVICE_TYPE.toString returns for NO_DEVICE, CUBA and
     * EVO.
     */
    public static final String VERSION_ZIK_NONE = "0";
    public static final String VERSION_ZIK_2 = "2";
    public static final String VERSION_ZIK_3 = "3";
    /**
     * Mode strings shared by NOISE_MODE constants and by the default NoiseControlState type that
     * init sets.
     */
    public static final String ANC_MODE = "anc";
    public static final String AOC_MODE = "aoc";
    public static final String OFF_MODE = "off";
    /**
     * Keyed by integer flags; init only puts its three keys as false and never clears the map, so
     * other entries added later survive clean().
     */
    Map<Integer, Boolean> zikFeatures = new HashMap<Integer, Boolean>();
    private int mBatteryLevelInPercent;
    private int mBatteryLevelITimeLeft;
    private int currentPresetId;

    private int autoPowerOff;

    private NOISE_MODE noiseTelephonyState;

    private String username;
    private String macAddress;
    DEVICE_TYPE mDeviceType;

    private int numberOpenMenu;
    String source;

    private boolean flightMode;
    private NoiseControlState noiseControlState;

    int zikPresetActionsCounter;
    float[] thumbEQ;
    private boolean smartTuneEnabled;
    int lastSyncZikId;
    NoiseLevel noiseLevel;
    /**
     * A ConcurrentLinkedQueue, so producers and consumers on different threads can offer and poll
     * without locking; init never resets it, so pending entries survive clean().
     */
    Queue<PresetConfig> queueForSync = new ConcurrentLinkedQueue<>();
    Metadata metadata;
    Metadata previousMetadata;
    /**
     * Set only here and by setAudioDelay; init does not touch it, so clean() keeps the last value.
     */
    private int audioDelay = 100;
    private int mTexture = TEXTURE_LEATHER;
    private boolean isSurround;

    public boolean isSurround() {
        return isSurround;
    }

    public void setIsSurround(boolean isSurround) {
        this.isSurround = isSurround;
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

    public Map<Integer, Boolean> getZikFeatures() {
        return zikFeatures;
    }

    public void setZikFeatures(Map<Integer, Boolean> zikFeatures) {
        this.zikFeatures = zikFeatures;
    }

    public int getNumberOpenMenu() {
        return numberOpenMenu;
    }

    public int getPresetCounter() {
        return zikPresetActionsCounter;
    }

    /**
     * Persisted under "preset_counter" before the field changes; init reloads it, with 0 as the
     * default.
     */
    public void setPresetCounter(int presetCounter) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("preset_counter", presetCounter);
        editor.apply();
        zikPresetActionsCounter = presetCounter;
    }


    /**
     * When the in-memory type is NO_DEVICE, falls back to the last persisted type. For example, a
     * stored 5 turns NO_DEVICE into EVO, and the field is updated so later calls skip the lookup.
     * Any other stored value leaves NO_DEVICE.
     */
    public DEVICE_TYPE getDeviceType() {
        if (mDeviceType.equals(DEVICE_TYPE.NO_DEVICE)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            int intDeviceType = sharedPref.getInt("last_connected", DEVICE_TYPE_NONE);
            if (intDeviceType == DEVICE_TYPE_CUBA) {
                mDeviceType = DEVICE_TYPE.CUBA;
            } else if (intDeviceType == DEVICE_TYPE_EVO) {
                mDeviceType = DEVICE_TYPE.EVO;
            }
        }
        return mDeviceType;
    }

    /**
     * Persists toInt() under "last_connected" so getDeviceType and init can restore it. A null
     * argument throws at the log line before anything is written.
     */
    public void setDeviceType(DEVICE_TYPE mDeviceType) {
        DLog.e("ZikOptions","setDeviceType" + mDeviceType.toString());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("last_connected", mDeviceType.toInt());
        editor.apply();
        this.mDeviceType = mDeviceType;
    }

    public boolean isSmartTuneEnabled() {
        return smartTuneEnabled;
    }

    public void setSmartTuneEnabled(boolean smartTuneEnabled) {
        this.smartTuneEnabled = smartTuneEnabled;
    }

    public float[] getThumbEQ() {
        return thumbEQ;
    }

    public void setThumbEQ(float[] thumbEQ) {
        this.thumbEQ = thumbEQ;
    }

    public boolean isNoiseOcclusion() {
        return mNoiseOcclusion;
    }

    public void setNoiseOcclusion(boolean mNoiseOcclusion) {
        this.mNoiseOcclusion = mNoiseOcclusion;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setNumberOpenMenu(int numberOpenMenu) {
        this.numberOpenMenu = numberOpenMenu;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Only a true value stamps the time. Passing false keeps the old stamp, so getTimeConnected
     * still reports when the last connection began.
     */
    public void setConnected(boolean isConnected) {
        if (isConnected) {
            timeConnected = System.currentTimeMillis();
        }
        this.isConnected = isConnected;
    }

    public long getTimeConnected() {
        return timeConnected;
    }

    public void setTimeConnected(long timeConnected) {
        this.timeConnected = timeConnected;
    }

    public boolean isNoiseCancellation() {
        return mNoiseCancellation;
    }

    public void setNoiseCancellation(boolean mNoiseCancellation) {
        this.mNoiseCancellation = mNoiseCancellation;
    }

    public boolean isSoundEffect() {
        return mSoundEffect;
    }

    public void setSoundEffect(boolean mSoundEffect) {
        this.mSoundEffect = mSoundEffect;
    }

    public NoiseControlState getNoiseControlState() {
        return noiseControlState;
    }

    public void setNoiseControlState(NoiseControlState noiseControlState) {
        this.noiseControlState = noiseControlState;
    }

    public boolean isEqualizerEnabled() {
        return mEqualizer;
    }

    public void setEqualizerEnabled(boolean mEqualizer) {
        this.mEqualizer = mEqualizer;
    }

    public int getAngleSoundEffect() {
        return mAngleSoundEffect;
    }

    public void setAngleSoundEffect(int mAngleSoundEffect) {
        this.mAngleSoundEffect = mAngleSoundEffect;
    }

    public String getRoomSizeSoundEffect() {
        return mRoomSizeSoundEffect;
    }

    public void setRoomSizeSoundEffect(String mRoomSizeSoundEffect) {
        this.mRoomSizeSoundEffect = mRoomSizeSoundEffect;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * Persisted under "voyager_friendly_name"; init reads it back, defaulting to the app_name
     * string resource.
     */
    public void setFriendlyName(String friendlyName) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("voyager_friendly_name", friendlyName);
        editor.apply();

        this.mFriendlyName = friendlyName;
    }

    public Version getSoftwareVersion() {
        return mSoftwareVersion;
    }

    /**
     * Keeps the given Version and may change it: a missing sip6 is filled in from the stored or
     * default firmware string, while a present one is persisted. It then derives a float from the
     * major part and the first two characters of the second part and stores it with
     * setSoftwareVersionPars1. A null argument throws before anything is stored.
     */
    public void setSoftwareVersion(Version softwareVersion) {
        this.mSoftwareVersion = softwareVersion;
        String sip6 = softwareVersion.getSip6();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing sip6 is not written back, so the previously stored firmware string stays in
        // preferences.
        if (sip6 == null) {
            String default_ver = sharedPref.getString("voyager_firmware_version", (String) mContext.getResources().getText(R.string.voyager_default_firmware_version));
            mSoftwareVersion.setSip6(default_ver);
            sip6 = default_ver;
            DLog.w("com.rennobex.parrotaudiosuite.entity_ZikOptions.java", "setSoftwareVersion default_ver " + default_ver);
        } else {
            DLog.w("com.rennobex.parrotaudiosuite.entity_ZikOptions.java", "setSoftwareVersion mSoftwareVersion.getSip6()" + mSoftwareVersion.getSip6());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("voyager_firmware_version", mSoftwareVersion.getSip6());
            editor.apply();
        }


        // sip6 must contain at least one literal dot (escaped, because split takes a regex);
        // otherwise index 1 is out of range and the exception propagates, also out of init.
        // Example: "3.07.12" gives twoPart "07".
        String twoPart = sip6.split("\\.")[1];
        DLog.e(TAG, "twoPart = " + twoPart);
        // Only two characters of the second part are kept: "2.123" becomes "2.12", and "3.07.12"
        // becomes "3.07", which parses to 3.07f.
        if (twoPart.length() > 2) {
            twoPart = twoPart.substring(0, 2);
            DLog.e(TAG, "twoPart 2 = " + twoPart);
        }
        String current_version = sip6.split("\\.")[0] + "." + twoPart;
        // Stays 0 when parsing fails, for example for "3.ab", so a malformed version is stored as
        // 0.
        float f = 0;
        try {
            f = Float.parseFloat(current_version);
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        }
        mSoftwareVersion.setSoftwareVersionPars1(f);
    }

    public void setBatteryLevelType(BatteryState batteryLevelType) {
        this.mBatteryLevelType = batteryLevelType;
    }


    public BatteryState getBatteryLevelType() {
        return mBatteryLevelType;
    }

    public boolean isBTAutoConnect() {
        return mBTAutoConnect;
    }

    public void setBTAutoConnect(boolean mBTAutoConnect) {
        this.mBTAutoConnect = mBTAutoConnect;
    }

    public int getAutoPowerOff() {
        return autoPowerOff;
    }

    public void setAutoPowerOff(int autoPowerOff) {
        this.autoPowerOff = autoPowerOff;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * When the new address differs from the stored one, the custom-colour flag is cleared first.
     * Re-applying the current colour then pushes it through setColor into the app theme and its
     * saved copy. init defaults the stored address to "", so the first real address counts as a
     * change. A null argument also counts as a change.
     */
    public void setMacAddress(String macAddress) {
        if (!getMacAddress().equals(macAddress)) {
            setCustomColorDefined(false);
            try {
                setColor(getColor());
            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
            }
        }

        // Persisted under "mac_address" so init can restore it and compare future addresses
        // against it.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("mac_address", macAddress);
        editor.apply();

        this.macAddress = macAddress;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Persisted under "username"; init reloads it, defaulting to an empty string.
     */
    public void setUsername(String mUserName) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("username", mUserName);
        editor.apply();

        this.username = mUserName;

    }

    public boolean isHeadDetection() {
        return isHeadDetection;
    }

    public void setHeadDetection(boolean isHeadDecetion) {
        this.isHeadDetection = isHeadDecetion;
    }


    /**
     * Synchronized, so concurrent first calls still produce one instance; the context argument is
     * used only on the call that creates it.
     */
    public static synchronized ZikOptions getInstance(Context context) {
        if (instance == null) {
            instance = new ZikOptions(context);
        }
        return instance;
    }

    /**
     * mContext must be assigned before init, because init reads preferences and resources through
     * it.
     */
    private ZikOptions(Context context) {
        mContext = context;
        init();
    }

    /**
     * Re-runs init. Fields that init does not assign, such as audioDelay, isTTSEnabled,
     * smartTuneEnabled, lastSyncZikId, bypass, queueForSync and previousMetadata, keep their
     * values. init also builds new ZikFwUpdate, StartZikConfig, Metadata and NoiseControlState
     * objects, so references obtained earlier no longer reflect this instance.
     */
    public void clean() {
        init();
    }

    private void init() {
        DLog.e(TAG, "ZikOptions init");

        isHeadDetection = false;
        isConnected = false;
        timeConnected = 0;
        mNoiseCancellation = true;
        mNoiseOcclusion = false;
        mSoundEffect = false;
        mEqualizer = false;
        noiseControlEnable = false;
        mAngleSoundEffect = 120;
        mRoomSizeSoundEffect = "living";
        isSurround = false;

        zikFeatures.put(2048, false);
        zikFeatures.put(4096, false);
        zikFeatures.put(65536, false);

        // Starts from the app's current theme colour; setColor later decides whether a new colour
        // reaches the theme.
        color = AppConfig.getThemeColor();

        mBatteryLevelInPercent = 0;
        mBatteryLevelType = BatteryState.IN_USE;
        source = null;
        currentPresetId = -1;

        zikFwUpdate = new ZikFwUpdate(mContext);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Falls back to the app_name string resource when no friendly name has been stored.
        mFriendlyName = sharedPref.getString("voyager_friendly_name", (String) mContext.getResources().getText(R.string.app_name));

        // Running the stored or default firmware string through setSoftwareVersion computes the
        // parsed float at startup. When the string is present, setSoftwareVersion writes the same
        // value back to preferences.
        Version version = new Version();
        String default_ver = sharedPref.getString("voyager_firmware_version", (String) mContext.getResources().getText(R.string.voyager_default_firmware_version));
        version.setSip6(default_ver);
        setSoftwareVersion(version);

        zikPresetActionsCounter = sharedPref.getInt("preset_counter", 0);
        flightMode = sharedPref.getBoolean("flight_mode_enabled", false);

        macAddress = sharedPref.getString("mac_address", "");
        username = sharedPref.getString("username", "");

        // Read before any setMacAddress or setColor call, so a custom colour chosen earlier stays
        // protected from theme updates after a restart.
        isCustomColorDefined = sharedPref.getBoolean("color_custom_defined", false);

        // Both notification flags default to true when nothing has been stored.
        mNotificationLowBattery =  sharedPref.getBoolean("KEY_NOTIFY_LOW_BATTERY_ENABLED", true);
        mNotificationBatteryLevel =  sharedPref.getBoolean("KEY_NOTIFY_BATTERY_LEVEL_ENABLED", true);

        // Maps the stored integer back to a constant. For example, 3 gives CUBA and 0 gives
        // NO_DEVICE; a stored value matching none of the three leaves the field unchanged.
        int type = sharedPref.getInt("last_connected", DEVICE_TYPE.NO_DEVICE.toInt());
        if (type == DEVICE_TYPE.CUBA.toInt()) {
            mDeviceType = DEVICE_TYPE.CUBA;
        } else if (type == DEVICE_TYPE.EVO.toInt()) {
            mDeviceType = DEVICE_TYPE.EVO;
        } else if (type == DEVICE_TYPE.NO_DEVICE.toInt()) {
            mDeviceType = DEVICE_TYPE.NO_DEVICE;
        }

        noiseLevel = null;
        // The default noise state is OFF_MODE with value 0 and autoNc off, matching
        // noiseTelephonyState OFF set just below.
        noiseControlState = new NoiseControlState();
        noiseControlState.setType(OFF_MODE);
        noiseControlState.setValue(0);
        noiseControlState.setAutoNc(false);

        noiseTelephonyState = NOISE_MODE.OFF;
        mBTAutoConnect = false;

        // Seven equalizer values, all 0 until set.
        thumbEQ = new float[7];
        startZikConfig = new StartZikConfig();
        metadata = new Metadata();
        if (mContext == null) {
            DLog.e(TAG, "!!!!!!!!!!!!!! null mContext");
        }
        autoPowerOff = 0;
        mTexture = TEXTURE_LEATHER;

    }

    private boolean mNotificationLowBattery;

    public boolean isNotificationLowBattery() {
        return mNotificationLowBattery;
    }

    /**
     * The field is set first, then persisted under the key that init reads with a default of true.
     */
    public void setNotificationLowBattery(boolean notificationLowBattery) {
        this.mNotificationLowBattery = notificationLowBattery;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPref.edit().putBoolean("KEY_NOTIFY_LOW_BATTERY_ENABLED", notificationLowBattery).apply();
    }

    private boolean mNotificationBatteryLevel;

    public boolean isNotificationBatteryLevel() {
        return mNotificationBatteryLevel;
    }

    /**
     * Same write-through pattern as setNotificationLowBattery, under its own key, which init also
     * defaults to true.
     */
    public void setNotificationBatteryLevel(boolean notificationBatteryLevel) {
        this.mNotificationBatteryLevel = notificationBatteryLevel;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPref.edit().putBoolean("KEY_NOTIFY_BATTERY_LEVEL_ENABLED", notificationBatteryLevel).apply();
    }

    public int getTexture() {
        return mTexture;
    }

    public void setTexture(int mTexture) {
        this.mTexture = mTexture;
    }

    public int getAudioDelay() {
        return audioDelay;
    }

    public void setAudioDelay(int mAudioDelay) {
        this.audioDelay = mAudioDelay;
    }

    boolean bypass;


    public boolean isBypass() {
        return bypass;
    }

    public NoiseLevel getNoiseLevel() {
        return noiseLevel;
    }

    public void setNoiseLevel(NoiseLevel noiseLevel) {
        this.noiseLevel = noiseLevel;
    }

    public void setBypass(boolean bypass) {
        this.bypass = bypass;
    }

    public boolean isNoiseControlEnable() {
        return noiseControlEnable;
    }


    public void setNoiseControlEnable(boolean noiseControlEnable) {
        this.noiseControlEnable = noiseControlEnable;
    }


    public int getCurrentPresetId() {
        return currentPresetId;
    }

    public void setCurrentPresetId(int presetId) {
        currentPresetId = presetId;
    }


    public ZikFwUpdate getZikFwUpdate() {
        return zikFwUpdate;
    }

    public void setZikFwUpdate(ZikFwUpdate zikFwUpdate) {
        this.zikFwUpdate = zikFwUpdate;
    }


    public boolean isTTSEnabled() {
        return isTTSEnabled;
    }

    public void setTTSEnabled(boolean isTTSEnabled) {
        this.isTTSEnabled = isTTSEnabled;
    }

    public int getLastSyncZikId() {
        return lastSyncZikId;
    }

    public void setLastSyncZikId(int lastSyncZikId) {
        this.lastSyncZikId = lastSyncZikId;
    }

    public boolean isFlightMode() {
        return flightMode;
    }

    public void setFlightMode(boolean flightMode) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("flight_mode_enabled", flightMode);
        editor.apply();
        this.flightMode = flightMode;
    }

    int color;
    boolean isCustomColorDefined;

    public int getColor() {
        return color;
    }

    /**
     * Only reaches the app theme (AppConfig and its saved copy) while no custom colour is defined;
     * otherwise the colour is kept in memory only. setMacAddress relies on this by clearing the
     * flag before calling it.
     */
    public void setColor(int color) {
        if (!isCustomColorDefined) {
            AppConfig.setThemeColor(color);
            AppConfig.saveTheme(mContext, color);
        }
        this.color = color;
    }

    public boolean isCustomColorDefined() {
        return isCustomColorDefined;
    }

    /**
     * Persisted under "color_custom_defined", which init reads back.
     */
    public void setCustomColorDefined(boolean isCustomColorDefined) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPref.edit().putBoolean("color_custom_defined", isCustomColorDefined).apply();

        this.isCustomColorDefined = isCustomColorDefined;
    }

    /**
     * Copies the current fields into the shared StartZikConfig, so it must be called before
     * getStartZikConfig for that object to reflect present state. Noise control is copied into a
     * fresh NoiseControlState with type and value only, so autoNc is not carried over, and later
     * changes to this.noiseControlState leave the copy as it was.
     */
    public void setStartZikConfig() {
        startZikConfig.setHeadDetection(isHeadDetection);
        startZikConfig.setCurrentPresetId(currentPresetId);
        startZikConfig.setSmartTuneEnabled(smartTuneEnabled);
        NoiseControlState noiseControlState = new NoiseControlState();
        noiseControlState.setType(this.noiseControlState.getType());
        noiseControlState.setValue(this.noiseControlState.getValue());
        startZikConfig.setNoise(noiseControlState);
        startZikConfig.setNoiseTelephonyState(noiseTelephonyState);
        startZikConfig.setEq(thumbEQ);
        startZikConfig.setCurrentAngle(mAngleSoundEffect);
        startZikConfig.setCurrentRoom(mRoomSizeSoundEffect);
        startZikConfig.setEqualizerEnabled(mEqualizer);
        startZikConfig.setSoundEffect(mSoundEffect);

    }

    public StartZikConfig getStartZikConfig() {
        return startZikConfig;
    }

    public NOISE_MODE getNoiseTelephonyState() {
        return noiseTelephonyState;
    }

    public void setNoiseTelephonyState(NOISE_MODE noiseTelephonyState) {
        this.noiseTelephonyState = noiseTelephonyState;
    }


    /**
     * Pairs a mode string with a level. toString returns only the mode string, so ANC_TRANSPORT_2
     * and ANC_CALM_1 both give "anc", and toInt (2 or 1) is needed to tell them apart. OFF gives
     * "off" and 0.
     */
    public enum NOISE_MODE {
        ANC_TRANSPORT_2(ANC_MODE, 2),
        ANC_CALM_1(ANC_MODE, 1),
        OFF(OFF_MODE, 0),
        STREET_CALM_1(AOC_MODE, 1),
        STREET_TRANSPORT_2(AOC_MODE, 2);

        private final String stringValue;
        private final int intValue;

        private NOISE_MODE(String toString, int toInt) {
            stringValue = toString;
            intValue = toInt;
        }

        @Override
        public String toString() {
            return stringValue;
        }

        public int toInt() {
            return intValue;
        }
    }


    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public Queue<PresetConfig> getQueueForSync() {
        return queueForSync;
    }

    /**
     * Replaces the queue outright; the replacement need not be a concurrent queue, and entries
     * still in the old queue stay there.
     */
    public void setQueueForSync(Queue<PresetConfig> queueForSync) {
        this.queueForSync = queueForSync;
    }

    public Metadata getPreviousMetadata() {
        return previousMetadata;
    }

    /**
     * init never resets this, so the previous metadata survives clean() while metadata itself is
     * replaced.
     */
    public void setPreviousMetadata(Metadata previousMetadata) {
        this.previousMetadata = previousMetadata;
    }
}
