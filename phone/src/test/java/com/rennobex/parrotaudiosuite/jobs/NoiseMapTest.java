/*
 * Drives noise sampling and the noise map page through Robolectric's location, audio and network
 * shadows and a cloud server. Each GPS or network fix simulated while the main activity runs makes
 * a noise sample from the microphone source. The sample is sent to the cloud store when online, or
 * held until connectivity returns when offline. The map activity loads its page URL from a string
 * resource and, once the page has finished loading, passes each fix to it as a javascript: URL.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.rennobex.parrotaudiosuite.activities.NoiseMapActivity;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import cloud.CloudServer;

/** The noise map page with the location passed to it; noise sampled from the microphone for the map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HeadsetApp.class)
public class NoiseMapTest {

    private static Location fix(double lat, double lng) {
        return fix(LocationManager.GPS_PROVIDER, lat, lng);
    }

    private static Location fix(String provider, double lat, double lng) {
        // Gives each fix an accuracy of 10 and the current wall-clock time.
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void noiseSamplingAndMap() {
        // location granted and on; the microphone hears a steady level (RMS 1000 = 60 dB)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fills the requested range with 1000 and reports all of it as read, so
                // every sample is the same.
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        CloudServer cloud = TestHost.cloud();
        ActivityController<? extends Activity> splash = TestHost.launch();
        TestHost.headset("version", "2.10");
        ActivityController<? extends Activity> main = TestHost.followFinished(splash, 20000);

        // offline: the sample taken at the first fix waits in the database, and goes once online
        ConnectivityManager cm = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A Wi-Fi network info in the DISCONNECTED state, still flagged available, makes the app
        // see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        gps.simulateLocation(fix(43.30, 5.37));
        TestHost.idle(3000);
        // Three seconds after the fix, nothing has reached the cloud.
        assertEquals(0, cloud.store.noisePoints.size());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Announces the restored network to the app's receivers with the connectivity broadcast.
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.waitFor(() -> cloud.store.noisePoints.size() == 1, 20000);
        JsonObject sent = cloud.store.noisePoints.get(0).getAsJsonObject();
        // The stored sample carries the 60 dB level and the offline fix's latitude.
        assertEquals(60, sent.get("noise_level").getAsInt());
        assertEquals(43.30, sent.get("lat").getAsDouble(), 1e-6);

        // online: back in front, the app samples at the next fix and sends it at once
        main.pause().resume();
        gps.simulateLocation(fix(45.75, 4.85));
        TestHost.waitFor(() -> cloud.store.noisePoints.size() == 2, 20000);
        // The second point has the second fix's longitude.
        assertEquals(4.85, cloud.store.noisePoints.get(1).getAsJsonObject().get("lng").getAsDouble(), 1e-6);

        // the noise map page (its URL is a setting) gets the fixes once it has loaded
        ((ListView) main.get().findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        NoiseMapActivity map = TestHost.follow(main.get(), NoiseMapActivity.class, 5000).get();
        WebView web = map.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        assertEquals(map.getString(R.string.url_warmforest), page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl()); // the page has loaded
        // Once the page has loaded, the loading layout is hidden.
        assertEquals(View.GONE, map.findViewById(R.id.loading_layout).getVisibility());
        gps.simulateLocation(fix(48.8566, 2.3522));
        TestHost.idle(100);
        // The first fix after loading centres the map, with six decimals: 48.8566 becomes
        // 48.856600.
        assertEquals("javascript:set_map_center(48.856600, 2.352200);", page.getLastLoadedUrl());
        gps.simulateLocation(fix(48.8570, 2.3530));
        TestHost.idle(100);
        // Later fixes move the marker instead of centring the map again.
        assertEquals("javascript:update_marker_position(48.857000, 2.353000);", page.getLastLoadedUrl());

        // GPS off, network location on: the next sample and a newly opened map take network fixes
        map.finish();
        // Only the network provider stays on for the rest of the test.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        main.pause().resume();
        gps.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.22, -1.55));
        // A network fix makes the third point.
        TestHost.waitFor(() -> cloud.store.noisePoints.size() == 3, 20000);
        ((ListView) main.get().findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        NoiseMapActivity networkMap = TestHost.follow(main.get(), NoiseMapActivity.class, 5000).get();
        WebView networkWeb = networkMap.findViewById(R.id.webview);
        ShadowWebView networkPage = shadowOf(networkWeb);
        // The new map's page is marked as loaded so that it takes fixes.
        networkPage.getWebViewClient().onPageFinished(networkWeb, networkPage.getLastLoadedUrl());
        gps.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.21, -1.56));
        TestHost.idle(100);
        // Its first fix, from the network provider, centres the map: -1.56 becomes -1.560000.
        assertEquals("javascript:set_map_center(47.210000, -1.560000);", networkPage.getLastLoadedUrl());
    }
}
