/*
 * Drives a screen where the user sets a sound-effect angle and room size on a custom concert hall
 * view, and keeps that view in step with broadcasts about the audio device. onCreateView wires the
 * views and fills an intent filter, onResume reads the stored state, registers the receiver and
 * refreshes the warnings, and onPause unregisters it. Each received action goes through
 * onReceiveAction to updateData, the warning methods or the playing bar. Gestures on the view come
 * back through the listener callbacks to changeAngle and onRoomSizeChanged. These send the value
 * over mConnector and record it in mZikOptions, or, when the host is ProducerModeActivity, in the
 * preset config, which also adds an on/off toggle and a now-playing bar.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rennobex.parrotaudiosuite.activities.ProducerModeActivity;
import com.rennobex.parrotaudiosuite.entity.Metadata;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.ui.AConcertHall;
import com.rennobex.parrotaudiosuite.ui.ConcertHallEffect;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.wearable.WearConnection;
import com.renrinix.zik2.R;

/**
 * Implements the concert hall view's listener, so angle, room-size and size-measured events from
 * that view arrive here.
 */
public class ConcertHallFragment extends MainFragment implements AConcertHall.OnConcertHallEffectListener {
    /**
     * Angle used when the preset has the effect off, and also the value from which the
     * accessibility tap steps back to 30 degrees.
     */
    private static final int DEFAULT_ANGLE = 180;
    private static final String TAG = ConcertHallFragment.class.getSimpleName();
    private static final String DEAFULT_ROOM = "silent";
    /**
     * ARG and PRODUCER build the query sent with each value, e.g. a producer angle of 90 is sent
     * as "?arg=90&producer=1".
     */
    private static final String ARG = "?arg=";
    private static final String PRODUCER = "&producer=1";
    /**
     * Filled with the broadcast actions in onCreateView and registered with mReceiver in onResume.
     */
    private final IntentFilter filter = new IntentFilter();
    private TextView degreeMeterVeiw;
    private ConcertHallEffect concertHall;
    /**
     * Last angle shown or sent; changeAngle compares against it, so an unchanged value is not sent
     * again.
     */
    private int currentAngle;
    private String currentRoom;
    private boolean isProducer;

    WearConnection wearConnection;
    private PresetConfig presetConfig;
    private TextView warningText;
    private TextView playedSongName;
    private TextView playedArtistName;
    private ImageView imgPlay;
    /**
     * Time of the last angle send while dragging, used by the 500 ms throttle in onAngleChanging.
     */
    private long lastCallAngle;
    private TextView tvSurround;
    /**
     * Stays false until the view reports its size through onSizeChanged; updateData pushes values
     * into the view only after that.
     */
    private boolean isConcertHallSizeCalculated;
    private ToggleButton toggleEQ;
    private RelativeLayout lnMetadataTop;
    int displayWidth = 0;
    /**
     * Broadcast after each producer-mode change, right after mZikOptions.setBypass(false).
     */
    Intent intentBypass = new Intent("/api/audio/preset/bypass/set");
    /**
     * Extra width, 10 dp in pixels, added to the artist label in calcPlayingBarWidth.
     */
    private int mMetadataMargin;
    /**
     * Upper bound for the measured artist width; it is set only in producer mode and stays 0
     * otherwise.
     */
    private int mModelTvWidth = 0;

    /**
     * The angle and room-size "set" actions each pass true for only their own flag, so updateData
     * forwards just that value to the wearable connection.
     */
    private void onReceiveAction(String action) {
        if (action.equals("/api/audio/sound_effect/get")) {
            updateData(false, false);
        } else if (action.equals("/api/audio/sound_effect/angle/set") || action.equals("/api/audio/sound_effect/room_size/set")) {
            updateData(action.equals("/api/audio/sound_effect/angle/set"), action.equals("/api/audio/sound_effect/room_size/set"));
        } else if (isNeedShowHideWarningControlEnabled(action)) {
            showHideWarningControlEnabled();
        } else if (action.equals("/api/audio/track/metadata/get")) {
            showHideWarningMusicPlaying();
            initPlayingBar();
        } else if (action.equals("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE")) {
            initPlayingBar();
            updateWarningOnBTStateChanged();
            showHideWarningMusicPlaying();
        } else if (action.equals("/api/audio/sound_effect/mode/get")) {
            setConcertMode();
        }
    }

