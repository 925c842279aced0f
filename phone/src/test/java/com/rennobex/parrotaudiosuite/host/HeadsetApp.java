package com.rennobex.parrotaudiosuite.host;

/**
 * The host's part under Robolectric: Bluetooth is on and an A2DP headset is connected before the
 * app's own onCreate looks for it. Tests that need the headset run with
 * {@code @Config(application = HeadsetApp.class)} and then call {@link TestHost#headset}.
 */
public class HeadsetApp extends TestApp {

    @Override
    public void onCreate() {
        TestHost.plugHeadset(this);
        super.onCreate();
    }
}
