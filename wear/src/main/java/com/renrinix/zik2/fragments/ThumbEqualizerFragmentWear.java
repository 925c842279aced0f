/*
 * Hosts a shared OpenGL thumb-equalizer view on a watch and turns touches on it into equalizer
 * values that go out through the connector and are stored in the options object. A GestureDetector
 * sees each touch first; events it leaves unconsumed drive moves (sent at most once per 500 ms)
 * and ups (sent 300 ms after the last request). The disallowChange flag gates all touch handling,
 * and mAllowMove turns true only 80 ms after a down. While resumed, broadcasts either reload the
 * stored values into the native view or refresh a warning that dims the view and, on tap, enables
 * the equalizer or deactivates the active preset.
 */
package com.renrinix.zik2.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.wearable.view.WatchViewStub;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenredex.thumbeq.ThumbEQGL2JNILib;
import com.renrinix.zik2.R;
import com.renrinix.zik2.entities.ZikOptionsWear;
import com.renrinix.zik2.utils.DLog;

import java.util.Arrays;
import java.util.Locale;

public class ThumbEqualizerFragmentWear extends MainFragment {

    private static final String TAG = ThumbEqualizerFragmentWear.class
            .getSimpleName();

    private FrameLayout thumbView;

    private TextView warningText;

    private WatchViewStub watchViewStub;

    private GestureDetector gdt;

    /**
     * Time of the last move-driven send in milliseconds; starting at zero lets the first
     * qualifying move pass the 500 ms check.
     */
    private long lastCall = 0;

    /**
     * Set from outside; until it is true, updateUI returns without touching the native library.
     */
    private boolean thumbGLSurfaceCreated;

