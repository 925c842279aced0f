/*
 * Runs the firmware update from the headset's version report to the end of the transfer, with a
 * shadowed DownloadManager. Main is reached from Splash and has to offer the cloud's firmware for
 * the reported version; accepting the offer opens the updating screen, which enqueues a download.
 * The test plays DownloadManager's part by hand: it fetches the file from the request's URI,
 * writes it to the destination, marks the request done and broadcasts completion. It then waits
 * for the headset to store the firmware and checks that both progress texts end equal.
 */
package com.rennobex.parrotaudiosuite.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.activities.UpdatingFirmwareActivity;
import com.rennobex.parrotaudiosuite.entity.ZikFwUpdate;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.host.HeadsetApp;
import com.rennobex.parrotaudiosuite.host.TestHost;
import com.renrinix.zik2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import cloud.CloudServer;
import headset.HeadsetStandIn;

/** The firmware update check, its download, the transfer to the headset and the progress shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HeadsetApp.class, shadows = FirmwareUpdateTest.Downloads.class)
public class FirmwareUpdateTest {

    /**
     * Robolectric's DownloadManager as a device reports it: the size is unknown (-1) until the
     * transfer starts, and the cursor's int columns read the same values as its long ones.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * Sets the size to -1 on the request before the superclass records it, so the app first
         * sees an unknown size.
         */
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            ((ShadowRequest) Shadow.extract(request)).setTotalSize(-1);
            return super.enqueue(request);
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The wrapped cursor delegates everything except getInt, which reads the same column
            // as a long.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    return (int) getLong(column);
                }
            };
        }
    }

    @Test
    public void checkDownloadAndTransfer() throws Exception {
        CloudServer cloud = TestHost.cloud();
        ActivityController<? extends Activity> splash = TestHost.launch();
        // The headset reports device type 3 and version 1.00, so an update has to be offered.
        HeadsetStandIn headset = TestHost.headset("device_type", "3", "version", "1.00");
        // Waits for Splash to finish and returns the Main it started.
        MainActivity main = (MainActivity) TestHost.followFinished(splash, 10000).get();
        ZikFwUpdate update = ZikOptions.getInstance(main).getZikFwUpdate();
        String offer = main.getString(R.string.upgrade_software_now);
        // Other dialogs may come first, so the wait goes on until the latest one shows the upgrade
        // message.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && offer.contentEquals(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message)).getText()), 10000);
        // The offered update has to be the store's firmware entry for "zik2".
        assertEquals(cloud.store.firmware.get("zik2"), update.getAvailableUpdate());
        AlertDialog suggestion = ShadowAlertDialog.getLatestAlertDialog();
        suggestion.findViewById(R.id.btnYes).performClick();
        Activity updating = TestHost.follow(main, UpdatingFirmwareActivity.class, 10000).get();

        // DownloadManager's part: the file at the request's destination, then its completion
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        TestHost.waitFor(() -> downloads.getRequestCount() > 0, 10000);
        // The first, and here only, request the updating screen enqueued.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(0));
        byte[] firmware;
        // Fetches the firmware from the cloud URL the app asked for.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            firmware = in.readAllBytes();
        }
        Files.write(new File(request.getDestination().getPath()).toPath(), firmware);
        request.setBytesSoFar(firmware.length);
        request.setTotalSize(firmware.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Completion is announced for download id 0, the id that goes with the request read above.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));

        TextView downloaded = updating.findViewById(R.id.textPercentDownload), transferred = updating.findViewById(R.id.textPercentTransfer);
        TestHost.waitFor(() -> "ok".equals(headset.get("fw_state")), 20000);
        TestHost.waitFor(() -> transferred.getText().toString().startsWith("100 "), 10000);
        // The headset stored as many bytes as were downloaded.
        assertEquals(String.valueOf(firmware.length), headset.get("fw_stored"));
        // At the end the download and transfer percentages read the same text.
        assertEquals(transferred.getText().toString(), downloaded.getText().toString());
    }
}
