/*
 * Base fragment that stores the host activity as a BaseActivity and, in onCreate, looks up the
 * shared ZikOptions, Connector, CloudOptions and CloudManager through their getInstance methods
 * and creates an Analytics. onAttach runs before onCreate, so mBaseActivity is set when those
 * lookups use it. Subclasses can rely on these fields from onCreate onward.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.rennobex.parrotaudiosuite.activities.BaseActivity;
import com.rennobex.parrotaudiosuite.bluetooth.Connector;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.service.CloudManager;
import com.rennobex.parrotaudiosuite.service.CloudOptions;
import com.rennobex.parrotaudiosuite.util.Analytics;

public class MainFragment extends Fragment {

  protected BaseActivity            mBaseActivity;

  protected ZikOptions              mZikOptions;
  protected Connector               mConnector;
  protected CloudOptions            mCloudOptions;
  protected CloudManager            mCloudManager;
  protected Analytics               mAnalytics;
  protected long                    mLastSyncTime                     = 0;
  protected final static int        SYNC_TIME_TO_RETURN               = 1000;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException if the fragment is attached to an activity that is not a
    // BaseActivity.
    this.mBaseActivity = (BaseActivity) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mZikOptions = ZikOptions.getInstance(mBaseActivity);
    mConnector = Connector.getInstance(mBaseActivity);
    mCloudOptions = CloudOptions.getInstance(mBaseActivity);
    mCloudManager = CloudManager.getInstance(mBaseActivity);
    mAnalytics = new Analytics(mBaseActivity);
  }


}