    private void updateWarningOnBTStateChanged()
    {
        // The text is reset first because the offline path of showHideWarningControlEnabled
        // changes visibility but never rewrites the text.
        warningText.setText(mBaseActivity.getResources().getString(R.string.turn_effect_on));
        showHideWarningControlEnabled();
    }

    private boolean isNeedShowHideWarningControlEnabled(String action) {
        return action.equals("/api/audio/sound_effect/enabled/get") ||
                action.equals("/api/audio/sound_effect/enabled/set") ||
                action.equals("/api/audio/preset/current/get");
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveAction(intent.getAction());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_spatialisation, container, false);
        concertHall = (ConcertHallEffect) mRootView.findViewById(R.id.concertHall);
        isConcertHallSizeCalculated = false;
        degreeMeterVeiw = (TextView) mRootView.findViewById(R.id.degree);
        Typeface typeface = Typeface.createFromAsset(mBaseActivity.getAssets(), "fonts/HelveticaNeueCyr-UltraLight.otf");
        degreeMeterVeiw.setTypeface(typeface);
        concertHall.setOnStateChangeListener(this);

        isProducer = mBaseActivity instanceof ProducerModeActivity;
        wearConnection = WearConnection.getInstance(mBaseActivity);
        filter.addAction("/api/audio/sound_effect/enabled/get");
        filter.addAction("/api/audio/sound_effect/enabled/set");
        filter.addAction("/api/audio/sound_effect/get");
        filter.addAction("/api/audio/sound_effect/mode/get");
        filter.addAction("/api/audio/sound_effect/angle/set");
        filter.addAction("/api/audio/sound_effect/room_size/set");
        filter.addAction("/api/audio/preset/current/get");
        filter.addAction("/api/audio/track/metadata/get");
        filter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");


