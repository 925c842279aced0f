/*
 * Image view that crops its picture to fill its box and is sized either square or half as tall as
 * it is wide. A black gradient is drawn over its lower part.
 */
package com.rennobex.parrotaudiosuite.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FeaturedImageView extends ImageView {
    public static final int MODE_RECT = 50;
    public static final int MODE_NONE = 55;
    /**
     * Defaults to 0, which matches neither constant, so onMeasure takes the square branch.
     */
    int mode;
    Context mContext;
    private Paint paintBlackGradient;

    public FeaturedImageView(Context context) {
        super(context);
        init();
    }

    public FeaturedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor keeps the context; the one-argument constructor leaves mContext
        // null.
        mContext = context;
        init();
    }

    public void init() {
        paintBlackGradient = new Paint();
        paintBlackGradient.setStyle(Paint.Style.FILL);
        paintBlackGradient.setAntiAlias(true);
        paintBlackGradient.setColor(Color.BLACK);

        setAdjustViewBounds(true);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Half-height in rect mode, square by default.
        final int width = getMeasuredWidth();
        if (mode == MODE_RECT) {
            // A measured width of 400 px gives a 400 x 200 view.
            setMeasuredDimension(width, width / 2);
        } else if (mode == MODE_NONE) {
            // keep the measured size
        } else {
            setMeasuredDimension(width, width);
        }

    }

    public void setMode(int mode) {
        this.mode = mode;

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The gradient runs from black at the bottom edge to transparent at one twentieth of the
        // height, and CLAMP keeps everything above that transparent. For a height of 200, black at
        // y 200 fades out by y 10.
        LinearGradient linearGradient = new LinearGradient(getWidth() / 2, getHeight(), getWidth() / 2,
                getHeight() / 20, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        paintBlackGradient.setShader(linearGradient);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paintBlackGradient);


    }
}
