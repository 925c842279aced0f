/*
 * Drives the watch screen for the concert-hall sound effect and keeps it in step with the shared
 * ZikOptionsWear state. Its views arrive later through a WatchViewStub callback, which wires up
 * the effect view, the degree label and the warning text, then pulls in the stored angle and room
 * size. While the fragment is resumed, a broadcast receiver re-reads that state when update
 * actions arrive. Gestures on the effect view return through the listener callbacks, which send
 * angle or room-size commands through the connector and record them in ZikOptionsWear, while a
 * warning overlay dims the view until sound effects are on and no preset is active.
 */
package com.renrinix.zik2.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.zik2.R;
import com.renrinix.zik2.entities.ZikOptionsWear;
import com.renrinix.zik2.ui.AConcertHall;
import com.renrinix.zik2.ui.ConcertHallEffect;
import com.renrinix.zik2.utils.DLog;

public class ConcertHallFragmentWear extends MainFragment implements AConcertHall.OnConcertHallEffectListener {
    protected static final String TAG = ConcertHallFragmentWear.class.getSimpleName();
    /**
     * Prefix for the query string of each set command; an angle of 90 is sent as "?arg=90".
     */
    private static final String ARG = "?arg=";
    /**
     * Filled once in onCreate and reused for each registration in onResume.
     */
    private final IntentFilter filter = new IntentFilter();
    private boolean mIsRound;
    /**
     * boolean to know if layout is inflated
     */
    private boolean mIsLayoutInflated;

    // / TextView with warning content
    private TextView warningText;

    /**
     * Indicate if the size of the concert hall is already calculated or not
     */
    private boolean isConcertHallSizeCalculated;

    /**
     * Last time of calling updating angle via network
     */
    private long lastCallAngle;

    /**
     * Host room size
     */
    private String currentRoom;

    /**
     * Host angle size
     */
    private int currentAngle;

    /**
     * TextView which contains the degree of concer hall
     */
    private TextView degreeMeterView;

    /**
     * Is this wear the producer part
     */
    private boolean isProducer;

    /**
     * Contains the chin layout and the fragment ui
     */
    private RelativeLayout concertHallRoundParentContainer;

    /**
     * Dispatches on the intent's action string; an intent with a null action, or an action not
     * matched below, does nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if (action != null) {
                // A full refresh or an angle or room-size change re-reads the stored values into
                // the view; the enabled/set action only refreshes the warning while connected.
                if (action.equals("/update-all-wear") ||
                        action.equals("/api/audio/sound_effect/get") ||
                        action.equals("/api/audio/sound_effect/angle/set") ||
                        action.equals("/api/audio/sound_effect/room_size/set")
                        ) {
                    // update values
                    updateData();
                } else if (action.equals("/api/audio/sound_effect/enabled/get") ||
                        (action.equals("/api/audio/sound_effect/enabled/set") && mZikOptionsWear.isConnected()) ||
                        action.equals("/api/audio/preset/current/get")) {
                    // reset control surface to original
                    showHideWarningControlEnabled();
                } else if (action.equals("/api/audio/track/metadata/get")) {
                    showHideWarningMusicPlaying();
                } else if (action.equals("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE")) {
                    // A state change can affect both the connection and playback, so both warnings
                    // are re-evaluated.
                    showHideWarningControlEnabled();
                    showHideWarningMusicPlaying();
                } else if (action.equals("/api/audio/sound_effect/mode/get")) {
                    setConcertMode();
                }
            }
        }
    };

    /**
     * Tapping the warning clears the conditions that showHideWarningControlEnabled tests: full
     * opacity is restored, smart tune is switched off locally, sound effects are turned on if they
     * were off, and any active preset is deactivated.
     */
    private View.OnClickListener warningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Captured before the preset id is reset to -1 below; only ids above zero count as an
            // active preset.
            int presetId = mZikOptionsWear.getCurrentPresetId();
            warningText.setVisibility(View.GONE);
            concertHall.setAlpha(1);
            degreeMeterView.setAlpha(1);

