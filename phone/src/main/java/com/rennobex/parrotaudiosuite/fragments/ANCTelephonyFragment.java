/*
 * Settings screen for choosing the noise-control mode used during phone calls, from a five-entry
 * picker. The picker index and the ordinal of ZikOptions.NOISE_MODE are treated as the same
 * number: updateData moves the picker to the stored mode's ordinal, and SendRequestRunnable maps
 * the index back to a mode through the POS_ constants. When a scroll comes to rest while the
 * headset is connected, the runnable is posted with a 500 ms delay. It then sends a set request
 * and records the mode in ZikOptions, and any new fling or touch-scroll cancels a pending send.
 * The receiver and filter inherited from the parent are filled so that a phone-mode get broadcast
 * refreshes the picker.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotNumberPicker;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.renrinix.zik2.R;

/**
 * This fragment is designed to set noise levels during making call with zik.
 */
public class ANCTelephonyFragment extends SettingsParentFragment {

    /**
     * Query parts combined as "?arg=" + mode name + "&value=" + mode integer for each set request.
     */
    private static final String VALUE = "&value=";
    private static final String ARG = "?arg=";

    /**
     * Picker indices; they must follow the same order as the levels array and as NOISE_MODE's
     * declaration, because updateData uses the ordinal directly as an index.
     */
    public static final int POS_ANC_TRANSPORT = 0;
    public static final int POS_ANC_CALM = 1;
    public static final int POS_OFF = 2;
    public static final int POS_AOC_CALM = 3;
    public static final int POS_AOC_TRANSPORT = 4;

    ParrotNumberPicker npNoiseLevels;

    Handler handler = new Handler();
    String[] levels;
    private Connector connector;
    private ZikOptions zikOptions;
    Activity mContext;
    /**
     * A single shared instance, so handler.removeCallbacks can cancel a send that is still
     * waiting.
     */
    private SendRequestRunnable delayRunnable = new SendRequestRunnable();

    /**
     * Speaks the picked label followed by the inherited activated text; announceForAccessibility
     * exists only from API 16, so older devices stay silent, and value must be a valid index into
     * levels.
     */
    public void talkNumberPickerContentDesc(NumberPicker numberPicker, int value) {
        if (Build.VERSION.SDK_INT >= 16) {
            numberPicker.announceForAccessibility(levels[value] + " " + activated);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_auto_anc, container, false);
        mContext = getActivity();
        connector = Connector.getInstance(mContext);
        zikOptions = ZikOptions.getInstance(mContext);
        
        initParentFragmentData();

        npNoiseLevels = (ParrotNumberPicker) rootView.findViewById(R.id.npNoiseLevels);

        // Order matches the POS_ constants: index 0 is maximum cancelling, index 2 is off, index 4
        // is maximum street mode.
        levels = new String[] {
                getString(R.string.noise_cancelling_max),
                getString(R.string.noise_cancelling),
                getString(R.string.off),
                getString(R.string.street_mode),
                getString(R.string.street_mode_max) };

        npNoiseLevels.setDisplayedValues(levels);
        // Placeholder selection; onResume calls updateData, which replaces it with the stored
        // mode.
        npNoiseLevels.setValue(POS_ANC_TRANSPORT);
        npNoiseLevels.setMinValue(0);
        npNoiseLevels.setMaxValue(levels.length - 1);
        npNoiseLevels.setWrapSelectorWheel(false);
        npNoiseLevels.setOnScrollListener(onScrollListener);

        ParrotTextView mDescrText = ((ParrotTextView) rootView.findViewById(R.id.tvDesc));
        mDescrText.setMovementMethod(new ScrollingMovementMethod());

        // Only the first action makes the receiver act; the state-change action reaches onReceive
        // but fails the action check.
        filter.addAction("/api/audio/noise_control/phone_mode/get");
        filter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");

        return rootView;
    }

