/*
 * Robolectric test of the watch's start. It launches the main activity through WatchHost, checks
 * that the grid pager sits on its first page, and checks that one view from each of the five pages
 * can be found.
 */
package com.renrinix.zik2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Point;
import android.support.wearable.view.GridViewPager;

import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The watch starts: its manifest's launcher comes up on the first of its five pages, each page's stub inflated. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsOnQuickSettingsWithEveryPageInflated() throws Exception {
        MainActivity activity = WatchHost.launch();

        GridViewPager pager = activity.findViewById(R.id.mGridViewPager);
        // GridViewPager reports its position as a Point, so (0, 0) is the first row and first
        // column.
        assertEquals(new Point(0, 0), pager.getCurrentItem());
        // Each id comes from a different page, so a non-null result means that page's layout has
        // been inflated into the activity.
        assertNotNull(activity.findViewById(R.id.toggleAnc));
        assertNotNull(activity.findViewById(R.id.noise_view));
        assertNotNull(activity.findViewById(R.id.thumb_view));
        assertNotNull(activity.findViewById(R.id.concertHall));
        assertNotNull(activity.findViewById(R.id.myPresetsList));
    }
}
