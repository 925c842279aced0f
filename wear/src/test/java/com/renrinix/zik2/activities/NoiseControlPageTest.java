/*
 * Checks where the noise page gets the outside level and what a drag on the noise view sends. The
 * first test feeds a loud fake microphone through ShadowAudioRecord and checks both level texts
 * before and after a drag. The second test makes every microphone read throw, so the level must
 * come from the phone instead. Each test grants RECORD_AUDIO and sets the audio source before
 * WatchHost.launch, so they are in place when the activity starts.
 */
package com.renrinix.zik2.activities;

import static com.renrinix.zik2.activities.WatchHost.map;
import static com.renrinix.zik2.activities.WatchHost.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.widget.TextView;

import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The noise control page from the watch's start, with the watch microphone granted. */
@RunWith(RobolectricTestRunner.class)
public class NoiseControlPageTest {

    /** The microphone's level shows (red from 85 dB) with the inside estimate; a drag up picks the strongest ANC. */
    @Test
    public void levelFromMicrophoneAndModeByDrag() throws Exception {
        // Granted before launch, so the activity started below already holds the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every read fills each requested sample with the same value, so the level never changes
        // while the test runs.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (short) 20000); // a loud room: 86 dB
                try {
                    // Each read takes about 20 ms of wall time, so the recording thread does not
                    // spin and its levels arrive over time, as waitFor expects.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Returning size reports that all requested samples were read.
                return size;
            }
        });
        MainActivity a = WatchHost.launch();
        WatchHost.surfacesReady(a);
        // With noise control off, the inside estimate below is 10 dB under the outside level.
        phone(a, "/api/audio/noise_control/get", map("noiseControlState", map("type", "off", "value", 0, "auto_nc", false)));
        TextView outside = a.findViewById(R.id.externalNoiseLevel), inside = a.findViewById(R.id.in_db);
        // The inside text has a space before "dB" and the outside text has none.
        waitFor(() -> "76 dB".equals(inside.getText().toString()));
        assertEquals("86dB", outside.getText().toString());
        assertEquals(Color.rgb(100, 0, 0), outside.getCurrentTextColor());

        // Down at (160, 300), then up through y 250, 150 and 100, and up at (160, 100): a 200 px
        // upward drag, 20 ms per step.
        WatchHost.touch(a.findViewById(R.id.noise_cancellation_watch_view_stub), 20,
                160, 300, 160, 250, 160, 150, 160, 100, 160, 100);
        assertTrue(WatchHost.sent().contains("/api/audio/noise_control/set ?arg=anc&value=2"));
        // The strongest ANC brings the estimate down to 56 dB, 20 dB below the 76 dB shown with
        // noise control off.
        waitFor(() -> "56 dB".equals(inside.getText().toString()));
    }

    /** The microphone breaks while recording, so the page asks the phone for the level and shows the phone's. */
    @Test
    public void levelFromPhoneWhenMicrophoneFails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // This fails on every read, so the page never gets a level from its own
                // microphone.
                throw new IllegalStateException("microphone taken by another app");
            }
        });
        MainActivity a = WatchHost.launch();
        WatchHost.surfacesReady(a);
        // sent() joins path and data with a space, so "null" means the request was sent without
        // data.
        waitFor(() -> WatchHost.sent().contains("/noiseLevelWearRequest null"));
        // The phone answers at the same path, with the level under a key equal to that path.
        phone(a, "/noiseLevelWearRequest", map("/noiseLevelWearRequest", 70));
        TextView outside = a.findViewById(R.id.externalNoiseLevel);
        waitFor(() -> "70dB".equals(outside.getText().toString()));
    }

    /** The page shows the level at most once a second (wall time), from the microphone's thread. */
    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 s of wall time, each pass moving the main looper on by 50 ms; the
        // assertion after the loop fails the test if time runs out.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            WatchHost.idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
