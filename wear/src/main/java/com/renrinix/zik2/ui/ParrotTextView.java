/*
 * A TextView that can load a font from assets/fonts/<name>.otf and, while fitting is on, shrink
 * its text in 2 px steps until the text is narrower than the box minus padding and a 10 px margin.
 * The constructors that take attributes read the ParrotFont styleable: index 0 holds the font name
 * and index 1 the fit flag. Refitting runs when the text changes and when the width changes. An
 * optional listener receives the old and new size after each step.
 */
package com.renrinix.zik2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.renrinix.zik2.R;
import com.renrinix.zik2.utils.DLog;

public class ParrotTextView extends TextView {

    private static final String TAG = ParrotTextView.class.getSimpleName();
    private OnTextResizeListener textResizeListener;
    /**
     * Package-private flag, set from styleable index 1 or by setFitTextToBox.
     */
    boolean isFit;

    public ParrotTextView(Context context) {
        super(context);
    }

    public ParrotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public ParrotTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        // Indexes 0 and 1 are positions within R.styleable.ParrotFont.
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.ParrotFont);
        String customFont = typedArray.getString(0);
        isFit = typedArray.getBoolean(1, false);
        if (customFont != null) {
            setCustomFont(ctx, customFont);
        }
        typedArray.recycle();
    }

    /**
     * Builds the path as fonts/<asset>.otf. If createFromAsset throws, the error is logged, the
     * current typeface is kept and the method returns false.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + asset + ".otf");
        } catch (Exception e) {
            DLog.e(TAG, "Could not get typeface: " + e.getMessage(), e);
            return false;
        }

        setTypeface(tf);
        return true;
    }

    /**
     * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
     * unboxed.
     */
    public void setFitTextToBox(Boolean fit) {
        this.isFit = fit;
    }

    /**
     * Refits on every text change while fitting is on.
     */
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        if (isFit) {
            shrinkToFit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a width change triggers a refit; a change in height alone does not.
        if ((w != oldw) && (isFit)) {
            shrinkToFit();
        }
    }

    private void shrinkToFit() {
        int wBox = this.getWidth();
        // Not laid out yet; onSizeChanged refits once the width is known.
        if (wBox <= 0) return;
        Rect boudns = new Rect();
        Paint textPain = this.getPaint();
        textPain.getTextBounds(this.getText().toString(), 0, getText().length(), boudns);
        int wText = boudns.width();
        float size = getTextSize();
        // The usable width is the view width minus both paddings minus a further 10 px margin.
        if (wText > wBox - this.getPaddingLeft() - this.getPaddingRight() - 10) {
            float nSize = size - 2;
            DLog.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!" + nSize);
            // Floor: once the next size would drop below 5 px the loop stops, even if the text is
            // still too wide.
            if (nSize < 5) return;
            // COMPLEX_UNIT_PX matches the raw pixels returned by getTextSize; any other unit would
            // rescale the value.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, nSize);

            if (textResizeListener != null) {
                textResizeListener.onTextResize(size, getTextSize());
            }
            DLog.e(TAG, "old size = " + size + "new size = " + getTextSize());
            // Recurses until the text fits or the floor is reached; for example, size 30 that is
            // too wide tries 28, then 26, and so on.
            shrinkToFit();

        }
    }

    public void setTextResizeListener(OnTextResizeListener textResizeListener) {
        this.textResizeListener = textResizeListener;
    }

    public interface OnTextResizeListener {

        public void onTextResize(float oldSize, float newSize);

    }

}
