/*
 * Builds file paths for the app: photo files in the app's external Pictures folder, and other
 * files under a storage choice kept in the default preferences. configuredAbsoluteFilePath makes
 * that choice on its first call from whether external storage is mounted and stores it; later
 * calls reuse it.
 */
package com.rennobex.parrotaudiosuite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class FileHelper {

    private static final String STORAGE = "STORAGE";
    /**
     * Stored under STORAGE; an absent key reads as "-1", and any stored value other than "1"
     * resolves to internal.
     */
    private static final String PREFS_STORAGE_VALUE_SDCARD = "1";
    private static final String PREFS_STORAGE_VALUE_INTERNAL = "2";

    public static final String EXTERNAL_STORAGE_APP_ROOT = "/Android/data/%s/files/";

    private FileHelper() {
    }

    /**
     * A new file, not yet created, named prefix + time + ".jpg" in the app's external Pictures
     * folder, which the FileProvider "com.renrinix.zik2.provider" exposes.
     */
    public static File createNewFile(final Context context, final String prefix) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                prefix + System.currentTimeMillis() + ".jpg");
    }

    /*
    * if external device is writable,using external storage, otherwise return absolute file path of the internal 
    * device's root directory
    * */
    public static String configuredAbsoluteFilePath(final Context context, final String fileName) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefsStorageValue = prefs.getString(STORAGE, "-1");
        boolean isExternalStorageWritable = isExternalStorageWritable();

        if ("-1".equals(prefsStorageValue)) {
            prefsStorageValue = (isExternalStorageWritable ? PREFS_STORAGE_VALUE_SDCARD : PREFS_STORAGE_VALUE_INTERNAL);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(STORAGE, prefsStorageValue);
            edit.apply();
        } else if (PREFS_STORAGE_VALUE_SDCARD.equals(prefsStorageValue) && !isExternalStorageWritable) {
            prefsStorageValue = PREFS_STORAGE_VALUE_INTERNAL;
        }

        if (PREFS_STORAGE_VALUE_SDCARD.equals(prefsStorageValue)) {
            // With package a.b this gives the external storage root + /Android/data/a.b/files/ +
            // fileName.
            return Environment.getExternalStorageDirectory() + String.format(EXTERNAL_STORAGE_APP_ROOT, context.getPackageName()) + fileName;
        } else {
            return new File(context.getFilesDir(), fileName).getAbsolutePath();
        }

    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Read-only mounts do not count.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
