/*
 * Shows the app version, the firmware version of the connected device and any available firmware
 * update, and links to the terms of use and the privacy policy. onCreateView wires the views and
 * listeners. onResume and the receiver set in initParentFragmentData both call updateData, which
 * picks labels from the device link and network state. Tapping the version row five times, when
 * AppConfig allows it, opens a password dialog or reveals the server toggle; flipping that toggle
 * resets cached data, re-authenticates and re-runs the update checks in checkAvailableFwVersion.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.rennobex.parrotaudiosuite.activities.BaseActivity;
import com.rennobex.parrotaudiosuite.activities.TermOfUseActivity;
import com.rennobex.parrotaudiosuite.activities.UpdatingFirmwareActivity;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.database.TableFeaturedPresetAdapter;
import com.rennobex.parrotaudiosuite.entity.ZikFwUpdate;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.renrinix.zik2.R;

public class SoftwareUpdateFragment extends SettingsParentFragment {
    /**
     * Compared against the trimmed text typed in the password dialog before the server toggle is
     * revealed.
     */
    public static final String PASS = "Parrot";

    ParrotButton btnOk;

    EditText edtPass;

    /**
     * Built lazily on the fifth version-row click and reused afterwards, so createAlert runs at
     * most once per fragment instance.
     */
    private AlertDialog mAlertDialog;

    private Connector connector;

    private BaseActivity mContext;

    LinearLayout lnVersion;
    LinearLayout lnServer;

    CloudOptions cloudOptions;

    private CloudManager mCloudManager;

    ParrotTextView tvAppVersion;

    private ZikOptions zikOptions;

    TableFeaturedPresetAdapter tableFeaturedPresetAdapter;

    private ToggleButton tglDebugMode;

    private ParrotTextView tvZikAvailableVersion;

    private ParrotTextView tvZikFirmwareVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_software_versions, container, false);

        // These actions go into the parent's filter; the receiver set just below calls updateData
        // for any broadcast it gets, so device state, update and connectivity changes all refresh
        // the labels.
        filter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        filter.addAction("PARROT_ACTION_AVAILABLE_UPDATE");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        initParentFragmentData();
        connector = Connector.getInstance(getActivity());
        zikOptions = ZikOptions.getInstance(getActivity());
        // mContext must be set here, before the singletons below and every listener that
        // dereferences it.
        mContext = (BaseActivity) getActivity();

        cloudOptions = CloudOptions.getInstance(mContext);
        mCloudManager =
                CloudManager.getInstance(mContext);

        lnServer = (LinearLayout) rootView.findViewById(R.id.lnServer);
        // Stays hidden until enableChangeServerConfig makes it visible.
        lnServer.setVisibility(View.GONE);
        tglDebugMode = (ToggleButton) rootView.findViewById(R.id.tgl_debug_mode);

        RelativeLayout termOfUse = (RelativeLayout) rootView.findViewById(R.id.rl_legal_notes);
        // accesibility
        termOfUse.setContentDescription(getString(R.string.condition_of_use) + " " + getString(R.string.button));
        termOfUse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TermOfUseActivity.class));
            }
        });

        tvAppVersion = (ParrotTextView) rootView.findViewById(R.id.tvAppVersion);

        tvAppVersion.setText(getActivity().getResources().getString(R.string.app_version_name));

        tableFeaturedPresetAdapter = new TableFeaturedPresetAdapter(mContext);

        lnVersion = (LinearLayout) rootView.findViewById(R.id.lnVersion);
        // Without this listener the version row ignores taps, and the server toggle can never be
        // reached.
        if (AppConfig.isServerSwitchEnabled()) {
            lnVersion.setOnClickListener(this.enableDebugClickListener);
        }
        tvZikFirmwareVersion = (ParrotTextView) rootView.findViewById(R.id.tvZikFirmwareVersion);
        tvZikAvailableVersion = (ParrotTextView) rootView.findViewById(R.id.tvZikAvailableVersion);

        LinearLayout lnFwUpdate = (LinearLayout) rootView.findViewById(R.id.ln_fw_update);
        lnFwUpdate.setOnClickListener(updateClickListener);

        RelativeLayout btnPrivacyPolicy = (RelativeLayout) rootView.findViewById(R.id.rl_policy_privacy);
        // accesibility
        btnPrivacyPolicy.setContentDescription(getString(R.string.privacy_policy) + " " + getString(R.string.button));
        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPrivacyPolicy();
            }
        });

        return rootView;
    }

    private void goToPrivacyPolicy() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        String uriString = getResources().getString(R.string.privacy_policy_uri);
        browserIntent.setData(Uri.parse(uriString));
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it; NEW_TASK
        // opens it in its own task.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    private void initParentFragmentData() {
        screenNameForAnalytics = "App Versions setting";
        // Any broadcast that reaches this receiver triggers a full label refresh, whatever its
        // action.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateData();
            }
        };
    }

    /**
     * Each call overwrites the edtPass and btnOk fields with the new dialog's views, so
     * onClickListener always reads the most recently created dialog.
     */
    public AlertDialog createAlert(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        View alertview = LayoutInflater.from(mContext).inflate(R.layout.parrot_password_dialog, null);
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(alertview);
        ParrotTextView message = (ParrotTextView) alertview.findViewById(R.id.message);
        message.setText(msg);
        edtPass = (EditText) alertview.findViewById(R.id.edtPass);
        btnOk = (ParrotButton) alertview.findViewById(R.id.btnOk);
        btnOk.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(onClickListener);
        return alertDialog;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog closes whatever was typed; a wrong entry just does nothing, and the user
            // must tap the version row five more times to retry.
            mAlertDialog.dismiss();
            String pass = edtPass.getText().toString().trim();
            if (PASS.equals(pass)) {
                enableChangeServerConfig();
            }
        }
    };

    private void checkAvailableFwVersion() {
        ZikFwUpdate zikFwUpdate = zikOptions.getZikFwUpdate();
        // Resets the suggestion counter before every check, so it restarts from zero after a
        // server switch.
        zikFwUpdate.setSuggestUpdateCount(0);
        // A firmware check needs both network and the device link; if either is missing, the flag
        // asks for the check to be done later instead of dropping it.
        if (NetworkUtil.isNetworkConnected(mContext) && connector.isConnected()) {
            mCloudManager.handleRequest(CloudManager.EVENT_CHECK_ZIK_AVAILALE_FIMRWARE);
        } else {
            zikFwUpdate.setShouldCheckAvailFirmware(true);
        }
        // The TTS check needs only network; setChecked(false) clears the previous result before a
        // new request.
        if (NetworkUtil.isNetworkConnected(mContext)) {
            cloudOptions.getTtsUpdate().setChecked(false);
            mCloudManager.handleRequest(CloudManager.EVENT_CHECK_TTS_UPDATE);
        }
    }

    private void enableChangeServerConfig() {
        lnServer.setVisibility(View.VISIBLE);
        // The toggle mirrors the current mode, and the version label gets "_VALID" in debug mode
        // or "_PROD" otherwise.
        tglDebugMode.setChecked(AppConfig.isDebug());
        tvAppVersion.setText(getActivity().getResources().getString(R.string.app_version_name_rc)
                + (AppConfig.isDebug() ? "_VALID" : "_PROD"));
        tglDebugMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cached featured presets are wiped first so nothing fetched from the old server
                // survives the switch.
                tableFeaturedPresetAdapter.deleteAll();
                // The mode is stored before the relabel below, which reads AppConfig.isDebug and
                // so shows the new suffix.
                AppConfig.setDebug(tglDebugMode.isChecked());
                tvAppVersion.setText(getActivity().getResources().getString(R.string.app_version_name_rc)
                        + (AppConfig.isDebug() ? "_VALID" : "_PROD"));
                mCloudManager.changeServerConfig();
                cloudOptions.clearDemoToken();
                mContext.performLogoutForceLogin();
                mContext.postOfflinePresets();
                mContext.postOfflineLikes();

                // After the forced logout, a demo authentication runs against the new
                // configuration.
                mCloudManager.handleRequest(CloudManager.EVENT_USER_DEMO_AUTH);
                // Shows "up to date" until the re-check below returns, so the previous server's
                // result is not displayed.
                tvZikAvailableVersion.setText(mContext.getResources().getString(R.string.firmware_is_up_to_date));

                checkAvailableFwVersion();
            }
        });
        // Removing the listener stops further taps from re-running the unlock once the server row
        // is shown.
        lnVersion.setOnClickListener(null);
    }

    private View.OnClickListener enableDebugClickListener = new View.OnClickListener() {
        // Lives in the anonymous listener, so it counts taps for this fragment only and is lost
        // when the fragment is rebuilt.
        int clickCounter = 0;

        @Override
        public void onClick(View view) {
            // the fifth click on the version row unlocks the server switch, behind a password if the app config requires one
            clickCounter++;
            if (clickCounter == 5) {
                if (AppConfig.isServerSwitchRequirePass()) {
                    if (mAlertDialog == null) {
                        mAlertDialog = createAlert(mContext.getResources()
                                .getString(R.string.input_pass));
                    }
                    // Only the password path resets the counter; on the other path the listener is
                    // removed, so no sixth tap can arrive.
                    clickCounter = 0;
                    // Clears text left over from an earlier attempt, since the same dialog is
                    // reused.
                    edtPass.setText("");
                    mAlertDialog.show();
                } else {
                    enableChangeServerConfig();
                }
            }
        }
    };

    private View.OnClickListener updateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Does nothing unless the device is connected and the network is up.
            if (zikOptions.isConnected() && NetworkUtil.isNetworkConnected(mContext)) {
                ZikOptions.BatteryState batteryState = zikOptions.getBatteryLevelType();
                // Below 20% the update is refused unless the battery is charging: at 15% while
                // discharging a toast appears, at 15% while charging the check goes on to the
                // update URL.
                if ((zikOptions.getmBatteryLevelInPercent() < 20) && (batteryState != ZikOptions.BatteryState.CHARGING)) {
                    ToastManager.show(mContext, R.string.battery_low);
                } else if (zikOptions.getZikFwUpdate().getUrlAvailableUpdate() != null && zikOptions.getZikFwUpdate().isRequireNewFirmware()) {
                    final Intent intent = new Intent();
                    intent.setClass(mContext, UpdatingFirmwareActivity.class);
                    intent.putExtra("update", 1);
                    mContext.startActivity(intent);
                }
            }
        }
    };


    @Override
    public void onResume() {
        // The labels are refreshed before super.onResume, so they are current whenever the
        // fragment comes back.
        updateData();
        super.onResume();
    }

    protected void updateData() {
        // With no device link, both labels show the no-connection text and no firmware data is
        // read.
        if (!connector.isConnected()) {
            tvZikFirmwareVersion.setText(getActivity().getResources().getString(R.string.no_zik_connection));
            tvZikAvailableVersion.setText(getActivity().getResources().getString(R.string.no_zik_connection));
        } else if (!NetworkUtil.isNetworkConnected(mContext)) {
            // With the device linked but no network, the installed version is shown and the
            // available-version label reports the missing internet.
            tvZikFirmwareVersion.setText(mContext.getResources().getString(R.string.version) + " " + zikOptions.getSoftwareVersion().getSip6());
            tvZikAvailableVersion.setText(mContext.getResources().getString(R.string.no_internet_connection));
        } else if (connector.isConnected() && NetworkUtil.isNetworkConnected(mContext)) {
            tvZikFirmwareVersion.setText(mContext.getResources().getString(R.string.version) + " " + zikOptions.getSoftwareVersion().getSip6());
            // The update label shows the available version only when the stored update state says
            // new firmware is required.
            if (zikOptions.getZikFwUpdate().isRequireNewFirmware()) {
                tvZikAvailableVersion.setText(zikOptions.getZikFwUpdate().getAvailableUpdate());
            } else {
                tvZikAvailableVersion.setText(mContext.getResources().getString(R.string.firmware_is_up_to_date));
            }
        }
    }
}
