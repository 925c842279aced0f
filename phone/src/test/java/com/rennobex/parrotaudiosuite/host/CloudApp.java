package com.rennobex.parrotaudiosuite.host;

import cloud.CloudServer;

/**
 * The app started with the cloud replacement already up and reset to its seed data, as the service
 * is there before the app (which asks it for a demo token as it starts). Use
 * {@code @Config(application = CloudApp.class)}, or {@link WithHeadset} for a connected headset.
 */
public class CloudApp extends TestApp {
    public static CloudServer cloud;

    @Override
    public void onCreate() {
        cloud = TestHost.cloud();
        super.onCreate();
    }

    /** The same with the headset connected (see HeadsetApp). */
    public static class WithHeadset extends HeadsetApp {
        @Override
        public void onCreate() {
            cloud = TestHost.cloud();
            super.onCreate();
        }
    }
}
