/*
 * Supplies a one-row, five-column grid of pages for a wearable grid pager. Each page fragment is
 * created once in the constructor, and getFragment hands back that same instance whenever its
 * column is requested. Because the instances are shared, the getters let callers reach the live
 * pages. Columns 0 to 4 map in order to quick settings, noise cancellation, thumb equalizer,
 * concert hall and presets.
 */
package com.renrinix.zik2.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;

import com.renrinix.zik2.fragments.ConcertHallFragmentWear;
import com.renrinix.zik2.fragments.MyPresetsFragmentWear;
import com.renrinix.zik2.fragments.NoiseCancellationFragmentWear;
import com.renrinix.zik2.fragments.QuickSettingsFragmentWear;
import com.renrinix.zik2.fragments.ThumbEqualizerFragmentWear;

/**
 * Provides Fragments to represent each page in a linear view.
 */
public class MainFragmentAdapter extends FragmentGridPagerAdapter {

    private QuickSettingsFragmentWear mQuickSettingsFragmentWear;
    private NoiseCancellationFragmentWear mNoiseCancellationFragmentWear;
    private ThumbEqualizerFragmentWear mThumbEqualizerFragmentWear;
    private ConcertHallFragmentWear mConcertHallFragmentWear;
    private MyPresetsFragmentWear mMyPresetsFragmentWear;

    /**
     * Creates every page eagerly, so all getters return non-null fragments right after
     * construction, even before the pager has asked for any page.
     */
    public MainFragmentAdapter(FragmentManager fm) {
        super(fm);

        mQuickSettingsFragmentWear = new QuickSettingsFragmentWear();
        mNoiseCancellationFragmentWear = new NoiseCancellationFragmentWear();
        mThumbEqualizerFragmentWear = new ThumbEqualizerFragmentWear();
        mConcertHallFragmentWear = new ConcertHallFragmentWear();
        mMyPresetsFragmentWear = new MyPresetsFragmentWear();
    }

    @Override
    public Fragment getFragment(int row, int column) {
        Fragment fragment;
        // Only the column is used because getRowCount reports a single row, so row is 0 for every
        // page in the grid.
        switch (column){
            case 0:
                fragment = mQuickSettingsFragmentWear;
                break;
            case 1:
                fragment = mNoiseCancellationFragmentWear;
                break;
            case 2:
                fragment = mThumbEqualizerFragmentWear;
                break;
            case 3:
                fragment = mConcertHallFragmentWear;
                break;
            case 4:
                fragment = mMyPresetsFragmentWear;
                break;
            default:
                // Columns past 4 lie outside the grid that getColumnCount describes. A direct call
                // with such a column gets a new empty Fragment rather than null.
                fragment = new Fragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        // Must match the number of cases in getFragment. A new page needs both a new case and a
        // higher count here.
        return 5;
    }

    public NoiseCancellationFragmentWear getNoiseCancellationFragment() {
        return mNoiseCancellationFragmentWear;
    }

    public ThumbEqualizerFragmentWear getThumbEqualizerFragment() {
        return mThumbEqualizerFragmentWear;
    }

    public QuickSettingsFragmentWear getQuickSettingsFragment() {
        return mQuickSettingsFragmentWear;
    }

    public ConcertHallFragmentWear getConcertHallFragment() {
        return mConcertHallFragmentWear;
    }

    public MyPresetsFragmentWear getMyPresetsFragmentWear() {
        return mMyPresetsFragmentWear;
    }

}
