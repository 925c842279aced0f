/*
 * Opens every screen the app declares, each with the extras that one of its callers passes, in a
 * bare test application with no headset and no cloud. open builds an intent for each row, sets up
 * and idles the activity, tears it down, and adds any Throwable to a shared report instead of
 * stopping. Rows that need a signed-in user run after a token has been saved. A second test goes
 * through Main's pager pages one by one.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.rennobex.parrotaudiosuite.activities.*;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.host.TestApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.xmlparser.TTSItem;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Every screen the manifest declares opens, with its callers' extras, with no headset and no cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AllScreensTest {

    /** Each activity with the extras one of its callers passes (class, then key, value, ...). */
    private static final Object[][] SCREENS = {
        {SplashActivity.class}, {TourActivity.class}, {AfterTourActivity.class}, {StayTunedActivity.class},
        {LoginActivity.class}, {LoginActivity.class, "no_exit", true},
        {LoginActivity.class, "KEY_REGISTRATION", true, "drawable_menu", true},
        {ForgotPasswordActivity.class, "email", "a@b.c"},
        {MainActivity.class, "current_position", 0, "sendCurrentFragmentPositionToWear", true},
        {MyPresetsActivity.class, "current_position", 2, "sendCurrentFragmentPositionToWear", true},
        {MyPresetsPresetDetailActivity.class, "need_update_available_in_detail", true},
        {TunedByPresetDetailActivity.class, "preset_type", "artist", "artist", "Bench", "guid", "g1"},
        {TunedByPresetDetailActivity.class, "need_update_available_in_detail", true, "SHOW_AUTHOR", false},
        {ProducerModeActivity.class}, {CreatePresetActivity.class},
        {TunedByActivity.class, "current_position", 1}, {TunedByActivity.class, "FLAG_SEARCH_VISIBLE", true},
        {TunedByListActivity.class, "list_mode", 100}, {TunedByListActivity.class, "list_mode", 108},
        {TunedByListActivity.class, "list_mode", 106},
        {TunedByListActivity.class, "sort_by", "popularity", "list_mode", 104},
        {TunedByListActivity.class, "list_mode", 107, "preset_type", "artist", "search_result", "artist", "artist", "Bench"},
        {TunedByListActivity.class, "list_mode", 107, "preset_type", "user", "search_result", "album", "album", "Bench"},
        {TunedByListActivity.class, "list_mode", 107, "preset_type", "artist", "search_result", "song", "song", "Bench"},
        {TunedByListActivity.class, "preset_type", "artist", "album", "Bench", "list_mode", 103},
        {TunedByListActivity.class, "preset_type", "artist", "genre", "Rock", "list_mode", 102},
        {TunedByListActivity.class, "preset_type", "user", "artist", "Bench", "list_mode", 104},
        {UserPresetsActivity.class},
        {NoiseMapActivity.class, "current_position", 3}, {SettingsActivity.class, "current_position", 6},
        {HelpActivity.class, "current_position", 5}, {SupportActivity.class}, {TermOfUseActivity.class},
        {UpdatingFirmwareActivity.class, "update", 1}, {UpdatingFirmwareActivity.class, "update", 2},
    };

    /** Reached only by a signed-in user (the drawer's profile item, the profile's edit button). */
    private static final Object[][] SIGNED_IN_SCREENS = {
        {ProfileActivity.class, "current_position", 101}, {EditProfileActivity.class},
    };

    @Test
    public void everyScreenOpens() {
        // Collects the failures from all screens, so a single run reports every broken one;
        // comparing with "" prints them in the assertion message.
        StringBuilder failures = new StringBuilder();
        open(SCREENS, failures);
        // Saved after SCREENS has run, so those screens open signed out and only the signed-in
        // screens see a token.
        CloudOptions.getInstance(RuntimeEnvironment.getApplication()).saveUserToken("token");
        open(SIGNED_IN_SCREENS, failures);
        assertEquals("", failures.toString());
    }

    private static void open(Object[][] screens, StringBuilder failures) {
        for (Object[] row : screens) {
            // what the callers leave in CloudOptions: the preset a detail screen shows, the voice prompt to install
            PresetConfig preset = new PresetConfig();
            preset.setName("Bench");
            preset.setDisplayName("Bench");
            preset.setGuid("g1");
            preset.setPresetType("user");
            preset.setUserGuid("u1");
            CloudOptions cloudOptions = CloudOptions.getInstance(RuntimeEnvironment.getApplication());
            cloudOptions.setPresetConfigDetail(preset);
            TTSItem voice = new TTSItem();
            voice.setLanguage("English");
            cloudOptions.setSelectedTTS(voice);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) row[0]);
            for (int i = 1; i < row.length; i += 2) {
                Object v = row[i + 1];
                // Integers and booleans use their typed putExtra, so a screen reading them with
                // getIntExtra or getBooleanExtra finds them; every other value is put as a String.
                if (v instanceof Integer) intent.putExtra((String) row[i], (Integer) v);
                else if (v instanceof Boolean) intent.putExtra((String) row[i], (Boolean) v);
                else intent.putExtra((String) row[i], (String) v);
            }
            try {
                ActivityController<? extends Activity> screen =
                        Robolectric.buildActivity(((Class<?>) row[0]).asSubclass(Activity.class), intent).setup();
                // Lets work the screen posted run inside the try, so a failure there is recorded
                // too.
                TestHost.idle(1000);
                // Torn down so the next screen does not run beside this one.
                screen.pause().stop().destroy();
            } catch (Throwable t) {
                StringWriter w = new StringWriter();
                t.printStackTrace(new PrintWriter(w));
                failures.append(intent).append(intent.getExtras()).append(": ").append(w).append('\n');
            }
        }
    }

    @Test
    public void everyMainPageOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The pager is expected to hold exactly five pages, and the loop visits each of them.
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 0; page < 5; page++) {
            // false jumps without smooth scrolling, so the current item changes at once.
            pager.setCurrentItem(page, false);
            TestHost.idle(1000);
            assertEquals(page, pager.getCurrentItem());
        }
    }
}
