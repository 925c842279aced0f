package com.rennobex.parrotaudiosuite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText with the font named by the ParrotFont attributes, telling a listener when the back key
 * dismisses the keyboard.
 */
public class ParrotEditText extends EditText {

    private OnKeyboardListener keyboardListener;

    public ParrotEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        ParrotTextView.setCustomFont(this, context, attrs);
    }

    public void setKeyListener(OnKeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back while the keyboard is up reaches the view before the IME closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && keyboardListener != null) {
            keyboardListener.onKeyboardDismiss();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnKeyboardListener {

        void onKeyboardDismiss();
    }
}