            // Disable smart tune if it's enable when clicking on the warning
            mZikOptionsWear.setSmartTuneEnabled(false);
            // Activate sound effects if sound effect not activated
            if (!mZikOptionsWear.isSoundEffect()) {
                mZikOptionsWear.setSoundEffect(true);
                // The headset command is sent first, then notifyUI is called with the same path.
                mConnector.sendData("/api/audio/sound_effect/enabled/set", ARG
                        + "true"
                );
                mConnector.notifyUI("/api/audio/sound_effect/enabled/set");
            }
            // Disable preset if it's current active
            if (presetId > 0) {
                mZikOptionsWear.setCurrentPresetId(-1);
                // For preset 3, this sends "?id=3&enable=0".
                mConnector.sendData("/api/audio/preset/activate", "?id=" + presetId + "&enable=0");
                mConnector.notifyUI("/api/audio/preset/activate");
            }
        }
    };

    /**
     * Concert hall view
     */
    private ConcertHallEffect concertHall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An action listed here takes effect only if mReceiver also matches it.
        filter.addAction("/update-all-wear");
        filter.addAction("/api/audio/sound_effect/enabled/get");
        filter.addAction("/api/audio/sound_effect/enabled/set");
        filter.addAction("/api/audio/sound_effect/get");
        filter.addAction("/api/audio/sound_effect/mode/get");
        filter.addAction("/api/audio/sound_effect/angle/set");
        filter.addAction("/api/audio/sound_effect/room_size/set");
        filter.addAction("/api/audio/preset/current/get");
        filter.addAction("/api/audio/track/metadata/get");
        filter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isProducer = false;

        View view = inflater.inflate(R.layout.fragment_spatialisation_wear, container, false);

        mIsLayoutInflated = false;
        // The stub chooses between the round and square layouts, and child views exist only after
        // onLayoutInflated runs, so every view field stays null until then. This is why the other
        // methods check for null.
        WatchViewStub stub = (WatchViewStub) view.findViewById(R.id.spatialisation_watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mIsLayoutInflated = true;
                concertHallRoundParentContainer = (RelativeLayout) stub.findViewById(R.id.concert_hall_round_parent_container);
                // Only the round layout contains this container, so its presence is what marks the
                // watch as round.
                mIsRound = concertHallRoundParentContainer != null;
                // Must follow the flag and container assignments above; otherwise
                // updateConcertHallUi would return early or see a stale mIsRound.
                updateConcertHallUi();
                concertHall = (ConcertHallEffect) stub.findViewById(R.id.concertHall);
                concertHall.setIsRoundWatch(mIsRound);
                // Values are not pushed to the effect view until onSizeChanged reports that the
                // view has been measured.
                isConcertHallSizeCalculated = false;
                degreeMeterView = (TextView) stub.findViewById(R.id.degree);
                Typeface tf = Typeface.createFromAsset(mMainActivityWear.getAssets(), "fonts/HelveticaNeueCyr-UltraLight.otf");
                degreeMeterView.setTypeface(tf);
                concertHall.setOnStateChangeListener(ConcertHallFragmentWear.this);
                warningText = (TextView) stub.findViewById(R.id.warningText);
                // Initial sync: the stored angle and room size, then both warning states.
                updateData();
                showHideWarningControlEnabled();
                showHideWarningMusicPlaying();
            }
        });
        return view;
    }

    /**
     * Returns before inflation, when the container reference is not yet valid; on square layouts
     * it changes nothing.
     */
    public void updateConcertHallUi() {
        if (!mIsLayoutInflated) {
            DLog.e(TAG, "updateConcertHallUi, !mIsLayoutInflated");
            return;
        }

        // On round watches, add a bottom margin only when there is no chin
        if (mIsRound) {
            int chinHeight = mMainActivityWear.getChinHeight();
            DLog.d(TAG, "onApplyWindowInsets, chinHeight: " + chinHeight);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // With no chin, 13 dp is converted to pixels using the display density, so a density
            // of 2.0 gives a 26 px bottom margin; with any chin the margin is 0.
            params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, chinHeight == 0 ? 13 : 0, mMainActivityWear.getResources().getDisplayMetrics()));

            concertHallRoundParentContainer.setLayoutParams(params);
        }
    }

    /**
     * Copies the surround flag to the view, then redraws the label with currentAngle, because
     * whether the label shows depends on surround.
     */
    private void setConcertMode() {
        DLog.e("ConcertHallFragment", "setConcertMode");
        if (concertHall != null) {
            concertHall.setIsSurround(mZikOptionsWear.isSurround());
        }
        setAngleText(currentAngle);
    }

    /**
     * concertHall is assigned before degreeMeterView in the inflate callback, so a non-null label
     * means the view exists. The label shows, for example, "120°", or becomes INVISIBLE in
     * surround mode, which keeps its layout space.
     */
    public void setAngleText(int angle) {
        if (degreeMeterView != null) {
            if (!concertHall.isSurround()) {
                degreeMeterView.setVisibility(View.VISIBLE);
                degreeMeterView.setText(String.valueOf(angle) + "°");
            } else {
                degreeMeterView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts arrive only while the fragment is
        // resumed.
        mMainActivityWear.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is logged and ignored.
            mMainActivityWear.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Makes updateConcertHallUi return early until the stub inflates a layout again.
        mIsLayoutInflated = false;
        super.onDestroyView();
    }

    /**
     * Copies the stored angle and room into the fields at once, but applies them to the view only
     * after its size is known; onSizeChanged later calls this again to finish the job.
     */
    protected void updateData() {
        if (!isProducer) {
            currentAngle = mZikOptionsWear.getAngleSoundEffect();
            currentRoom = mZikOptionsWear.getRoomSizeSoundEffect();
        }
        if (isConcertHallSizeCalculated) { //concertHall size is already calculated, so we set
            // values to the view directly
            if (degreeMeterView != null && concertHall != null) {
                setConcertMode();
                concertHall.setCurrentAngle(currentAngle);
                concertHall.setRoomSize(currentRoom);
            } else
                DLog.e(TAG, "updateData RETURN");
        }
    }

    /**
     * Called with the final angle of a gesture. The label always updates, while a command is sent
     * only when the angle differs from currentAngle, so releasing at the last throttled angle
     * sends nothing more.
     */
    @Override
    public void onAngleChanged(View v, int angle) {
        setAngleText(angle);
        if (currentAngle != angle) {
            currentAngle = angle;
            mConnector.sendData("/api/audio/sound_effect/angle/set", ARG + angle);
            mZikOptionsWear.setAngleSoundEffect(angle);
        }
    }

    /**
     * Throttles network calls while dragging to at most one per 500 ms. With moves at 0, 200 and
     * 600 ms, the first move sends (lastCallAngle starts at 0, so the gap is huge), the 200 ms
     * move only updates the label, and the 600 ms move sends again.
     */
    @Override
    public void onAngleChanging(View v, int angle) {
        setAngleText(angle);
        long time = System.currentTimeMillis() - lastCallAngle;
        if (time > 500) {
            lastCallAngle = System.currentTimeMillis();
            if (currentAngle != angle) {
                currentAngle = angle;
                mConnector.sendData("/api/audio/sound_effect/angle/set", ARG + angle);
                mZikOptionsWear.setAngleSoundEffect(angle);
            }
        }
    }

    @Override
    public void onRoomSizeChanged(View v, String roomSize) {
        // Sends and stores the room size only when it actually changes.
        if (!currentRoom.equals(roomSize)) {
            currentRoom = roomSize;
            mConnector.sendData("/api/audio/sound_effect/room_size/set", ARG + roomSize);
            mZikOptionsWear.setRoomSizeSoundEffect(roomSize);
        }
    }

    @Override
    public void onLongPresed(boolean canSwipe) {
    }

    @Override
    public void onLock() {
    }

    /**
     * Refreshes mZikOptionsWear from the singleton, then returns silently when disconnected or
     * before the views exist. The effect counts as usable only when no preset is active (id ≤ 0)
     * and sound effects are on. Otherwise the view is dimmed to 30% and the warning names the
     * cause.
     */
    public void showHideWarningControlEnabled() {
        if (isProducer || mMainActivityWear == null) {
            return;
        }
        mZikOptionsWear = ZikOptionsWear.getInstance(mMainActivityWear);
        if (!mZikOptionsWear.isConnected() || concertHall == null || degreeMeterView == null ||
                warningText == null) {
            return;
        }
        int presetId = mZikOptionsWear.getCurrentPresetId();
        DLog.e(TAG, "mZikOptionsWear.isSoundEffect(): " + mZikOptionsWear.isSoundEffect());
        if (presetId <= 0 && mZikOptionsWear.isSoundEffect()) {
            concertHall.setAlpha(1);
            degreeMeterView.setAlpha(1);
            warningText.setVisibility(View.GONE);
        } else {
            warningText.setVisibility(View.VISIBLE);
            concertHall.setAlpha(0.3f);
            degreeMeterView.setAlpha(0.3f);
            // An active preset takes priority over sound effects being off in choosing the
            // message.
            if (presetId > 0) {
                warningText.setText(mMainActivityWear.getResources().getString(R.string.warn_fastfx_text_preset));
            } else {
                warningText.setText(mMainActivityWear.getResources().getString(R.string.warn_fastfx_text));
            }
            warningText.setOnClickListener(warningClickListener);
        }

    }

    private static void showHideWarningMusicPlaying() {
    }

    /**
     * Called once the effect view is measured; from then on, updateData applies values to the view
     * directly.
     */
    @Override
    public void onSizeChanged() {
        isConcertHallSizeCalculated = true;
        updateData();
    }

    /**
     * Forwards to the effect view; calls made before inflation are ignored.
     */
    public void setCurrentAngleOnUp() {
        if (concertHall != null)
            concertHall.setCurrentAngleOnUp();
    }

    /**
     * Forwards the flag to the effect view; calls made before inflation are ignored.
     */
    public void canChangeAngle(boolean b) {
        if (concertHall != null)
            concertHall.setCanChangeAngle(b);
    }

}
