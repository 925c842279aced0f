package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.HelpActivity;
import com.rennobex.parrotaudiosuite.activities.SupportActivity;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cloud.CloudServer;

/** Help, FAQ and the hotline form with its log upload; the store link for the region and device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HeadsetApp.class)
public class SupportTest {

    private static void pick(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The short idle lets the dialog's choice reach the form before the next step.
        TestHost.idle(100);
    }

    /** Taps send and returns the message shown (the app shows at most one toast each 3 s of real time). */
    private static String send(Activity support) {
        // waitFor polls the real clock here, so this is a 3.1 s wait, 100 ms beyond the toast
        // interval.
        long end = System.currentTimeMillis() + 3100;
        TestHost.waitFor(() -> System.currentTimeMillis() > end, 10000);
        support.findViewById(R.id.bottomSend).performClick();
        return TestHost.toast();
    }

    @Test
    public void helpHotlineAndStore() throws Exception {
        CloudServer cloud = TestHost.cloud();
        ActivityController<? extends Activity> splash = TestHost.launch();
        TestHost.headset("version", "3.10", "device_type", "5");
        Activity main = TestHost.followFinished(splash, 20000).get();
        ListView drawer = main.findViewById(R.id.left_drawer);

        // Drawer position 5, passed as both position and id, opens Help.
        drawer.performItemClick(null, 5, 5);
        HelpActivity help = TestHost.follow(main, HelpActivity.class, 5000).get();
        help.findViewById(R.id.btnFAQ).performClick();
        // The FAQ button starts an intent whose data is the FAQ string for this headset.
        assertEquals(help.getString(R.string.zik3_faq), shadowOf(help).getNextStartedActivity().getDataString());
        help.findViewById(R.id.btnSupport).performClick();
        SupportActivity support = TestHost.follow(help, SupportActivity.class, 5000).get();

        // the form's checks, in the code's order, each with its message
        assertEquals(support.getString(R.string.correct_email), send(support));
        ((TextView) support.findViewById(R.id.edtEmail)).setText("sam.rivers@users.example");
        support.findViewById(R.id.tvProductType).performClick();
        // The negative button leaves the product undefined, so that check fails; the positive
        // button then picks a product and moves the failure on to the comment.
        pick(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(support.getString(R.string.undefined_product), send(support));
        support.findViewById(R.id.tvProductType).performClick();
        pick(AlertDialog.BUTTON_POSITIVE);
        assertEquals(support.getString(R.string.no_comment), send(support));
        ((TextView) support.findViewById(R.id.etDescription)).setText("No sound on the left side");
        // With a description but no names, the general all-fields message comes back.
        assertEquals(support.getString(R.string.all_field_required), send(support));
        ((TextView) support.findViewById(R.id.edtName)).setText("Sam");
        ((TextView) support.findViewById(R.id.edtFamilyName)).setText("Rivers");
        support.findViewById(R.id.tvProblemType).performClick();
        pick(AlertDialog.BUTTON_POSITIVE);

        // the log the app's logcat capture writes (no logcat on this host) goes zipped to the report bucket
        File log = new File(support.getExternalFilesDir(null), "my_app.log");
        Files.write(log.toPath(), "I/Bench: left side silent\n".getBytes(StandardCharsets.UTF_8));
        // After a valid send, the success view replaces the form and the log file is deleted.
        support.findViewById(R.id.bottomSend).performClick();
        TestHost.waitFor(() -> support.findViewById(R.id.tvSuccess).getVisibility() == View.VISIBLE, 20000);
        assertEquals(View.GONE, support.findViewById(R.id.rlContents).getVisibility());
        assertFalse(log.exists());
        Map<String, String> report = cloud.store.reports.values().iterator().next();
        assertEquals("No sound on the left side", report.get("pb_description"));
        // 101 is the product id recorded after the positive pick above.
        assertEquals("101", report.get("product_id"));
        // The report's key is also the path under the cloud's URL where the uploaded zip is
        // served.
        String key = cloud.store.reports.keySet().iterator().next();
        try (InputStream in = new URL(cloud.url() + "/" + key).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry = zip.getNextEntry();
            // The first zip entry is my_app.log, with the written bytes unchanged.
            assertEquals("my_app.log", entry.getName());
            assertEquals("I/Bench: left side silent\n", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }

        // the store, for this phone's region and language and the headset's type
        drawer.performItemClick(null, 4, 4);
        // Drawer position 4 opens the store as a view intent.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // US and en come from the host's region and language, and model=3 comes from the headset.
        assertEquals("https://store.example.com/US/en/headset?model=3", store.getDataString());
    }
}
