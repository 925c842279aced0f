/*
 * Runs as a foreground service while the headset is connected. It asks the headset for its battery
 * level on a repeating timer and shows the answer as an ongoing level notification and a
 * low-battery alert. onStartCommand registers mReceiver, gets Connector and ZikOptions, builds
 * both notification builders and runs mRunnable at once. mRunnable sends the battery request and
 * schedules its next run through sendRequest. The battery reply broadcast triggers
 * updateBatteryState, which reads the values held in ZikOptions, and a settings broadcast
 * reapplies the user's notification choices. The service stops once the connector reports no
 * connection, and onDestroy removes the timer and both notifications.
 */
package com.rennobex.parrotaudiosuite.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.rennobex.parrotaudiosuite.ParrotAudioSuite;
import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.renrinix.zik2.R;

public class BatteryService extends Service {

    public static final int NOTIFICATION_ID_LOW_BATTERY = 111;
    public static final int NOTIFICATION_ID = 123;
    public static final String KEY_NOTIFY_LOW_BATTERY_ENABLED = "KEY_NOTIFY_LOW_BATTERY_ENABLED";
    public static final String KEY_NOTIFY_BATTERY_LEVEL_ENABLED = "KEY_NOTIFY_BATTERY_LEVEL_ENABLED";
    public static final String ACTION_NOTIFICATION_SETTINGS_UPDATE_SERVICE = "ACTION_NOTIFICATION_SETTINGS_UPDATE_SERVICE";
    /**
     * While the headset is in use, levels from 1 up to one below this value, i.e. 1 to 4, raise
     * the low-battery alert.
     */
    public static final int SHOW_ALERT_PERCENT = 5;
    private static final String TAG = BatteryService.class.getSimpleName();
    /**
     * How often to check the battery state (in minutes)
     */
    public static final int UPDATE_TIME = 2;
    NotificationCompat.Builder mBuilderNotifyBattery;
    NotificationCompat.Builder mBuilderNotifyLowBattery;
    NotificationManager mNotificationManager;
    int mUpdateTime;
    private Handler mHandler = new Handler();
    private Connector mConnector;
    /**
     * Lets the first timer run send a request even if the connector does not report a connection
     * yet.
     */
    private boolean isFirstRun = true;
    private ZikOptions mZikOptions;
    /**
     * True once the low-battery alert has been posted. Later refreshes then post it quietly, and
     * cancelLowBatteryNotification sets it back to false.
     */
    private boolean lowBatteryNotificationShowed = false;

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if (!mConnector.isConnected() && !isFirstRun) {
                stopSelf();
            } else {
                isFirstRun = false;
                /*
                 * send request for battery level
                 */
                mConnector.sendData("/api/system/battery/get");

                // Schedules the next run, so requests repeat until stopSelf or onDestroy removes
                // the callback.
                sendRequest();
            }
        }
    };
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals("/api/system/battery/get")) {
                updateBatteryState();
            } else if (action.equals(ACTION_NOTIFICATION_SETTINGS_UPDATE_SERVICE)) {
                updateNotificationSettings();
            } else if (action.equals("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE")) {
                // On a connection state change, the service stops if the connector no longer
                // reports a connection.
                if (!mConnector.isConnected()) {
                    stopSelf();
                }
            }
        }
    };
    private IntentFilter mFilter = new IntentFilter();

    private void updateNotificationSettings() {

        // Refreshes the notifications when at least one kind is enabled, then removes each kind
        // the user has turned off.
        if (mZikOptions.isNotificationBatteryLevel() || mZikOptions.isNotificationLowBattery()) {
            updateBatteryState();
        }

        if (!mZikOptions.isNotificationBatteryLevel()) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }

        if (!mZikOptions.isNotificationLowBattery()) {
            cancelLowBatteryNotification();
        }
    }

    private void cancelLowBatteryNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID_LOW_BATTERY);
        lowBatteryNotificationShowed = false;
    }

    private void updateBatteryState() {

        int newBatteryLevel = mZikOptions.getmBatteryLevelInPercent();

        // Always posts the level without the charging suffix first; the CHARGING branch then posts
        // it again with the suffix.
        updateNotification(newBatteryLevel, false);

        ZikOptions.BatteryState newBatteryState = mZikOptions.getBatteryLevelType();

        switch (newBatteryState) {
            case IN_USE:
                // E.g. 4 percent shows the alert, while 5 or 0 percent cancels it.
                if (newBatteryLevel < SHOW_ALERT_PERCENT && newBatteryLevel >= 1) {
                    updateLowBatteryNotification();
                } else {
                    cancelLowBatteryNotification();
                }
                break;
            case CHARGING:
                updateNotification(newBatteryLevel, true);
                cancelLowBatteryNotification();
                break;
            case CHARGED:
                cancelLowBatteryNotification();
                break;
        }
    }

    private void sendRequest() {

        try {
            // Uses the background or the foreground interval from resources. If the lookup throws,
            // it falls back to UPDATE_TIME, i.e. 2 minutes, which is 120000 ms.
            if (ParrotAudioSuite.appInBG()) {
                mUpdateTime = getResources().getInteger(R.integer.request_battery_every_n_min_bg);
            } else {
                mUpdateTime = getResources().getInteger(R.integer.request_battery_every_n_min_fg);
            }
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
            mUpdateTime = UPDATE_TIME;
        }

        // The delay is mUpdateTime minutes, converted to milliseconds.
        mHandler.postDelayed(mRunnable, mUpdateTime * 60000L);
    }

    private void sendRequestWithoutDelay() {

        // Runs the request right away on the handler instead of waiting a full interval.
        mHandler.post(mRunnable);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // keeps the service in the foreground
        startForeground(1, new Notification());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        try {
            // This first interval is replaced by sendRequest each time mRunnable runs.
            mUpdateTime = getResources().getInteger(R.integer.request_battery_every_n_min_bg);
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
            mUpdateTime = UPDATE_TIME;
        }

        mFilter.addAction("/api/system/battery/get");
        mFilter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        mFilter.addAction(ACTION_NOTIFICATION_SETTINGS_UPDATE_SERVICE);
        registerReceiver(mReceiver, mFilter);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mConnector = Connector.getInstance(this);
        mZikOptions = ZikOptions.getInstance(this);
        initBatteryNotification();
        initLowBattryNotification();
        sendRequestWithoutDelay();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        try {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage());
        }

        // Removing the callback ends the polling loop, so no request runs after the service is
        // gone.
        mHandler.removeCallbacks(mRunnable);
        mNotificationManager.cancel(NOTIFICATION_ID);
        cancelLowBatteryNotification();
        super.onDestroy();
    }

    private void initLowBattryNotification() {

        mBuilderNotifyLowBattery =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.title_zik_connected)
                        .setContentTitle(getString(R.string.alert_battery))
                        .setContentText(getString(R.string.low_battery));

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the alert brings MainActivity forward. It clears activities above an existing
        // instance instead of stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(resultIntent);

        // Both notifications use request code 0 with an equal intent, so FLAG_UPDATE_CURRENT makes
        // them resolve to the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilderNotifyLowBattery.setContentIntent(pendingIntent);
    }

    private void updateLowBatteryNotification() {

        if (mZikOptions.isNotificationLowBattery()) {

            // The first post vibrates for one second after a one-second pause, at high priority.
            // Repeats while the alert is still marked as shown use a single zero-length entry and
            // default priority.
            if (lowBatteryNotificationShowed) {
                mBuilderNotifyLowBattery.setVibrate(new long[]{0});
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mBuilderNotifyLowBattery.setPriority(Notification.PRIORITY_DEFAULT);
                }
            } else {
                mBuilderNotifyLowBattery.setVibrate(new long[]{1000, 1000});
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mBuilderNotifyLowBattery.setPriority(Notification.PRIORITY_HIGH);
                }
            }

            lowBatteryNotificationShowed = true;

            mNotificationManager.notify(NOTIFICATION_ID_LOW_BATTERY,
                    mBuilderNotifyLowBattery.build());
        }
    }

    private void updateNotification(final int batteryPercent, final boolean isInCharge) {

        if (mZikOptions.isNotificationBatteryLevel()) {
            String tagPercent = getString(R.string.tag_percent);
            // Every occurrence of the tag_percent text inside the battery string is replaced by
            // the level, e.g. 42. The charging text is appended when isInCharge is true.
            String text = getString(R.string.battery).replace(tagPercent,
                    String.valueOf(batteryPercent));
            
            if (isInCharge) {
                text = text.concat(getString(R.string.incharge));
            }
            
            mBuilderNotifyBattery.setContentText(text);
            // The title is read again each time, so a renamed headset shows its new name.
            mBuilderNotifyBattery.setContentTitle(mZikOptions.getFriendlyName());
            mNotificationManager.notify(NOTIFICATION_ID, mBuilderNotifyBattery.build());
        }
    }

    private void initBatteryNotification() {

        mBuilderNotifyBattery =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.title_zik_connected)
                        .setOngoing(true)
                        .setContentTitle(mZikOptions.getFriendlyName());

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(resultIntent);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilderNotifyBattery.setContentIntent(pendingIntent);
    }
}
