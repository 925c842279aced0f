package com.rennobex.parrotaudiosuite.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ParrotTextView whose fitting to the box is turned on by the ParrotFont fit attribute (index 1).
 */
public class ParrotAutoResizeTextView extends ParrotTextView {

    public ParrotAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
