/*
 * Shows the presets stored in the local preset table as a swipeable list split into two device
 * tabs. From the list the user can switch a preset on or off, edit it, delete it or download
 * another version of it, and each change is sent to the headset through the Connector and mirrored
 * to a wear device. Refreshes from onResume and from several broadcasts go through
 * updateDataAndWear, which may pick the tab from the connected device type, reloads the list
 * through updateData and then pushes either the list or the active preset to wear. A preset built
 * for another device version starts a chain of broadcasts: a cloud version lookup, then either
 * activation of a local match or a download, which is inserted, sent to the headset and activated
 * once a new headset id arrives. Selection state is shared between lastChosen, lastChosenPos, the
 * preSelected flag on the row above, and the current preset id in ZikOptions.
 */
package com.rennobex.parrotaudiosuite.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.ToggleButton;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.rennobex.parrotaudiosuite.ParrotAudioSuite;
import com.rennobex.parrotaudiosuite.adapters.PresetListAdapter;
import com.rennobex.parrotaudiosuite.adapters.PresetListAdapter.OnOffPresetClickListener;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.database.TablePresetAdapter;
import com.rennobex.parrotaudiosuite.dialogs.AlertDialogManager;
import com.rennobex.parrotaudiosuite.dialogs.ParrotProgressDialog;
import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.entity.PresetResponse;
import com.rennobex.parrotaudiosuite.entity.PresetVersions;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.entity.ZikOptions.DEVICE_TYPE;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.service.DownloadPresetRequest;
import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.rennobex.parrotaudiosuite.util.ToastManager;
import com.renrinix.zik2.R;

import java.util.ArrayList;

/**
 * The Class MyPresetsActivity.
 */
public class MyPresetsActivity extends BaseActivity implements OnTouchListener {

    /**
     * Broadcast action that, once received here, reloads the list from the table and refreshes
     * wear (see onReceiveAction).
     */
    public static final String ACTION_UPDATE_MY_PRESETS = "action_update_my_presets";
    /*
     * FIELDS
     */

    public static final int MENU_EDIT = 0;

    /**
     * Menu item indices as reported by the swipe list; they follow the order in which creator adds
     * its items, so 0 is edit and 1 is delete.
     */
    public static final int MENU_DELETE = 1;

    /**
     * Request code for the detail screen; a RESULT_OK reply under this code sets
     * tabsPositionPriority so the next refresh keeps the tab the user is on.
     */
    public static final int REQUEST_CODE_FROM_DETAIL = 100;

    /**
     * Time window in ms within which the saved preset state is re-sent to wear.
     */
    protected static final int SYNC_TIME_TO_RETURN = 1000;

    private static final String TAG = MyPresetsActivity.class
            .getSimpleName();

    /**
     * Query fragment placed after the preset id in activate commands, followed by 1 to enable or 0
     * to disable.
     */
    private static final String ENABLE = "&enable=";

    public static final String TAG_ZIK_3 = "ZIK3";

    public static final String TAG_ZIK_2 = "ZIK2";

    /**
     * Tab indices follow the order in which initTabHost adds the tabs: the ZIK3 tab first, the
     * ZIK2 tab second.
     */
    public static final int TAB_POS_ZIK_3 = 0;
    public static final int TAB_POS_ZIK_2 = 1;

    /**
     * Intent extra telling the detail screen whether to offer a download; row taps always pass
     * false.
     */
    public static final String NEED_DOWNLOAD_AVAILABLE_IN_DETAIL = "need_update_available_in_detail";
    
    /**
     * Preset type whose version mismatch is handled by a cloud lookup and download instead of a
     * copy into producer mode.
     */
    private static final String ARTIST = "artist";

    /** The last sync time. */
    protected long mLastSyncTime = 0;

    /** The actions the receiver listens for. */
    IntentFilter filter;

    /** The presets list view. */
    private SwipeMenuListView myPresetsListView;

    /** Table preset adapter. */
    private TablePresetAdapter tablePresetAdapter;

    /** Adapter for presets list view. */
    private PresetListAdapter presetAdapter;

    /** Presets table. */
    private ArrayList<PresetConfig> presetList;

    /**
     * Connector singleton that carries every command to the headset and the wear-only activate
     * messages.
     */
    private Connector mConnector;

    private RelativeLayout rlContentHeader;

    private ToggleButton toggleSmart;

    private RelativeLayout mLoadingLayout;

    private TabHost tabs;

    /* Whether wear was already told about the current screen */
    private boolean mAlreadyInformedWear = false;

    /**
     * Preset last toggled or found selected; it is resent to wear when a device reply arrives
     * within SYNC_TIME_TO_RETURN of a tap.
     */
    private PresetConfig mSavedConfigForWear;

    /**
     * Set by onActivityResult after the detail screen returns OK; updateDataAndWear then skips its
     * automatic tab switch once and clears the flag.
     */
    private boolean tabsPositionPriority = false;

    /**
     * Version of a clicked preset that matches the connected device type, found by
     * suggestMatchingZikVersion; while it is non-null, a new_zik_id broadcast activates the
     * downloaded preset.
     */
    private PresetConfig mPresetConfigForUpdate = null;

    private CloudOptions mCloudOptions;

    private ZikOptions mZikOptions;

    private View emptyView;

    private ParrotTextView tvSuggest;

    /**
     * Preset whose cloud version lookup is pending; its version text fills the artist upgrade
     * message in showAlertDialog.
     */
    private PresetConfig mClickedPreset = null;

    ParrotButton producerModeButton, presetDownloadButton, loginButton;

    /**
     * Placeholder text in the rework hint, replaced by the number of the other tab's device.
     */
    String tagFormerZik;

