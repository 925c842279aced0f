/*
 * Groups four string constants used as setting identifiers; the private constructor keeps the
 * class from being instantiated.
 */
package com.renrinix.zik2.constants;

public final class Settings {

    public static final String VOYAGER_VERSION_FIRMWARE = "voyager_firmware_version";
    public static final String COLOR_ZIK = "color_zik";
    public static final String VOYAGER_FRIENDLY_NAME = "voyager_friendly_name";
    public static final String WEAR_INSTALL = "wear_install";

    private Settings() {
    }
}
