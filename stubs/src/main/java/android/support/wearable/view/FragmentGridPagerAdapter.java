package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Stand-in for the wearable support library's FragmentGridPagerAdapter (not served): hands the
 * GridViewPager one fragment per row and column, added to and removed from the pager through the
 * given FragmentManager.
 */
public abstract class FragmentGridPagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Adds getFragment(row, column) to the pager; a fragment the manager restored for that page is removed. */
    Fragment instantiateItem(GridViewPager pager, int row, int column) {
        String tag = "pager:" + pager.getId() + ":" + row + ":" + column;
        Fragment fragment = getFragment(row, column);
        Fragment restored = mFragmentManager.findFragmentByTag(tag);
        if (restored != null && restored != fragment) {
            transaction().remove(restored);
        }
        transaction().add(pager.getId(), fragment, tag);
        return fragment;
    }

    void destroyItem(Fragment fragment) {
        transaction().remove(fragment);
    }

    /** Runs the pending adds and removes. */
    void finishUpdate() {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    private FragmentTransaction transaction() {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }
}
