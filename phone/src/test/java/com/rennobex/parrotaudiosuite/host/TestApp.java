package com.rennobex.parrotaudiosuite.host;

import android.content.pm.Signature;

import com.rennobex.parrotaudiosuite.ParrotAudioSuite;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.service.NoiseCalculateService;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.rennobex.parrotaudiosuite.wearable.WearConnection;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import fft.function.MicrophoneInput;

/**
 * The app as each test starts it: the process-wide singletons of the previous test in the same
 * class are dropped first, as a new process would have none. Tests run with
 * {@code @Config(application = TestApp.class)}, or {@link HeadsetApp} for a connected headset.
 */
public class TestApp extends ParrotAudioSuite {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Connector.class, "mInstance", null);
        for (Class<?> c : new Class<?>[] {ZikOptions.class, CloudOptions.class, CloudManager.class,
                WearConnection.class, NoiseCalculateService.class, MicrophoneInput.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(ToastManager.class, "mLastTime", 0L); // its toast throttle
        // installed signed, as on a device (LoginActivity logs the signature's hash)
        Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1})};
        super.onCreate();
    }
}
