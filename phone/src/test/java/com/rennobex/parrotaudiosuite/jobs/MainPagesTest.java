/*
 * Exercises the main screen's pager pages against a headset, checking each change both on screen
 * and in Flow.headset. page jumps the pager to a page without animation. surface calls an OpenGL
 * page's renderer callbacks directly, so touch positions map onto a known size. drag turns a list
 * of x,y pairs into a down, moves and an up, and a single pair into a tap.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.alvavia.view.GLTextureView;
import com.fenredex.thumbeq.ThumbEQGL2JNILib;
import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.adapters.MainFragmentAdapter;
import com.rennobex.parrotaudiosuite.host.Flow;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.ui.ConcertHallEffect;
import com.rennobex.parrotaudiosuite.ui.ProgressWheel;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's pages (quick settings, noise control, thumb equalizer, concert hall) with the headset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HeadsetApp.class)
public class MainPagesTest {

    /** Swipes to the page and returns its view. */
    private static View page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        TestHost.idle(500);
        // The page's view comes from the fragment the adapter returns for that position.
        return ((MainFragmentAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** The GL thread's part: the surface comes up at this size and the page's renderer runs. */
    private static void surface(View glView, int width, int height) {
        // The renderer is a private field read by reflection; its callbacks run on the test thread
        // with null for both arguments of onSurfaceCreated.
        GLTextureView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // The width and height set here are the ones the test's touch coordinates are measured
        // against.
        renderer.onSurfaceChanged(null, width, height);
    }

    /** A finger down at the first point, moved through the others and lifted at the last. */
    private static void drag(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        TestHost.idle(100);
        // Pairs after the first become moves, stamped 50 ms per array index: with three pairs the
        // moves are at t + 100 and t + 200, and the up is at t + 300.
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int n = xy.length;
        // The up is at the last pair; with a single pair no move is sent, so a down and an up at
        // one point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * n, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
        TestHost.idle(400); // past the double-tap timeout

    }

    @Test
    public void quickSettings() {
        MainActivity main = Flow.mainWithHeadset("battery_percent", "55", "nc", "true", "eq", "false", "sound_effect", "false");
        ProgressWheel wheel = main.findViewById(R.id.progressBarTwo);
        // 55 percent maps to 55 * 3.6 = 198 degrees of the wheel, cast to int.
        TestHost.waitFor(() -> wheel.getProgress() == (int) (55 * 3.6), 10000);
        View anc = main.findViewById(R.id.toggleAnc), eq = main.findViewById(R.id.toggleEq), space = main.findViewById(R.id.toggleSpace);
        anc.performClick();
        eq.performClick();
        space.performClick();
        // Only the last toggle's key is awaited; the other two were clicked first and are checked
        // after it.
        TestHost.waitFor(() -> "true".equals(Flow.headset.get("sound_effect")), 10000);
        assertEquals("false", Flow.headset.get("nc"));
        assertEquals("true", Flow.headset.get("eq"));
        assertFalse(((Checkable) anc).isChecked());
        assertTrue(((Checkable) eq).isChecked() && ((Checkable) space).isChecked());
        // With eq on, the textEq label is enabled.
        assertTrue(main.findViewById(R.id.textEq).isEnabled());
    }

    @Test
    public void noiseControlAndAutoNc() {
        MainActivity main = Flow.mainWithHeadset("features", "2048", "nc_type", "anc", "nc_value", "2", "auto_nc", "false");
        View page = page(main, MainActivity.POSITION_NOISE_CANCELLATION_FRAGMENT);
        // Sizes the surface to 500 x 1000 so the drag below is measured against that height.
        surface(main.getNoiseOpenGLView(), 500, 1000);
        TextView mode = page.findViewById(R.id.tvNoiseMode);
        // nc_type anc with value 2 is shown as the maximum noise cancelling mode.
        assertEquals(main.getString(R.string.noise_cancelling_max), mode.getText().toString());
        drag(page, 250, 100, 250, 300, 250, 500); // two fifths of the view down: two modes towards street mode
        TestHost.waitFor(() -> "off".equals(Flow.headset.get("nc_type")), 10000);
        assertEquals(main.getString(R.string.off), mode.getText().toString());
        View autoNc = main.findViewById(R.id.btn_auto_anc);
        // With features 2048 the auto NC button is expected to be visible.
        assertEquals(View.VISIBLE, autoNc.getVisibility());
        autoNc.performClick();
        TestHost.waitFor(() -> "true".equals(Flow.headset.get("auto_nc")), 10000);
        assertTrue(((Checkable) autoNc).isChecked());
    }

    @Test
    public void thumbEqualizer() {
        MainActivity main = Flow.mainWithHeadset("eq", "false");
        View page = page(main, MainActivity.POSITION_THUMB_EQUALIZER_FRAGMENT);
        // On a 400 x 400 surface the centre is (200, 200), so the drag below ends 100 px to its
        // right.
        surface(main.getThumbOpenGLView(), 400, 400);
        TextView warning = page.findViewById(R.id.warningText);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(main.getString(R.string.turn_effect_on), warning.getText().toString());
        warning.performClick();
        TestHost.waitFor(() -> "true".equals(Flow.headset.get("eq")), 10000);
        assertEquals(View.GONE, warning.getVisibility());
        drag(main.getThumbOpenGLView(), 200, 200, 250, 200, 300, 200); // to half the radius, at 0 degrees
        // Once the drag is sent, the headset's thumb_eq value ends with radius 50 and angle 0.
        TestHost.waitFor(() -> Flow.headset.get("thumb_eq").endsWith(",50,0"), 10000);
        // Element 5 of the native library's array is expected to hold the same 50, within 0.5.
        assertEquals(50, ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(0)[5], 0.5f);
    }

    @Test
    public void concertHall() {
        MainActivity main = Flow.mainWithHeadset("sound_effect", "false", "room_size", "concert", "angle", "90");
        View page = page(main, MainActivity.POSITION_CONCERT_HALL_FRAGMENT);
        TextView warning = page.findViewById(R.id.warningText);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        TestHost.waitFor(() -> "true".equals(Flow.headset.get("sound_effect")), 10000);
        assertEquals(View.GONE, warning.getVisibility());
        ConcertHallEffect hall = page.findViewById(R.id.concertHall);
        // The room areas are private RectFs read by reflection; index 3 is the one the test calls
        // silent.
        RectF silent = ((RectF[]) ReflectionHelpers.getField(hall, "mRectFRooms"))[3];
        // One pair gives a tap at the centre of that room, which selects it.
        drag(hall, silent.centerX(), silent.centerY());
        TestHost.waitFor(() -> "silent".equals(Flow.headset.get("room_size")), 10000);
        // Starting in the same room, the finger moves 200 px up in two steps to turn the angle
        // away from 90.
        drag(hall, silent.centerX(), silent.centerY(), silent.centerX(), silent.centerY() - 100, silent.centerX(), silent.centerY() - 200);
        TestHost.waitFor(() -> !"90".equals(Flow.headset.get("angle")), 10000);
        // The view's current angle and the headset's value agree as text.
        assertEquals(Flow.headset.get("angle"), String.valueOf(hall.getCurrentAngle()));
        // The degree label shows the same angle followed by the degree sign.
        assertEquals(Flow.headset.get("angle") + "\u00B0", ((TextView) page.findViewById(R.id.degree)).getText().toString());
    }
}
