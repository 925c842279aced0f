/*
 * Subclass of ParrotButton adding no behaviour; its sole constructor only passes context and
 * attributes up.
 */
package com.rennobex.parrotaudiosuite.ui;

import android.content.Context;
import android.util.AttributeSet;

public class ParrotAutoResizeButton extends ParrotButton {

    public ParrotAutoResizeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
