package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.LoginActivity;
import com.rennobex.parrotaudiosuite.activities.ProfileActivity;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.host.CloudApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.renrinix.zik2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

import cloud.CloudServer;
import headset.HeadsetStandIn;

/** Logging in (e-mail and password, Facebook, Google), signing up, resetting the password, logging out; headset connected. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApp.WithHeadset.class)
public class AccountLoginTest {
    /**
     * Upper bound handed to every TestHost wait and follow in this class, so a slow step fails at
     * one shared limit.
     */
    private static final long WAIT = 20000;
    /**
     * Tests read its store to see which users exist and which password resets were requested.
     */
    private CloudServer cloud;
    /**
     * Key/value state the app writes (such as username) and that tests read or change (such as
     * version).
     */
    private HeadsetStandIn headset;
    private Activity main;
    /**
     * Kept as a controller, not only as the activity, so createAccountWhileAway can pause and
     * resume the screen.
     */
    private ActivityController<? extends Activity> loginScreen;
    private Activity login;

    /** Splash finds the headset and opens Main, which makes the user log in. */
    @Before
    public void forcedLogin() {
        ShadowChoreographer.setPaused(true); // Splash asks for a layout after every layout
        cloud = CloudApp.cloud;
        Activity splash = TestHost.launch().get();
        headset = TestHost.headset();
        main = TestHost.follow(splash, WAIT).get();
        // No user is stored yet, so Main itself starts the login screen, and follow picks that
        // screen up.
        loginScreen = TestHost.follow(main, WAIT);
        login = loginScreen.get();
    }

    @After
    public void noFacebookAccount() {
        // Only facebookLogin sets this property; clearing it after every test keeps it out of the
        // tests that follow.
        System.clearProperty("facebook.account");
    }

    /** The login screen closes with OK, the headset holds the account name, the profile (drawer header) shows the account. */
    private Activity loggedInAs(String email, String name) {
        // The result code is read only after the screen is finishing, when it has been set.
        TestHost.waitFor(login::isFinishing, WAIT);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The username reaches the headset asynchronously, so it is polled rather than checked
        // once.
        TestHost.waitFor(() -> email.equals(headset.get("username")), WAIT);
        main.findViewById(R.id.include_owner).performClick();
        // Passing the class makes follow wait for a ProfileActivity in particular among the
        // screens Main starts.
        Activity profile = TestHost.follow(main, ProfileActivity.class, WAIT).get();
        TextView shown = profile.findViewById(R.id.userEmail);
        // The profile fills in from the cloud, so the full name is compared only after the e-mail
        // has appeared; accounts made by sign-up or facebook expect an empty name.
        TestHost.waitFor(() -> email.equals(shown.getText().toString()), WAIT);
        assertEquals(name, ((TextView) profile.findViewById(R.id.fullname)).getText().toString());
        return profile;
    }

    /**
     * The outcome is asynchronous: callers then wait through loggedInAs or a toast.
     */
    private void signIn(String email, String password) {
        ((EditText) login.findViewById(R.id.edtUserName)).setText(email);
        ((EditText) login.findViewById(R.id.edtPass)).setText(password);
        login.findViewById(R.id.bottom_sing_in).performClick();
    }

    @Test
    public void emailLogin() {
        signIn("sam.rivers@users.example", "sam-rivers-1");
        loggedInAs("sam.rivers@users.example", "Sam Rivers");
        headset.put("version", "1.01"); // the headset's firmware changed, which the product history records
        // Makes the app read the version again; the wait below confirms that ZikOptions took the
        // new value.
        headset.push("/api/software/version/get");
        TestHost.waitFor(() -> "1.01".equals(ZikOptions.getInstance(main).getSoftwareVersion().getSip6()), WAIT);
        // With the empty default, a profile that was never saved fails the contains check, and the
        // stored text is the failure message.
        String stored = PreferenceManager.getDefaultSharedPreferences(main).getString(CloudOptions.SHARED_PREFF_PROFILE, "");
        assertTrue(stored, stored.contains("Sam Rivers")); // the profile kept for the next start, not the product history
    }

    @Test
    public void wrongPasswordIsRefused() {
        signIn("sam.rivers@users.example", "not-my-password");
        // Read from resources so the expected toast matches whatever locale the test runs in.
        String refused = login.getString(R.string.wrong_password);
        TestHost.waitFor(() -> refused.equals(TestHost.toast()), WAIT);
        assertFalse(login.isFinishing());
        assertFalse(CloudOptions.getInstance(RuntimeEnvironment.getApplication()).isUserLogined());
    }

    @Test
    public void facebookLogin() {
        // Names the account the facebook button signs in with; noFacebookAccount clears it.
        System.setProperty("facebook.account", "fb.friend@users.example");
        login.findViewById(R.id.facebook).performClick();
        loggedInAs("fb.friend@users.example", "");
        // A first facebook login creates the user in the cloud store.
        assertNotNull(cloud.store.findUser("fb.friend@users.example"));
    }

    @Test
    public void googleLogin() {
        // The google button needs GET_ACCOUNTS before it starts an account picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        login.findViewById(R.id.google_plus).performClick();
        // The picker is never run; its result is delivered directly, carrying the chosen account
        // name.
        Intent picker = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "mira.sol@artists.example"));
        loggedInAs("mira.sol@artists.example", "Mira Sol");
    }

    private void signUp(String email) {
        login.findViewById(R.id.sing_up_text).performClick();
        // Lets the sign-up fragment appear before its fields are looked up.
        TestHost.idle(500);
        // The sign-up fields reuse the login form's ids, so they are looked up under the fragment
        // container to avoid hitting the login fields.
        View form = login.findViewById(R.id.fragment_container);
        ((EditText) form.findViewById(R.id.edtUserName)).setText(email);
        ((EditText) form.findViewById(R.id.edtPass)).setText("secret-1");
        ((EditText) form.findViewById(R.id.edtPassConf)).setText("secret-1");
        form.findViewById(R.id.toggle_accept_conditions).performClick();
        form.findViewById(R.id.toggle_accept_privacy).performClick();
        form.findViewById(R.id.bottom_registr).performClick();
    }

    @Test
    public void createAccount() {
        signUp("new.listener@users.example");
        loggedInAs("new.listener@users.example", "");
        assertNotNull(cloud.store.findUser("new.listener@users.example"));
    }

    /** The user leaves the app while the account is made: back in it, the result is shown. */
    @Test
    public void createAccountWhileAway() {
        signUp("away.listener@users.example");
        // Pausing right after submitting makes the registration finish while the screen is not
        // resumed.
        loginScreen.pause();
        // Once CloudManager no longer reports the new-user post, its result is in before the
        // screen resumes.
        TestHost.waitFor(() -> !CloudManager.getInstance(login).isEventInProgress(CloudManager.EVENT_POST_NEW_USER), WAIT);
        loginScreen.resume();
        loggedInAs("away.listener@users.example", "");
    }

    @Test
    public void resetPassword() {
        ((EditText) login.findViewById(R.id.edtUserName)).setText("sam.rivers@users.example");
        // The address typed on the login screen is expected to carry over to the forgot-password
        // screen.
        login.findViewById(R.id.forgot_pass).performClick();
        Activity forgot = TestHost.follow(login, WAIT).get();
        forgot.findViewById(R.id.bottom_restore).performClick();
        TestHost.waitFor(() -> forgot.getFragmentManager().findFragmentByTag("AlertDialogFragment") != null, WAIT);
        // Exactly one reset request, for this address.
        assertEquals(List.of("sam.rivers@users.example"), cloud.store.passwordResets);
    }

    @Test
    public void logout() {
        signIn("sam.rivers@users.example", "sam-rivers-1");
        Activity profile = loggedInAs("sam.rivers@users.example", "Sam Rivers");
        // Empties the queue of started screens, so the LoginActivity awaited at the end is the one
        // logout starts.
        while (shadowOf(profile).getNextStartedActivity() != null) {
            // drops the screens opened before
        }
        profile.findViewById(R.id.logout).performClick();
        CloudOptions options = CloudOptions.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(options.isUserLogined());
        // Logout clears the stored token as well as the logged-in flag.
        assertNull(options.getUserToken());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.include_login).getVisibility());
        assertTrue(profile.isFinishing());
        TestHost.follow(profile, LoginActivity.class, WAIT); // the headset is there: log in again
    }
}
