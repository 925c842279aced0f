/*
 * Blocks touch paging when swipeable is false by refusing both touch hooks; programmatic paging is
 * unaffected.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by touch can be switched off; setCurrentItem still pages.
 */
public class SwitchSwipeViewPager extends ViewPager {

    private boolean swipeable = true;

    public SwitchSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When false, super is never consulted, so the pager never intercepts and the children
        // keep the touch.
        return swipeable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeable && super.onTouchEvent(ev);
    }
}
