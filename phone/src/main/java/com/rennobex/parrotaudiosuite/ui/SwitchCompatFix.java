/*
 * Switch subclass adding no behavior; its one constructor passes context and XML attributes
 * straight to Switch.
 */
package com.rennobex.parrotaudiosuite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompatFix extends Switch {

    public SwitchCompatFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
