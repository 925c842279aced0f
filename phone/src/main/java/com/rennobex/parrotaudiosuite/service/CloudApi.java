/*
 * Holds the relative paths and action names of the cloud REST API and joins them into full URLs.
 * createCloudUrl maps each action to the resource it belongs to and puts the API version where
 * that resource expects it. It then appends an optional argument segment.
 */
package com.rennobex.parrotaudiosuite.service;

/**
 * All urls constants for the cloud
 *
 */
public class CloudApi {

    /**
     * Private so the class cannot be created; it only holds constants and a static helper.
     */
    private CloudApi() {
    }

    //auth
    public static final String GET_TOKEN_V_1 = "oauth/token";
    public static final String GET_TOKEN_V_1_1 = "api/auth";

    //presets
    public static final String PRESETS = "api/presets";
    public static final String GET_10_RANDOM_RPESETS = "random";
    public static final String GET_FEATURED_PRESETS = "featured";
    public static final String GET_PRESET_DOWNLOAD = "download";
    public static final String GET_AVAILABLE_PRESET_VERSION = "get_available";
    public static final String POST_LIKE = "like";
    public static final String POST_UNLIKE = "unlike";
    public static final String GET_LIKE_STATUS = "get_like_status";
    public static final String GET_LIKES_RATING = "likes_rating";
    public static final String BY_POPULARITY = "by_popularity";

    //user
    public static final String USER = "api/user";
    public static final String GET_USERNAME_AVAIL = "validate_username";
    public static final String POST_USER_SOCIAL = "social";
    public static final String GET_SEARCH_PROFILE_PRESETS_BY_USERNAME = "get_profile";
    public static final String DELETE_USER = "delete_account";
    public static final String POST_RESTORE_PASS = "reset_password";
    public static final String GET_SYNC_COUNTER = "getsynccounter";

    //image (avatar)
    public static final String IMAGE = "api/image";
    public static final String POST_USER_AVATAR = "user_avatar";

    //device
    public static final String DEVICE = "api/device";
    public static final String LAST_CONNECTED = "last_connected";
    public static final String POST_NOISE_POINTS = "api/noisepoint";
    public static final String POST_DEVICE_HISTORY = "api/device_history";

    //lists
    public static final String GET_ARTIST_LIST = "api/artists";
    public static final String GET_ALBUM_LIST = "api/albums";
    public static final String GET_GENRE_LIST = "api/genres";
    //search
    public static final String GET_SEARCH_LIST_TUNED_BY = "api/search";
    //contact_parrot
    public static final String POST_CONTACT_PARROT = "api/contact_parrot";
    //stay tuned
    public static final String POST_STAY_TUNED = "api/newsletter";
    //mylist
    public static final String GET_MY_PRESETS = "mylist";


    /**
     * Builds base/resource/version/action for sub-actions, base/resource/version for actions that
     * are resource paths themselves, and base/action for the first token path. E.g. with url U,
     * action like, args 7 and version V the result is U/api/presets/V/like/7.
     */
    public static String createCloudUrl(String url, String action, String args, String mApiVersion) {

        StringBuilder builder = new StringBuilder();

        builder.append(url).append("/");

        // An action with no matching case appends nothing here, which gives just U/ plus any args.
        // A null action throws NullPointerException in a string switch.
        switch (action) {

            case GET_SYNC_COUNTER:
            case DELETE_USER:
            case POST_RESTORE_PASS:
            case GET_USERNAME_AVAIL:
            case POST_USER_SOCIAL:
            case GET_SEARCH_PROFILE_PRESETS_BY_USERNAME:
                builder.append(USER).append("/").append(mApiVersion).append("/").append(action);
                break;

            case POST_USER_AVATAR:
                builder.append(IMAGE).append("/").append(mApiVersion).append("/").append(action);
                break;

            case LAST_CONNECTED:
                builder.append(DEVICE).append("/").append(mApiVersion).append("/").append(action);
                break;

            case GET_MY_PRESETS:
            case GET_10_RANDOM_RPESETS:
            case GET_FEATURED_PRESETS:
            case GET_PRESET_DOWNLOAD:
            case GET_AVAILABLE_PRESET_VERSION:
            case POST_LIKE:
            case POST_UNLIKE:
            case GET_LIKE_STATUS:
            case GET_LIKES_RATING:
                builder.append(PRESETS).append("/").append(mApiVersion).append("/").append(action);
                break;

            // These actions are full resource paths and take the version after them, e.g.
            // api/artists gives U/api/artists/V.
            case PRESETS:
            case GET_ARTIST_LIST:
            case GET_ALBUM_LIST:
            case GET_GENRE_LIST:
            case GET_SEARCH_LIST_TUNED_BY:
            case POST_CONTACT_PARROT:
            case POST_DEVICE_HISTORY:
            case POST_NOISE_POINTS:
            case USER:
            case POST_STAY_TUNED:
                builder.append(action).append("/").append(mApiVersion);
                break;

            // The first token path gets no version segment, while the later auth path below does.
            case GET_TOKEN_V_1:
                builder.append(action);
                break;

            case GET_TOKEN_V_1_1:
                builder.append(action).append("/").append(mApiVersion);
                break;
        }

        // When args is null no trailing slash is added. Otherwise args is appended as given, so
        // one containing slashes adds several segments.
        if (args != null) {

            builder.append("/").append(args);
        }

        return builder.toString();
    }


}
