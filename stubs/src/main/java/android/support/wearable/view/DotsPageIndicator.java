/*
 * This stub draws the dots with a fixed 3 dp radius and fixed white and grey colours and reads no
 * XML attributes, while the library's indicator takes its radius, spacing and colours from
 * attributes or setters.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the wearable support library's DotsPageIndicator (not served): one dot per column
 * of the pager's current row, the current one white, the others grey. It listens to the pager and
 * forwards every page event to its own listener. When asked, the dots fade out once the pager is
 * idle and come back when it moves.
 */
public class DotsPageIndicator extends View implements GridViewPager.OnPageChangeListener {

    private GridViewPager mPager;
    private GridViewPager.OnPageChangeListener mListener;
    private int mDotFadeOutDelay;
    private boolean mDotFadeWhenIdle;
    private final float mDotRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotRadius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setPager(GridViewPager pager) {
        mPager = pager;
        pager.setOnPageChangeListener(this);
        requestLayout();
    }

    public void setOnPageChangeListener(GridViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setDotFadeOutDelay(int delayMillis) {
        mDotFadeOutDelay = delayMillis;
    }

    public void setDotFadeWhenIdle(boolean fade) {
        mDotFadeWhenIdle = fade;
    }

    @Override
    public void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                               int rowOffsetPixels, int columnOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(row, column, rowOffset, columnOffset, rowOffsetPixels, columnOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int row, int column) {
        requestLayout();
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(row, column);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mDotFadeWhenIdle) {
            animate().cancel();
            if (state == 0) {
                animate().alpha(0f).setStartDelay(mDotFadeOutDelay);
            } else {
                setAlpha(1f);
            }
        }
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private int dotCount() {
        return mPager == null || mPager.getAdapter() == null ? 0
                : mPager.getAdapter().getColumnCount(mPager.getCurrentItem().y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (dotCount() * 4 * mDotRadius), widthMeasureSpec),
                resolveSize((int) (4 * mDotRadius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int current = mPager == null ? 0 : mPager.getCurrentItem().x;
        for (int i = 0; i < dotCount(); i++) {
            mPaint.setColor(i == current ? Color.WHITE : Color.GRAY);
            canvas.drawCircle((4 * i + 2) * mDotRadius, 2 * mDotRadius, mDotRadius, mPaint);
        }
    }
}
