/*
 * Runs the app from launch against a HeadsetStandIn built from key and value pairs. It checks that
 * those values reach ZikOptions and the main screen, then closes the headset and checks that the
 * main screen switches to its no-device state.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import headset.HeadsetStandIn;

/** The link comes up at start, the start burst fills ZikOptions, a dropped link shows "not connected". */
@RunWith(RobolectricTestRunner.class)
@Config(application = HeadsetApp.class)
public class HeadsetLinkTest {

    @Test
    public void linkUpThenDropped() {
        TestHost.cloud();
        ActivityController<? extends Activity> splash = TestHost.launch();
        HeadsetStandIn headset = TestHost.headset("friendlyname", "Bench", "battery_percent", "55",
                "nc_type", "aoc", "nc_value", "1", "room_size", "jazz", "angle", "120", "delay", "40");
        // Waits for the splash activity to finish and takes the activity that follows it.
        Activity main = TestHost.followFinished(splash, 10000).get();
        ZikOptions zik = ZikOptions.getInstance(RuntimeEnvironment.getApplication());
        // The delay is awaited first so the field checks below don't run before the values have
        // been read from the headset.
        TestHost.waitFor(() -> zik.getAudioDelay() == 40, 10000);
        assertEquals("Bench", zik.getFriendlyName());
        // The percentage was given as the string 55 and is read back as an int.
        assertEquals(55, zik.getmBatteryLevelInPercent());
        assertEquals("jazz", zik.getRoomSizeSoundEffect());
        TextView name = main.findViewById(R.id.item_title);
        View noDevice = main.findViewById(R.id.no_device);
        assertEquals("Bench", name.getText().toString());
        // While the link is up, the no-device view is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, noDevice.getVisibility());

        headset.close();
        TestHost.waitFor(() -> noDevice.getVisibility() == View.VISIBLE, 10000);
        // After the drop the title is dimmed to 0.3 alpha; 0.01 is the allowed float error.
        assertEquals(0.3f, name.getAlpha(), 0.01f);
    }
}
