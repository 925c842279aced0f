/*
 * Pager adapter with two pages for the TalkBack layout: page 0 is the accessible thumb equalizer
 * and page 1 is the concert hall, and both are instantiated as fields when the adapter is
 * constructed. getItem is used by FragmentPagerAdapter only when the FragmentManager holds no
 * fragment for the page. instantiateItem keeps the equalizer field pointing at the attached
 * instance that getThumbEqualizerFragment returns. clearAll removes both stored fragments from the
 * manager.
 */
package com.rennobex.parrotaudiosuite.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.rennobex.parrotaudiosuite.fragments.ConcertHallFragment;
import com.rennobex.parrotaudiosuite.fragments.ThumbEQAccessibilityFragment;

public class ProducerModeTalkBackFragmentAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private FragmentManager mFragmentManager;
    private ConcertHallFragment mConcertHallFragment = new ConcertHallFragment();
    private ThumbEQAccessibilityFragment mThumbEqualizerFragment = new ThumbEQAccessibilityFragment();

    public ProducerModeTalkBackFragmentAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        mFragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
        case 0:
            fragment = mThumbEqualizerFragment;
            break;
        case 1:
            fragment = mConcertHallFragment;
            break;
        default:
            // Only reached for positions other than 0 and 1, which the pager never requests
            // because getCount returns 2.
            fragment = new Fragment();
        }
        return fragment;
    }

    /**
     * The two removals are committed as separate transactions, and each commit is carried out
     * later rather than immediately.
     */
    public void clearAll() {
        mFragmentManager.beginTransaction().remove(mThumbEqualizerFragment).commit();
        mFragmentManager.beginTransaction().remove(mConcertHallFragment).commit();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // After a recreate the pager shows the restored page, so the getter follows it.
        if (item instanceof ThumbEQAccessibilityFragment) {
            mThumbEqualizerFragment = (ThumbEQAccessibilityFragment) item;
        }
        return item;
    }

    @Override
    public int getCount() {
        return 2;
    }

    public ThumbEQAccessibilityFragment getThumbEqualizerFragment() {
        return mThumbEqualizerFragment;
    }

}
