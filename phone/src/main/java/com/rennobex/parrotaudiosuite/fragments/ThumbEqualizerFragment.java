/*
 * Hosts a native OpenGL thumb equalizer and keeps its gains in step between the native library,
 * ZikOptions, the headset connector and a paired wearable. In normal mode, touches on the shared
 * GL view pass through a GestureDetector: a press starts a short delay before drags count, drags
 * move the circle and send throttled updates, and a lift or single tap places it and sends. A
 * double tap resets it. In accessibility mode, taps on the root view step through fixed angles
 * instead. A broadcast receiver is live between onResume and onPause and refreshes the thumb or
 * the warning overlay; native reads are skipped until setThumbGLSurfaceCreated(true) is called.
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

import com.rennobex.parrotaudiosuite.activities.MainActivity;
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

public class ThumbEqualizerFragment extends MainFragment {

    /**
     * Identifier passed to every ThumbEQGL2JNILib call in this class, selecting which native thumb
     * is read or changed.
     */
    public static final int THUMB_INDEX = 0;

    /**
     * Milliseconds after a press before drag events may move the circle, so a quick tap does not
     * start a drag first.
     */
    private static final long DELAY_TOUCH = 90;

    //0, 60, 120, 180, 240, 300, 360, 0 - scroll list
    public static final int ZERO_THETA = 0;
    /**
     * Sector centres on the thumb circle, in degrees; getTalkBackText names a position by the
     * sector of 30 degrees either side of each centre.
     */
    public static final int VOCAL_THETA = 60;
    public static final int POP_THETA = 120;
    public static final int DEEP_THETA = 180;
    public static final int PUNCHY_THETA = 240;
    public static final int CLUB_THETA = 300;
    /**
     * 360 lies at the same place as 0 but is kept as its own step, so the accessibility cycle has
     * seven stops: reset, then six named angles.
     */
    public static final int CRISTAL_THETA = 360;

    //Used to show only a part of the ThumbEQ View used for accessibility
    public static final int RADIUS_ACCESSIBILITY = 90;

    /**
     * Prefix for the query payload sent with connector and wearable messages.
     */
    private static final String ARG = "?arg=";

    private static final String TAG = ThumbEqualizerFragment.class.getSimpleName();
    WearConnection wearConnection;
    /**
     * Step order for the accessibility tap cycle; index 0 (angle 0) means reset rather than a
     * position.
     */
    private Integer[] thumbTheta = {ZERO_THETA, VOCAL_THETA, POP_THETA, DEEP_THETA, PUNCHY_THETA, CLUB_THETA, CRISTAL_THETA};
    private boolean thumbGLSurfaceCreated;
    /* sequence of state changing for accessibility */
    /* for get the id of current theta*/
    List<Integer> thumbThetaList = new ArrayList<>(Arrays.asList(thumbTheta));
    /**
     * Starts on the last index (6), so the first getNextTheta call wraps to index 0 and the first
     * accessibility tap resets the gains.
     */
    int currentThetaIndex = thumbThetaList.size() - 1;
    /*
    * preventing frequently calls the setGainsText
    * */

    private long lastCall = 0;
    /**
     * Timestamps used by onActionMove to throttle drag work: headset sends at most every 500 ms,
     * debug text at most every 250 ms.
     */
    private long lastCallForSetText = 0;
    private IntentFilter updateUIFilter = new IntentFilter();
    /**
     * Handles the actions registered in onCreateView; enable and preset changes refresh the
     * warning, and thumb value changes redraw the thumb.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isNeedshowHideWarningControlEnabled(action)) {
                showHideWarningControlEnabled();
            } else if (action.equals("/api/audio/thumb_equalizer/value/get")) {
                updateUI(false);
            } else if (action.equals("/api/audio/thumb_equalizer/value/set")) {
                updateUI(true);
            } else if (action.equals("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE")) {
                updateWarningOnBTStateChanged();
            }
        }
    };
    /* ============== UI =================== */
    private FrameLayout thumbView;
    private View mRootView;
    private TextView warningText;
    private View mThumbView;
    private TextView gainsTest;
    private TextView radiusAngleTest;


    /**
     * Resets the text to the plain prompt before re-evaluating, since the overlay may still show
     * the preset override message.
     */
    private void updateWarningOnBTStateChanged() {
        warningText.setText(mBaseActivity.getResources().getString(R.string.turn_effect_on));
        showHideWarningControlEnabled();
    }

    //cyclically passes elements from the List<Integer> thumbThetaList
    private int getNextTheta() {
        // 6 is the last index of the seven-entry list, so indices run 0..6 and wrap: at index 6
        // the next call returns thumbThetaList.get(0), which is 0.
        if (currentThetaIndex == 6) {
            currentThetaIndex = 0;
        } else {
            currentThetaIndex++;
        }

        return thumbThetaList.get(currentThetaIndex);
    }
    /* handler for delaying move */
    private Handler handler = new Handler();
    /**
     * disallowChange blocks all touch handling and single taps; mAllowMove becomes true only when
     * delayRunnable fires DELAY_TOUCH ms after a press.
     */
    private boolean disallowChange = false;
    private boolean mAllowMove = false;
    Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            mAllowMove = true;
        }
    };
    /**
     * True for the actions whose state decides whether the equalizer warning is shown.
     */
    private boolean isNeedshowHideWarningControlEnabled(String action) {
        return action.equals("/api/audio/equalizer/enabled/get") || action
                .equals("/api/audio/preset/current/get")
                || action.equals("/api/audio/equalizer/enabled/set");
    }

    public ThumbEqualizerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Actions this fragment's receiver reacts to; the filter is registered in onResume.
        updateUIFilter.addAction("/api/audio/equalizer/enabled/get");
        updateUIFilter.addAction("/api/audio/equalizer/enabled/set");
        updateUIFilter.addAction("/api/audio/preset/current/get");
        updateUIFilter.addAction("/api/audio/thumb_equalizer/value/get");
        updateUIFilter.addAction("/api/audio/thumb_equalizer/value/set");
        updateUIFilter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");

        // The root view is kept across view recreation. On reuse it must be removed from its old
        // parent before being returned, and the shared GL view is added only on first inflation.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_thumb_equalizer, container, false);
            thumbView = (FrameLayout) mRootView.findViewById(R.id.thumb_view);

            int w = (int) getResources().getDimension(R.dimen.thumb_eq_size);
            // Height is the thumb size plus two thirds of the bottom bar; integer division goes
            // first, so a 100 px bar gives 100 / 3 * 2 = 66 px.
            int h = (int) getResources().getDimension(R.dimen.thumb_eq_size) + mBaseActivity.getButtomBarHeight() / 3 * 2;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            thumbView.setLayoutParams(layoutParams);
            // The same extra height is bottom padding, keeping the square thumb area clear of the
            // bottom bar.
            thumbView.setPadding(0, 0, 0, mBaseActivity.getButtomBarHeight() / 3 * 2);
            View view = ((MainActivity) mBaseActivity).getThumbOpenGLView();
            thumbView.addView(view, 0);
        } else {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        warningText = (TextView) mRootView.findViewById(R.id.warningText);
        warningText.setOnClickListener(warningClickListener);
        wearConnection = WearConnection.getInstance(mBaseActivity);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                warningText.getLayoutParams();
        // Lifts the warning text above most of the bottom bar (80% of its height).
        lp.bottomMargin = (int) (mBaseActivity.getButtomBarHeight() * 0.8);
        warningText.requestLayout();
        // Same GL view instance that was added to thumbView; touch listeners for normal mode are
        // attached to it.
        mThumbView = ((MainActivity) mBaseActivity).getThumbOpenGLView();

        final LinearLayout devInfo = (LinearLayout) mRootView.findViewById(R.id.thumb_dev_info);
        // Debug builds show the gains and radius/angle readouts written by setGainsText.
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
    private boolean mDoubleTap = false;

    /**
     * Cancels a pending delayRunnable as well, so a press made just before this call cannot
     * re-enable dragging afterwards.
     */
    public void disallowEQChange() {
        DLog.d(TAG, "removeDelayRunnable");
        handler.removeCallbacks(delayRunnable);
        disallowChange = true;
        mAllowMove = false;
    }

    public void allowEQChange() {
        disallowChange = false;
    }

    /**
     * Chooses one touch target per mode and clears the other's listener, so only one path handles
     * input; it runs on every resume to follow the accessibility setting.
     */
    private void checkAccessibility() {
        if (AppConfig.isAccessibilityEnabled(mBaseActivity)) {
            GestureDetector gdt = new GestureDetector(mBaseActivity, new AccessibilityGestureListener());
            mRootView.setOnTouchListener(new AccessibilityTouchListener(gdt));
            mThumbView.setOnTouchListener(null);
        } else {
            GestureDetector gdt = new GestureDetector(mBaseActivity, new GestureListener());
            mThumbView.setOnTouchListener(new ThumbViewTouchListener(gdt));
            mRootView.setOnTouchListener(null);
        }
    }

    /**
     * While disconnected, only the stored equalizer flag decides the warning; presets are ignored.
     */
    private void updateWarningOffline() {
        if (!mZikOptions.isEqualizerEnabled()) {
            addWarning();
        } else {
            removeWarning();
        }
    }

    private void removeWarning() {
        thumbView.setAlpha(1.0f);
        warningText.setVisibility(View.GONE);
    }

    private void addWarning() {
        thumbView.setAlpha(0.3f);
        warningText.setVisibility(View.VISIBLE);
    }

    /**
     * When connected, the thumb is fully active only when no preset is active (id <= 0) and the
     * equalizer is on. Otherwise it is dimmed, with text naming the preset override when a preset
     * is set.
     */
    private void showHideWarningControlEnabled() {
        if (!mZikOptions.isConnected()) {
            updateWarningOffline();
        } else {
            int presetId = mZikOptions.getCurrentPresetId();

            if (presetId <= 0 && mZikOptions.isEqualizerEnabled()) {
                removeWarning();
            } else {
                addWarning();
                if (presetId > 0) {
                    warningText.setText(mBaseActivity.getResources().getString(R.string
                            .turn_effect_on_override_preset));
                } else {
                    warningText.setText(mBaseActivity.getResources().getString(R.string
                            .turn_effect_on));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Warning state is refreshed before the receiver is registered, and updateUI(false)
        // redraws without notifying the wearable.
        showHideWarningControlEnabled();

        mBaseActivity.registerReceiver(mReceiver, updateUIFilter);
        checkAccessibility();
        updateUI(false);
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is only logged so the pause continues.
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
     * Stored values are indices 0-4 gains, 5 radius and 6 angle. Radius and angle both truncating
     * to 0 means reset; otherwise they position the native thumb. The value read back from native
     * replaces the stored one.
     */
    public void updateUI(boolean informWear) {
        if (!thumbGLSurfaceCreated) {
            DLog.d(TAG, "...............updateUI, RETURN");
            return;
        }

        if (mZikOptions == null) {
            mZikOptions = ZikOptions.getInstance(mBaseActivity);
        }

        //set gains from ZIK to native
        float eq[] = mZikOptions.getThumbEQ();
        if (eq != null) {
            DLog.d(TAG, "eq: " + eq[5] + " " + eq[6]);
            // Casting truncates, so a radius of 0.7 with angle 0.4 counts as 0/0 and resets the
            // thumb.
            if ((int) eq[5] == 0 && (int) eq[6] == 0) {
                ThumbEQGL2JNILib.resetGain(THUMB_INDEX);
            } else {
                ThumbEQGL2JNILib.setGains(THUMB_INDEX, (int) eq[5], (int) eq[6]);
            }
            setGainsText(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));

            //set native gains to ZikOptions, not send to zik
            mZikOptions.setThumbEQ(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));

            //send to wear
            if (informWear && (Math.abs(System.currentTimeMillis() - mLastSyncTime) < 1000)) {
                String str = String.format(Locale.US, "%.1f", eq[0]) + "," +
                        String.format(Locale.US, "%.1f", eq[1]) + "," +
                        String.format(Locale.US, "%.1f", eq[2]) + "," +
                        String.format(Locale.US, "%.1f", eq[3]) + "," +
                        String.format(Locale.US, "%.1f", eq[4]) + "," +
                        String.format(Locale.US, "%.0f", eq[5]) + "," +
                        String.format(Locale.US, "%.0f", eq[6]);
                wearConnection.sendData("/api/audio/thumb_equalizer/value/set", ARG + str);
            }

            // Spoken description uses the stored radius and angle, not the values read back from
            // native.
            mRootView.setContentDescription(getString(R.string.equalizer) + " " +
                    getTalkBackText(eq[5], eq[6]) + ". " + getString(R.string.vo_eq_control));
        }
    }

    /**
     * Needs all seven entries; gainsTest is null until onCreateView has run, and then nothing is
     * shown.
     */
    public void setGainsText(float[] gainsRadiusAngle) {
        if (gainsTest != null && gainsRadiusAngle != null && gainsRadiusAngle.length >= 7) {
            try {
                String str = String.format(Locale.US, "%.1f", gainsRadiusAngle[0]) + " " +
                        String.format(Locale.US, "%.1f", gainsRadiusAngle[1]) + " " +
                        String.format(Locale.US, "%.1f", gainsRadiusAngle[2]) + " " +
                        String.format(Locale.US, "%.1f", gainsRadiusAngle[3]) + " " +
                        String.format(Locale.US, "%.1f", gainsRadiusAngle[4]);
                gainsTest.setText(str);

                str = "r: " + String.format(Locale.US, "%.0f", gainsRadiusAngle[5]) + "  a: " +
                        String.format(Locale.US, "%.0f", gainsRadiusAngle[6]);
                radiusAngleTest.setText(str);
            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
            }

        }
    }

    /**
     * Payload is five gains with one decimal, then radius and angle as whole numbers, joined by
     * commas; for example "?arg=1.0,2.0,0.5,-1.0,0.0,90,120".
     */
    private void sendToZik(float[] gainsRadiusAngle) {
        if (gainsRadiusAngle != null && gainsRadiusAngle.length >= 7) {
            String str = String.format(Locale.US, "%.1f", gainsRadiusAngle[0]) + "," +
                    String.format(Locale.US, "%.1f", gainsRadiusAngle[1]) + "," +
                    String.format(Locale.US, "%.1f", gainsRadiusAngle[2]) + "," +
                    String.format(Locale.US, "%.1f", gainsRadiusAngle[3]) + "," +
                    String.format(Locale.US, "%.1f", gainsRadiusAngle[4]) + "," +
                    String.format(Locale.US, "%.0f", gainsRadiusAngle[5]) + "," +
                    String.format(Locale.US, "%.0f", gainsRadiusAngle[6]);
            // Stamps the send time so the "set" echo arriving within a second is passed on to the
            // wearable by updateUI.
            mLastSyncTime = System.currentTimeMillis();
            mConnector.sendData("/api/audio/thumb_equalizer/value/set", ARG + str);
        }
    }

    /**
     * Clicking the warning turns smart tune off, enables the equalizer and deactivates the current
     * preset.
     */
    View.OnClickListener warningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeWarning();
            mZikOptions.setSmartTuneEnabled(false);

            boolean warningTurnEqualizer = !mZikOptions.isEqualizerEnabled();

            if (warningTurnEqualizer) {
                mZikOptions.setEqualizerEnabled(true);
                mLastSyncTime = System.currentTimeMillis();
                if (mConnector.isConnected()) {
                    mConnector.sendData("/api/audio/equalizer/enabled/set", ARG + true);
                } else {
                    // Without a connection the change is announced locally, so the receiver still
                    // re-evaluates the warning.
                    mBaseActivity.sendBroadcast(new Intent("/api/audio/equalizer/enabled/set"));
                }
            }

            int presetId = mZikOptions.getCurrentPresetId();
            if (presetId > 0) {
                // Stored preset is cleared before deactivation is sent, so
                // showHideWarningControlEnabled no longer sees a preset.
                mZikOptions.setCurrentPresetId(-1);
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/preset/activate", "?id=" + presetId + "&enable=0");

            }
        }
    };

    private void setAccessabilityText() {
        float[] gainsRadiusAngle = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX);
        float radius = gainsRadiusAngle[5];
        float angle = gainsRadiusAngle[6];
        String textToPronounce = getTalkBackText(radius, angle);
        // announceForAccessibility needs API 16, so older devices get no spoken update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mRootView.setContentDescription(getString(R.string.equalizer) + " " + textToPronounce);
            mRootView.announceForAccessibility(textToPronounce);
            mRootView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        }
    }

    /**
     * Radius <= 0 is the default state. Otherwise the angle picks a sector: 100 fails 30 < a < 90
     * but passes 90 < a < 150, giving pop. An angle exactly on a boundary such as 90 matches no
     * branch and returns an empty string.
     */
    private String getTalkBackText(float radius, float angle) {
        String textToPronounce = "";
        if (radius > 0) {
            if (angle > ThumbEqualizerFragment.VOCAL_THETA / 2 && angle < ThumbEqualizerFragment.POP_THETA - ThumbEqualizerFragment.VOCAL_THETA / 2) {
                textToPronounce = getString(R.string.vocal);
            } else if (angle > ThumbEqualizerFragment.POP_THETA - ThumbEqualizerFragment.VOCAL_THETA / 2 && angle < ThumbEqualizerFragment.DEEP_THETA - ThumbEqualizerFragment.VOCAL_THETA / 2) {
                textToPronounce = getString(R.string.pop);
            } else if (angle > ThumbEqualizerFragment.DEEP_THETA - ThumbEqualizerFragment.VOCAL_THETA / 2 && angle < ThumbEqualizerFragment.PUNCHY_THETA - ThumbEqualizerFragment.VOCAL_THETA / 2) {
                textToPronounce = getString(R.string.deep);
            } else if (angle > ThumbEqualizerFragment.PUNCHY_THETA - ThumbEqualizerFragment.VOCAL_THETA / 2 && angle < ThumbEqualizerFragment.CLUB_THETA - ThumbEqualizerFragment.VOCAL_THETA / 2) {
                textToPronounce = getString(R.string.punchy);
            } else if (angle > ThumbEqualizerFragment.CLUB_THETA - ThumbEqualizerFragment.VOCAL_THETA / 2 && angle < ThumbEqualizerFragment.CRISTAL_THETA - ThumbEqualizerFragment.VOCAL_THETA / 2) {
                textToPronounce = getString(R.string.club);
            } else if (angle > ThumbEqualizerFragment.CRISTAL_THETA - ThumbEqualizerFragment.VOCAL_THETA / 2 || angle < ThumbEqualizerFragment.VOCAL_THETA / 2) {
                textToPronounce = getString(R.string.cristal);
            }
        } else {
            textToPronounce = getString(R.string.vo_eq_default_state);
        }
        return textToPronounce;
    }

    /**
     * Normal-mode handler: events go to the gesture detector first, and raw down/move/up handling
     * runs only when the detector does not consume the event.
     */
    private class ThumbViewTouchListener implements View.OnTouchListener {
        private GestureDetector gdt;

        public ThumbViewTouchListener(GestureDetector gdt) {
            this.gdt = gdt;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // While changes are disallowed every event is ignored, yet still consumed by the
            // return below.
            if (!disallowChange)
            if (!gdt.onTouchEvent(e)) {
                final int action = MotionEventCompat.getActionMasked(e);
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        onActionDown(e);
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_DOWN: {
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        onActionMove(e);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        onActionUp(e);
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        break;
                    }
                }
            }
            // Consumes every event so the later move and up events of the gesture keep arriving.
            return true;
        }

        private void onActionUp(MotionEvent e) {
            // A double tap has already applied and sent its own value. Here the up only clears its
            // flag instead of placing the circle a second time.
            if (!mDoubleTap) {
                ThumbEQGL2JNILib.setOrangeCircle(THUMB_INDEX, e.getX(), e.getY(), false);
                float[] gainsRadiusAngle = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX);
                setGainsText(gainsRadiusAngle);
                sendToZik(gainsRadiusAngle);
                mZikOptions.setThumbEQ(gainsRadiusAngle);
                mAllowMove = false;
                // Releases the parent, which onActionMove had told not to intercept, so it may
                // scroll again.
                mRootView.getParent().requestDisallowInterceptTouchEvent(false);
            } else {
                mDoubleTap = false;
            }
        }

        /**
         * Drags count only after delayRunnable has set mAllowMove. The parent is then stopped from
         * stealing the gesture, and sends and debug text are throttled by their own timestamps.
         */
        private void onActionMove(MotionEvent e) {
            if (mAllowMove) {
                mRootView.getParent().requestDisallowInterceptTouchEvent(true);
                ThumbEQGL2JNILib.setOrangeCircle(THUMB_INDEX, e.getX(), e.getY(), true);
                if (System.currentTimeMillis() - lastCall > 500) {
                    lastCall = System.currentTimeMillis();
                    // Each headset send also updates the stored value, so a later updateUI starts
                    // from the dragged position.
                    sendToZik(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));
                    mZikOptions.setThumbEQ(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));
                }

                if (System.currentTimeMillis() - lastCallForSetText > 250) {
                    lastCallForSetText = System.currentTimeMillis();
                    setGainsText(ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX));
                }
            }

            // Recorded even when moves are not allowed, so a confirmed single tap uses the latest
            // finger position.
            mLastTouchX = e.getX();
            mLastTouchY = e.getY();

        }

        private void onActionDown(MotionEvent e) {

            mLastTouchX = e.getX();
            mLastTouchY = e.getY();
        }
    }

    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Gesture callbacks for normal mode, run before the raw handlers in ThumbViewTouchListener.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            DLog.d(TAG, "onDown!!!!!!!!!!!!!!!!!!!!");
            // Each new press disables dragging until DELAY_TOUCH ms have passed.
            mAllowMove = false;
            handler.postDelayed(delayRunnable, DELAY_TOUCH);
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            DLog.d(TAG, "onDoubleTap");
            ThumbEQGL2JNILib.resetGain(THUMB_INDEX);
            float gainsRadiusAngle[] = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX);
            setGainsText(gainsRadiusAngle);
            sendToZik(gainsRadiusAngle);
            mZikOptions.setThumbEQ(gainsRadiusAngle);
            // Flags the double tap so the following lift clears the flag instead of placing the
            // circle over the reset.
            mDoubleTap = true;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            DLog.d(TAG, "onSingleTapConfirmed, disallowChange: " + disallowChange);
            if (disallowChange) {
                return true;
            }
            mAllowMove = false;
            // A confirmed single tap arrives after the double-tap timeout, so the point comes from
            // the stored last touch rather than this event.
            ThumbEQGL2JNILib.setOrangeCircle(THUMB_INDEX, mLastTouchX, mLastTouchY, false);
            final float[] gainsRadiusAngle = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX);
            sendToZik(gainsRadiusAngle);
            mZikOptions.setThumbEQ(gainsRadiusAngle);
            setGainsText(gainsRadiusAngle);
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Accessibility-mode handler on the root view: events only feed the gesture detector and are
     * always consumed.
     */
    private class AccessibilityTouchListener implements View.OnTouchListener {
        private GestureDetector gdt;

        public AccessibilityTouchListener(GestureDetector gdt) {
            this.gdt = gdt;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (!disallowChange)
            if (gdt.onTouchEvent(e)) {
            }
            return true;
        }

    }

    /**
     * Each tap moves to the next cycle step: angle 0 resets the gains, other angles place the
     * thumb at radius RADIUS_ACCESSIBILITY. The result is sent, stored and spoken.
     */
    class AccessibilityGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            DLog.d(TAG, "onSingleTapUp");
            int theta = getNextTheta();
            if (theta == 0) {
                ThumbEQGL2JNILib.resetGain(THUMB_INDEX);
            } else {
                ThumbEQGL2JNILib.setGains(THUMB_INDEX, RADIUS_ACCESSIBILITY, theta);
            }
            final float[] gainsRadiusAngle = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(THUMB_INDEX);
            setGainsText(gainsRadiusAngle);
            sendToZik(gainsRadiusAngle);
            mZikOptions.setThumbEQ(gainsRadiusAngle);
            setAccessabilityText();
            return true;
        }

    }

}
