/*
 * Shows and changes the noise-control mode and live noise levels on a screen that embeds the
 * activity's OpenGL noise view, kept in step with NoiseControllerGL2JNILib. Changes flow in two
 * directions. Noise-control broadcasts make updateUI read the stored NoiseControlState, push it
 * into the native library and refresh the label. Drags, or taps when accessibility is on, change
 * the native mode, and changeNoiseControll then sends that mode through mConnector and writes it
 * back into the state. Between onResume and onPause the fragment listens for those broadcasts and
 * feeds microphone levels to the native controller and the dB views. The wearable gets a state
 * only within a second of a local change, through the shared mLastSyncTime.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.MainActivity;
import com.rennobex.parrotaudiosuite.activities.NoiseMapActivity;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotAutoResizeTextView;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.wearable.WearConnection;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseControlState;
import com.fenredex.noisecontroller.NoiseControllerGL2JNILib;
import com.renrinix.zik2.R;

import fft.function.MicrophoneInput;

import java.util.Locale;

public class NoiseCancellationFragment extends MainFragment {
    private static final int REQUEST_CODE_PERMISSIONS = 100;
    private static final String TAG = NoiseCancellationFragment.class.getSimpleName();
    private ParrotAutoResizeTextView tvNoiseMode;
    /**
     * Time of the last dB text refresh, used by the microphone callback to limit UI updates to
     * about once per second.
     */
    private long lastCallForSetText = 0;
    private ParrotTextView externalNoiseTextView;
    private ParrotTextView internalNoiseTextView;
    /* mDistanceY holds the vertical distance of the first scroll event, to be added to the next one */
    private float mDistanceY = 0;
    /**
     * Number of onScroll calls since the last finger-down or finger-up; it decides whether a
     * scroll delta is buffered or sent.
     */
    private int mScrollCount = 0;
    private MicrophoneInput mMicInput;
    private View mRootView;

    WearConnection wearConnection;

    ImageView noiseMapActionBarBtn;

    /**
     * Gate for updateUI: until this is set to true from outside, broadcasts and onResume leave the
     * native mode and the label untouched.
     */
    private boolean isNoiseControllCreated;

    private final IntentFilter mFilter = new IntentFilter();
    /**
     * Broadcasts that only report state (the two get actions) refresh without forwarding to the
     * wearable. The set action and the state-change action pass true, so the refreshed state may
     * be forwarded, still subject to the time window in sendToWear.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.contains("/api/audio/noise_control/get")) {
                updateUI(false);
            } else if (action.equals("/api/audio/noise_control/set")) {
                updateUI(true);
            } else if (action.equals("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE")) {
                updateUI(true);
            } else if (action.equals("/api/audio/noise_control/enabled/get")) {
                updateUI(false);
            }
        }
    };
    /**
     * Latest clamped microphone level, written on the microphone callback and read later by
     * noiseRunnable on the UI thread.
     */
    private int noiseLevel;
    private Runnable noiseRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable is posted from the microphone callback and may run after the fragment
            // was detached or hidden, so the views are touched only while it is added and visible.
            if (isAdded() && isVisible()) {

                setExternalNoiseText(noiseLevel);
                setInternalNoiseText(noiseLevel);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMicInput = MicrophoneInput.getInstance(mBaseActivity);
    }

    /**
     * Applies the stored NoiseControlState to the native controller and the label. The auto flag
     * is pushed first, then the type and value pick the native mode, for example type "anc" with
     * value 2 selects ANC_MODE_2 and the max label. A type other than off, anc or aoc, or a value
     * other than 1 or 2, changes nothing. With sendToWiatch true, the matching query string is
     * handed to sendToWear.
     */
    public void updateUI(boolean sendToWiatch) {
        if(isNoiseControllCreated() && mRootView!=null){
            mZikOptions = ZikOptions.getInstance(mBaseActivity);
            NoiseControlState currentState = mZikOptions.getNoiseControlState();


            // The label may be asked for before onCreateView has cached it, so it is looked up
            // lazily from the root view.
            if(tvNoiseMode == null) {
                tvNoiseMode = (ParrotAutoResizeTextView) mRootView.findViewById(R.id.tvNoiseMode);
            }
            if (currentState != null&&tvNoiseMode!=null) {
                NoiseControllerGL2JNILib.setAutoNCEnabled(currentState.isAutoNc());


                Resources res;
                // If the resources cannot be read, the method returns with the auto flag already
                // applied but the mode and label unchanged.
                try {
                    res = mBaseActivity.getResources();
                } catch (Exception e) {
                    DLog.e(TAG, TAG, e);
                    return;
                }

                switch (currentState.getType()) {
                    case "off":
                        NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.NoiseMode.IDLE_MODE.getIndex());
                        setNoiseControlText(res.getString(R.string.off));
                        if (sendToWiatch) {
                            sendToWear("?arg=off&value=0");
                        }
                        break;
                    case "anc":
                        if (currentState.getValue() == 1) {
                            NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_1.getIndex());
                            setNoiseControlText(res.getString(R.string.noise_cancelling));
                            if (sendToWiatch) {
                                sendToWear("?arg=anc&value=1");
                            }
                        } else if (currentState.getValue() == 2) {
                            NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_2.getIndex());
                            setNoiseControlText(res.getString(R.string.noise_cancelling_max));
                            if (sendToWiatch) {
                                sendToWear("?arg=anc&value=2");
                            }
                        }
                        break;
                    case "aoc":
                        if (currentState.getValue() == 1) {
                            NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_1.getIndex());
                            setNoiseControlText(res.getString(R.string.street_mode));
                            if (sendToWiatch) {
                                sendToWear("?arg=aoc&value=1");
                            }
                        } else if (currentState.getValue() == 2) {
                            NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_2.getIndex());
                            setNoiseControlText(res.getString(R.string.street_mode_max));
                            if (sendToWiatch) {
                                sendToWear("?arg=aoc&value=2");
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Forwards the state to the wearable only within a second of the last sync
     */
    private void sendToWear(String data) {
        // mLastSyncTime is stamped by changeNoiseControll. A state that arrives within one second
        // of that, such as the headset's echo of a local change, is forwarded, and later updates
        // are not. Math.abs also accepts a clock that moved backwards.
        if (Math.abs(System.currentTimeMillis() - mLastSyncTime) < 1000) {
            wearConnection.sendData("/api/audio/noise_control/set", data);
        }
    }

    public boolean isNoiseControllCreated() {
        return isNoiseControllCreated;
    }

    public void setNoiseControllCreated(boolean isNoiseControllCreated) {
        this.isNoiseControllCreated = isNoiseControllCreated;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DLog.d(TAG, "onCreateView");
        // The root view is inflated once and cached across view re-creations, so the OpenGL view
        // and the action bar listener are attached only on the first call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_noise_cancellation, container, false);

            // NoiseMap FrameLayout to initialize it.
            FrameLayout noiseView = (FrameLayout) mRootView.findViewById(R.id.noise_view);

            // NoiseMap action bar button
            noiseMapActionBarBtn = (ImageView) mRootView.findViewById(R.id.iv_noise_map);
            noiseMapActionBarBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NoiseMapActivity.class);
                    startActivity(intent);
                }
            });

            // Add the OpenGL view to the layout
            noiseView.addView(((MainActivity) mBaseActivity).getNoiseOpenGLView(), 0);
        } else {
            // A reused root view may still be attached to its previous container. A view can have
            // only one parent, so it must be detached before being returned again.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }

        ImageView noiseMap = (ImageView)mRootView.findViewById(R.id.noise_map_btn);
        noiseMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mBaseActivity, NoiseMapActivity.class));
            }
        });

        tvNoiseMode = (ParrotAutoResizeTextView) mRootView.findViewById(R.id.tvNoiseMode);
        // For a Turkish locale the mode label gets a fixed font and an 18sp size instead of its
        // default styling.
        if("tr".equals(Locale.getDefault().getLanguage())){
            tvNoiseMode.setCustomFont(mBaseActivity, "HelveticaNeue-Medium");
            tvNoiseMode.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            tvNoiseMode.invalidate();
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tvNoiseMode.getLayoutParams();
        // Lifts the label above the bottom bar. For example, a 100 px bar gives a bottom margin of
        // (int)(100 * 1.1) = 110 px.
        layoutParams.bottomMargin = (int)(mBaseActivity.getButtomBarHeight()*1.1);
        tvNoiseMode.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)noiseMap.getLayoutParams();
        // Same idea with a smaller factor: a 100 px bar gives a 105 px margin for the noise map
        // button.
        layoutParams1.bottomMargin = (int)(mBaseActivity.getButtomBarHeight()*1.05);
        noiseMap.setLayoutParams(layoutParams1);

        // The filter is built here but only used by registerReceiver in onResume, which runs after
        // onCreateView.
        mFilter.addAction("/api/audio/noise_control/get");
        mFilter.addAction("/api/audio/noise_control/set");
        mFilter.addAction("/api/audio/noise_control/enabled/get");
        mFilter.addAction("/api/audio/noise/get");
        mFilter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");

        externalNoiseTextView = (ParrotTextView) mRootView.findViewById(R.id.externalNoiseLevel);
        internalNoiseTextView = (ParrotTextView) mRootView.findViewById(R.id.in_db);
        wearConnection = WearConnection.getInstance(mBaseActivity);

		/*Set dB position bit lower than db level position*/
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) internalNoiseTextView
                .getLayoutParams();
        // Adds a third of the bar height to the existing margin with integer division, for example
        // 100 / 3 = 33 px more.
        layoutParams2.bottomMargin += mBaseActivity.getButtomBarHeight() / 3;
        internalNoiseTextView.setLayoutParams(layoutParams2);

        TextView gps = (TextView) mRootView.findViewById(R.id.gps_state);
        TextView accuracu = (TextView)  mRootView.findViewById(R.id.accuracu);
        Button testDialogButton = (Button)  mRootView.findViewById(R.id.button1);



        // The GPS, accuracy and test button views stay in their layout visibility unless the app
        // runs in debug mode.
        if (AppConfig.isDebug()){
            gps.setVisibility(View.VISIBLE);
            accuracu.setVisibility(View.VISIBLE);
            testDialogButton.setVisibility(View.VISIBLE);
        }

        return mRootView;
    }


    /**
     * A zero delta with true appears to be the call that settles the native mode after a drag.
     * changeNoiseControll then reads whatever mode results.
     */
    public void updateNoiseCancellationMode() {
        NoiseControllerGL2JNILib.updateNoiseCancellationMode(0,true);
    }

    /**
     * Check if TalkBack is turn on and set onTouchListener
     */
    private void checkAccessiblity() {
        // Chooses between two touch models. Without accessibility, vertical drags move the native
        // mode and lifting the finger commits it. With accessibility, each single tap steps to the
        // next mode. A new listener replaces the old one on every onResume.
        if (!AppConfig.isAccessibilityEnabled(mBaseActivity)) {
            final GestureDetector gdt = new GestureDetector(mBaseActivity, new GestureListener());
            mRootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gdt.onTouchEvent(event);
                    DLog.e(TAG, "GestureListener onTouchEvent");
                    // On finger-up the scroll buffer is cleared before the mode is committed, so
                    // the next gesture starts from a clean state. updateNoiseCancellationMode must
                    // run before changeNoiseControll, which reads the native mode it leaves.
                    if(event.getAction()==MotionEvent.ACTION_UP){
                        mScrollCount  = 0;
                        mDistanceY = 0;
                        updateNoiseCancellationMode();
                        changeNoiseControll();
                    }
                    // Returning true keeps the root view receiving the whole gesture, including
                    // the ACTION_UP that commits the mode.
                    return true;
                }
            });
        } else {
            final GestureDetector gdt = new GestureDetector(mBaseActivity,
                    new AccessibilityGestureListener());
            mRootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gdt.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That exception is logged so the pause can go on to stop the microphone.
            mBaseActivity.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }
        stopRecordingNoise();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before updateUI means broadcasts are handled from this point on, and the
        // immediate updateUI(false) syncs the screen without forwarding anything to the wearable.
        mBaseActivity.registerReceiver(mReceiver, mFilter);
        updateUI(false);
        startRecordingNoise();
        checkAccessiblity();
    }

    /**
     * When auto noise control is on, any label containing the noise-cancelling or street-mode base
     * string is shortened to that base string plus a bold orange "auto" suffix. The off label is
     * shown plain, and any other text leaves the label unchanged. With auto off, the text is shown
     * as given. Either way the root view's content description is rebuilt from the shown label.
     */
    private void setNoiseControlText(String text) {
        NoiseControlState currentState = mZikOptions.getNoiseControlState();
        DLog.w("NoiseCancellationFragment", "setNoiseControlText currentState.isAuto_nc() " + currentState.isAutoNc());
        if (currentState.isAutoNc()) {
            if (text.contains(getString(R.string.noise_cancelling))) {
                text = getString(R.string.noise_cancelling);
                tvNoiseMode.setText( Html.fromHtml(text + " <b><font color='#FF8429'>" + getString(R.string.auto) + "</font></b>"), TextView.BufferType.SPANNABLE);
            } else if (text.contains(getString(R.string.street_mode))) {
                text = getString(R.string.street_mode);
                tvNoiseMode.setText( Html.fromHtml(text + " <b><font color='#FF8429'>" + getString(R.string.auto) + "</font></b>"), TextView.BufferType.SPANNABLE);

            } else if (text.equals(getString(R.string.off))) {
                tvNoiseMode.setText(text);
            }

        } else {
            tvNoiseMode.setText(text);
        }
        mRootView.setContentDescription(getString(R.string.noise_controll) + " " + tvNoiseMode.getText() + ". " + getString(R.string.vo_nc_control));
    }

    private void startMicInput() {
        if (ActivityCompat.checkSelfPermission(mBaseActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested only when no rationale is due. If a rationale should be
            // shown, nothing happens and the microphone stays off until a later call.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(mBaseActivity, Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(mBaseActivity, new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSIONS);
            }
        } else {
            mMicInput.start();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The microphone starts only when the first result for this request code is a grant. An
        // empty result, which can happen when the request is interrupted, leaves it off.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mMicInput.start();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void startRecordingNoise() {
        if (mBaseActivity != null) {
            if(mMicInput==null){
                mMicInput = MicrophoneInput.getInstance(mBaseActivity);
            }
            // The listener is set before the microphone starts, so the first samples already reach
            // the fragment.
            mMicInput.setOnMicrophoneInputListenerForActivity(new MicrophoneInput.OnMicrophoneInputListener() {
                @Override
                public void onMicrophoneInput(int currentNoiseLevel) {
                    // Levels outside 0 to 130 are treated as 0. For example, -3 or 140 becomes 0
                    // and shows as "- dB" inside.
                    if (currentNoiseLevel < 0 || currentNoiseLevel > 130) {
                        currentNoiseLevel = 0;
                    }
                    noiseLevel = currentNoiseLevel;
                    // Set noise level on main UI thread if one second has elapsed since the last time
                    if (System.currentTimeMillis() - lastCallForSetText > 1000) {
                        // Set the noise level.
                        lastCallForSetText = System.currentTimeMillis();
                        mBaseActivity.runOnUiThread(noiseRunnable);
                    }

                    // The native controller gets every sample, while the text views are refreshed
                    // at most once per second.
                    NoiseControllerGL2JNILib.setNoise(noiseLevel);
                }
            });
            startMicInput();

        }
    }
    /**
     * Public entry that restarts noise capture only when there is no microphone instance or it is
     * not running, so a running capture is not restarted.
     */
    public void startRecordingNoiseifNotRunning() {
        if(mMicInput==null||!mMicInput.isRunning()){
            startRecordingNoise();
        }
    }

    private void stopRecordingNoise() {
        mMicInput.stop();
        // Clearing the listener after stopping keeps any late callback from touching this
        // fragment.
        mMicInput.setOnMicrophoneInputListenerForActivity(null);
    }

    /**
     * Convenience method to set the internal noise text
     *
     * @param iNum external noise level in dB
     */
    public void setInternalNoiseText(int iNum) {
        if (internalNoiseTextView != null) {
            // Subtracts a fixed offset per native mode from the measured level: 30 for ANC_MODE_2,
            // 25 for ANC_MODE_1, 10 for IDLE_MODE and 5 for AOC_MODE_1. Any other mode is shown
            // unchanged. For example, 60 dB in ANC_MODE_2 shows "30 dB", and 25 dB in that mode
            // gives -5, which shows "- dB".
            int currentMode = NoiseControllerGL2JNILib.getCurrentNoiseCancellationMode();
            if(currentMode == NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_2.getIndex()) {
                iNum = iNum - 30;
            }
            else if(currentMode == NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_1.getIndex()) {
                iNum = iNum - 25;
            }
            else if(currentMode == NoiseControllerGL2JNILib.NoiseMode.IDLE_MODE.getIndex()) {
                iNum = iNum - 10;
            }
            else if(currentMode == NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_1.getIndex()) {
                iNum = iNum - 5;
            }
            if (iNum > 0)
                internalNoiseTextView.setText(iNum + " " + getString(R.string.db));
            else
                internalNoiseTextView.setText("- " + getString(R.string.db));
        }
    }

    /**
     * Convenience method to set the external noise text
     *
     * @param iNum external noise level in dB
     */
    public void setExternalNoiseText(int iNum) {
        if (externalNoiseTextView != null) {

            // No space is put between the number and the unit here, unlike the inside label.
            externalNoiseTextView.setText(iNum + getString(R.string.db));
            // The int level is compared with 85 as a float. At 85 or above the text turns dark
            // red, and below it uses the theme's main text color.
            if (iNum >= 85.0F) {
                externalNoiseTextView.setTextColor(Color.rgb(100, 00, 00));
            } else {
                externalNoiseTextView.setTextColor(AppConfig.getColor(mBaseActivity,R.attr.text_main_color));
            }
        }
    }

    /**
     * Pushes the native controller's current mode out. For each known mode it stamps
     * mLastSyncTime, which opens the one-second window in sendToWear. It then sends the matching
     * set command through mConnector, records whether noise control is enabled (false only for
     * IDLE_MODE), and stores the type and value before refreshing the label. An unknown mode
     * changes nothing.
     */
    public void changeNoiseControll() {

        int currentMode  = NoiseControllerGL2JNILib.getCurrentNoiseCancellationMode();
        NoiseControlState mNoiseControlState = mZikOptions.getNoiseControlState();
        if (mBaseActivity != null) {
            Resources res = getResources();
            if(currentMode ==NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_2.getIndex()){
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/noise_control/set", "?arg=anc&value=2");
                mZikOptions.setNoiseControlEnable(true);
                mNoiseControlState.setType("anc");
                mNoiseControlState.setValue(2);
                setNoiseControlText(res.getString(R.string.noise_cancelling_max));
            } else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_1.getIndex()) {
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/noise_control/set", "?arg=anc&value=1");
                mZikOptions.setNoiseControlEnable(true);
                mNoiseControlState.setType("anc");
                mNoiseControlState.setValue(1);
                setNoiseControlText(res.getString(R.string.noise_cancelling));
            } else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.IDLE_MODE.getIndex()) {
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/noise_control/set", "?arg=off&value=0");
                mZikOptions.setNoiseControlEnable(false);
                mNoiseControlState.setType("off");
                mNoiseControlState.setValue(0);

                setNoiseControlText(res.getString(R.string.off));
            } else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_1.getIndex()) {
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/noise_control/set", "?arg=aoc&value=1");
                mZikOptions.setNoiseControlEnable(true);
                mNoiseControlState.setType("aoc");
                mNoiseControlState.setValue(1);
                setNoiseControlText(res.getString(R.string.street_mode));
            } else if (currentMode == NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_2.getIndex()) {
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/noise_control/set", "?arg=aoc&value=2");
                mZikOptions.setNoiseControlEnable(true);
                mNoiseControlState.setType("aoc");
                mNoiseControlState.setValue(2);
                setNoiseControlText(res.getString(R.string.street_mode_max));
            }





        }


    }


    /**
     * Turns vertical drags into native mode changes in the non-accessibility touch model.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A new finger-down resets the scroll buffer so deltas from an earlier gesture are not
            // carried over.
            mScrollCount  = 0;
            mDistanceY = 0;
            DLog.e(TAG, "GestureListener onDown");
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            DLog.e(TAG, "GestureListener onScroll");
            // Only the first scroll delta of a gesture is buffered and added to the second. For
            // example, deltas 4, 6, 5 send 10 on the second event and then 5 on the third, because
            // the buffer is already 0.
            if (mScrollCount == 0) {
                mDistanceY = distanceY;
            } else {
                NoiseControllerGL2JNILib.updateNoiseCancellationMode(mDistanceY + distanceY,false);
                mDistanceY = 0;
            }
            mScrollCount++;
            return false;
        }
    }

    /**
     * In the accessibility touch model a single tap steps the mode forward, sends it, and
     * announces the new label.
     */
    private class AccessibilityGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            DLog.e(TAG, "AccessibilityGestureListener onSingleTapUp");
            // The order matters: the native mode is set first, changeNoiseControll reads it back
            // to send and store it, and only then is the refreshed label announced.
            NoiseControllerGL2JNILib.setNoiseCancellationMode(incrementCurrentNoiseMode());
            changeNoiseControll();
            setAccessibiltyText();
            return super.onSingleTapUp(e);
        }
    }

    /**
     * Gives the native mode index that follows the current one. With auto noise control on, 1, 5
     * and 3 form a cycle: 1 goes to 5, 5 goes to 3, and 3 goes to 1. Otherwise the index is
     * incremented, and AOC_MODE_2 wraps to ANC_MODE_2. An auto-mode index outside that cycle falls
     * through to the plain increment.
     */
    private int incrementCurrentNoiseMode() {
        int currentMode = NoiseControllerGL2JNILib.getCurrentNoiseCancellationMode();
        NoiseControlState currentState = mZikOptions.getNoiseControlState();
        if (currentState.isAutoNc()) {
            switch (currentMode) {
                case 1:
                    return 5;

                case 3:
                    return 1;

                case 5:
                    return 3;
            }
        }
        if(currentMode == NoiseControllerGL2JNILib.NoiseMode.AOC_MODE_2.getIndex() )
            currentMode=NoiseControllerGL2JNILib.NoiseMode.ANC_MODE_2.getIndex();
        else
            currentMode++;
        return currentMode;
    }

    private void setAccessibiltyText() {
        // announceForAccessibility exists only from API 16, so older devices get no announcement
        // and no new content description here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            CharSequence text = tvNoiseMode.getText();
            mRootView.announceForAccessibility(text);
            mRootView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
            mRootView.setContentDescription(getString(R.string.noise_controll) + " " + text);
        }
    }
}
