/*
 * Takes one geotagged noise reading per request and sends it to the cloud, or to a local table
 * when offline. requestLocationNoiseRecord registers a location listener and a 30-second cancel
 * timer. The first fix accurate to 35 meters is kept in currentLocation, starts a microphone
 * reading and ends location updates. The reading's callback builds a NoisePoint from that fix, the
 * local hour and the zone offset. It posts the point through CloudOptions and CloudManager when a
 * network is up, or inserts it into TableNoisePoints otherwise. A connectivity receiver later
 * posts all stored points in one batch, and destroy undoes the registrations.
 */
package com.rennobex.parrotaudiosuite.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.rennobex.parrotaudiosuite.database.TableNoisePoints;
import com.rennobex.parrotaudiosuite.entity.NoisePoint;
import com.rennobex.parrotaudiosuite.entity.NoisePoints;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;

import fft.function.MicrophoneInput;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NoiseCalculateService implements GpsStatus.Listener {

    private static final String TAG = NoiseCalculateService.class.getSimpleName();
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls build only
     * one instance.
     */
    private static volatile NoiseCalculateService instance;

    private Context mContext;
    private IntentFilter filter = new IntentFilter();
    private LocationManager manager;

    private MicrophoneInput micInput;
    private CloudOptions mCloudOptions;
    private CloudManager mCloudManager;
    private TableNoisePoints dataBaseAdapter;
    /**
     * Fix accepted by the listener; it is used and cleared when a reading is sent, so one fix
     * yields at most one point.
     */
    private Location currentLocation;

    /**
     * Delay in milliseconds after which cancelRunnable stops location updates if no accurate fix
     * has arrived.
     */
    private final static int CANCEL_TIME_TRIGGER = 30000; // 30 seconds

    /**
     * Starts a single measurement. Earlier registrations are removed first so the listener is not
     * registered twice. Nothing happens unless GPS or network location is enabled and fine
     * location is granted. GPS is asked even while off, so its fixes come once it is switched on.
     */
    public void requestLocationNoiseRecord() {
        Log.v(TAG, "requestLocationNoiseRecord");
        removeLocationRequests();
        Log.v(TAG, "manager.isProviderEnabled(LocationManager.GPS_PROVIDER): "
                + manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The cancel timer is armed only after the GPS request is made. The network
                // provider is added only when it is enabled, and both providers feed the same
                // listener.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                setCancelTimer();
                if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                }
            }
        }
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // Fixes whose accuracy radius is above 35 meters are ignored, and listening goes on
            // until the timer fires; a 50 m fix is skipped and a 20 m fix is taken.
            if (location != null && location.getAccuracy() <= 35) {
                currentLocation = location;
                requestNoiseRecord();
                // Updates are removed after the first accepted fix, so later fixes cannot start
                // another reading.
                removeLocationRequests();
            }
        }
    };

    private void setCancelTimer() {
        // Clearing the pending runnable first means a repeated request restarts the 30-second
        // window instead of queueing a second cancel.
        cancelHandler.removeCallbacks(cancelRunnable);
        cancelHandler.postDelayed(cancelRunnable, CANCEL_TIME_TRIGGER);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the singleton, so that
     * thread must have a looper, such as the main thread.
     */
    private final Handler cancelHandler = new Handler();

    private final Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            removeLocationRequests();
        }
    };

    private void removeLocationRequests() {
        // Updates are removed only while fine or coarse location permission is held.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            manager.removeUpdates(mLocationListener);
        }
    }

    /**
     * Only connectivity changes are handled. When the network is up, all stored points are fetched
     * and posted together as one NoisePoints batch; a null or empty result sends nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (NetworkUtil.isNetworkConnected(mContext)) {
                    List<NoisePoint> savedPoints = dataBaseAdapter.fetchAll();
                    if (savedPoints != null && !savedPoints.isEmpty()) {
                        NoisePoints noisePoints = new NoisePoints();
                        noisePoints.setPoints(savedPoints);
                        mCloudOptions.setNoisePoints(noisePoints);
                        mCloudManager.handleRequest(CloudManager.EVENT_POST_NOISE_POINTS);
                    }
                }
            }
        }
    };

    /**
     * Registers the receiver and gets the location manager. The constructor calls this, so manager
     * is set before any public method can run.
     */
    private void init() {
        micInput = MicrophoneInput.getInstance(mContext);
        filter.addAction("ACTION_NOISE_POINTS");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mCloudOptions = CloudOptions.getInstance(mContext);
        mContext.registerReceiver(mReceiver, filter);
        dataBaseAdapter = new TableNoisePoints(mContext);
        manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        DLog.d(TAG, "NoiseCalculateService init");
    }

    public static synchronized NoiseCalculateService getInstance(Context context) {
        if (instance == null) {
            instance = new NoiseCalculateService(context);
        }
        return instance;
    }

    private NoiseCalculateService(Context mContext) {
        DLog.d(TAG, "Created noise calculator");
        this.mContext = mContext;
        mCloudManager = CloudManager.getInstance(mContext);
        init();
    }

    /**
     * Returns the zone offset with a colon added: the "Z" pattern gives five characters such as
     * "+0530", which becomes "+05:30".
     */
    public static String timeZone() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                Locale.getDefault());
        String mDateFormat = "Z";
        SimpleDateFormat sdf_zone = new SimpleDateFormat(mDateFormat);
        String timeZone = sdf_zone.format(c.getTime());
        StringBuilder buf = new StringBuilder(timeZone);
        timeZone = buf.substring(0, 3) + ":" + buf.substring(3, 5);
        return timeZone;

    }

    private void sendNoiseDataToCloud(float noiseLevel) {
        if (currentLocation != null) {
            // "HH" gives the 24-hour local hour, so at 7 in the morning "07" parses to 7.
            SimpleDateFormat sdf = new SimpleDateFormat("HH");
            String currentDateandTime = sdf.format(new Date());
            NoisePoints noisePoints = new NoisePoints();
            NoisePoint point = new NoisePoint();
            point.setNoiseLevel(noiseLevel);
            DLog.w(TAG, "sendNoiseDataToCloud noiseLevel " + noiseLevel);
            DLog.w(TAG, "sendNoiseDataToCloud currentLocation.getLatitude() " + currentLocation.getLatitude());
            DLog.w(TAG, "sendNoiseDataToCloud currentLocation.getLongitude() " + currentLocation.getLongitude());
            point.setLat(currentLocation.getLatitude());
            point.setLng(currentLocation.getLongitude());
            point.setCaptureDtm(System.currentTimeMillis());
            point.setLocalHours(Integer.parseInt(currentDateandTime));
            // Stored as, for example, "GMT+05:30".
            point.setTimezone("GMT" + timeZone());
            // Cleared before sending, so a later reading never reuses the same fix.
            currentLocation = null;
            // When online, the single point is posted at once; when offline, it is kept in the
            // table for the connectivity receiver to upload later.
            if (NetworkUtil.isNetworkConnected(mContext)) {
                ArrayList<NoisePoint> points = new ArrayList<>();
                points.add(point);
                noisePoints.setPoints(points);
                mCloudOptions.setNoisePoints(noisePoints);
                mCloudManager.handleRequest(CloudManager.EVENT_POST_NOISE_POINTS);
            } else {
                dataBaseAdapter.insert(point);
            }
        }
    }

    /**
     * Once one value arrives, the service's listener is detached, so each request produces a
     * single point.
     */
    private void sendNoiseRecord(int currentNoiseLevel) {
        sendNoiseDataToCloud(currentNoiseLevel);
        if (micInput != null) {
            micInput.setOnMicrophoneInputListenerForService(null);
        }
    }


    /**
     * A running microphone only needs the listener attached to deliver its next value; otherwise a
     * fresh instance is fetched and run once.
     */
    private void requestNoiseRecord() {
        if (micInput != null && micInput.isAlive()) {
            micInput.setOnMicrophoneInputListenerForService(mMicrophoneInputListener);
        } else {
            // start calculating noise level
            micInput = MicrophoneInput.getInstance(mContext);
            // the listener is set before runOnce()
            micInput.setOnMicrophoneInputListenerForService(mMicrophoneInputListener);
            micInput.runOnce();
        }
    }

    /**
     * Forwards each microphone value to sendNoiseRecord.
     */
    private final MicrophoneInput.OnMicrophoneInputListener mMicrophoneInputListener = new MicrophoneInput.OnMicrophoneInputListener() {
        @Override
        public void onMicrophoneInput(int currentNoiseLevel) {
            sendNoiseRecord(currentNoiseLevel);
        }
    };

    /**
     * Stops location updates, the cancel timer and the microphone, and drops any pending fix.
     * Unregistering a receiver that is no longer registered throws, and the catch logs it.
     */
    public void destroy() {
        removeLocationRequests();
        cancelHandler.removeCallbacks(cancelRunnable);
        currentLocation = null;
        if (micInput != null) {
            micInput.stop();
            micInput.setOnMicrophoneInputListenerForService(null);
        }
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        }

    }


    /**
     * GPS status events are ignored.
     */
    @Override
    public void onGpsStatusChanged(int event) {
    }
}
