/*
 * Checks the launched watch activity end to end through WatchHost. phone() hands it DataItems as
 * the phone would, touch() and performClick() act on its views, and sent() reads back the "path
 * data" commands it logged. Each test starts a fresh activity, and launch() resets the options
 * singleton and the start page, so no state carries over between tests. The assertions check the
 * views' visible state and the exact command strings sent.
 */
package com.renrinix.zik2.activities;

import static com.renrinix.zik2.activities.WatchHost.map;
import static com.renrinix.zik2.activities.WatchHost.phone;
import static com.renrinix.zik2.activities.WatchHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.renrinix.zik2.R;
import com.renrinix.zik2.ui.AConcertHall;
import com.renrinix.zik2.ui.ProgressWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The watch's pages from its start: what the phone's items show and what touches send back. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /** The battery wheel follows the phone; the ANC, EQ and effect toggles send their new state. */
    @Test
    public void quickSettings() throws Exception {
        MainActivity a = WatchHost.launch();
        View noDevice = a.findViewById(R.id.no_device);
        // With no data from the phone yet, the no-device overlay covers the page.
        assertEquals(View.VISIBLE, noDevice.getVisibility());

        phone(a, "/api/system/battery/get", map("batteryState",
                map("mState", true, "mBatteryLevelInPercent", 50, "mBatteryLevelITimeLeft", 0, "batteryLevelType", 0)));
        // Moves the looper clock on 3.5 s, so messages posted with that much delay run before the
        // overlay is checked.
        WatchHost.idle(3500);
        assertEquals(View.INVISIBLE, noDevice.getVisibility());
        // 50 percent gives 180, half of 360, so the wheel's progress is on a 0 to 360 scale.
        assertEquals(180, ((ProgressWheel) a.findViewById(R.id.progressBarTwo)).getProgress());

        phone(a, "/api/audio/equalizer/enabled/get", map("mEqualizer", true));
        assertTrue(((Checkable) a.findViewById(R.id.toggleEq)).isChecked());
        // The EQ label's enabled state follows the toggle set by the phone.
        assertTrue(a.findViewById(R.id.textEq).isEnabled());

        // Each click flips its toggle. ANC and the effect start unchecked and become true; EQ was
        // checked by the phone and becomes false.
        a.findViewById(R.id.toggleAnc).performClick();
        a.findViewById(R.id.toggleEq).performClick();
        a.findViewById(R.id.toggleSpace).performClick();
        assertTrue(a.findViewById(R.id.textANC).isEnabled());
        assertFalse(a.findViewById(R.id.textEq).isEnabled());
        // containsAll ignores order, so these three commands may have been sent in any order.
        assertTrue(sent().containsAll(Arrays.asList(
                "/api/audio/noise_control/enabled/set ?arg=true",
                "/api/audio/equalizer/enabled/set ?arg=false",
                "/api/audio/sound_effect/enabled/set ?arg=true")));
    }

    /** A drag on the thumb EQ sends the circle; the warning overlay (preset active) turns the preset off. */
    @Test
    public void thumbEqualizer() throws Exception {
        MainActivity a = WatchHost.launch();
        WatchHost.surfacesReady(a);
        phone(a, "/state", map("mState", true)); // the headset connects: the equalizer is off until the phone says so
        // The warning is looked up inside thumb_view, because other pages have their own
        // warningText.
        TextView warning = (TextView) a.findViewById(R.id.thumb_view).findViewById(R.id.warningText);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(a.getString(R.string.warn_fastfx_text), warning.getText().toString());
        phone(a, "/api/audio/equalizer/enabled/get", map("mEqualizer", true));
        phone(a, "/api/audio/preset/current/get", map("currentPresetId", 3));
        assertEquals(View.VISIBLE, warning.getVisibility());
        // With EQ on and a preset current, the warning switches to the preset text.
        assertEquals(a.getString(R.string.warn_fastfx_text_preset), warning.getText().toString());

        warning.performClick();
        assertEquals(View.GONE, warning.getVisibility());
        // A tap on the warning turns the current preset off by its id, with enable=0.
        assertTrue(sent().contains("/api/audio/preset/activate ?id=3&enable=0"));

        View thumb = a.getThumbOpenGLView();
        // Down and up at the same point count as a tap; the drag follows as a second gesture.
        WatchHost.touch(thumb, 50, 100, 200, 100, 200); // a tap, then a drag
        // 400 ms of looper time between gestures lets any sends they posted run before the next
        // gesture or the read of sent().
        WatchHost.idle(400);
        WatchHost.touch(thumb, 100, 160, 225, 200, 225, 260, 225, 260, 225);
        WatchHost.idle(400);
        List<String> sent = sent();
        String last = sent.get(sent.size() - 1);
        // Only the end of the argument is checked; its leading fields are not.
        assertTrue(last, last.startsWith("/api/audio/thumb_equalizer/value/set ?arg=") && last.endsWith(",63,0"));
    }

    /** The warning follows a connection; the phone's room and angle show; a tap picks a room, a drag an angle. */
    @Test
    public void concertHall() throws Exception {
        MainActivity a = WatchHost.launch();
        phone(a, "/state", map("mState", true)); // the headset connects: the effect is off until the phone says so
        // The concert hall's warning is found through the view's parent, which holds its own
        // warningText.
        TextView warning = (TextView) ((View) a.findViewById(R.id.concertHall).getParent()).findViewById(R.id.warningText);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(a.getString(R.string.warn_fastfx_text), warning.getText().toString());
        phone(a, "/api/audio/sound_effect/get", map("concertHallState", map("enabled", true, "roomSize", "concert", "angle", 90)));
        TextView degree = a.findViewById(R.id.degree);
        AConcertHall hall = a.findViewById(R.id.concertHall);
        assertEquals("90°", degree.getText().toString());
        assertEquals(a.getString(R.string.concert_hall), hall.getRoomName());

        float x = hall.getWidth() / 2f, y = hall.getHeight() / 2f;
        // Down and up at the centre make a tap, which moves the room from concert to living and
        // sends it.
        WatchHost.touch(hall, 50, x, y, x, y);
        assertEquals(a.getString(R.string.living_room), hall.getRoomName());
        assertTrue(sent().contains("/api/audio/sound_effect/room_size/set ?arg=living"));
        WatchHost.idle(400);
        // A 120 px drag down from the centre turns the angle from 90° to 150°, 60° more.
        WatchHost.touch(hall, 50, x, y, x, y + 40, x, y + 80, x, y + 120, x, y + 120);
        assertEquals("150°", degree.getText().toString());
        List<String> sent = sent();
        assertEquals("/api/audio/sound_effect/angle/set ?arg=150", sent.get(sent.size() - 1));
    }

    /** A swipe tells the phone the page; the phone's page and headset state reach the watch. */
    @Test
    public void pageChangesAndHeadsetState() throws Exception {
        MainActivity a = WatchHost.launch();
        GridViewPager pager = a.findViewById(R.id.mGridViewPager);
        View screen = a.getWindow().getDecorView();
        // A swipe from x 300 to x 40 on the whole window moves the pager one column, to (1, 0).
        WatchHost.touch(screen, 20, 300, 200, 250, 200, 150, 200, 40, 200, 40, 200);
        WatchHost.idle(500);
        assertEquals(new Point(1, 0), pager.getCurrentItem());
        assertTrue(sent().contains("/currentPosition 1"));

        // Only commands sent after the phone's message are checked below.
        int before = sent().size();
        phone(a, "/currentPosition", "44");
        WatchHost.idle(500);
        assertEquals(new Point(4, 0), pager.getCurrentItem());
        // A page change that comes from the phone is not sent back to it.
        assertFalse(sent().subList(before, sent().size()).toString().contains("/currentPosition"));

        // Everything arrives in one JSON string: connected, EQ on and a full battery.
        phone(a, "/update-all-wear", map("zikOptionsWear", "{\"isConnected\":true,\"mEqualizer\":true,"
                + "\"mBatteryLevelType\":\"CHARGED\",\"mBatteryLevelInPercent\":100}"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.no_device).getVisibility());
        assertTrue(((Checkable) a.findViewById(R.id.toggleEq)).isChecked());
        phone(a, "/state", map("mState", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_device).getVisibility());
        // When the headset disconnects, the overlay returns and the EQ toggle is cleared.
        assertFalse(((Checkable) a.findViewById(R.id.toggleEq)).isChecked());
    }
}
