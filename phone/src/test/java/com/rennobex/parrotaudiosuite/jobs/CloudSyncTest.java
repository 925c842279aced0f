package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.EditProfileActivity;
import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.activities.MyPresetsActivity;
import com.rennobex.parrotaudiosuite.activities.MyPresetsPresetDetailActivity;
import com.rennobex.parrotaudiosuite.activities.ProfileActivity;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.host.CloudApp;
import com.rennobex.parrotaudiosuite.host.Flow;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import cloud.CloudStore;
import headset.HeadsetStandIn;

/** Liking the playing preset from the bottom bar, online and offline; the cloud sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApp.WithHeadset.class)
public class CloudSyncTest {

    @Test
    public void likePlayingPresetOnlineAndOffline() {
        MainActivity main = Flow.main("playing", "true", "artist", "Nora Vale", "title", "Night Drive");
        CloudStore.User me = Flow.account();
        CloudStore.Preset nightDrive = Flow.preset("Night Drive", "2");
        // The account has already downloaded the preset, so it is listed among My presets.
        CloudApp.cloud.store.download(me, nightDrive.guid);
        HeadsetStandIn headset = Flow.headset;
        Flow.login(main);
        MyPresetsActivity my = Flow.drawer(main, 2, MyPresetsActivity.class);
        // The play button exists only after the list has loaded.
        TestHost.waitFor(() -> my.findViewById(R.id.imgOn) != null, 10000);
        my.findViewById(R.id.imgOn).performClick(); // play it
        // The headset keeps each preset under "preset.<id>", with a value starting "name=<name>&",
        // and preset_current holds the id it plays.
        TestHost.waitFor(() -> String.valueOf(headset.get("preset." + headset.get("preset_current"))).startsWith("name=Night Drive&"), 10000);
        Flow.back(my, main);
        assertEquals("Night Drive", ((TextView) main.findViewById(R.id.presetName)).getText().toString());

        main.findViewById(R.id.btnLike).performClick();
        // Online, the like reaches the cloud preset's likes.
        TestHost.waitFor(() -> nightDrive.likes.contains(me.guid), 10000);
        Flow.network(main, false);
        main.findViewById(R.id.btnLike).performClick(); // unlike, kept until the next sync
        TestHost.idle(1000);
        // A second of idling while offline leaves the cloud like in place.
        assertTrue(nightDrive.likes.contains(me.guid));
        Flow.network(main, true);
        // Reconnecting sends the pending unlike.
        TestHost.waitFor(() -> !nightDrive.likes.contains(me.guid), 10000);

        ZikOptions.getInstance(main).setCurrentPresetId(99); // the headset plays a preset this phone has no row for
        main.findViewById(R.id.btnLike).performClick();
        // With no row for the current preset, the like is not applied, and the button stays
        // unselected.
        assertFalse(main.findViewById(R.id.btnLike).isSelected());
    }

    @Test
    public void offlineChangesAreSentAndAChangedCounterReloads() throws Exception {
        MainActivity main = Flow.main();
        CloudStore.User me = Flow.account();
        CloudStore store = CloudApp.cloud.store;
        // Gym's guid is kept so its deletion in the cloud can be checked.
        String gym = store.addPreset(Flow.EMAIL, "{\"name\":\"Gym\",\"zik_version\":\"2\"}").guid;
        store.addPreset(Flow.EMAIL, "{\"name\":\"Office\",\"zik_version\":\"2\"}");
        HeadsetStandIn headset = Flow.headset;
        Flow.login(main);
        CloudOptions options = CloudOptions.getInstance(main);
        // The profile with its guid has to be loaded before going offline, so the offline edits
        // apply to a known account.
        TestHost.waitFor(() -> options.getProfile() != null && options.getProfile().getGuid() != null, 10000);
        Flow.network(main, false);

        main.findViewById(R.id.include_owner).performClick(); // the drawer's profile header
        ProfileActivity profile = Flow.follow(main, ProfileActivity.class);
        profile.findViewById(R.id.edit_button).performClick();
        EditProfileActivity edit = Flow.follow(profile, EditProfileActivity.class);
        ((TextView) edit.findViewById(R.id.edit_bio)).setText("Runs on Sundays");
        edit.findViewById(R.id.save_button).performClick();
        Flow.back(edit, profile);
        Flow.back(profile, main);

        MyPresetsActivity my = Flow.drawer(main, 2, MyPresetsActivity.class);
        Flow.tap(my, R.id.myPresetsList, 0); // Gym
        MyPresetsPresetDetailActivity detail = Flow.follow(my, MyPresetsPresetDetailActivity.class);
        detail.findViewById(R.id.delete_button).performClick();
        Flow.confirm();
        Flow.back(detail, my);
        TestHost.idle(1000);
        // While offline nothing reached the cloud: Gym still exists and the description is still
        // empty.
        assertTrue(store.presets.containsKey(gym) && me.description.isEmpty());

        // Added in the cloud while the phone is offline; the sync has to bring both down.
        store.addPreset(Flow.EMAIL, "{\"name\":\"Garden\",\"zik_version\":\"2\"}"); // from another phone
        store.addPreset(Flow.EMAIL, "{\"name\":\"Studio\",\"zik_version\":\"2\"}");
        Flow.network(main, true);
        TestHost.waitFor(() -> "Runs on Sundays".equals(me.description) && !store.presets.containsKey(gym), 10000);
        TestHost.waitFor(() -> { // the database and the headset hold the list again
            List<PresetConfig> mine = new TablePresetAdapter(main).fetchPresetZik2();
            // After the sync the database lists exactly Garden, Office and Studio in this order,
            // and each one sits on the headset under its zik id with its own name.
            return "[Garden, Office, Studio]".equals(mine.stream().map(PresetConfig::getName).collect(Collectors.toList()).toString())
                    && mine.stream().allMatch(p -> String.valueOf(headset.get("preset." + p.getZikId())).startsWith("name=" + p.getName() + "&"));
        }, 15000);

        // a request just after a sync that started near the end of the request timeout leaves the
        // sync tracked, so no second sync starts beside it (the cloud holds both meanwhile)
        CloudManager cloudManager = CloudManager.getInstance(main);
        // The field is private, so reflection is used to move the time of the last request back.
        Field lastRequest = CloudManager.class.getDeclaredField("millisLastRequest");
        lastRequest.setAccessible(true);
        // While this lock on the store is held, the sync started below keeps running, and that is
        // what leaves it tracked.
        synchronized (store) {
            // The last request now looks 59.5 seconds old.
            lastRequest.setLong(cloudManager, System.currentTimeMillis() - 59500);
            cloudManager.handleRequest(CloudManager.EVENT_SYNC_CLOUD_DATA);
            // After the one-second sleep, the last request is 60.5 seconds old when the next
            // request arrives.
            Thread.sleep(1000);
            cloudManager.handleRequest(CloudManager.EVENT_GET_FEATURED_PRESETS);
            assertTrue(cloudManager.isPresetSync());
        }
        // Waits, after the lock is released, for every CloudManager task to end so none of them
        // carries into the next test.
        TestHost.waitFor(() -> !cloudManager.isAnyTaskRunning(), 10000);
    }
}
