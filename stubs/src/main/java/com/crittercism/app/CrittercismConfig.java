package com.crittercism.app;

/**
 * Stand-in for the crash-reporting agent's CrittercismConfig (the served agent throws on the
 * placeholder app id): holds the version name the app sets.
 */
public class CrittercismConfig {
    private String customVersionName;

    public void setCustomVersionName(String customVersionName) {
        this.customVersionName = customVersionName;
    }
}
