/*
 * Runs the watch-side control screen: a one-row GridViewPager of feature pages that stays in step
 * with a phone app over the Wearable Data and Message APIs. The GoogleApiClient connects in
 * onResume, and onConnected registers the listeners and resolves a reachable node advertising
 * zik2_commands; after that, sendData sends request paths to that node. Data items from the phone
 * arrive in onDataChanged, are parsed into the shared ZikOptionsWear singleton, and are
 * rebroadcast as local intents through notifyUI so the pages can redraw. Page changes are reported
 * back to the phone, and two GLTextureViews driven by native renderers are built here and exposed
 * through getters.
 */
package com.renrinix.zik2.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.alvavia.view.GLTextureView;
import com.alvavia.view.egl.MultisampleConfigChooser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenredex.noisecontroller.NoiseControllerGL2JNILib;
import com.fenredex.thumbeq.ThumbEQGL2JNILib;
import com.renrinix.zik2.R;
import com.renrinix.zik2.Zik2AndroidWearApplication;
import com.renrinix.zik2.adapters.MainFragmentAdapter;
import com.renrinix.zik2.entities.PresetConfig;
import com.renrinix.zik2.entities.ZikOptionsFromPhone;
import com.renrinix.zik2.entities.ZikOptionsWear;
import com.renrinix.zik2.fragments.ConcertHallFragmentWear;
import com.renrinix.zik2.fragments.NoiseCancellationFragmentWear;
import com.renrinix.zik2.fragments.QuickSettingsFragmentWear;
import com.renrinix.zik2.fragments.ThumbEqualizerFragmentWear;
import com.renrinix.zik2.utils.AppConfig;
import com.renrinix.zik2.utils.DLog;
import com.renrinix.zik2.utils.Util;
import com.renrinix.zik2.xmlparser.ANCandAOC;
import com.renrinix.zik2.xmlparser.SoundEffect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Acts as its own connection, data and capability listener. The data and capability listeners are
 * added in onConnected and removed in onPause, so their callbacks are tied to the span between a
 * successful connection and the next pause.
 */
