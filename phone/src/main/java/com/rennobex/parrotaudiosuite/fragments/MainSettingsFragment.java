/*
 * Builds and drives the main settings screen: it loads rows for the headset name, call-mode noise
 * control, presence sensor, auto connection, battery notifications, auto power off, text-to-speech
 * language, app theme, audio delay, about and rating. Values are read from the shared ZikOptions
 * and CloudOptions singletons and written back through Connector commands when a switch changes. A
 * broadcast receiver, registered in onResume and unregistered in onPause, refreshes the screen as
 * device responses, connectivity changes and notification-setting updates arrive. Tapping a row
 * replaces this fragment with a detail fragment on the back stack. The inner drawable paints
 * OFF/ON labels on each switch track.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.BaseActivity;
import com.rennobex.parrotaudiosuite.activities.SettingsActivity;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.BatteryBroadcastReceiver;
import com.rennobex.parrotaudiosuite.service.BatteryService;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.ui.SwitchCompatFix;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.rennobex.parrotaudiosuite.xmlparser.TTSItem;
import com.renrinix.zik2.R;

import java.util.List;

/**
 * Settings list fragment; also serves as the click listener for every row, dispatching on view id
 * in onClick.
 */
public class MainSettingsFragment extends MainFragment implements View.OnClickListener {

    private static final String TAG = MainSettingsFragment.class.getSimpleName();

    /**
     * Broadcast action that makes the receiver reapply the notification listeners and the two
     * battery switch states; listed in mFilter.
     */
    public static final String ACTION_NOTIFICATION_SETTINGS_UPDATE_APP = "ACTION_NOTIFICATION_SETTINGS_UPDATE_APP";

    private SettingsActivity mActivity;

    /**
     * Filled in onCreateView and used in onResume to register mReceiver.
     */
    private IntentFilter mFilter = new IntentFilter();

    private LinearLayout mLlZikName;
    private LinearLayout mLlNcDuringCall;
    private LinearLayout mLlPresenceSensor;
    private LinearLayout mLlBtAutoConnect;
    private LinearLayout mLlNotificationLevel;
    private LinearLayout mLlNotificationLowLevel;
    private LinearLayout mLlPowerOff;
    private LinearLayout mLlTts;
    private LinearLayout mLlAppTheme;
    private LinearLayout mLlAudioDelay;
    private LinearLayout mLlAbout;
    private LinearLayout mLlRateUs;

    private TextView mTvZikName;
    private TextView mTvNcDuringCall;
    private TextView mTvPowerOff;
    private TextView mTvTts;
    private TextView mTvAppTheme;
    private TextView mTvAudioDelay;

    private SwitchCompatFix mSwPresenceSensor;
    private SwitchCompatFix mSwAutoConnect;
    private SwitchCompatFix mSwNotificationBatteryLevel;
    private SwitchCompatFix mSwNotificationLowBattery;

    private Connector mConnector;
    private ZikOptions mZikOptions;
    private CloudManager mCloudManager;
    private CloudOptions mCloudOptions;
    /**
     * Rebuilt by updateTts before each findCurrentTtsIndex call; slot 0 holds the disabled label
     * and slots 1..n the language names.
     */
    String[] languages;
    /**
     * Ordered to match the theme numbering: updateUI reads entry AppConfig.getThemeColor() - 1, so
     * the themes are numbered from 1.
     */
    String[] mColorValues;
    /**
     * Placeholder text inside the xxx_ms and xxx_min strings, replaced with the number to show.
     */
    String tagValueMs;
    String tagValueMin;

    NotificationManagerCompat notificationManagerCompat;

    /**
     * Connectivity changes retry the TTS list download, and the notification action refreshes the
     * notification rows. Every other registered action, meaning the device API paths and the
     * state-change action, falls through to a full updateUI.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                requestTTSData();
            } else if (action.equals(ACTION_NOTIFICATION_SETTINGS_UPDATE_APP)) {
                updateNotificationListener();
                updateNotificationSettings();
            } else {
                updateUI();
            }
        }
    };
    /**
     * Title views of the two battery notification rows, kept as fields for reuse outside
     * onCreateView.
     */
    TextView tvNotificationLevel;
    TextView tvNotificationLowLevel;

