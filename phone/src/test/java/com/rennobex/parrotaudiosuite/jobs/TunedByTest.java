/*
 * Drives the Tuned-By screens and the featured page through the Flow helpers and checks which
 * preset name each path shows on the detail screen. The open helper taps a Tuned-By button and
 * walks through one list screen per row index. It then hands the last screen to detailName, which
 * reaches the detail screen, returns to the given screen and reads the name. Both tests read the
 * presets held in CloudApp.cloud.store. The first test adds twelve presets to that store before it
 * opens the Tuned-By screen.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.activities.TunedByActivity;
import com.rennobex.parrotaudiosuite.activities.TunedByListActivity;
import com.rennobex.parrotaudiosuite.activities.TunedByPresetDetailActivity;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.host.CloudApp;
import com.rennobex.parrotaudiosuite.host.Flow;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tuned-By lists and search, and the featured presets page, each opening a preset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApp.WithHeadset.class)
public class TunedByTest {

    /** The preset name on the detail screen the activity opened; then back to the given screen. */
    private static String detailName(Activity from, Activity backTo) {
        // The name is read after going back, from the detail activity that this local still holds.
        Activity detail = Flow.follow(from, TunedByPresetDetailActivity.class);
        Flow.back(detail, backTo);
        return ((TextView) detail.findViewById(R.id.preset_name_text)).getText().toString();
    }

    /** Taps a Tuned-By button, then row i of each list it leads to, and returns the preset detail's name. */
    private static String open(Activity tunedBy, int button, int... rows) {
        // Each entry of rows is a row index on one list level, so open(tunedBy, artists, 3, 0)
        // taps row 3 of the first list and then row 0 of the list that opens.
        tunedBy.findViewById(button).performClick();
        Activity screen = Flow.follow(tunedBy, TunedByListActivity.class);
        for (int i = 0; i < rows.length; i++) {
            Flow.tap(screen, R.id.tuned_by_list, rows[i]);
            // Every tap except the last opens another TunedByListActivity; the last tap opens the
            // detail screen, which detailName follows.
            if (i + 1 < rows.length) {
                screen = Flow.follow(screen, TunedByListActivity.class);
            }
        }
        // Returning to tunedBy lets the next open call start from the Tuned-By buttons again.
        return detailName(screen, tunedBy);
    }

    @Test
    public void listsAndSearchOpenPresets() {
        MainActivity main = Flow.main();
        // Twelve shared presets named Loop 0 to Loop 11 are added before any list loads. Below,
        // row 17 of the popular list is expected to be Loop 9.
        for (int i = 0; i < 12; i++) {
            CloudApp.cloud.store.addPreset("halden@artists.example", "{\"name\":\"Loop " + i + "\",\"artist\":\"DJ Halden\","
                    + "\"album\":\"Loops\",\"genre\":\"Electronic\",\"shared\":true,\"zik_version\":\"2\"}");
        }
        // Drawer entry 1 is the Tuned-By screen.
        TunedByActivity tunedBy = Flow.drawer(main, 1, TunedByActivity.class);
        // Each call taps one row of the artist, album or genre list, then the first preset of the
        // list that opens.
        assertEquals("Rust and Thunder", open(tunedBy, R.id.btn_artist_presets, 3, 0));
        assertEquals("Glass Heart", open(tunedBy, R.id.btn_albums_presets, 1, 0));
        assertEquals("Blue Room", open(tunedBy, R.id.btn_genre_presets, 1, 0));

        tunedBy.findViewById(R.id.btn_popular_presets).performClick();
        TunedByListActivity popular = Flow.follow(tunedBy, TunedByListActivity.class);
        ListView list = popular.findViewById(R.id.tuned_by_list);
        // Waiting for more than one row lets the list fill before the exact count of 15 is
        // asserted.
        TestHost.waitFor(() -> list.getAdapter().getCount() > 1, 10000);
        assertEquals(15, list.getAdapter().getCount()); // the first page
        // Selecting the last row scrolls to the end of the list, which should bring in three more
        // rows, for 18 in all.
        list.setSelection(list.getCount() - 1);
        TestHost.waitFor(() -> list.getAdapter().getCount() == 18, 10000); // the second page, once scrolled to the end
        // Row 0 is expected to be unchanged once the second page is appended.
        assertEquals("Basement Pulse", ((PresetConfig) list.getItemAtPosition(0)).getName());
        // Row 17 is the last of the 18.
        Flow.tap(popular, R.id.tuned_by_list, 17);
        assertEquals("Loop 9", detailName(popular, tunedBy)); // the last of the second page

        // The search field is filled only after the search button is pressed.
        tunedBy.findViewById(R.id.search_btn).performClick();
        ((TextView) tunedBy.findViewById(R.id.search_field)).setText("copper");
        ExpandableListView results = tunedBy.findViewById(R.id.searchList);
        // The results appear in an ExpandableListView, so the test waits for more than one entry
        // before it taps.
        TestHost.waitFor(() -> results.getCount() > 1, 10000);
        results.performItemClick(null, 1, 1); // the first artist found
        Activity found = Flow.follow(tunedBy, TunedByListActivity.class);
        Flow.tap(found, R.id.tuned_by_list, 0);
        // The search reaches the same preset as artist row 3 in the lists above.
        assertEquals("Rust and Thunder", detailName(found, tunedBy));
    }

    @Test
    public void featuredPageOpensAPreset() {
        MainActivity main = Flow.main();
        // The top featured tile keeps its PresetConfig in its view tag.
        View top = Flow.featuredTop(main);
        PresetConfig shown = (PresetConfig) top.getTag();
        // The preset's guid keys its stored JSON, which must carry a featured_image.
        JsonObject stored = CloudApp.cloud.store.presets.get(shown.getGuid()).data;
        assertTrue(stored.has("featured_image"));
        // the tile names the preset by its display name once its image has loaded
        TextView name = ((View) top.getParent()).findViewById(R.id.tvArtistName1);
        TestHost.waitFor(() -> name.getText().length() > 0, 10000);
        // The tile shows the stored display_name, which can differ from the preset name checked on
        // the detail screen.
        assertEquals(stored.get("display_name").getAsString(), name.getText().toString());
        top.performClick();
        // The detail screen was opened from main, so detailName returns to main.
        assertEquals(shown.getName(), detailName(main, main));
    }
}
