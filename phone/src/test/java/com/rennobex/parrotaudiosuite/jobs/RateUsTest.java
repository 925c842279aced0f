package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.HelpActivity;
import com.rennobex.parrotaudiosuite.activities.LoginActivity;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rate-us dialog once the stored delay has passed, its four answers; the obsolete-version alert. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HeadsetApp.class)
public class RateUsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static ActivityController<? extends Activity> main() {
        TestHost.cloud();
        ActivityController<? extends Activity> splash = TestHost.launch();
        TestHost.headset("version", "2.10"); // the service's latest: no update offered
        // Waits up to 20 s for the splash screen to finish and returns the controller of the
        // activity it started.
        return TestHost.followFinished(splash, 20000);
    }

    /** Puts the stored rate-us time 8 days back, brings the main screen back to the front and returns the dialog shown. */
    private static DialogFragment dialogAfterAWeek(ActivityController<? extends Activity> main) {
        // Moving the stored time back, rather than the clock, makes the delay look passed.
        AppConfig.setRateUsLater(AppConfig.getRateUsLater() - 8 * DAY, main.get());
        main.pause().resume();
        TestHost.idle(1500);
        // This is null when no fragment with this tag was added.
        return (DialogFragment) main.get().getFragmentManager().findFragmentByTag("ALERT_DIALOG_FRAGMENT");
    }

    @Test
    public void rateUsAnswers() {
        ActivityController<? extends Activity> main = main();
        Activity activity = main.get();
        // Right after start the stored time has not passed, so no dialog may appear.
        TestHost.idle(1500);
        assertNull(activity.getFragmentManager().findFragmentByTag("ALERT_DIALOG_FRAGMENT"));

        // This is the value dialogAfterAWeek is about to store, and Later must move the time past
        // it again.
        long before = AppConfig.getRateUsLater() - 8 * DAY;
        dialogAfterAWeek(main).getView().findViewById(R.id.tvLater).performClick();
        assertTrue(AppConfig.getRateUsLater() > before);
        // With the new later time, another resume shows nothing.
        main.pause().resume();
        TestHost.idle(1500);
        assertNull(activity.getFragmentManager().findFragmentByTag("ALERT_DIALOG_FRAGMENT"));

        dialogAfterAWeek(main).getView().findViewById(R.id.tvLikeApp).performClick();
        assertTrue(AppConfig.isRateUsNever());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        TestHost.idle(100);
        // Once the never flag is set, even a time 8 days back brings no dialog.
        assertNull(dialogAfterAWeek(main));

        AppConfig.setRateUsNever(false, activity); // as after a reinstall
        dialogAfterAWeek(main).getView().findViewById(R.id.tvHavePb).performClick();
        // The problem answer also sets the never flag, and it opens Help.
        assertTrue(AppConfig.isRateUsNever());
        TestHost.follow(activity, HelpActivity.class, 5000);

        AppConfig.setRateUsNever(false, activity);
        dialogAfterAWeek(main).getView().findViewById(R.id.tvNever).performClick();
        assertTrue(AppConfig.isRateUsNever());
    }

    @Test
    public void obsoleteVersionAlert() {
        ActivityController<? extends Activity> main = main();
        // the service stops taking this app version; the sign-in the app asks for is refused with 21000
        TestHost.cloud().store.retiredAppVersions.add(main.get().getString(R.string.app_version_name));
        Activity login = TestHost.follow(main.get(), LoginActivity.class, 5000).get();
        ((TextView) login.findViewById(R.id.edtUserName)).setText("sam.rivers@users.example");
        ((TextView) login.findViewById(R.id.edtPass)).setText("sam-rivers-1");
        // The sign-in request gets the 21000 refusal, and the test polls until the resulting
        // dialog shows with a message view.
        login.findViewById(R.id.bottom_sing_in).performClick();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null, 10000);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.version_not_found),
                ((TextView) alert.findViewById(R.id.message)).getText().toString());
        // OK closes the alert and opens the store page for this package, the same link as the like
        // answer.
        alert.findViewById(R.id.btnOk).performClick();
        assertFalse(alert.isShowing());
        assertEquals("market://details?id=" + login.getPackageName(),
                shadowOf(login).getNextStartedActivity().getDataString());
    }
}
