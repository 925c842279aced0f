/*
 * Shows the featured presets held in the cloud options as a list, with a footer holding two
 * buttons that open other activities. onCreateView builds the list, adapter, footer and intent
 * filter. onResume registers the receiver, asks the cloud manager for featured presets, sets the
 * list's bottom margin for the bottom bar and fills the list from whatever is already cached.
 * onPause unregisters the receiver. While registered, the receiver redraws on a featured-presets
 * broadcast, adjusts the margin on bottom bar broadcasts and repeats the request on reconnect
 * while the list is empty.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.activities.ProducerModeActivity;
import com.rennobex.parrotaudiosuite.activities.TunedByActivity;
import com.rennobex.parrotaudiosuite.adapters.FeaturedPresetsAdapter;
import com.rennobex.parrotaudiosuite.entity.PairPresetConfig;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.PairedFeaturedList;
import com.rennobex.parrotaudiosuite.ui.ParrotAutoResizeButton;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.rennobex.parrotaudiosuite.util.NetworkUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.renrinix.zik2.R;

import java.util.List;

public class FeaturedPresetsFragment extends MainFragment implements View.OnTouchListener {

  private static final String TAG                        = FeaturedPresetsFragment.class
                                                             .getSimpleName();

  private final IntentFilter mIntentFilter               = new IntentFilter();
  /**
   * Only receives while registered, between onResume and onPause; broadcasts sent while paused are
   * missed, which is why onResume calls redrawUI and updateUI directly.
   */
  private final BroadcastReceiver mReceiver              = new BroadcastReceiver() {

                                                           @Override
                                                           public void onReceive(Context context, Intent intent) {
                                                             String action = intent.getAction();
                                                             if (action.equals("ACTION_FEATURED_PRESETS")) {
                                                               PairedFeaturedList pairedFeaturedList = mCloudOptions
                                                                   .getPairedFeaturedList();
                                                               // The refresh flag is cleared before redrawing, so a
                                                               // repeated broadcast for the same list does nothing;
                                                               // a broadcast arriving while the flag is false is
                                                               // ignored even if data exists.
                                                               if (pairedFeaturedList != null && pairedFeaturedList.isNeedRefresh()) {
                                                                 pairedFeaturedList.setNeedRefresh(false);
                                                                 updateUI();
                                                               }
                                                             }
                                                             else if (action
                                                                 .equals("ACTION_BOTTOM_BAR_SHOW_END")) {
                                                               redrawUIShowBar();
                                                             }
                                                             else if (action
                                                                 .equals("ACTION_BOTTOM_BAR_HIDE")) {
                                                               redrawUIHideBar();
                                                             }
                                                             else if (action
                                                                 .equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                                                               if (NetworkUtil
                                                                   .isNetworkConnected(FeaturedPresetsFragment.this.mBaseActivity)) {
                                                                 // Only repeats the request when nothing is shown
                                                                 // yet, so a reconnect never reloads a list that
                                                                 // already has entries; showEmptyView then shows the
                                                                 // progress bar because the network is up.
                                                                 if (presetAdapter == null
                                                                     || presetAdapter.isEmpty()) {
                                                                   FeaturedPresetsFragment.this.mCloudManager
                                                                       .handleRequest(CloudManager.EVENT_GET_FEATURED_PRESETS);
                                                                   showEmptyView();
                                                                 }
                                                               }
                                                             }
                                                           }
                                                         };
  private ListView                         featuredPresetsList;
  private FeaturedPresetsAdapter           presetAdapter;
  private ProgressBar                        progressBar;
  private TextView tvNoConnection;
  ParrotAutoResizeButton producerModeButton;
  ParrotAutoResizeButton presetDownloadButton;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View mRootView = inflater.inflate(R.layout.fragment_listen_like_me, container, false);
    featuredPresetsList = (ListView) mRootView.findViewById(R.id.featuredPresetsList);
    tvNoConnection  = (TextView) mRootView.findViewById(R.id.tvNoConnection);
    progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
    
    // Actions are added here and registered in onResume, so this must run before the first
    // onResume.
    mIntentFilter.addAction("ACTION_FEATURED_PRESETS");
    mIntentFilter.addAction("ACTION_BOTTOM_BAR_SHOW_END");
    mIntentFilter.addAction("ACTION_BOTTOM_BAR_HIDE");
    mIntentFilter.addAction("new_device_type");
    mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

    presetAdapter = new FeaturedPresetsAdapter(mBaseActivity);
    // Add footer
    LayoutInflater inflater1 = (LayoutInflater)mBaseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with a null parent so the view is attached only through addFooterView.
    View footerView = inflater1.inflate(R.layout.footer_featured, null, false);

    // The footer is added before setAdapter further down; older ListView versions reject
    // addFooterView once an adapter is set.
    featuredPresetsList.addFooterView(footerView);
    // Set producer mode button
    producerModeButton = (ParrotAutoResizeButton) footerView.findViewById(R.id.producer_mode_button);
    producerModeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        final Intent intent = new Intent(mBaseActivity, ProducerModeActivity.class);
        startActivity(intent);
      }
    });
    // The touch listener only dims the button and returns false, so the click listener above still
    // fires.
    producerModeButton.setOnTouchListener(this);
    // Set download list button
    presetDownloadButton = (ParrotAutoResizeButton) footerView.findViewById(R.id.preset_download_button);
    presetDownloadButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        final Intent intent = new Intent(mBaseActivity, TunedByActivity.class);
        startActivity(intent);
      }
    });
    presetDownloadButton.setOnTouchListener(this);
    
    featuredPresetsList.setAdapter(presetAdapter);
    // Pause ImageLoader while list scrolling
    PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false,
        true);
    featuredPresetsList.setOnScrollListener(listener);
    return mRootView;
  }

  /**
   * Picks the margin from the bar's current state, because show or hide broadcasts sent while the
   * fragment was paused never arrived.
   */
  private void redrawUI() {
    if (mBaseActivity.isBottomBarVisible()) {
      redrawUIShowBar();
    } else {
      redrawUIHideBar();
    }
  }


  private void redrawUIShowBar() {
      RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) featuredPresetsList
          .getLayoutParams();
      // A margin equal to the bar height keeps the last rows and the footer buttons from sitting
      // under the bar; requestLayout applies the changed params.
      rl.bottomMargin = mBaseActivity.getButtomBarHeight();
      featuredPresetsList.requestLayout();
    
  }

  private void redrawUIHideBar() {
      RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) featuredPresetsList
          .getLayoutParams();
      rl.bottomMargin = 0;
      featuredPresetsList.requestLayout();
    
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering before the request means a reply broadcast sent after the request can be
    // received.
    mBaseActivity.registerReceiver(mReceiver, mIntentFilter);
    initFeaturedPresets();
    redrawUI();
    // Shows whatever list is already cached so the screen is filled without waiting for the
    // broadcast; if nothing is cached yet, the empty view appears until the receiver redraws.
    updateUI();
  }

  @Override
  public void onPause() {
    try {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
      // it is logged rather than allowed to crash the pause.
      mBaseActivity.unregisterReceiver(mReceiver);
    } catch (IllegalArgumentException e) {
      DLog.e(TAG, TAG, e);
    }
    super.onPause();
  }

  private void initFeaturedPresets() {
    mCloudManager.handleRequest(CloudManager.EVENT_GET_FEATURED_PRESETS);
  }

  /**
   * Connected means data is expected, so a spinner is shown; offline shows the no-connection text
   * instead, since no request can succeed.
   */
  private void showEmptyView() {
    if(NetworkUtil.isNetworkConnected(mBaseActivity)) {
      progressBar.setVisibility(View.VISIBLE);
      tvNoConnection.setVisibility(View.GONE);
    } else {
      progressBar.setVisibility(View.GONE);
      tvNoConnection.setVisibility(View.VISIBLE);
    }
  }

  private void hideEmptyView() {
    tvNoConnection.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
  }

  /**
   * A null paired list, or a null or empty list inside it, counts as no data: the empty view shows
   * and the background stays transparent. With three presets, the empty view is hidden, the
   * adapter gets the three entries, the list is redrawn and its background turns black.
   */
  public void updateUI() {
    if (mCloudOptions.getPairedFeaturedList() == null) {
      showEmptyView();
      featuredPresetsList.setBackgroundColor(Color.TRANSPARENT);
    } else {
      List<PairPresetConfig> list = mCloudOptions.getPairedFeaturedList().getFeaturedList();
      if ((list == null) || (list.isEmpty())) {
        showEmptyView();
        featuredPresetsList.setBackgroundColor(Color.TRANSPARENT);
      } else {
        // The adapter is normally set in onCreateView; this only restores it if the list has none.
        if (featuredPresetsList.getAdapter() == null) {
          featuredPresetsList.setAdapter(presetAdapter);
        }
        hideEmptyView();
        presetAdapter.setData(list);
        presetAdapter.notifyDataSetChanged();
        featuredPresetsList.setBackgroundColor(Color.BLACK);
      }
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Any other action, such as down or move, dims the view to half opacity; cancel is included so
    // a touch sliding off the button or taken by list scrolling still restores full opacity.
    if(event.getAction() == MotionEvent.ACTION_UP ||
        event.getAction() == MotionEvent.ACTION_CANCEL) {
        v.setAlpha(1f);    
    } else {
      v.setAlpha(0.5f);    
    }
    
    return false;
  }

}
