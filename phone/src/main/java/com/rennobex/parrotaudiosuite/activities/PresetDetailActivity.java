/*
 * Shows one preset taken from the detail slot of the shared CloudOptions: its image, description,
 * tags, author, like rating and a bottom button whose role switches between downloading the preset
 * and turning it on or off on the headset. changeBottomBtnState makes that choice from the login
 * state and from whether the preset is found in the local preset table by guid or by Zik id. A
 * download runs a four-second progress animation that sends the cloud request when it starts and
 * settles the UI in finishDownload when it ends. Results come back as broadcasts routed through
 * onActionReceive, which set succsefullDownload for finishDownload to read. Shared state lives in
 * the CloudOptions and ZikOptions singletons and in the preset table, and cloud work is started
 * through CloudManager events. The main receiver is registered in onResume and removed in onPause,
 * while the versions receiver lives from onCreate to onDestroy.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.dialogs.DownloadPresetAlertDialog;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.LikeRequest;
import com.rennobex.parrotaudiosuite.entity.LikesRating;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.PresetResponse;
import com.rennobex.parrotaudiosuite.entity.PresetVersions;
import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.entity.ZikOptions.DEVICE_TYPE;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.service.DownloadPresetRequest;
import com.rennobex.parrotaudiosuite.ui.FeaturedImageView;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.ui.PathEffectProgressBar;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** PresetDetailActivity
 * This activity display detail info about current selected preset
 */
@SuppressLint("InflateParams")
public class PresetDetailActivity extends BaseActivity {

    /**
     * Debug flag.
     */
    public static final boolean DEBUG = true;

    /**
     * Compared against guid and image values so that the literal text null is handled like a
     * missing value.
     */
    private static final String NULL = "null";

    /**
     * Preset type value that turns on the multi-version handling: the linked-preset lookup, the
     * version picker and the artist wording of the upgrade alert.
     */
    private static final String ARTIST = "artist";

    /**
     * String tag.
     */
    public static final String TUNED_BY_PRESET_GUID = "guid";

    /**
     * String tag of show author info.
     */
    public static final String SHOW_AUTHOR = "SHOW_AUTHOR";

    /**
     * Prefixes for the Zik version labels.
     */
    public static final String PARROT_ZIK = "Parrot Zik ";
    public static final String ZIK = "Zik ";

    /**
     * Tag for log.
     */
    public static final String TAG = "TunedByPresetDetailActivity";

    /**
     * Bottom bar animated from 0 to 100 during a download; it also holds the current click
     * listener, which is the download listener, the preset toggle listener or null while the
     * version dialog is open.
     */
    private ProgressBar downloadProgress;
    /**
     * Actions routed to onActionReceive; registered in onResume and unregistered in onPause.
     */
    IntentFilter intentFilter = new IntentFilter();
    /**
     * Holds only the available-versions action and is used for broadcastReceiverBG, which lives
     * from onCreate to onDestroy.
     */
    IntentFilter intentFilterBG = new IntentFilter();
    private ImageLoader imageLoader;
    /**
     * Container behind the bottom label; its background color shows the state (downloaded color,
     * theme color, or 0 while downloading) and it carries the spoken button description.
     */
    private LinearLayout progressBtn;
    RelativeLayout rlAuthor;
    ImageView imgArrow;
    private DisplayImageOptions options;
    private ParrotTextView discription;
    private ParrotTextView presetNameTv;
    private ParrotTextView presetAutorTv;
    private ImageView imgEnablePreset;
    private Connector mConnector;
    private FeaturedImageView artistImage;
    private TextView downloadTextView;
    private ObjectAnimator mProgressAnimator;
    private TablePresetAdapter tablePresetAdapter;
    /**
     * True from the start of a download until finishDownload or onDownloadError resets it;
     * onDownloadPresetClick ignores taps while it is set.
     */
    private boolean inProgress;
    /**
     * Set once the preset is stored locally, and sent to the headset when connected;
     * finishDownload picks its outcome from it and downloadClickListener does nothing while it is
     * true.
     */
    private boolean succsefullDownload;
    /**
     * Last loading dialog shown; dismissProgress closes it.
     */
    private ParrotProgressDialog progressDialog;
    /**
     * The preset on screen; it starts as the detail preset from CloudOptions and is replaced by
     * its table row, by a downloaded preset or by a linked version as the state changes.
     */
    private PresetConfig presetConfig;
    private ParrotTextView tvAvailableFor;
    private ParrotTextView tvPresetAvailable;
    private Resources resources;
    private ParrotTextView tvClickHere;
    private LinearLayout lnAds;
    private LinearLayout lnRating;
    /**
     * Spinner shown while a like or rating request is pending and hidden by updatePresetRating.
     */
    ProgressBar progressRating;
    PathEffectProgressBar ratingBar;
    /**
     * Taken from the need_update_available_in_detail extra; when false, isSyncCloud keeps the
     * single-preset result instead of checking every version.
     */
    protected boolean mIsNeedDownloadAvailable = true;
    /**
     * Version picker dialog; a previous instance no longer attached to an activity is dropped in
     * showDownloadPresetAlertDialog.
     */
    private DownloadPresetAlertDialog mDialog = null;
    /**
     * The shown preset at index 0 followed by its other versions; null until
     * updateZikVersionsTextView sees a non-empty version list.
     */
    private ArrayList<PresetConfig> mList = null;
    /**
     * Author name used in the title and the by-line: artist owner, else full name, else empty.
     */
    private String mAuthor;
    /**
     * Returned from onBackPressed; -1 equals RESULT_OK, and it becomes RESULT_CANCELED (0) once a
     * preset is toggled on the headset here.
     */
    private int mResultCode = -1;
    private static final List<String> QOBUZ_COUNTRIES = Arrays.asList(
            "FR", "BE", "CH", "LU", "DE", "AT", "GB", "IE", "NL");

    /**
     * Shared cloud state: the detail preset, outgoing requests, responses and fetched versions are
     * passed through it.
     */
    private CloudOptions mCloudOptions;
    /**
     * Shared headset state: device type, current preset id and the preset counter raised for
     * presets not sent to the headset.
     */
    private ZikOptions mZikOptions;
    /**
     * Taken from the SHOW_AUTHOR extra; when false displayContent hides the author row.
     */
    boolean mShowAuthor = true;

    /**
     * Spoken texts built once in onCreate: the activated and deactivated announcements, their
     * switch hints and the word appended to button descriptions.
     */
    String activated;
    String deactivated;
    String button;
    String contentDescActivated;
    String contentDescDeactivated;

