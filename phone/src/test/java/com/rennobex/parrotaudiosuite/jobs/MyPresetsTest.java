/*
 * Runs the presets screen against a cloud store and a headset. Three presets are added to the
 * store for the test account, and the first login sync puts them into the database and onto the
 * headset. The test then turns one preset on and off, sets smart tune, and deletes one preset by
 * the swipe menu and another from the detail screen. After each step it checks the store, the list
 * and the headset.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.activities.MyPresetsActivity;
import com.rennobex.parrotaudiosuite.activities.MyPresetsPresetDetailActivity;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.host.CloudApp;
import com.rennobex.parrotaudiosuite.host.Flow;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloud.CloudStore;
import headset.HeadsetStandIn;

/** My presets from the database, on and off on the headset, smart tune, delete by swipe menu and from the detail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApp.WithHeadset.class)
public class MyPresetsTest {

    private static void swipeLeft(ListView list, View row) {
        long t = SystemClock.uptimeMillis();
        // Starts at 80% of the row's width, level with its middle in the list's coordinates, and
        // moves 100 then 200 px left in 50 ms steps.
        float x = row.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
    }

    @Test
    public void listActivateSmartTuneAndDelete() {
        MainActivity main = Flow.main();
        Flow.account();
        CloudStore store = CloudApp.cloud.store;
        String[] guids = new String[3];
        String[] names = {"Commute Home", "Late Jazz", "Morning Run"};
        for (int i = 0; i < 3; i++) {
            // Only the first preset gets a non-empty artist.
            guids[i] = store.addPreset(Flow.EMAIL, "{\"name\":\"" + names[i] + "\",\"zik_version\":\"2\",\"artist\":\""
                    + (i == 0 ? "Nora Vale" : "") + "\"}").guid;
        }
        HeadsetStandIn headset = Flow.headset;
        Flow.login(main); // the first sync fills the database and the headset from the list of presets

        // Drawer position 2 opens the presets screen.
        MyPresetsActivity my = Flow.drawer(main, 2, MyPresetsActivity.class);
        ListView list = my.findViewById(R.id.myPresetsList);
        TestHost.waitFor(() -> list.getChildCount() == 3, 10000);
        PresetConfig[] shown = new PresetConfig[3];
        for (int i = 0; i < 3; i++) {
            shown[i] = (PresetConfig) list.getItemAtPosition(i);
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.namePreset)).getText().toString());
            // The headset keeps each preset under preset.<zikId> as a query string starting with
            // its name.
            assertTrue(headset.get("preset." + shown[i].getZikId()).startsWith("name=" + names[i] + "&"));
        }

        list.getChildAt(0).findViewById(R.id.imgOn).performClick();
        // A first tap makes the preset current on the headset; a second one clears it to -1.
        TestHost.waitFor(() -> String.valueOf(shown[0].getZikId()).equals(headset.get("preset_current")), 10000);
        list.getChildAt(0).findViewById(R.id.imgOn).performClick();
        TestHost.waitFor(() -> "-1".equals(headset.get("preset_current")), 10000);

        View smart = my.findViewById(R.id.toggleSmart); // shown for a tagged preset
        assertTrue(smart.isShown());
        smart.performClick();
        TestHost.waitFor(() -> "true".equals(headset.get("smart_tune")), 10000);

        swipeLeft(list, list.getChildAt(1));
        // Waits for the menu to be laid out before its button is clicked.
        TestHost.waitFor(() -> ((ViewGroup) list.getChildAt(1)).getChildCount() == 3, 10000); // the row and its menu
        ((ViewGroup) list.getChildAt(1)).getChildAt(2).performClick(); // delete
        Flow.confirm();
        // Deleting must reach all three: the cloud store, the list and the headset's preset key.
        TestHost.waitFor(() -> !store.presets.containsKey(guids[1]) && list.getChildCount() == 2
                && headset.get("preset." + shown[1].getZikId()) == null, 10000);

        // With the second preset gone, position 1 now holds the third one.
        list.performItemClick(list.getChildAt(1), 1, 1);
        MyPresetsPresetDetailActivity detail = Flow.follow(my, MyPresetsPresetDetailActivity.class);
        assertEquals(names[2], ((TextView) detail.findViewById(R.id.preset_name_text)).getText().toString());
        detail.findViewById(R.id.delete_button).performClick();
        Flow.confirm();
        TestHost.waitFor(detail::isFinishing, 10000);
        // Back on the list, the deleted preset must be gone from both the store and the headset.
        Flow.back(detail, my);
        assertFalse(store.presets.containsKey(guids[2]));
        assertNull(headset.get("preset." + shown[2].getZikId()));
        TestHost.waitFor(() -> list.getChildCount() == 1, 10000);
        // The database keeps only the first preset.
        assertEquals(1, new TablePresetAdapter(my).fetchPresetZik2().size());
    }
}
