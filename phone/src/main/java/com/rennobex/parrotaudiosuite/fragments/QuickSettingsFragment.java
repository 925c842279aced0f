/*
 * Runs a quick settings screen with a battery wheel, three toggles for noise control, equalizer
 * and sound effect, and a now-playing bar that slides in and out from the left. Setting state is
 * read from and written to the inherited mZikOptions. Broadcasts registered in onResume and
 * unregistered in onPause trigger the refreshes. Toggle clicks update mZikOptions and then either
 * send a set request through mConnector or broadcast the set action locally. Bottom bar broadcasts
 * animate the buttons container's bottom margin. onCreateView must bind the views before onStart
 * attaches listeners and onResume reads them.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.entity.Metadata;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.ui.ParrotToggleButton;
import com.rennobex.parrotaudiosuite.ui.ProgressWheel;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.renrinix.zik2.R;

public class QuickSettingsFragment extends MainFragment {

    private static final String TAG = QuickSettingsFragment.class.getSimpleName();
    /**
     * Prefix for the value sent with a set request; appending a boolean gives for example
     * "?arg=true".
     */
    private static final String ARG = "?arg=";
    private ProgressWheel progressWheelBattery;
    private TextView playedSongName;
    private TextView playedArtistName;
    private ImageView imgPlay;
    private View buttonsContainer;
    private LinearLayout noDeviceLayout;
    private ParrotToggleButton anc;
    private ParrotToggleButton eq;
    private ParrotToggleButton space;

    private ParrotTextView textAnc;
    private ParrotTextView textEQ;
    private ParrotTextView textSpace;
    /**
     * Captured in onCreateView from the wheel container's bottom margin.
     */
    int defaultWheelMargin;


    /**
     * Both animators are created on first use and then reused, so each later show or hide restarts
     * the same instance with the same listener.
     */
    private ObjectAnimator showAnim;
    private ObjectAnimator hideAnim;


    /**
     * Padding in pixels, equal to 10 dp, added to the artist label width in setPlayingBarInfo.
     */
    private int mMetadataMargin;
    /**
     * Text width budget for the artist label, recomputed on each setPlayingBarInfo call as half
     * the display width minus the play icon width.
     */
    private int mModelTvWidth = 0;

            /**
             * Listener for change Toggle Button checked state
             */
    private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Mirrors the new checked state onto the enabled state of the matching label; ids
            // other than the three toggles are ignored.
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
    protected RelativeLayout lnMetadataTop;
    /**
     * Filled with actions in onCreateView and used to register mReceiver in onResume.
     */
    private final IntentFilter mFilterMainMenu = new IntentFilter();
    /**
     * Receiver instance.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onActionReceive(intent.getAction());
        }
    };
    int displayWidth;


    /**
     * Maps each received action to the parts of the screen it refreshes; actions without a case do
     * nothing.
     */
    private void onActionReceive(String action) {

        switch (action) {

            // Any noise control, equalizer or sound effect result only needs the toggles re-read
            // from mZikOptions.
            case "/api/audio/noise_control/set":
            case "/api/audio/noise_control/enabled/get":
            case "/api/audio/noise_control/enabled/set":
            case "/api/audio/equalizer/enabled/set":
            case "/api/audio/equalizer/enabled/get":
            case "/api/audio/sound_effect/enabled/set":
            case "/api/audio/sound_effect/enabled/get":
            case "/api/audio/sound_effect/get":
                updateData();
                break;
            case "/api/system/battery/get":
                updateBattery();
                break;
            // A connection state change can affect the battery, the settings and the track, so all
            // three are refreshed.
            case "com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE":
                updateBattery();
                updateData();
                initPlayingBar();
                break;
            // These two actions come from the bottom bar and move the toggle buttons so the bar
            // does not cover them.
            case "ACTION_BOTTOM_BAR_SHOW_START":
                redrawUIShowBar();
                break;
            case "ACTION_BOTTOM_BAR_HIDE":
                redrawUIHideBar();
                break;
            case "/api/audio/track/metadata/get":
                initPlayingBar();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each action here needs a matching case in onActionReceive, or its broadcasts are
        // received but ignored.
        mFilterMainMenu.addAction("/api/audio/sound_effect/enabled/get");
        mFilterMainMenu.addAction("/api/audio/sound_effect/enabled/set");
        mFilterMainMenu.addAction("/api/audio/noise_control/set");
        mFilterMainMenu.addAction("/api/audio/noise_control/enabled/get");
        mFilterMainMenu.addAction("/api/audio/noise_control/enabled/set");
        mFilterMainMenu.addAction("/api/audio/equalizer/enabled/get");
        mFilterMainMenu.addAction("/api/audio/equalizer/enabled/set");
        mFilterMainMenu.addAction("/api/system/battery/get");
        mFilterMainMenu.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        mFilterMainMenu.addAction("ACTION_BOTTOM_BAR_SHOW_START");
        mFilterMainMenu.addAction("ACTION_BOTTOM_BAR_HIDE");
        mFilterMainMenu.addAction("/api/audio/track/metadata/get");
        mFilterMainMenu.addAction("/api/audio/sound_effect/get");

        final View mRootView = inflater.inflate(R.layout.fragment_quick_settings, container, false);

        progressWheelBattery = (ProgressWheel) mRootView.findViewById(R.id.progressBarTwo);
        // Display width is both the distance the playing bar slides off screen and the basis of
        // the artist text width budget.
        displayWidth = AppConfig.getDisplayWidth(mBaseActivity);
        RelativeLayout.LayoutParams wheelParams = (RelativeLayout.LayoutParams) progressWheelBattery.getLayoutParams();
        // Passes the height from the layout params, which holds the XML value before any layout
        // pass, to the wheel.
        progressWheelBattery.setViewheight(wheelParams.height);

        anc = (ParrotToggleButton) mRootView.findViewById(R.id.toggleAnc);
        eq = (ParrotToggleButton) mRootView.findViewById(R.id.toggleEq);
        space = (ParrotToggleButton) mRootView.findViewById(R.id.toggleSpace);


        RelativeLayout wheelContainer = (RelativeLayout) mRootView.findViewById(R.id.wheel_container);
        RelativeLayout.LayoutParams wheelContainerParams = (RelativeLayout.LayoutParams) wheelContainer.getLayoutParams();
        defaultWheelMargin = wheelContainerParams.bottomMargin;
        buttonsContainer = mRootView.findViewById(R.id.buttons_container);


        textAnc = (ParrotTextView) mRootView.findViewById(R.id.textANC);
        textEQ = (ParrotTextView) mRootView.findViewById(R.id.textEq);
        textSpace = (ParrotTextView) mRootView.findViewById(R.id.textSpace);

        noDeviceLayout = (LinearLayout) mRootView.findViewById(R.id.no_device);
        playedSongName = (TextView) mRootView.findViewById(R.id.tvSong);
        playedArtistName = (TextView) mRootView.findViewById(R.id.tvArtist);
        imgPlay = (ImageView) mRootView.findViewById(R.id.imgPlay);
        lnMetadataTop = (RelativeLayout) mRootView.findViewById(R.id.lnMetadataTop);

        mMetadataMargin = (int) mBaseActivity.convertDpToPixel(10);


        return mRootView;
    }


    private void initPlayingBar() {

        // A null metadata, or one that is not playing, hides the bar. The labels are only
        // rewritten when metadata is present.
        Metadata metadata = mZikOptions.getMetadata();
        if (metadata != null) {
            boolean isPlaying = metadata.isPlaying();
            setPlayingBarInfo(metadata);
            if (isPlaying) {
                showPlayingBar();
            } else {
                hidePlayingBar();
            }
        } else {
            hidePlayingBar();

        }
    }


    /**
     * Each call slides the bar left by the full display width after a 1000 ms delay, over 700 ms.
     * The end listener then makes the bar INVISIBLE.
     */
    private void hidePlayingBar() {
        if (hideAnim == null) {
            hideAnim = ObjectAnimator.ofFloat(lnMetadataTop, "translationX", 0f, -displayWidth);
            hideAnim.addListener(hideAnimatorListener);
        }
        hideAnim.setDuration(700);
        hideAnim.setStartDelay(1000);

        hideAnim.start();


    }


    private boolean isHideAnimRunning() {
        // isStarted is already true during the start delay, while isRunning only becomes true
        // after it. Checking both treats a delayed animation as in progress.
        return hideAnim != null && (hideAnim.isRunning() || hideAnim.isStarted());
    }

    private boolean isShowAnimRunning() {
        return showAnim != null && (showAnim.isRunning() || showAnim.isStarted());
    }


    /**
     * && binds tighter than ||, so this is visible && (hideAnim == null || !hideAnim.isRunning()).
     * The null check in the first branch keeps the second from being evaluated with a null
     * hideAnim while the bar is visible. When visible is false, the second branch short-circuits
     * before touching hideAnim.
     */
    private boolean isNeedShowPlayingBar() {
        return isPlayingBarVisible() &&
                hideAnim == null || isPlayingBarVisible() &&
                !hideAnim.isRunning();
    }


    private Animator.AnimatorListener hideAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Cancelling an Animator also calls onAnimationEnd, so a hide cancelled by
            // showPlayingBar still leaves the bar INVISIBLE here.
            lnMetadataTop.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };


    private Animator.AnimatorListener showAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

            // The bar must be VISIBLE before it slides in, since a completed or cancelled hide
            // left it INVISIBLE.
            lnMetadataTop.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };


    /**
     * Cancels any pending hide first, so a track that resumes during the 1000 ms delay does not
     * slide away.
     */
    protected void showPlayingBar() {
        if (isHideAnimRunning())
            hideAnim.cancel();


        // Starts the show only when no show is in progress and the bar is not already showing and
        // settled. The cancel above set the bar INVISIBLE through the hide listener, which lets a
        // bar caught mid-hide slide back in.
        if (!isShowAnimRunning() &&
                !isNeedShowPlayingBar() && lnMetadataTop.getVisibility() != View.VISIBLE) {
            if (showAnim == null) {
                showAnim = ObjectAnimator.ofFloat(lnMetadataTop, "translationX", -displayWidth, 0f);
                showAnim.addListener(showAnimatorListener);
            }
            showAnim.setStartDelay(1000);
            showAnim.setDuration(700);

            showAnim.start();

        }
    }

    private boolean isPlayingBarVisible() {
        // isShown also requires every ancestor to be visible. The second test makes the result
        // true whenever the bar's own visibility is VISIBLE.
        return lnMetadataTop.isShown() || lnMetadataTop.getVisibility() == View.VISIBLE;
    }

    private void setPlayingBarInfo(Metadata metadata) {
        if (metadata != null) {
            // Html.fromHtml turns markup and entities in the metadata into plain text before
            // display.
            String artist = Html.fromHtml(metadata.getArtist()).toString();
            String song = Html.fromHtml(metadata.getTitle()).toString();

            // imgPlay.getWidth() is 0 before the first layout, so the budget is then the whole
            // half width.
            mModelTvWidth = displayWidth / 2 - imgPlay.getWidth();

            // When both strings are empty, a line-in or USB source is named in the artist line.
            // Any other source, or none, shows the unknown string in the song line.
            if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(song)) {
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
                playedArtistName.setText(artist);
                playedSongName.setText(song);
            }
            // Measuring with 0, 0 (UNSPECIFIED in both directions) gives the text's natural
            // unconstrained width.
            playedArtistName.measure(0, 0);
            int artistStringWidth = playedArtistName.getMeasuredWidth();
            DLog.e("QuickSettingsFragment", "setPlayingBarInfo artistStringWidth " + artistStringWidth);


            // The label width is the text width capped at the budget, plus the margin. For
            // example, with a 1080 px display, a 120 px icon and a 30 px margin, the budget is
            // 420: a 300 px artist gives 330, and a 600 px artist gives 450.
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
    }


    /**
     * Animates the buttons container's bottom margin from its current value to the bottom bar
     * height over 700 ms.
     */
    public void redrawUIShowBar() {

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonsContainer.getLayoutParams();

        int newMargin = mBaseActivity.getButtomBarHeight();

        final ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, newMargin);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // params is the same object the view holds, so the value is written in place.
                // requestLayout is needed because changing the fields alone does not trigger a new
                // layout.
                params.bottomMargin = (int) animator.getAnimatedValue();
                buttonsContainer.requestLayout();
            }
        });
        animator.setDuration(700);
        animator.start();


    }

    public void redrawUIHideBar() {

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonsContainer.getLayoutParams();
        // With the bar hidden, the container keeps a fixed 25 dp margin, the same value
        // redrawUINoAnimation uses.
        int newMargin = (int) convertDpToPixel(25);

        final ValueAnimator animator = ValueAnimator.ofInt(params.bottomMargin, newMargin);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.bottomMargin = (int) animator.getAnimatedValue();
                buttonsContainer.requestLayout();
            }
        });
        animator.setDuration(700);
        animator.start();

    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public float convertDpToPixel(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density; for example, at 480 dpi the factor is 3, so 25 dp
        // becomes 75 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }


    /**
     * The connection state picks the wheel mode and shows or hides the no-device overlay. The
     * battery state and percent are then applied even when disconnected.
     */
    private void updateBattery() {
        if (mZikOptions.isConnected()) {
            progressWheelBattery.setWheelMode(ProgressWheel.WheelMode.MAIN);
            noDeviceLayout.setVisibility(View.INVISIBLE);
        } else {
            progressWheelBattery.setWheelMode(ProgressWheel.WheelMode.EMPTY);
            noDeviceLayout.setVisibility(View.VISIBLE);
        }
        ZikOptions.BatteryState batteryState = mZikOptions.getBatteryLevelType();
        int batteryPercent = mZikOptions.getmBatteryLevelInPercent();

        progressWheelBattery.setBatteryState(batteryState);

        // A zero percent is set directly rather than spun to.
        if (batteryPercent != 0) {
            progressWheelBattery.spinToValue(batteryPercent);
        } else {
            progressWheelBattery.setProgress(0);
        }


    }

    @Override
    public void onPause() {

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That exception is logged instead of crashing the pause.
            mBaseActivity.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }

        super.onPause();
    }

    /**
     * Applies the margin for the current bottom bar state at once, so the layout is right before
     * any show or hide broadcast arrives.
     */
    public void redrawUINoAnimation() {
        if (mBaseActivity.isBottomBarVisible()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonsContainer.getLayoutParams();
            params.bottomMargin = mBaseActivity.getButtomBarHeight();
            buttonsContainer.setLayoutParams(params);

        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonsContainer.getLayoutParams();
            params.bottomMargin = (int) convertDpToPixel(25);
            buttonsContainer.setLayoutParams(params);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // The screen is refreshed from mZikOptions before registering, so it is current at resume,
        // and later broadcasts keep it current.
        redrawUINoAnimation();
        updateData();
        updateBattery();
        initPlayingBar();
        mBaseActivity.registerReceiver(mReceiver, mFilterMainMenu);

    }


    @Override
    public void onStart() {
        super.onStart();

        anc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike eq and space, noise control is always sent through mConnector, with no
                // connection check.
                mZikOptions.setNoiseControlEnable(anc.isChecked());
                mConnector.sendData("/api/audio/noise_control/enabled/set", ARG + anc.isChecked());
                anc.setChecked(anc.isChecked());
                announceToggleSwitched(anc);

            }
        });
        anc.setOnCheckedChangeListener(mCheckedChangeListener);

        eq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-applies the state the click has already set, then stores it and announces it.
                eq.setChecked(eq.isChecked());
                mZikOptions.setEqualizerEnabled(eq.isChecked());
                announceToggleSwitched(eq);
                if (mConnector.isConnected()) {
                    mConnector.sendData("/api/audio/equalizer/enabled/set", ARG + eq.isChecked());

                } else {
                    // Without a connection, the local broadcast reaches this fragment's own
                    // receiver, which calls updateData and re-reads the value just stored in
                    // mZikOptions.
                    mBaseActivity.sendBroadcast(new Intent("/api/audio/equalizer/enabled/set"));
                }

            }
        });
        eq.setOnCheckedChangeListener(mCheckedChangeListener);

        space.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                space.setChecked(space.isChecked());
                mZikOptions.setSoundEffect(space.isChecked());
                announceToggleSwitched(space);
                if (mConnector.isConnected()) {
                    mConnector.sendData("/api/audio/sound_effect/enabled/set", ARG + space.isChecked());
                } else {
                    mBaseActivity.sendBroadcast(new Intent("/api/audio/sound_effect/enabled/set"));
                }
            }
        });
        space.setOnCheckedChangeListener(mCheckedChangeListener);
    }


    /**
     * Sets each toggle from mZikOptions; any resulting checked changes go through
     * mCheckedChangeListener, which updates the label states.
     */
    private void updateData() {

        anc.setChecked(mZikOptions.isNoiseControlEnable());
        eq.setChecked(mZikOptions.isEqualizerEnabled());
        space.setChecked(mZikOptions.isSoundEffect());

    }


    /**
     * Speaks the toggle's content description followed by the on or off string, for example
     * "Equalizer On". announceForAccessibility needs API 16.
     */
    private void announceToggleSwitched(ParrotToggleButton toggle) {
        // Announce button state
        if (Build.VERSION.SDK_INT >= 16) {
            // Description followed by the state
            String textToPronounce = toggle.getContentDescription() + " " + (toggle.isChecked() ? getString(R.string.on) : getString(R.string.off));
            // Say for TalkBack the state("On" or "Off")
            toggle.announceForAccessibility(textToPronounce);
        }
    }
}
