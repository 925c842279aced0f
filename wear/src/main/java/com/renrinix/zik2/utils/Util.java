/*
 * Static device-information helpers: a microphone feature check, a readable label for the screen's
 * density bucket, and a short excerpt of the kernel's CPU description. The methods share no state,
 * and each one reads from the system again on every call.
 */
package com.renrinix.zik2.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Util {
    /**
     * Class name, passed as both tag and message when a CPU info read fails.
     */
    private static final String TAG = Util.class.getSimpleName();

    private Util() {
        // static class
    }

    /**
     * True only when the package manager reports the microphone system feature.
     */
    public static boolean hasMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }


    public static String getScreenDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        String densityScreen;

        // Only the exact densityDpi constants listed here get a label. Any other value, such as an
        // intermediate density not named in a case, falls to the default and returns an empty
        // string.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                densityScreen = "ldpi (low) ~120dpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityScreen = "mdpi (medium) ~160dpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                densityScreen = "tv ~213dpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityScreen = "hdpi (high) ~240dpi";
                break;
            case DisplayMetrics.DENSITY_280:
                densityScreen = "DENSITY_280";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityScreen = "xhdpi (extra-high) ~320dpi";
                break;
            case DisplayMetrics.DENSITY_400:
                densityScreen = "DENSITY_400";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityScreen = "xxhdpi (extra-extra-high) ~480dpi";
                break;
            case DisplayMetrics.DENSITY_560:
                densityScreen = "DENSITY_560";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityScreen = "xxxhdpi (extra-extra-extra-high) ~640dpi";
                break;
            default:
                densityScreen = "";
        }
        return densityScreen;
    }

    /**
     * Returns the first nine lines of /proc/cpuinfo, each followed by the platform line separator,
     * plus every line that starts with Hardware, which is appended with no separator after it.
     */
    public static String getCpuInfo() {
        //read /proc/cpuinfo
        FileReader fr = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String line;
            StringBuilder sb = new StringBuilder("");
            int i = 0;
            while ((line = br.readLine()) != null) {
                if (i < 9) {
                    sb.append(line).append(System.lineSeparator());
                }
                if (line.startsWith("Hardware")) {
                    sb.append(line); //always display hardware
                }
                i++;
            }
            br.close();
            return sb.toString();

        } catch (IOException e) {
            // On an IOException, for example when the file cannot be opened, the exception is
            // passed to DLog.e and the method returns an empty string.
            DLog.e(TAG, TAG, e);
        }
        return "";
    }
}
