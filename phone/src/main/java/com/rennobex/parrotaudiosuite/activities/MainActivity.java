/*
 * Hosts a swipeable pager of five pages (battery quick settings, noise control, thumb equalizer,
 * concert hall, featured presets) and keeps the headset connection, cloud sync, analytics and a
 * paired watch in step with the page shown. The page listener on the indicator calls selectPage,
 * which updates mCurrentPosition; the analytics, auto-ANC button, battery request and scroll
 * handling all read that field. A background receiver is registered in onCreate and removed in
 * onDestroy, while a foreground receiver lives only between onResume and onPause. Two GL texture
 * views are built in onCreate, paused and resumed with the activity, and drawn by native renderer
 * libraries through the inner renderer classes.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.SwitchSwipeViewPager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.alvavia.view.GLTextureView;
import com.rennobex.parrotaudiosuite.ParrotAudioSuite;
import com.rennobex.parrotaudiosuite.adapters.MainFragmentAdapter;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.fragments.ConcertHallFragment;
import com.rennobex.parrotaudiosuite.fragments.NoiseCancellationFragment;
import com.rennobex.parrotaudiosuite.fragments.QuickSettingsFragment;
import com.rennobex.parrotaudiosuite.fragments.ThumbEqualizerFragment;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.service.NoiseCalculateService;
import com.rennobex.parrotaudiosuite.ui.FixedSpeedScroller;
import com.rennobex.parrotaudiosuite.ui.ParrotToggleButton;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.xmlparser.NoiseControlState;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenredex.noisecontroller.NoiseControllerGL2JNILib;
import com.fenredex.thumbeq.ThumbEQGL2JNILib;
import com.renrinix.zik2.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The main activity of the app, hosting the main pages used to interact
 * with Parrot Zik 2
 */
public class MainActivity extends BaseActivity {

    /**
     * Broadcast action heard by the background receiver, which answers it with
     * requestUserDataOnLogin.
     */
    public static final String ACTION_REQUEST_USER_DATA = "action_request_user_data";

    /**
     * Pager indexes run 0 quick settings, 1 noise control, 2 thumb EQ, 3 concert hall, 4 featured
     * presets; the constants are declared out of order but must match the adapter's page order.
     */
    public static final int POSITION_NOISE_CANCELLATION_FRAGMENT = 1;
    public static final int POSITION_CONCERT_HALL_FRAGMENT = 3;
    public static final int POSITION_THUMB_EQUALIZER_FRAGMENT = 2;
    public static final int POSITION_QUICK_SETTINGS_FRAGMENT = 0;
    public static final int POSITION_FEATURED_PRESETS_FRAGMENT = 4;
    /**
     * Not a pager index: setCurrentFragmentPosition treats 44 as a request to open navigation
     * drawer item 2 instead of swiping.
     */
    public static final int POSITION_MY_PRESETS_ACTIVITY = 44;

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Fetched in onCreate; checkAutoANC reads the feature table and noise control state from it,
     * and checkUpdate reads the firmware update flag.
     */
    private ZikOptions mZikOptions;
    /**
     * Interval to receive new noise data to update the OpenGL fragment
     */
    public static final int DELAY_REQUEST_NOISE = 1000;

    /**
     * Filter registered event in background.
     */
    private IntentFilter filterinBG = new IntentFilter();
    /**
     * Filter registered event in Foreground.
     */
    private IntentFilter filterInFG = new IntentFilter();

    /**
     * Index of the selected page, starting at 0 to match the title set in onCreate; analytics,
     * checkAutoANC, sendBatteryRequest and the scroll handling all branch on it.
     */
    private int mCurrentPosition = 0;

    private SwitchSwipeViewPager mViewPager;
    private MainFragmentAdapter mMainFragmentAdapter;
    private CirclePageIndicator mIndicator;


    /**
     * Shown only while the noise control page is selected and checkAutoANC's conditions hold;
     * every other page hides it.
     */
    private ParrotToggleButton btnAutoAnc;

    /**
     * Used by requestNoise to post itself again every DELAY_REQUEST_NOISE milliseconds.
     */
    private Handler noiseRecodingHandler = new Handler();
    /**
     * When false, the next selectPage skips sending the position to the watch; selectPage always
     * sets it back to true, so a false value suppresses at most one send.
     */
    private boolean mInformAndroidWear = true;
    /**
     * Paused while the pager scrolls and resumed when it settles.
     */
    private ImageLoader imageLoader;