    private IntentFilter updateUIFilter = new IntentFilter();
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These path-like strings serve as broadcast actions; the filter is registered only in
        // onResume.
        updateUIFilter.addAction("/update-all-wear");
        updateUIFilter.addAction("/api/audio/equalizer/enabled/get");
        updateUIFilter.addAction("/api/audio/equalizer/enabled/set");
        updateUIFilter.addAction("/api/audio/preset/current/get");
        updateUIFilter.addAction("/api/audio/thumb_equalizer/value/get");
        updateUIFilter.addAction("/api/audio/thumb_equalizer/value/set");
        updateUIFilter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_thumb_equalizer_wear, container, false);

        WatchViewStub stub = (WatchViewStub) mRootView.findViewById(R.id.thumb_equalizer_watch_view_stub);
        // The stub inflates its layout asynchronously, so thumbView, warningText, gdt and
        // watchViewStub stay null until this callback runs, which is why
        // showHideWarningControlEnabled checks for null.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                thumbView = (FrameLayout) stub.findViewById(R.id.thumb_view);
                View glView = mMainActivityWear.getThumbOpenGLView();
                if (glView != null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER);
                    // Index 0 makes the GL view the first child, drawn beneath the later children
                    // of the frame.
                    thumbView.addView(glView, 0, params);
                }

                watchViewStub = stub;
                warningText = (TextView) stub.findViewById(R.id.warningText);

                gdt = new GestureDetector(mMainActivityWear, new GestureListener());

                if (glView != null) {
                    glView.setOnTouchListener(thumbTouchListener);
                }

                if (mZikOptionsWear.isConnected()) {
                    showHideWarningControlEnabled();
                }
            }
        });

        return mRootView;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // In the next condition && binds tighter than ||, so the connection check applies only
            // to the enabled/set action; the other three actions refresh the warning without it.
            if (action.equals("/update-all-wear")) {

                updateUI();

            } else if (action.equals("/api/audio/equalizer/enabled/get")
                    || action.equals("/api/audio/equalizer/enabled/set")
                    && mZikOptionsWear.isConnected()
                    || action.equals("/api/audio/preset/current/get")
                    || action.equals("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE")) {
                showHideWarningControlEnabled();
            } else if (action.equals("/api/audio/thumb_equalizer/value/get")) {
                updateUI();

            } else if (action.equals("/api/audio/thumb_equalizer/value/set")) {
                updateUI();
            }

        }
    };

    private Handler handler = new Handler();

    /**
     * Set by disallowEQChange and cleared by allowEQChange; while true, onThumbViewTouch ignores
     * every event but still consumes it.
     */
    private boolean disallowChange = false;
    /**
     * Set by onDoubleTap so that the following up only clears it instead of placing the circle
     * again.
     */
    private boolean mDoubleTap = false;

    /**
     * Moves change gains only once this is true, which mDelayRunnable sets 80 ms after a down.
     */
    private boolean mAllowMove = false;

    private static final long DELAY_TOUCH_MOTO = 80L;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            DLog.d(TAG, "onSingleTapConfirmed, disallowChange: "
                    + disallowChange);
            if (!disallowChange) {
                mAllowMove = false;
                // Places the circle at the last recorded touch position rather than at the tap
                // event's coordinates, with the same final flag used on an up.
                ThumbEQGL2JNILib.setOrangeCircle(0, mLastTouchX, mLastTouchY, false);
                sendToZikDelayedStart();
                return super.onSingleTapConfirmed(e);
            } else {
                return true;
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            DLog.d(TAG, "onDoubleTap");
            mDoubleTap = true;
            // Resets the native gains, then schedules the debounced send so the reset values reach
            // the connector and the options object.
            ThumbEQGL2JNILib.resetGain(0);
            sendToZikDelayedStart();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            DLog.d(TAG, "onDown!!!!!!!!!!!!!!!!!!!!");
            // Cancelling first restarts the 80 ms wait for each new down; until it elapses the
            // parent may still intercept the gesture. Returning the superclass result leaves a
            // plain down unconsumed, so onThumbViewTouch records its position.
            handler.removeCallbacks(mDelayRunnable);
            if (mRootView != null) {
                mRootView.getParent().requestDisallowInterceptTouchEvent(
                        false);
            }
            mAllowMove = false;
            handler.postDelayed(mDelayRunnable, DELAY_TOUCH_MOTO);
            return super.onDown(event);
        }
    }

    private final Runnable mDelayRunnable = new Runnable() {

        @Override
        public void run() {
            mAllowMove = true;
            if (mRootView != null) {
                mRootView.getParent().requestDisallowInterceptTouchEvent(
                        true);
            }
        }
    };

    private View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // onThumbViewTouch always returns true, so this view keeps receiving the rest of each
            // gesture.
            return onThumbViewTouch(gdt, event, watchViewStub);
        }
    };

    private void onThumbViewActionMove(MotionEvent event, WatchViewStub watchViewStub) {
        // Before the 80 ms delay has passed, a move only updates the last touch position.
        if (mAllowMove) {
            watchViewStub.getParent().requestDisallowInterceptTouchEvent(
                    true);
            ThumbEQGL2JNILib.setOrangeCircle(0, event.getX(), event.getY(), true);
            // The circle follows every allowed move, but sends are throttled: with lastCall at
            // 1000, a move at 1400 is skipped and one at 1501 sends and sets lastCall to 1501.
            if (System.currentTimeMillis() - lastCall > 500) {
                lastCall = System.currentTimeMillis();

                float[] eq = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(0);
                sendToZik(eq);
                // Storing the values lets updateUI later compare them with the native state.
                mZikOptionsWear.setThumbEQ(eq);
            }
        }
        mLastTouchX = event.getX();
        mLastTouchY = event.getY();
    }

    private void onThumbViewActionUp(MotionEvent event, WatchViewStub watchViewStub) {
        // A double tap handled by the gesture listener sets its flag and schedules its own send; an
        // up that finds the flag set only clears it instead of placing the circle again.
        if (!mDoubleTap) {
            ThumbEQGL2JNILib.setOrangeCircle(0, event.getX(), event.getY(), false);
            sendToZikDelayedStart();
            mAllowMove = false;
            watchViewStub.getParent().requestDisallowInterceptTouchEvent(
                    false);
        } else {
            mDoubleTap = false;
        }
    }

    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Events reach the gesture detector first; only those it does not consume fall through to this
     * switch.
     */
    private boolean onThumbViewTouch(GestureDetector gdt, MotionEvent event, WatchViewStub watchViewStub) {
        if (!disallowChange) {
            if (!gdt.onTouchEvent(event)) {
                final int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        mLastTouchX = event.getX();
                        mLastTouchY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        onThumbViewActionMove(event, watchViewStub);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        onThumbViewActionUp(event, watchViewStub);
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removing mDelayRunnable keeps a pending delay from setting mAllowMove back to true after the
     * lock; a send already scheduled on mStartHandler is not cancelled.
     */
    public void disallowEQChange() {
        DLog.d(TAG, "removeDelayRunnable");
        handler.removeCallbacks(mDelayRunnable);
        disallowChange = true;
        mAllowMove = false;
        if (mRootView != null) {
            mRootView.getParent().requestDisallowInterceptTouchEvent(
                    false);
        }
    }

    public void allowEQChange() {
        disallowChange = false;
    }

    public void showHideWarningControlEnabled() {
        DLog.v(TAG, "THUMB showHideWarningControlEnabled");
        if (thumbView != null && warningText != null && mMainActivityWear != null) {
            // Reads the options singleton again so the check uses its current connection, preset
            // and equalizer state.
            mZikOptionsWear = ZikOptionsWear.getInstance(mMainActivityWear);
            if (mZikOptionsWear.isConnected()) {
                final int presetId = mZikOptionsWear.getCurrentPresetId();
                // Full opacity needs both no active preset and the equalizer on. With preset 3 and
                // the equalizer on, the view is dimmed to 0.3 and the preset warning text is
                // shown.
                if (presetId <= 0
                        && mZikOptionsWear.isEqualizerEnabled()) {
                    // enable Equalizer and no Preset - ALL OK
                    thumbView.setAlpha((float) 1.0);
                    warningText.setVisibility(View.GONE);
                } else {
                    // disable Equalizer or Preset is active
                    thumbView.setAlpha((float) 0.3);
                    warningText.setVisibility(View.VISIBLE);
                    if (presetId > 0) {
                        warningText.setText(mMainActivityWear.getResources()
                                .getString(
                                        R.string.warn_fastfx_text_preset));
                    } else {
                        warningText
                                .setText(mMainActivityWear.getResources()
                                        .getString(R.string.warn_fastfx_text));
                    }
                    // The listener captures presetId as read during this refresh, and each refresh
                    // replaces it.
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onWarningTextClick(presetId);
                        }
                    });
                }
            }
        } else {
            DLog.e(TAG, "THUMB showHideWarningControlEnabled RETURN");
        }
    }

    /**
     * Restores the view at once, turns smart tune off, and sends only the requests that are
     * needed: equalizer on if it was off, and deactivation of the given preset if one was active.
     * Each send is followed by a UI notification for the same path.
     */
    private void onWarningTextClick(int presetId) {
        thumbView.setAlpha((float) 1.0);
        warningText.setVisibility(View.GONE);
        mZikOptionsWear.setSmartTuneEnabled(false);
        if (!mZikOptionsWear.isEqualizerEnabled()) {
            mZikOptionsWear.setEqualizerEnabled(true);
            mConnector.sendData("/api/audio/equalizer/enabled/set",
                    "?arg=true");
            mConnector.notifyUI("/api/audio/equalizer/enabled/set");
        }
        if (presetId > 0) {
            // Setting -1 keeps the stored id at or below zero, so the next refresh treats no
            // preset as active.
            mZikOptionsWear.setCurrentPresetId(-1);
            mConnector.sendData("/api/audio/preset/activate", "?id=" + presetId + "&enable=0");
            mConnector.notifyUI("/api/audio/preset/activate");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed; onPause catches IllegalArgumentException
        // from unregisterReceiver and logs it.
        mMainActivityWear.registerReceiver(mReceiver, updateUIFilter);
    }

    @Override
    public void onPause() {
        try {
            mMainActivityWear.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }
        super.onPause();
    }

    public void setThumbGLSurfaceCreated(boolean thumbGLSurfaceCreated) {
        this.thumbGLSurfaceCreated = thumbGLSurfaceCreated;
    }

    public void updateUI() {
        DLog.d(TAG, "THUMB EQ updateUI");
        if (!thumbGLSurfaceCreated) {
            DLog.d(TAG, "...............updateUI, RETURN");
            return;
        }
        // The native gains are reset before the comparison, so stored values that match the reset
        // state cause no further call.
        ThumbEQGL2JNILib.resetGain(0);

        mZikOptionsWear = ZikOptionsWear.getInstance(mMainActivityWear);
        float[] eq = mZikOptionsWear.getThumbEQ();
        if (eq != null && eq.length >= 7) {
            if (!Arrays.equals(eq, ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(0))) {
                DLog.d(TAG, "eq: " + eq[5] + " " + eq[6]);
                // Indices 5 and 6 are truncated to int before use, so 0.7 becomes 0; when both
                // truncate to zero the gains are reset instead of set.
                if ((int) eq[5] == 0 && (int) eq[6] == 0) {
                    ThumbEQGL2JNILib.resetGain(0);
                } else {
                    ThumbEQGL2JNILib.setGains(0, (int) eq[5], (int) eq[6]);
                }
            }
        }
    }

    private void sendToZik(float[] eq) {
        if (eq != null && eq.length >= 7) {

            // The first five values keep one decimal and the last two none; Locale.US keeps a
            // period as decimal separator so commas only separate fields, and 2.0 and 45.6 become
            // "2.0" and "46".
            String thumbEqValue = String.format(Locale.US, "%.1f", eq[0]) + "," +
                    String.format(Locale.US, "%.1f", eq[1]) + "," +
                    String.format(Locale.US, "%.1f", eq[2]) + "," +
                    String.format(Locale.US, "%.1f", eq[3]) + "," +
                    String.format(Locale.US, "%.1f", eq[4]) + "," +
                    String.format(Locale.US, "%.0f", eq[5]) + "," +
                    String.format(Locale.US, "%.0f", eq[6]);

            mConnector.sendData("/api/audio/thumb_equalizer/value/set", "?arg=" + thumbEqValue);
        }
    }

    /**
     * Each call cancels any pending send and posts a new one 300 ms out, so rapid taps produce one
     * send; the gains are read when the runnable runs, not when it is scheduled.
     */
    private void sendToZikDelayedStart() {
        removeCallbacks();
        mStartHandler.postDelayed(mStartRunnable, 300);
    }

    private void removeCallbacks() {
        mStartHandler.removeCallbacks(mStartRunnable);
    }

    /**
     * Kept separate from the touch handler, so the touch code's removal of mDelayRunnable leaves a
     * scheduled send in place.
     */
    private final Handler mStartHandler = new Handler();

    private final Runnable mStartRunnable = new Runnable() {

        @Override
        public void run() {
            float[] eq = ThumbEQGL2JNILib.getCurrentGainsRadiusAngle(0);
            sendToZik(eq);
            mZikOptionsWear.setThumbEQ(eq);
        }
    };

}
