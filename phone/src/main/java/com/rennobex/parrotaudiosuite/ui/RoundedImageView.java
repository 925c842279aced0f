/*
 * Extends the library's rounded image view and runs setBorderPaint from each constructor, which
 * builds an anti-aliased 4 px stroke paint in the theme's focused-border colour.
 */
package com.rennobex.parrotaudiosuite.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.renrinix.zik2.R;

public class RoundedImageView extends com.makeramen.RoundedImageView {

    /**
     * Each constructor forwards to the matching superclass constructor before setBorderPaint reads
     * the colour resource through the given context.
     */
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

    public void drawOrangeBorder(boolean isFocused) {
    }

    private void setBorderPaint(Context context) {
        Paint paintOrangeBorder = new Paint();
        paintOrangeBorder.setAntiAlias(true);
        paintOrangeBorder.setStyle(Paint.Style.STROKE);
        paintOrangeBorder.setStrokeWidth(4);
        paintOrangeBorder.setColor(context.getResources().getColor(R.color.eq_border_focused));
    }
}
