/*
 * Shows the presets from mZikOptionsWear in a WearableListView, marks the one whose id matches the
 * stored current preset id, and lets a tap toggle a preset and send an activate request through
 * mConnector. mReceiver is registered from onResume to onPause, and each action it handles either
 * reloads the list through updateData or only refreshes the smart-tune header. The list views
 * exist only after the WatchViewStub has inflated, so updateData and headerVisible check for null
 * views first. When there are no presets, the empty view explains why after a capability lookup on
 * a background thread. lastChosen and lastChosenPos hold the selection, and the item just before
 * the selected one carries a pre-selected flag.
 */
package com.renrinix.zik2.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.text.Layout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.renrinix.zik2.R;
import com.renrinix.zik2.adapters.PresetListAdapter;
import com.renrinix.zik2.entities.PresetConfig;
import com.renrinix.zik2.utils.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MyPresetsFragmentWear extends MainFragment implements WearableListView.ClickListener {

    /**
     * Broadcast action that makes the fragment reload its presets; onCreate adds it to filter.
     */
    public static final String ACTION_UPDATE_MY_PRESETS = "action_update_my_presets";
    private static final String TAG = MyPresetsFragmentWear.class.getSimpleName();
    private WearableListView myPresetsListView;
    private PresetListAdapter presetAdapter;

    private View emptyView;
    private TextView tvEmpty;
    private TextView tvSuggest;
    private RelativeLayout rlContentHeader;
    private ToggleButton toggleSmart;
    /**
     * Nodes reported as reachable with the "zik2_commands" capability; null or empty makes the
     * empty view ask the user to connect to the phone.
     */
    private Set<Node> connectedNodes;

    /**
     * Filled in onCreate and used by onResume to register mReceiver.
     */
    IntentFilter filter = new IntentFilter();
    private List<PresetConfig> presetList;

    boolean mNeedToUpdateData = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every action mReceiver tests must be added here, because an action missing from the
        // filter never reaches onReceive.
        filter.addAction(ACTION_UPDATE_MY_PRESETS);
        filter.addAction("/isUserLoggedIn");
        filter.addAction("/api/audio/preset/synchro/stop");
        filter.addAction("action_delete_preset");
        filter.addAction("/api/audio/preset/current/get");
        filter.addAction("/api/audio/smart_audio_tune/get");
        filter.addAction("/api/audio/smart_audio_tune/set");
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Actions that can change the stored presets reload the whole list, while the
            // smart-tune actions only refresh the header toggle.
            if (ACTION_UPDATE_MY_PRESETS.equals(action)
                    || "/isUserLoggedIn".equals(action)) {
                updateData();

            } else if ("action_delete_preset".equals(action)) {
                updateData();
            }
            else if (action.equals("/api/audio/smart_audio_tune/get")
                    || action.equals("/api/audio/smart_audio_tune/set")) {
                updateSmartTune();
            } else if (action.equals("/api/audio/preset/current/get")) {
                // Runs before updateData so that the old preset's selected and pre-selected flags
                // are cleared while lastChosen still refers to it; updateData sets lastChosen to
                // null before it matches again. presetList is null until updateData has filled it.
                if (presetList != null) {
                    updateCurrentPresetId();
                }
                updateData();
            } else if (action.equals("/api/audio/preset/synchro/stop")) {
                updateData();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // The layout inside the stub is inflated later, so every view lookup happens in
        // onLayoutInflated and the view fields stay null until then.
        final View v = inflater.inflate(R.layout.fragment_my_presets_wear, container, false);
        WatchViewStub stub = (WatchViewStub) v.findViewById(R.id.my_presets_watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {

                final FrameLayout rectParentContainer = (FrameLayout) stub.findViewById(R.id.my_presets_rect_parent_container);
                // Only the rect layout contains my_presets_rect_parent_container, so its absence
                // marks a round screen; it must be set before initPresetAdapter, because addHeader
                // reads isRound.
                isRound = (rectParentContainer == null);

                myPresetsListView = (WearableListView) stub.findViewById(R.id.myPresetsList);
                myPresetsListView.setGreedyTouchMode(true);
                myPresetsListView.setClickListener(MyPresetsFragmentWear.this);
                // Taps are handled by the WearableListView.ClickListener set above, in
                // onClick(ViewHolder).
                myPresetsListView.setOnClickListener(null);
                emptyView = stub.findViewById(R.id.emptyView);
                tvEmpty = (TextView) emptyView.findViewById(R.id.tv_empty);
                tvSuggest = (TextView) emptyView.findViewById(R.id.tvSuggest);
                // Must run before updateData, which uses presetAdapter and the header views that
                // addHeader finds.
                initPresetAdapter(stub);
                myPresetsListView.addOnScrollListener(myPresetsListScrollListener);
                updateData();
            }
        });
        return v;
    }

    private WearableListView.OnScrollListener myPresetsListScrollListener = new WearableListView.OnScrollListener() {
        @Override
        public void onScroll(int scroll) {
        }

        @Override
        public void onAbsoluteScrollChange(int i) {
        }

        @Override
        public void onScrollStateChanged(int i) {
        }

        @Override
        public void onCentralPositionChanged(int i) {
            DLog.d(TAG, "onCentralPositionChanged: " + i);
            // Marquee repeat turns back on each time a new item becomes central; onClick turns it
            // off.
            presetAdapter.setItemTextMarqueeRepeat(true);
        }
    };

    private Runnable setEmptyTextRunnable = new Runnable() {
        @Override
        public void run() {
            // Picks the message in priority order: no reachable node, then not logged in, then an
            // empty list; tvEmpty is hidden in every branch.
            if (connectedNodes == null || connectedNodes.isEmpty()) {
                tvEmpty.setVisibility(View.GONE);
                tvSuggest.setVisibility(View.VISIBLE);
                tvSuggest.setText(R.string.suggest_presets_connect_wear_to_phone);;
            } else if (!mZikOptionsWear.isUserLogined()) {
                tvEmpty.setVisibility(View.GONE);
                tvSuggest.setVisibility(View.VISIBLE);
                tvSuggest.setText(R.string.suggest_presets_log_in);
            } else {
                tvEmpty.setVisibility(View.GONE);
                tvSuggest.setVisibility(View.VISIBLE);
                tvSuggest.setText(R.string.suggest_presets_list_empty);
            }
        }
    };

    private void setEmptyText() {
        // Returns without touching the views when any needed reference is null, since the callback
        // path posts to mMainActivityWear and writes to both text views.
        if (mMainActivityWear == null || mConnector == null || tvEmpty == null || tvSuggest == null) {
            DLog.e(TAG, "setEmptyText RETURN, mMainActivityWear == null || mConnector == null || tv_empty == null || tvSuggest == null");
            return;
        }

        final GoogleApiClient googleApiClient = mConnector.getGoogleApiClient();
        DLog.d(TAG, "setEmptyText, googleApiClient: " + googleApiClient);
        if (googleApiClient != null) {
            // The capability lookup runs on a new thread, and its result reaches
            // capabilityCallback, which posts the view changes back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Wearable.CapabilityApi
                            .getCapability(googleApiClient, "zik2_commands", CapabilityApi.FILTER_REACHABLE)
                            .setResultCallback(capabilityCallback);
                }
            }).start();

        } else {
            // Without a client no node can be found, so this shows the same message as the no-node
            // case in setEmptyTextRunnable.
            tvEmpty.setVisibility(View.GONE);
            tvSuggest.setVisibility(View.VISIBLE);
            tvSuggest.setText(R.string.suggest_presets_connect_wear_to_phone);
        }
    }

    private ResultCallback<CapabilityApi.GetCapabilityResult> capabilityCallback = new ResultCallback<CapabilityApi.GetCapabilityResult>() {
        @Override
        public void onResult(CapabilityApi.GetCapabilityResult result) {
            // On a null status or a failed lookup, the empty view keeps whatever text it already
            // had.
            Status status = result.getStatus();
            if (status != null) {
                if (status.isSuccess()) {
                    CapabilityInfo capability = result.getCapability();
                    if(capability == null) {
                        DLog.e(TAG, "setEmptyText RETURN, capability == null");
                        return;
                    }
                    // Kept in a field so that setEmptyTextRunnable, running later on the UI
                    // thread, can read it.
                    connectedNodes = capability.getNodes();
                    mMainActivityWear.runOnUiThread(setEmptyTextRunnable);
                } else {
                    DLog.e(TAG, "resolveNode() Failed to get capabilities, " + "status: "
                            + result.getStatus().getStatusMessage());
                }
            }
        }
    };

    private boolean isRound;

    /**
     * lastChosen is the selected preset and lastChosenPos is its index, with -1 meaning none; the
     * item at lastChosenPos - 1 is the pre-selected one.
     */
    PresetConfig lastChosen;
    int lastChosenPos = -1;

    private void initPresetAdapter(View v) {
        presetAdapter = new PresetListAdapter(mMainActivityWear);
        addHeader(v);
        myPresetsListView.setAdapter(presetAdapter);
    }

    /**
     * Returns the index of the preset that matches the stored current id, or -1. For example, with
     * onPresetId 7 and item 2 having zik id 7, item 2 becomes selected, item 1 becomes
     * pre-selected and 2 is returned.
     */
    private int updateCurrentPresetId() {
        int added = -1;

        int onPresetId = mZikOptionsWear.getCurrentPresetId();
        DLog.i(TAG, "updateCurrentPresetId, onPresetId: " + onPresetId);
        if (lastChosen != null) {
            lastChosen.setSelected(false);
            // Index 0 has no item before it, so this check keeps get from being called with -1.
            if (lastChosenPos -1 >= 0) {
                presetList.get(lastChosenPos - 1).setPreSelected(false);
                lastChosenPos = -1;
            }
            presetAdapter.notifyDataSetChanged();
        }
        // A negative stored id means no preset is active, because updateWear stores -1 on
        // deselect, so only the clearing above takes place.
        if (onPresetId < 0) {
            return added;
        }

        for (int i = 0; i < presetList.size(); i++) {
            PresetConfig p = presetList.get(i);
            boolean equals;
            // Match by local id when the preset has no headset id
            if (p.getZikId() <= 0) {
                equals = p.getId() == onPresetId;
            } else {
                equals = p.getZikId() == onPresetId;
            }
            if (equals) {
                p.setSelected(true);
                added = i;
                lastChosen = p;
                lastChosenPos = i;
                setPreSelected();
                presetAdapter.notifyDataSetChanged();
                break;
            }
        }
        return added;
    }

    /**
     * Flags the item just before the chosen one; when the chosen item is at position 0, nothing is
     * flagged.
     */
    private void setPreSelected() {
        if (lastChosenPos -1 >= 0) {
            presetList.get(lastChosenPos - 1).setPreSelected(true);
        }
    }

    /**
     * rlContentHeader is null until the stub inflates, so this returns false until then.
     */
    public boolean headerVisible() {
        return rlContentHeader != null && rlContentHeader.getVisibility() == View.VISIBLE;
    }

    private void updateData() {
        final List<PresetConfig> dbList = mZikOptionsWear.getPresets();
        lastChosen = null;
        lastChosenPos = -1;
        // Hidden first so the header shows only when the current list contains a tagged preset.
        if (headerVisible()) {
            rlContentHeader.setVisibility(View.GONE);
        }
        // emptyView is null before the stub has inflated; in that case only the selection fields
        // above are reset.
        if (emptyView != null) {
            int pos = -1;
            if (dbList == null || dbList.isEmpty()) {
                // An empty list replaces null so the adapter and checkClick always get a non-null
                // list.
                presetList = new ArrayList<>();
                setEmptyText();
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.INVISIBLE);
                presetList = dbList;
                pos = updateCurrentPresetId();
                for (int i = 0; i < presetList.size(); i++) {
                    PresetConfig p = presetList.get(i);
                    if (p.isTagged()) {
                        showHeader();
                        break;
                    }
                }
            }
            // The order matters: updateSmartTune acts only when the header is visible, which the
            // tagged check above has just decided.
            presetAdapter.setPresetList(presetList);
            presetAdapter.notifyDataSetChanged();
            updateSmartTune();
            // A pos of -1, meaning no current preset, scrolls the list back to the top.
            scrollListToPosition(pos);
        }
    }

    private void scrollListToPosition(int pos) {
        if (pos > -1 && pos < (presetAdapter.getItemCount())) {
            final int position = pos;
            // Posting the scroll puts it after the current message, behind the data change that
            // was just notified.
            myPresetsListView.post(new Runnable() {
                @Override
                public void run() {
                    myPresetsListView.smoothScrollToPosition(position);
                }
            });
        } else {
            myPresetsListView.post(new Runnable() {
                @Override
                public void run() {
                    myPresetsListView.scrollToPosition(0);
                }
            });
        }
    }

    private void updateSmartTune() {
        if (headerVisible()) {
            // toggleSmart is set in addHeader, and the header can only be visible after that, so
            // it is non-null here.
            toggleSmart.setChecked(mZikOptionsWear.isSmartTuneEnabled());
            presetAdapter.setSmartTuneMode(mZikOptionsWear.isSmartTuneEnabled());
            presetAdapter.notifyDataSetChanged();
        }
    }

    private void showHeader() {
        rlContentHeader.setVisibility(View.VISIBLE);
    }

    private TextView namePreset;

    /**
     * Looks only at the last line's ellipsis count; if the text was cut, the name drops to 15sp.
     */
    private void decreaseTextSize(Layout l) {
        if (l != null) {
            int lines = l.getLineCount();
            if (lines > 0) {
                if (l.getEllipsisCount(lines - 1) > 0) {
                    DLog.d(TAG, "Text is ellipsized");
                    namePreset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
            }
        }
    }

    private void addHeader(View v) {
        rlContentHeader = (RelativeLayout)v.findViewById(R.id.rlContent);
        namePreset = (TextView) rlContentHeader.findViewById(R.id.namePreset);

        // On rect screens the check waits for a layout in which the header is wider than 10 px,
        // then removes the listener so it runs once. On round screens only a Japanese locale gets
        // a fixed 12.5sp.
        if (!isRound) {
            ViewTreeObserver vto = rlContentHeader.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (rlContentHeader.getWidth() > 10) {
                        Layout l = namePreset.getLayout();
                        decreaseTextSize(l);
                        rlContentHeader.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        } else if ("ja".equals(Locale.getDefault().getLanguage())) {
            namePreset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        }

        toggleSmart = (ToggleButton)rlContentHeader.findViewById(R.id.toggleSmart);
        // The toggle and the adapter both start from the stored smart-tune setting.
        toggleSmart.setChecked(mZikOptionsWear.isSmartTuneEnabled());
        presetAdapter.setSmartTuneMode(mZikOptionsWear.isSmartTuneEnabled());
        toggleSmart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the ToggleButton has already flipped, so isChecked is
                // the new state; it is stored and sent as "?arg=true" or "?arg=false".
                boolean isChecked = toggleSmart.isChecked();
                presetAdapter.setSmartTuneMode(isChecked);
                mZikOptionsWear.setSmartTuneEnabled(isChecked);
                mConnector.sendData("/api/audio/smart_audio_tune/set", "?arg=" + isChecked);
                presetAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    /**
     * Returns true when the click should be ignored, so callers return on true.
     */
    private boolean checkClick(int position) {
        boolean result = true;
        if (position == RecyclerView.NO_POSITION) {
            DLog.e(TAG, "onClick, position == RecyclerView.NO_POSITION");
        } else if (presetList.isEmpty() || position < 0 || position > presetList.size()) {
            DLog.e(TAG, "onClick, presetList.isEmpty() || position < 0 || position > presetList.size()");
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onClick(WearableListView.ViewHolder v) {
        final int position = v.getAdapterPosition();
        DLog.d(TAG,"onClick, position=" + position);

        if (checkClick(position)) {
            return;
        }

        mNeedToUpdateData = false;
        final PresetConfig pc = presetList.get(position);
        if (lastChosen != null) {
            // Tapping the same item leaves its flag for the toggle below, while tapping another
            // item clears the old one first.
            if (lastChosenPos != position) {
                lastChosen.setSelected(false);
            }
            if (lastChosenPos -1 >= 0) {
                presetList.get(lastChosenPos - 1).setPreSelected(false);
            }
        }
        lastChosen = pc;
        lastChosenPos = position;
        // Tapping the selected preset deselects it, and the pre-selected flag of the item before
        // it follows the same value.
        final boolean select = !pc.isSelected();
        pc.setSelected(select);

        if (position - 1 >= 0) {
            presetList.get(position - 1).setPreSelected(select);
        }

        // Choosing a preset while smart tune is on turns smart tune off through the toggle's own
        // click handler, which also sends the set request.
        if (headerVisible() && mZikOptionsWear.isSmartTuneEnabled()) {
            toggleSmart.performClick();
        }

        // Marquee repeat stays off until the next central position change turns it back on.
        presetAdapter.setItemTextMarqueeRepeat(false);
        presetAdapter.notifyDataSetChanged();
        DLog.d(TAG, "pc.getZik_id(): " + pc.getZikId());
        updateWear(pc);
    }

    /**
     * Uses the zik id when it is positive and the local id otherwise, the same rule as
     * updateCurrentPresetId. For example, local id 5, zik id 0 and selected sends "?id=5&enable=1"
     * and stores 5; after a deselect the stored id is -1.
     */
    private void updateWear(PresetConfig pc) {
        if (pc.getZikId() <= 0) {
            DLog.d(TAG, "(pc.getZik_id() <= 0), pc.getId(): " + pc.getId());
            mConnector.sendData("/api/audio/preset/activate",
                    "?id=" + pc.getId() + "&enable=" + (pc.isSelected() ? 1 : 0));
            mZikOptionsWear.setCurrentPresetId(pc.isSelected() ? pc.getId() : -1);
        } else {
            mConnector.sendData("/api/audio/preset/activate",
                    "?id=" + pc.getZikId() + "&enable=" + (pc.isSelected() ? 1 : 0));
            mZikOptionsWear.setCurrentPresetId(pc.isSelected() ? pc.getZikId() : -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause, so broadcasts arrive only while the fragment
        // is resumed.
        mMainActivityWear.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged here instead of crashing.
            mMainActivityWear.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            DLog.e(TAG, TAG, e);
        }
        super.onPause();
    }
}
