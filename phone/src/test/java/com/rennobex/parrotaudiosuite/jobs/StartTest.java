package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.LoginActivity;
import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.activities.SplashActivity;
import com.rennobex.parrotaudiosuite.activities.TourActivity;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The launcher's splash screen, with and without the headset. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @Config(application = HeadsetApp.class)
    public void headsetConnectedOpensMainScreen() {
        TestHost.cloud();
        ActivityController<? extends Activity> splash = TestHost.launch();
        assertTrue(splash.get() instanceof SplashActivity);
        // The headset reports its name after launch, and the main screen must show it as
        // item_title.
        TestHost.headset("friendlyname", "Bench");
        Activity main = TestHost.followFinished(splash, 20000).get();
        assertTrue(main instanceof MainActivity);
        TestHost.waitFor(() -> "Bench".contentEquals(((TextView) main.findViewById(R.id.item_title)).getText()), 10000);
    }

    @Test
    @Config(application = TestApp.class)
    public void loggedOutWithoutHeadsetOffersTourSignInSignUp() {
        Activity splash = TestHost.launch().get();
        View tour = splash.findViewById(R.id.btn_take_tour);
        View signIn = splash.findViewById(R.id.btn_sign_in);
        View signUp = splash.findViewById(R.id.sing_up_text);
        // The sign-in container shows up asynchronously, so the buttons' visibility is asserted
        // only after it appears.
        TestHost.waitFor(() -> splash.findViewById(R.id.sing_in_text_Container).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, tour.getVisibility());
        assertEquals(View.VISIBLE, signIn.getVisibility());
        ShadowActivity shadow = shadowOf(splash);

        assertTrue(signIn.performClick());
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Sign-in and sign-up both start LoginActivity for a result with request code 100; only
        // the KEY_REGISTRATION extra marks sign-up.
        assertEquals(100, login.requestCode);
        assertTrue(signUp.performClick());
        ShadowActivity.IntentForResult signUpIntent = shadow.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), signUpIntent.intent.getComponent().getClassName());
        assertTrue(signUpIntent.intent.getBooleanExtra("KEY_REGISTRATION", false));
        assertEquals(100, signUpIntent.requestCode);
        assertTrue(tour.performClick());
        // The tour is started without a result, and the splash screen is finishing afterwards.
        assertEquals(TourActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
