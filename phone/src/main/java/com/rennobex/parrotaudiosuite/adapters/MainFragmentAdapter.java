/*
 * Provides the five pages of the main pager and their titles. The constructor builds every
 * fragment and title up front, and getItem hands out those instances by position. instantiateItem
 * keeps the fields pointing at whatever fragment the pager actually uses, and the getters let
 * callers reach a page's fragment directly. getItem, instantiateItem, getPageTitle and the title
 * array must all agree on the position order.
 */
package com.rennobex.parrotaudiosuite.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.rennobex.parrotaudiosuite.fragments.ConcertHallFragment;
import com.rennobex.parrotaudiosuite.fragments.FeaturedPresetsFragment;
import com.rennobex.parrotaudiosuite.fragments.NoiseCancellationFragment;
import com.rennobex.parrotaudiosuite.fragments.QuickSettingsFragment;
import com.rennobex.parrotaudiosuite.fragments.ThumbEqualizerFragment;
import com.renrinix.zik2.R;

/**
 * Five fixed pages, each created once here. FragmentPagerAdapter calls getItem only when its
 * FragmentManager has no fragment for a position. instantiateItem therefore keeps the fields
 * pointing at the fragments actually shown.
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Built once from string resources and indexed by page position, so it always holds exactly
     * five entries.
     */
    private final String[] fragmentsTitles;
    private QuickSettingsFragment mQuickSettingsFragment;
    private NoiseCancellationFragment mNoiseCancellationFragment;
    private ThumbEqualizerFragment mThumbEqualizerFragment;
    private ConcertHallFragment mConcertHallFragment;
    private FeaturedPresetsFragment mFeaturedPresetsFragment;

    /**
     * All five fragments are created here even when the FragmentManager restores its own. In that
     * case these new instances are never attached, and instantiateItem replaces them in the
     * fields.
     */
    public MainFragmentAdapter(Context mContext, FragmentManager fm) {
        super(fm);
        // Title order has to follow the positions in getItem.
        fragmentsTitles = new String[]{
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.noise_controll),
                mContext.getResources().getString(R.string.equalizer),
                mContext.getResources().getString(R.string.parrot_concert_hall),
                mContext.getResources().getString(R.string.featured_presets)
        };
        mQuickSettingsFragment = new QuickSettingsFragment();
        mNoiseCancellationFragment = new NoiseCancellationFragment();
        mThumbEqualizerFragment = new ThumbEqualizerFragment();
        mConcertHallFragment = new ConcertHallFragment();
        mFeaturedPresetsFragment = new FeaturedPresetsFragment();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = mQuickSettingsFragment;
                break;
            case 1:
                fragment = mNoiseCancellationFragment;
                break;

            case 2:
                fragment = mThumbEqualizerFragment;
                break;

            case 3:
                fragment = mConcertHallFragment;
                break;

            case 4:
                fragment = mFeaturedPresetsFragment;
                break;
            default:
                // Reached only for positions outside 0–4, which getCount never offers.
                fragment = new Fragment();
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass either returns a fragment the manager already holds for this position or
        // calls getItem for a new one. The casts below hold only while each position maps to the
        // same fragment type here as in getItem.
        Object item = super.instantiateItem(container, position);
        switch (position) {
            case 0:
                mQuickSettingsFragment = (QuickSettingsFragment) item;
                break;
            case 1:
                mNoiseCancellationFragment = (NoiseCancellationFragment) item;
                break;
            case 2:
                mThumbEqualizerFragment = (ThumbEqualizerFragment) item;
                break;
            case 3:
                mConcertHallFragment = (ConcertHallFragment) item;
                break;
            case 4:
                mFeaturedPresetsFragment = (FeaturedPresetsFragment) item;
                break;
        }
        return item;
    }

    @Override
    public int getCount() {
        // Must equal the number of titles and the number of cases in getItem.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo keeps the index in range; with five titles, position 7 gives the title at 2.
        return fragmentsTitles[position % fragmentsTitles.length];
    }

    /**
     * Until instantiateItem has run for position 1, this returns the instance made in the
     * constructor. After a restore, that instance may not be the fragment on screen.
     */
    public NoiseCancellationFragment getNoiseCancellationFragment() {
        return mNoiseCancellationFragment;
    }

    public ThumbEqualizerFragment getThumbEqualizerFragment() {
        return mThumbEqualizerFragment;
    }

    public QuickSettingsFragment getQuickSettingsFragment() {
        return mQuickSettingsFragment;
    }

    public ConcertHallFragment getConcertHallFragment() {
        return mConcertHallFragment;
    }

    /**
     * Returns the field most recently set for position 4, or the constructor's instance if the
     * pager has not yet built that page.
     */
    public FeaturedPresetsFragment getFeaturedPresetsFragment() {
        return mFeaturedPresetsFragment;
    }
}
