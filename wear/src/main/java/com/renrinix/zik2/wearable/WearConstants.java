/*
 * Shared string constants for wearable communication. The slash-prefixed values are path-style
 * names, and the bare values name fields or launch actions. A private constructor prevents
 * instantiation.
 */
package com.renrinix.zik2.wearable;

public class WearConstants {

    public static final String WEAR_INSTALL = "/wear_install";
    public static final String WEAR_UPDATE = "/wear_update";
    public static final String UPDATE_ALL_WEAR = "/update-all-wear";
    /**
     * These two match IS_USER_LOGGED_IN and PRESETS_LIST_JSON apart from the leading slash, so
     * keep each pair in step when renaming.
     */
    public static final String SLASH_IS_USER_LOGGED_IN = "/isUserLoggedIn";
    public static final String SLASH_PRESETS_LIST_JSON = "/presetsListJson";
    public static final String NOISE_LEVEL_WEAR_REQUEST = "/noiseLevelWearRequest";

    //common
    public static final String IS_USER_LOGGED_IN = "isUserLoggedIn";
    public static final String PRESETS_LIST_JSON = "presetsListJson";

    //launch actions
    public static final String ACTION_DELETE_PRESET = "action_delete_preset";

    //noise control
    public static final String NOISE_CONTROL_STATE = "noiseControlState";
    public static final String CONCERT_HALL_MODE = "concertHallMode";
    public static final String CONCERT_HALL_STATE = "concertHallState";
    public static final String THUMB_EQ_STATE = "thumbEQState";

    private WearConstants() {
    }
}
