/*
 * In this stub, a release after a drag turns at most one page along the drag's axis. Only the drag
 * distance decides whether the page turns, and settling always takes 250 ms.
 */
package android.support.wearable.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the wearable support library's GridViewPager (not served): pages are the adapter's
 * fragments laid out in a grid of rows and columns, one page per screen; a drag along a row or a
 * column moves to the next page. Pages within the offscreen count of the current one stay added.
 * Scroll states: 0 idle, 1 dragging, 2 settling.
 */
public class GridViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                            int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    private static final int NONE = 0, ACROSS = 1, DOWN = 2;

    private FragmentGridPagerAdapter mAdapter;
    private final Map<Point, Fragment> mItems = new HashMap<>();
    private int mRow, mColumn;
    private int mOffscreenPageCount = 1;
    private OnPageChangeListener mListener;
    private int mScrollState;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private int mDragAxis = NONE;
    private ValueAnimator mSettle;

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        mAdapter = adapter;
        mRow = 0;
        mColumn = 0;
        populate();
    }

    FragmentGridPagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOffscreenPageCount(int count) {
        mOffscreenPageCount = count;
        populate();
    }

    void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    /** x is the column, y the row. */
    public Point getCurrentItem() {
        return new Point(mColumn, mRow);
    }

    public void setCurrentItem(int row, int column, boolean smoothScroll) {
        boolean changed = row != mRow || column != mColumn;
        mRow = row;
        mColumn = column;
        populate();
        if (changed && mListener != null) {
            mListener.onPageSelected(row, column);
        }
        scrollToCurrent(smoothScroll);
    }

    /** Adds the pages within reach of the current one and removes the others. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        for (Iterator<Map.Entry<Point, Fragment>> it = mItems.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Point, Fragment> item = it.next();
            if (Math.abs(item.getKey().y - mRow) > mOffscreenPageCount
                    || Math.abs(item.getKey().x - mColumn) > mOffscreenPageCount) {
                mAdapter.destroyItem(item.getValue());
                it.remove();
            }
        }
        for (int row = Math.max(0, mRow - mOffscreenPageCount);
             row < Math.min(mAdapter.getRowCount(), mRow + mOffscreenPageCount + 1); row++) {
            for (int column = Math.max(0, mColumn - mOffscreenPageCount);
                 column < Math.min(mAdapter.getColumnCount(row), mColumn + mOffscreenPageCount + 1); column++) {
                Point page = new Point(column, row);
                if (!mItems.containsKey(page)) {
                    mItems.put(page, mAdapter.instantiateItem(this, row, column));
                }
            }
        }
        mAdapter.finishUpdate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            for (Map.Entry<Point, Fragment> item : mItems.entrySet()) {
                if (item.getValue().getView() == child) {
                    int x = item.getKey().x * width;
                    int y = item.getKey().y * height;
                    child.layout(x, y, x + width, y + height);
                }
            }
        }
        if (mSettle == null && mDragAxis == NONE) {
            scrollTo(mColumn * width, mRow * height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDragAxis = NONE;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDragIfMoved(ev);
        }
        return mDragAxis != NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragAxis = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startDragIfMoved(ev)) {
                    int x = mColumn * getWidth();
                    int y = mRow * getHeight();
                    if (mDragAxis == ACROSS) {
                        x = clamp(x + (int) (mDownX - ev.getX()), (mAdapter.getColumnCount(mRow) - 1) * getWidth());
                    } else {
                        y = clamp(y + (int) (mDownY - ev.getY()), (mAdapter.getRowCount() - 1) * getHeight());
                    }
                    scrollTo(x, y);
                    dispatchScrolled();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragAxis != NONE) {
                    // A drag past a quarter of the page moves on by one page.
                    int row = mRow + step(getScrollY() - mRow * getHeight(), getHeight());
                    int column = mColumn + step(getScrollX() - mColumn * getWidth(), getWidth());
                    mDragAxis = NONE;
                    setCurrentItem(row, column, true);
                }
                break;
        }
        return true;
    }

    private boolean startDragIfMoved(MotionEvent ev) {
        if (mDragAxis == NONE && mAdapter != null) {
            float dx = Math.abs(ev.getX() - mDownX);
            float dy = Math.abs(ev.getY() - mDownY);
            if (dx > mTouchSlop && dx >= dy && mAdapter.getColumnCount(mRow) > 1) {
                mDragAxis = ACROSS;
            } else if (dy > mTouchSlop && dy > dx && mAdapter.getRowCount() > 1) {
                mDragAxis = DOWN;
            }
            if (mDragAxis != NONE) {
                stopSettling();
                getParent().requestDisallowInterceptTouchEvent(true);
                setScrollState(1);
            }
        }
        return mDragAxis != NONE;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private static int step(int offset, int size) {
        return offset > size / 4 ? 1 : offset < -size / 4 ? -1 : 0;
    }

    private void scrollToCurrent(boolean smooth) {
        final int startX = getScrollX(), startY = getScrollY();
        final int endX = mColumn * getWidth(), endY = mRow * getHeight();
        stopSettling();
        if (!smooth || (startX == endX && startY == endY)) {
            scrollTo(endX, endY);
            setScrollState(0);
            return;
        }
        setScrollState(2);
        final ValueAnimator settle = ValueAnimator.ofFloat(0f, 1f).setDuration(250);
        settle.addUpdateListener(animation -> {
            float f = animation.getAnimatedFraction();
            scrollTo(startX + (int) ((endX - startX) * f), startY + (int) ((endY - startY) * f));
            dispatchScrolled();
        });
        settle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mSettle == settle) {
                    mSettle = null;
                    setScrollState(0);
                }
            }
        });
        mSettle = settle;
        settle.start();
    }

    private void stopSettling() {
        ValueAnimator running = mSettle;
        mSettle = null;
        if (running != null) {
            running.cancel();
        }
    }

    private void setScrollState(int state) {
        if (state != mScrollState) {
            mScrollState = state;
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }
    }

    private void dispatchScrolled() {
        if (mListener != null && getWidth() > 0 && getHeight() > 0) {
            int x = getScrollX(), y = getScrollY();
            mListener.onPageScrolled(y / getHeight(), x / getWidth(),
                    (y % getHeight()) / (float) getHeight(), (x % getWidth()) / (float) getWidth(),
                    y % getHeight(), x % getWidth());
        }
    }
}
