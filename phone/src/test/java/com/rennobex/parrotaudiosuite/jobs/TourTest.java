/*
 * Robolectric test of the tour, from the splash screen to the after-tour screen. It registers the
 * raw video with ShadowMediaPlayer so playback has a 40 s timeline, then fires the surface
 * callbacks that start it. It steps the clock to each caption time with TestHost.idle and checks
 * the caption shown. When the video ends the tour finishes and the after-tour screen opens, and
 * its three buttons are checked for the intents they start.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.AfterTourActivity;
import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.activities.StayTunedActivity;
import com.rennobex.parrotaudiosuite.host.TestApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The tour plays its raw video with timed captions, then the after-tour choices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TourTest {

    @Test
    public void tourThenAfterTourChoices() {
        ActivityController<? extends Activity> splash = TestHost.launch();
        View tourButton = splash.get().findViewById(R.id.btn_take_tour);
        // The tour button shows up asynchronously.
        TestHost.waitFor(() -> tourButton.getVisibility() == View.VISIBLE, 10000);
        tourButton.performClick();
        ActivityController<? extends Activity> tourController = TestHost.followFinished(splash, 5000);
        Activity tour = tourController.get();

        // the small-screen video (this display is 320x470) by the raw id the code names; the shadow
        // player gives it the 40 s timeline the captions are timed for
        Uri video = Uri.parse("android.resource://" + tour.getPackageName() + "/" + R.raw.tour_video_small);
        // MediaInfo(40000, 0) gives a 40,000 ms duration and no preparation delay, keyed by the
        // same data source the tour sets.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tour, video), new ShadowMediaPlayer.MediaInfo(40000, 0));
        SurfaceView surface = tour.findViewById(R.id.surfaceViewFrame);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        // Robolectric's surface view never creates a surface, so each registered callback is told
        // by hand that one was created, which starts the timeline the captions follow.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        TextView caption = tour.findViewById(R.id.textView1);
        // at and text are parallel arrays: at[i] is the time in ms after surface creation when
        // text[i] must be shown.
        int[] at = {1000, 5500, 9500, 12300, 17400, 21100, 27400, 38000};
        int[] text = {R.string.welcome, R.string.check_battery_level, R.string.manage_noise_effects,
                R.string.control_noise_around_you, R.string.tune_music_with_fingertips, R.string.download_right_preset,
                R.string.create_presets, R.string.grove_with_parrot_zik};
        long played = 0;
        for (int i = 0; i < at.length; i++) {
            // Only the difference is idled, because the clock keeps the time already played: for i
            // = 1 it advances 5500 − 1000 = 4500 ms.
            TestHost.idle(at[i] - played);
            played = at[i];
            assertEquals(tour.getString(text[i]), caption.getText().toString());
            assertEquals(View.VISIBLE, caption.getVisibility());
        }
        // The last caption is at 38 s, so the 40 s video ends within the 5 s wait and the tour
        // finishes into the after-tour screen.
        Activity afterTour = TestHost.followFinished(tourController, 5000).get();
        assertTrue(afterTour instanceof AfterTourActivity);

        afterTour.findViewById(R.id.buy_parrot).performClick();
        Intent buy = shadowOf(afterTour).getNextStartedActivity();
        // The buy button opens the vendor page for the headset as a view intent.
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://www.audio-vendor.example/us/audio/headset-model-3#headset-model-3", buy.getDataString());
        afterTour.findViewById(R.id.stay_tuned).performClick();
        assertEquals(StayTunedActivity.class.getName(), shadowOf(afterTour).getNextStartedActivity().getComponent().getClassName());
        afterTour.findViewById(R.id.test_the_app).performClick();
        Intent main = shadowOf(afterTour).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // After the three taps, the after-tour screen is finishing.
        assertTrue(afterTour.isFinishing());
    }
}
