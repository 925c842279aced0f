/*
 * Shows the progress of a firmware or voice-prompt (TTS) update in three stages (download,
 * transfer to the headset, installation), driven by broadcasts. onCreate picks the mode from the
 * launch intent, registers the receivers and, if the network is up, asks the Connector to start
 * the update. Progress broadcasts go through onActionReceive to the per-stage bar setters, and a
 * result broadcast opens a dialog whose OK button closes the screen. Back presses are intercepted
 * while the update runs, and onDestroy unregisters the receivers and deletes the update files only
 * after a plain success state.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.bluetooth.UpdateManager;
import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ParrotFile;
import com.rennobex.parrotaudiosuite.xmlparser.Version;
import com.renrinix.zik2.R;

public class UpdatingFirmwareActivity extends BaseActivity {
    /**
     * Both codes are sent in the KEY_UPDATE extra and passed on to startUpdate; a missing extra
     * counts as a firmware update.
     */
    public final static int EXTRA_FW_UPDATE = 1;
    public final static int EXTRA_TTS_UPDATE = 2;
    public final static String KEY_UPDATE = "update";
    private static final String TAG = UpdatingFirmwareActivity.class.getSimpleName();
    /**
     * For example, an extra of 2 makes this false and switches titles, texts and analytics labels
     * to the TTS variant.
     */
    boolean isFwUpdate;
    private LinearLayout linearPercentTransfer, linearPercentInstallation;
    private ParrotTextView textPercentDownload, textPercentTransfer, textPercentInstallation;
    private ProgressBar progressBarDownload, progressBarTransfer, progressBarInstallation;
    /**
     * These action strings must match the case labels in onActionReceive and the check in
     * mMessageReceiver, or the events are ignored.
     */
    private IntentFilter filterDownload = new IntentFilter("com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_DOWNLOAD_PROGRESS");
    private IntentFilter filterTransfer = new IntentFilter("com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_TRANSFER_PROGRESS");
    private IntentFilter filterInstallation = new IntentFilter("com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_INSTALLATION_PROGRESS");
    private IntentFilter filterMessage = new IntentFilter("com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_MES");
    private View alertView;
    private AlertDialog mDialog;
    private AlertDialog mImpossibleDialog;
    private ZikOptions mZikOptions;
    private String updateVersion;
    /**
     * Only onUpdateSuccessfull sets this, so the "successful but not reconnected" state leaves the
     * downloaded files in place on destroy.
     */
    private boolean updateSuccessful = false;
    private Connector mConnector;
    /**
     * Holds the most recent cancel dialog so timerRunnable can close it after the pause delay.
     */
    AlertDialog cancelDialog = null;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onActionReceive(intent);
        }
    };
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_MES")) {
                // A state that matches none of the cases in showNewDialog still opens the result
                // dialog, but with an empty message.
                final int state = intent.getIntExtra("state", 250);
                showMyDialog(state);
            }
        }
    };
    private void onActionReceive(Intent intent) {
        String action = intent.getAction();
        // A single receiver is registered for all three progress filters, so this switch is what
        // routes each event to its stage.
        switch (action) {
            case "com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_DOWNLOAD_PROGRESS":
                setProgresBarDownload(intent.getIntExtra("size", 0));
                break;
            case "com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_TRANSFER_PROGRESS":
                updateFirmwareProgress(intent);
                break;
            case "com.rennobex.parrotaudiosuite.service.ACTION_FIRMWARE_INSTALLATION_PROGRESS":
                updateInstallationProgress(intent);
                break;
        }
    }
    /**
     * A transfer event means the download has finished, so the download bar is forced to 100 (for
     * example, stuck at 97 it jumps to 100 and takes the completed drawable) and the transfer row
     * is revealed.
     */
    private void updateFirmwareProgress(Intent intent) {
        if (linearPercentTransfer.getVisibility() == View.INVISIBLE)
            linearPercentTransfer.setVisibility(View.VISIBLE);
        if (progressBarDownload.getProgress() != 100)
            setProgresBarDownload(100);
        setProgresBarTransfer(intent.getIntExtra("size", 0));
    }
    /**
     * The first installation event fills the transfer bar and reveals the installation row; the
     * second check covers a visible row whose transfer bar never reached 100.
     */
    private void updateInstallationProgress(Intent intent) {
        if (linearPercentInstallation.getVisibility() == View.INVISIBLE) {
            setProgresBarTransfer(100);
            linearPercentInstallation.setVisibility(View.VISIBLE);
        }
        if (progressBarTransfer.getProgress() != 100)
            setProgresBarTransfer(100);
        setProgresBarInstallation(intent.getIntExtra("size", 0));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flag is set before super.onCreate so the screen stays on for the whole
        // update.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // The drawer is locked closed so navigation cannot leave this screen mid-update.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        initActionBar(R.layout.actionbar_updating_firmware);
        final RelativeLayout layout = (RelativeLayout) mActionBar.getCustomView().findViewById(R.id.parent);
        layout.setBackgroundColor(Color.BLACK);
        ((TextView) mActionBar.getCustomView().findViewById(R.id.action_bar_title)).setTextColor(Color.WHITE);
        mZikOptions = ZikOptions.getInstance(this);
        isFwUpdate = (getIntent().getIntExtra(KEY_UPDATE, EXTRA_FW_UPDATE) == EXTRA_FW_UPDATE);
        ParrotTextView textStep = (ParrotTextView) findViewById(R.id.textStep);
        if (isFwUpdate) {
            // Kept here because saveCurrentVersion writes it later, once a success state arrives.
            updateVersion = mZikOptions.getZikFwUpdate().getAvailableUpdate();
            setTitle(getResources().getString(R.string.software_update));
            String newVersionName = getResources().getText(R.string.updating_firmware_to) + " "
                    + mZikOptions.getZikFwUpdate().getAvailableUpdate();
            textStep.setText(newVersionName);
        } else {
            setTitle(getResources().getString(R.string.tts_title));
            textStep.setText(mCloudOptions.getSelectedTTS().getLanguage());
        }
        textPercentDownload = (ParrotTextView) findViewById(R.id.textPercentDownload);
        progressBarDownload = (ProgressBar) findViewById(R.id.progressBarDownload);
        linearPercentTransfer = (LinearLayout) findViewById(R.id.linearUpdateTransfer);
        textPercentTransfer = (ParrotTextView) findViewById(R.id.textPercentTransfer);
        progressBarTransfer = (ProgressBar) findViewById(R.id.progressBarTransfer);
        linearPercentInstallation = (LinearLayout) findViewById(R.id.linearUpdateInstallation);
        textPercentInstallation = (ParrotTextView) findViewById(R.id.textPercentInstallation);
        progressBarInstallation = (ProgressBar) findViewById(R.id.progressBarInstallation);
        // All receivers are registered before startUpdate so no early progress or result broadcast
        // is missed.
        registerReceiver(mReceiver, filterDownload);
        registerReceiver(mReceiver, filterTransfer);
        registerReceiver(mReceiver, filterInstallation);
        registerReceiver(mMessageReceiver, filterMessage);
        mConnector = Connector.getInstance(this);
        hideDrawerIndicator();
        // Without a network the update is never started; the receivers stay registered and are
        // still removed in onDestroy.
        if (!NetworkUtil.isNetworkConnected(this)) {
            AlertDialogManager.showNoInternetAlertWithFinish(this).show();
        } else {
            if (isFwUpdate) {
                mConnector.startUpdate(EXTRA_FW_UPDATE);
            } else {
                mConnector.startUpdate(EXTRA_TTS_UPDATE);
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Must mirror the registrations in onCreate, which happen on every path, including the
        // no-network one.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mMessageReceiver);
        clearFirmwareFile();
        super.onDestroy();
    }
    public void clearFirmwareFile() {
        if (updateSuccessful) {
            ParrotFile.deleteFiles(this);
        }
    }
    /**
     * ProgressBar clamps the value to its range, so the completed drawable is chosen from the
     * stored progress rather than from the raw argument.
     */
    private void setProgresBarDownload(int progres) {
        textPercentDownload.setText(String.valueOf(progres) + " " + getString(R.string.percent));
        progressBarDownload.setProgress(progres);
        if (progressBarDownload.getProgress() == 100) {
            progressBarDownload.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_bar_comleted));
        }
    }
    private void setProgresBarTransfer(int progres) {
        textPercentTransfer.setText(String.valueOf(progres) + " " + getString(R.string.percent));
        progressBarTransfer.setProgress(progres);
        if (progressBarTransfer.getProgress() == 100)
            progressBarTransfer
                    .setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_bar_comleted));
    }
    private void setProgresBarInstallation(int progres) {
        textPercentInstallation.setText(String.valueOf(progres) + " " + getString(R.string.percent));
        progressBarInstallation.setProgress(progres);
        if (progressBarInstallation.getProgress() == 100)
            progressBarInstallation.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_bar_comleted));
    }
    /**
     * A result replaces any "cannot cancel" notice, and only one result dialog shows at a time: a
     * state that arrives while one is open is dropped.
     */
    private void showMyDialog(final int state) {
        DLog.e("UpdatingFirmwareActivity", state + "  showMyDialog");
        if (mImpossibleDialog != null && mImpossibleDialog.isShowing()) {
            mImpossibleDialog.dismiss();
        }
        if (mDialog == null || !mDialog.isShowing()) {
            showNewDialog(state);
        }
    }
    @Override
    public void reloadColor() {
    }
    /**
     * createAlert reassigns alertView, so the lookups below must come after it to reach the new
     * dialog's views.
     */
    protected void showNewDialog(int state) {
        mDialog = createAlert();
        final ParrotTextView message = (ParrotTextView) alertView.findViewById(R.id.message);
        final ParrotButton btnOk = (ParrotButton) alertView.findViewById(R.id.btnOk);
        btnOk.setVisibility(View.VISIBLE);
        final StringBuilder sb = new StringBuilder();
        switch (state) {
            case UpdateManager.ACTION_ERROR:
                sb.append(getString(R.string.installation_failed));
                break;
            // Only this state marks the update successful, which later triggers file deletion on
            // destroy.
            case UpdateManager.ACTION_SUCCESSFUL:
                onUpdateSuccessfull();
                sb.append(getString(R.string.installation_successful));
                break;
            // Saves the version and clears the update flag like a full success, but leaves the
            // files, and the message asks the user to reconnect.
            case UpdateManager.ACTION_SUCCESSFUL_BUT_NOT_RECONNECT:
                onUpdateSuccessfullButNotReconnect();
                sb.append(getString(R.string.installation_successful)).append(" ").append(getString(R.string.zik_reconnect));
                break;
            // Fills the installation bar and shows the success-and-reconnect text, yet neither
            // saves the version nor marks success.
            case UpdateManager.ACTION_UNEXPECTED_ERROR:
                setProgresBarInstallation(100);
                sb.append(getString(R.string.installation_successful)).append(" ").append(getString(R.string.zik_reconnect));
                break;
        }
        message.setText(sb.toString());
        // Not cancelable, so only OK closes it, and that also finishes the activity.
        mDialog.setCancelable(false);
        mDialog.show();
    }
    private void onUpdateSuccessfullButNotReconnect() {
        setProgresBarInstallation(100);
        if (isFwUpdate) {
            saveCurrentVersion();
            mZikOptions.getZikFwUpdate().setRequireNewFirmware(false);
        }
    }
    private void onUpdateSuccessfull() {
        updateSuccessful = true;
        setProgresBarInstallation(100);
        if (isFwUpdate) {
            saveCurrentVersion();
            mZikOptions.getZikFwUpdate().setRequireNewFirmware(false);
        }
    }
    /**
     * Its OK button only dismisses the dialog, so the user stays on the update screen; it also
     * overwrites the shared alertView field.
     */
    public AlertDialog createAlertUpdateImpossible() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertView = LayoutInflater.from(this).inflate(R.layout.parrot_alert_dialog, null);
        alertDialogBuilder.setCancelable(true);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(alertView);
        final TextView tvMessage = (TextView) alertView.findViewById(R.id.message);
        tvMessage.setText(getString(R.string.cancel_update_impossible));
        final ParrotButton btnOk = (ParrotButton) alertView.findViewById(R.id.btnOk);
        btnOk.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        return alertDialog;
    }
    /**
     * The OK handler reads the mDialog field, so it depends on showNewDialog storing this return
     * value in mDialog before the button can be tapped.
     */
    public AlertDialog createAlert() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertView = LayoutInflater.from(this).inflate(R.layout.parrot_alert_dialog, null);
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(alertView);
        final ParrotButton btnOk = (ParrotButton) alertView.findViewById(R.id.btnOk);
        btnOk.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                finish();
            }
        });
        return alertDialog;
    }
    /**
     * The local alertView shadows the field so the result dialog's view is not disturbed. Cancel
     * and dismiss both clear the pause, so the paused transfer resumes however the dialog closes,
     * including by the timer.
     */
    private void showCancelDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View alertView = LayoutInflater.from(this).inflate(R.layout.parrot_alert_dialog, null);
        alertDialogBuilder.setCancelable(true);
        cancelDialog = alertDialogBuilder.create();
        cancelDialog.setView(alertView);
        cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                connector.setUpdatingPause(false);
            }
        });
        cancelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                connector.setUpdatingPause(false);
            }
        });
        ParrotTextView message = (ParrotTextView) alertView.findViewById(R.id.message);
        message.setText(R.string.dialog_cancel_installation);
        LinearLayout btnLayout = (LinearLayout) alertView.findViewById(R.id.btnYesNoContainer);
        btnLayout.setVisibility(View.VISIBLE);
        ParrotButton positiveButton = (ParrotButton) alertView.findViewById(R.id.btnYes);
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes aborts only if download or transfer is still running; if the update has
                // moved past them, it just closes the dialog.
                if (connector.isFirmwareDownloading() || connector.isFirmwareTransferingToZik()) {
                    connector.cancelDownloadingOrUpdating();
                    finish();
                } else cancelDialog.dismiss();
            }
        });
        ParrotButton negativeButton = (ParrotButton) alertView.findViewById(R.id.btnNo);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.dismiss();
            }
        });
        cancelDialog.show();
    }
    @Override
    public void onBackPressed() {
        // There are three cases: download or transfer may be cancelled, installation cannot be
        // left, and otherwise normal back handling applies.
        if (connector.isFirmwareDownloading() || connector.isFirmwareTransferingToZik()) {
            try {
                showCancelDialog();
            } catch (IllegalArgumentException e) {
                DLog.e(TAG, TAG, e);
            }

            // Only the transfer is paused, and the timer closes the dialog after 5000 ms. For
            // example, after pressing back during transfer and not answering for 5 s, the dismiss
            // listener unpauses and the transfer continues.
            if (connector.isFirmwareTransferingToZik()) {
                connector.setUpdatingPause(true);
                timerHandler.postDelayed(timerRunnable, 5000);
            }
        } else if (connector.isFirmwareUpdatingMode()) {
            // The headset is installing the update; leaving is not allowed
            mImpossibleDialog = createAlertUpdateImpossible();
            mImpossibleDialog.show();
        } else {
            super.onBackPressed();
        }
    }
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Null until showCancelDialog first runs, so a timer firing without a dialog does
            // nothing.
            if (cancelDialog != null) {
                try {
                    cancelDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    DLog.e(TAG, TAG, e);
                }

                // Drops any other pending runs of this runnable, such as those queued by repeated
                // back presses.
                timerHandler.removeCallbacks(timerRunnable);
            }
        }
    };
    /**
     * Replaces only the sip6 part of the stored software version with the version captured in
     * onCreate, then writes it back.
     */
    private void saveCurrentVersion() {
        DLog.e("com.rennobex.parrotaudiosuite.activities_UpdatingFirmwareActivity.java", "saveCurrentVersion " + updateVersion);
        Version v = mZikOptions.getSoftwareVersion();
        v.setSip6(updateVersion);
        mZikOptions.setSoftwareVersion(v);
    }
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_zik_updating_firmware;
    }
    /**
     * The screen name follows the mode chosen in onCreate, so a firmware or TTS view is reported
     * on each resume.
     */
    @Override
    protected void onResume() {
        // track screen view
        if (isFwUpdate)
            mAnalytics.trackScreen("FW Update");
        else
            mAnalytics.trackScreen("TTS installation");
        super.onResume();
    }
    @Override
    protected void
    onPause() {
        // Reports the time tracker's duration under the same label that onResume used.
        if (isFwUpdate)
            mAnalytics.trackTime("FW Update", "Settings", mTimeTracker.getDuration());
        else
            mAnalytics.trackTime("TTS installation", "Settings", mTimeTracker.getDuration());
        super.onPause();
    }
}
