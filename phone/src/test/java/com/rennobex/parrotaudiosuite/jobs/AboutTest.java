package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.LoginActivity;
import com.rennobex.parrotaudiosuite.activities.SettingsActivity;
import com.rennobex.parrotaudiosuite.activities.TermOfUseActivity;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

/** Settings' about screen: versions, terms, privacy, the hidden server switch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HeadsetApp.class)
public class AboutTest {

    @Test
    public void aboutScreen() throws Exception {
        TestHost.cloud().store.firmware.put("zik2", "2.40");
        ActivityController<? extends Activity> splash = TestHost.launch();
        TestHost.headset("version", "1.50");
        Activity main = TestHost.followFinished(splash, 20000).get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 6, 6);
        SettingsActivity settings = TestHost.follow(main, SettingsActivity.class, 10000).get();
        settings.findViewById(R.id.ll_about).performClick();
        TestHost.idle(500);
        TextView app = settings.findViewById(R.id.tvAppVersion);
        TextView headset = settings.findViewById(R.id.tvZikFirmwareVersion);
        TextView available = settings.findViewById(R.id.tvZikAvailableVersion);
        assertEquals("2.5.0", app.getText().toString());
        assertEquals("Version 1.50", headset.getText().toString());
        TestHost.waitFor(() -> "2.40".contentEquals(available.getText()), 10000);

        settings.findViewById(R.id.rl_legal_notes).performClick();
        TermOfUseActivity terms = TestHost.follow(settings, TermOfUseActivity.class, 10000).get();
        String page = shadowOf((WebView) terms.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertEquals("file:///android_asset/terms_of_use_en.htm", page);
        try (InputStream in = terms.getAssets().open("terms_of_use_en.htm")) {
            assertTrue(in.read() >= 0);
        }
        settings.findViewById(R.id.rl_policy_privacy).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(settings.getString(R.string.privacy_policy_uri), privacy.getDataString());

        // five taps on the version row ask for the password; a wrong one changes nothing, "Parrot" unlocks
        View versionRow = settings.findViewById(R.id.lnVersion);
        View server = settings.findViewById(R.id.lnServer);
        for (String password : new String[] {"parrot", "Parrot"}) {
            for (int i = 0; i < 5; i++) {
                versionRow.performClick();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.edtPass)).setText(password);
            dialog.findViewById(R.id.btnOk).performClick();
            assertEquals("parrot".equals(password) ? View.GONE : View.VISIBLE, server.getVisibility());
        }
        assertEquals("2.5.0_PROD", app.getText().toString());
        CloudOptions cloud = CloudOptions.getInstance(settings);
        String demoToken = cloud.getDemoToken();
        settings.findViewById(R.id.tgl_debug_mode).performClick();
        assertTrue(AppConfig.isDebug());
        assertEquals("2.5.0_VALID", app.getText().toString());
        TestHost.follow(settings, LoginActivity.class, 10000).get();
        TestHost.waitFor(() -> cloud.getDemoToken() != null && !cloud.getDemoToken().equals(demoToken), 10000);
    }
}
