/*
 * Reports headset settings and app usage to Google Analytics through one shared Tracker. Most hits
 * go through incrementCounter, which sets the tracker's screen name and then sends an event tagged
 * with a "zik connected" Yes/No field. The log*Group methods run only when the headset is
 * connected and the user is logged in. They compare the live values in ZikOptions with an earlier
 * StartZikConfig snapshot, send one event per setting that differs, and then call
 * zikOptions.setStartZikConfig() once every comparison has read the old snapshot. trackScreen and
 * trackTime send screen-view and timing hits on the same tracker.
 */
package com.rennobex.parrotaudiosuite.util;

import android.content.Context;
import android.text.TextUtils;

import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseControlState;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renrinix.zik2.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Analytics {

    // GA
    public static final String EVENT_APP_LAUNCH_ZIK_CONNECTED = "App launch Zik connected";
    /**
     * Event actions for app launch; logSplashGroup chooses one of the two by the headset's
     * connection state at the moment it is called.
     */
    public static final String EVENT_APP_LAUNCH_ZIK_DISCONNECTED = "App launch Zik disconnected";

    /**
     * Screen names are passed to setScreenName before a hit is sent. Event actions and categories
     * go into the hit itself.
     */
    public static final String SCREEN_SIGN_UP = "Sign Up";
    public static final String SCREEN_LOGIN = "Login";
    public static final String SCREEN_SPLASH = "Splash";

    public static final String CATEGORY_USER_LOGIN = "User Login";
    public static final String CATEGORY_LAUNCH_APP = "Launch App";


    public static final String EVENT_NOISE_MAP = "Noise map opened";
    public static final String SCREEN_NOISE_MAP = "Noise Map";
    public static final String CATEGORY_NOISE_MAP = "Noise Map";

    public static final String SCREEN_SETTINGS = "Auto Power Off setting";
    public static final String SCREEN_PRESENCE_SENSOR = "Presence Sensor setting";
    public static final String SCREEN_TTS_INSTALL = "TTS installation";
    public static final String SCREEN_ZIK_NAME = "Zik Name setting";
    public static final String SCREEN_APP_THEME = "App Theme setting";
    public static final String SCREEN_AUDIO_DELAY = "Audio Delay setting";
    public static final String SCREEN_APP_VERSIONS = "App Versions setting";
    public static final String SCREEN_AUTO_POWER_OFF = "Auto Power Off setting";
    public static final String SCREEN_AUTO_BT_CONNECT = "Auto BT connection setting";
    public static final String SCREEN_TTS_SELECTION = "TTS selection setting";
    public static final String SCREEN_CONTACT_HOTLINE = "contact hotline";
    public static final String SCREEN_NOISE_DURING_CALL = "Noise during call";

    public static final String CATEGORY_SETTINGS = "Settings";

    /**
     * Settings event actions; the telephony ones are chosen by the switch over
     * ZikOptions.NOISE_MODE in logSettingsGroup.
     */
    public static final String EVENT_PRESENCE_SENSOR_ENABLED = "presence sensor enabled";
    public static final String EVENT_PRESENCE_SENSOR_DISABLED = "presence sensor disabled";
    public static final String EVENT_TELEPHONY_NOISE_CANCELLING = "telephony Noise Cancelling";
    public static final String EVENT_TELEPHONY_NOISE_CANCELLING_OFF = "telephony Noise Cancelling off";
    public static final String EVENT_TELEPHONY_NOISE_CANCELLING_MAX = "telephony Noise Cancelling max";
    public static final String EVENT_TELEPHONY_STREET_MODE = "telephony Street mode";
    public static final String EVENT_TELEPHONY_STREET_MODE_MAX = "telephony Street mode max";


    public static final String SCREEN_MAIN = "Main";
    public static final String SCREEN_PROFILE = "Profile";
    public static final String SCREEN_MY_PRESETS = "My Presets";
    public static final String SCREEN_FEATURED_PRESETS = "Featured Presets";
    public static final String SCREEN_PRESET_DETAIL = "Preset Detail";
    public static final String SCREEN_SAVE_PRESET = "Save Preset";
    public static final String SCREEN_EDIT_PROFILE = "Edit Profile";
    public static final String SCREEN_TERMS_OF_USE = "Terms of Use";
    public static final String SCREEN_FW_UPDATE = "FW Update";
    public static final String SCREEN_TOUR = "Tour";

    public static final String CATEGORY_MAIN_MENU = "Main Menu";

    /**
     * Main-menu noise-control actions, chosen in logMainMenuGroup from the NoiseControlState type
     * ("anc", "aoc", "off") and its level (1 or 2).
     */
    public static final String EVENT_NOISE_CANCELLING = "Noise Cancelling";
    public static final String EVENT_NOISE_CANCELLING_OFF = "Noise Cancelling off";
    public static final String EVENT_STREET_MODE = "Street mode";
    public static final String EVENT_NOISE_CANCELLING_MAX = "Noise Cancelling max";
    public static final String EVENT_STREET_MODE_MAX = "Street mode max";
    public static final String SCREEN_NOISE_CONTROL = "Noise Control";

    public static final String EVENT_SPAT = "Spat";
    public static final String SCREEN_PARAM_EQ = "Parametric EQ";
    public static final String SCREEN_THUMB_EQ = "Thumb EQ";
    public static final String EVENT_THUMB_EQ = "Thumb EQ";
    public static final String SCREEN_PCH_MAIN = "PCH Main";
    public static final String SCREEN_PCH_PRODUCER = "PCH producer";

    public static final String CATEGORY_PRODUCER_MODE = "Producer Mode";
    public static final String CATEGORY_PRESETS = "Presets";

    /**
     * Preset and effect actions; the preset ones depend on the stored preset type and owner, and
     * the effect ones on the equalizer and sound-effect flags.
     */
    public static final String EVENT_PRESET_ID0_ACTIVATED = "Preset ID 0 activated";
    public static final String EVENT_PRESET_OWNED_ACTIVATED = "Preset owned activated";
    public static final String EVENT_PRESET_USER_ACTIVATED = "Preset user activated";
    public static final String EVENT_PRESET_ARTIST_ACTIVATED = "Preset artist activated";
    public static final String EVENT_SMART_AUDIO_TUNE_ON = "smart audio tune ON";
    public static final String EVENT_SMART_AUDIO_TUNE_OFF = "smart audio tune OFF";

    public static final String EVENT_CONCERT_HALL_ENABLED = "Concert hall enabled";
    public static final String EVENT_CONCERT_HALL_DISABLED = "Concert hall disabled";
    public static final String EVENT_THUMB_EQ_ENABLED = "thumb EQ enabled";
    public static final String EVENT_THUMB_EQ_DISABLED = "thumb EQ disabled";
    public static final String EVENT_NO_EFFECT_USED = "No effect used";

    public static final String CATEGORY_RATING = "Rating";

    public static final String EVENT_RATE_US = "rate us";
    public static final String EVENT_PROBLEM = "problem";
    public static final String EVENT_NEVER = "never";
    public static final String EVENT_LATER = "later";

    public static final String CATEGORY_WEAR_VERSION = "Wear Version";

    public static final String EVENT_WEAR_INSTALL = "Wear Install";
    public static final String EVENT_WEAR_UPDATE = "Wear Update";


    public static final String CATEGORY_PROFILE = "Profile";

    public static final String SCREEN_BATTERY = "Battery";
    public static final String SCREEN_AFTERTOUR = "AfterTour";
    public static final String SCREEN_TUNED_BY = "Tuned by";

    // Google analytics parameters names
    public static final String PARAMS_ZIK_CONNECTED = "zik connected";

    /**
     * Custom parameter keys for the thumb EQ and spat hits, which are built as maps and sent with
     * setAll.
     */
    public static final String PARAMS_ROOM = "room";
    public static final String PARAMS_ANGLE = "angle";
    public static final String PARAMS_THETA = "theta";
    public static final String PARAMS_RADIUS = "radius";


    /**
     * Values sent under PARAMS_ZIK_CONNECTED, computed from zikOptions.isConnected() when each hit
     * is built.
     */
    public static final String VALUE_YES = "Yes";
    public static final String VALUE_NO = "No";


    /**
     * Holds both the live headset state and the StartZikConfig snapshot that the log*Group methods
     * diff against.
     */
    private ZikOptions zikOptions;

    private Context mContext;
    /**
     * Shared by every method; a screen name set here stays on the tracker and is attached to this
     * hit and to later ones, which is why each send sets it first.
     */
    private Tracker mTracker;
    private CloudOptions cloudOptions;

    public Analytics(Context context) {
        mContext = context;
        zikOptions = ZikOptions.getInstance(mContext);
        cloudOptions = CloudOptions.getInstance(mContext);
        // The tracker's configuration comes from the global_tracker XML resource; app name and
        // version are then overridden from string resources.
        mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
        // The app name field takes app_version_name and the version field takes
        // app_version_name_rc, as written here.
        mTracker.setAppName(context.getString(R.string.app_version_name));
        mTracker.setAppVersion(context.getString(R.string.app_version_name_rc));
    }

    /**
     * Increment a counter with parameters
     */
    public void incrementCounter(String screenName, String event, String category) {

        // Setting the screen name before sending ties this event to screenName rather than to
        // whatever screen the tracker last held.
        mTracker.setScreenName(screenName);
        // The event carries action, category and the connection flag, with no label or value, so
        // each call counts as one hit of that action and category.
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction(event)
                .setCategory(category)
                .set(PARAMS_ZIK_CONNECTED, zikOptions.isConnected()?VALUE_YES:VALUE_NO)
                        .build());
    }

    /**
     * Sends exactly one launch event, and the connection state alone decides which one.
     */
    public void logSplashGroup() {
        if(zikOptions.isConnected()) {
            incrementCounter(SCREEN_SPLASH, EVENT_APP_LAUNCH_ZIK_CONNECTED, CATEGORY_LAUNCH_APP);
        } else {
            incrementCounter(SCREEN_SPLASH, EVENT_APP_LAUNCH_ZIK_DISCONNECTED, CATEGORY_LAUNCH_APP);
        }
    }

    public void logNoiseMapGroup() {
        incrementCounter(SCREEN_NOISE_MAP, EVENT_NOISE_MAP, CATEGORY_NOISE_MAP);
    }

    /**
     * Reports changes to the presence sensor and to telephony noise mode. Nothing happens when the
     * device is disconnected, the user is logged out, or no snapshot exists, and in those cases
     * the snapshot is not refreshed.
     */
    public void logSettingsGroup(){
        if (zikOptions.isConnected() && cloudOptions.isUserLogined()) {

            StartZikConfig startZikConfig = zikOptions.getStartZikConfig();
            if(startZikConfig != null) {

                /////// Presence Sensor /////////////
                if(startZikConfig.isHeadDetection() != zikOptions.isHeadDetection()){
                    // The presence sensor is compared before the telephony check, so its event is
                    // sent even when the snapshot has no telephony state.
                    if(zikOptions.isHeadDetection()) {
                        incrementCounter(SCREEN_PRESENCE_SENSOR, EVENT_PRESENCE_SENSOR_ENABLED, CATEGORY_SETTINGS);
                    } else {
                        incrementCounter(SCREEN_PRESENCE_SENSOR, EVENT_PRESENCE_SENSOR_DISABLED, CATEGORY_SETTINGS);
                    }
                }


                ////// Telephony noise ///////////
                ZikOptions.NOISE_MODE teleNoise = zikOptions.getNoiseTelephonyState();

                // When the snapshot has no telephony state, the comparison is skipped and
                // setStartZikConfig is not called from this method.
                if(startZikConfig.getNoiseTelephonyState() != null) {
                    ZikOptions.NOISE_MODE teleNoiseS = startZikConfig.getNoiseTelephonyState();

                    // teleNoise is dereferenced here, so a current telephony state is expected
                    // whenever the snapshot has one.
                    if(!teleNoise.equals(teleNoiseS)){
                        // Only the current mode picks the action. For example, a change from
                        // ANC_CALM_1 to STREET_TRANSPORT_2 sends "telephony Street mode max".
                        // Modes without a case send nothing.
                        switch (teleNoise) {
                            case STREET_CALM_1:
                                incrementCounter(SCREEN_NOISE_DURING_CALL, EVENT_TELEPHONY_STREET_MODE, CATEGORY_SETTINGS);
                                break;
                            case ANC_CALM_1:
                                incrementCounter(SCREEN_NOISE_DURING_CALL, EVENT_TELEPHONY_NOISE_CANCELLING, CATEGORY_SETTINGS);
                                break;
                            case ANC_TRANSPORT_2:
                                incrementCounter(SCREEN_NOISE_DURING_CALL, EVENT_TELEPHONY_NOISE_CANCELLING_MAX, CATEGORY_SETTINGS);
                                break;
                            case STREET_TRANSPORT_2:
                                incrementCounter(SCREEN_NOISE_DURING_CALL, EVENT_TELEPHONY_STREET_MODE_MAX, CATEGORY_SETTINGS);
                                break;
                            case OFF:
                                incrementCounter(SCREEN_NOISE_DURING_CALL, EVENT_TELEPHONY_NOISE_CANCELLING_OFF, CATEGORY_SETTINGS);
                                break;
                        }
                    }
                    // Reached only inside the telephony branch, after the presence-sensor and
                    // telephony comparisons.
                    zikOptions.setStartZikConfig();
                }

            }

        }
    }

    /**
     * Reports a changed active preset and a changed smart-tune flag under the Presets category,
     * with the same connection, login and snapshot guards as the other log*Group methods.
     */
    public void logMyPresetsGroup(){
        if (zikOptions.isConnected() && cloudOptions.isUserLogined()) {
            StartZikConfig startZikConfig = zikOptions.getStartZikConfig();
            if(startZikConfig != null) {

                ///// current preset ID //////////
                int currentPresetId = zikOptions.getCurrentPresetId();

                // IDs of zero or below skip the preset lookup entirely, so switching to a
                // non-stored preset sends no preset event here.
                if (currentPresetId > 0) {
                    // If preset ID changed
                    if (startZikConfig.getCurrentPresetId() != currentPresetId) {
                        // The preset is looked up in the local preset table by its headset ID as a
                        // string; if no row matches, no preset event is sent.
                        TablePresetAdapter tablePresetAdapter = new TablePresetAdapter(mContext);
                        PresetConfig presetConfig;
                        presetConfig = tablePresetAdapter.fetchByZikId(String.valueOf(currentPresetId));
                        if (presetConfig != null) {
                            String userName = cloudOptions.getProfile().getFullname();
                            String presetType = presetConfig.getPresetType();
                            if (!TextUtils.isEmpty(presetType)) {
                                // "artist" gives artist activated. "user" gives owned activated
                                // when the profile's non-empty full name equals the preset's full
                                // name, and user activated otherwise. For example, user preset by
                                // "A B" while the profile is "A B" counts as owned. Any other type
                                // sends nothing.
                                if (presetType.equals("artist")) {
                                    incrementCounter(SCREEN_MY_PRESETS, EVENT_PRESET_ARTIST_ACTIVATED, CATEGORY_PRESETS);
                                } else if (presetType.equals("user") && !TextUtils.isEmpty(userName) && userName.equals(presetConfig.getFullname())) {
                                    incrementCounter(SCREEN_MY_PRESETS, EVENT_PRESET_OWNED_ACTIVATED, CATEGORY_PRESETS);
                                } else if (presetType.equals("user")) {
                                    incrementCounter(SCREEN_MY_PRESETS, EVENT_PRESET_USER_ACTIVATED, CATEGORY_PRESETS);
                                }
                            }
                        }
                    }
                }

                //////////// Sound Tune ////////////////
                boolean isSmartTuneEnabled = zikOptions.isSmartTuneEnabled();
                // The smart-tune flag is compared even when the preset check above sent nothing.
                if (isSmartTuneEnabled != startZikConfig.isSmartTuneEnabled()) {
                    if (isSmartTuneEnabled) {
                        incrementCounter(SCREEN_MY_PRESETS, EVENT_SMART_AUDIO_TUNE_ON, CATEGORY_PRESETS);
                    } else {
                        incrementCounter(SCREEN_MY_PRESETS, EVENT_SMART_AUDIO_TUNE_OFF, CATEGORY_PRESETS);
                    }
                }

                // Unlike logSettingsGroup, this runs whenever a snapshot exists, whatever was sent
                // above.
                zikOptions.setStartZikConfig();
            }
        }
    }

    /**
     * Reports noise control, thumb EQ, spat and effect changes under Main Menu. Every check and
     * the snapshot refresh sit inside the check that the snapshot has a noise state.
     */
    public void logMainMenuGroup() {
        if (zikOptions.isConnected() && cloudOptions.isUserLogined()) {

            StartZikConfig startZikConfig = zikOptions.getStartZikConfig();
            if(startZikConfig != null) {

                //////// Noise Control //////////
                NoiseControlState noise = zikOptions.getNoiseControlState();
                // getNoiseControlState() is dereferenced directly, so a current noise state is
                // required once the guards pass.
                String type = noise.getType();
                int value = noise.getValue();

                // A snapshot without a noise state skips all of the comparisons below, including
                // EQ, spat and effects, and also the call to setStartZikConfig.
                if (startZikConfig.getNoise() != null) {
                    // if changed Noise types
                    String typeS = startZikConfig.getNoise().getType();
                    int valueS = startZikConfig.getNoise().getValue();

                    // Either a type or a level change triggers a report. For example, snapshot
                    // anc/1 to live anc/2 sends "Noise Cancelling max".
                    if (!type.equals(typeS) || value != valueS) {

                        // For "anc" and "aoc" only levels 1 and 2 send events. "off" sends Noise
                        // Cancelling off at any level. Unknown types send nothing.
                        if (type.equals("anc")) {
                            if (value == 1) {
                                incrementCounter(SCREEN_NOISE_CONTROL, EVENT_NOISE_CANCELLING, CATEGORY_MAIN_MENU);
                            } else if (value == 2) {
                                incrementCounter(SCREEN_NOISE_CONTROL, EVENT_NOISE_CANCELLING_MAX, CATEGORY_MAIN_MENU);
                            }
                        } else if (type.equals("aoc")) {
                            if (value == 1) {
                                incrementCounter(SCREEN_NOISE_CONTROL, EVENT_STREET_MODE, CATEGORY_MAIN_MENU);

                            } else if (value == 2) {
                                incrementCounter(SCREEN_NOISE_CONTROL, EVENT_STREET_MODE_MAX, CATEGORY_MAIN_MENU);
                            }
                        } else if (type.equals("off")) {
                            incrementCounter(SCREEN_NOISE_CONTROL, EVENT_NOISE_CANCELLING_OFF, CATEGORY_MAIN_MENU);
                        }
                    }


                    //////////// Equalizer (thumb EQ) /////////////////
                    float[] eqS = startZikConfig.getEq();
                    float[] eq = zikOptions.getThumbEQ();

                    // Indices 5 and 6 are compared after truncation to int, so both arrays need at
                    // least seven entries. Moving from 30.4 to 30.9 counts as no change because
                    // both truncate to 30.
                    if (eq != null && eqS != null && ((int) eq[5] != (int) eqS[5] || (int) eq[6] != (int) eqS[6])) {
                        float radius = eq[5];
                        float theta = eq[6];

                        Map<String, String> parameters = new HashMap<String, String>();
                        // "%.0f" rounds instead of truncating, so a radius of 30.6 is reported as
                        // "31" even though the comparison above used 30.
                        parameters.put(PARAMS_RADIUS, String.format(Locale.US, "%.0f", radius));
                        parameters.put(PARAMS_THETA, String.format(Locale.US, "%.0f", theta));
                        parameters.put(PARAMS_ZIK_CONNECTED, zikOptions.isConnected() ? VALUE_YES : VALUE_NO);

                        // This event is sent directly rather than through incrementCounter because
                        // it needs the extra radius and theta parameters in addition to the
                        // connection flag.
                        mTracker.setScreenName(SCREEN_THUMB_EQ);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setAction(EVENT_THUMB_EQ)
                                        .setAll(parameters)
                                        .setCategory(CATEGORY_MAIN_MENU)
                                        .build());
                    }



                    //////////// PCH (Spat) /////////////////
                    int currentAngleS = startZikConfig.getCurrentAngle();
                    String currentRoomS = startZikConfig.getCurrentRoom();
                    int currentAngle = zikOptions.getAngleSoundEffect();
                    String currentRoom = zikOptions.getRoomSizeSoundEffect();

                    // If room or angle changed
                    if (currentAngleS != currentAngle || (currentRoomS != null && currentRoom != null && !currentRoomS.equals(currentRoom))) {

                        Map<String, String> parameters = new HashMap<String, String>();
                        // The current room and angle are reported, not the earlier ones from the
                        // snapshot.
                        parameters.put(PARAMS_ROOM, currentRoom);
                        parameters.put(PARAMS_ANGLE, String.valueOf(currentAngle));
                        parameters.put(PARAMS_ZIK_CONNECTED, zikOptions.isConnected() ? VALUE_YES : VALUE_NO);

                        mTracker.setScreenName(SCREEN_PCH_MAIN);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setAction(EVENT_SPAT)
                                        .setAll(parameters)
                                        .setCategory(CATEGORY_MAIN_MENU)
                                        .build());
                    }

                    //////////// Equalizer, sound effect /////////////
                    int currentPresetIdS = startZikConfig.getCurrentPresetId();
                    boolean isEqualizerEnabledS = startZikConfig.isEqualizerEnabled();
                    boolean isSoundEffectS = startZikConfig.isSoundEffect();

                    int currentPresetId = zikOptions.getCurrentPresetId();
                    boolean isEqualizerEnabled = zikOptions.isEqualizerEnabled();
                    boolean isSoundEffect = zikOptions.isSoundEffect();

                    // Any change among preset ID, equalizer flag and sound-effect flag causes all
                    // of the effect events below to be re-sent together.
                    if (currentPresetId != currentPresetIdS || isEqualizerEnabled != isEqualizerEnabledS || isSoundEffect != isSoundEffectS) {

                        // With a preset ID below 1, "No effect used" is sent when both flags are
                        // off, and "Preset ID 0 activated" when either flag is on. Preset IDs of 1
                        // or more send neither.
                        if (currentPresetId < 1 && !isEqualizerEnabled && !isSoundEffect) {
                            incrementCounter(SCREEN_BATTERY, EVENT_NO_EFFECT_USED, CATEGORY_MAIN_MENU);
                        } else if (currentPresetId < 1 && (isEqualizerEnabled || isSoundEffect)) {
                            incrementCounter(SCREEN_BATTERY, EVENT_PRESET_ID0_ACTIVATED, CATEGORY_MAIN_MENU);
                        }

                        // These two pairs are always sent once the block is entered. For example,
                        // preset 0 with the equalizer on and the effect off sends Preset ID 0
                        // activated, thumb EQ enabled and Concert hall disabled, which is three
                        // hits in total.
                        if (isEqualizerEnabled) {
                            incrementCounter(SCREEN_BATTERY, EVENT_THUMB_EQ_ENABLED, CATEGORY_MAIN_MENU);
                        } else {
                            incrementCounter(SCREEN_BATTERY, EVENT_THUMB_EQ_DISABLED, CATEGORY_MAIN_MENU);
                        }

                        if (isSoundEffect) {
                            incrementCounter(SCREEN_BATTERY, EVENT_CONCERT_HALL_ENABLED, CATEGORY_MAIN_MENU);
                        } else {
                            incrementCounter(SCREEN_BATTERY, EVENT_CONCERT_HALL_DISABLED, CATEGORY_MAIN_MENU);
                        }
                    }

                    // Runs after the noise, EQ, spat and effect comparisons, all of which read the
                    // snapshot as it was before this call.
                    zikOptions.setStartZikConfig();
                }
            }
        }
    }

    /**
     * Sends a screen-view hit for screenName with the current connection flag. The screen name
     * also stays on the tracker for later hits.
     */
    public void trackScreen(String screenName){
        mTracker.setScreenName(screenName);

        mTracker.send(new HitBuilders.ScreenViewBuilder()
                .set(Analytics.PARAMS_ZIK_CONNECTED, zikOptions.isConnected()?Analytics.VALUE_YES:Analytics.VALUE_NO)
                .build());
    }

    /**
     * Sends a timing hit with the given duration in milliseconds.
     */
    public void trackTime(String screenName, String category, long millis) {

        // The category, the duration and the screen name as timing variable are set. No label is
        // attached to the hit.
        mTracker.setScreenName(screenName);
        // The duration is sent as the timing value in milliseconds, alongside the connection flag
        // read at send time.
        mTracker.send(new HitBuilders.TimingBuilder()
                        .setCategory(category)
                        .setVariable(screenName)
                        .set(PARAMS_ZIK_CONNECTED, zikOptions.isConnected() ? VALUE_YES : VALUE_NO)
                        .setValue(millis)
                        .build()
        );
    }
}
