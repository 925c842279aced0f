/*
 * Base for settings screens. On resume it shows the back button instead of the menu button,
 * registers the subclass receiver with filter, loads two strings and records a screen view with
 * its start time. On pause it unregisters and reports the time spent under "Settings". Subclasses
 * must set receiver, the filter actions and screenNameForAnalytics before onResume.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.rennobex.parrotaudiosuite.activities.SettingsActivity;
import com.rennobex.parrotaudiosuite.entity.TimeTracker;
import com.renrinix.zik2.R;

/**
 * Basic fragment for settings to specify a back button for actionBar, filter and receiver.
 */
public class SettingsParentFragment extends MainFragment {


    String activated;
    String selected;
    protected BroadcastReceiver receiver;
    protected String screenNameForAnalytics;
    protected TimeTracker mTimeTracker = new TimeTracker();

    IntentFilter filter = new IntentFilter();

    @Override
    public void onResume() {
        trackGAScreen();

        SettingsActivity activity = ((SettingsActivity) getActivity());
        activity.showBackButton(true);
        activity.showMenuButton(false);
        activity.registerReceiver(receiver, filter);
        activated = getString(R.string.vo_activated);
        selected = getString(R.string.selected);
        super.onResume();

    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(receiver);
        trackGAScreenTime();
        super.onPause();
    }

    /**
     * The duration is measured from the start time that trackGAScreen set in the latest onResume.
     */
    private void trackGAScreenTime() {
        mAnalytics.trackTime(screenNameForAnalytics, "Settings", mTimeTracker.getDuration());
    }

    private void trackGAScreen() {
        mAnalytics.trackScreen(screenNameForAnalytics);
        mTimeTracker.setStartTime(System.currentTimeMillis());
    }
}