        // The click listener lets the user tap the warning to turn the effect on.
        warningText = (TextView) mRootView.findViewById(R.id.warningText);
        warningText.setOnClickListener(warningClickListener);
        tvSurround = (TextView) mRootView.findViewById(R.id.surround);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvSurround.getLayoutParams();
        // Lifts the surround label above the activity's bottom bar: a 100 px bar gives a 110 px
        // margin.
        layoutParams.bottomMargin = (int) (mBaseActivity.getButtomBarHeight() * 1.1);
        tvSurround.setLayoutParams(layoutParams);
        tvSurround.requestLayout();
        presetConfig = mCloudOptions.getPresetConfig();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) warningText.getLayoutParams();
        // The warning sits at 0.8 of the bar height, e.g. 80 px for a 100 px bar; the params
        // object is changed in place and then laid out again.
        lp.bottomMargin = (int) (mBaseActivity.getButtomBarHeight() * 0.8);
        warningText.requestLayout();

        lnMetadataTop = (RelativeLayout) mRootView.findViewById(R.id.lnMetadataTop);
        // The song, artist, play icon and toggle views are looked up only here, so they stay null
        // outside producer mode.
        if (isProducer) {
            lnMetadataTop.setVisibility(View.VISIBLE);
            playedSongName = (TextView) mRootView.findViewById(R.id.tvSong);
            playedArtistName = (TextView) mRootView.findViewById(R.id.tvArtist);
            imgPlay = (ImageView) mRootView.findViewById(R.id.imgPlay);
            mMetadataMargin = (int) mBaseActivity.convertDpToPixel(10);
            concertHall.setPaddingBottom(0);
            toggleEQ = (ToggleButton) mRootView.findViewById(R.id.toggleEQ);
            toggleEQ.setContentDescription(getString(R.string.parrot_concert_hall));
            // Places the toggle 40 dp plus 14 dp above the bottom; at densityDpi 480 that is 120 +
            // 42 = 162 px.
            addToggleEQ((int) convertDpToPixel(40));
            // The degree label starts dimmed; updateData and the toggle listener then set the real
            // alpha.
            degreeMeterVeiw.setAlpha(0.3f);
            RelativeLayout.LayoutParams lpDegree = (RelativeLayout.LayoutParams) degreeMeterVeiw.getLayoutParams();
            lpDegree.topMargin = (int) convertDpToPixel(40);
            degreeMeterVeiw.setLayoutParams(lpDegree);
            toggleEQ.setVisibility(View.VISIBLE);
            toggleEQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dims the hall and the degree label to 0.3 when the toggle is off, and
                    // restores them to full when it is on.
                    if (toggleEQ.isChecked()) {
                        concertHall.setAlpha(1f);
                        degreeMeterVeiw.setAlpha(1f);
                    } else {
                        concertHall.setAlpha(0.3f);
                        degreeMeterVeiw.setAlpha(0.3f);
                    }
                    // Stamping mLastSyncTime before a send opens the one-second window in which
                    // updateData forwards the echoed value to the wearable.
                    mLastSyncTime = System.currentTimeMillis();
                    mConnector.sendData("/api/audio/sound_effect/enabled/set", ARG + toggleEQ.isChecked() + PRODUCER);
                    presetConfig.setConcertHallEnabled(toggleEQ.isChecked());
                    // Turning the toggle on copies the view's current room size and angle into the
                    // preset, so the preset holds a full setting.
                    if (toggleEQ.isChecked()) {
                        presetConfig.setRoomSize(concertHall.getRoomSize());
                        presetConfig.setRoomAngle(concertHall.getCurrentAngle());

                    }
                    toggleEQ.setChecked(toggleEQ.isChecked());
                    presetConfig.setChanged(true);
                }
            });
            // For example, a 1080 px display with a 96 px icon gives a cap of 540 - 96 = 444 px.
            displayWidth = AppConfig.getDisplayWidth(mBaseActivity);
            // Cap for the artist label: half the display width minus the play icon's set width.
            mModelTvWidth = displayWidth / 2 - imgPlay.getLayoutParams().width;
        } else {
            // Without a toggle, the view is padded by a third of the bar height; the metadata bar
            // is INVISIBLE, so it still keeps its layout space.
            concertHall.setPaddingBottom(mBaseActivity.getButtomBarHeight() / 3);
            lnMetadataTop.setVisibility(View.INVISIBLE);
        }
        return mRootView;
    }

    private void setConcertMode() {
        // Copies the surround flag from mZikOptions into the view, then updates the surround label
        // to match.
        if (null != concertHall) {
            concertHall.setIsSurround(mZikOptions.isSurround());
            setSurroundVisibility();
        }
    }

    private void setSurroundVisibility() {
        // The surround label shows exactly when the view is in surround mode; setAngleText hides
        // the degree label in that same case.
        if (concertHall.isSurround()) {
            tvSurround.setVisibility(View.VISIBLE);
        } else {
            tvSurround.setVisibility(View.INVISIBLE);
        }
    }

    private void addToggleEQ(int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toggleEQ.getLayoutParams();
        layoutParams.bottomMargin = (int) (height + convertDpToPixel(14));
        toggleEQ.setLayoutParams(layoutParams);
    }

    private void checkAccessibilityDegree() {
        // With accessibility on, a tap on the degree label steps the angle: 180 jumps to 30 and
        // any other value gains 30, e.g. 60 becomes 90. This runs on each onResume, so the
        // listener follows the current setting.
        if (AppConfig.isAccessibilityEnabled(mBaseActivity)) {
            degreeMeterVeiw.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int currentAngle = concertHall.getCurrentAngle();

                    if (currentAngle == DEFAULT_ANGLE) {
                        currentAngle = 30;
                    } else {
                        currentAngle += 30;
                    }

                    concertHall.setCurrentAngle(currentAngle);
                    setAngleText(currentAngle);
                    changeAngle(currentAngle);
                    setAccessibiltyDegreeText();
                }
            });
            // Joins the visible degree text with the control hint, so a screen reader reads both.
            degreeMeterVeiw.setContentDescription(degreeMeterVeiw.getText() + ". " + getString(R.string.vo_pch_angle_control));
        } else {
            degreeMeterVeiw.setOnClickListener(null);
            degreeMeterVeiw.setClickable(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // State is read once from the stored options before the receiver is registered; later
        // changes arrive as broadcasts.
        updateData(false, false);
        mBaseActivity.registerReceiver(mReceiver, filter);
        showHideWarningControlEnabled();
        showHideWarningMusicPlaying();
        initPlayingBar();
        checkAccessibilityDegree();
        concertHall.setAccessibilityMode(AppConfig.isAccessibilityEnabled(mBaseActivity));
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; the error is logged, so super.onPause is still reached.
            mBaseActivity.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }
        super.onPause();
    }

    /**
     * Refreshes the angle and room size shown by the concert hall view.
     * @param informWearAngleSet whether to inform Wear of the angle, used when
     * called for the broadcast "/api/audio/sound_effect/angle/set"
     * @param informWearRoomSet whether to inform Wear of the room size, used when
     * called for the broadcast "/api/audio/sound_effect/room_size/set"
     */
    private void updateData(boolean informWearAngleSet, boolean informWearRoomSet) {
        // Normal mode reads mZikOptions. Producer mode reads the preset, or uses 180 and "silent"
        // when the preset's concert hall is off, and sets the toggle from the preset.
        if (!isProducer) {
            currentAngle = mZikOptions.getAngleSoundEffect();
            currentRoom = mZikOptions.getRoomSizeSoundEffect();
        } else {
            if (presetConfig.isConcertHallEnabled()) {
                currentAngle = presetConfig.getRoomAngle();
                currentRoom = presetConfig.getRoomSize();
            } else {
                currentAngle = DEFAULT_ANGLE;
                currentRoom = DEAFULT_ROOM;
            }
            toggleEQ.setChecked(presetConfig.isConcertHallEnabled());
        }
        
        // Before onSizeChanged fires, only the fields change; onSizeChanged calls this method
        // again to push them into the view.
        if (isConcertHallSizeCalculated) {
            setConcertMode();
            setAngleText(currentAngle);
            concertHall.setCurrentAngle(currentAngle);
            concertHall.setRoomSize(currentRoom);

            // Forwards to the wearable only when the change arrives less than 1000 ms after this
            // fragment last sent something; the value sent is read from mZikOptions, not from
            // currentAngle.
            if (informWearAngleSet && 
                    (Math.abs(System.currentTimeMillis() - mLastSyncTime) < 1000)) {
                wearConnection.sendData(
                        "/api/audio/sound_effect/angle/set", ARG + mZikOptions.getAngleSoundEffect());
            }
            
            if (informWearRoomSet && 
                    (Math.abs(System.currentTimeMillis() - mLastSyncTime) < 1000)) {
                wearConnection.sendData(
                        "/api/audio/sound_effect/room_size/set", ARG + mZikOptions.getRoomSizeSoundEffect());
            }
        }
    }

    @Override
    public void onAngleChanged(View v, int value) {
        // The final value after a gesture is always shown and passed to changeAngle, with no
        // throttling.
        setAngleText(value);
        changeAngle(value);
    }

    @Override
    public void onAngleChanging(View v, int value) {
        // The text updates on every event, but a value is sent at most once per 500 ms: events at
        // t, t+200 and t+600 ms send at t and t+600.
        setAngleText(value);
        if (System.currentTimeMillis() - lastCallAngle > 500) {
            lastCallAngle = System.currentTimeMillis();
            changeAngle(value);
        }
    }

    private void changeAngle(int value) {
        if (currentAngle != value) {
            currentAngle = value;
            if (isProducer) {
                if (!presetConfig.isConcertHallEnabled()) {
                    // performClick flips the toggle on and runs its listener, which sends
                    // enabled/set and marks the preset enabled before the angle goes out.
                    toggleEQ.performClick();
                }
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/sound_effect/angle/set", ARG + value + PRODUCER);
                presetConfig.setRoomAngle(value);
                presetConfig.setChanged(true);
                // Each producer edit clears bypass in mZikOptions and announces this with
                // intentBypass.
                mZikOptions.setBypass(false);
                mBaseActivity.sendBroadcast(intentBypass);
            } else {
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/sound_effect/angle/set", ARG + value);
                mZikOptions.setAngleSoundEffect(value);
            }
        }
    }

    @Override
    public void onRoomSizeChanged(View v, String value) {
        // A value equal to the current room is ignored; otherwise the room is sent once and
        // stored.
        if (!currentRoom.equals(value)) {
            currentRoom = value;
            if (isProducer) {
                if (!presetConfig.isConcertHallEnabled()) {
                    toggleEQ.performClick();
                }

                // When the preset has no positive angle yet, the current angle is sent and stored
                // first, so the preset carries an angle with its room size.
                if (presetConfig.getRoomAngle() <= 0) {
                    mLastSyncTime = System.currentTimeMillis();
                    mConnector.sendData("/api/audio/sound_effect/angle/set", ARG + currentAngle + PRODUCER);
                    presetConfig.setRoomAngle(currentAngle);
                }
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/sound_effect/room_size/set", ARG + value + PRODUCER);
                presetConfig.setRoomSize(value);
                presetConfig.setChanged(true);
                mZikOptions.setBypass(false);
                mBaseActivity.sendBroadcast(intentBypass);
            } else {
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/sound_effect/room_size/set", ARG + value);
                mZikOptions.setRoomSizeSoundEffect(value);
            }
        }
    }

    /**
     * A tap clears the warning, turns off smart tune, enables the sound effect if it is off, and
     * deactivates any active preset.
     */
    private View.OnClickListener warningClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            removeWarning();
            mZikOptions.setSmartTuneEnabled(false);
            if (!mZikOptions.isSoundEffect()) {
                mZikOptions.setSoundEffect(true);
                mLastSyncTime = System.currentTimeMillis();
                // When not connected, the enabled/set action is broadcast locally; this fragment's
                // filter includes it, so its own receiver refreshes the warning.
                if (mConnector.isConnected()) {
                    mConnector.sendData("/api/audio/sound_effect/enabled/set", ARG + true);
                } else {
                    mBaseActivity.sendBroadcast(new Intent("/api/audio/sound_effect/enabled/set"));
                }
            }

            int presetId = mZikOptions.getCurrentPresetId();

            // A positive id means a preset is active; it is set to -1 locally and deactivated,
            // e.g. id 3 sends "?id=3&enable=0".
            if (presetId > 0) {
                mZikOptions.setCurrentPresetId(-1);
                mLastSyncTime = System.currentTimeMillis();
                mConnector.sendData("/api/audio/preset/activate", "?id=" + presetId + "&enable=0");
            }
        }
    };

    private void removeWarning() {
        warningText.setVisibility(View.GONE);
        concertHall.setAlpha(1f);
        degreeMeterVeiw.setAlpha(1f);
    }

    private void addWarning() {
        // The warning shows with the hall and degree label dimmed to 0.3 alpha; removeWarning
        // restores both to 1.
        warningText.setVisibility(View.VISIBLE);
        concertHall.setAlpha(0.3f);
        degreeMeterVeiw.setAlpha(0.3f);
    }

    private void updateWarningOffline() {
        // When offline, only the stored sound-effect flag decides.
        if (!mZikOptions.isSoundEffect()) {
            addWarning();
        } else {
            removeWarning();
        }
    }

    private void showHideWarningControlEnabled() {
        // Normal mode only. When connected, the warning hides only if no preset is active (id <=
        // 0) and the effect is on; otherwise it shows, with the preset-override text when the id
        // is positive.
        if (!isProducer) {
            if (!mZikOptions.isConnected()) {
                updateWarningOffline();
            } else {
                int presetId = mZikOptions.getCurrentPresetId();
                if (presetId <= 0 && mZikOptions.isSoundEffect()) {
                    removeWarning();
                } else {
                    addWarning();

                    if (presetId > 0) {
                        warningText.setText(mBaseActivity.getResources().getString(R.string.turn_effect_on_override_preset));
                    } else {
                        warningText.setText(mBaseActivity.getResources().getString(R.string.turn_effect_on));
                    }
                }
            }
        }
    }

    private void showHideWarningMusicPlaying() {
        // Producer mode only: while connected with metadata that says not playing, the controls
        // dim, the toggle is disabled and a play-music prompt shows. When offline, playing or
        // without metadata, the toggle is enabled and the alpha follows its checked state.
        if (isProducer) {
            if (!mZikOptions.isConnected()) {
                toggleEQ.setEnabled(true);
                toggleEQ.setAlpha(1f);
                updateToggleEQ();
                warningText.setVisibility(View.GONE);
            } else {
                if (mZikOptions.getMetadata() != null && !mZikOptions.getMetadata().isPlaying()) {
                    concertHall.setAlpha(0.3f);
                    degreeMeterVeiw.setAlpha(0.3f);
                    toggleEQ.setAlpha(0.3f);
                    toggleEQ.setEnabled(false);
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setText(R.string.play_music_to_access_producer_mode);
                } else {
                    toggleEQ.setEnabled(true);
                    toggleEQ.setAlpha(1f);
                    updateToggleEQ();
                    warningText.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateToggleEQ() {
        if (toggleEQ.isChecked()) {
            concertHall.setAlpha(1f);
            degreeMeterVeiw.setAlpha(1f);
        } else {
            concertHall.setAlpha(0.3f);
            degreeMeterVeiw.setAlpha(0.3f);
        }
    }

    public void setAngleText(int angle) {
        // Shows the angle with a degree sign, e.g. 90 as "90°", and hides the label in surround
        // mode.
        if (!concertHall.isSurround()) {
            degreeMeterVeiw.setVisibility(View.VISIBLE);
            degreeMeterVeiw.setText(String.valueOf(angle) + "\u00B0");
        } else {
            degreeMeterVeiw.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSizeChanged() {
        // Called once the view has measured; it marks the view ready and reapplies the stored
        // angle and room.
        isConcertHallSizeCalculated = true;
        updateData(false, false);
    }

    public float convertDpToPixel(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi / 160, so 40 dp at 480 dpi gives 120 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public void setCurrentAngleOnUp() {
        // Forwards to the view, and does nothing before the view exists.
        if (concertHall != null) {
            concertHall.setCurrentAngleOnUp();
        }
    }

    public void canChangeAngle(boolean enabled) {
        // Forwards to the view, and does nothing before the view exists.
        if (concertHall != null) {
            concertHall.setCanChangeAngle(enabled);
        }
    }

    private void initPlayingBar() {
        // Producer mode only: shows the metadata when connected, and the demo text otherwise.
        if (isProducer) {
            Metadata metadata = mZikOptions.getMetadata();
            if (mConnector.isConnected()) {
                setPlayingBarInfo(metadata);
            } else {
                showDemoText();
            }
        }
    }

    public void showDemoText() {
        playedArtistName.setText(getString(R.string.demo_mode));
        playedSongName.setText("");
        playedArtistName.setAlpha(1f);
        playedSongName.setAlpha(1f);
        calcPlayingBarWidth();
    }

    private void setPlayingBarData(String track_artist, String track_name) {
        // When both strings are empty, the source decides: "line-in" or "usb-audio" puts a label
        // in the artist line, and any other or null source puts unknown in the song line. If
        // either string is non-empty, both are shown as given.
        if (TextUtils.isEmpty(track_artist) && TextUtils.isEmpty(track_name)) {
            String source = mZikOptions.getSource();
            if (source != null) {
                switch (source) {
                    case "line-in":
                        playedArtistName.setText(getString(R.string.line_in));
                        playedSongName.setText("");
                        break;
                    case "usb-audio":
                        playedArtistName.setText(getString(R.string.usb_audio));
                        playedSongName.setText("");
                        break;
                    default:
                        playedSongName.setText(getString(R.string.unknown));
                        playedArtistName.setText("");
                        break;
                }
            } else {
                playedSongName.setText(getString(R.string.unknown));
                playedArtistName.setText("");
            }
        } else {
            playedArtistName.setText(track_artist);
            playedSongName.setText(track_name);
        }
    }

    private void setPlayingBarInfo(Metadata metadata) {
        if (metadata != null) {
            // Paused tracks are shown at half alpha.
            boolean isPlaying = metadata.isPlaying();
            if (isPlaying) {
                playedArtistName.setAlpha(1f);
                playedSongName.setAlpha(1f);
            } else {
                playedArtistName.setAlpha(0.5f);
                playedSongName.setAlpha(0.5f);
            }
            // Html.fromHtml turns markup and entities in the metadata into plain text.
            String track_artist = Html.fromHtml(metadata.getArtist()).toString();
            String track_name = Html.fromHtml(metadata.getTitle()).toString();
            setPlayingBarData(track_artist, track_name);

            calcPlayingBarWidth();
        }
    }

    private void calcPlayingBarWidth() {
        // measure(0, 0) uses UNSPECIFIED specs to get the text's natural width. The label becomes
        // that width plus mMetadataMargin, capped at mModelTvWidth plus the margin: with a cap of
        // 444 and a margin of 30, a 300 px name gets 330 and a 600 px name gets 474.
        playedArtistName.measure(0, 0);
        int artistStringWidth = playedArtistName.getMeasuredWidth();

        if (artistStringWidth < mModelTvWidth) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playedArtistName.getLayoutParams();
            params.width = mMetadataMargin + artistStringWidth;
            playedArtistName.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playedArtistName.getLayoutParams();
            params.width = mModelTvWidth + mMetadataMargin;
            playedArtistName.setLayoutParams(params);
        }
    }

    /**
     * Gives a single tap the same 30-degree step as the degree-label click, then returns the
     * superclass result.
     */
    private class AccessibilityGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int currentAngle = concertHall.getCurrentAngle();

            if (currentAngle == DEFAULT_ANGLE) {
                currentAngle = 30;
            } else {
                currentAngle += 30;
            }

            concertHall.setCurrentAngle(currentAngle);
            setAngleText(currentAngle);
            changeAngle(currentAngle);
            setAccessibiltyDegreeText();
            return super.onSingleTapUp(e);
        }
    }

    private void setAccessibiltyDegreeText() {
        // announceForAccessibility needs API 16 (JELLY_BEAN); older versions only update the
        // content description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            degreeMeterVeiw.announceForAccessibility(degreeMeterVeiw.getText());
            degreeMeterVeiw.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        }
        degreeMeterVeiw.setContentDescription(degreeMeterVeiw.getText() + ". " + getString(R.string.vo_pch_angle_control));
    }
}
