package com.rennobex.parrotaudiosuite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button with the font named by the ParrotFont attributes.
 */
public class ParrotButton extends Button {

    public ParrotButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ParrotTextView.setCustomFont(this, context, attrs);
    }
}
