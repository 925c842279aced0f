/*
 * Shows a watch quick-settings screen for a headset: three toggles (noise control, equalizer,
 * sound effect) and a battery wheel. onCreateView inflates a WatchViewStub, and its callback picks
 * the round or rectangular layout, finds the views and wires the toggles. Each click writes the
 * new state into the inherited mZikOptionsWear, sends a "?arg=" request through mConnector and
 * calls notifyUI. While the fragment is resumed, a BroadcastReceiver maps incoming action strings
 * to updateData and updateBattery, which copy state from mZikOptionsWear back into the toggles and
 * the wheel. Views exist only after the stub callback, so both update methods return early until
 * then.
 */
package com.renrinix.zik2.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renrinix.zik2.R;
import com.renrinix.zik2.entities.ZikOptionsWear;
import com.renrinix.zik2.ui.ParrotTextView;
import com.renrinix.zik2.ui.ParrotToggleButton;
import com.renrinix.zik2.ui.ProgressWheel;
import com.renrinix.zik2.utils.AppConfig;
import com.renrinix.zik2.utils.DLog;

public class QuickSettingsFragmentWear extends MainFragment {

    private static final String TAG = QuickSettingsFragmentWear.class.getSimpleName();
    /**
     * Prefix of each toggle request's payload, so the sent argument is "?arg=true" or
     * "?arg=false".
     */
    private static final String ARG = "?arg=";

