package com.rennobex.parrotaudiosuite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * ToggleButton with the font named by the ParrotFont attributes.
 */
public class ParrotToggleButton extends ToggleButton {

    public ParrotToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ParrotTextView.setCustomFont(this, context, attrs);
    }
}