    /**
     * Receives the available-versions answer requested in onCreate: closes the loading dialog,
     * then rebuilds the version list and the button.
     */
    BroadcastReceiver broadcastReceiverBG = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgress();
            updateZikVersionsTextView();
        }
    };

    /**
     * Called with the version picked in the version dialog; it downloads the guid of the first
     * mList entry whose version string matches that choice.
     */
    DownloadPresetAlertDialog.DownloadClickListener clickListener = new DownloadPresetAlertDialog
            .DownloadClickListener() {

        @Override
        public void onClick(ZikOptions.DEVICE_TYPE deviceType) {
            // Set before the guid lookup so that onDownloadPresetClick ignores further taps.
            inProgress = true;
            final String guid = getSelectedGuid(deviceType.toString());
            if (guid != null) {
                // Start animation.
                startAnimation(guid);
                // Update UI.
                downloadTextView.setText(getResources().getString(R.string.downloading)
                        .toUpperCase());
                // A background color of 0 is fully transparent, so the animating bar shows through
                // while downloading.
                progressBtn.setBackgroundColor(0);
            }
        }
    };


    /**
     * Click listener for preset button.
     */
    View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in order: preset sync in progress, no headset connection, then a version
            // differing from the headset's device type goes to onOtherPresetVersionClick; only a
            // matching version is toggled.
            if (mConnector.isZikSyncInProgress()) {
                ToastManager.show(PresetDetailActivity.this,
                                  getResources().getString(R.string.preset_sync_in_progress));
            } else if (!connector.isConnected()) {
                ToastManager.show(PresetDetailActivity.this, R.string.no_zik_connection);
            } else if (!presetConfig.getZikVersion().equals(
                    mZikOptions.getDeviceType().toString())) {
                onOtherPresetVersionClick();
            } else {
                // The toggle is sent first, then the button is redrawn from the flipped selected
                // flag.
                activatePreset();
                initPresetBtn();
            }
        }

    };

    /**
     * Click listener for preset downloading.
     */
    View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Blocked while either the headset or the cloud is syncing presets.
            if (mConnector.isZikSyncInProgress() || mCloudManager.isPresetSync()) {
                // Preset sync in progress. Show toast.
                ToastManager.show(PresetDetailActivity.this,
                                  getResources().getString(R.string.preset_sync_in_progress));
            } else {
                // A preset already stored needs no download, so the tap is ignored.
                if (!succsefullDownload) {
                    if (!NetworkUtil.isNetworkConnected(PresetDetailActivity.this)) {
                        // network not connected
                        AlertDialogManager.showNoInternetAlert(PresetDetailActivity.this).show();
                    } else {
                        // Login, version choice and the download itself are decided in
                        // onDownloadPresetClick.
                        onDownloadPresetClick();
                    }
                }
            }
        }
    };

    /**
     * Click listener for Ads.
     */
    View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opens the banner link in a viewing app; NO_HISTORY keeps that activity out of the
            // back stack.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setData(Uri.parse(presetConfig.getAdsUrl()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DLog.e(TAG, e.getMessage(), e);
                // When nothing can open the banner URL, the same intent is retried with the Qobuz
                // URL from resources.
                intent.setData(Uri.parse(getResources().getString(R.string.qobuz_url)));
                startActivity(intent);
            }
        }
    };

    /**
     * Click listener for Author click.
     */
    View.OnClickListener authorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtil.isNetworkConnected(PresetDetailActivity.this)) {
                // The author page reads the preset from CloudOptions, so it is stored there before
                // the page starts.
                mCloudOptions.setPresetConfigDetail(presetConfig);
                // Start user Presets.
                startActivity(new Intent(PresetDetailActivity.this, UserPresetsActivity.class));
            } else {
                // network not connected
                AlertDialogManager.showNoInternetAlert(PresetDetailActivity.this).show();
            }
        }
    };

    /**
     * Click listener for Like.
     */
    View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LikeRequest likeRequest = new LikeRequest();
            // The like state flips in the UI at once, before any network answer.
            btnLike.setSelected(!btnLike.isSelected());
            // Spoken feedback is sent only on API 17 and later.
            if (Build.VERSION.SDK_INT >= 17) {
                btnLike.setContentDescription(btnLike.isSelected()
                                                          ? getString(R.string.vo_liked_preset)
                                                          : getString(R.string.vo_not_liked_preset));
                btnLike.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            likeRequest.setLike(btnLike.isSelected());
            presetConfig.setLiked(btnLike.isSelected());

            // Stored in the table first, so the like is kept even when the preset has no guid or
            // there is no network.
            mTablePresetAdapter.update(presetConfig);
            // Presets without a guid are liked locally only; no request is made.
            if (presetConfig.getGuid() != null) {
                likeRequest.setPresetGuid(presetConfig.getGuid());
                saveLikeStatus(likeRequest);
            }
        }
    };

    /**
     * Call sends request if internet connection otherwise marks for send later.
     * @param likeRequest Like request.
     */
    private void saveLikeStatus(LikeRequest likeRequest) {
        // Online, the like is posted and a new rating requested in one cloud event. Offline, the
        // like is kept in the likes table with the user token so it can be sent later.
        if (NetworkUtil.isNetworkConnected(PresetDetailActivity.this)) { // network is connected
            mCloudOptions.setLikeRequest(likeRequest);
            // show progress
            progressRating.setVisibility(View.VISIBLE);
            // The rating part of the request needs the preset guid set in CloudOptions first.
            initLikeRatingParams();
            // The answer arrives as ACTION_GET_PRESET_RATING and is shown by updatePresetRating.
            mCloudManager.handleRequest(CloudManager.EVENT_POST_LIKE_GET_RATING);
        } else {
            tableLikesAdapter.replaceOrInsert(presetConfig, mCloudOptions.getUserToken());
        }
    }

    /**
     * Handle event action recieved from broadcast.
     * @param action Action name.
     */
    private void onActionReceive(String action) {
        // Maps each broadcast action to its handler; any action not listed is ignored.
        switch (action) {
            case "com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE":
            case "ACTION_SYNC_DATA_CLOUD":
            case "/api/audio/preset/current/get":
                // State changes, cloud sync and current-preset answers all just recompute the
                // bottom button.
                changeBottomBtnState();
                break;
            case "new_device_type":
                // A new headset type changes what the version checks compare against, so the whole
                // screen is rebuilt.
                recreate();
                break;
            case "/api/audio/preset/synchro/stop":
                onReceivePresetSynchroStop();
                break;
            case "download_preset":
                // After the downloaded preset is stored, the rating is refreshed as well.
                onReceiveActionDownloadPreset();
                requestLikeRating();
                break;
            case "new_zik_id_failed":
                // A failed id answer shows a toast and puts the button back into download state.
                ToastManager.show(this, R.string.preset_download_error);
                onDownloadError();
                break;
            case "new_zik_id":
                onReceiveNewZikId();
                break;
            case "ACTION_GET_PRESET_RATING":
                updatePresetRating();
                break;
            case "action_delete_preset":
                onReceiveDeletePreset();
                break;
            default:
                break;
        }
    }

    /**
     * Receiver on Broadcast actions.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onActionReceive(intent.getAction());
        }
    };

    /**
     * Reads the extras, loads the detail preset from CloudOptions, starts the versions request for
     * logged-in users, binds the views and fills the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIsNeedDownloadAvailable = extras.getBoolean("need_update_available_in_detail", true);
            mShowAuthor = extras.getBoolean(SHOW_AUTHOR, true);
        }

        mZikOptions = ZikOptions.getInstance(this);
        intentFilterBG.addAction("ACTION_GET_AVAIL_PRESET_V");
        mCloudOptions = CloudOptions.getInstance(this);
        this.tablePresetAdapter = new TablePresetAdapter(this);

        this.presetConfig = mCloudOptions.getPresetConfigDetail();
        // Without a preset there is nothing to show; returning here also skips all view setup.
        if (presetConfig == null) {
            finish();
            return;
        }
        // Versions are requested only for logged-in users, so broadcastReceiverBG may never be
        // registered; onDestroy tolerates that.
        if (mCloudOptions.isUserLogined()) { // user login
            registerReceiver(broadcastReceiverBG, intentFilterBG);
            // Cleared so the version checks do not use an earlier preset's list before the new
            // answer arrives.
            mCloudOptions.setPresetVersions(null);
            mCloudManager.handleRequest(CloudManager.EVENT_AVAIL_PRESET_VER);
            // The loading dialog stays until broadcastReceiverBG gets the versions answer.
            displayProgress("", getString(R.string.loading));

        }

        // Each text joins the preset word and the state with a space; the descriptions add a
        // period, a space and the switch hint after it.
        activated = getString(R.string.preset) + " " + getString(R.string.vo_activated);
        deactivated = getString(R.string.preset) + " " + getString(R.string.vo_deactivated);
        contentDescActivated = activated + ". " + getString(R.string.vo_switch_off);
        contentDescDeactivated = deactivated + ". " + getString(R.string.vo_switch_on);
        button = getString(R.string.button);

        // The navigation drawer stays locked closed on this screen.
        mDrawerLayout.setDrawerLockMode(DrawerLayout
                                                .LOCK_MODE_LOCKED_CLOSED);

        artistImage = (FeaturedImageView) findViewById(R.id.artist_image);
        artistImage.setMode(55);
        discription = (ParrotTextView) findViewById(R.id.description);
        presetNameTv = (ParrotTextView) findViewById(R.id.preset_name_text);
        presetAutorTv = (ParrotTextView) findViewById(R.id.preset_author_text);
        tvPresetAvailable = (ParrotTextView) findViewById(R.id.tv_available);
        tvAvailableFor = (ParrotTextView) findViewById(R.id.tv_available_for);
        downloadProgress = (ProgressBar) findViewById(R.id.progressBar2);
        mConnector = Connector.getInstance(this);
        progressRating = (ProgressBar) findViewById(R.id.progressRating);
        ratingBar = (PathEffectProgressBar) findViewById(R.id.ratingBar);
        lnRating = (LinearLayout) findViewById(R.id.lnRating);

        // When both the artist owner and the full name are empty, the author stays empty and the
        // title and by-line show an empty name.
        mAuthor = "";

        // Set author name.
        if (!TextUtils.isEmpty(presetConfig.getArtistOwner())) {
            mAuthor = presetConfig.getArtistOwner();
        } else if (!TextUtils.isEmpty(presetConfig.getFullname())) {
            mAuthor = presetConfig.getFullname();
        }

        rlAuthor = (RelativeLayout) findViewById(R.id.rlAuthor);
        imgArrow = (ImageView) findViewById(R.id.imgArrow);

        // Setup user label.
        if ("user".equals(presetConfig.getPresetType())) {
            // Only user presets have an author page, so only they get the arrow and the click
            // handler.
            imgArrow.setVisibility(View.VISIBLE);
            rlAuthor.setOnClickListener(authorClickListener);
        } else {
            imgArrow.setVisibility(View.INVISIBLE);
        }
        btnLike = (ImageButton) findViewById(R.id.btnLikePresetDetail);
        btnLike.setOnClickListener(likeClickListener);

        downloadTextView = (TextView) findViewById(R.id.bottom_progress);
        // Actions handled by onActionReceive; the filter is registered in onResume.
        intentFilter.addAction("download_preset");
        intentFilter.addAction("new_zik_id");
        intentFilter.addAction("new_zik_id_failed");
        intentFilter.addAction("new_device_type");
        intentFilter.addAction("com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE");
        intentFilter.addAction("/api/audio/preset/synchro/stop");
        intentFilter.addAction("ACTION_SYNC_DATA_CLOUD");
        intentFilter.addAction("ACTION_GET_AVAIL_PRESET_V");
        intentFilter.addAction("action_delete_preset");
        intentFilter.addAction("ACTION_GET_PRESET_RATING");
        intentFilter.addAction("/api/audio/preset/current/get");
        imgEnablePreset = (ImageView) findViewById(R.id.img_enable_preset);
        progressBtn = (LinearLayout) findViewById(R.id.lnProgressBtn);
        resources = getResources();
        tvClickHere = (ParrotTextView) findViewById(R.id.tv_ClickHere);
        lnAds = (LinearLayout) findViewById(R.id.lnAds);
        imageLoader = ImageLoader.getInstance();
        // Images are cached in memory and on disk and show transparent while loading or when
        // loading fails.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(android.R.color.transparent)
                .showImageOnLoading(android.R.color.transparent)
                .build();

        // The action bar layout supplies the delete and edit icons used by initActionbarButtons.
        initActionBar(R.layout.actionbar_preset_detail);
        hideDrawerIndicator();
        // The tag_filter placeholder in the title string is replaced by the author name.
        setTitle(getResources().getString(R.string.tuned_by_xxx)
                .replace(getString(R.string.tag_filter), mAuthor));

        // The country comes from the default locale's display name, which CloudOptions turns into
        // an ISO code for the banner check.
        String regionCode = mCloudOptions.getCurrentCountryISO(Locale.getDefault()
                                                               .getDisplayCountry());
        initAdsData(regionCode);
        // displayContent reads imgArrow visibility and mAuthor, so it must run after both are set
        // above.
        displayContent();
        addTagInfo();
    }

    /**
     * Announces the activation state on API 16 and later, reading the selected flag after it has
     * been flipped.
     */
    private void setAccessibilityText(PresetConfig presetItem, View view) {
        if (Build.VERSION.SDK_INT >= 16) {
            if (presetItem.isSelected()) {
                view.announceForAccessibility(activated);
            } else {
                view.announceForAccessibility(deactivated);
            }
        }
    }

    /**
     * Method setup banner.
     *
     * @param regionCode ISO code of country.
     */
    private void initAdsData(String regionCode) {
        // The banner shows only with a non-empty ads URL and a region among the nine listed
        // country codes; otherwise it is removed from the layout.
        if (!TextUtils.isEmpty(presetConfig.getAdsUrl())
                && !TextUtils.isEmpty(regionCode)
                && isQobuzAvailableInRegion(regionCode)) {
            tvClickHere.setText(getString(R.string.qobuz_suggest_1));
            lnAds.setOnClickListener(adClickListener);
        } else {
            lnAds.setVisibility(View.GONE);
        }
    }

    /**
     * Update artist object after synchronization.
     */
    private void onReceivePresetSynchroStop() {
        // After a headset sync the preset is reloaded from the table, so its zik id and flags
        // match the stored row.
        if (tablePresetAdapter.existsGUID(presetConfig.getGuid())) {
            presetConfig = tablePresetAdapter.fetchByGuid(presetConfig.getGuid());
        }

    }
    /**
     * Method toggles activation of the preset on Zik.
     */
    private void activatePreset() {
        // current preset id is -1 if nothing is selected
        mConnector.sendData("/api/audio/preset/activate", "?id=" + presetConfig.getZikId()
                + "&enable=" + (presetConfig.isSelected() ? 0 : 1));
        // The request above sends enable=0 when the preset is on and enable=1 when off; for zik id
        // 7 not selected it sends ?id=7&enable=1 and the current id becomes 7, and when selected
        // it sends ?id=7&enable=0 and the current id becomes -1.
        if (presetConfig.isSelected()) {
            mZikOptions.setCurrentPresetId(-1);
        } else {
            mZikOptions.setCurrentPresetId(presetConfig.getZikId());
        }
        // The flag flips only after the request and the current id have used the old value.
        presetConfig.setSelected(!presetConfig.isSelected());
        // Tells the caller, through onBackPressed, that a preset was toggled here.
        mResultCode = RESULT_CANCELED;
        setAccessibilityText(presetConfig, progressBtn);
        progressBtn.setContentDescription(downloadTextView.getText() + " " + button);
    }

    /**
     * Check country is contains in current country list.
     * @param country - ISO code of the country.
     * @return true if country is contains in current country list.
     */
    private static boolean isQobuzAvailableInRegion(String country) {
        return QOBUZ_COUNTRIES.contains(country);
    }

    /**
     * Method updates array contains information about available version of preset Zik.
     */
    public void updateZikVersionsTextView() {
        // Needs a non-empty version list; otherwise nothing changes.
        PresetVersions presetVersions = mCloudOptions.getPresetVersions();
        if ((presetVersions != null)
                && (presetVersions.getPresets() != null)
                && (!presetVersions.getPresets().isEmpty())) {
            List<PresetConfig> list = presetVersions.getPresets();
            // Copied so the shown preset can go first without changing the list held in
            // CloudOptions.
            mList = new ArrayList<>(list);
            mList.add(0, presetConfig);
            // The version text is written only while the headset is disconnected; with shown
            // version X and versions A and B it reads Parrot Zik X Parrot Zik A Parrot Zik B
            // followed by a trailing space.
            if (!connector.isConnected()) {
                StringBuilder listAvailZik = new StringBuilder();
                tvAvailableFor.setVisibility(View.VISIBLE);
                tvPresetAvailable.setText("");
                listAvailZik.append(PARROT_ZIK).append(presetConfig.getZikVersion()).append(" ");
                for (int i = 0; i < list.size(); i++) {
                    listAvailZik.append(PARROT_ZIK).append(list.get(i).getZikVersion()).append(" ");
                }
                tvPresetAvailable.setText(listAvailZik.toString());
            }
            // Recomputed because isSyncCloud can now use mList.
            changeBottomBtnState();
        }
    }

    /**
     * Show like or unlike button and set description.
     */
    public void updateBtnLike() {
        // Shows the stored liked flag; a later rating answer may overwrite it.
        btnLike.setSelected(presetConfig.isLiked());
        btnLike.setContentDescription(presetConfig.isLiked()
                                                  ? getString(R.string.vo_liked_preset)
                                                  : getString(R.string.vo_not_liked_preset));
    }

    /**
     * A four-second linear animation drives the bar from 0 to 100; the request is sent when it
     * starts and finishDownload runs when it ends, so the outcome is shown no earlier than four
     * seconds even if the answer is quicker.
     */
    private void startAnimation(final String guid) {
        // Configure data.
        mProgressAnimator = ObjectAnimator.ofInt(downloadProgress, "progress", 0, 100);
        mProgressAnimator.setDuration(4000);
        mProgressAnimator.setInterpolator(new LinearInterpolator());
        mProgressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                // Download preset.
                sendDownloadPresetRequest(guid);
            }

            // ObjectAnimator also calls onAnimationEnd after cancel, so cancelling in download
            // still reaches finishDownload.
            @Override
            public void onAnimationEnd(Animator animation) {
                // Update UI.
                finishDownload();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Start animation.
        mProgressAnimator.start();
    }

    /**
     * Stores the guid in a DownloadPresetRequest in CloudOptions and asks the cloud manager to
     * fetch it; the fetched preset is handled by onReceiveActionDownloadPreset on the
     * download_preset broadcast.
     */
    private void sendDownloadPresetRequest(String guid) {
        // Configure request.
        DownloadPresetRequest downloadPresetRequest = new DownloadPresetRequest();
        downloadPresetRequest.setGuid(guid);
        mCloudOptions.setDownloadPresetRequest(downloadPresetRequest);
        // Download preset.
        mCloudManager.handleRequest(CloudManager.EVENT_GET_DOWNLOAD_PRESET);
    }

    /**
     * Show dialog for downloading preset.
     * @param activity - parent activity.
     * @param fragmentManager - parent fragmentManager.
     */
    protected void showDownloadPresetAlertDialog(final Activity activity,
                                                 final FragmentManager fragmentManager) {
        // Without versions there is nothing to choose from, so no dialog is shown.
        PresetVersions presetVersions = mCloudOptions.getPresetVersions();
        if ((presetVersions == null)
                || (presetVersions.getPresets() == null)
                || (presetVersions.getPresets().isEmpty())) {
            // empty presets list. Return.
            return;
        }
        // A dialog no longer attached to an activity is dismissed and dropped before a new one is
        // made.
        if (mDialog != null && (mDialog.getActivity() == null)) {
            mDialog.dismissAllowingStateLoss();
            mDialog = null;
        }

        // The screenshot becomes the dialog background.
        Bitmap screenshot = takeScreenShot(activity);

        mDialog = new DownloadPresetAlertDialog();
        mDialog.setBackgroundBitmap(screenshot);
        // Set default visibility of download dialog views.
        mDialog.setDownloadZik2Visibility(View.GONE);
        // Both rows start hidden; setDialogItemsVisibility reveals a row for each version not yet
        // stored.
        mDialog.setDownloadZik3Visibility(View.GONE);
        mDialog.setDismissDialogListener(new DownloadPresetAlertDialog.DismissDialogListener() {
            @Override
            public void onDismissDialog() {
                // onDownloadPresetClick clears the bar's listener while the dialog is open;
                // dismissing the dialog puts the download listener back.
                downloadProgress.setOnClickListener(downloadClickListener);
            }
        });
        // mList holds the shown preset at index 0, so it can reveal a row too.
        for (PresetConfig config : mList) {
            setDialogItemsVisibility(config);
        }
        mDialog.setClickListener(clickListener);
        mDialog.setCancelable(true);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(mDialog, "ALERT_DIALOG_FRAGMENT");
        // Allowing state loss lets the commit run even after the activity state has been saved.
        ft.commitAllowingStateLoss();

    }

    private void setDialogItemsVisibility(PresetConfig config) {
        // A CUBA version missing from the table reveals the Zik2 row and an EVO version missing
        // reveals the Zik3 row; stored versions and other versions change nothing.
        if (config.getZikVersion().equals(DEVICE_TYPE.CUBA.toString())
                && !tablePresetAdapter.existsGUID(config.getGuid())) {
            mDialog.setDownloadZik2Visibility(View.VISIBLE);
        } else if (config.getZikVersion().equals(DEVICE_TYPE.EVO.toString())
                && !tablePresetAdapter.existsGUID(config.getGuid())) {
            mDialog.setDownloadZik3Visibility(View.VISIBLE);
        }
    }

    /**
     * Call request to server to get rating and call likes.
     */
    public void requestLikeRating() {
        // Only logged-in, online users request the rating; the spinner stays until
        // updatePresetRating hides it.
        if (mCloudOptions.isUserLogined() && NetworkUtil.isNetworkConnected(this)) {
            progressRating.setVisibility(View.VISIBLE);
            initLikeRatingParams();
            mCloudManager.handleRequest(CloudManager.EVENT_GET_LIKES_RATING);
        }
    }

    /**
     * Initialize params for request.
     */
    private void initLikeRatingParams() {
        // The request object carries only the preset guid.
        LikesRating likesRating = new LikesRating();
        likesRating.setPresetGuid(presetConfig.getGuid());
        mCloudOptions.setLikesRating(likesRating);
    }

    /**
     * Get preset guid Selected Zik
     *  @param zik String with name selected Zik
     *
     */
    private String getSelectedGuid(String zik) {
        // Returns the guid of the first mList entry whose version equals zik, or null when none
        // matches; index 0 is the shown preset, so it wins when its version matches.
        String guid = null;
        for (PresetConfig config : mList) {
            if (config.getZikVersion().equals(zik)) {
                guid = config.getGuid();
                break;
            }
        }
        return guid;
    }

    /**
     * Displays progress dialog.
     *
     * @param title   Title for progress dialog.
     * @param message Message that will be shown on progress dialog.
     */
    public void displayProgress(String title, String message) {
        // Cancelable, also by touching outside, so a slow answer does not hold the user on the
        // dialog.
        progressDialog = ParrotProgressDialog.show(this, title, message);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Dismiss progress dialog.
     */
    public void dismissProgress() {
        // Does nothing when no dialog was ever shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void initActionbarButtons(boolean isShow) {

        // Delete and edit icons come from the action bar layout and are shown only for a stored
        // preset.
        ImageView btnDelete = (ImageView) findViewById(R.id.delete_button);
        ImageView btnEdit = (ImageView) findViewById(R.id.edit_button);
        if (isShow) {
            btnDelete.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.VISIBLE);

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlertDeleteDialog();
                }
            });

            btnEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Editing needs a connected headset.
                    if (!mZikOptions.isConnected()) {
                        //Not to call producer mode if Zik does not connected
                        ToastManager.show(PresetDetailActivity.this, R.string.no_zik_connection);
                    } else {
                        // Producer mode gets a copy flagged as copied, so the shown preset object
                        // is not changed.
                        PresetConfig presetConfigforUpdate = new PresetConfig(presetConfig);
                        presetConfigforUpdate.setCopied(true);
                        mCloudOptions.setPresetConfig(presetConfigforUpdate);
                        Intent intent = new Intent(PresetDetailActivity.this,
                                ProducerModeActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } else {
            btnDelete.setVisibility(View.INVISIBLE);
            btnEdit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Delete preset here and into the connected Zik if exists
     */
    private void deletePreset() {
        // Removes the preset from the headset, then locally and in the cloud; the preset is also
        // set in CloudOptions before any request is made.
        final PresetConfig pp = presetConfig;
        mCloudOptions.setPresetConfig(pp);
        // Connected: the current preset id is cleared if this preset is on, then a remove is sent
        // by zik id. Disconnected: only the preset counter is raised.
        if (mConnector.isConnected()) {
            if (pp.isSelected()) {
                mZikOptions.setCurrentPresetId(-1);
            }
            mConnector.sendData("/api/audio/preset/remove", "?id=" + pp.getZikId());
        } else {
            mZikOptions.setPresetCounter(mZikOptions.getPresetCounter() + 1);
        }
        try {
            // A missing guid or the literal text null means the preset has no cloud copy: the row
            // is deleted by local id and removePending then marks the same id.
            if ((pp.getGuid() == null) || NULL.equals(pp.getGuid())) {
                //delete preset without guid
                tablePresetAdapter.delete(String.valueOf(pp.getId()));
                removePending();

            } else {
                // Offline: the row is marked for deletion and the pending cloud action counter
                // goes up by one.
                if (!NetworkUtil.isNetworkConnected(PresetDetailActivity.this)) {
                    //network is not connected. Mark it for sync delete later
                    tablePresetAdapter.updateforDelete(String.valueOf(pp.getId()));
                    mCloudOptions.setCloudPresetActionsCounter(
                            mCloudOptions.getCloudPresetActionsCounter() + 1);

                } else {
                    // show progress dialog
                    displayProgress("", getString(R.string.loading));
                    // Online: the cloud delete runs and its answer arrives as
                    // action_delete_preset, where onReceiveDeletePreset closes the screen.
                    mCloudManager.handleRequest(CloudManager.EVENT_DELETE_PRESET);

                }

            }

        } catch (Exception e) {
            // A failure is logged and its message shown as a toast; the screen stays open.
            DLog.e(TAG, TAG, e);
            ToastManager.show(PresetDetailActivity.this, e.getMessage());
        }

    }

    /**
     * Marks the current preset for deletion.
     */
    public void removePending() {
        // Marks the current preset's table row, found by its local id, for deletion.
        final int id = presetConfig.getId();
        tablePresetAdapter.updateforDelete(String.valueOf(id));

    }

    /**
     * Changes state of bottom button depending on preset is or not in list.
     */
    private void changeBottomBtnState() {
        // Rebuilds the bottom button: with a login and a stored preset it becomes an enable or
        // disable switch, otherwise it becomes a download button.
        boolean syncCloud = false;
        // Reset first, so only the stored branch below can set it again.
        succsefullDownload = false;
        DLog.i(TAG, "changeBottomBtnState CHOSEN getGuid "
                + presetConfig.getGuid() + " " +presetConfig.getName() + " getZik_id "+presetConfig.getZikId());
        if (tablePresetAdapter.existsGUID(presetConfig.getGuid())) {
            // The table row replaces the detail copy, so the checks below use the stored data.
            syncCloud = true;
            // get extendet info
            presetConfig = tablePresetAdapter.fetchByGuid(presetConfig.getGuid());
        }
        DLog.e("PresetDetailActivity", "changeBottomBtnState mZikOptions.getDeviceType() " +
                mZikOptions.getDeviceType().toString());
        PresetVersions presetVersions = mCloudOptions.getPresetVersions();
        // isSyncCloud can turn a stored result false when every version must be stored.
        syncCloud = isSyncCloud(presetVersions, syncCloud);

        DLog.i(TAG, "changeBottomBtnState CURRENT getGuid "
                + presetConfig.getGuid()  +" " +presetConfig.getName() + " getZik_id "+presetConfig.getZikId());
        // A preset found only by its zik id also counts as stored.
        boolean syncZik = tablePresetAdapter.existsZikId(presetConfig.getZikId());
        DLog.e("com.rennobex.parrotaudiosuite.activities_TunedByPresetDetailActivity.java",
                "changeBottomBtnState syncZik " + syncZik);
        // Both branches need a login: logged out, even a stored preset shows the download button.
        if (mCloudOptions.isUserLogined() && (syncCloud || syncZik)) {
            this.succsefullDownload = true;
            progressBtn.setBackgroundColor(AppConfig.getColor(this, R.attr.preset_downloaded_color));
            // Selected only when the headset's current id is positive, equals the preset's zik id
            // and the preset version equals the device type; current id 7 with zik id 7 and the
            // same version gives selected, current id -1 gives not selected.
            int onPresetId = mZikOptions.getCurrentPresetId();
            presetConfig.setSelected(onPresetId > 0 && presetConfig.getZikId()==
                    mZikOptions.getCurrentPresetId()
                    && presetConfig.getZikVersion().equals(mZikOptions.getDeviceType().toString())
                    );
            initPresetBtn();
            // Taps now toggle the preset instead of downloading it.
            downloadProgress.setOnClickListener(presetClickListener);
            initActionbarButtons(true);
            setLikeButtonVisibility(View.VISIBLE);
        } else {
            progressBtn.setBackgroundColor(AppConfig.getColor(this, R.attr.theme_second_color));
            downloadTextView.setText(getResources().getString(R.string.download_preset)
                    .toUpperCase());
            progressBtn.setContentDescription(getResources().getString(R.string.download_preset)
                    + " " + button);
            // Taps now start the download flow.
            downloadProgress.setOnClickListener(downloadClickListener);
            imgEnablePreset.setVisibility(View.GONE);
            initActionbarButtons(false);
            setLikeButtonVisibility(View.INVISIBLE);
        }

    }

    /**
     * Check synchronization with cloud.
     * @param presetVersions Preset versions.
     * @param taken Synchronized flag.
     * @return True if all preset versions are synchronized.
     */
    private boolean isSyncCloud(final PresetVersions presetVersions, boolean taken) {
        // Starts from taken; when the artist, version-list and no-device conditions hold, mList is
        // set and downloads are allowed, the result is true only if taken was true and every mList
        // entry's guid is in the table. One missing entry makes it false for good. The loop
        // variable hides the field presetConfig.
        boolean isCloudSync = taken;
        if (isNeedShowVersionsDialog(presetVersions) && mIsNeedDownloadAvailable
                && (mList != null)) {
            for (PresetConfig presetConfig : mList) {
                if (isCloudSync
                        && tablePresetAdapter.existsGUID(presetConfig.getGuid())) {
                    isCloudSync = true;
                } else {
                    isCloudSync = false;
                }
            }
        }
        return isCloudSync;
    }

    /**
     * Check version dialog for showing is need.
     * @param presetVersions Preset versions.
     * @return True - show dialog, false otherwise.
     */
    private boolean isNeedShowVersionsDialog(PresetVersions presetVersions) {
        // True for an artist preset with a non-empty version list while no headset type is known
        // (NO_DEVICE).
        return ARTIST.equals(presetConfig.getPresetType())
            && isPresetVersionNotEmpty(presetVersions)
            && mZikOptions.getDeviceType().equals(DEVICE_TYPE.NO_DEVICE);
    }

    /**
     * Set like button visibility.
     * @param visibility Like button visibility.
     */
    private void setLikeButtonVisibility(int visibility) {
        // Without a profile the current guid is empty, so any non-empty owner guid differs from
        // it.
        ProfileInfo profileInfo = mCloudOptions.getProfile();
        String curUserGuid = "";
        if (profileInfo != null) {
            curUserGuid = profileInfo.getGuid();
        }

        // The like button shows only when the owner guid is set and differs from the user's, the
        // preset is not a copy and a headset type is known; otherwise it is hidden whatever
        // visibility was passed.
        if (isPresetCreatedByThisUser(curUserGuid)
                && !presetConfig.isCopied()
                && !mZikOptions.getDeviceType().equals(DEVICE_TYPE.NO_DEVICE)) {
            btnLike.setVisibility(visibility);
        } else {
            btnLike.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Check the preset has an owner other than the given user.
     * @param curUserGuid Current user guid.
     * @return True if the preset has an owner guid that differs from the given one.
     */
    private boolean isPresetCreatedByThisUser(String curUserGuid) {
        // Returns false for a null or empty owner guid.
        return (presetConfig.getUserGuid() != null)
                && (!presetConfig.getUserGuid().isEmpty())
                && !presetConfig.getUserGuid().equals(curUserGuid);
    }

    //method display dialog for delete preset
    public void showAlertDeleteDialog() {
        // check for already open alert dialog
        if ((alertDialog == null) || !(alertDialog.isShowing())) {
            // create alertDialog yes/no and set listeners
            String msg = getString(R.string.confirm_delete);
            // The check above skips this when a dialog is already showing, so repeated taps do not
            // stack dialogs.
            View.OnClickListener onYesClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alertDialog.dismiss(); // dismiss alert
                    deletePreset();
                }
            };
            alertDialog = AlertDialogManager.getAlertYesNoButtons(PresetDetailActivity.this, msg,
                                                                  onYesClick);
            alertDialog.show(); // show alert
        }
    }

    /**
     * Shows user that something is going to change and get response of yes that means something
     * is going to change.
     *
     * @param config User's configuration of sound.
     */
    public void showAlertDialog(final PresetConfig config) {
        // check for already open alert dialog
        if ((alertDialog == null) || !(alertDialog.isShowing())) {
            // create alertDialog yes/no and set listeners
            String msg;
            // Artist presets use the artist wording with the shown preset's version as the created
            // version; other types use the passed preset's version. The current version is the
            // device type string.
            if (ARTIST.equals(config.getPresetType())) {
                msg = getString(R.string.preset_artist_upgrade)
                        .replace(getString(R.string.tag_created_zik),
                                presetConfig.getZikVersion())
                        .replace(getString(R.string.tag_current_zik),
                                mZikOptions.getDeviceType().toString());
            } else {
                 msg = getString(R.string.preset_upgrade)
                        .replace(getString(R.string.tag_created_zik),
                                config.getZikVersion())
                        .replace(getString(R.string.tag_current_zik),
                                mZikOptions.getDeviceType().toString());
            }
            View.OnClickListener onYesClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alertDialog.dismiss(); // dismiss alert
                    // Artist: the linked version becomes the shown preset and the detail preset in
                    // CloudOptions, the screen is redrawn, and the download listener is run
                    // directly with a null view, which it does not read.
                    if (ARTIST.equals(config.getPresetType())) {
                        mCloudOptions.setPresetConfigDetail(config);
                        presetConfig = config;
                        changeBottomBtnState();
                        displayContent();
                        downloadClickListener.onClick(null);
                    } else {
                        // Other types: a copy flagged as copied is handed to producer mode.
                        PresetConfig presetConfigforUpdate = new PresetConfig(config);
                        presetConfigforUpdate.setCopied(true);
                        mCloudOptions.setPresetConfig(presetConfigforUpdate);
                        Intent intent = new Intent(PresetDetailActivity.this,
                                ProducerModeActivity.class);
                        startActivity(intent);
                    }
                }
            };
            alertDialog = AlertDialogManager.getAlertYesNoButtons(PresetDetailActivity.this, msg,
                                                                  onYesClick);
            alertDialog.show(); // show alert
        }
    }

    /**
     * Search Preset attached to current zik for update.
     * If reference is null no preset attached.
     * @return Attached preset.
     */
    private PresetConfig findLinkedPreset() {
        // Returns the first version whose Zik version equals the current device type string, or
        // null when none matches or the list is empty.
        PresetVersions presetVersions = mCloudOptions.getPresetVersions();
        PresetConfig presetConfigForUpdate = null;
        if ((presetVersions == null)
                || (presetVersions.getPresets() == null)
                || (presetVersions.getPresets().isEmpty())) {
            // empty presets list. Return;
            return presetConfigForUpdate;
        }
        String zikVersion = mZikOptions.getDeviceType().toString();
        for (int i = 0; i < presetVersions.getPresets().size(); i++) {
            if (presetVersions.getPresets().get(i).getZikVersion().equals(zikVersion)) {
                presetConfigForUpdate = presetVersions.getPresets().get(i);
                break;
            }
        }
        return presetConfigForUpdate;
    }

    /**
     * Method checks another Preset and sends Alert message if exist and PresetType ARTIST
     * or sends message of impossible action if Preset is another.
     */
    private void onOtherPresetVersionClick() {

        // Artist: if the matching version is stored, its table row replaces the shown preset and
        // the preset click runs again with it; if it is not stored, the upgrade alert offers it;
        // with no matching version nothing happens. Other types: the alert offers editing a copy.
        if (presetConfig.getPresetType().equals(ARTIST)) {
            PresetConfig presetConfigForUpdate = findLinkedPreset();
            if (presetConfigForUpdate != null) {
                if (tablePresetAdapter.existsGUID(presetConfigForUpdate.getGuid())) {
                    presetConfig = tablePresetAdapter.fetchByGuid(presetConfigForUpdate.getGuid());
                    presetClickListener.onClick(null);
                    mResultCode = RESULT_CANCELED;
                } else {
                    // The matching version is not stored yet, so the alert offers to download it.
                    showAlertDialog(presetConfigForUpdate);
                }
            }
        } else {
            showAlertDialog(presetConfig);
        }

    }

    /**
     * Click listener to download preset to zik.
     */
    private void onDownloadPresetClick() {
        // Logged out: the login screen opens for a result, and onActivityResult retries the tap.
        if (mCloudOptions.isUserLogined()) { // user login
            // check is in download action
            if (!inProgress) {
                // With several versions and no known headset type the user picks a version in the
                // dialog; the bar's listener is cleared so it cannot be tapped again while the
                // dialog is up.
                if (isPresetVersionNotEmpty(mCloudOptions.getPresetVersions())
                        && mZikOptions.getDeviceType().equals(DEVICE_TYPE.NO_DEVICE)) {
                    showDownloadPresetAlertDialog(PresetDetailActivity.this, getFragmentManager());
                    downloadProgress.setOnClickListener(null);
                } else {
                    // Otherwise the shown preset's own guid is downloaded.
                    inProgress = true;
                    if (presetConfig.getGuid() != null) {
                        // Start animation.
                        startAnimation(presetConfig.getGuid());
                        // Update UI.
                        downloadTextView.setText(getResources().getString(R.string.downloading)
                                                         .toUpperCase());
                        progressBtn.setContentDescription(getResources().getString(
                                R.string.downloading) + " " + button);
                        progressBtn.setBackgroundColor(0);
                    }
                }
            }
        } else {
            // show login screen
            Intent intent = new Intent(this, LoginActivity.class);
            // Request code 1; onActivityResult acts only on RESULT_OK and does not read the code.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Check preset versions for not empty.
     * @param presetVersions Tag version object.
     * @return True - object exists and not empty, false otherwise.
     */
    private boolean isPresetVersionNotEmpty(final PresetVersions presetVersions) {
        return (presetVersions != null)
                && (presetVersions.getPresets() != null)
                && (!presetVersions.getPresets().isEmpty());
    }

    /**
     * Shows the switch-on or switch-off state from the selected flag.
     */
    private void initPresetBtn() {
        if (presetConfig.isSelected()) {
            // set enable
            setEnabledBtnState();
        } else {
            // set disable
            setDisabledBtnState();
        }
    }

    /**
     * Preset on: the switch-on image comes from the theme and the label offers disabling.
     */
    private void setEnabledBtnState() {
        imgEnablePreset.setVisibility(View.VISIBLE);
        imgEnablePreset.setImageDrawable(ContextCompat.getDrawable(
                this, AppConfig.getImageResourceId(this, R.attr.switch_on_preset)));
        downloadTextView.setText(resources.getString(R.string.disable_preset).toUpperCase());
        progressBtn.setContentDescription(resources.getString(R.string.disable_preset)
                                                  + " " + button);
    }

    /**
     * Preset off: the fixed switch-off image is shown and the label offers enabling.
     */
    private void setDisabledBtnState() {
        imgEnablePreset.setVisibility(View.VISIBLE);
        imgEnablePreset.setImageDrawable(ContextCompat.getDrawable(
                this, R.drawable.switch_off_preset));
        downloadTextView.setText(resources.getString(R.string.enable_preset).toUpperCase());
        progressBtn.setContentDescription(resources.getString(R.string.enable_preset)
                                                  + " " + button);
    }

    /**
     * Only a RESULT_OK answer, such as from the login screen, matters: the button is rebuilt and,
     * if the preset is still not stored, a click on the bar runs whichever listener
     * changeBottomBtnState set, which is then the download listener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            changeBottomBtnState();
            if (!succsefullDownload) {
                downloadProgress.performClick();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Displays main data like artist, album etc.
     */
    private void displayContent() {

        // Featured image first, then cover image, each skipped when empty or the literal null;
        // with neither, a fixed placeholder is shown.
        if (!TextUtils.isEmpty(presetConfig.getFeaturedImage())
                && !NULL.equals(presetConfig.getFeaturedImage())) {

            imageLoader.displayImage(presetConfig.getFeaturedImage(), artistImage, options);

        } else if (!TextUtils.isEmpty(presetConfig.getCoverImage())
                && !NULL.equals(presetConfig.getCoverImage())) {

            imageLoader.displayImage(presetConfig.getCoverImage(), artistImage, options);

        } else {
            // preset without image
            artistImage.setImageResource(R.drawable.no_image_tuned_by_preset_detail);
        }

        discription.setText(presetConfig.getDescription());

        // An empty name leaves whatever text the view already has.
        if (!TextUtils.isEmpty(presetConfig.getName())) {
            presetNameTv.setText(presetConfig.getName());
        }
        // Set author name.
        if (mShowAuthor) {
            // The owner-name placeholder in by_xxx is replaced by mAuthor.
            String author = getString(R.string.by_xxx).replace(getString(R.string.tag_owner_name),
                    mAuthor);
            presetAutorTv.setText(author);
            setAccessibilityAuthorText(author);
        } else {
            rlAuthor.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set accessibility text for author.
     * @param author Announcing text.
     */
    private void setAccessibilityAuthorText(String author) {
        // If author has arrow then props to announce "button".
        // Otherwise just announce name.
        if (imgArrow.getVisibility() == View.VISIBLE) {
            // A visible arrow means the row is clickable, so the description adds the word for
            // button.
            presetAutorTv.setContentDescription(author + " " + button);
        } else {
            presetAutorTv.setContentDescription(author);
        }
    }

    /**
     * Handles the cloud delete answer: closes the loading dialog, marks the row for deletion
     * unless the response has a guid and isResult is true, in which case it only logs, and closes
     * the screen in every case.
     */
    private void onReceiveDeletePreset() {
        dismissProgress();
        PresetResponse presetResponse = mCloudOptions.getPresetResponse();
        if ((presetResponse != null) && (presetResponse.getGuid() != null)) {
            if (presetResponse.isResult()) {
                DLog.e("PresetDetailActivity", "onReceive presetResponse error");
            } else {
                removePending();
            }

        } else {
            removePending();
        }
        finish();
    }


    /**
     * On action receive new zik id.
     */
    private void onReceiveNewZikId() {
        // The download counts as done once the headset reports a new id; if the animation has
        // already ended the UI is finished here, otherwise the animation end does it.
        succsefullDownload = true;
        // Check and update UI.
        if (mProgressAnimator != null && !mProgressAnimator.isRunning()) {
            finishDownload();
        }
        DLog.i(TAG, "mZikOptions.getLastSyncZikId() "
                + mZikOptions.getLastSyncZikId());
        // Keeps the id the headset gave, so later activation and removal use it.
        presetConfig.setZikId(mZikOptions.getLastSyncZikId());
        mWearConnection.sendPresetsToWear(PresetDetailActivity.this);
    }

    /**
     * On action receive download preset.
     */
    private void onReceiveActionDownloadPreset() {
        // The request set in sendDownloadPresetRequest holds the fetched preset; when present it
        // replaces the shown one before being stored.
        DownloadPresetRequest dr = mCloudOptions.getDownloadPresetRequest();
        if ((dr.getPreset() != null)) {
            presetConfig = dr.getPreset();
        }
        download();
    }

    /**
     * On action download error occur.
     */
    private void onDownloadError() {
        succsefullDownload = false;
        // Once the animation has ended, this ends the download (finishDownload itself comes here
        // on a failure).
        if (mProgressAnimator != null && !mProgressAnimator.isRunning()) {
            inProgress = false;
        }
        // change
        progressBtn.setBackgroundColor(AppConfig.getColor(this, R.attr.theme_second_color));
        // Back to download state: theme color, label, spoken description and download listener.
        downloadTextView.setText(getResources().getString(R.string.download_preset).toUpperCase());
        progressBtn.setContentDescription(getResources().getString(R.string.download_preset)
                + " " + button);
        downloadProgress.setOnClickListener(downloadClickListener);
    }

    /**
     * Get rating for this preset and show.
     */
    private void updatePresetRating() {
        // Hides the spinner and applies the rating held in CloudOptions; a rating of 80 sets the
        // bar to 80 and the description to the like_rating text, a space and 80%. The returned
        // liked flag overrides the stored one in the UI and the table.
        progressRating.setVisibility(View.INVISIBLE);
        LikesRating likesRating = mCloudOptions.getLikesRating();
        if (likesRating != null) {
            ratingBar.setProgress(likesRating.getLikesRating(), true);
            lnRating.setContentDescription(getString(R.string.like_rating) + " "
                    + likesRating.getLikesRating() + "%");
            btnLike.setSelected(likesRating.isCurrentUserLiked());
            presetConfig.setLiked(likesRating.isCurrentUserLiked());
            tablePresetAdapter.update(presetConfig);
            btnLike.setContentDescription(presetConfig.isLiked()
                    ? getString(R.string.vo_liked_preset)
                    : getString(R.string.vo_not_liked_preset));
        }
    }

    /**
     * Recomputes the button before listening, registers the receiver, shows any rating already
     * held in CloudOptions, then requests a fresh one.
     */
    @Override
    protected void onResume() {
        changeBottomBtnState();
        registerReceiver(receiver, intentFilter);
        updatePresetRating();
        requestLikeRating();
        updateBtnLike();
        mAnalytics.trackScreen("Preset Detail");
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            // Wrapped because unregistering a receiver that is not registered throws.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        }
        mAnalytics.logMyPresetsGroup();
        mAnalytics.trackTime("Preset Detail", "Presets",
                mTimeTracker.getDuration());
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Returns mResultCode: RESULT_OK unless a preset was toggled here.
        setResult(mResultCode);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        try {
            // broadcastReceiverBG is registered only for logged-in users, so this can throw and is
            // caught.
            unregisterReceiver(broadcastReceiverBG);
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_tuned_by_preset_detail;
    }

    /**
     * After animation is finished.
     */
    private void finishDownload() {
        // Runs when the animation ends. The bar switches to the toggle listener; connected and
        // stored shows the preset as stored and off, stored while disconnected recomputes the
        // whole button, and a failure resets to download state.
        downloadProgress.setOnClickListener(presetClickListener);
        inProgress = false;
        // Check result.
        if (succsefullDownload && mConnector.isConnected()) { // have been downloaded
            progressBtn.setBackgroundColor(AppConfig.getColor(this,
                    R.attr.preset_downloaded_color));
            setDisabledBtnState();
            initActionbarButtons(true);
            // The like button appears only when a headset type is known.
            if (!mZikOptions.getDeviceType().equals(DEVICE_TYPE.NO_DEVICE)) {
                btnLike.setVisibility(View.VISIBLE);
            }
        } else if (succsefullDownload) {
            changeBottomBtnState();
        } else {
            onDownloadError();
        }
    }

    /**
     * Reset download on error.
     */
    private void resetDownload() {
        // Puts the button back into download state with the bar left full at 100.
        inProgress = false;
        downloadProgress.setProgress(100);
        downloadTextView.setText(getResources().getString(R.string.download_preset).toUpperCase());
        progressBtn.setContentDescription(getResources().getString(R.string.download_preset)
                + " " + button);
    }

    /**
     * Try sending current preset to connected zik or counts it as
     * added by connection lost part.
     */
    private void trySendPresetToZik() {
        // If sending throws, the preset counter is raised, the same as for a preset stored while
        // disconnected.
        try {
            mConnector.sendData("/api/audio/preset/download", presetConfig.toZikStringDownload());
        } catch (Exception e) {
            mZikOptions.setPresetCounter(mZikOptions.getPresetCounter() + 1);
            DLog.e(TAG, TAG, e);
        }
    }

    /**
     * Method sends preset to Zik.
     */
    private void download() {
        // Connected: the preset is stored and sent, and the headset's new id arrives as
        // new_zik_id. Disconnected: it is stored, the preset counter is raised and success is set,
        // finishing at once only if the animation is over.
        if (mConnector.isConnected()) { // zik connected
            try {
                tablePresetAdapter.insert(presetConfig);
                // Storing comes before sending, so the row exists even if the send fails.
                trySendPresetToZik();
            } catch (Exception e) {
                // A storage failure cancels a running animation, which still ends in
                // finishDownload; once the animation is over it resets directly.
                if(mProgressAnimator.isRunning()){
                    mProgressAnimator.cancel();
                } else {
                    resetDownload();
                }
                DLog.e(TAG, TAG, e);
                ToastManager.show(PresetDetailActivity.this, e.getMessage());
            }
        } else { // zik not connected
            try {
                tablePresetAdapter.insert(presetConfig);
                mZikOptions.setPresetCounter(mZikOptions.getPresetCounter() + 1);
                succsefullDownload = true;
                // Check and update UI.
                if (!mProgressAnimator.isRunning()) {
                    finishDownload();
                }
            } catch (Exception e) {
                if(mProgressAnimator.isRunning()){
                    mProgressAnimator.cancel();
                } else {
                    resetDownload();
                }
                DLog.e(TAG, TAG, e);
            }
        }
        // Wear devices get the presets and their images after either path.
        mWearConnection.sendPresetsToWear(PresetDetailActivity.this);
        mWearConnection.sendPresetsImagesToWear(PresetDetailActivity.this);
    }

    /**
     * Shows the artist, album, song and genre rows, each only when its value is non-empty; every
     * row uses the same child ids for value, label and divider.
     */
    private void addTagInfo() {
        if (presetConfig != null) {
            if (!TextUtils.isEmpty(presetConfig.getArtist())) {
                RelativeLayout artistTag =
                        (RelativeLayout) findViewById(R.id.artist_tag);
                artistTag.setVisibility(View.VISIBLE);
                ((ParrotTextView) artistTag.findViewById(R.id.name))
                        .setText(presetConfig.getArtist());
                ((ParrotTextView) artistTag.findViewById(R.id.name_text))
                        .setText(getString(R.string.artist));
                artistTag.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(presetConfig.getAlbum())) {
                RelativeLayout albumTag =
                        (RelativeLayout) findViewById(R.id.album_tag);
                albumTag.setVisibility(View.VISIBLE);
                ((ParrotTextView) albumTag.findViewById(R.id.name))
                        .setText(presetConfig.getAlbum());
                ((ParrotTextView) albumTag.findViewById(R.id.name_text))
                        .setText(getString(R.string.album));
                albumTag.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(presetConfig.getSong())) {
                RelativeLayout songTag =
                        (RelativeLayout) findViewById(R.id.song_tag);
                songTag.setVisibility(View.VISIBLE);
                ((ParrotTextView) songTag.findViewById(R.id.name))
                        .setText(presetConfig.getSong());
                ((ParrotTextView) songTag.findViewById(R.id.name_text))
                        .setText(getString(R.string.song));
                songTag.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(presetConfig.getGenre())) {
                RelativeLayout genreTag =
                        (RelativeLayout) findViewById(R.id.genre_tag);
                genreTag.setVisibility(View.VISIBLE);
                ((ParrotTextView) genreTag.findViewById(R.id.name))
                        .setText(presetConfig.getGenre());
                ((ParrotTextView) genreTag.findViewById(R.id.name_text))
                        .setText(getString(R.string.genre));
                genreTag.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
            }
        }
    }

}