public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener,
        CapabilityApi.CapabilityListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Column indexes of the pager's single row; selectPage, handleSelectedPosition,
     * onScrollStateChanged and setCurrentFragmentPosition all compare against these.
     */
    public static final int POSITION_QUICK_SETTINGS_FRAGMENT = 0;
    public static final int POSITION_NOISE_CANCELLATION_FRAGMENT = 1;
    public static final int POSITION_THUMB_EQUALIZER_FRAGMENT = 2;
    public static final int POSITION_CONCERT_HALL_FRAGMENT = 3;
    public static final int POSITION_FEATURED_PRESETS_FRAGMENT = 4;
    /**
     * Code the phone uses for its presets screen. It is sent instead of 4 when the watch shows the
     * presets page, and onReceiveCurrentFragmentPosition maps it back to 4, because 44 lies
     * outside the pager's column range and setCurrentFragmentPosition would reject it.
     */
    public static final int POSITION_MY_PRESETS_ACTIVITY = 44;
    // For highlight the current element (white) on the
    // "Zik mobile app" when it's started from watch "Featured Presets"/"My Presets"
    public static final String CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY = "/currentPosition";


    /**
     * The phone node must advertise this capability; it is used both for the one-off lookup in
     * resolveNode and for the change notifications registered in onConnected.
     */
    public static final String ZIK2_COMMANDS_CAPABILITY_NAME = "zik2_commands";
    /**
     * DataMap key of the connection flag, read from both the battery payload and the state
     * payload.
     */
    private static final String MSTATE = "mState";
    private static final String PICK_BEST_NODE = "..............pickBestNode: ";

    private GridViewPager mGridViewPager;
    /**
     * Actions for the receiver registered between onResume and onPause; of these, mReceiverInFG
     * only acts on the current-position action.
     */
    private IntentFilter filterInFG = new IntentFilter();
    private MainFragmentAdapter mMainFragmentAdapter;

    /**
     * Target of every outgoing message. It stays null until node resolution finds a node, and it
     * can become null again when the capability disappears; while it is null, sendData logs and
     * drops each message.
     */
    private Node mNode;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Process-wide options store that every incoming handler writes into, before the broadcast
     * tells the pages to re-read it.
     */
    private ZikOptionsWear mZikOptionsWear;

    private QuickSettingsFragmentWear mQuickSettingsFragment;

    private ThumbEqualizerFragmentWear mThumbEqualizerFragment;

    private ConcertHallFragmentWear mConcertHallFragment;

    private NoiseCancellationFragmentWear mNoiseCancellationFragment;
    /**
     * Bottom system-window inset in pixels, set on each insets pass and zero on screens without a
     * chin; it is exposed through getChinHeight.
     */
    private int mChinHeight;
    /**
     * Column currently shown. selectPage, the restore runnable in initUi and the node-resolution
     * paths copy it into the application-wide position.
     */
    private int mCurrentPosition;

    /**
     * Created once in initUi and paused and resumed together with the activity so that their
     * render threads follow the lifecycle.
     */
    GLTextureView mThumbGLTextureView;
    GLTextureView mNoiseGLTextureView;

    public int getChinHeight() {
        return mChinHeight;
    }

    /**
     * Logs display facts only. Example: 320x320 px at 240 dpi gives (320/240)² twice, a sum of
     * about 3.56, so about 1.89 inches; the diagonal is √204800 ≈ 452.5 px, and 452.5 / 1.89 ≈ 240
     * ppi.
     */
    @SuppressLint("DefaultLocale")
    private void deviceInfo(DisplayMetrics metrics) {
        DLog.i(TAG, "======================");
        DLog.i(TAG, "cpuinfo: " + Util.getCpuInfo());
        // The absolute width of the available display size in pixels.
        int widthPixels = metrics.widthPixels;
        // The absolute height of the available display size in pixels.
        int heightPixels = metrics.heightPixels;
        // Calculate diagonal size:
        double x = Math.pow(widthPixels / metrics.xdpi, 2);
        double y = Math.pow(heightPixels / metrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        // Calculate pixel density: p = √(px² + py²) ÷ sh
        double pixelsInDiagonal = Math.sqrt(Math.pow(widthPixels, 2) + Math.pow(heightPixels, 2));
        double pixelDensity = pixelsInDiagonal / screenInches;

        DLog.i(TAG, "SCREEN SIZE: " + screenInches);
        DLog.i(TAG, String.format("RESOLUTION: %d x %d pixels, %d ppi", widthPixels, heightPixels, (int) pixelDensity));

        DLog.i(TAG, "The logical density of the display: " + metrics.density);
        DLog.i(TAG, "The screen density expressed as dots-per-inch: " + Util.getScreenDensity(this));
        DLog.i(TAG, "======================");
    }


    /**
     * Starts false. It becomes true when requestPermissionsIfNeeded finds RECORD_AUDIO already
     * granted, or when onRequestPermissionsResult reports a grant.
     */
    private boolean audioRecordAvailable = false;

    public boolean isAudioRecordAvailable() {
        return audioRecordAvailable;
    }

    /**
     * Controls whether onReceivePresetListJson points covers at local files; while it is false,
     * every preset gets an empty cover string.
     */
    private boolean writeStorageAvailable = false;
    public static final int REQUEST_PERMISSIONS = 111;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 111 is handled; results with any other code are neither processed nor
        // passed to super.
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // Permissions and grant results are paired by index. A denial sets the matching
                // flag back to false, so a revoked permission is reflected as well as a new grant.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        writeStorageAvailable = grantResult == PackageManager.PERMISSION_GRANTED;
                    } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                        audioRecordAvailable = grantResult == PackageManager.PERMISSION_GRANTED;
                    }
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Gate for requestNoise: each tick sends one noise request only while this is true, then
     * clears it, so at most one request goes out per tick however often it is set.
     */
    boolean allowNextNoiseRecord = false;

    /**
     * Asks only for permissions that are still missing, and marks the granted ones available at
     * once. When both are already granted, no dialog is shown and both flags are set before the UI
     * is built.
     */
    private void requestPermissionsIfNeeded() {
        List<String> askPermissionList = new ArrayList<String>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            askPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            writeStorageAvailable = true;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            askPermissionList.add(Manifest.permission.RECORD_AUDIO);
        } else {
            audioRecordAvailable = true;
        }

        if (!askPermissionList.isEmpty()) {
            String[] askPermissionArray = new String[askPermissionList.size()];
            askPermissionList.toArray(askPermissionArray);
            ActivityCompat.requestPermissions(this, askPermissionArray, REQUEST_PERMISSIONS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog's answer arrives asynchronously, so the flags may still be false when the
        // first phone data is processed.
        requestPermissionsIfNeeded();
        DLog.d(TAG, ".............................onCreate");
        setContentView(R.layout.rect_activity_main);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        deviceInfo(metrics);

        mZikOptionsWear = ZikOptionsWear.getInstance(this);
        // Clears values left in the singleton from an earlier run, so the pages start blank until
        // the phone resends its state after node resolution.
        mZikOptionsWear.clean();

        // Built here but connected only in onResume and disconnected in onPause.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        filterInFG.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        filterInFG.addAction("/api/audio/noise/get");
        filterInFG.addAction(CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY);
        // initUi needs the metrics for the equalizer renderer's density and for the dp margins in
        // applyWindowInsets.
        initUi(savedInstanceState, metrics);
    }

    /**
     * Places the pager and the page dots around the bottom inset, then returns the insets
     * unchanged. With a chin, the pager gets a bottom margin equal to the chin and the dots sit
     * that far above the bottom. On round screens, 7.5 dp is added to the dots' margin. Example: a
     * 30 px chin at density 1.5 gives 30 + (int) 11.25 = 41 px.
     */
    private WindowInsets applyWindowInsets(WindowInsets windowInsets, DotsPageIndicator indicator, DisplayMetrics metrics) {
        boolean isRound = windowInsets.isRound();
        // {{{ Dots Page Indicator
        if (isRound) {
            // On round screens, the dots fade out after 400 ms without scrolling.
            indicator.setDotFadeOutDelay(400);
            indicator.setDotFadeWhenIdle(true);
        }

        mChinHeight = windowInsets.getSystemWindowInsetBottom();
        if (mChinHeight != 0) {

            // Design grid view
            RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            pagerParams.setMargins(0, 0, 0, mChinHeight);
            if (isRound) {
                pagerParams.removeRule(RelativeLayout.ABOVE); // remove rule
            }
            mGridViewPager.setLayoutParams(pagerParams);

            // Design dots
            RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            int margin = mChinHeight;
            if (isRound) { // add extra margin
                margin += (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.5f, metrics);
            }
            indicatorParams.setMargins(0, 0, 0, margin);
            indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            indicator.setLayoutParams(indicatorParams);
            // The wheel and concert-hall drawings depend on the chin height, so they are redrawn
            // once it is known; the null checks cover insets that arrive before the adapter has
            // created the fragments.
            if (mQuickSettingsFragment != null) {
                mQuickSettingsFragment.updateWheelUi();
            }
            if (mConcertHallFragment != null) {
                mConcertHallFragment.updateConcertHallUi();
            }
        } else {
            // Round screen without a chin: the pager fills the parent and the dots keep only the
            // 7.5 dp margin.
            if (isRound) {

                // Design grid view
                RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                pagerParams.removeRule(RelativeLayout.ABOVE);
                mGridViewPager.setLayoutParams(pagerParams);

                // Design dots
                RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                int margin = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.5f, metrics);
                indicatorParams.setMargins(0, 0, 0, margin);
                indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                indicator.setLayoutParams(indicatorParams);
            }
        }

        return windowInsets;
    }

    /**
     * Column from the previous selectPage call; used to detect leaving the presets page.
     */
    private int prevPosition;
    /**
     * When false, the next page change is not reported to the phone.
     * setCurrentFragmentPosition(false) clears it so that a move the phone itself requested is not
     * echoed back; selectPage and the restore paths set it back to true.
     */
    private boolean informPhone = true;

    /**
     * Handles each page selection. It records the column application-wide, reports it to the phone
     * unless suppressed, stops the noise polling when off the noise page, and then asks the new
     * page for fresh data.
     */
    private void selectPage(int column) {
        mCurrentPosition = column;

        Zik2AndroidWearApplication.setCurrentFragmentPositionForMainActivity(mCurrentPosition);

        // Leaving the presets page always reports the next page, even when the flag was cleared.
        if (prevPosition == POSITION_FEATURED_PRESETS_FRAGMENT) {
            informPhone = true;
        }
        if (informPhone) {
            // Highlight the current 'Featured presets'/'My presets' on the phone app
            if (mCurrentPosition == POSITION_FEATURED_PRESETS_FRAGMENT) {
                sendData(CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY, String.valueOf(POSITION_MY_PRESETS_ACTIVITY));
            } else {
                sendData(CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY, String.valueOf(mCurrentPosition));
            }
        }
        // Reset after each selection, so a suppression lasts for exactly one page change.
        informPhone = true;
        prevPosition = mCurrentPosition;
        DLog.e(TAG, "mCurrentPosition: " + mCurrentPosition);
        if (mCurrentPosition != POSITION_NOISE_CANCELLATION_FRAGMENT) {
            if (mNoiseCancellationFragment != null)
                mNoiseCancellationFragment.stopRequestNoiseFromPhoneRepeatingTask();
        }
        handleSelectedPosition();
    }

    /**
     * Each page requests the data it shows: quick settings asks for the battery, the concert hall
     * asks for its mode, and the noise page starts recording. The equalizer and concert-hall pages
     * refresh their warning overlays; the presets page needs nothing.
     */
    private void handleSelectedPosition() {
        switch (mCurrentPosition) {
            case POSITION_QUICK_SETTINGS_FRAGMENT:
                sendData("/api/system/battery/get");
                break;
            case POSITION_NOISE_CANCELLATION_FRAGMENT:
                DLog.d(TAG, "mCurrentPosition :" + mCurrentPosition + ", mNoiseCancellationFragment: " + mNoiseCancellationFragment);
                if (mNoiseCancellationFragment != null) {
                    mNoiseCancellationFragment.startRecordingNoiseIfNotRunning();
                }
                break;
            case POSITION_THUMB_EQUALIZER_FRAGMENT:
                if (mThumbEqualizerFragment != null) {
                    mThumbEqualizerFragment.showHideWarningControlEnabled();
                }
                break;
            case POSITION_CONCERT_HALL_FRAGMENT:
                if (mConcertHallFragment != null) {
                    mConcertHallFragment.showHideWarningControlEnabled();
                }
                sendData("/api/audio/sound_effect/mode/get");
                break;
            case POSITION_FEATURED_PRESETS_FRAGMENT:
                break;
        }
    }

    /**
     * State 0 is idle. While a swipe is in progress, equalizer edits are blocked, the concert-hall
     * angle is committed and then locked, and the noise page pushes its mode once. When idle, the
     * equalizer and angle edits are allowed again.
     */
    private void onScrollStateChanged(int state) {
        // SCROLL_STATE_IDLE = 0;
        if (mCurrentPosition == POSITION_THUMB_EQUALIZER_FRAGMENT) {
            if (mThumbEqualizerFragment != null) {
                if (state != 0) {
                    mThumbEqualizerFragment.disallowEQChange();
                } else {
                    mThumbEqualizerFragment.allowEQChange();
                }
            }
        } else if (mCurrentPosition == POSITION_CONCERT_HALL_FRAGMENT) {
            if (mConcertHallFragment != null) {
                if (state != 0) {
                    mConcertHallFragment.setCurrentAngleOnUp();
                    mConcertHallFragment.canChangeAngle(false);
                } else {
                    mConcertHallFragment.canChangeAngle(true);
                }
            }
        } else if (mCurrentPosition == POSITION_NOISE_CANCELLATION_FRAGMENT) {
            if (mNoiseCancellationFragment != null) {
                if (state != 0) {
                    mNoiseCancellationFragment.updateNoiseCancellationMode();
                }
            }
        }
    }

    /**
     * Builds the GL views before the adapter so that the pages can fetch them through the getters.
     * It takes the fragment references from the adapter, wires the insets, the page listener and
     * the dots, and schedules a restore of the saved column.
     */
    private void initUi(Bundle savedInstanceState, DisplayMetrics metrics) {
        mNoiseGLTextureView = new GLTextureView(this);
        mNoiseGLTextureView.setVersion(GLTextureView.GLESVersion.OPEN_GLES_20);
        mNoiseGLTextureView.setEGLConfigChooser(new MultisampleConfigChooser());
        mNoiseGLTextureView.setRenderer(new NoiseViewRenderer());

        mThumbGLTextureView = new GLTextureView(this);
        mThumbGLTextureView.setVersion(GLTextureView.GLESVersion.OPEN_GLES_20);
        mThumbGLTextureView.setEGLConfigChooser(new MultisampleConfigChooser());
        mThumbGLTextureView.setRenderer(new ThumbEqRenderer(metrics.density));

        mGridViewPager = (GridViewPager) findViewById(R.id.mGridViewPager);

        final DotsPageIndicator indicator = (DotsPageIndicator) findViewById(R.id.mDotsPageIndicator);
        // Insets are applied on every dispatch, so margins and mChinHeight follow any later insets
        // change.
        mGridViewPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                return applyWindowInsets(windowInsets, indicator, metrics);
            }
        });

        // Fragment references come from the adapter before the pager uses it, so the activity can
        // call into pages that may not have created their views yet; the callers therefore check
        // them for null.
        mMainFragmentAdapter = new MainFragmentAdapter(getFragmentManager());
        mConcertHallFragment = mMainFragmentAdapter.getConcertHallFragment();
        mThumbEqualizerFragment = mMainFragmentAdapter.getThumbEqualizerFragment();
        mNoiseCancellationFragment = mMainFragmentAdapter.getNoiseCancellationFragment();
        mQuickSettingsFragment = mMainFragmentAdapter.getQuickSettingsFragment();

        mGridViewPager.setAdapter(mMainFragmentAdapter);
        // Keeps four pages on each side of the current one alive, so switching pages does not
        // recreate the fragments or their GL views.
        mGridViewPager.setOffscreenPageCount(4);
        indicator.setPager(mGridViewPager);

        informPhone = true;
        // setPager makes the indicator the pager's page-change listener, so this activity's
        // listener is attached to the indicator, which forwards the events.
        indicator.setOnPageChangeListener(new GridViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int row, int column, float rowOffSet, float columnOffSet,
                                       int rowOffSetPixels, int columnOffSetPixels) {
                DLog.i(TAG, "onPageScrolled");
            }

            @Override
            public void onPageSelected(int row, int column) {
                selectPage(column);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                onScrollStateChanged(state);
            }
        });

        // Restores the column saved in onSaveInstanceState, defaulting to 0.
        if (savedInstanceState != null) {
            final int column = savedInstanceState.getInt("pageItem", 0);
            DLog.d(TAG, "savedInstanceState != null, column: " + column);
            // Posted so that it runs after the pager has been attached. It passes false so the
            // phone is not told about a restore it did not cause.
            mGridViewPager.post(new Runnable() {
                @Override
                public void run() {
                    mCurrentPosition = column;
                    Zik2AndroidWearApplication.setCurrentFragmentPositionForMainActivity(mCurrentPosition);
                    setCurrentFragmentPosition(false);
                }
            });
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves only the column; the row is always 0.
        savedInstanceState.putInt("pageItem", mGridViewPager.getCurrentItem().x);
    }

    /**
     * Moves the pager to the application-wide position, with a smooth scroll. Positions outside 0
     * to columnCount-1 are ignored; for example, -1 and an unmapped 44 leave the page as it is.
     * needInformPhone decides whether the resulting selection is reported.
     */
    private void setCurrentFragmentPosition(boolean needInformPhone) {
        if (mMainFragmentAdapter != null) {
            int position = Zik2AndroidWearApplication.getCurrentFragmentPositionForMainActivity();
            int columnCount = mMainFragmentAdapter.getColumnCount(0);
            if ((position >= 0 && position < columnCount)) {
                informPhone = needInformPhone;
                // Reports the position directly here and clears the flag, so the onPageSelected
                // that follows does not report it a second time.
                replacePhonePosition(position);

                // When the pager is already on that column, no page-selected callback is expected
                // to reset the flag, so it is set back to true here; otherwise the next user swipe
                // would go unreported.
                if (mGridViewPager.getCurrentItem().x == position) {
                    informPhone = true;
                }
                mGridViewPager.setCurrentItem(0, position, true);
            }
        }

    }

    /**
     * Sends the position to the phone at most once per flag set: it consumes informPhone before
     * sending, mapping 4 to 44.
     */
    private void replacePhonePosition(int position) {
        // Highlight the current element (white) on the Phone when
        // it is started from watch "Featured Presets"/"My Presets"
        if (informPhone) {
            informPhone = false;
            if (position == POSITION_FEATURED_PRESETS_FRAGMENT) {
                sendData(CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY, String.valueOf(POSITION_MY_PRESETS_ACTIVITY));
            } else {
                sendData(CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY, String.valueOf(position));
            }
        }
    }

    public View getNoiseOpenGLView() {
        return mNoiseGLTextureView;
    }

    public View getThumbOpenGLView() {
        return mThumbGLTextureView;
    }

    @Override
    public void onPause() {
        DLog.v(TAG, ".............................onPause");
        // Listeners are removed before disconnecting, while the client handle is still in use by
        // the listener registrations.
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
        Wearable.CapabilityApi.removeCapabilityListener(mGoogleApiClient, this,
                ZIK2_COMMANDS_CAPABILITY_NAME);
        mGoogleApiClient.disconnect();
        // Unregistering a receiver that was never registered throws IllegalArgumentException; it
        // is caught and logged so that the pause continues.
        try {
            unregisterReceiver(mReceiverInFG);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }

        if (mNoiseGLTextureView != null)
            mNoiseGLTextureView.onPause();
        if (mThumbGLTextureView != null)
            mThumbGLTextureView.onPause();
        super.onPause();
    }


    /**
     * Asks for the battery only while the quick-settings page is showing. It is called from
     * onResume and is public for other callers.
     */
    public void sendBatteryRequest() {

        DLog.i(TAG, "sendBatteryRequest, mCurrentPosition: " + mCurrentPosition);
        if (mCurrentPosition == POSITION_QUICK_SETTINGS_FRAGMENT) {
            sendData("/api/system/battery/get");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DLog.d(TAG, ".............................onResume");

        // connect is asynchronous, so the battery request below goes out only if the client is
        // already connected and a node is known. Otherwise sendData drops it, and the
        // node-resolution path refreshes the state through /update-all-wear.
        mGoogleApiClient.connect();
        registerReceiver(mReceiverInFG, filterInFG);
        sendBatteryRequest();

        if (mNoiseGLTextureView != null)
            mNoiseGLTextureView.onResume();
        if (mThumbGLTextureView != null)
            mThumbGLTextureView.onResume();
    }

    /**
     * Period in milliseconds of the requestNoise loop.
     */
    public static final int DELAY_REQUEST_NOISE = 1000;

    /**
     * Self-reposting loop on noiseRecodingHandler: every 1000 ms it sends /api/audio/noise/get if
     * allowNextNoiseRecord is set, and then clears the flag. It keeps rescheduling itself until it
     * is removed from the handler.
     */
    Runnable requestNoise = new Runnable() {
        @Override
        public void run() {
            if (allowNextNoiseRecord) {
                sendData("/api/audio/noise/get");
                allowNextNoiseRecord = false;
            }

            noiseRecodingHandler.postDelayed(requestNoise, DELAY_REQUEST_NOISE);
        }
    };

    /**
     * Looks up reachable nodes with the capability; the result is handled asynchronously in
     * onReresolveNode.
     */
    private void resolveNode() {
        DLog.i(TAG, "..............resolveNode");
        Wearable.CapabilityApi.getCapability(mGoogleApiClient, ZIK2_COMMANDS_CAPABILITY_NAME,
                CapabilityApi.FILTER_REACHABLE).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(@NonNull CapabilityApi.GetCapabilityResult getCapabilityResult) {
                onReresolveNode(getCapabilityResult);
            }
        });
    }

    /**
     * On success, picks a node, re-sends the current column to the phone with reporting enabled,
     * asks the phone for a full state push, and then reports an install or an update. On failure,
     * or when no node is reachable, mNode keeps its previous value.
     */
    private void onReresolveNode(@NonNull CapabilityApi.GetCapabilityResult result) {
        if (result.getStatus().isSuccess()) {
            DLog.i(TAG, "..............resolveNode: isSuccess: " + result.getStatus().isSuccess());
            Set<Node> connectedNodes = result.getCapability().getNodes();
            mNode = pickBestNode(connectedNodes);
            if (mNode != null) {
                DLog.i(TAG, "..............resolveNode: OK, mNode: " + mNode.getDisplayName());
                // Copies the local column into the application-wide position so that
                // setCurrentFragmentPosition re-selects the same page and the phone learns it.
                Zik2AndroidWearApplication.setCurrentFragmentPositionForMainActivity(mCurrentPosition);
                setCurrentFragmentPosition(true);
                sendData("/update-all-wear");
                sendVersionCode();
            } else {
                DLog.e(TAG, "..............resolveNode: mNode == null");
            }
        } else {
            DLog.e(TAG, "resolveNode() Failed to get capabilities, status: "
                    + result.getStatus().getStatusMessage());
        }
    }

    /**
     * Compares the installed version code with the one last stored. A stored value of 0 sends
     * /wear_install; for example, stored 5 with installed 6 sends /wear_update. Equal versions
     * send nothing. The stored value is only updated when the phone's /wear_install or
     * /wear_update data item comes back through onReceiveWearInstallOrUpdate.
     */
    private void sendVersionCode() {
        try {
            int lastVersionCode = mZikOptionsWear.getWearVersionCode();
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (lastVersionCode == 0) {
                sendData("/wear_install");
            } else if (versionCode != 0
                    && versionCode > lastVersionCode) {
                sendData("/wear_update");
            }
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        DLog.d(TAG, "============== onCapabilityChanged ==============");
        // Uses the same node choice as resolveNode; the set may be empty, which leaves mNode null.
        Set<Node> connectedNodes = capabilityInfo.getNodes();
        mNode = pickBestNode(connectedNodes);
        if (mNode != null) {
            DLog.i(TAG, "============== onCapabilityChanged ==============,  mNode.getDisplayName(): " + mNode.getDisplayName());
            Zik2AndroidWearApplication.setCurrentFragmentPositionForMainActivity(mCurrentPosition);
            // setCurrentFragmentPosition touches the pager, so it is posted to the UI thread
            // instead of running in this callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCurrentFragmentPosition(true);
                }
            });
            sendData("/update-all-wear");
        } else {
            DLog.i(TAG, "============== onCapabilityChanged ==============,  mNode == null");
            // When the capability is lost, the options are cleared and both the presets action and
            // the full-update action are broadcast, so the pages redraw without phone data.
            if (mZikOptionsWear == null) {
                mZikOptionsWear = ZikOptionsWear.getInstance(this);
            }
            mZikOptionsWear.clean();
            notifyUI("action_update_my_presets");
            notifyUI("/update-all-wear");
        }
    }

    /**
     * Returns the first nearby node in iteration order. If none is nearby, it returns the last
     * node iterated, and null for an empty set.
     */
    private Node pickBestNode(Set<Node> nodes) {
        Node bestNode = null;
        for (Iterator<Node> iterator = nodes.iterator(); iterator.hasNext(); ) {
            bestNode = iterator.next();
            DLog.i(TAG, PICK_BEST_NODE + bestNode.getId());
            DLog.i(TAG, PICK_BEST_NODE + bestNode.getDisplayName());
            DLog.i(TAG, PICK_BEST_NODE + bestNode.isNearby());
            if (bestNode.isNearby()) {
                break;
            }
        }
        return bestNode;
    }

    @Override
    public void onConnected(Bundle bundle) {
        DLog.d(TAG, "Connected to Google Api Service");
        // Registered only after the connection exists; onPause removes both listeners again.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        Wearable.CapabilityApi.addCapabilityListener(mGoogleApiClient, this,
                ZIK2_COMMANDS_CAPABILITY_NAME);
        // Node resolution has to wait for the connection, because getCapability needs a connected
        // client.
        resolveNode();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; no node or state is reset here.
        DLog.w(TAG, "onConnectionSuspended, cause: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Only logged; the next onResume calls connect again.
        DLog.e(TAG, "onConnectionFailed: " + result);
    }

    /**
     * Sends the path with no payload.
     */
    public synchronized void sendData(String path) {
        sendData(path, null);
    }

    /**
     * Synchronized so that concurrent callers send one at a time. The payload is the string's
     * bytes in the default charset, or null. The delivery result callback is empty, so a failed
     * send goes unnoticed, and nothing is queued when no node or connection is available.
     */
    public synchronized void sendData(String path, String data) {
        DLog.d(TAG, "sendData: path: " + path + ", data: " + data);
        DLog.i(TAG, "sendData: path: " + path + ", data: " + data);
        if (mNode != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            DLog.d(TAG, "sendData: mNode.getDisplayName(): " + mNode.getDisplayName());

            Wearable.MessageApi.sendMessage(mGoogleApiClient, mNode.getId(), path, data != null ? data.getBytes() : null).setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(@NonNull MessageApi.SendMessageResult sendMessageResult) {
                }
            });
        } else {
            DLog.e(TAG, "======================= Failed to send message: " + path);
            DLog.e(TAG, "mNode: " + mNode);
            DLog.e(TAG, "mGoogleApiClient: " + mGoogleApiClient);
            if (mGoogleApiClient != null) {
                DLog.e(TAG, "mGoogleApiClient.isConnected(): " + mGoogleApiClient.isConnected());
            }
        }

    }

    /**
     * Handles the phone's "set" notifications, which carry a key=value string under dataString in
     * the outer map. Empty strings are ignored entirely. Each case writes one option, and only
     * recognised paths are broadcast afterwards.
     */
    private void onReceiveDataPath(DataMap dataMap, String path) {
        String dataString = dataMap.getString("dataString");
        if (!TextUtils.isEmpty(dataString)) {
            mZikOptionsWear = ZikOptionsWear.getInstance(this);
            String argValue;
            boolean notify = true;
            switch (path) {
                case "/api/audio/noise_control/set":
                    onReceiveNoiseControlSet(dataString);
                    break;
                case "/api/audio/noise_control/auto_nc/set":
                    notify = onReceiveNoiseControlAutoncSet(dataString);
                    break;
                case "/api/audio/thumb_equalizer/value/set":
                    onreceiveThumbEqValueSet(dataString);
                    break;
                case "/api/audio/noise_control/enabled/set":
                    // Takes the text after the first equals sign: "enabled=true" gives true, and
                    // any value other than a case-insensitive "true" gives false.
                    argValue = dataString.split("=")[1];
                    mZikOptionsWear.setNoiseControlEnable(Boolean.parseBoolean(argValue));
                    break;
                case "/api/audio/equalizer/enabled/set":
                    argValue = dataString.split("=")[1];
                    mZikOptionsWear.setEqualizerEnabled(Boolean.parseBoolean(argValue));
                    break;
                case "/api/audio/sound_effect/enabled/set":
                    argValue = dataString.split("=")[1];
                    mZikOptionsWear.setSoundEffect(Boolean.parseBoolean(argValue));
                    break;
                case "/api/audio/preset/activate":
                    onReceiveAudioPresetActivate(dataString);
                    break;
                case "/api/audio/sound_effect/angle/set":
                    onReceiveConcertHallAngleSet(dataString);
                    break;
                case "/api/audio/sound_effect/room_size/set":
                    onReceiveConcertHallRoomSet(dataString);
                    break;
                case "/api/audio/smart_audio_tune/set":
                    argValue = dataString.split("=")[1];
                    mZikOptionsWear.setSmartTuneEnabled(Boolean.parseBoolean(argValue));
                    break;
                case CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY:
                    onReceiveCurrentFragmentPosition(dataString);
                    break;
                default:
                    // Unlisted /api/ paths, such as the "get" paths that were already handled in
                    // onDataChanged, are not broadcast a second time.
                    notify = false;
            }


            if (notify) {
                // For the current-position path, this broadcast reaches mReceiverInFG, which moves
                // the pager without reporting back to the phone.
                notifyUI(path);
            }
        }
    }

    /**
     * Processes only changed items, not deletions. Each path updates the options, may be renamed
     * to the action the pages listen for, and is broadcast. Every remaining /api/ path or
     * current-position path is then passed to onReceiveDataPath as well.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        DLog.d(TAG, "======onDataChanged");
        for (Iterator<DataEvent> iterator = dataEvents.iterator(); iterator.hasNext(); ) {
            DataEvent event = iterator.next();
            DLog.i(TAG, "onDataChanged, event.getType(): " + event.getType());
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                DLog.d(TAG, "onDataChanged, path: " + path);
                // The nested map under "dataMap" holds the payload for most paths; /preset_image
                // and the set paths read the outer map instead.
                DataMap dataMapHolder = dataMap.getDataMap("dataMap");
                boolean notify = true;
                switch (path) {
                    case "/update-all-wear":
                        onReceiveUpdateAll(dataMapHolder);
                        break;
                    case "/isUserLoggedIn":
                        onReceiveUserLoggedIn(dataMapHolder);
                        break;
                    case "/wear_install":
                    case "/wear_update":
                        onReceiveWearInstallOrUpdate();
                        break;
                    case "/presetsListJson":
                        // Renamed to action_update_my_presets, which is the action the preset
                        // lists react to.
                        path = onReceivePresetListJson(dataMapHolder);
                        break;
                    case "/preset_image":
                        // Returns an empty path, which skips both the broadcast and the second
                        // dispatch; the image callback broadcasts later itself.
                        path = processingPresetsImages(dataMap);
                        break;
                    case "/state":
                        onReceiveParrotStateChanged(dataMapHolder);
                        // The state handler sends its own state-change broadcast, so the raw
                        // /state path is not broadcast.
                        notify = false;
                        break;
                    case "/api/system/battery/get":
                        onReceiveBatteryGet(dataMapHolder);
                        break;
                    case "/api/audio/equalizer/enabled/get":
                        mZikOptionsWear.setEqualizerEnabled(dataMapHolder.getBoolean("mEqualizer"));
                        break;
                    case "/api/audio/noise_control/enabled/get":
                        mZikOptionsWear.setNoiseControlEnable(dataMapHolder.getBoolean("noiseControlEnable"));
                        break;
                    case "/api/audio/noise_control/get":
                        ANCandAOC noiseControlState = new ANCandAOC(dataMapHolder.getDataMap("noiseControlState"));
                        mZikOptionsWear.setNoiseControlState(noiseControlState);
                        break;
                    case "/api/audio/sound_effect/enabled/get":
                        mZikOptionsWear.setSoundEffect(dataMapHolder.getBoolean("mSoundEffect"));
                        break;
                    case "/api/audio/sound_effect/get":
                        SoundEffect soundEffect = new SoundEffect(dataMapHolder.getDataMap("concertHallState"));
                        mZikOptionsWear.setSoundEffect(soundEffect.isEnabled());
                        mZikOptionsWear.setAngleSoundEffect(soundEffect.getAngle());
                        mZikOptionsWear.setRoomSizeSoundEffect(soundEffect.getRoomSize());
                        break;
                    case "/api/audio/preset/current/get":
                        mZikOptionsWear.setCurrentPresetId(dataMapHolder.getInt("currentPresetId"));
                        break;
                    case "/api/audio/sound_effect/mode/get":
                        mZikOptionsWear.setIsSurround(dataMapHolder.getBoolean("concertHallMode"));
                        break;
                    case "/api/audio/thumb_equalizer/value/get":
                        mZikOptionsWear.setThumbEQ(dataMapHolder.getFloatArray("thumbEQState"));
                        break;
                    case "/noiseLevelWearRequest":
                        // Returns null, which skips both the broadcast and the second dispatch,
                        // because the handler already broadcast the level.
                        path = onReceiveNoiseLevelRequest(dataMapHolder);
                        break;
                    default:
                        notify = false;
                }
                if (notify) notifyUI(path);

                if (!TextUtils.isEmpty(path)) {
                    // Example: /api/system/battery/get is handled above and broadcast, then sent
                    // to onReceiveDataPath, where it falls to default and is not broadcast again.
                    // /currentPosition falls to default above and is handled only in
                    // onReceiveDataPath.
                    if (path.startsWith("/api/") || path.equals(CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY)) {
                        onReceiveDataPath(dataMap, path);
                    }
                }
            }
        }
    }

    /**
     * Expects a single "key=value" pair: "angle=90" stores 90. A string with more than one
     * "&"-separated part is ignored.
     */
    private void onReceiveConcertHallAngleSet(String dataString) {
        String concertHallAngle[] = dataString.split("&");
        if (concertHallAngle.length == 1) {
            int angle = Integer.parseInt(concertHallAngle[0].split("=")[1]);
            mZikOptionsWear.setAngleSoundEffect(angle);
        }
    }

    /**
     * Same single-pair rule as the angle; the room size is stored as text.
     */
    private void onReceiveConcertHallRoomSet(String dataString) {
        String soundEffectRoomSize[] = dataString.split("&");
        if (soundEffectRoomSize.length == 1) {
            String roomSize = soundEffectRoomSize[0].split("=")[1];
            mZikOptionsWear.setRoomSizeSoundEffect(roomSize);
        }
    }

    /**
     * Expects "id=N&enable=E". The preset id is stored only when enable is 1; otherwise -1 is
     * stored. For example, "id=3&enable=1" stores 3 and "id=-1&enable=0" stores -1. The
     * current-preset action is broadcast here, and the caller also broadcasts the activate path.
     */
    private void onReceiveAudioPresetActivate(String dataString) {
        DLog.d(TAG, "AUDIO_PRESET_ACTIVATE, dataStr: " + dataString);
        // expected values:
        // activate = false:
        // id=-1&enable=0
        // activate = true:
        // id=0&enable=1
        String audioPresetActivate[] = dataString.split("&");
        int id = Integer.parseInt(audioPresetActivate[0].split("=")[1]);
        int enable = Integer.parseInt(audioPresetActivate[1].split("=")[1]);
        DLog.d(TAG, "id: " + id);
        DLog.d(TAG, "enable: " + enable);
        mZikOptionsWear.setCurrentPresetId(enable == 1 ? id : -1);
        notifyUI("/api/audio/preset/current/get");
    }

    /**
     * The literal "empty" means the phone sent no value. In that case the full noise-control state
     * is requested instead, and no broadcast is made. Otherwise the auto-NC flag is set on the
     * stored state object in place.
     */
    private boolean onReceiveNoiseControlAutoncSet(String dataString) {
        boolean notify = true;
        if (!"empty".equals(dataString)) {
            String argValue = dataString.split("=")[1];
            ANCandAOC currentState = mZikOptionsWear.getNoiseControlState();
            currentState.setAutoNc(Boolean.parseBoolean(argValue));
        } else {
            notify = false;
            sendData("/api/audio/noise_control/get");
        }
        return notify;
    }

    /**
     * Reads up to seven comma-separated floats after the equals sign: "v=0.1,0.2" gives {0.1, 0.2,
     * 0, 0, 0, 0, 0}. Values beyond the seventh are dropped.
     */
    private void onreceiveThumbEqValueSet(String dataString) {
        float[] thumbEQ = new float[7];
        String xy[] = dataString.split("=")[1].split(",");
        for (int i = 0; i < thumbEQ.length && i < xy.length; i++) {
            thumbEQ[i] = Float.parseFloat(xy[i]);
        }
        mZikOptionsWear.setThumbEQ(thumbEQ);
    }

    /**
     * Expects "key=type&key=number": the type text and the integer value are written onto the
     * stored state object in place.
     */
    private void onReceiveNoiseControlSet(String dataString) {
        String argValue[] = dataString.split("&");
        String type = argValue[0].split("=")[1];
        int value = Integer.parseInt(argValue[1].split("=")[1]);
        ANCandAOC state = mZikOptionsWear.getNoiseControlState();
        state.setType(type);
        state.setValue(value);
    }

    /**
     * Only records the target position; the pager moves when the caller's broadcast reaches
     * mReceiverInFG. A value that cannot be parsed is logged, and the stored position is left
     * unchanged.
     */
    private void onReceiveCurrentFragmentPosition(String stringExtra) {
        DLog.d(TAG, "CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY");
        try {
            int position = Integer.parseInt(stringExtra);
            // The 'POSITION_MY_PRESETS_ACTIVITY' is used for the Phone
            // For a Watch the 'POSITION_MY_PRESETS_ACTIVITY' is the same as
            // 'POSITION_FEATURED_PRESETS_FRAGMENT'
            if (position == POSITION_MY_PRESETS_ACTIVITY) {
                position = POSITION_FEATURED_PRESETS_FRAGMENT;
            }
            Zik2AndroidWearApplication.setCurrentFragmentPositionForMainActivity(position);
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        }
    }

    /**
     * Forwards the phone's integer level as the noise_level_from_phone extra on a
     * /noiseLevelWearRequest broadcast, and returns null so that the caller adds no second
     * broadcast.
     */
    private String onReceiveNoiseLevelRequest(DataMap dataMapHolder) {
        String path;
        int currentNoiseLevel = dataMapHolder.getInt("/noiseLevelWearRequest");
        path = null;
        Intent i = new Intent("/noiseLevelWearRequest");
        i.putExtra("noise_level_from_phone", currentNoiseLevel);
        sendBroadcast(i);
        return path;
    }

    private void onReceiveBatteryGet(DataMap dataMapHolder) {
        DLog.e(TAG, "/api/system/battery/get" + "data: " + dataMapHolder);
        final DataMap battery = dataMapHolder.getDataMap("batteryState");
        DLog.i(TAG, "/api/system/battery/get" + "battery:" + battery);
        DLog.i(TAG, "/api/system/battery/get" + "battery:" + battery);
        // The connection flag comes from the battery payload under the same key that the state
        // payload uses.
        mZikOptionsWear.setConnected(battery.getBoolean(MSTATE));
        mZikOptionsWear.setmBatteryLevelInPercent(battery.getInt("mBatteryLevelInPercent"));
        DLog.v(TAG, "battery.getInt(\"mBatteryLevelInPercent\")): " + battery.getInt("mBatteryLevelInPercent"));
        DLog.v(TAG, "battery.getInt(\"mBatteryLevelITimeLeft\")): " + battery.getInt("mBatteryLevelITimeLeft"));
        DLog.v(TAG, "battery.getInt(\"batteryLevelType\")): " + battery.getInt("batteryLevelType"));

        // A type of 2 maps to CHARGED, 1 to CHARGING and 0 to IN_USE; any other value leaves the
        // previous type in place.
        switch (battery.getInt("batteryLevelType")) {
            case 2:
                mZikOptionsWear.setBatteryLevelType(ZikOptionsWear.BatteryState.CHARGED);
                break;
            case 1:
                mZikOptionsWear.setBatteryLevelType(ZikOptionsWear.BatteryState.CHARGING);
                break;
            case 0:
                mZikOptionsWear.setBatteryLevelType(ZikOptionsWear.BatteryState.IN_USE);
                break;
        }
    }

    /**
     * Resets every option on a connection change but carries the login flag across clean(), then
     * broadcasts the state-change action that the pages listen for.
     */
    private void onReceiveParrotStateChanged(DataMap dataMapHolder) {
        boolean state = dataMapHolder.getBoolean(MSTATE);
        DLog.e(TAG, "!!! State: " + state);
        boolean _isUserLogined = mZikOptionsWear.isUserLogined();
        mZikOptionsWear.clean();
        mZikOptionsWear.setConnected(dataMapHolder.getBoolean(MSTATE));
        DLog.i(TAG, "!!! _isUserLogined: " + _isUserLogined);
        mZikOptionsWear.setUserLogined(_isUserLogined);
        notifyUI("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
    }

    /**
     * Parses the JSON list of presets and rewrites each cover reference to a local file URI named
     * after the reference's last "/" segment. For example, "x/y/c.png" becomes a URI for c.png.
     * When that segment is empty or storage is unavailable, the cover is an empty string. An empty
     * JSON string clears the presets.
     */
    private String onReceivePresetListJson(DataMap dataMapHolder) {
        String path;
        String presetsListJson = dataMapHolder.getString("presetsListJson");
        if (!TextUtils.isEmpty(presetsListJson)) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<PresetConfig>>() {
            }.getType();
            ArrayList<PresetConfig> presetsList = gson.fromJson(presetsListJson, type);
            DLog.i(TAG, "/presetsListJson, presetsList.size(): " + presetsList.size());
            for (PresetConfig pc : presetsList) {
                String cover_image = pc.getCoverImage();
                // String.split drops trailing empty tokens, so "x/y/" yields "y" as the file name;
                // an empty reference yields one empty token and so an empty cover.
                String tokens[] = cover_image.split("/");
                String fileName = tokens[tokens.length - 1];
                DLog.i(TAG, "/presetsListJson, fileName: " + fileName);
                if (!TextUtils.isEmpty(fileName) && writeStorageAvailable) {
                    cover_image = Uri.fromFile(Zik2AndroidWearApplication.getPresetImageFile(this, fileName)).toString();
                } else {
                    cover_image = "";
                }
                DLog.i(TAG, "/presetsListJson, cover_image: " + cover_image);
                pc.setCoverImage(cover_image);
            }
            mZikOptionsWear.setPresets(presetsList);
        } else {
            mZikOptionsWear.setPresets(null);
        }

        path = "action_update_my_presets";
        return path;
    }

    /**
     * Records the installed version code, so that sendVersionCode sends nothing more until the
     * version increases.
     */
    private void onReceiveWearInstallOrUpdate() {
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            mZikOptionsWear.setWearVersionCode(versionCode);
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        }
    }


    private void onReceiveUserLoggedIn(DataMap dataMapHolder) {
        boolean isLoggedIn = dataMapHolder
                .getBoolean("isUserLoggedIn");

        // A logout also clears the presets list so that the pages stop showing stale presets.
        if (!isLoggedIn) {
            mZikOptionsWear.setPresets(null);
        }
        DLog.d(TAG, "isUserLoggedIn: " + isLoggedIn);
        mZikOptionsWear.setUserLogined(isLoggedIn);
    }

    private void onReceiveUpdateAll(DataMap dataMapHolder) {
        String allValues = dataMapHolder.getString("zikOptionsWear");
        // A missing JSON string leaves the current options untouched.
        if (allValues != null) {
            Gson gson = new Gson();
            ZikOptionsFromPhone zikOptionsFromPhone = gson.fromJson(allValues, ZikOptionsFromPhone.class);
            mZikOptionsWear.updateAllValues(zikOptionsFromPhone);
        }
    }

    /**
     * Stores a preset image under the file name given in dataPath. When the file already exists,
     * nothing is fetched. Otherwise the asset is read asynchronously, decoded, written to the
     * file, and a presets broadcast follows. The return value is always empty, which tells
     * onDataChanged not to broadcast.
     */
    private String processingPresetsImages(DataMap dataMap) {
        String path;
        final String dataPath = dataMap.getString("dataPath");
        DLog.v(TAG, "/preset_image, fileName: " + dataPath);
        Asset assetData = dataMap.getAsset("assetData");
        path = "";
        if (dataPath != null) {
            final File file = Zik2AndroidWearApplication.getPresetImageFile(this, dataPath);
            if (file != null) {
                DLog.d(TAG, "/preset_image, file.exists(): " + file.exists());
                if (!file.exists()) {
                    DLog.i(TAG, "loadBitmapFromAsset");
                    if (assetData == null) {
                        DLog.e(TAG, "/preset_image, Asset must be non-null");
                    } else {
                        // convert asset into a file descriptor, the bitmap is written when it's ready
                        Wearable.DataApi.getFdForAsset(
                                mGoogleApiClient, assetData).setResultCallback(
                                new ResultCallback<DataApi.GetFdForAssetResult>() {
                                    @Override
                                    public void onResult(@NonNull DataApi.GetFdForAssetResult getFdForAssetResult) {
                                        // Runs later, after onDataChanged has returned, so the
                                        // preset list is refreshed by its own broadcast once the
                                        // bitmap is on disk.
                                        if (getFdForAssetResult.getStatus().isSuccess()) {
                                            InputStream assetInputStream = getFdForAssetResult
                                                    .getInputStream();

                                            if (assetInputStream == null) {
                                                DLog.w(TAG,
                                                        "onResult, Requested an unknown Asset.");
                                            } else {
                                                Bitmap bitmap = BitmapFactory
                                                        .decodeStream(assetInputStream);
                                                // The stream is closed right after decoding, before
                                                // the bitmap is written, and a close failure only
                                                // gets logged.
                                                try {
                                                    assetInputStream.close();
                                                } catch (IOException e) {
                                                    DLog.e(TAG, TAG, e);
                                                }
                                                Uri uri = Zik2AndroidWearApplication.writePresetBitmapToFile(bitmap, file);
                                                DLog.d(TAG, "/preset_image, onResult, uri: " + uri);
                                                notifyUI("action_update_my_presets");
                                            }
                                        } else {
                                            DLog.e(TAG,
                                                    "Failed to load bitmap from asset, status: "
                                                            + getFdForAssetResult.getStatus()
                                                            .getStatusMessage());
                                        }
                                    }
                                });
                    }
                } else {
                    // The image is already cached, so nothing is written and no broadcast is sent.
                    Uri uri = Uri.fromFile(file);
                    DLog.d(TAG, "/preset_image, file is exist, uri: " + uri);
                }
            } else {
                DLog.e(TAG, "/preset_image, file == null");
            }

        } else {
            DLog.e(TAG, "/preset_image, fileName == null");
        }
        return path;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Sends the action as an implicit broadcast with no extras; the pages re-read ZikOptionsWear
     * themselves. Null or empty actions are ignored, which is how handlers suppress a broadcast.
     */
    public void notifyUI(String action) {
        if (!TextUtils.isEmpty(action)) {
            DLog.i(TAG, "notifyUI: " + action);
            Intent intent = new Intent();
            intent.setAction(action);
            sendBroadcast(intent);
        }
    }

    /**
     * Receiver to get the current fragment position while MainActivity is visible.
     */
    private BroadcastReceiver mReceiverInFG = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reporting stays off for this move, because the position originally came from the
            // phone.
            if (CURRENT_FRAGMENT_POSITION_FOR_MAIN_ACTIVITY.equals(action)) {
                setCurrentFragmentPosition(false);
            }

        }
    };

    /**
     * Created during the activity's construction on the main thread, so the posted noise runnable
     * runs on the UI thread.
     */
    private Handler noiseRecodingHandler = new Handler();

    /**
     * Drives the native noise-control drawing on the GL thread. Creating the surface initialises
     * the library and loads its assets, a size change configures the view and then marks the noise
     * page ready, and destroying the surface disposes of the library.
     */
    class NoiseViewRenderer implements GLTextureView.Renderer {

        @Override
        public void onSurfaceDestroyed(GL10 gl) {
            DLog.d(TAG, "Noise..............onSurfaceDestroyed");
            NoiseControllerGL2JNILib.dispose();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            DLog.d(TAG, "Noise..............onSurfaceCreated");
            NoiseControllerGL2JNILib.init(false);
            NoiseControllerGL2JNILib.readResources(getResources().getAssets());
            NoiseControllerGL2JNILib.on_surface_created();
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            DLog.d(TAG, String.format("Noise..............onSurfaceChanged(%d x %d)", width, height));
            // Passes the surface size together with fixed arguments, then applies the theme
            // colour, turns auto-NC off, and re-applies the library's current mode so that a
            // recreated surface keeps it.
            NoiseControllerGL2JNILib.on_surface_changed(width, height, 1.5f, 0);
            NoiseControllerGL2JNILib.updateViewWithColor(AppConfig.getTheme());
            NoiseControllerGL2JNILib.setAutoNCEnabled(false);
            NoiseControllerGL2JNILib.setNoiseCancellationMode(NoiseControllerGL2JNILib.getCurrentNoiseCancellationMode());
            // The fragment is touched only on the UI thread; it is told that the GL view is ready
            // so it can push its state into it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NoiseCancellationFragmentWear noiseCancellationFragment = mMainFragmentAdapter.getNoiseCancellationFragment();
                    noiseCancellationFragment.setNoiseControllCreated(true);
                    noiseCancellationFragment.updateUI();
                }
            });
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            try {
                // Exceptions thrown during a frame are logged rather than propagated, so a failing
                // frame does not end the render thread.
                NoiseControllerGL2JNILib.on_draw_frame();
            } catch (Exception e) {
                DLog.e(TAG, "Noise: onDrawFrame error", e);
            }
        }
    }

    /**
     * Same lifecycle as the noise renderer for the equalizer library. The display density captured
     * in initUi is handed to the native side on each size change, after which the equalizer page
     * is marked ready on the UI thread.
     */
    class ThumbEqRenderer implements GLTextureView.Renderer {

        private float density;

        public ThumbEqRenderer(float density) {
            this.density = density;
        }

        @Override
        public void onSurfaceDestroyed(GL10 gl) {
            DLog.d(TAG, "Thumb..............onSurfaceDestroyed");
            ThumbEQGL2JNILib.dispose(0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            DLog.d(TAG, "Thumb..............onSurfaceCreated");
            ThumbEQGL2JNILib.init(0);
            ThumbEQGL2JNILib.readResources(getResources().getAssets());
            ThumbEQGL2JNILib.on_surface_created(0);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            DLog.d(TAG, String.format("Thumb..............onSurfaceChanged(%d x %d)", width, height));
            // Density is the DisplayMetrics.density read in onCreate; the first and last arguments
            // are fixed values.
            ThumbEQGL2JNILib.on_surface_changed(0, width, height, density, 0);
            ThumbEQGL2JNILib.updateViewWithColor(0, AppConfig.getTheme());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Fetches the fragment from the adapter again instead of using the
                    // mThumbEqualizerFragment field.
                    ThumbEqualizerFragmentWear thumbEqualizerFragmentWear = mMainFragmentAdapter.getThumbEqualizerFragment();
                    thumbEqualizerFragmentWear.setThumbGLSurfaceCreated(true);
                    thumbEqualizerFragmentWear.updateUI();
                }
            });
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            try {
                ThumbEQGL2JNILib.on_draw_frame(0);
            } catch (Exception e) {
                DLog.e(TAG, "Thumb: onDrawFrame error", e);
            }
        }
    }
}
