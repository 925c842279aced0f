package com.rennobex.parrotaudiosuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import headset.HeadsetStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = HeadsetApp.class)
public class StartSmokeTest {
    @Test
    public void linkComesUp() {
        TestHost.cloud();
        TestHost.launch();
        HeadsetStandIn headset = TestHost.headset("friendlyname", "Bench");
        TestHost.waitFor(() -> "Bench".equals(ZikOptions.getInstance(RuntimeEnvironment.getApplication()).getFriendlyName()), 10000);
        assertTrue(Connector.getInstance(RuntimeEnvironment.getApplication()).isConnected());
    }
}
