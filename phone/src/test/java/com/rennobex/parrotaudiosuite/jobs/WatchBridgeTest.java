package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.rennobex.parrotaudiosuite.activities.MyPresetsActivity;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.wearable.ListenerServiceFromWear;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import headset.HeadsetStandIn;

/**
 * Phone side of the watch link: the listener service's handler gets each message a watch
 * sends. Play services cannot run here, so the calls into the Wearable data layer stay as written
 * (they fail to connect); what the app hands to it is read from its own log lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HeadsetApp.class)
public class WatchBridgeTest {

    private static MessageEvent watch(String path, String data) {
        return watchData(path, data == null ? null : data.getBytes(StandardCharsets.UTF_8));
    }

    private static MessageEvent watchData(String path, byte[] data) {
        return new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data;
            }

            public String getSourceNodeId() {
                return "watch";
            }
        };
    }

    private static String log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    private static byte[] crashReport(Object exception) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(exception);
        DataMap report = new DataMap();
        report.putByteArray("exception", bytes.toByteArray());
        return report.toByteArray();
    }

    @Test
    public void watchMessages() throws IOException {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 1000); // 60 dB
                return size;
            }
        });
        TestHost.cloud();
        ActivityController<? extends Activity> splash = TestHost.launch();
        HeadsetStandIn headset = TestHost.headset("version", "2.10", "friendlyname", "Bench");
        Activity main = TestHost.followFinished(splash, 20000).get();
        ZikOptions zik = ZikOptions.getInstance(main);
        ListenerServiceFromWear service = Robolectric.buildService(ListenerServiceFromWear.class).create().get();

        // /api/... commands go on to the headset: sets with their arguments, gets answered
        service.onMessageReceived(watch("/api/audio/noise_control/set", "?arg=aoc&value=1"));
        assertEquals("aoc", zik.getNoiseControlState().getType());
        TestHost.waitFor(() -> "aoc".equals(headset.get("nc_type")) && "1".equals(headset.get("nc_value")), 10000);
        service.onMessageReceived(watch("/api/audio/equalizer/enabled/set", "?arg=true"));
        TestHost.waitFor(() -> "true".equals(headset.get("eq")), 10000);
        headset.put("battery_percent", "42");
        service.onMessageReceived(watch("/api/system/battery/get", null));
        TestHost.waitFor(() -> zik.getmBatteryLevelInPercent() == 42, 10000);

        // the watch's page moves the main pager; 44 opens my presets
        ViewPager pager = main.findViewById(R.id.pager);
        service.onMessageReceived(watch("/currentPosition", "2"));
        TestHost.waitFor(() -> pager.getCurrentItem() == 2, 5000);
        service.onMessageReceived(watch("/currentPosition", "44"));
        TestHost.follow(main, MyPresetsActivity.class, 5000);

        // one microphone reading goes back to the watch
        service.onMessageReceived(watch("/noiseLevelWearRequest", null));
        TestHost.waitFor(() -> log("ListenerServiceFromWear").contains("sendNoiseRecordToWear, currentNoiseLevel: 60"), 5000);
        assertTrue(log("WearConnection").contains("sendDataToWear, path: /noiseLevelWearRequest"));

        // the watch asks for everything: the headset's state goes out as one item
        service.onMessageReceived(watch("/update-all-wear", null));
        String all = log("WearConnection");
        assertTrue(all, all.contains("\"mFriendlyName\":\"Bench\"") && all.contains("\"mBatteryLevelInPercent\":42"));

        // the watch's crash report is logged; an object that is no throwable is refused, not read
        service.onMessageReceived(watchData("/exceptionwear/wear_error", crashReport(new IllegalStateException("watch failed"))));
        assertTrue(log("ListenerServiceFromWear").contains("Error from Wear: watch failed"));
        service.onMessageReceived(watchData("/exceptionwear/wear_error", crashReport(new Date(0))));
        assertEquals(1, ShadowLog.getLogsForTag("ListenerServiceFromWear").stream().filter(l -> l.msg.startsWith("Error from Wear")).count());
    }
}
