/*
 * String constants for data exchanged with a wearable. Several come in pairs that differ only by a
 * leading slash, such as PRESETS_LIST_JSON and SLASH_PRESETS_LIST_JSON, and IS_USER_LOGGED_IN and
 * SLASH_IS_USER_LOGGED_IN. The private constructor keeps the class static-only.
 */
package com.rennobex.parrotaudiosuite.wearable;

public class WearConstants {

    public static final String NOISE_CONTROL_STATE = "noiseControlState";

    public static final String SLASH_PRESETS_LIST_JSON = "/presetsListJson";

    public static final String PRESETS_LIST_JSON = "presetsListJson";

    public static final String IS_USER_LOGGED_IN = "isUserLoggedIn";

    public static final String SLASH_IS_USER_LOGGED_IN = "/isUserLoggedIn";

    public static final String NOISE_LEVEL_WEAR_REQUEST = "/noiseLevelWearRequest";

    public static final String CONCERT_HALL_STATE = "concertHallState";

    public static final String THUMB_EQ_STATE = "thumbEQState";

    public static final String WEAR_INSTALL = "/wear_install";

    public static final String WEAR_UPDATE = "/wear_update";

    public static final String UPDATE_ALL_WEAR = "/update-all-wear";

    public static final String CONCERT_HALL_MODE = "concertHallMode";

    private WearConstants(){}
}
