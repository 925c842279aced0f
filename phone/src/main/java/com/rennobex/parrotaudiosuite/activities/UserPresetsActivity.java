/*
 * Shows the profile and preset list of the author of the preset currently held as the detail
 * preset in the shared cloud options. onCreate clears any earlier profile result and, when a
 * network is connected, stores the author's GUID as the search key and asks the cloud manager for
 * that author's profile presets. updateData reads the result back from the cloud options. It runs
 * on resume, on every tab change, and whenever the matching broadcast arrives while the receiver
 * is registered between onResume and onPause. Tapping a row stores that preset as the new detail
 * preset and opens the detail screen for a result.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.adapters.UserPresetListAdapter;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.ProfilePresets;
import com.rennobex.parrotaudiosuite.entity.UserProfile;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.List;

public class UserPresetsActivity extends BaseActivity {
    public static final int REQUEST_CODE_FROM_DETAIL = 100;

    /**
     * Intent extra key for a boolean sent to the detail screen; the item click handler here always
     * passes false.
     */
    public static final String NEED_DOWNLOAD_AVAILABLE_IN_DETAIL = "need_update_available_in_detail";

    private static final String TAG = UserPresetsActivity.class.getSimpleName();

    public static final String TAG_ZIK_3 = "ZIK3";
    public static final String TAG_ZIK_2 = "ZIK2";

    /**
     * Receives its single action in onCreate and is reused for each registration in onResume.
     */
    IntentFilter filter = new IntentFilter();

    /**
     * List view with presets.
     */
    private ListView userPresetsListView;

    /**
     * Adapter to the list view with presets.
     */
    private UserPresetListAdapter presetAdapter;

    /**
     * List of presets.
     */
    private List<PresetConfig> presetList;

    /**
     * Represents current displayed preset for PresetDetail Activity.
     */
    PresetConfig presetConfig;

    private View emptyView;

    /**
     * Set by displayProgress; dismissProgress checks it for null, so calling dismiss before any
     * display does nothing.
     */
    ParrotProgressDialog progressDialog;

    ParrotTextView tvSuggest;

    private CloudOptions mCloudOptions;

    private ImageLoader imageLoader;

    private DisplayImageOptions options;

    private ImageView avatar;
    private TextView fullname;

    private TextView email;

    private TextView description;

    private TextView created;

    private TextView downloaded;

    private TextView shared;

    private RelativeLayout mainContent;

    private RelativeLayout loading;

    /**
     * Each call replaces the stored reference, so dismissProgress closes only the dialog shown
     * last.
     */
    public void displayProgress(final String title, final String message) {
        progressDialog = ParrotProgressDialog.show(UserPresetsActivity.this, title, message);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_username_presets_list;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isNeedBottomBar = false;
        initActionBar(R.layout.actionbar_preset_detail);
        setTitle(getResources().getString(R.string.username));

        filter.addAction("ACTION_GET_PROFILE_PRESETS_BY_USERNAME");

        userPresetsListView = (ListView) findViewById(R.id.myPresetsList);

        // Get cloud settings object.
        mCloudOptions = CloudOptions.getInstance(this);

        emptyView = findViewById(R.id.emptyView);
        tvSuggest = (ParrotTextView) emptyView.findViewById(R.id.tvSuggest);
        // presetConfig must be non-null here when a network is connected, because its user GUID
        // becomes the search key below.
        presetConfig = mCloudOptions.getPresetConfigDetail();
        // Both the cached result and the search key are cleared first, so the updateData call in
        // onResume cannot show a profile left from an earlier screen; until the broadcast arrives,
        // the list is empty and the empty view shows.
        mCloudOptions.setProfilePresetsByUsername(null);
        mCloudOptions.setSearchByUsername(null);

        // Without a connection no request is sent, the cached result stays null, and updateData
        // keeps showing the empty view and leaves the loading layout in place.
        if (NetworkUtil.isNetworkConnected(this)) {
            mCloudOptions.setSearchByUsername(presetConfig.getUserGuid());
            // request the profile presets of the preset's author
            mCloudManager.handleRequest(CloudManager.EVENT_SEARCH_PROFILE_PRESETS_BY_USERNAME);
        }
        hideDrawerIndicator();

        // lock the drawer closed
        mDrawerLayout.setDrawerLockMode(1);

        initTabHost();
        initPresetAdapter();

        // Images are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel instead of
        // the 4 used by ARGB_8888.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        avatar = (ImageView) findViewById(R.id.avatar);
        fullname = (TextView) findViewById(R.id.fullname);
        description = (TextView) findViewById(R.id.description);

        description.setMovementMethod(new ScrollingMovementMethod());

        created = (TextView) findViewById(R.id.created_count);

        downloaded = (TextView) findViewById(R.id.downloaded_count);
        shared = (TextView) findViewById(R.id.shared_count);

        mainContent = (RelativeLayout) findViewById(R.id.main_profile_content);
        loading = (RelativeLayout) findViewById(R.id.loading_layout);
        imageLoader = ImageLoader.getInstance();
        email = (TextView) findViewById(R.id.userEmail);
    }

    /**
     * Opens the detail screen for the clicked preset.
     */
    AdapterView.OnItemClickListener itemClicker = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> myAdapter, final View myView, final int position,
                final long arg3) {
            // position indexes presetList, which updateData hands to the adapter as the same list,
            // so rows and entries stay aligned.
            startPresetDetailActivity(presetList.get(position), false);
        }
    };

    /**
     * Init presets tab host.
     */
    private void initTabHost() {
        TabHost.TabSpec spec;
        TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
        tabs.setup();

        // The tab tagged TAG_ZIK_3 is labelled profile and shows tab2; the one tagged TAG_ZIK_2 is
        // labelled presets and shows tab1.
        spec = tabs.newTabSpec(TAG_ZIK_3);
        spec.setContent(R.id.tab2);
        spec.setIndicator(createTabIndicatorSmall(getResources().getString(R.string.profile),
                R.layout.tab_indicator_my_presets));
        tabs.addTab(spec);

        spec = tabs.newTabSpec(TAG_ZIK_2);
        spec.setContent(R.id.tab1);
        spec.setIndicator(createTabIndicatorSmall(getResources().getString(R.string.presets),
                R.layout.tab_indicator_my_presets));
        tabs.addTab(spec);

        // The tab id is ignored, so switching to either tab runs the same full refresh.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(final String tabId) {
                updateDataByTab();
            }
        });
        tabs.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the TabHost still handles taps
                // on its tabs.
                return false;
            }
        });
    }

    /**
     * Init preset list adapter and set it.
     */
    private void initPresetAdapter() {

        presetAdapter = new UserPresetListAdapter(this, getButtomBarHeight());
        userPresetsListView.setAdapter(presetAdapter);
        userPresetsListView.setOnItemClickListener(itemClicker);
    }

    private void updateDataByTab() {
        DLog.d(TAG, "!!!!!!!!!!!!!! updateDataByTab");

        updateData();
    }

    /**
     * Update the list view with the new list of data.
     */
    private void updateData() {
        // A null result, null presets or an empty list all give a fresh empty list with the empty
        // view shown; INVISIBLE rather than GONE keeps its layout space when hidden.
        ProfilePresets profilePresets = mCloudOptions.getProfilePresetsByUsername();

        if (profilePresets != null && profilePresets.getPresets() != null
                && !profilePresets.getPresets().isEmpty()) {
            emptyView.setVisibility(View.INVISIBLE);
            presetList = profilePresets.getPresets();
        } else {
            presetList = new ArrayList<PresetConfig>();
            emptyView.setVisibility(View.VISIBLE);
        }
        presetAdapter.setPresetList(presetList);

        // Without a user profile, the loading layout stays as it was and the profile fields keep
        // their earlier text.
        if (profilePresets != null && profilePresets.getUserProfile() != null) {
            UserProfile profileInfo = profilePresets.getUserProfile();

            // update the profile

            loading.setVisibility(View.GONE);
            mainContent.setVisibility(View.VISIBLE);

            email.setText(profileInfo.getEmail());
            email.setSelected(true);
            fullname.setText(profileInfo.getFullname());
            fullname.setSelected(true);
            description.setText(profileInfo.getDescription());

            // A null or empty avatar leaves whatever image the view already had.
            if (!TextUtils.isEmpty(profileInfo.getAvatar())) {
                imageLoader.displayImage(
                        profileInfo.getAvatar().startsWith("/") ? "file://" + profileInfo.getAvatar() : profileInfo
                                .getAvatar(), avatar, options);
            }

            // Appending "" turns the count into text, so it is not handed to the setText(int)
            // overload, which expects a string resource id.
            created.setText(profileInfo.getPresetsCreated() + "");
            downloaded.setText(profileInfo.getPresetsDownloaded() + "");
            shared.setText(profileInfo.getPresetsShared() + "");
        }
    }

    /**
     * Jump to preset detail activity.
     * 
     * @param presetConfigDetail is a preset which was chosen.
     */
    private void startPresetDetailActivity(final PresetConfig presetConfigDetail,
            final boolean isNeedUpdateAvailableInDetail) {
        // The chosen preset travels through the shared cloud options; the intent carries only the
        // two boolean flags.
        mCloudOptions.setPresetConfigDetail(presetConfigDetail);

        Intent intent = new Intent(this, TunedByPresetDetailActivity.class);
        intent.putExtra(NEED_DOWNLOAD_AVAILABLE_IN_DETAIL, isNeedUpdateAvailableInDetail);
        intent.putExtra("SHOW_AUTHOR", false);
        startActivityForResult(intent, REQUEST_CODE_FROM_DETAIL);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Margins are fixed first, then the list is filled from whatever result is already cached,
        // and only then is the receiver registered so that later results trigger a refresh.
        redrawUI();
        updateData();
        registerReceiver(mReceiver, filter);
    }

    private void redrawUI() {
        // The bottom margin equals the bar height while the bar is visible and is 0 otherwise, so
        // the content is never drawn under the bar.
        if (isBottomBarVisible() == true) {
            // set the bottom margin to main container
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.parent_container)
                    .getLayoutParams();
            params.bottomMargin = getButtomBarHeight();
            findViewById(R.id.parent_container).setLayoutParams(params);

        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.parent_container)
                    .getLayoutParams();
            params.bottomMargin = 0;
            findViewById(R.id.parent_container).setLayoutParams(params);

        }

    }

    @Override
    protected void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is logged so that super.onPause still runs.
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }
        super.onPause();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (intent.getAction().equals("ACTION_GET_PROFILE_PRESETS_BY_USERNAME")) {
                updateData();
            }
        }
    };

}
