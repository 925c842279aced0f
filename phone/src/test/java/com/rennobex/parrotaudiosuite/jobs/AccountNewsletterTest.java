/*
 * Signs up for the newsletter on a first start with no headset, going from Splash through the tour
 * and the after-tour screen to the stay-tuned form. Each screen is reached by clicking a button
 * and following the activity it starts, so the steps must keep this order. Success is read in
 * three places: the form finishes, the last toast is the registered message, and the cloud store's
 * newsletter set holds only the typed address.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.rennobex.parrotaudiosuite.host.CloudApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Set;

/** Newsletter sign-up from the after-tour screen, with no headset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApp.class)
public class AccountNewsletterTest {
    /**
     * Upper bound for each wait and follow below.
     */
    private static final long WAIT = 20000;

    @Test
    public void stayTuned() {
        ShadowChoreographer.setPaused(true); // Splash asks for a layout after every layout
        Activity splash = TestHost.launch().get();
        View tour = splash.findViewById(R.id.btn_take_tour);
        // With no headset, Splash shows the tour button only after its search ends, so the click
        // waits for it to be visible.
        TestHost.waitFor(() -> tour.getVisibility() == View.VISIBLE, WAIT);
        tour.performClick();
        Activity tourScreen = TestHost.follow(splash, WAIT).get();
        tourScreen.findViewById(R.id.close).performClick();
        Activity afterTour = TestHost.follow(tourScreen, WAIT).get();
        afterTour.findViewById(R.id.stay_tuned).performClick();
        Activity stayTuned = TestHost.follow(afterTour, WAIT).get();

        EditText email = stayTuned.findViewById(R.id.edtUserName);
        email.setText("new.fan@users.example");
        // The registration is expected to need this agreement toggle switched on.
        stayTuned.findViewById(R.id.toggleAgree).performClick();
        stayTuned.findViewById(R.id.bottom_registr).performClick();
        TestHost.waitFor(stayTuned::isFinishing, WAIT);
        assertEquals(stayTuned.getString(R.string.registering_done), TestHost.toast());
        // Set.of compares the whole set, so any other address recorded in the store fails the
        // check.
        assertEquals(Set.of("new.fan@users.example"), CloudApp.cloud.store.newsletter);
    }
}
