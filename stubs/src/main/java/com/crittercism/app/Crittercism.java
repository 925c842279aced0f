package com.crittercism.app;

import android.content.Context;

/**
 * Stand-in for the crash-reporting agent's Crittercism (the service can't be had here): keeps
 * the app id and config it is initialized with and reports nothing.
 */
public class Crittercism {
    private static String appId;
    private static CrittercismConfig config;

    public static synchronized void initialize(Context context, String appId, CrittercismConfig config) {
        Crittercism.appId = appId;
        Crittercism.config = config;
    }
}