    private void initParentFragmentData() {
        screenNameForAnalytics = "Noise during call";
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("/api/audio/noise_control/phone_mode/get")) {
                    updateData();
                }
            }
        };
    }

    @Override
    public void onResume() {
        // Syncs the picker from ZikOptions before the parent's resume work runs.
        updateData();
        super.onResume();
    }

    protected void updateData() {
        ZikOptions.NOISE_MODE currentState = zikOptions.getNoiseTelephonyState();
        DLog.e("ANCTelephonyFragment", "updateData currentState.ordinal() " + currentState.ordinal());
        // Ordinal becomes picker index, e.g. a stored ANC_CALM_1 shows position 1 if NOISE_MODE
        // declares it second.
        npNoiseLevels.setValue(currentState.ordinal());
    }

    private class SendRequestRunnable implements Runnable {
        @Override
        public void run() {
            int pickedValue = npNoiseLevels.getValue();
            // Each case sends the mode's name and integer, then stores the same mode locally. For
            // example, index 3 sends "?arg=" + STREET_CALM_1.toString() + "&value=" +
            // STREET_CALM_1.toInt() and saves STREET_CALM_1.
            switch (pickedValue) {
                case POS_ANC_TRANSPORT:
                    connector.sendData("/api/audio/noise_control/phone_mode/set", ARG + ZikOptions.NOISE_MODE.ANC_TRANSPORT_2.toString() + VALUE + ZikOptions.NOISE_MODE.ANC_TRANSPORT_2.toInt());
                    zikOptions.setNoiseTelephonyState(ZikOptions.NOISE_MODE.ANC_TRANSPORT_2);
                    break;
                case POS_ANC_CALM:
                    connector.sendData("/api/audio/noise_control/phone_mode/set", ARG + ZikOptions.NOISE_MODE.ANC_CALM_1.toString() + VALUE + ZikOptions.NOISE_MODE.ANC_CALM_1.toInt());
                    zikOptions.setNoiseTelephonyState(ZikOptions.NOISE_MODE.ANC_CALM_1);
                    break;
                case POS_OFF:
                    connector.sendData("/api/audio/noise_control/phone_mode/set", ARG + ZikOptions.NOISE_MODE.OFF.toString() + VALUE + ZikOptions.NOISE_MODE.OFF.toInt());
                    zikOptions.setNoiseTelephonyState(ZikOptions.NOISE_MODE.OFF);
                    break;
                case POS_AOC_CALM:
                    connector.sendData("/api/audio/noise_control/phone_mode/set", ARG + ZikOptions.NOISE_MODE.STREET_CALM_1.toString() + VALUE + ZikOptions.NOISE_MODE.STREET_CALM_1.toInt());
                    zikOptions.setNoiseTelephonyState(ZikOptions.NOISE_MODE.STREET_CALM_1);
                    break;
                case POS_AOC_TRANSPORT:
                    connector.sendData("/api/audio/noise_control/phone_mode/set", ARG + ZikOptions.NOISE_MODE.STREET_TRANSPORT_2.toString() + VALUE + ZikOptions.NOISE_MODE.STREET_TRANSPORT_2.toInt());
                    zikOptions.setNoiseTelephonyState(ZikOptions.NOISE_MODE.STREET_TRANSPORT_2);
                    break;
                // The picker is bounded to 0..4, so this branch sends nothing; the announcement
                // below still runs.
                default:
                	break;
            }
            talkNumberPickerContentDesc(npNoiseLevels, pickedValue);
        }
    }

    NumberPicker.OnScrollListener onScrollListener = new NumberPicker.OnScrollListener() {
        @Override
        public void onScrollStateChange(NumberPicker view, int scrollState) {
            // Any active gesture drops a send that was queued by an earlier rest, so only the
            // final resting position is sent.
            if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_FLING || scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                handler.removeCallbacks(delayRunnable);
            } else if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                // send request with delay 0.5 seconds once again.
                if (!connector.isConnected()) {
                    // With no headset, nothing is sent and the picker snaps back to off.
                    ToastManager.show(getActivity(), R.string.no_zik_connection);
                    ANCTelephonyFragment.this.npNoiseLevels.setValue(POS_OFF);
                } else {
                    // Waits half a second at rest before sending, so a brief pause between scrolls
                    // can still be cancelled.
                    handler.postDelayed(delayRunnable, 500L);
                }
            }
        }
    };
}
