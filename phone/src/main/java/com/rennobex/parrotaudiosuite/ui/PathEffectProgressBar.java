/*
 * Horizontal progress bar drawn as two dashed lines: a gray full-width track and a white line
 * whose length is the progress percentage of the width. onMeasure records the size and rebuilds
 * both paints, because the stroke width equals the view height. setProgress either jumps to a
 * value or animates to it.
 */
package com.rennobex.parrotaudiosuite.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PathEffectProgressBar extends View {

    private final Context mContext;

    private int height;
    private int width;

    private Paint mBackgroundPaint;
    private Paint mProgressPaint;

    /**
     * Percent of the width drawn in the progress color.
     */
    private int mProgress = 0;

    /**
     * Dash and gap lengths in dp, converted to pixels in setupPaints.
     */
    private float mOnIntervalDP = 1.5f;
    private float mOffIntervalDP = 2.0f;

    private int mBackgroundColor = Color.GRAY;
    private int mProgressColor = Color.WHITE;

    public PathEffectProgressBar(Context context) {
        super(context);
        mContext = context;
        // Draws this view in a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public PathEffectProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        // The size is read from the specs before the paints are built, because the stroke width
        // uses the height.
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        setupPaints();
        super.onMeasure(widthMeasureSpec,
                heightMeasureSpec);
    }

    private void setupPaints() {
        // Both paints share one dash pattern; at 320 dpi, 1.5 dp on and 2 dp off become 3 px and 4
        // px.
        DashPathEffect pathEffect = new DashPathEffect(new float[]{convertDpToPixel(mOnIntervalDP),
                convertDpToPixel(mOffIntervalDP)}, 0);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setPathEffect(pathEffect);
        // A stroke as thick as the view, centered at height / 2, fills the view from top to
        // bottom.
        mBackgroundPaint.setStrokeWidth(height);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);

        mProgressPaint = new Paint();
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setPathEffect(pathEffect);
        mProgressPaint.setStrokeWidth(height);
        mProgressPaint.setStyle(Paint.Style.STROKE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawLine(0, height / 2, width, height / 2, mBackgroundPaint);
        // Uses integer math: a width of 300 and progress of 40 give 300 * 40 / 100 = 120 px.
        canvas.drawLine(0, height / 2, width * mProgress / 100, height / 2, mProgressPaint);
    }

    public float convertDpToPixel(float dp) {
        Resources resources = mContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = (dp * (metrics.densityDpi / 160f));
        return px;
    }

    public void setProgress(int progress, boolean useAnimation) {
        if (!useAnimation) {
            mProgress = progress;
            invalidate();
        } else {
            ValueAnimator animator = new ValueAnimator();
            // The animation always starts from 0, not from the current progress, and lasts 300 ms.
            animator.setIntValues(0, progress);
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame stores the animated value and redraws.
                    mProgress = (Integer) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }

    }
}