    /**
     * GL texture views of the noise control and thumb equalizer pages
     */

    GLTextureView mThumbGLTextureView, mNoiseGLTextureView;

    /**
     * Visible only on the featured presets page; selectPage hides it and handleSelectedPosition
     * shows it again for that page.
     */
    ImageView searchBtn;

    /**
     * @see NoiseCalculateService
     */
    private NoiseCalculateService mNoiseCalculateService;

    /**
     * Handle received events, connectivity changes and receiving user data on
     * login via cloud.
     */
    private final BroadcastReceiver mReceiverInBG = new BroadcastReceiver() {

        // Runs on every connectivity change while the activity exists, not only in the foreground;
        // cloud work starts only if the network is actually up, and profile and history calls also
        // need a logged-in user.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (NetworkUtil.isNetworkConnected(MainActivity.this)) {
                    checkUpdate();
                    syncPiNumbers();
                    syncDataCloud();
                    if (mCloudOptions.isUserLogined()) {
                        requestProfileInfo();
                        postLastConnectedDeviceType();
                        syncProductHistory();
                    }

                }
            } else if (action.equals(ACTION_REQUEST_USER_DATA)) {
                requestUserDataOnLogin();
            }
        }

    };

    /**
     * Only receives between onResume and onPause, so headset and watch events never touch the UI
     * of a paused activity.
     */
    private final BroadcastReceiver mReceiverInFG = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveActiobInFg(intent);
        }
    };

    /**
     * Handles the events received while the activity is in foreground.
     *
     * @param intent
     */
    private void onReceiveActiobInFg(final Intent intent) {
        // "/api/audio/noise/get" passes the foreground filter but matches no case, so it falls out
        // of the switch without effect here.
        switch (intent.getAction()) {
            // No body, so the state-change action falls through and also runs checkAutoANC,
            // re-checking button visibility after a connection change.
            case "com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE":

            case "/api/audio/noise_control/set":
            case "/api/audio/noise_control/get":
            case "device_type_get":
                checkAutoANC();
                break;
            // The new position was stored globally by another component; false means the pager
            // moves without echoing that position back to the watch.
            case CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY:
                setCurrentFragmentPosition(false);
                break;
            case SHOW_GOOGLE_API_ERROR_DIALOG:
                resolveAndroidWearDialog(intent);
                break;
        }

    }

    /**
     * Central reaction to a page change, reached through onPageChangeListener.onPageSelected
     * whether the user swiped or setCurrentFragmentPosition moved the pager.
     */
    private void selectPage(int position) {
        if (mCurrentPosition != position) {
            // Called before mCurrentPosition changes so the elapsed time is logged against the
            // page being left; reselecting the same page logs nothing.
            trackGAScreenTime();
        }
        mCurrentPosition = position;

        // Hidden for every page first; handleSelectedPosition makes it visible again only for
        // featured presets.
        searchBtn.setVisibility(View.INVISIBLE);
        if (position == POSITION_NOISE_CANCELLATION_FRAGMENT) {
            checkAutoANC();
        } else {
            btnAutoAnc.setVisibility(View.GONE);
        }

        // Stored globally so setCurrentFragmentPosition and other components can read the page
        // last shown here.
        ParrotAudioSuite.setCurrentFragmentPositionForMainActivity(mCurrentPosition);
        // Featured presets is never reported to the watch, and a false flag skips one report that
        // setCurrentFragmentPosition has already sent.
        if (mInformAndroidWear && mCurrentPosition != POSITION_FEATURED_PRESETS_FRAGMENT) {
            mWearConnection.sendData(CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY, String.valueOf(mCurrentPosition));
        }
        mInformAndroidWear = true;

        setTitle(mMainFragmentAdapter.getPageTitle(position));
        // For every page except quick settings, the bottom toolbar offset is reset 100 ms later,
        // after the page change has been handled.
        if (position != POSITION_QUICK_SETTINGS_FRAGMENT) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    bottomToolbar.setTranslationY(0);
                }
            }, 100);
        }
        // Runs after mCurrentPosition is updated, so the screen hit and the new timer start belong
        // to the page just entered.
        trackGAScreen();
        handleSelectedPosition();

        talkCurrentPage();
    }

    /**
     * announceForAccessibility exists only from API 16, hence the version check; the spoken text
     * is the title selectPage just set.
     */
    private void talkCurrentPage() {
        if (Build.VERSION.SDK_INT >= 16) {
            mViewPager.announceForAccessibility(textViewTitle.getText());
        }
    }

    /**
     * Per-page work on entry: ask the headset for battery level, start noise recording if idle,
     * ask for the concert hall mode, or show search; the thumb EQ page needs nothing.
     */
    private void handleSelectedPosition() {
        switch (mCurrentPosition) {
            case POSITION_QUICK_SETTINGS_FRAGMENT:
                connector.sendData("/api/system/battery/get");
                break;
            case POSITION_NOISE_CANCELLATION_FRAGMENT: {
                mMainFragmentAdapter.getNoiseCancellationFragment().startRecordingNoiseifNotRunning();
            }
            break;
            case POSITION_CONCERT_HALL_FRAGMENT: {
                connector.sendData("/api/audio/sound_effect/mode/get");

            }
            break;
            case POSITION_FEATURED_PRESETS_FRAGMENT: {
                searchBtn.setVisibility(View.VISIBLE);
            }
            break;

            default:
                break;

        }
    }

    /**
     * While the pager is dragging or settling, the current page's touch control is frozen so the
     * swipe gesture cannot move the EQ or the concert hall angle; idle releases it. The noise page
     * only refreshes its mode while moving and does nothing on idle.
     */
    private void handleScrolledPosition(int state) {
        if (mCurrentPosition == POSITION_THUMB_EQUALIZER_FRAGMENT) {
            ThumbEqualizerFragment fragment = mMainFragmentAdapter.getThumbEqualizerFragment();
            if (state != ViewPager.SCROLL_STATE_IDLE) {
                fragment.disallowEQChange();
            } else {
                fragment.allowEQChange();
            }
        } else if (mCurrentPosition == POSITION_CONCERT_HALL_FRAGMENT) {
            ConcertHallFragment fragment = mMainFragmentAdapter.getConcertHallFragment();
            if (state != ViewPager.SCROLL_STATE_IDLE) {
                fragment.setCurrentAngleOnUp();
                fragment.canChangeAngle(false);
            } else {
                fragment.canChangeAngle(true);
            }
        } else if (mCurrentPosition == POSITION_NOISE_CANCELLATION_FRAGMENT) {
            if (state != ViewPager.SCROLL_STATE_IDLE) {
                mMainFragmentAdapter.getNoiseCancellationFragment().updateNoiseCancellationMode();
            }

        }
    }

    /**
     * Acts once per activity instance, since mResolvingError is set true after the first intent
     * and nothing in this class clears it; the dialog itself appears only in debug or logging
     * builds and only when the Wear app is installed.
     */
    private void resolveAndroidWearDialog(Intent intent) {
        if (!mResolvingError) {
            if (AppConfig.isDebug() || AppConfig.isLogs()) {
                int errorCode = intent.getIntExtra(DIALOG_ERROR, 0);
                if (ParrotAudioSuite.isAndroidWearAppInstalled(this)) {
                    DLog.w(TAG, "Android Wear App is installed, showErrorDialog, errorCode: " + errorCode);
                    showErrorDialog(errorCode);
                } else {
                    DLog.w(TAG, "Android Wear App is not installed, errorCode: " + errorCode);
                }
            }
            mResolvingError = true;
        }
    }

    /**
     * Declare the filter registered events to receive in background and
     * foreground.
     */
    private void setIntentFilter() {
        // Background actions stay registered from onCreate to onDestroy.
        filterinBG.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filterinBG.addAction(ACTION_REQUEST_USER_DATA);

        // Foreground actions; this filter is registered in onResume and unregistered in onPause.
        filterInFG.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        filterInFG.addAction("/api/audio/noise/get");
        filterInFG.addAction("/api/audio/noise_control/get");
        filterInFG.addAction("/api/audio/noise_control/set");
        filterInFG.addAction("device_type_get");
        filterInFG.addAction(CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY);
        filterInFG.addAction(SHOW_GOOGLE_API_ERROR_DIALOG);

    }

    /**
     * Reads the float dimension noise_control_density and hands it to the renderer with the screen
     * density; onSurfaceChanged multiplies the two, e.g. 3.0 × 0.8 gives a scale of 2.4.
     */
    private void initNoiseControll(DisplayMetrics displayMetrics) {
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.noise_control_density, outValue, true);
        float noiseControlDensity = outValue.getFloat();

        // Non-opaque so the page behind shows through; the view is created here but placed by the
        // fragment that calls getNoiseOpenGLView.
        mNoiseGLTextureView = new GLTextureView(this);
        mNoiseGLTextureView.setOpaque(false);
        mNoiseGLTextureView.setVersion(GLTextureView.GLESVersion.OPEN_GLES_20);
        mNoiseGLTextureView.setRenderer(new NoiseViewRenderer(displayMetrics.density, noiseControlDensity));
    }

    /**
     * Same setup as the noise view, but the renderer gets only the screen density, with no extra
     * scale factor.
     */
    private void initThumbEQ(DisplayMetrics displayMetrics) {
        mThumbGLTextureView = new GLTextureView(this);
        mThumbGLTextureView.setOpaque(false);
        mThumbGLTextureView.setVersion(GLTextureView.GLESVersion.OPEN_GLES_20);
        mThumbGLTextureView.setRenderer(new ThumbViewRenderer(displayMetrics.density));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setIntentFilter must run before registerReceiver below, or the background receiver would
        // register with an empty filter and never fire.
        super.onCreate(savedInstanceState);
        DLog.i(TAG, ".............................onCreate");
        setIntentFilter();
        mCloudOptions = CloudOptions.getInstance(this);
        mCloudOptions.setDeviceLanguage(Locale.getDefault().getLanguage());
        mCloudOptions.setCountry(Locale.getDefault().getDisplayCountry());
        isNeedBottomBar = true;
        getIntent().putExtra("current_position", 0);
        registerReceiver(mReceiverInBG, filterinBG);

        initActionBar(R.layout.actionbar_main);

        btnAutoAnc = (ParrotToggleButton) findViewById(R.id.btn_auto_anc);

        searchBtn = (ImageView) findViewById(R.id.search_btn_featured);
        searchBtn.setVisibility(View.INVISIBLE);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TunedByActivity.class);
                intent.putExtra("FLAG_SEARCH_VISIBLE", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });


        // The adapter must exist before the title lookup and before the pager is given it.
        mMainFragmentAdapter = new MainFragmentAdapter(getApplicationContext(), getSupportFragmentManager());
        setTitle(mMainFragmentAdapter.getPageTitle(POSITION_QUICK_SETTINGS_FRAGMENT));
        mViewPager = (SwitchSwipeViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mMainFragmentAdapter);
        // A limit of 4 on each side keeps all five pages alive, so the adapter's fragment getters
        // and both GL views stay valid whichever page is shown.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.requestTransparentRegion(mMainFragmentAdapter.getThumbEqualizerFragment().getView());
        mViewPager.requestTransparentRegion(mMainFragmentAdapter.getNoiseCancellationFragment().getView());
        // Uses reflection to swap ViewPager's private mScroller for a FixedSpeedScroller with a
        // linear interpolator; if the field is missing or inaccessible the error is logged and the
        // default scroller stays.
        try {
            Field mScroller;

            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator sInterpolator = new LinearInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), sInterpolator);
            mScroller.set(mViewPager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            DLog.e(TAG, TAG, e);
        }


        // The page indicator is found inside the custom action bar view set up by initActionBar,
        // so initActionBar must have run first.
        CirclePageIndicator indicator = (CirclePageIndicator) mActionBar.getCustomView().findViewById(R.id.indicator);
        indicator.setVisibility(View.VISIBLE);
        mIndicator = indicator;
        indicator.setViewPager(mViewPager);
        indicator.setSnap(true);
        mWearConnection.connect();

        imageLoader = ImageLoader.getInstance();
        mZikOptions = ZikOptions.getInstance(this);

        // Get the screen density
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // displayMetrics feeds the renderers; dpWidth is computed only for the log.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        DLog.d(TAG, "displayMetrics.density: " + displayMetrics.density);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = displayMetrics.widthPixels / density;
        DLog.d("dpWidth", "onCreate" + dpWidth);

        // Init the GL views
        initNoiseControll(displayMetrics);
        initThumbEQ(displayMetrics);

        // Initial cloud sync only when online and logged in; firmware check and PI sync happen in
        // the connectivity receiver instead.
        if (NetworkUtil.isNetworkConnected(this) && mCloudOptions.isUserLogined()) {
            syncDataCloud();
            requestProfileInfo();
            syncProductHistory();
        }
        mNoiseCalculateService = NoiseCalculateService.getInstance(this);
        // Starts location noise recording at once if requestLocationPermission returns true;
        // otherwise onRequestPermissionsResult starts it after the user grants access.
        if (requestLocationPermission()) {
            mNoiseCalculateService.requestLocationNoiseRecord();
        }
        mInformAndroidWear = true;
        // The listener is set on the indicator, which is bound to the pager above, so page
        // selections reach selectPage through it.
        mIndicator.setOnPageChangeListener(onPageChangeListener);
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            selectPage(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Image loading is held off during a scroll and resumed when the pager settles;
            // settling also re-enables watch notification.
            if (state != ViewPager.SCROLL_STATE_IDLE) {
                imageLoader.pause();
            } else {
                imageLoader.resume();
                mInformAndroidWear = true;
            }
            handleScrolledPosition(state);
        }
    };

    /**
     * Logs mTimeTracker's elapsed time under the label of the page in mCurrentPosition; callers
     * invoke it before the position changes or when pausing.
     */
    private void trackGAScreenTime() {
        switch (mCurrentPosition) {
            case POSITION_QUICK_SETTINGS_FRAGMENT:
                mAnalytics.trackTime("Battery", "Main Menu", mTimeTracker.getDuration());
                break;
            case POSITION_NOISE_CANCELLATION_FRAGMENT:
                mAnalytics.trackTime("Noise Control", "Main Menu", mTimeTracker.getDuration());
                break;
            case POSITION_THUMB_EQUALIZER_FRAGMENT:
                mAnalytics.trackTime("Thumb EQ", "Main Menu", mTimeTracker.getDuration());
                break;
            case POSITION_CONCERT_HALL_FRAGMENT:
                mAnalytics.trackTime("PCH Main", "Main Menu", mTimeTracker.getDuration());
                break;
            case POSITION_FEATURED_PRESETS_FRAGMENT:
                mAnalytics.trackTime("Featured Presets", "Main Menu", mTimeTracker.getDuration());
                break;

        }
    }

    /**
     * Records a screen hit for the current page and restarts the timer that trackGAScreenTime
     * later reads; unknown positions do neither.
     */
    private void trackGAScreen() {
        switch (mCurrentPosition) {
            case POSITION_QUICK_SETTINGS_FRAGMENT:
                mAnalytics.trackScreen("Battery");
                mTimeTracker.setStartTime(System.currentTimeMillis());
                break;
            case POSITION_NOISE_CANCELLATION_FRAGMENT:
                mAnalytics.trackScreen("Noise Control");
                mTimeTracker.setStartTime(System.currentTimeMillis());
                break;
            case POSITION_THUMB_EQUALIZER_FRAGMENT:
                mAnalytics.trackScreen("Thumb EQ");
                mTimeTracker.setStartTime(System.currentTimeMillis());
                break;
            case POSITION_CONCERT_HALL_FRAGMENT:
                mAnalytics.trackScreen("PCH Main");
                mTimeTracker.setStartTime(System.currentTimeMillis());
                break;
            case POSITION_FEATURED_PRESETS_FRAGMENT:
                mAnalytics.trackScreen("Featured Presets");
                mTimeTracker.setStartTime(System.currentTimeMillis());
                break;

        }

    }

    /**
     * Only the first grant result is checked, so a location request must put its permission first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mNoiseCalculateService.requestLocationNoiseRecord();
            }
        }
    }

    /**
     * One-shot gate for requestNoise: a noise request is sent only when this is true, then it is
     * cleared until something sets it again.
     */
    boolean allowNextNoiseRecord;
    /**
     * Reposts itself every 1000 ms whether or not it sent a request, so once posted it keeps
     * polling until removed from noiseRecodingHandler.
     */
    Runnable requestNoise = new Runnable() {

        @Override
        public void run() {
            if (allowNextNoiseRecord) {
                connector.sendData("/api/audio/noise/get");
                allowNextNoiseRecord = false;
            }
            noiseRecodingHandler.postDelayed(requestNoise, DELAY_REQUEST_NOISE);
        }
    };
    /* Request code used to resolve Google API errors. */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    public static final String DIALOG_ERROR = "dialog_error";
    public static final String SHOW_GOOGLE_API_ERROR_DIALOG = "GoogleApiErrorDialog";
    public static final String CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY = "/currentPosition";
    /* Is there a ConnectionResult resolution in progress? */
    private boolean mResolvingError = false;

    /**
     * The button shows only when the headset is connected, the feature entry keyed 2048 is set and
     * the noise control page is current; otherwise it is made INVISIBLE, unlike selectPage which
     * uses GONE.
     */
    private void checkAutoANC() {
        if (connector.isConnected() && mZikOptions.getZikFeatures().get(2048) && mCurrentPosition == POSITION_NOISE_CANCELLATION_FRAGMENT) {
            btnAutoAnc.setVisibility(View.VISIBLE);
            final NoiseControlState currentState = mZikOptions.getNoiseControlState();
            btnAutoAnc.setChecked(currentState.isAutoNc());
            // The listener is replaced on each call; a click sends the new state to the headset as
            // "?arg=true" or "?arg=false" and mirrors it into the cached NoiseControlState without
            // waiting for a reply.
            btnAutoAnc.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean isChecked = btnAutoAnc.isChecked();
                    connector.sendData("/api/audio/noise_control/auto_nc/set", "?arg=" + isChecked);
                    currentState.setAutoNc(isChecked);
                }
            });


        } else {
            btnAutoAnc.setVisibility(View.INVISIBLE);
        }

    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {

        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();

        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     * After a successful resolution the watch connection is reopened, unless it is already
     * connected or connecting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.i(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESOLVE_ERROR
                && resultCode == RESULT_OK) {
            if (!mWearConnection.isConnectedOrConnecting()) {
                mWearConnection.connect();
            }
        }
    }

    /**
     * Moves the pager to the position stored globally. Example: stored 2 with informAndroidWear
     * false sets mInformAndroidWear false; setCurrentItem(2) fires onPageSelected, and selectPage
     * skips the watch send and resets the flag. If the pager is already on 2 no selection event
     * fires, so the flag is restored here. Positions outside 0 to 3 are ignored, as is everything
     * while featured presets is shown.
     */
    private void setCurrentFragmentPosition(boolean informAndroidWear) {
        DLog.i(TAG, "setCurrentFragmentPosition, informAndroidWear: " + informAndroidWear);
        int position = ParrotAudioSuite.getCurrentFragmentPositionForMainActivity();
        DLog.i(TAG, "setCurrentFragmentPosition, position: " + position);

        // don't change while on the featured presets page
        if (mCurrentPosition != POSITION_FEATURED_PRESETS_FRAGMENT) {
            if (position == POSITION_MY_PRESETS_ACTIVITY) {
                // Stores the real page back before opening drawer item 2, so the stored 44 is not
                // acted on again.
                ParrotAudioSuite.setCurrentFragmentPositionForMainActivity(mCurrentPosition);
                cancelAllAnimations = true;
                drawerItemClicked = true;
                baseSelectNavigationDrawerItem(2, informAndroidWear);
            } else if (mIndicator != null && mMainFragmentAdapter != null) {

                if (position >= POSITION_QUICK_SETTINGS_FRAGMENT
                        && position < POSITION_FEATURED_PRESETS_FRAGMENT) {
                    mInformAndroidWear = informAndroidWear;
                    if (mInformAndroidWear) {
                        mInformAndroidWear = false;
                        mWearConnection.sendData(CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY, String.valueOf(position));
                    }
                    if (mViewPager.getCurrentItem() == position) {
                        mInformAndroidWear = true;
                    }
                    mViewPager.setCurrentItem(position, true);

                }
            }
        }

    }

    /**
     * The check flag is cleared before the request, so repeated connectivity events send only one
     * firmware check until the flag is set again.
     */
    public void checkUpdate() {
        if (mZikOptions.getZikFwUpdate().isShouldCheckAvailFirmware()) {
            mZikOptions.getZikFwUpdate().setShouldCheckAvailFirmware(false);
            mCloudManager.handleRequest(CloudManager.EVENT_CHECK_ZIK_AVAILALE_FIMRWARE);
        }
    }

    /**
     * Sent on every connected connectivity change, with no flag guarding it.
     */
    public void syncPiNumbers() {
        mCloudManager.handleRequest(CloudManager.EVENT_SEND_PI);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    /**
     * Gets the {@code GLTextureView} of {@code NoiseCancellationFragment}.
     *
     * @return The {@code GLTextureView} of {@code NoiseCancellationFragment} .
     */
    public View getNoiseOpenGLView() {
        return mNoiseGLTextureView;
    }

    /**
     * Gets the {@code GLTextureView} of {@code ThumbEqualizerFragment}.
     *
     * @return The {@code GLTextureView} of {@code ThumbEqualizerFragment}.
     */
    public View getThumbOpenGLView() {
        return mThumbGLTextureView;
    }

    /**
     * Unregisters the foreground receiver and pauses the GL views
     */
    @Override
    public void onPause() {
        DLog.i(TAG, ".............................onPause");
        try {
            unregisterReceiver(mReceiverInFG);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, e.getMessage(), e);
        }


        // GL rendering is paused with the activity; onResume resumes both views.
        mNoiseGLTextureView.onPause();
        mThumbGLTextureView.onPause();

        // Closes the timer for the current page; onResume's trackGAScreen opens a new one.
        trackGAScreenTime();
        mAnalytics.logMainMenuGroup();

        super.onPause();

    }

    /**
     * Only asks the headset for battery data while the battery page is shown.
     */
    public void sendBatteryRequest() {
        if (mCurrentPosition == POSITION_QUICK_SETTINGS_FRAGMENT)
            connector.sendData("/api/system/battery/get");
    }

    /**
     * Restores the current page, registers the foreground receiver and resumes the GL views
     */
    @Override
    public void onResume() {
        trackGAScreen();
        DLog.i(TAG, ".............................onResume");

        if (getIntent() != null) {
            // The intent extra decides whether restoring the page is reported to the watch; a
            // missing extra defaults to true.
            setCurrentFragmentPosition(getIntent().getBooleanExtra("sendCurrentFragmentPositionToWear", true));
        }
        setTitle(mMainFragmentAdapter.getPageTitle(mViewPager.getCurrentItem()));
        // A login screen is forced only when the headset is connected, no user is logged in and
        // the user has not chosen to skip login.
        if (!mCloudOptions.isUserLogined() && connector.isConnected() && !mCloudOptions.isSkipLogin()) {

            forceUserToLogin();


        }
        // When the app returns from the background, noise location recording restarts, and
        // logged-in users sync again if online.
        if (ParrotAudioSuite.appInBG()) {
            mNoiseCalculateService.requestLocationNoiseRecord();
            if (mCloudOptions.isUserLogined() && NetworkUtil.isNetworkConnected(this)) {

                syncDataCloud();
                syncProductHistory();

            }
        }


        // If a firmware transfer is running, the updating screen is opened over this activity with
        // the connector's update mode.
        if (connector.isFirmwareDownloading() || connector.isFirmwareTransferingToZik()) {
            Intent i = new Intent();
            i.setClass(this, UpdatingFirmwareActivity.class);
            i.putExtra("update", connector.getUpdateMode());
            startActivity(i);
        }

        // Registered here and removed in onPause, so foreground broadcasts reach only a visible
        // activity.
        registerReceiver(mReceiverInFG, filterInFG);
        sendBatteryRequest();
        mDrawerAdapter.notifyDataSetChanged();

        mNoiseGLTextureView.onResume();
        mThumbGLTextureView.onResume();
        checkAutoANC();
        showRateUsDialog();
        super.onResume();
    }

    /**
     * Shows the rating prompt once at least seven whole days have passed since the stored "later"
     * time, unless "never" was chosen. Example: 8.5 days in milliseconds divided by 86,400,000
     * truncates to 8, so the dialog opens 1 s later; 6.9 days truncates to 6 and nothing happens.
     */
    private void showRateUsDialog() {
        if (!AppConfig.isRateUsNever()) {
            long RateUsLater = AppConfig.getRateUsLater();
            long millisecondsSinceNow = System.currentTimeMillis() - RateUsLater;
            long daysSinceNow = millisecondsSinceNow / (1000 * 60 * 60 * 24);
            if (daysSinceNow >= 7) {
                rateUsHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showRateUsDialog(MainActivity.this, getFragmentManager(), false);

                    }
                }, 1000);

            }
        }
    }

    Handler rateUsHandler = new Handler();

    /**
     * Unregisters the background receiver registered in onCreate and releases the noise
     * calculation service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyFragments();
        DLog.i(TAG, ".............................onDestroy");
        unregisterReceiver(mReceiverInBG);
        mNoiseCalculateService.destroy();
    }

    /**
     * Drives the native noise controller on the GL view's surface lifecycle; UI changes are posted
     * with runOnUiThread because these callbacks can run off the main thread.
     */
    private class NoiseViewRenderer implements GLTextureView.Renderer {

        private float density;
        private float noiseControlDensity;

        public NoiseViewRenderer(float density, float noiseControlDensity) {
            this.density = density;
            this.noiseControlDensity = noiseControlDensity;
        }

        @Override
        public void onSurfaceDestroyed(GL10 gl) {
            // The view is dimmed to near-transparent and the fragment marked not ready before the
            // native side is disposed, so the fragment stops driving it.
            DLog.d(TAG, "Noise..............onSurfaceDestroyed");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mNoiseGLTextureView.setAlpha(.01f);
                    mMainFragmentAdapter.getNoiseCancellationFragment().setNoiseControllCreated(false);
                }
            });
            NoiseControllerGL2JNILib.dispose();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            DLog.d(TAG, "Noise..............onSurfaceCreated");
            // The native library is initialised, loads its assets and builds its surface objects
            // in that order on each new surface.
            NoiseControllerGL2JNILib.init(false);
            NoiseControllerGL2JNILib.readResources(getResources().getAssets());
            NoiseControllerGL2JNILib.on_surface_created();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            DLog.d(TAG, String.format("Noise..............onSurfaceChanged(%d x %d)", width, height));
            // Passes the size, the combined density scale and a third of the bottom bar height,
            // then reapplies the theme colour and the current mode so a rebuilt surface matches
            // the previous state.
            NoiseControllerGL2JNILib.on_surface_changed(width, height, density * noiseControlDensity, getButtomBarHeight() / 3);
            NoiseControllerGL2JNILib.updateViewWithColor(AppConfig.getThemeColor());
            NoiseControllerGL2JNILib.setAutoNCEnabled(false);
            NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.getCurrentNoiseCancellationMode());
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Only once the surface is sized is the view made fully visible and the
                    // fragment marked ready; updateUI runs only if the fragment is attached.
                    mNoiseGLTextureView.setAlpha(1.f);
                    NoiseCancellationFragment fragment = mMainFragmentAdapter.getNoiseCancellationFragment();


                    fragment.setNoiseControllCreated(true);
                    if (fragment.isAdded()) {
                        fragment.updateUI(false);
                    }
                }
            });

        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Exceptions from the native draw call are logged, so one failed frame does not escape
            // the render callback.
            try {
                NoiseControllerGL2JNILib.on_draw_frame();
            } catch (Exception exc) {
                DLog.e(TAG, "Noise: onDrawFrame error", exc);
            }
        }
    }

    /**
     * Same lifecycle as the noise renderer, but for the thumb equalizer library; init is given
     * count 2 while this renderer only draws slot index 0.
     */
    private class ThumbViewRenderer implements GLTextureView.Renderer {

        int index = 0;
        int count = 2;
        private float density;

        public ThumbViewRenderer(float density) {
            this.density = density;
        }

        @Override
        public void onSurfaceDestroyed(GL10 gl) {
            // Hides the view and marks the fragment not ready before the native slot is disposed.
            DLog.d(TAG, "Thumb..............onSurfaceDestroyed");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mThumbGLTextureView.setAlpha(.01f);
                    mMainFragmentAdapter.getThumbEqualizerFragment().setThumbGLSurfaceCreated(false);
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
            // Slot 0 gets the surface size, screen density and a third of the bottom bar height,
            // followed by the theme colour.
            ThumbEQGL2JNILib.on_surface_changed(index, width, height, density, getButtomBarHeight() / 3);
            ThumbEQGL2JNILib.updateViewWithColor(index, AppConfig.getThemeColor());

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Makes the view visible and marks the fragment ready only after sizing;
                    // updateUI is skipped if the fragment is detached.
                    mThumbGLTextureView.setAlpha(1.f);
                    ThumbEqualizerFragment fragment = mMainFragmentAdapter.getThumbEqualizerFragment();
                    fragment.setThumbGLSurfaceCreated(true);
                    if (fragment.isAdded()) {
                        fragment.updateUI(false);
                    }
                }
            });

        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Native draw failures are logged rather than thrown.
            try {

                ThumbEQGL2JNILib.on_draw_frame(index);
            } catch (Exception exc) {
                DLog.e(TAG, "Thumb: onDrawFrame error", exc);
            }

        }
    }

    /**
     * Static, with a public no-argument constructor, so the fragment manager can re-create it; all
     * of its state travels in the arguments bundle.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        public ErrorDialogFragment() {
        }


        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Asks Google Play services for the dialog matching the stored error code, tagged with
            // REQUEST_RESOLVE_ERROR so the outcome returns to onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);

        }


    }

    /**
     * Refreshes the language and country sent to the cloud from the new configuration's locale,
     * matching what onCreate set from the default locale.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        mCloudOptions.setDeviceLanguage(newConfig.locale.getLanguage());
        mCloudOptions.setCountry(newConfig.locale.getDisplayCountry());
        super.onConfigurationChanged(newConfig);
    }


}
