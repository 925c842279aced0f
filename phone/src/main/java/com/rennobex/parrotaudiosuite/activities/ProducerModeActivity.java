/*
 * Hosts a two-page pager for editing an audio preset: page 0 works on the parametric equalizer and
 * page 1 leads on to saving the preset. On creation it builds or reuses a PresetConfig, shared
 * through CloudOptions and seeded from the headset's current ZikOptions settings, and pushes it to
 * the headset through the Connector on every resume and on each state-change broadcast. Two
 * GLTextureViews are drawn by native libraries through inner renderer classes, and the pager
 * adapter is chosen once from the accessibility setting, so the activity finishes if that setting
 * changes. Leaving sends a cancel command to the headset and returns to CreatePresetActivity,
 * after a confirmation dialog when the preset has been changed.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.SwitchSwipeViewPager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvavia.view.GLTextureView;
import com.rennobex.parrotaudiosuite.adapters.ProducerModeFragmentAdapter;
import com.rennobex.parrotaudiosuite.adapters.ProducerModeTalkBackFragmentAdapter;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.fragments.ParametricEQFragment;
import com.rennobex.parrotaudiosuite.fragments.ThumbEQAccessibilityFragment;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.FixedSpeedScroller;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.ui.ParrotToggleButton;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.fenredex.parametriceq.ParametricEQGL2JNILib;
import com.fenredex.thumbeq.ThumbEQGL2JNILib;
import com.renrinix.zik2.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ProducerModeActivity extends BaseActivity {

    /**
     * Its actions are added in onCreate; the receiver is registered with it in onResume and
     * unregistered in onPause, so broadcasts reach this screen only while it is in the foreground.
     */
    private final IntentFilter filter = new IntentFilter();
    private static final String TAG = ProducerModeActivity.class.getSimpleName();
    /**
     * Every command argument starts with this prefix, so the bypass click with the toggle on sends
     * "?arg=true".
     */
    private static final String ARG = "?arg=";
    /**
     * Added after the argument of every command in syncPresetConfig; disabling the sound effect
     * sends "?arg=false&producer=1".
     */
    private static final String PRODUCER = "&producer=1";

    private ParrotToggleButton btnByPassTop;
    private CirclePageIndicator indicatorProducerMode;
    /**
     * The four margins are written by ParametricEqRenderer.onSurfaceChanged on each surface change
     * and then handed to the native equalizer.
     */
    private int mTopMargin;
    private int mRightMargin;
    private int mLeftMargin;
    private int mBottomMargin;
    private SwitchSwipeViewPager mViewPager;
    private ParrotButton buttonNextSaveActionBar;
    private ProducerModeFragmentAdapter mProducerModeFragmentAdapter;
    private ProducerModeTalkBackFragmentAdapter mProducerModeTalkBackFragmentAdapter;
    private CloudOptions mCloudOptions;
    private Connector mConnector;
    private ZikOptions mZikOptions;
    private LinearLayout lnDisableClickActionbar;
    /**
     * Accessibility state captured once in onCreate; it decides which adapter the pager gets, and
     * updateViewAdapter compares against it.
     */
    private boolean mAccessibilityState;
    /**
     * Either the copied config already held by CloudOptions or a new one that initPresetConfigData
     * stores there, so both refer to the same object.
     */
    private PresetConfig presetConfig;
    /**
     * Both GL views are built in onCreate by initParametricEQ and initThumbEQ but not placed in a
     * layout here; they are handed out through getParametricOpenGLView and getThumbOpenGLView.
     */
    GLTextureView mParamEQGLTextureView;
    GLTextureView mThumbGLTextureView;

    public View getParametricOpenGLView() {

        return mParamEQGLTextureView;
    }

    @Override
    public void onPause() {

        // Time on the current page is reported before pausing; trackGAScreen in onResume restarts
        // the timer for the same page.
        trackGAScreenTime();
        super.onPause();

        DLog.d(TAG, "onPause");
        // Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
        // throws, so the two must stay balanced.
        unregisterReceiver(receiver);
        mParamEQGLTextureView.onPause();
        mThumbGLTextureView.onPause();

    }

    @Override
    public void onResume() {
        trackGAScreen();
        super.onResume();

        DLog.d(TAG, "onResume");
        // Registered before the preset is synced so state broadcasts sent in response are not
        // missed.
        registerReceiver(receiver, filter);
        // The preset is pushed on every resume, so edits made while away are re-applied to the
        // headset whenever it is connected.
        syncPresetConfig();
        updateUI();
        enableDisableNextBtn();
        restorePresetsTags();
        // Runs after the other refreshes and may finish the activity if accessibility was toggled
        // while it was paused.
        updateViewAdapter();
        mThumbGLTextureView.onResume();
        mParamEQGLTextureView.onResume();

    }

    /**
     * Only a preset that was not copied is reset: its tags are marked unchanged and it is marked
     * shared; a copied preset keeps its flags.
     */
    private void restorePresetsTags() {
        if (!presetConfig.isCopied()) {
            presetConfig.setTagsChanged(false);
            presetConfig.setShared(true);
        }
    }

    /**
     * The adapter is chosen once in onCreate, so a change cannot be applied in place; for example,
     * TalkBack switched on while away gives true against the stored false and the activity
     * finishes.
     */
    private void updateViewAdapter() {
        boolean currentAccessibilityState = AppConfig.isAccessibilityEnabled(this);

        if (currentAccessibilityState != mAccessibilityState) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DLog.d(TAG, "onDestroy");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DLog.d(TAG, "onConfigurationChanged");

        boolean currentAccessibilityState = AppConfig.isAccessibilityEnabled(this);

        // With accessibility on, orientation changes are ignored here and the layout stays as
        // onCreate set it.
        if (!currentAccessibilityState) {
            initBottomBarHeight();
            changeActivityOrientation(newConfig.orientation);
        }
    }

    /**
     * The parametric fragment is always told the new orientation. Portrait hides the top bypass
     * button while keeping its space, shows the page indicator, allows swiping and restores the
     * title. Landscape shows the bypass button synced from ZikOptions, removes the indicator,
     * locks the pager and clears the title. Any other orientation value changes nothing more.
     */
    private void changeActivityOrientation(int orientation) {
        mProducerModeFragmentAdapter.getParametricEQFragment().switchOrientation(orientation);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            btnByPassTop.setVisibility(View.INVISIBLE);
            indicatorProducerMode.setVisibility(View.VISIBLE);
            mViewPager.setSwipeable(true);
            setTitle(getResources().getString(R.string.producer_mode));
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btnByPassTop.setVisibility(View.VISIBLE);
            updateUI();
            indicatorProducerMode.setVisibility(View.GONE);
            mViewPager.setSwipeable(false);
            setTitle("");
        }
    }

    /**
     * Page 0 moves on to page 1 and page 1 starts the save flow; any other page index does
     * nothing.
     */
    private final View.OnClickListener mNextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (mViewPager.getCurrentItem()) {
                case 0:
                    openConcertHallPage();
                    break;

                case 1:
                    openCreatePresetActivity();
                    break;
            }
        }
    };

    private void openCreatePresetActivity() {
        // A login is required only when connected and not logged in. The login result comes back
        // through onActivityResult with REQUEST_CODE_SAVE_PRESET.
        if (!mCloudOptions.isUserLogined() && mZikOptions.isConnected()){
            Intent intent = new Intent(ProducerModeActivity.this, LoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SAVE_PRESET);
        }else{
            // Marked unsaved before CreatePresetActivity opens, the reverse of the cancel paths,
            // which mark it saved.
            mCloudOptions.setPresetSaved(false);
            startCreatePresetActivity();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LoginActivity and CreatePresetActivity are both started with REQUEST_CODE_SAVE_PRESET, so
        // RESULT_OK from either one leads here and opens CreatePresetActivity.
        if (requestCode == REQUEST_CODE_SAVE_PRESET && resultCode == RESULT_OK) {
            mCloudOptions.setPresetSaved(false);
            startCreatePresetActivity();
        }
    }

    /**
     * Portrait is requested first, and the page move is posted 100 ms later on a Handler bound to
     * the calling thread's looper; it targets mPosition + 1 as tracked by the indicator listener,
     * so from page 0 it opens page 1.
     */
    private void openConcertHallPage() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mViewPager.setCurrentItem(mPosition + 1);
            }
        }, 100);
    }

    /**
     * The ln_disable_click_actionbar layer is shown only when connected, metadata is present and
     * the track is not playing; with no metadata or no connection it is removed.
     */
    private void enableDisableNextBtn() {
        if (mZikOptions.isConnected() && mZikOptions.getMetadata() != null && !mZikOptions.getMetadata().isPlaying()) {
            lnDisableClickActionbar.setVisibility(View.VISIBLE);
        } else {
            lnDisableClickActionbar.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors the bypass value stored in ZikOptions onto the top toggle; the receiver calls it
     * whenever bypass is set or read.
     */
    private void updateUI() {
        btnByPassTop.setChecked(mZikOptions.isBypass());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedBottomBar = false;
        isAlwaysShowBottomBar = false;
        super.onCreate(savedInstanceState);

        // The base class's navigation drawer is kept closed and cannot be swiped open on this
        // screen.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mCloudOptions = CloudOptions.getInstance(this);
        mZikOptions = ZikOptions.getInstance(this);
        initActionBar(R.layout.actionbar_producer_mode);
        buttonNextSaveActionBar = (ParrotButton) findViewById(R.id.button_next);
        buttonNextSaveActionBar.setOnClickListener(mNextButtonClickListener);

        ImageButton addPreset = (ImageButton) findViewById(R.id.addPreset);
        addPreset.setVisibility(View.GONE);

        // These four actions match the cases handled in receiver.onReceive; an action not added
        // here never reaches it.
        filter.addAction("/api/audio/preset/bypass/set");
        filter.addAction("/api/audio/track/metadata/get");
        filter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        filter.addAction("/api/audio/preset/bypass/get");

        mAccessibilityState = AppConfig.isAccessibilityEnabled(ProducerModeActivity.this);
        mConnector = Connector.getInstance(this);

        final LinearLayout lnMetadata = (LinearLayout) findViewById(R.id.lnMetadata);

        // Places the metadata block between the cover image and the bypass button, centered
        // vertically with a 7 dp right margin, and stacks its children vertically.
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.rightMargin = (int) convertDpToPixel(7);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.LEFT_OF, R.id.btn_byPass);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.imgCover);
        lnMetadata.setOrientation(LinearLayout.VERTICAL);

        lnMetadata.setLayoutParams(lp);

        lnDisableClickActionbar = (LinearLayout) findViewById(R.id.ln_disable_click_actionbar);
        btnByPassTop = (ParrotToggleButton) findViewById(R.id.btn_byPass_top);
        btnByPassTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle has already flipped when the click arrives, so isChecked() is the new
                // state; it is sent to the headset and then stored locally.
                mConnector.sendData("/api/audio/preset/bypass/set", ARG + btnByPassTop.isChecked());
                mZikOptions.setBypass(btnByPassTop.isChecked());

                btnByPassTop.setChecked(btnByPassTop.isChecked());
            }
        });

        indicatorProducerMode = (CirclePageIndicator) findViewById(R.id.indicator_producer_mode);
        setTitle(getResources().getString(R.string.producer_mode));
        mViewPager = (SwitchSwipeViewPager) findViewById(R.id.pager);

        // Needs mCloudOptions and mZikOptions, which are assigned above.
        initPresetConfigData();

        // Replaces ViewPager's private mScroller through reflection with a FixedSpeedScroller
        // using a linear interpolator; if the field is missing or cannot be set, the error is
        // logged and the pager keeps its own scroller.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator sInterpolator = new LinearInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(),
                    sInterpolator);
            mScroller.set(mViewPager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException
                | IllegalAccessException e) {
            DLog.e(TAG, TAG, e);
        }


        // Filled here because initParametricEQ and initThumbEQ read it when they build their
        // renderers.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Both adapters are built, but only the one matching mAccessibilityState is attached to
        // the pager.
        mProducerModeFragmentAdapter = new ProducerModeFragmentAdapter(getApplicationContext(),
                getSupportFragmentManager());

        mProducerModeTalkBackFragmentAdapter = new ProducerModeTalkBackFragmentAdapter(getApplicationContext(),
                getSupportFragmentManager());

        initParametricEQ();
        initThumbEQ();
        // Runs with the standard adapter's parametric fragment even when the accessibility adapter
        // is used below.
        changeActivityOrientation(Configuration.ORIENTATION_PORTRAIT);
        if (mAccessibilityState) {
            setProducerModeTalkBackAdapter();
        } else {
            setProducerModeAdapter();
        }
    }

    /**
     * The listener goes through the indicator, which is wired to the pager. On a page change it
     * closes the time on the old page before mPosition moves, then starts tracking the new page;
     * reselecting the same page only restarts the timer.
     */
    private void initIndicator() {
        indicatorProducerMode.setViewPager(mViewPager);
        indicatorProducerMode.setSnap(true);
        indicatorProducerMode.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mPosition != position) {
                    trackGAScreenTime();
                }
                mPosition = position;
                trackGAScreen();

            }

            @Override
            public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(final int arg) {
                onScrollStateChanged(arg);
            }

        });
    }

    private void setProducerModeAdapter() {
        mViewPager.setAdapter(mProducerModeFragmentAdapter);
        // Asks for a transparent region over the equalizer fragment's view.
        mViewPager.requestTransparentRegion(mProducerModeFragmentAdapter.getParametricEQFragment().getView());
        initIndicator();
    }

    private void setProducerModeTalkBackAdapter() {
        mViewPager.setAdapter(mProducerModeTalkBackFragmentAdapter);
        mViewPager.requestTransparentRegion(mProducerModeTalkBackFragmentAdapter.getThumbEqualizerFragment().getView());
        initIndicator();
    }

    /**
     * While the pager is dragging or settling, orientation is locked to portrait. At rest on page
     * 0 the button reads "next" and the sensor may rotate the screen; at rest on any other page it
     * stays portrait and the button reads "save". Landscape is therefore possible only on page 0.
     */
    private void onScrollStateChanged(int arg) {
        if (arg != ViewPager.SCROLL_STATE_IDLE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (mPosition == 0) {
                buttonNextSaveActionBar.setText(getResources().getString(R.string.next));
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                buttonNextSaveActionBar.setText(getResources().getString(R.string.save));
            }
        }
    }

    /**
     * A copied preset is kept as is. Otherwise a new PresetConfig is stored in CloudOptions and
     * seeded from the headset: when the equalizer is on and thumb values exist, their first five
     * entries go into eqBands 10 to 14, so the thumb array needs at least five values and eqBands
     * at least fifteen. When the sound effect is on, its angle and room size are copied and the
     * concert hall is enabled.
     */
    private void initPresetConfigData() {
        presetConfig = mCloudOptions.getPresetConfig();
        if (presetConfig == null || !presetConfig.isCopied()) {
            presetConfig = new PresetConfig();
            mCloudOptions.setPresetConfig(presetConfig);
            if (mZikOptions.isEqualizerEnabled()) {
                float[] eqBands = presetConfig.getEqBands();
                float[] currentGainsRadiusAngle = mZikOptions.getThumbEQ();
                if (currentGainsRadiusAngle != null) {
                    eqBands[10] = currentGainsRadiusAngle[0];
                    eqBands[11] = currentGainsRadiusAngle[1];
                    eqBands[12] = currentGainsRadiusAngle[2];
                    eqBands[13] = currentGainsRadiusAngle[3];
                    eqBands[14] = currentGainsRadiusAngle[4];
                    presetConfig.setEqBands(eqBands);
                }
            }


            if (mZikOptions.isSoundEffect()) {
                presetConfig.setRoomAngle(mZikOptions.getAngleSoundEffect());
                presetConfig.setRoomSize(mZikOptions.getRoomSizeSoundEffect());
                presetConfig.setConcertHallEnabled(true);
            }
        }
    }

    /**
     * Reports time on the page in mPosition under that page's screen name; positions other than 0
     * and 1 are not tracked.
     */
    private void trackGAScreenTime() {
        switch (mPosition) {
            case 0:

                mAnalytics.trackTime("Parametric EQ",
                        "Producer Mode", mTimeTracker.getDuration());
                break;
            case 1:

                mAnalytics.trackTime("PCH Main",
                        "Producer Mode", mTimeTracker.getDuration());
                break;
        }
    }

    /**
     * Logs the screen for the current page and restarts the timer that trackGAScreenTime later
     * reads.
     */
    private void trackGAScreen() {
        switch (mPosition) {
            case 0:
                mAnalytics.trackScreen("Parametric EQ");
                mTimeTracker.setStartTime(System.currentTimeMillis());
                break;
            case 1:
                mAnalytics.trackScreen("PCH producer");
                mTimeTracker.setStartTime(System.currentTimeMillis());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home on page 1 steps back one page rather than leaving; page 0 and other indices use the
        // base handling.
        if (item.getItemId() == android.R.id.home) {

            switch (mViewPager.getCurrentItem()) {
                case 0:
                    return super.onOptionsItemSelected(item);

                case 1:
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                    return true;

            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only runs when connected. The equalizer string is sent first, then either three sound-effect
     * commands (enable, angle, room size) or a single disable command, each carrying the producer
     * suffix.
     */
    public void syncPresetConfig() {
        if (mZikOptions.isConnected()) {

            mConnector.sendData("/api/audio/param_equalizer/value/set", ARG + presetConfig.getEqString() + PRODUCER);

            if (presetConfig.isConcertHallEnabled()) {

                mConnector.sendData("/api/audio/sound_effect/enabled/set", ARG + true + PRODUCER);
                mConnector.sendData("/api/audio/sound_effect/angle/set", ARG + presetConfig.getRoomAngle() + PRODUCER);
                mConnector.sendData("/api/audio/sound_effect/room_size/set", ARG + presetConfig.getRoomSize() + PRODUCER);

            } else {
                mConnector.sendData("/api/audio/sound_effect/enabled/set", ARG + false + PRODUCER);
            }
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_producer_mode;
    }

    /**
     * Draws the parametric equalizer through a native library. Each callback forwards to
     * ParametricEQGL2JNILib, and any work on the fragment is checked against isAdded first.
     */
    private class ParametricEqRenderer implements GLTextureView.Renderer {

        private DisplayMetrics displayMetrics;

        public ParametricEqRenderer(DisplayMetrics displayMetrics) {
            this.displayMetrics = displayMetrics;
        }

        @Override
        public void onSurfaceDestroyed(GL10 gl) {
            DLog.d(TAG, "ParamEQ..............onSurfaceDestroyed");
            ParametricEQGL2JNILib.dispose();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            DLog.d(TAG, "ParamEQ..............onSurfaceCreated");
            // Init, asset loading and the surface-created call run in this order on each new
            // surface, and onSurfaceDestroyed disposes them again.
            ParametricEQGL2JNILib.init();
            ParametricEQGL2JNILib.readResources(getResources().getAssets());
            ParametricEQGL2JNILib.on_surface_created();

        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            DLog.d(TAG, String.format("ParamEQ..............onSurfaceChanged(%d x %d)", width, height));
            // A surface narrower than tall, such as 1080 x 1920, gets the 60 dp top and 70 dp
            // bottom margins; 1920 x 1080, or a square surface, gets the 30 dp left and bottom
            // margins.
            if (width < height) {
                mLeftMargin = 0;
                mTopMargin = (int) convertDpToPixel(60);
                mRightMargin = 0;
                mBottomMargin = (int) convertDpToPixel(70);
            } else {
                mLeftMargin = (int) convertDpToPixel(30);
                mTopMargin = 0;
                mRightMargin = 0;
                mBottomMargin = (int) convertDpToPixel(30);
            }
            // Fixed ratio passed to the native layout together with density and the margins above.
            float ratio = 0.66177f;
            ParametricEQGL2JNILib.on_surface_changed(width, height, displayMetrics.density, ratio,
                    mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
            ParametricEQGL2JNILib.updateViewWithColor(AppConfig.getThemeColor());

            ParametricEQFragment parametricEQFragment = mProducerModeFragmentAdapter.getParametricEQFragment();

            // The fragment is refreshed only when attached, since the surface can change while it
            // is detached.
            if (parametricEQFragment.isAdded()) {
                parametricEQFragment.updateUI();
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // A failed frame is logged and the next frame is still attempted, since the exception
            // does not leave the renderer.
            try {
                ParametricEQGL2JNILib.on_draw_frame();
            } catch (Exception ex) {
                DLog.e(TAG, "ParamEQ: onDrawFrame error", ex);
            }
        }
    }

    /**
     * Draws the thumb equalizer through ThumbEQGL2JNILib. Every native call uses the same index,
     * and count is passed only to init.
     */
    private class ThumbViewRenderer implements GLTextureView.Renderer {
        private float density;
        int index = 1;
        int count = 2;

        public ThumbViewRenderer(float density) {
            this.density = density;
        }

        @Override
        public void onSurfaceDestroyed(GL10 gl) {
            DLog.d(TAG, "Thumb..............onSurfaceDestroyed");


            // The view is nearly hidden and the fragment marked as having no surface on the UI
            // thread, while native disposal below runs at once on the calling thread without
            // waiting for it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ThumbEQAccessibilityFragment thumbEqualizerFragment = mProducerModeTalkBackFragmentAdapter.getThumbEqualizerFragment();

                    if (thumbEqualizerFragment != null) {
                        mThumbGLTextureView.setAlpha(0.01f);
                        thumbEqualizerFragment.setThumbGLSurfaceCreated(false);
                    }
                }
            });

            ThumbEQGL2JNILib.dispose(index);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            DLog.d(TAG, "Thumb..............onSurfaceCreated");
            ThumbEQGL2JNILib.init(count);

            ThumbEQGL2JNILib.readResources(getResources().getAssets());
            ThumbEQGL2JNILib.on_surface_created(index);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            DLog.d(TAG, String.format("Thumb..............onSurfaceChanged(%d x %d)", width, height));
            // One third of the base class's bottom bar height is passed to the native layout
            // together with the density.
            ThumbEQGL2JNILib.on_surface_changed(index, width, height, density, getButtomBarHeight() / 3);
            ThumbEQGL2JNILib.updateViewWithColor(index, AppConfig.getThemeColor());

            // After native setup the view is made fully visible again, which undoes the 0.01 alpha
            // set on destruction, the fragment is marked as having a surface, and it is refreshed
            // only if attached.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mThumbGLTextureView.setAlpha(1f);
                    ThumbEQAccessibilityFragment thumbEqualizerFragment = mProducerModeTalkBackFragmentAdapter.getThumbEqualizerFragment();
                    thumbEqualizerFragment.setThumbGLSurfaceCreated(true);
                    if (thumbEqualizerFragment.isAdded()) {
                        thumbEqualizerFragment.updateUI(false);
                    }
                }
            });
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            try {
                ThumbEQGL2JNILib.on_draw_frame(index);
            } catch (Exception ex) {
                DLog.e(TAG, "Thumb: onDrawFrame error", ex);
            }
        }

    }

    @Override
    protected void initActionBar(int resId) {
        super.initActionBar(resId);
        // On page 0 the action bar's back button leaves through onBackPressed; on any other page
        // it returns to page 0.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPosition == 0) {
                    onBackPressed();
                } else {
                    mViewPager.setCurrentItem(0);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A changed preset needs confirmation first. Otherwise the copied flag is cleared, the
        // headset leaves producer mode, the preset is marked saved, CreatePresetActivity is
        // brought up and this activity finishes, the same steps as the dialog's Yes button.
        if (presetConfig.isChanged()) {
            showAlert();
        } else {
            if (mCloudOptions.getPresetConfig() != null && mCloudOptions.getPresetConfig().isCopied()) {
                mCloudOptions.getPresetConfig().setCopied(false);
            }
            connector.sendData("/api/audio/preset/cancel_producer");
            mCloudOptions.setPresetSaved(true);
            startCreatePresetActivity();
            finish();
        }
    }

    private void startCreatePresetActivity() {
        Intent intent = new Intent(ProducerModeActivity.this, CreatePresetActivity.class);
        // REORDER_TO_FRONT brings an existing CreatePresetActivity in the task to the front
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, REQUEST_CODE_SAVE_PRESET);
    }

    public void showAlert() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.parrot_alert_dialog, null);

        // Not cancelable, so only Yes or No can close the dialog.
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view);

        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        view.findViewById(R.id.btnYesNoContainer).setVisibility(View.VISIBLE);

        ParrotTextView message = (ParrotTextView) view.findViewById(R.id.message);
        message.setText(getResources().getString(R.string.all_modifications_will_be_lost));

        ParrotButton btnYes = (ParrotButton) view.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                mCloudOptions.getPresetConfig().setCopied(false);

                connector.sendData("/api/audio/preset/cancel_producer");

                mCloudOptions.setPresetSaved(true);
                startCreatePresetActivity();
                finish();
            }
        });

        ParrotButton btnNo = (ParrotButton) view.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Filled in onCreate; ParametricEqRenderer keeps this object and initThumbEQ reads only its
     * density.
     */
    DisplayMetrics displayMetrics;
    /**
     * Current page index, updated by the indicator listener and read by the button handlers, the
     * analytics methods and onScrollStateChanged.
     */
    int mPosition = 0;

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Bypass set and get both refresh the toggle, metadata refreshes the click-blocking
            // layer, and a state change re-sends the preset and refreshes the layer. Any other
            // action is ignored.
            switch (intent.getAction()) {
                case "/api/audio/preset/bypass/set":
                    updateUI();
                    break;
                case "/api/audio/preset/bypass/get":
                    updateUI();
                    break;
                case "/api/audio/track/metadata/get":
                    enableDisableNextBtn();
                    break;
                case "com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE":
                    syncPresetConfig();
                    enableDisableNextBtn();
                    break;
            }
        }

    };

    public View getThumbOpenGLView() {
        return mThumbGLTextureView;
    }

    private void initThumbEQ() {
        mThumbGLTextureView = new GLTextureView(this);
        // Non-opaque so content behind the GL view stays visible where nothing is drawn; the
        // renderer receives the display density read in onCreate.
        mThumbGLTextureView.setOpaque(false);
        mThumbGLTextureView.setVersion(GLTextureView.GLESVersion.OPEN_GLES_20);
        mThumbGLTextureView.setRenderer(new ThumbViewRenderer(displayMetrics.density));
    }

    private void initParametricEQ() {
        mParamEQGLTextureView = new GLTextureView(this);
        mParamEQGLTextureView.setOpaque(false);
        mParamEQGLTextureView.setVersion(GLTextureView.GLESVersion.OPEN_GLES_20);
        // The renderer receives the whole DisplayMetrics object, and only its density is used in
        // onSurfaceChanged.
        mParamEQGLTextureView.setRenderer(new ParametricEqRenderer(displayMetrics));
    }
}
