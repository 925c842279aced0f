package com.renrinix.zik2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * Toggle button of the quick settings page; the layout gives its look.
 */
public class ParrotToggleButton extends ToggleButton {

    public ParrotToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
