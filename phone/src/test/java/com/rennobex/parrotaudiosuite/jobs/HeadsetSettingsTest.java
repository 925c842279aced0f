/*
 * Drives the settings screen, the drawer's flight mode row and the battery notification service
 * against a headset whose values are read back through Flow.headset. The settings test opens one
 * row's sub-screen at a time with open and changes it by text, toggle or a dragged picker. It then
 * waits until the headset holds the new value and goes back to read the value the row shows. The
 * helpers idle the looper after acting, so the next step sees settled views.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennobex.parrotaudiosuite.activities.BaseActivity;
import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.activities.SettingsActivity;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.host.Flow;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.service.BatteryService;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The headset settings, flight mode and the battery notifications, with the headset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HeadsetApp.class)
public class HeadsetSettingsTest {

    /** Opens the settings row's screen. */
    private static View open(SettingsActivity settings, int row) {
        // The sub-screen is looked up inside fragment_container after half a second of idling, so
        // the caller finds its views there.
        settings.findViewById(row).performClick();
        TestHost.idle(500);
        return settings.findViewById(R.id.fragment_container);
    }

    /** Drags the number picker's wheel up by the given number of rows (down if negative) and lets it go slowly. */
    private static void pick(NumberPicker picker, int rows) {
        // One row is taken as a third of the picker's height; with a height of 300 and rows = 2, y
        // = 150 and to = 150 - 40 - 200 = -90, so the finger first moves 40 px and then 200 px
        // more.
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f, to = y - 40 - rows * picker.getHeight() / 3f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {y, y - 40, to, to, to}; // past the touch slop, then the rows
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // All events share down time t and are stamped 500 ms apart, so the last moves before
            // the lift give the wheel little speed to fling with.
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 500 * i, actions[i], x, ys[i], 0));
        }
        TestHost.idle(1000);
    }

    /** The value a settings row shows. */
    private static String row(Activity settings, int row) {
        return ((TextView) settings.findViewById(row).findViewById(R.id.tv_value)).getText().toString();
    }

    private static void back(SettingsActivity settings) {
        settings.onBackPressed();
        TestHost.idle(500);
    }

    /** Opens the sub-screen of a settings row, drags its picker by rows, waits for the headset and goes back. */
    private void pickIn(SettingsActivity settings, int row, int picker, int rows, String key, String value) {
        pick(open(settings, row).findViewById(picker), rows);
        TestHost.waitFor(() -> value.equals(Flow.headset.get(key)), 10000);
        back(settings);
    }

    @Test
    public void settings() {
        // features is one decimal string of two bit flags: 4096 | 65536 = 69632.
        MainActivity main = Flow.mainWithHeadset("features", String.valueOf(4096 | 65536), "friendlyname", "Bench", "phone_mode", "anc",
                "phone_mode_value", "2", "head_detection", "true", "auto_connection", "true", "auto_power_off", "0",
                "delay", "100", "tts", "false", "tts_version", "en");
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Opens the settings entry without a real row view; position and id are both the settings
        // position.
        drawer.performItemClick(null, BaseActivity.ITEM_POSITION_SETTINGS, BaseActivity.ITEM_POSITION_SETTINGS);
        SettingsActivity settings = TestHost.follow(main, SettingsActivity.class, 10000).get();

        open(settings, R.id.ll_zikname);
        EditText name = settings.findViewById(R.id.etZikName);
        name.setText("A name of more than thirty-five letters");
        // At 39 characters the name is refused; the wait leaves time for a send to happen, and the
        // check below shows that none did.
        TestHost.idle(1500);
        assertEquals(true, name.getTag()); // shown as refused, not sent
        assertEquals("Bench", Flow.headset.get("friendlyname"));
        name.setText("Studio");
        // Waits on the app's own copy of the name, then checks that the headset got the same one.
        TestHost.waitFor(() -> "Studio".equals(ZikOptions.getInstance(main).getFriendlyName()), 10000);
        assertEquals("Studio", Flow.headset.get("friendlyname"));
        back(settings);
        assertEquals("Studio", row(settings, R.id.ll_zikname));

        // From phone_mode anc, two rows on the picker give off.
        pickIn(settings, R.id.ll_nc_during_call, R.id.npNoiseLevels, 2, "phone_mode", "off");
        assertEquals(settings.getString(R.string.off), row(settings, R.id.ll_nc_during_call));
        settings.findViewById(R.id.ll_presence_sensor).findViewById(R.id.sw_toggle).performClick();
        settings.findViewById(R.id.ll_bt_auto_connect).findViewById(R.id.sw_toggle).performClick();
        // Only the second toggle's key is awaited; the first was clicked earlier, so its change is
        // checked right after.
        TestHost.waitFor(() -> "false".equals(Flow.headset.get("auto_connection")), 10000);
        assertEquals("false", Flow.headset.get("head_detection"));
        // auto_power_off goes from 0 to 10 after two rows, and the row shows it with a min suffix.
        pickIn(settings, R.id.ll_power_off, R.id.npPowerOffTime, 2, "auto_power_off", "10");
        assertEquals("10 min", row(settings, R.id.ll_power_off));
        pickIn(settings, R.id.ll_audio_delay, R.id.np_delay_audio, 1, "delay", "150");
        assertEquals("150 ms", row(settings, R.id.ll_audio_delay));
        // Keeps the object held now, so the wait below can tell when another one replaces it.
        Object version = ZikOptions.getInstance(main).getSoftwareVersion();
        NumberPicker languages = open(settings, R.id.ll_tts).findViewById(R.id.npSpeechRecognitionLanguage);
        // the screen asks the headset's version again and sets the list from its answer
        TestHost.waitFor(() -> ZikOptions.getInstance(main).getSoftwareVersion() != version && languages.getMaxValue() > 0, 10000);
        TestHost.idle(500);
        // tts started false with tts_version en; one row turns speech on, and the row then shows
        // English.
        pick(languages, 1);
        TestHost.waitFor(() -> "true".equals(Flow.headset.get("tts")), 10000);
        back(settings);
        assertEquals("English", row(settings, R.id.ll_tts));
        pick(open(settings, R.id.ll_app_theme).findViewById(R.id.npColorSelect), 1);
        back(settings);
        assertEquals(2, AppConfig.getThemeColor());
        assertEquals(settings.getString(R.string.color_blue), row(settings, R.id.ll_app_theme));
    }

    /** The flight mode toggle of the drawer's row, scrolled into view. */
    private static ToggleButton flightToggle(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Scrolls the drawer so the flight mode row has a view; a ListView only holds views for
        // rows on screen.
        drawer.setSelection(BaseActivity.ITEM_POSITION_FLIGHT_MODE);
        TestHost.idle(100);
        // Child indexes count from the first visible row: for position 5 with row 3 first on
        // screen, the child is at index 2.
        return drawer.getChildAt(BaseActivity.ITEM_POSITION_FLIGHT_MODE - drawer.getFirstVisiblePosition()).findViewById(R.id.toggleFlightMode);
    }

    @Test
    public void flightMode() {
        MainActivity main = Flow.mainWithHeadset("flight_mode", "false", "version", "2.10"); // up to date: no update offer in between
        flightToggle(main).performClick();
        // Confirms the dialog that the toggle opens before anything is sent.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnYes).performClick();
        TestHost.waitFor(() -> "true".equals(Flow.headset.get("flight_mode")), 10000);
        assertTrue(flightToggle(main).isChecked());
        flightToggle(main).performClick(); // turning it off is refused while the headset is connected
        assertTrue(flightToggle(main).isChecked());
        assertEquals(main.getString(R.string.no_zik_connection), TestHost.toast());
        TestHost.idle(1000);
        assertEquals("true", Flow.headset.get("flight_mode"));
    }

    @Test
    public void batteryNotifications() {
        MainActivity main = Flow.mainWithHeadset("friendlyname", "Bench", "battery", "in_use", "battery_percent", "60");
        // Started-service intents without an explicit component are skipped until the first one
        // that has one.
        Intent started;
        do { // the service BaseActivity starts for a connected headset
            started = shadowOf(main).getNextStartedService();
        } while (started.getComponent() == null);
        assertEquals(BatteryService.class.getName(), started.getComponent().getClassName());
        // Robolectric doesn't run started services by itself, so the service is built from the
        // captured intent and started with flags 0 and start id 1.
        Robolectric.buildService(BatteryService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        TestHost.waitFor(() -> notifications.getNotification(BatteryService.NOTIFICATION_ID) != null, 10000);
        Notification level = notifications.getNotification(BatteryService.NOTIFICATION_ID);
        assertEquals("Bench", shadowOf(level).getContentTitle().toString());
        assertEquals("Battery 60%", shadowOf(level).getContentText().toString());
        // Changes the stored level and pushes the battery get path to the app, which then posts
        // the low-battery notification and updates the regular one.
        Flow.headset.put("battery_percent", "3");
        Flow.headset.push("/api/system/battery/get");
        TestHost.waitFor(() -> notifications.getNotification(BatteryService.NOTIFICATION_ID_LOW_BATTERY) != null, 10000);
        assertEquals("Battery 3%", shadowOf(notifications.getNotification(BatteryService.NOTIFICATION_ID)).getContentText().toString());
    }
}
