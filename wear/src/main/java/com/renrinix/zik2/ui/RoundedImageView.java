/*
 * Gives each instance a 4-unit border in R.color.eq_border_focused by passing those values to the
 * library's border setters.
 */
package com.renrinix.zik2.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.renrinix.zik2.R;

/**
 * Library RoundedImageView whose every constructor runs setBorderPaint(), which gives the view its
 * border width and colour.
 */
public class RoundedImageView extends com.makeramen.RoundedImageView {

    public RoundedImageView(Context context) {
        super(context);
        setBorderPaint(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBorderPaint(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBorderPaint(context);
    }

    private void setBorderPaint(Context context){
        // This Paint only carries the width and colour; it is never drawn or kept after the
        // setters read from it.
        Paint mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(4);
        // The colour is resolved from resources without the current theme.
        mBorderPaint.setColor(context.getResources().getColor(R.color.eq_border_focused));
        setBorderWidth(mBorderPaint.getStrokeWidth());
        setBorderColor(mBorderPaint.getColor());
    }
}