    /**
     * Currently selected row and its index, -1 when there is none;
     * unselectLastChosenPresetAndHideDevider and selectChosenPresetAndShowDivider keep both in
     * step with the selected and preSelected flags.
     */
    private PresetConfig lastChosen;
    int lastChosenPos = -1;
    /**
     * Index of the preset being deleted, kept for removePending, which may run later when the
     * cloud delete reply arrives.
     */
    int deletePosition;

    /**
     * Builds the two swipe actions for each row, edit then delete, each 90 dp wide; their order is
     * what gives them the indices MENU_EDIT and MENU_DELETE.
     */
    SwipeMenuCreator creator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            SwipeMenuItem openItem = new SwipeMenuItem(
                    MyPresetsActivity.this);
            openItem.setBackground(R.color.btn_grey_preset_edit);
            openItem.setWidth((int) convertDpToPixel(90));
            openItem.setTitle(getResources().getString(R.string.edit));
            openItem.setTitleSize(18);
            openItem.setTitleColor(Color.WHITE);
            menu.addMenuItem(openItem);

            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    getApplicationContext());
            deleteItem.setBackground(R.color.btn_red_preset_delete);
            deleteItem.setWidth((int) convertDpToPixel(90));
            deleteItem.setTitle(getResources().getString(R.string.delete));
            deleteItem.setTitleSize(18);
            deleteItem.setTitleColor(Color.WHITE);
            menu.addMenuItem(deleteItem);
        }
    };

    /**
     * A tap on a row opens the detail screen for the preset at that index of presetList.
     */
    OnItemClickListener itemClicker = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            startPresetDetailActivity(presetList.get(pos), false);
        }
    };

    OnMenuItemClickListener clicker = new OnMenuItemClickListener() {

        // Dispatches a swipe action by its index: edit returns whether producer mode was opened,
        // while delete only shows a confirmation and leaves the result false.
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            boolean result = false;
            switch (index) {
                case MyPresetsActivity.MENU_EDIT:
                    result = onMenuEditClick(position);
                    break;
                case MyPresetsActivity.MENU_DELETE:
                    showAlertDeleteDialog(position);
            }
            return result;
        }
    };

    /**
     * Receives broadcasts from parrot service
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Each received action is handed to onReceiveAction, which runs on the main thread as
        // registered receivers do by default.
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveAction(intent.getAction());
        }
    };

    /**
     * Every action added to the filter in onCreate has a branch here. Device replies to smart tune
     * set and current preset get refresh with informWear true, so a recent tap's state is echoed
     * to wear. Cloud, sync and activate events refresh with a table reload and no echo.
     */
    private void onReceiveAction(String action) {
        // Check if need to back home
        if ("/currentPosition".equals(action)) {
            setCurrentFragmentPosition(false);
        } else if (action.equals(ACTION_UPDATE_MY_PRESETS)) {
            updateDataAndWear(false, true);
        } else if (action.equals("ACTION_SYNC_DATA_CLOUD")) {
            updateDataAndWear(false, true);
        } else if ((action.equals("action_delete_preset"))) {
            // After a cloud delete reply, a successful result with a guid reloads from the table;
            // any other reply drops the row locally through removePending, which marks it for
            // deletion in the table.
            dismissProgress();
            PresetResponse presetResponse = mCloudOptions.getPresetResponse();
            if (presetResponse != null && presetResponse.getGuid() != null
                    && presetResponse.isResult()) {
                updateDataAndWear(false, true);
            } else {
                removePending();
            }

        } else if ((action.equals("/api/audio/smart_audio_tune/get"))) {
            updateSmartTune();
        } else if ((action.equals("/api/audio/smart_audio_tune/set"))) {
            // A smart tune set reply only refreshes the list while the toggle is checked.
            if (toggleSmart.isChecked()) {
                updateDataAndWear(true, false);
            }
        } else if ((action.equals("/api/audio/preset/current/get"))) {
            updateDataAndWear(true, false);
        } else if ((action.equals("ACTION_BOTTOM_BAR_HIDE"))) {
            redrawUIHideBar();
        } else if ((action.equals("/api/audio/preset/synchro/stop"))) {
            updateDataAndWear(false, true);
        } else if ((action.equals("ACTION_BOTTOM_BAR_SHOW_END"))) {
            redrawUIShowBar();
            // Once the bar is shown, the list scrolls to the selected row when that row is the
            // last one.
            scrollListToPosition();
        } else if ((action.equals("ACTION_GET_AVAIL_PRESET_V"))) {
            dismissProgress();
            // Reply to the version lookup started in findMatchingZikVersionPreset.
            suggestMatchingZikVersion();
        } else if ((action.equals("new_zik_id")) && mPresetConfigForUpdate != null) {
            // Reached only while a matching version is pending: the table takes the new headset
            // id, the downloaded preset is given the same id, and activatePreset then switches it
            // on.
            tablePresetAdapter.syncZikId(String.valueOf(mZikOptions.getLastSyncZikId()));
            PresetConfig config = mCloudOptions.getDownloadPresetRequest().getPreset();
            config.setZikId(mZikOptions.getLastSyncZikId());
            activatePreset(config);
        }  else if ((action.equals("download_preset"))) {
            PresetConfig config = mCloudOptions.getDownloadPresetRequest().getPreset();
            // The preset came back from the cloud download started by downloadPreset.
            onPresetDownloaded(config);
        } else if ((action.equals("/api/audio/preset/activate"))) {
            updateDataAndWear(false, true);
        } 
    }

    /**
     * Picks the first available version of the clicked preset whose version text equals the
     * connected device type. If that version is already in the table, it is activated and the list
     * refreshed; otherwise the upgrade dialog offers to download it. Nothing happens when the
     * reply has no versions or none of them matches.
     */
    private void suggestMatchingZikVersion() {
        PresetVersions presetVersions = mCloudOptions.getPresetVersions();
        if (presetVersions == null || presetVersions.getPresets() == null
                || presetVersions.getPresets().isEmpty()) {
            return;
        }
        String deviceType = mZikOptions.getDeviceType().toString();
        // Takes the first version whose zikVersion text equals the device type.
        // mPresetConfigForUpdate is cleared first, so no earlier match remains when none is
        // found here.
        mPresetConfigForUpdate = null;
        for (int i = 0; i < presetVersions.getPresets().size(); i++) {
            if (presetVersions.getPresets().get(i).getZikVersion().equals(deviceType)) {
                mPresetConfigForUpdate = presetVersions.getPresets().get(i);
                break;
            }
        }
        if (mPresetConfigForUpdate == null) {
            return;
        }
        if (tablePresetAdapter.existsGUID(mPresetConfigForUpdate.getGuid())) {
            PresetConfig config = tablePresetAdapter.fetchByGuid(mPresetConfigForUpdate.getGuid());
            activatePreset(config);
            // Refreshes without a table reload and without echoing to wear.
            updateDataAndWear(false, false);
        } else {
            showAlertDialog(mPresetConfigForUpdate);
        }
    }

    /**
     * Edits pressed preset.
     *
     * @param position the position of preset.
     * @return the boolean
     */
    private boolean onMenuEditClick(int position) {
        // Editing needs a connected headset. On success, producer mode opens on a copy flagged as
        // copied, handed over through CloudOptions, and true is returned; when disconnected a
        // toast is shown and false is returned.
        boolean result = true;
        if (!mZikOptions.isConnected()) {
            ToastManager.show(this, R.string.no_zik_connection);
            result = false;
        } else {
            PresetConfig presetConfig = presetList.get(position);
            PresetConfig presetConfigforUpdate = new PresetConfig(presetConfig);
            presetConfigforUpdate.setCopied(true);
            mCloudOptions.setPresetConfig(presetConfigforUpdate);
            Intent intent = new Intent(this, ProducerModeActivity.class);
            startActivity(intent);
        }

        return result;
    }

    /**
     * Removes a preset.
     *
     * @param position the position of preset.
     */
    private void deletePreset(int position) {
        // When connected, a remove goes to the headset, and the current preset id is cleared first
        // if this preset is on; when disconnected, only the preset counter in ZikOptions grows.
        PresetConfig pp = presetList.get(position);
        deletePosition = position;
        mCloudOptions.setPresetConfig(pp);
        if (mConnector.isConnected()) {
            if (pp.isSelected()) {
                mZikOptions.setCurrentPresetId(-1);
            }
            mConnector.sendData("/api/audio/preset/remove", "?id=" + pp.getZikId());
        } else {
            mZikOptions.setPresetCounter(mZikOptions.getPresetCounter() + 1);
        }
        try {
            // A preset with a guid, other than the text "null", also exists in the cloud. Offline,
            // its row is marked for deletion, the cloud action counter grows by one and the row
            // leaves the list at once. Online, a progress dialog shows and the outcome arrives
            // later as the action_delete_preset broadcast.
            if (pp.getGuid() != null && !"null".equals(pp.getGuid())) {
                if (!NetworkUtil.isNetworkConnected(MyPresetsActivity.this)) {
                    tablePresetAdapter.updateforDelete(String.valueOf(pp.getId()));
                    long actions = mCloudOptions.getCloudPresetActionsCounter();
                    mCloudOptions.setCloudPresetActionsCounter(++actions);
                    presetList.remove(position);
                    presetAdapter.notifyDataSetChanged();
                    presetAdapter.notifyWearDataSetChanged(presetList);
                } else {
                    displayProgress("", getString(R.string.loading));
                    deletePosition = position;
                    mCloudManager.handleRequest(CloudManager.EVENT_DELETE_PRESET);
                }

            } else {
                // Without a guid, the row is deleted from the table, then removePending drops it
                // from the list and updates wear.
                tablePresetAdapter.delete(String.valueOf(pp.getId()));
                removePending();

            }
            tablePresetAdapter.refreshAllPresets();

        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
            ToastManager.show(this, e.getMessage());
        }
    }

    /**
     * Stores a downloaded preset in the table. When connected, it is also sent to the headset;
     * when not, the preset counter grows instead. Insert failures are only logged.
     */
    private void onPresetDownloaded(PresetConfig presetConfig) {
        if (mConnector.isConnected()) {
            try {
                tablePresetAdapter.insert(presetConfig);
                trySendPresetToZik(presetConfig);

            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
            }
        } else {

            try {
                tablePresetAdapter.insert(presetConfig);
                mZikOptions.setPresetCounter(mZikOptions.getPresetCounter() + 1);

            } catch (Exception e) {
                DLog.e(TAG, TAG, e);
            }
        }
    }

    private void trySendPresetToZik(PresetConfig presetConfig) {

        try {
            // If sending throws, the preset counter grows, as on the disconnected path of
            // onPresetDownloaded.
            mConnector.sendData("/api/audio/preset/download", presetConfig.toZikStringDownload());

        } catch (Exception e) {
            mZikOptions.setPresetCounter(mZikOptions.getPresetCounter() + 1);
            DLog.e(TAG, TAG, e);
        }

    }

    /**
     * Progress dialog shown during cloud requests; dismissProgress does nothing if none was ever
     * shown.
     */
    ParrotProgressDialog progressDialog;

    public void displayProgress(String title, String message) {
        progressDialog = ParrotProgressDialog.show(this, title, message);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void removePending() {
        // Marks the row at deletePosition for deletion in the table, removes it from the list, and
        // notifies both the list view and wear.
        PresetConfig p = presetList.get(deletePosition);
        int id = p.getId();
        tablePresetAdapter.updateforDelete(String.valueOf(id));
        presetList.remove(deletePosition);
        presetAdapter.notifyDataSetChanged();
        presetAdapter.notifyWearDataSetChanged(presetList);
    }

    /**
     * If last preset in list is selected in the end of sync process system scroll to it.
     */
    private void scrollListToPosition() {
        // Example: with 5 rows and the selected one at index 4, the list scrolls to 4; a selection
        // at index 2, or none (-1), leaves the scroll as it is.
        int position = updateCurrentPresetId();
        if (presetAdapter.getCount() != 0 && position == (presetAdapter.getCount() - 1)) {
            myPresetsListView.setSelection(position);
        }
    }

    /**
     * Toggles activation of the given preset on the Zik.
     */
    private void activatePreset(PresetConfig config) {
        // The enable flag is the inverse of the current state, so the call toggles. An unselected
        // preset with headset id 12 sends ?id=12&enable=1, becomes the current preset and is
        // marked selected. Any toggle also switches smart tune off when it was on.
        mConnector.sendData("/api/audio/preset/activate",
                new StringBuilder().append("?id=").append(config.getZikId()).append(ENABLE)
                        .append(config.isSelected() ? 0 : 1).toString());
        mZikOptions.setCurrentPresetId(config.isSelected() ? -1 : config
                .getZikId());
        config.setSelected(!config.isSelected());
        if (mZikOptions.isSmartTuneEnabled()) {
            setSmartTuneMode(false);
        }
    }

    private void downloadPreset(PresetConfig config) {
        // Asks the cloud for the preset with this guid; the result comes back as the
        // download_preset broadcast.
        DownloadPresetRequest downloadPresetRequest = new DownloadPresetRequest();
        downloadPresetRequest.setGuid(config.getGuid());
        mCloudOptions.setDownloadPresetRequest(downloadPresetRequest);
        mCloudManager.handleRequest(CloudManager.EVENT_GET_DOWNLOAD_PRESET);
    }

    private void setCurrentFragmentPosition(boolean informAndroidWear) {
        // Only a stored position from 0 to 4 triggers a jump to drawer item 0; any other value
        // leaves the screen as it is.
        int appliedForOtherPosition = ParrotAudioSuite.getCurrentFragmentPositionForMainActivity();
        if (appliedForOtherPosition >= 0 && appliedForOtherPosition < 5) {
            cancelAllAnimations = true;
            drawerItemClicked = true;
            baseSelectNavigationDrawerItem(0,
                    informAndroidWear);
        }
    }

    /*
     * METHODS
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isNeedBottomBar = false;
        initActionBar(R.layout.actionbar_mypresets);
        setTitle(getResources().getString(R.string.my_presets));
        tablePresetAdapter = new TablePresetAdapter(this);
        if (getIntent() != null) {
            boolean informAndroidWear = getIntent().getBooleanExtra(
                    "sendCurrentFragmentPositionToWear", false);
            // When the launching intent asks for it, wear is told the screen position now, and the
            // flag keeps onResume from sending it a second time.
            if (informAndroidWear) {
                mWearConnection.sendData("/currentPosition",
                        String.valueOf(44));
                mAlreadyInformedWear = true;
            }
        }

        // The receiver using this filter is registered only between onResume and onPause.
        filter = new IntentFilter();

        filter.addAction(ACTION_UPDATE_MY_PRESETS);

        filter.addAction("/api/audio/preset/synchro/stop");
        filter.addAction("action_delete_preset");
        filter.addAction("/api/audio/preset/current/get");
        filter.addAction("/api/audio/smart_audio_tune/get");
        filter.addAction("/api/audio/smart_audio_tune/set");
        filter.addAction("ACTION_BOTTOM_BAR_HIDE");
        filter.addAction("ACTION_BOTTOM_BAR_SHOW_END");
        filter.addAction("ACTION_GET_AVAIL_PRESET_V");
        filter.addAction("new_zik_id");
        filter.addAction("ACTION_SYNC_DATA_CLOUD");
        filter.addAction("download_preset");
        filter.addAction("/api/audio/preset/activate");

        filter.addAction("/currentPosition");

        mConnector = Connector.getInstance(this);

        myPresetsListView = (SwipeMenuListView) findViewById(R.id.myPresetsList);
        ImageButton addPreset = (ImageButton) findViewById(R.id.addMyPreset);

        addPreset.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyPresetsActivity.this, ProducerModeActivity.class);
                startActivity(intent);
            }
        });
        producerModeButton = (ParrotButton) findViewById(R.id.producer_mode_button);
        producerModeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyPresetsActivity.this, ProducerModeActivity.class);
                startActivity(intent);
            }
        });
        // The three bottom buttons share onTouch for their pressed look.
        producerModeButton.setOnTouchListener(this);
        presetDownloadButton = (ParrotButton) findViewById(R.id.preset_download_button);
        presetDownloadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyPresetsActivity.this, TunedByActivity.class);
                startActivity(intent);

            }
        });
        presetDownloadButton.setOnTouchListener(this);
        loginButton = (ParrotButton) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyPresetsActivity.this, LoginActivity.class);
                startActivity(intent);

            }
        });
        loginButton.setOnTouchListener(this);
        mCloudOptions = CloudOptions.getInstance(this);
        mZikOptions = ZikOptions.getInstance(this);
        emptyView = findViewById(R.id.emptyView);
        tvSuggest = (ParrotTextView) findViewById(R.id.tvSuggest);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        tagFormerZik = getString(R.string.tag_former_zik);
        // Tabs and adapter are set up last because addHeader, reached through initPresetAdapter,
        // reads mZikOptions and the views fetched above.
        initTabHost();
        initPresetAdapter();
    }

    private void initTabHost() {
        tabs = (TabHost) findViewById(android.R.id.tabhost);
        tabs.setup();
        TabSpec tab1 = tabs.newTabSpec(TAG_ZIK_3);
        tab1.setContent(R.id.tab2);
        tab1.setIndicator(createTabIndicatorSmall(getResources().getString(R.string.zik_3), R.layout.tab_indicator_my_presets));
        tabs.addTab(tab1);
        TabSpec tab2 = tabs.newTabSpec(TAG_ZIK_2);
        tab2.setContent(R.id.tab1);
        tab2.setIndicator(createTabIndicatorSmall(getResources().getString(R.string.zik_2), R.layout.tab_indicator_my_presets));
        tabs.addTab(tab2);
        // Changing tabs reloads the list for the chosen tab without refreshing the preset table
        // first.
        tabs.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateDataByTab();
            }
        });
    }

    private void initPresetAdapter() {
        // The adapter gets the bottom bar height, and its on/off button goes to onOffButtonClick.
        // addHeader runs before the list receives its adapter and handlers, and sets up the smart
        // tune header and toggle.
        presetAdapter = new PresetListAdapter(this, getButtomBarHeight());
        presetAdapter.setOnOffPresetClickListener(new OnOffPresetClickListener() {

            @Override
            public void onClick(int position) {
                onOffButtonClick(position);
            }
        });
        addHeader();
        myPresetsListView.setAdapter(presetAdapter);
        myPresetsListView.setMenuCreator(creator);
        myPresetsListView.setOnMenuItemClickListener(clicker);
        myPresetsListView.setOnItemClickListener(itemClicker);
    }

    private void onOffButtonClick(int position) {
        // While a headset sync is running, toggling is refused with a toast.
        if (mConnector.isZikSyncInProgress()) {
            ToastManager.show(MyPresetsActivity.this, getApplicationContext().getResources()
                    .getString(R.string.preset_sync_in_progress));
        } else {
            PresetConfig pc = presetList.get(position);
            // A preset built for another device version stops here; findMatchingZikVersionPreset
            // has already started the lookup or opened the dialog.
            boolean needReturn = findMatchingZikVersionPreset(pc);
            if (needReturn) {
                return;
            }
            // Clears the previous choice, then flips this preset and marks the row above it so the
            // adapter can draw the divider.
            unselectLastChosenPresetAndHideDevider(position);
            lastChosen = pc;
            lastChosenPos = position;
            boolean selected = !pc.isSelected();
            pc.setSelected(selected);
            if (position - 1 >= 0) {
                presetList.get(position - 1).setPreSelected(selected);
            }
            // Toggling a preset switches smart tune off: performClick flips the toggle, and its
            // listener sends the new state.
            if (headerVisible() && mZikOptions.isSmartTuneEnabled()) {
                toggleSmart.performClick();
            }
            presetAdapter.notifyDataSetChanged();
            // Time and preset are kept so that a device reply within SYNC_TIME_TO_RETURN resends
            // this state to wear; the command itself goes to the headset.
            mLastSyncTime = System.currentTimeMillis();
            mSavedConfigForWear = pc;
            sendCurrentPresetId(pc, true);
        }
    }

    private boolean findMatchingZikVersionPreset(PresetConfig pc) {
        // Returns true when connected and the preset's version differs from the device type, after
        // starting the right path: artist presets go to the cloud version lookup, or to a
        // no-internet alert when offline, and other presets go to the upgrade dialog. Returns
        // false when disconnected or when versions match, so the toggle goes ahead.
        if (connector.isConnected()
                && !pc.getZikVersion().equals(mZikOptions.getDeviceType().toString())) {
            if (ARTIST.equals(pc.getPresetType())) {
                if (!NetworkUtil.isNetworkConnected(this)) {
                    AlertDialogManager.showNoInternetAlert(this).show();
                } else {
                    mClickedPreset = pc;
                    mCloudOptions.setPresetConfigDetail(pc);
                    mCloudManager.handleRequest(CloudManager.EVENT_AVAIL_PRESET_VER);
                    displayProgress("", getString(R.string.loading));
                }
            } else {
                showAlertDialog(pc);
            }

            return true;
        }
        return false;
    }

    private void unselectLastChosenPresetAndHideDevider(int position) {
        // With a position other than lastChosenPos, the old choice is unselected and its upper
        // neighbour loses preSelected. Example: lastChosenPos 3 and position -1 clear rows 3 and
        // 2, then lastChosenPos becomes -1. When lastChosenPos is 0, there is no upper row and the
        // index is kept.
        if (lastChosen != null) {
            DLog.d(TAG, "onClickFrontView (line ): lastChosenPos" + lastChosenPos + " position"
                    + position);
            if (lastChosenPos != position) {
                lastChosen.setSelected(false);
                if (lastChosenPos - 1 >= 0) {
                    presetList.get(lastChosenPos - 1).setPreSelected(false);
                    lastChosenPos = -1;
                }
                presetAdapter.notifyDataSetChanged();
            }
        }
    }

    public void showAlertDialog(final PresetConfig config) {
        // Shares alertDialog with the delete dialog, so a new dialog is not opened while one is
        // showing. The message swaps the created-device and current-device tags for version names;
        // for artist presets, the created version comes from mClickedPreset.
        if ((alertDialog == null) || (!alertDialog.isShowing())) {
            String msg;
            if(ARTIST.equals(config.getPresetType())) {
                msg = getString(R.string.preset_artist_upgrade).replace(
                        getString(R.string.tag_created_zik), mClickedPreset.getZikVersion()).replace(
                                getString(R.string.tag_current_zik),
                                mZikOptions.getDeviceType().toString());
            }else {
                msg = getString(R.string.preset_upgrade).replace(
                        getString(R.string.tag_created_zik), config.getZikVersion()).replace(
                                getString(R.string.tag_current_zik),
                                mZikOptions.getDeviceType().toString());
            }
            OnClickListener onYesClick = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // Yes downloads the matching artist version, or opens producer mode on a
                    // copied preset to rework it for this device.
                    if(ARTIST.equals(config.getPresetType())) {
                        downloadPreset(config);
                    }else {
                        PresetConfig presetConfigforUpdate = new PresetConfig(config);
                        presetConfigforUpdate.setCopied(true);
                        mCloudOptions.setPresetConfig(presetConfigforUpdate);
                        Intent intent = new Intent(MyPresetsActivity.this,
                                ProducerModeActivity.class);
                        startActivity(intent);
                    }
                }

            };
            alertDialog = AlertDialogManager.getAlertYesNoButtons(MyPresetsActivity.this, msg,
                    onYesClick);
            alertDialog.show();
        }
    }

    /**
     * Update current preset id.
     *
     * @return the int
     */
    private int updateCurrentPresetId() {
        // Clears the old choice, then selects the row matching the current preset id from
        // ZikOptions, and returns its index, or -1 when nothing matches.
        int onPresetId = mZikOptions.getCurrentPresetId();
        DLog.i(TAG, "updateCurrentPresetId, onPresetId: " + onPresetId);
        unselectLastChosenPresetAndHideDevider(-1);
        selectChosenPresetAndShowDivider(onPresetId);
        return lastChosenPos;
    }

    private void selectChosenPresetAndShowDivider(int onPresetId) {
        // Rows without a headset id (0 or less) match on their local table id, the others on their
        // headset id. Example: current id 7 selects a row with headset id 7, or a row with headset
        // id 0 and local id 7. The first match wins and ends the loop; a negative id selects
        // nothing.
        if (onPresetId >= 0) {
            for (int i = 0; i < presetList.size(); i++) {
                PresetConfig p = presetList.get(i);

                boolean selected = false;
                if (p.getZikId() <= 0) {
                    if (p.getId() == onPresetId) {
                        selected = true;
                    }
                } else {
                    if (p.getZikId() == onPresetId) {
                        selected = true;
                    }
                }
                if (selected) {
                    p.setSelected(true);
                    lastChosen = p;
                    lastChosenPos = i;
                    updatePreSelectedPreset();
                    mSavedConfigForWear = p;
                    presetAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    private void updatePreSelectedPreset() {
        if (lastChosenPos - 1 >= 0) {
            presetList.get(lastChosenPos - 1).setPreSelected(true);
        }
    }

    private void updateDataByTab() {
        DLog.d(TAG, "!!!!!!!!!!!!!! updateDataByTab");
        updateData(false);
        // When disconnected, the reloaded list itself goes to wear.
        if (!mZikOptions.isConnected()) {
            presetAdapter.notifyWearDataSetChanged(presetList);
        }
    }

    private void updateData(boolean refreshPresets) {
        // Shows login prompts when logged out, and the loading layout while the table is empty and
        // a cloud sync runs; otherwise it loads the presets of the current tab. The selection is
        // reset before the list is rebuilt, so updateCurrentPresetId picks it again from the
        // current preset id.
        if (refreshPresets) {
            tablePresetAdapter.refreshAllPresets();
        }
        DLog.e(TAG,
                "updateData tabs.getCurrentTab() " + tabs.getCurrentTab()
                + " mZikOptions.getDeviceType() " + mZikOptions.getDeviceType().toString());

        // A fresh table adapter is made on each call and replaces the field.
        tablePresetAdapter = new TablePresetAdapter(this);
        boolean isTableEmpty = tablePresetAdapter.isTableEmpty();
        DLog.e(TAG, "isTableEmpty " + isTableEmpty);
        ArrayList<PresetConfig> dbList = new ArrayList<PresetConfig>();
        if (!mCloudOptions.isUserLogined()) {
            tvSuggest.setText(getString(R.string.login_to_account));
            showLoginControlls();
            hideLoadingLayout();
        } else {
            hideLoginControlls();
            if (isTableEmpty) {
                if (mCloudManager.isPresetSync()) {
                    showLoadingLayout();
                } else {
                    hideLoadingLayout();
                    tvSuggest.setText(getString(R.string.no_presets_yet));
                }
            } else {
                hideLoadingLayout();
                if (tabs.getCurrentTab() == TAB_POS_ZIK_3) {
                    dbList = updateZik3Tab();
                } else if (tabs.getCurrentTab() == TAB_POS_ZIK_2) {
                    dbList = updateZik2Tab();
                }
            }
        }
        lastChosen = null;
        lastChosenPos = -1;
        initPresetListAndSmartTune(dbList);
        scrollListToPosition();
    }

    private void hideLoginControlls() {
        loginButton.setVisibility(View.GONE);
        presetDownloadButton.setVisibility(View.VISIBLE);
        producerModeButton.setVisibility(View.VISIBLE);
    }

    private void showLoginControlls() {
        loginButton.setVisibility(View.VISIBLE);
        presetDownloadButton.setVisibility(View.GONE);
        producerModeButton.setVisibility(View.GONE);
    }

    private ArrayList<PresetConfig> updateZik2Tab() {
        ArrayList<PresetConfig> dbList;
        dbList = (ArrayList<PresetConfig>) tablePresetAdapter.fetchPresetZik2();
        // When the ZIK2 tab is empty, the hint suggests reworking a preset from the other tab if
        // that tab has any, with the tag replaced by "3".
        if (dbList.isEmpty()) {
            tvSuggest.setText(getString(R.string.start_tuning_your_zik_sound));
            if (!tablePresetAdapter.fetchPresetZik3().isEmpty()) {
                tvSuggest.setText(getString(R.string.rework_former_preset).replace(tagFormerZik,
                        "3"));
            }
        }
        return dbList;
    }

    private ArrayList<PresetConfig> updateZik3Tab() {
        ArrayList<PresetConfig> dbList;
        dbList = (ArrayList<PresetConfig>) tablePresetAdapter.fetchPresetZik3();
        // Mirror of updateZik2Tab: an empty ZIK3 tab suggests reworking a ZIK2 preset, with the
        // tag replaced by "2".
        if (dbList.isEmpty()) {
            tvSuggest.setText(getString(R.string.start_tuning_your_zik_sound));
            if (!tablePresetAdapter.fetchPresetZik2().isEmpty()) {
                tvSuggest.setText(getString(R.string.rework_former_preset).replace(tagFormerZik,
                        "2"));
            }
        }
        return dbList;
    }

    private void initSmartTune() {
        // The smart tune header is shown only when the tab matches the device, the ZIK3 tab with
        // EVO or the ZIK2 tab with CUBA, and at least one listed preset is tagged.
        if ((tabs.getCurrentTab() == TAB_POS_ZIK_3 && mZikOptions.getDeviceType() == DEVICE_TYPE.EVO)
                || (tabs.getCurrentTab() == TAB_POS_ZIK_2 && mZikOptions.getDeviceType() == DEVICE_TYPE.CUBA)) {
            for (int i = 0; i < presetList.size(); i++) {
                PresetConfig p = presetList.get(i);
                if (p.isTagged()) {
                    showHeader();
                    return;
                }
            }
        }
    }

    private void initPresetListAndSmartTune(ArrayList<PresetConfig> dbList) {
        // The header is hidden first, and only initSmartTune can show it again, so it always
        // reflects the freshly loaded list.
        if (headerVisible()) {
            rlContentHeader.setVisibility(View.GONE);
        }
        DLog.i(TAG, "updateData, dbList.size(): " + dbList.size());
        int pos = -1;
        if (!dbList.isEmpty()) {
            emptyView.setVisibility(View.INVISIBLE);
            presetList = dbList;
            pos = updateCurrentPresetId();
            initSmartTune();
        } else {
            presetList = new ArrayList<PresetConfig>();
            emptyView.setVisibility(View.VISIBLE);
        }
        presetAdapter.setPresetList(presetList);
        updateSmartTune();
        if (pos > -1 && pos < presetAdapter.getCount()) {
            final int position = pos;
            // The scroll to the selected row is posted to run after the adapter change has been
            // handled.
            myPresetsListView.post(new Runnable() {
                @Override
                public void run() {
                    myPresetsListView.setSelection(position);
                }
            });
        }
    }

    public void showAlertDeleteDialog(final int deletePosition) {
        if ((alertDialog == null) || (!alertDialog.isShowing())) {
            String msg = getString(R.string.confirm_delete);
            OnClickListener onYesClick = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The parameter shadows the field; deletePreset stores the position in the
                    // field for removePending.
                    alertDialog.dismiss();
                    deletePreset(deletePosition);
                }
            };
            alertDialog = AlertDialogManager.getAlertYesNoButtons(MyPresetsActivity.this, msg,
                    onYesClick);
            alertDialog.show();
        }
    }

    private void updateDataAndWear(boolean informWear, boolean refreshPresets) {
        DLog.d(TAG, "!!!!!!!!!!!!!! updateData mZikOptions.getDeviceType()"
                + mZikOptions.getDeviceType().toString());
        // When connected and not echoing to wear, the tab follows the device type, EVO to ZIK3 and
        // any other type to ZIK2, unless the detail screen just returned OK. setCurrentTab may
        // itself fire onTabChanged and trigger a second reload.
        if ((mZikOptions.isConnected()) && (!informWear) && (!tabsPositionPriority)) {
            if (mZikOptions.getDeviceType() == DEVICE_TYPE.EVO) {
                tabs.setCurrentTab(TAB_POS_ZIK_3);
            } else {
                tabs.setCurrentTab(TAB_POS_ZIK_2);
            }
        }
        // The tab priority lasts for one refresh only.
        tabsPositionPriority = false;
        updateData(refreshPresets);
        if (informWear) {
            // Example: a tap at time T and a device reply at T+400 ms resend the tapped preset to
            // wear; a reply at T+1500 ms sends nothing to wear.
            if (Math.abs(System.currentTimeMillis() - mLastSyncTime) < SYNC_TIME_TO_RETURN
                    && mSavedConfigForWear != null) {
                sendCurrentPresetId(mSavedConfigForWear, false);
            }
        } else {
            // When disconnected, the list is passed to wear; when connected, the adapter's
            // no-argument variant is used.
            if (!mZikOptions.isConnected()) {
                presetAdapter.notifyWearDataSetChanged(presetList);
            } else {
                presetAdapter.notifyWearDataSetChanged();
            }
        }
    }

    private void showLoadingLayout() {
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoadingLayout() {
        mLoadingLayout.setVisibility(View.GONE);
    }

    private void sendCurrentPresetId(PresetConfig pc, boolean informZik) {
        // The id sent is the headset id, or the local table id for presets without one (0 or
        // less). informZik picks the target: true sends to the headset, false only to wear. Unlike
        // activatePreset, the enable flag follows the state already set, and the current preset id
        // becomes the sent id, or -1.
        if (pc.getZikId() <= 0) {
            DLog.d(TAG, "(pc.getZik_id() <= 0), pc.getId(): " + pc.getId());
            if (informZik) {
                mConnector.sendData("/api/audio/preset/activate",
                        new StringBuilder().append("?id=").append(pc.getId()).append(ENABLE)
                                .append(pc.isSelected() ? 1 : 0).toString());
            } else {
                mConnector.sendStringDataToWear("/api/audio/preset/activate",
                        new StringBuilder().append("?id=").append(pc.getId()).append(ENABLE)
                                .append(pc.isSelected() ? 1 : 0).toString());
            }
            mZikOptions.setCurrentPresetId(pc.isSelected() ? pc.getId() : -1);
        } else {
            if (informZik) {
                mConnector.sendData("/api/audio/preset/activate",
                        new StringBuilder().append("?id=").append(pc.getZikId()).append(ENABLE)
                                .append(pc.isSelected() ? 1 : 0).toString());
            } else {
                mConnector.sendStringDataToWear("/api/audio/preset/activate",
                        new StringBuilder().append("?id=").append(pc.getZikId()).append(ENABLE)
                                .append(pc.isSelected() ? 1 : 0).toString());
            }
            mZikOptions.setCurrentPresetId(pc.isSelected() ? pc.getZikId() : -1);
        }
    }

    public boolean headerVisible() {
        // rlContentHeader stays null until addHeader runs, so this reports false before then.
        return rlContentHeader != null && rlContentHeader.getVisibility() == View.VISIBLE;
    }

    private void updateSmartTune() {
        // The toggle and the adapter follow the stored smart tune flag, but only while the header
        // is visible.
        if (headerVisible()) {
            toggleSmart.setChecked(mZikOptions.isSmartTuneEnabled());
            presetAdapter.setSmartTuneMode(mZikOptions.isSmartTuneEnabled());
            presetAdapter.notifyDataSetChanged();
        }
    }

    private void showHeader() {
        rlContentHeader.setVisibility(View.VISIBLE);
    }

    private void startPresetDetailActivity(PresetConfig config,
            boolean isNeedUpdateAvailableInDetail) {
        // The preset reaches the detail screen through CloudOptions rather than the intent; its OK
        // result is handled in onActivityResult.
        mCloudOptions.setPresetConfigDetail(config);
        Intent intent = new Intent(this, MyPresetsPresetDetailActivity.class);
        intent.putExtra(NEED_DOWNLOAD_AVAILABLE_IN_DETAIL, isNeedUpdateAvailableInDetail);
        startActivityForResult(intent, REQUEST_CODE_FROM_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FROM_DETAIL && resultCode == Activity.RESULT_OK) {
            tabsPositionPriority = true;
        }
    }

    private void setSmartTuneMode(boolean isChecked) {
        // Updates the adapter and the stored flag, then sends ?arg=true or ?arg=false to the
        // headset.
        presetAdapter.setSmartTuneMode(isChecked);
        mZikOptions.setSmartTuneEnabled(isChecked);
        mConnector.sendData("/api/audio/smart_audio_tune/set", "?arg=" + isChecked);
        presetAdapter.notifyDataSetChanged();
    }

    private void addHeader() {
        DLog.i("com.rennobex.parrotaudiosuite.activities_MyPresetsActivity.java", "addHeader");
        rlContentHeader = (RelativeLayout) findViewById(R.id.rlContent);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlContentHeader
                .getLayoutParams();
        // The header is as tall as the bottom bar. The toggle starts from the stored smart tune
        // flag; a click sends the new state and scrolls again.
        params.height = getButtomBarHeight();
        rlContentHeader.setLayoutParams(params);
        toggleSmart = (ToggleButton) findViewById(R.id.toggleSmart);
        toggleSmart.setContentDescription(getString(R.string.smart_audio_tuning));
        toggleSmart.setChecked(mZikOptions.isSmartTuneEnabled());
        presetAdapter.setSmartTuneMode(mZikOptions.isSmartTuneEnabled());
        toggleSmart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSmartTuneMode(toggleSmart.isChecked());
                // If header visibility was changed we scroll list
                scrollListToPosition();
            }
        });
    }

    @Override
    protected void onResume() {
        mAnalytics.trackScreen("My Presets");
        super.onResume();
        // The list is reloaded and the tab chosen before the toggle state is resent to the
        // headset. The receiver is registered only after that, and wear gets the screen position
        // unless onCreate has already sent it.
        redrawUI();
        updateDataAndWear(false, true);
        setSmartTuneMode(toggleSmart.isChecked());
        registerReceiver(mReceiver, filter);
        if (!mAlreadyInformedWear) {
            mWearConnection.sendData("/currentPosition",
                    String.valueOf(44));
        }

    }

    /**
     * Leaves room for the visible bottom bar.
     */
    private void redrawUIShowBar() {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(
                R.id.parent_container).getLayoutParams();
        // The container's bottom margin equals the bar height, so the list ends above the bar.
        params.bottomMargin = getButtomBarHeight();
        findViewById(R.id.parent_container).setLayoutParams(params);

    }

    private void redrawUIHideBar() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(
                R.id.parent_container).getLayoutParams();
        params.bottomMargin = 0;
        findViewById(R.id.parent_container).setLayoutParams(params);

    }

    private void redrawUI() {
        if (isBottomBarVisible()) {
            redrawUIShowBar();
        } else {
            redrawUIHideBar();
        }

    }

    @Override
    protected void onPause() {
        // Resets the flag so each later resume tells wear the screen position again. Unregistering
        // is guarded because it throws IllegalArgumentException when the receiver is not
        // registered.
        mAlreadyInformedWear = false;
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }
        mAnalytics.logMyPresetsGroup();
        mAnalytics.trackTime("My Presets", "Presets", mTimeTracker.getDuration());
        super.onPause();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_my_presets_list;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Buttons dim to half opacity while pressed and return to full on release or cancel;
        // returning false lets their click listeners still run.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setAlpha(1.0f);
        } else {
            v.setAlpha(0.5f);
        }
        return false;
    }

}
