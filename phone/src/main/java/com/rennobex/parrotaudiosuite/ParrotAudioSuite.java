/*
 * Application subclass whose onCreate runs once per process, before any activity, to set up the
 * app's shared singletons. It loads configuration constants, seeds the rate-us timer, gets the
 * ZikOptions, CloudOptions, CloudManager and WearConnection instances, and clears stored login
 * state that belongs to a different server URL. It then uses the default SharedPreferences to
 * detect app and database version upgrades, starts the Bluetooth Connector, queues cloud requests,
 * initializes the image loader and starts a background thread that sends logcat output to a file.
 * Static fields hold process-wide UI state that other classes read and write through the static
 * accessors.
 */
package com.rennobex.parrotaudiosuite;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.wearable.WearConnection;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;

public class ParrotAudioSuite extends Application {

    private static final String TAG = ParrotAudioSuite.class.getSimpleName();
    /**
     * Process-wide flag, false by default and not persisted, so it is false again after a process
     * restart.
     */
    private static boolean appInBG;
    /**
     * Main activity fragment position shared through static accessors; it starts at 0 in each new
     * process.
     */
    private static int currentFragmentPositionForMainActivity = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        //set some constants
        AppConfig.setConstants(this);

        // A stored value of 0 means no reference time exists yet, so the current time is saved
        // unless the user chose never; once a nonzero value is stored, later launches leave it
        // unchanged.
        if (!AppConfig.isRateUsNever() && AppConfig.getRateUsLater() == 0) {
            AppConfig.setRateUsLater(System.currentTimeMillis(), this);
        }

        ZikOptions mZikOptions = ZikOptions.getInstance(this);

        CloudOptions mCloudOptions = CloudOptions.getInstance(this);

        CloudManager mCloudManager = CloudManager.getInstance(this);

        WearConnection mWearConnection = WearConnection.getInstance(this);
        // The connection is requested before the token check below, which may send login state to
        // the wearable through this same instance.
        mWearConnection.connect();

        //clear tokens when the server URL differs from the profile's URL
        ProfileInfo profileInfo = mCloudOptions.getProfile();
        // A stored profile whose URL differs from the current server URL is treated as stale, so
        // both tokens and the profile are cleared; a null profile or null profile URL skips the
        // check entirely.
        if (profileInfo != null && profileInfo.getUrl() != null) {
            if (!mCloudManager.getUrl().equals(profileInfo.getUrl())) {
                mCloudOptions.clearDemoToken();
                mCloudOptions.clearUserToken();
                mCloudOptions.clearProfile();
                // The device type is reset only when no headset is connected, so a live connection
                // keeps its type.
                if (!mZikOptions.isConnected()) {
                    mZikOptions.setDeviceType(ZikOptions.DEVICE_TYPE.NO_DEVICE);
                }
                // Pushes the now logged-out state to the wearable after the tokens are cleared.
                mWearConnection.sendToWearIsUserLoggedIn(mCloudOptions);
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            String packageName = this.getPackageName();
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            int currentVAppVersion = info.versionCode;
            // With the default of 1, a first run of any build whose versionCode is above 1 counts
            // as an upgrade and clears the database; for example, stored 5 and current 6 clears
            // it, while stored 6 and current 6 does not.
            int prevAppVersion = prefs.getInt("app_version_code", 1);
            if (currentVAppVersion > prevAppVersion) {
                mCloudOptions.clearDataBase();
            }
            // The version is written on every launch, downgrades included, so the next start
            // compares against this build.
            prefs.edit().putInt("app_version_code", currentVAppVersion).apply();
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version bookkeeping is skipped and startup
            // continues.
            DLog.e(TAG, TAG, e);
        }

        // Database marker kept separately from versionCode: with the default of 10, a first run
        // sees 21 > 10, resets the preset action counter and stores 21, so later starts skip the
        // reset until this constant is raised.
        int currentDBAppVersion = 21;
        int prevDBAppVersion = prefs.getInt("db_version_code", 10);
        if (currentDBAppVersion > prevDBAppVersion) {
            mCloudOptions.setCloudPresetActionsCounter(0);
            prefs.edit().putInt("db_version_code", currentDBAppVersion).apply();
        }

        //start own Bluetooth connector
        Connector connector = Connector.getInstance(this);
        connector.connect();

        if (AppConfig.isCustomServerConfig()) {
            DLog.w(TAG, "CUSTOM_SERVER_CONFIG");
            mCloudManager.handleRequest(CloudManager.EVENT_CUSTOM_SERVER_CONFIG);
        }
        // A missing demo token queues demo authentication, which also covers a token cleared above
        // because of a URL mismatch.
        if (mCloudOptions.getDemoToken() == null) {
            mCloudManager.handleRequest(CloudManager.EVENT_USER_DEMO_AUTH);
        }

        // ImageLoader's singleton must be initialized with a configuration before it can display
        // images; the defaults are used here.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // Called last, and the work runs off the main thread, so startup does not wait for the
        // logcat process or file access.
        checkLogfileAsync(this);
    }

    /**
     * check log file
     */
    private static void checkLogfileAsync(final Context context) {

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    String path;
                    String dirPath;
                    // Uses app-specific external storage when it is mounted, otherwise internal
                    // storage.
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        dirPath = context.getExternalFilesDir(null).getPath();
                    } else {
                        dirPath = context.getFilesDir().getPath();
                    }
                    path = dirPath + File.separator + "my_app.log";
                    // -f writes to the file, -v time adds timestamps, and *:V captures every tag
                    // at verbose level.
                    String cmd = "logcat -f " + path + " -v time *:V";
                    Runtime.getRuntime().exec(cmd);

                    File fileLog = new File(path);
                    if (fileLog.exists()) {
                        // Bytes are converted to whole KB and the file is deleted at 15360 KB or
                        // more; for example, 16,000,000 bytes / 1024 = 15625 KB, so the file is
                        // deleted.
                        long sizeKB = fileLog.length() / 1024L;
                        if (sizeKB >= 15360L) {
                            boolean result = fileLog.delete();
                            DLog.e("PARROT AUDIO SUITE", "result file delete " + result);
                        }
                    }
                } catch (IOException e) {
                    // IOException, which exec can throw, is logged; any other exception is only
                    // printed.
                    DLog.e(TAG, e.getMessage(), e);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
        t.start();
    }


    /**
     * Checks whether the Android Wear companion app is installed.
     */
    public static boolean isAndroidWearAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        // Assumed installed unless the lookup throws; the returned info is discarded.
        boolean isAppInstaled = true;
        try {
            pm.getPackageInfo("com.google.android.wearable.app", 1);
        } catch (PackageManager.NameNotFoundException e) {
            DLog.e(TAG, TAG, e);
            isAppInstaled = false;
        }
        return isAppInstaled;
    }

    // GETTERS AND SETTERS
    public static boolean appInBG() {
        return appInBG;
    }

    public static void appGoingFG() {
        appInBG = false;
    }

    public static void appGoingBG() {
        appInBG = true;
    }

    public static void setCurrentFragmentPositionForMainActivity(int pos) {
        currentFragmentPositionForMainActivity = pos;
    }

    public static int getCurrentFragmentPositionForMainActivity() {
        return currentFragmentPositionForMainActivity;
    }
}
