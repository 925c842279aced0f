/*
 * A GridViewPager with fading edges turned off that, while a drag is in progress, adds up the
 * horizontal and vertical distance moved since ACTION_DOWN. Moves that are mostly vertical are not
 * intercepted, leaving them to child views, unless the current item's x is 0. Every other event
 * goes through the standard interception.
 */
package com.renrinix.zik2.ui;

import android.content.Context;
import android.graphics.Point;
import android.support.wearable.view.GridViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomGridViewPager extends GridViewPager {
    private float xDistance, yDistance, lastX, lastY;

    public CustomGridViewPager(Context context) {
        super(context);
        this.setFadingEdgeLength(0);
    }

    public CustomGridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setFadingEdgeLength(0);
    }

    public CustomGridViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Resets the totals so they count only this touch sequence.
                xDistance = yDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (onInterceptActionMove(ev) == false) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean onInterceptActionMove(MotionEvent ev) {
        final float curX = ev.getX();
        final float curY = ev.getY();
        // Absolute deltas add up rather than cancel out: moves of (+5, +8) then (−5, +8) give
        // xDistance 10 and yDistance 16, so the drag counts as vertical.
        xDistance += Math.abs(curX - lastX);
        yDistance += Math.abs(curY - lastY);
        lastX = curX;
        lastY = curY;

        Point p = this.getCurrentItem();

        // Returning true lets the caller fall through to the superclass decision.
        return xDistance < yDistance && p.x != 0 ? false
                : true;
    }
}