    private ParrotToggleButton anc, eq, space;
    private ProgressWheel progressWheelBattery;
    private View noDeviceLayout;
    private ParrotTextView textAnc, textEQ, textSpace;
    /**
     * Built once in onCreate and reused on every onResume registration.
     */
    private final IntentFilter mFilterMainMenu = new IntentFilter();
    /**
     * Set true only by the stub callback and reset in onCreateView and onDestroyView;
     * updateWheelUi refuses to run while it is false.
     */
    private boolean mIsLayoutInflated;
    private boolean mIsRound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each action here has a matching case in mReceiver; an action left out of the filter
        // never reaches that switch.
        mFilterMainMenu.addAction("/update-all-wear");
        mFilterMainMenu.addAction("/api/audio/sound_effect/enabled/get");
        mFilterMainMenu.addAction("/api/audio/sound_effect/enabled/set");
        mFilterMainMenu.addAction("/api/audio/noise_control/set");
        mFilterMainMenu.addAction("/api/audio/noise_control/enabled/get");
        mFilterMainMenu.addAction("/api/audio/noise_control/enabled/set");
        mFilterMainMenu.addAction("/api/audio/equalizer/enabled/get");
        mFilterMainMenu.addAction("/api/audio/equalizer/enabled/set");
        mFilterMainMenu.addAction("/api/system/battery/get");
        mFilterMainMenu.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_quick_settings_wear, container, false);
        // The stub inflates its round or rect layout later through the callback, so nothing inside
        // it can be touched until the flag turns true.
        mIsLayoutInflated = false;
        WatchViewStub stub = (WatchViewStub) view.findViewById(R.id.quick_settings_watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mIsLayoutInflated = true;
                // Only the rectangular layout contains this container
                LinearLayout rectParentContainer =
                        (LinearLayout) stub.findViewById(R.id.quick_settings_rect_parent_container);
                // Only the rectangular layout has this container, so finding none means the round
                // layout was chosen.
                mIsRound = (rectParentContainer == null);
                progressWheelBattery = (ProgressWheel) stub.findViewById(R.id.progressBarTwo);
                progressWheelBattery.setAndroidWearScreen(mIsRound
                        ? ProgressWheel.AndroidWearScreen.ROUND
                        : ProgressWheel.AndroidWearScreen.RECT);
                noDeviceLayout = stub.findViewById(R.id.no_device);
                // Runs after mIsRound and noDeviceLayout are set, because updateWheelUi reads
                // both.
                updateWheelUi();

                anc = (ParrotToggleButton) stub.findViewById(R.id.toggleAnc);
                eq = (ParrotToggleButton) stub.findViewById(R.id.toggleEq);
                space = (ParrotToggleButton) stub.findViewById(R.id.toggleSpace);
                textAnc = (ParrotTextView) stub.findViewById(R.id.textANC);
                textEQ = (ParrotTextView) stub.findViewById(R.id.textEq);
                textSpace = (ParrotTextView) stub.findViewById(R.id.textSpace);

                anc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Noise control updates the model before sending, while the equalizer and
                        // space handlers send first; each reads the toggle's current checked state
                        // as the value to apply.
                        mZikOptionsWear.setNoiseControlEnable(anc.isChecked());
                        mConnector.sendData("/api/audio/noise_control/enabled/set", ARG + anc.isChecked());
                        anc.setChecked(anc.isChecked());

                        mConnector.notifyUI("/api/audio/noise_control/enabled/set");
                    }
                });
                // One shared listener serves all three toggles and keeps each label's enabled
                // state in step with its toggle, including when updateData sets it.
                anc.setOnCheckedChangeListener(mCheckedChangeListener);
                eq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConnector.sendData("/api/audio/equalizer/enabled/set", ARG + eq.isChecked());
                        eq.setChecked(eq.isChecked());

                        mZikOptionsWear.setEqualizerEnabled(eq.isChecked());
                        mConnector.notifyUI("/api/audio/equalizer/enabled/set");

                    }
                });
                eq.setOnCheckedChangeListener(mCheckedChangeListener);
                space.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConnector.sendData("/api/audio/sound_effect/enabled/set", ARG + space.isChecked());
                        space.setChecked(space.isChecked());
                        mZikOptionsWear.setSoundEffect(space.isChecked());
                        mConnector.notifyUI("/api/audio/sound_effect/enabled/set");
                    }
                });
                space.setOnCheckedChangeListener(mCheckedChangeListener);

                // Broadcasts that arrived before inflation returned early, so the view state is
                // synced here once every view exists.
                updateData(true, true, true);
                updateBattery();
            }
        });
        return view;
    }

    /**
     * Sizes the battery wheel as a square from the display width, rounded to the nearest multiple
     * of ten pixels.
     */
    public void updateWheelUi() {
        if (!mIsLayoutInflated) {
            DLog.e(TAG, "updateWheelUi, !mIsLayoutInflated");
            return;
        }

        int wheelSize = AppConfig.getDisplayWidth(mMainActivityWear);
        if (mIsRound) {
            int chinHeight = mMainActivityWear.getChinHeight();
            DLog.d(TAG, "updateWheelUi, chinHeight: " + chinHeight);
            // On round screens a chin height of zero gives the no-device area weight 4.75, and any
            // other value gives 5.3.
            if (chinHeight == 0) {
                noDeviceLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 4.75f));
            } else {
                noDeviceLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 5.3f));
            }
            // Round screens keep the full width, e.g. 320 becomes 32, rounds to 32 and returns
            // 320.
            wheelSize = (int) (Math.round(
                    (wheelSize * 1.0) / 10.0) * 10L);
        } else {
            // Rect screens use three quarters of the width: 300 becomes 225, 22.5 rounds to 23,
            // and the result is 230.
            wheelSize = (int) (Math.round(
                    (wheelSize * 0.75) / 10.0) * 10L);
        }

        // The same size goes to both the layout params and setViewHeight, and the wheel is
        // centered both ways in its parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wheelSize, wheelSize);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        progressWheelBattery.setLayoutParams(params);
        progressWheelBattery.setViewHeight(wheelSize);
    }

    /**
     * Both views come from the stub callback, so this is a no-op until inflation.
     */
    private void updateBattery() {
        if (progressWheelBattery == null || noDeviceLayout == null) {
            DLog.e(TAG, "updateBattery() RETURN");
            return;
        }
        DLog.d(TAG, "updateBattery mZikOptions.isConnected(): " + mZikOptionsWear.isConnected());
        // Connected shows the normal wheel and hides the no-device overlay; disconnected empties
        // the wheel and shows the overlay.
        if (mZikOptionsWear.isConnected()) {
            progressWheelBattery.setWheelMode(ProgressWheel.WheelMode.MAIN);
            noDeviceLayout.setVisibility(View.INVISIBLE);
        } else {
            progressWheelBattery.setWheelMode(ProgressWheel.WheelMode.EMPTY);
            noDeviceLayout.setVisibility(View.VISIBLE);
        }
        ZikOptionsWear.BatteryState batteryState = mZikOptionsWear.getBatteryLevelType();
        int batteryPercent = mZikOptionsWear.getmBatteryLevelInPercent();
        DLog.d(TAG, "updateBattery batteryPercent: " + batteryPercent);
        progressWheelBattery.setBatteryState(batteryState);
        // A zero percent or a disconnected headset sets progress to 0 at once. Otherwise the wheel
        // animates, e.g. connected at 65 spins to 65.
        if (batteryPercent == 0 || !mZikOptionsWear.isConnected()) {
            progressWheelBattery.setProgress(0);
        } else {
            progressWheelBattery.spinToValue(batteryPercent);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so updates that arrive while paused are not applied until
        // the next full refresh broadcast.
        mMainActivityWear.registerReceiver(mReceiver, mFilterMainMenu);
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is logged so that super.onPause still runs.
        try {
            mMainActivityWear.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Keeps updateWheelUi from touching the views of a destroyed hierarchy before a new stub
        // inflates.
        mIsLayoutInflated = false;
        super.onDestroyView();
    }

    /**
     * Each action refreshes only the views it concerns, so one toggle's update never overwrites
     * the others.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    // Full refresh of all three toggles and the battery.
                    case "/update-all-wear":
                        updateData(true, true, true);
                        updateBattery();
                        break;
                    case "/api/audio/sound_effect/enabled/get":
                    case "/api/audio/sound_effect/enabled/set":
                        updateData(false, false, true);
                        break;
                    // A plain noise_control set also refreshes the ANC toggle, since it can change
                    // the enabled state.
                    case "/api/audio/noise_control/set":
                    case "/api/audio/noise_control/enabled/get":
                    case "/api/audio/noise_control/enabled/set":
                        updateData(true, false, false);
                        break;
                    case "/api/audio/equalizer/enabled/get":
                    case "/api/audio/equalizer/enabled/set":
                        updateData(false, true, false);
                        break;
                    case "/api/system/battery/get":
                        updateBattery();
                        break;
                    // A service state change may connect or disconnect the headset, so the battery
                    // and overlay are redrawn before all toggles.
                    case "com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE":
                        updateBattery();
                        updateData(true, true, true);
                        break;
                }
            }
        }
    };

    /**
     * Each flag selects one toggle to reload from mZikOptionsWear, and the flags are independent.
     */
    private void updateData(boolean updateNoise, boolean updateEqualizer, boolean updateSoundEffect) {
        // The toggles are assigned only in the stub callback, so calls before inflation are
        // ignored.
        if (anc == null || eq == null || space == null) {
            DLog.e(TAG, "updateData() RETURN");
            return;
        }
        if (updateNoise) {
            anc.setChecked(mZikOptionsWear.isNoiseControlEnable());
        }
        if (updateEqualizer) {
            eq.setChecked(mZikOptionsWear.isEqualizerEnabled());
        }
        if (updateSoundEffect) {
            space.setChecked(mZikOptionsWear.isSoundEffect());
        }
    }

    /**
     * Dispatches by view id, so a button with any other id is ignored.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.toggleAnc:
                    textAnc.setEnabled(isChecked);
                    break;
                case R.id.toggleEq:
                    textEQ.setEnabled(isChecked);
                    break;
                case R.id.toggleSpace:
                    textSpace.setEnabled(isChecked);
                    break;
            }
        }
    };
}
