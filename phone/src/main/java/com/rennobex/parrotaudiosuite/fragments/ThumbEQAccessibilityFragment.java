/*
 * Turns touches on a thumb-equalizer view, drawn by the native ThumbEQGL2JNILib library, into
 * equalizer settings. Each change reads seven floats back from the library: five gains, then a
 * radius and an angle. It then sends them through mConnector, stores them in mZikOptions and
 * copies the gains into the preset config. A receiver, registered in onResume and removed in
 * onPause, reacts to equalizer and preset actions either by re-checking the warning overlay or by
 * pushing the stored values back into the GL view through updateUI. updateUI does nothing until
 * setThumbGLSurfaceCreated(true) has been called.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.ProducerModeActivity;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.wearable.WearConnection;
import com.fenredex.thumbeq.ThumbEQGL2JNILib;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ThumbEQAccessibilityFragment extends MainFragment {

    private final static String TAG = ThumbEQAccessibilityFragment.class.getSimpleName();

    /**
     * Passed as the first argument of every native call, so all reads and writes go to the same
     * thumb.
     */
    public static final int THUMB_INDEX = 1;
    /**
     * Timestamps that throttle work during a drag: onActionMove sends at most once per 500 ms and
     * refreshes the text at most once per 250 ms. Because both start at 0, the first allowed move
     * always does both.
     */
    private long                lastCall                    = 0;
    private long                lastCallForSetText          = 0;
    /**
     * Last down or move position. Single tap and long press place the marker here, not at their
     * own event coordinates.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    public static final int RADIUS_ACCESSIBILITY = 90;
    /**
     * Milliseconds after a down before moves may drag the marker, so a plain tap does not also
     * drag it.
     */
    private static final long DELAY_TOUCH = 90;
    private View                        mRootView;
    private FrameLayout                 thumbView;
    private TextView warningText;
    private PresetConfig presetConfig;
    private boolean thumbGLSurfaceCreated;

    /**
     * Cycle read by getNextTheta. Its values match the *_THETA constants below.
     */
    private Integer[] thumbTheta = { 0, 60, 120, 180, 240, 300, 360 };
    List<Integer> thumbThetaList = new ArrayList<>(Arrays.asList(thumbTheta));
    /**
     * Starts on the last index so that the first getNextTheta call wraps around and returns 0.
     */
    int currentThetaIndex = thumbThetaList.size() - 1;
    public static final int ZERO_THETA = 0;
    public static final int VOCAL_THETA  = 60;
    public static final int POP_THETA    = 120;
    public static final int DEEP_THETA   = 180;
    public static final int PUNCHY_THETA = 240;
    public static final int CLUB_THETA   = 300;
    public static final int CRISTAL_THETA   = 360;
    private TextView gainsTest;
    private static final String ARG           = "?arg=";
    private static final String PRODUCER = "&producer=1";
    private View                        mThumbView;
    private TextView radiusAngleTest;
    WearConnection wearConnection;

    /**
     * Advances the index and wraps from the last entry to the first. Starting at index 6,
     * successive calls return 0, 60, 120, ... 360, then 0 again.
     */
    private int getNextTheta() {

        if (currentThetaIndex == thumbThetaList.size() - 1) {
            currentThetaIndex = 0;
        } else {
            ++currentThetaIndex;
        }
        return thumbThetaList.get(currentThetaIndex);
    }

    private IntentFilter        updateUIFilter = new IntentFilter();

    /**
     * Exact string match on the action. key must not be null, because equals is called on it.
     */
    private boolean isNeedshowHideWarningControlEnabled(String key) {
        return key.equals("/api/audio/equalizer/enabled/get") || key.equals("/api/audio/preset/current/get") || key.equals("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
    }
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // enabled/set only re-checks the warning while connected. value/get refreshes the view
            // without the wear step, and value/set allows it.
            if (isNeedshowHideWarningControlEnabled(action) || (
                    action.equals("/api/audio/equalizer/enabled/set") && mZikOptions.isConnected())) {
                showHideWarningControlEnabled();
            } else {
                if (action.equals("/api/audio/thumb_equalizer/value/get")) {
                    updateUI(false);
                } else if (action.equals("/api/audio/thumb_equalizer/value/set")) {
                    updateUI(true);
                }
            }
        }
    };

    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        updateUIFilter.addAction("/api/audio/equalizer/enabled/get");
        updateUIFilter.addAction("/api/audio/equalizer/enabled/set");
        updateUIFilter.addAction("/api/audio/preset/current/get");
        updateUIFilter.addAction("/api/audio/thumb_equalizer/value/get");
        updateUIFilter.addAction("/api/audio/thumb_equalizer/value/set");

        // The root view is kept across view recreations, so the GL view taken from the activity is
        // added only once, at index 0, beneath the other children. The host must be a
        // ProducerModeActivity for this cast to succeed.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_thumb_equalizer, container, false);
            thumbView = (FrameLayout) mRootView.findViewById(R.id.thumb_view);
            int w = (int) getResources().getDimension(R.dimen.thumb_eq_size);
            // Height is the square size plus two thirds of the bottom bar, and the same amount is
            // padded at the bottom, so the content area stays square. Integer division comes
            // first: a 100 px bar gives 100/3 = 33, times 2 = 66.
            int h = (int) getResources().getDimension(R.dimen.thumb_eq_size) + (mBaseActivity.getButtomBarHeight() / 3 * 2);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            thumbView.setLayoutParams(layoutParams);
            thumbView.setPadding(0, 0, 0, mBaseActivity.getButtomBarHeight() / 3 * 2);
            View view = ((ProducerModeActivity) mBaseActivity).getThumbOpenGLView();
            thumbView.addView(view, 0);


        } else {
            // Do not inflate the layout again.
            // Remove the fragment's view from it's parent.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }

        warningText = (TextView) mRootView.findViewById(R.id.warningText);
        wearConnection = WearConnection.getInstance(mBaseActivity);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) warningText.getLayoutParams();
        // The warning sits above the bottom bar at 80% of its height. A 100 px bar gives a margin
        // of 80.
        int marginBottom = (int) (mBaseActivity.getButtomBarHeight() * 0.8);
        lp.bottomMargin = marginBottom;
        warningText.requestLayout();

        // When true, showHideWarningControlEnabled does nothing.
        isProducer = mBaseActivity instanceof ProducerModeActivity;

        // This object is later changed in place by savePresetConfig.
        presetConfig = mCloudOptions.getPresetConfig();

        LinearLayout devInfo = (LinearLayout) mRootView.findViewById(R.id.thumb_dev_info);
        if (AppConfig.isDebug()) {
            devInfo.setVisibility(View.VISIBLE);
        }
        gainsTest = (TextView) mRootView.findViewById(R.id.thumb_gains_test);
        radiusAngleTest = (TextView) mRootView.findViewById(R.id.thumb_radius_angle_test);
        if (AppConfig.isDebug()) {
            gainsTest.setVisibility(View.VISIBLE);
            radiusAngleTest.setVisibility(View.VISIBLE);
        }

        return mRootView;
    }

    /**
     * disallowChange makes onTouch ignore every event and blocks single taps. mAllowMove is set
     * only by delayRunnable, once the down delay has passed.
     */
    private boolean disallowChange = false;
    private boolean mAllowMove = false;
    boolean isProducer;

    /**
     * Removing the pending delayRunnable keeps a touch that has already started from turning into
     * a drag.
     */
    public void disallowEQChange() {
        DLog.d(TAG, "removeDelayRunnable");
        disallowChange = true;
        mAllowMove = false;
        handler.removeCallbacks(delayRunnable);

    }

    public void allowEQChange() {
        disallowChange = false;
    }

    /**
     * Runs on every onResume, replacing the detector and the listener each time.
     */
    private void setTouchListener() {
        GestureDetector gdt = new GestureDetector(mBaseActivity, new GestureListener());
        mThumbView = ((ProducerModeActivity) mBaseActivity).getThumbOpenGLView();
        mThumbView.setOnTouchListener(new ThumbViewTouchListener(gdt));
    }

    Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            mAllowMove = true;
        }
    };

    /**
     * Gesture callbacks come first for each event. Whatever they consume never reaches the raw
     * down, move and up helpers.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            DLog.d(TAG, "onDown!!!!!!!!!!!!!!!!!!!!");

            // Blocks drags until DELAY_TOUCH has passed. super returns false, so the detector
            // usually does not consume the down, and onTouch falls through to onActionDown, which
            // records the position.
            mAllowMove = false;
            handler.postDelayed(delayRunnable, DELAY_TOUCH);

            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            DLog.d(TAG, "onSingleTapConfirmed, disallowChange: " + disallowChange);

            // Applies the marker at the recorded position, then sends, stores and saves the result
            // before updating the spoken and debug text.
            if (!disallowChange) {
                mAllowMove = false;
                ThumbEQGL2JNILib.setOrangeCircle(THUMB_INDEX, mLastTouchX, mLastTouchY, false);
                float[] gainsRadiusAngle = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX);
                sendToZik(gainsRadiusAngle);
                mZikOptions.setThumbEQ(gainsRadiusAngle);
                savePresetConfig(gainsRadiusAngle);
                setAccessibilityText();
                setGainsText(gainsRadiusAngle);
                return super.onSingleTapConfirmed(e);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            DLog.d(TAG, "onDoubleTap");

            // Resets the gain, then publishes the reset values the same way a tap does. The
            // mDoubleTap flag makes the next up that reaches onActionUp skip its own apply step.
            ThumbEQGL2JNILib.resetGain(THUMB_INDEX);
            float[] gainsRadiusAngle = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX);
            setGainsText(gainsRadiusAngle);
            sendToZik(gainsRadiusAngle);
            mZikOptions.setThumbEQ(gainsRadiusAngle);
            savePresetConfig(gainsRadiusAngle);
            setAccessibilityText();
            mDoubleTap = true;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            DLog.d(TAG, "onLongPress");
            // Applies the last recorded position immediately, without waiting for the finger to
            // lift.
            ThumbEQGL2JNILib.setOrangeCircle(THUMB_INDEX, mLastTouchX, mLastTouchY, false);
            float[] gainsRadiusAngle = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX);
            sendToZik(gainsRadiusAngle);
            mZikOptions.setThumbEQ(gainsRadiusAngle);
            savePresetConfig(gainsRadiusAngle);

            setGainsText(gainsRadiusAngle);
            setAccessibilityText();
            super.onLongPress(e);
        }
    }

    /**
     * Set by onDoubleTap and cleared by the next up that reaches onActionUp.
     */
    private boolean mDoubleTap = false;

    /**
     * Feeds each event to the gesture detector first and handles the raw action only when the
     * detector did not consume it.
     */
    private class ThumbViewTouchListener implements View.OnTouchListener {
        private GestureDetector gdt;

        public ThumbViewTouchListener(GestureDetector gdt) {
            this.gdt = gdt;

        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!disallowChange) {
                if (gdt.onTouchEvent(event)) return true;
                int action = MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        onActionDown(event);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        onActionMove(event);
                        break;

                    case MotionEvent.ACTION_UP:
                        onActionUp(event);
                        break;
                }
            }
            // Returns true even when changes are disallowed, so the view keeps receiving the rest
            // of the gesture.
            return true;
        }

        private void onActionUp(MotionEvent event) {
            // A double tap has already applied its result, so the next up that gets here only
            // clears its flag. Otherwise the release point is applied and sent.
            if (!mDoubleTap) {
                ThumbEQGL2JNILib.setOrangeCircle(THUMB_INDEX, event.getX(), event.getY(), false);
                float[] gainsRadiusAngle = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX);
                setGainsText(gainsRadiusAngle);
                sendToZik(gainsRadiusAngle);
                mZikOptions.setThumbEQ(gainsRadiusAngle);
                savePresetConfig(gainsRadiusAngle);
                mAllowMove = false;
                // Lets the parent intercept touches again after a drag asked it not to.
                mRootView.getParent().requestDisallowInterceptTouchEvent(false);
                setAccessibilityText();
            } else {
                mDoubleTap = false;
            }
        }

        private void onActionMove(MotionEvent event) {

            if (mAllowMove) {
                // Stops the parent from taking over the move stream while the marker is dragged.
                // The last argument is true here while dragging and false on release.
                mRootView.getParent().requestDisallowInterceptTouchEvent(true);
                ThumbEQGL2JNILib.setOrangeCircle(THUMB_INDEX, event.getX(), event.getY(), true);


                // Throttled send. With a send at t=1000, moves at 1200 and 1400 only move the
                // marker, and the next send happens after 1500.
                if ((System.currentTimeMillis() - lastCall) > 500) {
                    lastCall  = System.currentTimeMillis();

                    sendToZik(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));
                    mZikOptions.setThumbEQ(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));
                    savePresetConfig(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));

                }

                if ((System.currentTimeMillis() - lastCallForSetText) > 250) {
                    lastCallForSetText = System.currentTimeMillis();
                    setGainsText(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));
                }
            }



            // Recorded even when moves are blocked, so a following single tap or long press uses
            // the latest point.
            mLastTouchX = event.getX();
            mLastTouchY = event.getY();
        }

        private void onActionDown(MotionEvent event) {
            mLastTouchX = event.getX();
            mLastTouchY = event.getY();
        }
    }

    /**
     * Only for a non-producer host that is connected. The warning shows when a preset is active
     * (id above 0) or the equalizer is off, and the first of these decides which message is shown.
     */
    private void showHideWarningControlEnabled() {
        if (!isProducer) {
            if (mZikOptions.isConnected()) {
                // Captured at the time the warning is shown. The click handler acts on this id,
                // not on the current one.
                final int presetId = mZikOptions.getCurrentPresetId();
                if (presetId > 0 || !mZikOptions.isEqualizerEnabled()) {
                    thumbView.setAlpha(0.3f);
                    warningText.setVisibility(View.VISIBLE);
                    if (presetId > 0) {
                        warningText.setText(mBaseActivity.getResources().getString(R.string.turn_effect_on_override_preset));
                    } else {
                        warningText.setText(mBaseActivity.getResources().getString(R.string.turn_effect_on));
                    }
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the warning turns smart tune off, turns the equalizer on if
                            // needed and deactivates the captured preset. mLastSyncTime is stamped
                            // before each send.
                            thumbView.setAlpha(1f);
                            warningText.setVisibility(View.GONE);
                            mZikOptions.setSmartTuneEnabled(false);
                            if (!mZikOptions.isEqualizerEnabled()) {
                                mZikOptions.setEqualizerEnabled(true);
                                mLastSyncTime = System.currentTimeMillis();
                                mConnector.sendData("/api/audio/equalizer/enabled/set", ARG + "true" + PRODUCER);
                            }
                            if (presetId > 0) {
                                mZikOptions.setCurrentPresetId(-1);
                                mLastSyncTime = System.currentTimeMillis();
                                mConnector.sendData("/api/audio/preset/activate", "?id=" + presetId + "&enable=0" + PRODUCER); // Deactivate preset
                            }
                        }
                    });
                } else {
                    thumbView.setAlpha(1f);
                    warningText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The warning is checked before the receiver is registered, so the state is right even
        // before any broadcast arrives.
        if (mZikOptions.isConnected()) {
            showHideWarningControlEnabled();
        }
        mBaseActivity.registerReceiver(mReceiver, updateUIFilter);
        setTouchListener();

        updateUI(false);
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That case is logged and pause continues.
            mBaseActivity.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }
        super.onPause();
    }

    public void setThumbGLSurfaceCreated(boolean thumbGLSurfaceCreated) {
        this.thumbGLSurfaceCreated = thumbGLSurfaceCreated;
    }

    /**
     * Pushes the stored radius and angle into the native view, then stores the values read back.
     * Both are truncated to int. For example, a radius of 0.7 with an angle of 0 counts as zero
     * and resets the gain.
     */
    public void updateUI(boolean send_to_wear) {
        // nothing to update until the GL surface has been created
        if (!thumbGLSurfaceCreated) {
            DLog.d(TAG, "...............updateUI, RETURN");
            return;
        }
        if (mZikOptions == null) mZikOptions = ZikOptions.getInstance(mBaseActivity);
        float[] eq = mZikOptions.getThumbEQ();
        if (eq != null) {
            DLog.d(TAG, "eq: " + eq[5] + " " + eq[6]);
            if ((int)eq[5] == 0 && (int)eq[6] == 0) {
                ThumbEQGL2JNILib.resetGain(THUMB_INDEX);
            } else {
                ThumbEQGL2JNILib.setGains(THUMB_INDEX, (int)eq[5], (int)eq[6]); //Update thumbEQ
            }
            setGainsText(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));

            // Update mZikOptions with thumb EQ
            mZikOptions.setThumbEQ(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));

            // Forwards to wear only on a value/set broadcast that arrives within one second of
            // this fragment's last send. The message uses the stored eq values read before the
            // native refresh.
            if (send_to_wear && Math.abs(System.currentTimeMillis() - mLastSyncTime) < 1000) {
                // send thumb EQ to watch
                String msg = String.format(Locale.US, "%.1f", eq[0]) + "," +
                        String.format(Locale.US, "%.1f", eq[1]) + "," +
                        String.format(Locale.US, "%.1f", eq[2]) + "," +
                        String.format(Locale.US, "%.1f", eq[3]) + "," +
                        String.format(Locale.US, "%.1f", eq[4]) + "," +
                        String.format(Locale.US, "%.0f", eq[5]) + "," +
                        String.format(Locale.US, "%.0f", eq[6]);

                wearConnection.sendData("/api/audio/thumb_equalizer/value/set", ARG + msg);
            }
            // The spoken description is built from the stored radius and angle, not from the
            // values just read back.
            thumbView.setContentDescription(getString(R.string.equalizer) + " " + getTalkBackText(eq[5], eq[6]) + ". " + getString(R.string.vo_thumb_producer));
        }
    }


    /**
     * Needs at least seven values. The gains are shown to one decimal and the radius and angle
     * with none, so 3.14159 becomes "3.1". If the view is gone, or the array is null or too short,
     * the call does nothing.
     */
    public void setGainsText(float[] radiusAngle) {
        if (gainsTest != null && radiusAngle != null) {
            if (radiusAngle.length >= 7)
                try {
                    String gains = String.format(Locale.US,
                            "%.1f", radiusAngle[0]) + " " +
                            String.format(Locale.US, "%.1f", radiusAngle[1]) + " " +
                            String.format(Locale.US, "%.1f", radiusAngle[2]) + " " +
                            String.format(Locale.US, "%.1f", radiusAngle[3]) + " " +
                            String.format(Locale.US, "%.1f", radiusAngle[4]);

                    gainsTest.setText(gains);

                    String r_a = "r: " + String.format(Locale.US, "%.0f", radiusAngle[5]) + "  " + "a: " + String.format(Locale.US, "%.0f", radiusAngle[6]);
                    radiusAngleTest.setText(r_a);
                } catch (Exception e) {
                    DLog.e(TAG, TAG, e);
                }
        }
    }

    /**
     * Sends seven comma-separated values, for example "1.0,2.0,0.5,-1.0,0.0,80,45", wrapped as ARG
     * + msg + PRODUCER. Arrays shorter than seven entries are not sent. mLastSyncTime is stamped
     * so updateUI can tell the echo of this send apart.
     */
    private void sendToZik(float[] radiusAngle) {

        if (radiusAngle != null && radiusAngle.length >= 7) {

            String msg = String.format(Locale.US, "%.1f", radiusAngle[0]) + "," +
                    String.format(Locale.US, "%.1f", radiusAngle[1]) + "," +
                    String.format(Locale.US, "%.1f", radiusAngle[2]) + "," +
                    String.format(Locale.US, "%.1f", radiusAngle[3]) + "," +
                    String.format(Locale.US, "%.1f", radiusAngle[4]) + "," +
                    String.format(Locale.US, "%.0f", radiusAngle[5]) + "," +
                    String.format(Locale.US, "%.0f", radiusAngle[6]);

            mLastSyncTime = System.currentTimeMillis();
            mConnector.sendData("/api/audio/thumb_equalizer/value/set", ARG + msg + PRODUCER);
        }
    }


    /**
     * Reads the current values from the native library, then sets the description and makes a
     * spoken announcement on API 16 and up. On older versions nothing is spoken or described here.
     */
    private void setAccessibilityText() {
        float[] gainsRadiusAngle = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX);
        float radius = gainsRadiusAngle[5];
        float angle = gainsRadiusAngle[6];
        String str = getTalkBackText(radius, angle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            thumbView.setContentDescription(getString(R.string.equalizer) + " " + str);
            thumbView.announceForAccessibility(str);
            thumbView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        }
    }

    /**
     * A positive radius picks a 60-degree sector centred on 60, 120, 180, 240, 300 or 0/360. Angle
     * 100 gives pop and angle 350 gives cristal. Because the bounds are strict, an angle of
     * exactly 30, 90, 150, 210, 270 or 330 matches no branch and returns "". A radius of 0 or
     * below gives the default-state text.
     */
    private String getTalkBackText(float radius, float angle) {
        String str = "";
        if (radius > 0) {
            if (angle > 30 && angle < 90) {
                str = getString(R.string.vocal);

            } else if (angle > 90 && angle < 150) {
                str = getString(R.string.pop);

            } else if (angle > 150 && angle < 210) {
                str = getString(R.string.deep);

            } else if (angle > 210 && angle < 270) {
                str = getString(R.string.punchy);

            } else if (angle > 270 && angle < 330) {
                str = getString(R.string.club);

            } else if (angle > 330 || angle < 30) {
                str = getString(R.string.cristal);

            }
        } else {
            str = getString(R.string.vo_eq_default_state);
        }

        return str;
    }

    /**
     * Only runs while the equalizer is enabled. It copies the five gains into slots 10 to 14, so
     * the bands array needs at least 15 entries, then writes the array back.
     */
    private void savePresetConfig(float[] radiusAngle) {
        if (mZikOptions.isEqualizerEnabled()) {
            float[] bands = presetConfig.getEqBands();
            if (radiusAngle != null) {
                bands[10] = radiusAngle[0];
                bands[11] = radiusAngle[1];
                bands[12] = radiusAngle[2];
                bands[13] = radiusAngle[3];
                bands[14] = radiusAngle[4];

                presetConfig.setEqBands(bands);
            }

        }
    }
}