    /**
     * Installed by updateNotificationListener while system notifications are blocked, so tapping
     * either battery row or switch asks the user to re-enable them.
     */
    private View.OnClickListener notifyAlertOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String title = getString(R.string.reactivate_notification);

            showNotificationAlert(title);

        }
    };

    /**
     * Reapplies the switch's current checked state after a tap; installed only while notifications
     * are allowed.
     */
    private View.OnClickListener enableBatteryLevelNotifyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSwNotificationBatteryLevel.setChecked(mSwNotificationBatteryLevel.isChecked());
        }
    };

    private View.OnClickListener enableLowBatteryNotifyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSwNotificationLowBattery.setChecked(mSwNotificationLowBattery.isChecked());
        }
    };

    /**
     * Each row layout reuses the same child ids (tv_name, tv_value, sw_toggle, divider), so each
     * row looks up its children inside its own LinearLayout, not from the root view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_main, container, false);

        //init Filter
        mFilter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        // Device API paths are used directly as broadcast action strings; any of them not caught
        // by the receiver's first two branches triggers updateUI.
        mFilter.addAction("/api/audio/noise_control/phone_mode/get");
        mFilter.addAction("/api/system/auto_connection/enabled/get");
        mFilter.addAction("/api/audio/delay/get");
        mFilter.addAction("/api/system/auto_power_off/get");
        mFilter.addAction("/api/system/head_detection/enabled/get");
        mFilter.addAction("PARROT_ACTION_AVAILABLE_TTS");
        mFilter.addAction("/api/software/version/get");
        mFilter.addAction("/api/bluetooth/friendlyname/get");
        mFilter.addAction("/api/bluetooth/friendlyname/set");
        mFilter.addAction("frinedly_name_failed");
        mFilter.addAction("PARROT_ACTION_AVAILABLE_TTS");
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mFilter.addAction(ACTION_NOTIFICATION_SETTINGS_UPDATE_APP);

        // Each row's accessibility description is its title followed by the localized word for
        // "button".
        final String accessibilityButton = getString(R.string.button);

        mLlZikName = (LinearLayout) view.findViewById(R.id.ll_zikname);
        mLlZikName.setContentDescription(getString(R.string.parrot_zik_name) + " " + accessibilityButton);
        TextView tvNameZik = (TextView) mLlZikName.findViewById(R.id.tv_name);
        mTvZikName = (TextView) mLlZikName.findViewById(R.id.tv_value);
        tvNameZik.setTextSize(18.0F);
        tvNameZik.setText(R.string.parrot_zik_name);
        mTvZikName.setTextSize(14.0F);
        // Only the name row hides its divider.
        mLlZikName.findViewById(R.id.divider).setVisibility(View.INVISIBLE);

        mLlNcDuringCall = (LinearLayout) view.findViewById(R.id.ll_nc_during_call);
        mLlNcDuringCall.setContentDescription(getString(R.string.call_mode) + " " + accessibilityButton);
        // Starts invisible until updateUI knows whether the feature is supported; then it becomes
        // VISIBLE or GONE.
        mLlNcDuringCall.setVisibility(View.INVISIBLE);
        TextView tvAnc = (TextView) mLlNcDuringCall.findViewById(R.id.tv_name);
        mTvNcDuringCall = (TextView) mLlNcDuringCall.findViewById(R.id.tv_value);
        tvAnc.setText(R.string.call_mode);

        mLlPresenceSensor = (LinearLayout) view.findViewById(R.id.ll_presence_sensor);
        String presenceSensor = getString(R.string.presence_sensor);
        mLlPresenceSensor.setContentDescription(presenceSensor + " " + accessibilityButton);
        TextView tvPresenseSensor = (TextView) mLlPresenceSensor.findViewById(R.id.tv_name);
        mSwPresenceSensor = (SwitchCompatFix) mLlPresenceSensor.findViewById(R.id.sw_toggle);
        // Disabling state saving stops the switch from restoring its own checked value after
        // recreation, so the value shown always comes from mZikOptions in updateUI.
        mSwPresenceSensor.setSaveEnabled(false);
        mSwPresenceSensor.setContentDescription(presenceSensor);
        tvPresenseSensor.setText(presenceSensor);

        mLlBtAutoConnect = (LinearLayout) view.findViewById(R.id.ll_bt_auto_connect);
        String autoConnection = getString(R.string.auto_connection);
        mLlBtAutoConnect.setContentDescription(autoConnection + " " + accessibilityButton);
        TextView tvBtAutoConnect = (TextView) mLlBtAutoConnect.findViewById(R.id.tv_name);
        mSwAutoConnect = (SwitchCompatFix) mLlBtAutoConnect.findViewById(R.id.sw_toggle);
        mSwAutoConnect.setSaveEnabled(false);
        mSwAutoConnect.setContentDescription(autoConnection);
        tvBtAutoConnect.setText(autoConnection);

        // Used by updateNotificationListener and onActivityResult to check whether the app may
        // post notifications.
        notificationManagerCompat = NotificationManagerCompat.from(mBaseActivity);

        mLlNotificationLevel = (LinearLayout) view.findViewById(R.id.ll_notification_level);

        tvNotificationLevel = (TextView) mLlNotificationLevel.findViewById(R.id.tv_name);
        tvNotificationLevel.setText(R.string.enable_battery_notification);

        mSwNotificationBatteryLevel = (SwitchCompatFix) mLlNotificationLevel.findViewById(R.id.sw_toggle);
        mSwNotificationBatteryLevel.setSaveEnabled(false);

        mLlNotificationLowLevel = (LinearLayout) view.findViewById(R.id.ll_notification_low_level);

        tvNotificationLowLevel = (TextView) mLlNotificationLowLevel.findViewById(R.id.tv_name);
        tvNotificationLowLevel.setText(R.string.enable_low_battery_notification);

        mSwNotificationLowBattery = (SwitchCompatFix) mLlNotificationLowLevel.findViewById(R.id.sw_toggle);
        mSwNotificationLowBattery.setSaveEnabled(false);


        mSwNotificationBatteryLevel.setContentDescription(getString(R.string.enable_battery_notification));
        mSwNotificationLowBattery.setContentDescription(getString(R.string.enable_low_battery_notification));

        mLlPowerOff = (LinearLayout) view.findViewById(R.id.ll_power_off);
        mLlPowerOff.setContentDescription(getString(R.string.auto_power_off) + " " + accessibilityButton);
        mTvPowerOff = (TextView) mLlPowerOff.findViewById(R.id.tv_value);
        TextView tvPowerOff = (TextView) mLlPowerOff.findViewById(R.id.tv_name);
        tvPowerOff.setText(R.string.auto_power_off);

        mLlTts = (LinearLayout) view.findViewById(R.id.ll_tts);
        mLlTts.setContentDescription(getString(R.string.tts_title) + " " + accessibilityButton);
        mTvTts = (TextView) mLlTts.findViewById(R.id.tv_value);
        TextView tvTtsTitle = (TextView) mLlTts.findViewById(R.id.tv_name);
        tvTtsTitle.setText(R.string.tts_title);

        mLlAppTheme = (LinearLayout) view.findViewById(R.id.ll_app_theme);
        mLlAppTheme.setContentDescription(getString(R.string.theme_title) + " " + accessibilityButton);
        mTvAppTheme = (TextView) mLlAppTheme.findViewById(R.id.tv_value);
        TextView tvTheme = (TextView) mLlAppTheme.findViewById(R.id.tv_name);
        tvTheme.setText(R.string.theme_title);

        mLlAudioDelay = (LinearLayout) view.findViewById(R.id.ll_audio_delay);
        mLlAudioDelay.setContentDescription(getString(R.string.title_delay) + " " + accessibilityButton);
        // Hidden until updateUI checks the audio delay feature, like the call-mode row.
        mLlAudioDelay.setVisibility(View.INVISIBLE);
        mTvAudioDelay = (TextView) mLlAudioDelay.findViewById(R.id.tv_value);
        TextView tvDelay = (TextView) mLlAudioDelay.findViewById(R.id.tv_name);
        tvDelay.setText(R.string.title_delay);

        mLlAbout = (LinearLayout) view.findViewById(R.id.ll_about);
        mLlAbout.setContentDescription(getString(R.string.about) + " " + accessibilityButton);
        TextView tvAbout = (TextView) mLlAbout.findViewById(R.id.tv_name);
        tvAbout.setText(R.string.about);

        mLlRateUs = (LinearLayout) view.findViewById(R.id.ll_rate_us);
        mLlRateUs.setContentDescription(getString(R.string.rate_title) + " " + accessibilityButton);
        TextView tvRateUs = (TextView) mLlRateUs.findViewById(R.id.tv_name);
        tvRateUs.setText(R.string.rate_title);

        //init modules
        mActivity = (SettingsActivity) getActivity();
        // The singletons are fetched only after mActivity is assigned, because every getInstance
        // call takes it.
        mZikOptions = ZikOptions.getInstance(mActivity);
        mConnector = Connector.getInstance(mActivity);
        mCloudManager = CloudManager.getInstance(mActivity);
        mCloudOptions = CloudOptions.getInstance(mActivity);

        // Each switch gets its own drawable instance, because a Drawable keeps per-view bounds and
        // callback and cannot be shared between views.
        final SwitchTrackTextDrawable trackSwitchTextDrawable = new SwitchTrackTextDrawable(mActivity, "OFF", "ON");
        mSwPresenceSensor.setTrackDrawable(trackSwitchTextDrawable);
        final SwitchTrackTextDrawable trackSwitchTextDrawable2 = new SwitchTrackTextDrawable(mActivity, "OFF", "ON");
        mSwAutoConnect.setTrackDrawable(trackSwitchTextDrawable2);

        final SwitchTrackTextDrawable trackSwitchTextDrawable3 = new SwitchTrackTextDrawable(mActivity, "OFF", "ON");
        mSwNotificationBatteryLevel.setTrackDrawable(trackSwitchTextDrawable3);

        final SwitchTrackTextDrawable trackSwitchTextDrawable4 = new SwitchTrackTextDrawable(mActivity, "OFF", "ON");
        mSwNotificationLowBattery.setTrackDrawable(trackSwitchTextDrawable4);

        // Both requests depend on mConnector and mCloudOptions, so they must run after the module
        // lookups above.
        requestDeviceType();
        requestTTSData();

        DLog.e(TAG, "onCreateView");
        setListeners();

        // The order must match the theme numbering used by AppConfig.getThemeColor(); for example,
        // theme 2 maps to index 1, the blue label.
        mColorValues = new String[]{getString(R.string.color_black), getString(R.string.color_blue),
                getString(R.string.color_brown), getString(R.string.color_orange),
                getString(R.string.color_white), getString(R.string.color_yellow),
                getString(R.string.color_green), getString(R.string.color_red),
                getString(R.string.color_ivory), getString(R.string.color_camel),
                getString(R.string.color_brown_zik3)
        };

        tagValueMs = getString(R.string.tag_value_ms);
        tagValueMin = getString(R.string.tag_value_min);
        return view;
    }

    /**
     * When notifications are blocked, both rows and both switches route taps to the re-enable
     * dialog. When they are allowed, the rows lose their click listener and each switch gets its
     * own reapply listener.
     */
    private void updateNotificationListener() {
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        if (!areNotificationsEnabled) {
            mLlNotificationLevel.setOnClickListener(notifyAlertOnClickListener);
            mLlNotificationLowLevel.setOnClickListener(notifyAlertOnClickListener);
            mSwNotificationLowBattery.setOnClickListener(notifyAlertOnClickListener);
            mSwNotificationBatteryLevel.setOnClickListener(notifyAlertOnClickListener);
        } else {
            mLlNotificationLevel.setOnClickListener(null);
            mLlNotificationLowLevel.setOnClickListener(null);
            mSwNotificationLowBattery.setOnClickListener(enableLowBatteryNotifyOnClickListener);
            mSwNotificationBatteryLevel.setOnClickListener(enableBatteryLevelNotifyOnClickListener);
        }
    }

    /**
     * setChecked fires the switches' change listeners when the value differs, which writes back to
     * mZikOptions and starts or stops the battery service.
     */
    private void updateNotificationSettings() {
        mSwNotificationBatteryLevel.setChecked(mZikOptions.isNotificationBatteryLevel());
        mSwNotificationLowBattery.setChecked(mZikOptions.isNotificationLowBattery());
    }


    /**
     * The request code comes from the Yes button in showNotificationAlert.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the notification settings, if notifications are still blocked, both
        // switches are forced off.
        if (requestCode == BaseActivity.REQUEST_CODE_SYSTEM_NOTIFICATION) {
            boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
            if (!areNotificationsEnabled) {
                mSwNotificationBatteryLevel.setChecked(false);
                mSwNotificationLowBattery.setChecked(false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Yes opens the system notification settings with REQUEST_CODE_SYSTEM_NOTIFICATION, so
     * onActivityResult can recheck. No turns both battery notifications off on screen and in
     * mZikOptions.
     */
    public void showNotificationAlert(String title) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mBaseActivity);
        LayoutInflater inflater = LayoutInflater.from(mBaseActivity);

        View dialogView = inflater.inflate(R.layout.parrot_alert_dialog, null);

        alertDialogBuilder.setCancelable(true);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(dialogView);

        ParrotTextView message = (ParrotTextView) dialogView.findViewById(R.id.message);
        message.setText(title);
        message.setGravity(Gravity.CENTER_VERTICAL);

        ParrotButton btnYes = (ParrotButton) dialogView.findViewById(R.id.btnYes);
        ParrotButton btnNo = (ParrotButton) dialogView.findViewById(R.id.btnNo);

        // These dialog-level calls take effect after the builder's setCancelable(true), so the
        // user must pick one of the two buttons.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        dialogView.findViewById(R.id.btnYesNoContainer).setVisibility(View.VISIBLE);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                // From Lollipop the app's own notification page is opened, using both the package
                // name and uid extras. Older versions fall back to the general settings screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, mBaseActivity.getPackageName());
                    intent.putExtra(Settings.EXTRA_APP_UID, mBaseActivity.getApplicationInfo().uid);

                    startActivityForResult(intent, BaseActivity.REQUEST_CODE_SYSTEM_NOTIFICATION);
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), BaseActivity.REQUEST_CODE_SYSTEM_NOTIFICATION);
                }
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                // Turning the switches off also runs their change listeners; the explicit option
                // writes keep mZikOptions off either way.
                mSwNotificationBatteryLevel.setChecked(false);
                mSwNotificationLowBattery.setChecked(false);
                mZikOptions.setNotificationLowBattery(false);
                mZikOptions.setNotificationBatteryLevel(false);
            }
        });

        alertDialog.show();
    }

    /**
     * Called once from onCreateView, before onResume's updateUI, so later programmatic setChecked
     * calls also run these listeners.
     */
    private void setListeners() {
        // Any change, including one made by updateUI's setChecked when the stored value differs,
        // sends the value to the headset, for example "?arg=true", and stores it in mZikOptions.
        mSwPresenceSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mConnector.sendData("/api/system/head_detection/enabled/set", "?arg=" + mSwPresenceSensor.isChecked());
                mZikOptions.setHeadDetection(mSwPresenceSensor.isChecked());
            }
        });

        mSwPresenceSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSwPresenceSensor.setChecked(mSwPresenceSensor.isChecked());
            }
        });

        // Same pattern as the presence sensor: the new state is sent to the headset's
        // auto-connection path and stored locally.
        mSwAutoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mConnector.sendData("/api/system/auto_connection/enabled/set", "?arg=" + mSwAutoConnect.isChecked());
                mZikOptions.setBTAutoConnect(mSwAutoConnect.isChecked());
            }
        });

        mSwAutoConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSwAutoConnect.setChecked(mSwAutoConnect.isChecked());
            }
        });

        // Turning on starts the battery service if needed and enables the receiver component. The
        // service is stopped and the receiver disabled only when both battery switches are off. In
        // every case the service is told to reread its settings.
        mSwNotificationBatteryLevel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mZikOptions.setNotificationBatteryLevel(mSwNotificationBatteryLevel.isChecked());
                if (mSwNotificationBatteryLevel.isChecked()) {
                    mBaseActivity.startBatteryServiceIfNeeded();
                    setBatteryReceiverEnabled(true);
                }

                // The check reads both switches, so turning one off while the other stays on keeps
                // the service running.
                if (!mSwNotificationBatteryLevel.isChecked() && !mSwNotificationLowBattery.isChecked()) {
                    mActivity.stopService(new Intent(mActivity, BatteryService.class));
                    setBatteryReceiverEnabled(false);
                }
                mBaseActivity.sendBroadcast(new Intent("ACTION_NOTIFICATION_SETTINGS_UPDATE_SERVICE"));
            }
        });

        // Mirrors the battery level listener, storing the low-battery flag instead.
        mSwNotificationLowBattery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mZikOptions.setNotificationLowBattery(mSwNotificationLowBattery.isChecked());
                if (mSwNotificationLowBattery.isChecked()) {
                    mBaseActivity.startBatteryServiceIfNeeded();
                    setBatteryReceiverEnabled(true);
                }

                if (!mSwNotificationBatteryLevel.isChecked() && !mSwNotificationLowBattery.isChecked()) {
                    mActivity.stopService(new Intent(mActivity, BatteryService.class));
                    setBatteryReceiverEnabled(false);
                }
                mBaseActivity.sendBroadcast(new Intent("ACTION_NOTIFICATION_SETTINGS_UPDATE_SERVICE"));
            }
        });

        mLlZikName.setOnClickListener(this);
        mLlNcDuringCall.setOnClickListener(this);
        mLlPresenceSensor.setOnClickListener(this);
        mLlBtAutoConnect.setOnClickListener(this);
        mLlPowerOff.setOnClickListener(this);
        mLlTts.setOnClickListener(this);
        mLlAppTheme.setOnClickListener(this);
        mLlAudioDelay.setOnClickListener(this);
        mLlRateUs.setOnClickListener(this);
        mLlAbout.setOnClickListener(this);
    }

    /**
     * Toggles the manifest-declared receiver at the package level, so it stays on or off across
     * restarts. DONT_KILL_APP keeps the app's process running during the change.
     */
    private void setBatteryReceiverEnabled(boolean enable) {
        PackageManager pm = mActivity.getPackageManager();
        ComponentName cn = new ComponentName(mActivity, BatteryBroadcastReceiver.class);
        pm.setComponentEnabledSetting(cn, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Runs only when a network is up and the TTS list has not been loaded yet. The checked flag is
     * cleared first, so updateTts shows the disabled label until it is set again.
     */
    private void requestTTSData() {
        if (NetworkUtil.isNetworkConnected(mActivity) && mCloudOptions.getTtsUpdate().getListTtsItems() == null) {
            mCloudOptions.getTtsUpdate().setChecked(false);
            mCloudManager.handleRequest(CloudManager.EVENT_CHECK_TTS_UPDATE);
        }
    }

    /**
     * Asks the headset for its device type only while connected; otherwise nothing is sent.
     */
    private void requestDeviceType() {
        if (mConnector.isConnected()) {
            mConnector.sendData("/api/system/device_type/get");
        }
    }

    /**
     * Each feature lookup unboxes a map value, so getZikFeatures must hold a Boolean for these
     * keys or the cast throws a NullPointerException. A false value removes the row with GONE.
     */
    private void updateUI() {
        //get feature NC during call
        if ((boolean) mZikOptions.getZikFeatures().get(4096)) {
            mLlNcDuringCall.setVisibility(View.VISIBLE);
            String[] noiseSummary = new String[]{getString(R.string.noise_cancelling_max),
                    getString(R.string.noise_cancelling), getString(R.string.off),
                    getString(R.string.street_mode), getString(R.string.street_mode_max)};
            // The array is indexed by the enum's ordinal, so the enum's five constants must be
            // declared in this same order.
            mTvNcDuringCall.setText(noiseSummary[mZikOptions.getNoiseTelephonyState().ordinal()]);
        } else {
            mLlNcDuringCall.setVisibility(View.GONE);
        }

        //get feature audio delay
        if ((boolean) mZikOptions.getZikFeatures().get(65536)) {
            mLlAudioDelay.setVisibility(View.VISIBLE);
            // The placeholder is replaced with the stored delay; a delay of 150, for example,
            // shows the xxx_ms text with 150 in its place.
            mTvAudioDelay.setText(getString(R.string.xxx_ms).replace(tagValueMs, String.valueOf(mZikOptions.getAudioDelay())));
        } else {
            mLlAudioDelay.setVisibility(View.GONE);
        }

        // While disconnected, the app name and the disabled label stand in for the headset name
        // and power-off time.
        if (mConnector.isConnected()) {
            mTvZikName.setText(mZikOptions.getFriendlyName());
            mTvPowerOff.setText(getString(R.string.xxx_min).replace(tagValueMin, String.valueOf(mZikOptions.getAutoPowerOff())));
            // A power-off value of 0 is shown as disabled; any other value is shown in minutes
            // through xxx_min.
            if (mZikOptions.getAutoPowerOff() == 0) {
                mTvPowerOff.setText(getString(R.string.disabled));
            } else {
                mTvPowerOff.setText(getString(R.string.xxx_min).replace(tagValueMin, String.valueOf(mZikOptions.getAutoPowerOff())));
            }
        } else {
            mTvZikName.setText(getString(R.string.app_name));
            mTvPowerOff.setText(getString(R.string.disabled));
        }

        updateTts();

        // Theme numbers start at 1, hence the minus one.
        mTvAppTheme.setText(mColorValues[AppConfig.getThemeColor() - 1]);
        DLog.e(TAG, mZikOptions.isHeadDetection() + "  isHeadDetection");
        DLog.e(TAG, mZikOptions.isBTAutoConnect() + "  isBTAutoConnect");
        // Setting the switches here runs their change listeners when the stored value differs from
        // what is shown.
        mSwPresenceSensor.setChecked(mZikOptions.isHeadDetection());
        mSwAutoConnect.setChecked(mZikOptions.isBTAutoConnect());
    }

    /**
     * Fills languages as a side effect and returns the 0-based list index of the item whose code
     * equals versionTts, or -1. For items with codes [a, b] and versionTts b, languages becomes
     * [disabled, language of a, language of b] and the result is 1. If several items match, the
     * last one wins. A null versionTts never matches.
     */
    private int findCurrentTtsIndex(List<TTSItem> listTtsItem, String versionTts) {
        int select = -1;
        languages[0] = getString(R.string.disabled);
        // The loop runs i from 1 to size so that slot 0 stays reserved for the disabled label.
        for (int i = 1; i < listTtsItem.size() + 1; i++) {
            TTSItem element = listTtsItem.get(i - 1);
            languages[i] = element.getLanguage();
            if (element.getLanguageCode().equals(versionTts)) select = i - 1;
        }
        return select;
    }

    /**
     * Shows the disabled label unless the TTS list has been checked and loaded, a language
     * matches, and TTS is enabled on the headset.
     */
    private void updateTts() {
        if (mCloudOptions.getTtsUpdate().isChecked()) {
            List<TTSItem> listTtsItem = mCloudOptions.getTtsUpdate().getListTtsItems();
            if (listTtsItem != null) {
                // The headset's own TTS version is preferred; the language chosen in CloudOptions
                // is used only when the headset reports none.
                String versionTts = mZikOptions.getSoftwareVersion().getTts();
                if (versionTts == null && mCloudOptions.getSelectedTTS() != null) {
                    versionTts = mCloudOptions.getSelectedTTS().getLanguageCode();
                }

                // Allocated one slot larger than the list for the disabled entry;
                // findCurrentTtsIndex writes into this array.
                languages = new String[listTtsItem.size() + 1];
                int select = findCurrentTtsIndex(listTtsItem, versionTts);
                if (select != -1 && mZikOptions.isTTSEnabled()) {
                    // select is a list index, so it is shifted by one to skip the disabled slot.
                    mTvTts.setText(languages[select + 1]);
                } else {
                    mTvTts.setText(languages[0]);
                }
            } else {
                mTvTts.setText(getString(R.string.disabled));
            }
        } else {
            mTvTts.setText(getString(R.string.disabled));
        }
    }


    /**
     * The receiver is registered before the screen is refreshed, so updates arriving during the
     * refresh are still handled. It must be paired with the unregister in onPause.
     */
    @Override
    public void onResume() {
        mActivity.showBackButton(false);
        mActivity.showMenuButton(true);
        mActivity.setTitle(getResources().
                getString(R.string.settings));
        mActivity.registerReceiver(mReceiver, mFilter);


        updateUI();
        updateNotificationListener();
        updateNotificationSettings();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregistering a receiver that was not registered throws IllegalArgumentException, so
        // this relies on onResume having run first.
        mActivity.unregisterReceiver(mReceiver);
        super.onPause();
    }

    /**
     * Every row except rate-us opens a detail fragment in fragment_container. Unknown ids get a
     * blank Fragment.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Fragment fragment;

        switch (id) {
            case R.id.ll_zikname:
                fragment = new ZikNameFragment();
                break;

            case R.id.ll_nc_during_call:
                fragment = new ANCTelephonyFragment();
                break;

            case R.id.ll_presence_sensor:
                fragment = new PresenceSensorFragment();
                break;

            case R.id.ll_bt_auto_connect:
                fragment = new BTAutoConnectFragment();
                break;

            case R.id.ll_power_off:
                fragment = new PowerOffFragment();
                break;

            case R.id.ll_tts:
                fragment = new SpeechRecognitionFragment();
                break;

            case R.id.ll_app_theme:
                fragment = new ColorSelectorFragment();
                break;

            case R.id.ll_audio_delay:
                fragment = new DelayAudioFragment();
                break;

            case R.id.ll_rate_us:
                openGooglePlay();
                mAnalytics.incrementCounter("Main", "rate us", "Rating");
                // Returns before the transaction because rating leaves the app instead of opening
                // a fragment.
                return;

            case R.id.ll_about:
                fragment = new SoftwareUpdateFragment();
                break;

            default:
                fragment = new Fragment();
                break;
        }

        // The four animations cover entering, leaving, returning and popping. addToBackStack makes
        // Back return to this list.
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Tries the market URI first, which needs the store app. If no activity handles it,
     * ActivityNotFoundException is caught and the store web page is opened instead.
     */
    private void openGooglePlay() {
        final Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    /**
     * Switch track Drawable that draws a left and a right text label.
     */
    class SwitchTrackTextDrawable extends Drawable {
        // Reference to global context
        private final Context mContext;

        // Brush for rendering the text
        private final Paint mTextPaint;

        // Text to display
        private final String mLeftText;
        /**
         * The left label is drawn at the first quarter of the track width and the right label at
         * the third quarter.
         */
        private final String mRightText;

        /**
         * Create a new Drawable that renders the given labels on the track.
         *
         * @param context    any Context
         * @param LeftText   text drawn on the left quarter
         * @param RightText  text drawn on the right quarter
         */
        public SwitchTrackTextDrawable(@NonNull final Context context, final String LeftText, final String RightText) {
            // mContext must be set before createTextPaint runs, because the paint reads colors and
            // density from it.
            mContext = context;
            mLeftText = LeftText;
            mTextPaint = createTextPaint();
            mRightText = RightText;
        }

        /**
         * Create the brush for drawing the text.
         *
         * @return a text brush
         */
        private Paint createTextPaint() {
            final Paint result = new Paint();
            // Centered alignment makes the x passed to drawText the middle of each label; the text
            // size of 12 dp is converted to pixels.
            result.setColor(mContext.getResources().getColor(R.color.orange));
            result.setAntiAlias(true);
            result.setStyle(Paint.Style.FILL);
            result.setTextAlign(Paint.Align.CENTER);
            result.setTextSize(ToastManager.convertDpToPixel(12, mContext));
            return result;
        }

        /**
         * Alpha and color filters are ignored; the labels always use the paint set up in
         * createTextPaint.
         */
        @Override
        public void setAlpha(final int alpha) {
        }

        @Override
        public void setColorFilter(final ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the label glyphs are painted and the rest of
            // the track shows through.
            return PixelFormat.TRANSLUCENT;
        }

        public float convertDpToPixel(float dp) {
            Resources resources = mContext.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Android's baseline density is 160 dpi, so at 480 dpi the factor is 3 and 12 dp
            // becomes 36 px.
            float px = dp * (metrics.densityDpi / 160f);
            return px;
        }

        @Override
        public void draw(final Canvas canvas) {
            // Labels are centered on the first and third quarter of the track width
            final Rect textBounds = new Rect();
            mTextPaint.getTextBounds(mRightText, 0, mRightText.length(), textBounds);
            // The baseline is the vertical center plus half the right label's height, so both
            // labels sit centered. With a 100x40 clip and 10 px tall text, the baseline is 25 and
            // the labels are centered at x 25 and 75.
            final int heightBaseline = canvas.getClipBounds().height() / 2 + textBounds.height() / 2;
            final int widthQuarter = canvas.getClipBounds().width() / 4;
            canvas.drawText(mLeftText, 0, mLeftText.length(), widthQuarter, heightBaseline, mTextPaint);
            canvas.drawText(mRightText, 0, mRightText.length(), widthQuarter * 3, heightBaseline, mTextPaint);
        }
    }

}
