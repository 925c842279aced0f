/*
 * App theme colour picker with a preview image of the headset. The picker index is the theme
 * colour minus one: index 0 is black, theme 1. A value change, or the end of a scroll, posts
 * delayRunnable 500 ms later. The runnable converts the index, saves the theme in AppConfig,
 * updates the preview, marks a custom colour on a connected headset whose colour differs, and
 * reapplies the activity theme. The receiver does nothing, and no broadcast actions are added to
 * the filter.
 */
package com.rennobex.parrotaudiosuite.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.rennobex.parrotaudiosuite.activities.SettingsActivity;
import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.ui.ParrotNumberPicker;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.renrinix.zik2.R;

public class ColorSelectorFragment extends SettingsParentFragment {

    private ParrotNumberPicker colorNumberPicker;

    /**
     * Indexed by theme colour minus two, covering themes 2 to 11 in the same order as values
     * entries 1 to 10. For example, theme 4 (orange) gives index 2, settings_color_orange.
     */
    private static final int[] ZIK_COLORED_IMAGE_RESOURCES = new int[] { R.drawable.settings_color_blue, R.drawable.settings_color_brown,
            R.drawable.settings_color_orange, R.drawable.settings_color_white, R.drawable.settings_color_yellow, R.drawable.settings_color_green,
            R.drawable.settings_color_red, R.drawable.settings_color_ivory, R.drawable.settings_color_camel, R.drawable.settings_color_brown_new };

    private ImageView imgSettingsZik;

    Handler handler = new Handler();

    String[] values;

    private ZikOptions zikOptions;
    private SettingsActivity mActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so imgSettingsZik and zikOptions are already set when the saved
        // theme is drawn.
        changeImage(AppConfig.getThemeColor());
        super.onActivityCreated(savedInstanceState);
    }

    private void changeImage(final int currentTheme) {
        // theme color 1 is black, its image depends on the texture
        if (currentTheme == 1) {
            setBlackImage();
        } else {
            // A theme below 1 or above 11 falls outside the array and throws.
            imgSettingsZik.setImageResource(ZIK_COLORED_IMAGE_RESOURCES[currentTheme - 2]);
        }
    }

    private void setBlackImage() {
        // Texture 1 gives leather and 2 crocodile; any other value, including unknown ones, falls
        // back to overstitched.
        switch (zikOptions.getTexture()) {
            case 1:
                imgSettingsZik.setImageResource(R.drawable.settings_color_black_leather);
                break;
            case 2:
                imgSettingsZik.setImageResource(R.drawable.settings_color_black_crocodile);
                break;
            default:
                imgSettingsZik.setImageResource(R.drawable.settings_color_black_overstitched);
                break;
        }
    }

    public void talkNumberPickerContentDesc(NumberPicker numberPicker, int value) {
        if (Build.VERSION.SDK_INT >= 16) {
            numberPicker.announceForAccessibility(values[value] + " " + activated);
        }
    }

    Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            // Converts the picker index back to a theme number, e.g. index 0 (black) becomes theme
            // 1.
            final int newValue = colorNumberPicker.getValue() + 1;
            changeImage(newValue);
            AppConfig.setThemeColor(newValue);
            AppConfig.saveTheme(mActivity, newValue);

            // Only sets the flag, never clears it, and only when a headset is connected and its
            // reported colour differs from the new theme.
            if (zikOptions.isConnected() && zikOptions.getColor() != newValue) {
                zikOptions.setCustomColorDefined(true);
            }

            // update theme
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Applied after the new colour has been stored, so the activity restyles
                    // itself with the just-saved theme.
                    mActivity.setActivityTheme(AppConfig.getTheme());
                }
            });
            // Announces the label at the picked index, since newValue was shifted up by one.
            talkNumberPickerContentDesc(colorNumberPicker, newValue - 1);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_color_select, container, false);
        zikOptions = ZikOptions.getInstance(getActivity());
        mActivity = (SettingsActivity) getActivity();
        initParentFragmentData();

        imgSettingsZik = (ImageView) rootView.findViewById(R.id.img_settings_zik);

        Resources res = getResources();
        values = new String[] {
                res.getString(R.string.color_black),
                res.getString(R.string.color_blue),
                res.getString(R.string.color_brown),
                res.getString(R.string.color_orange),
                res.getString(R.string.color_white),
                res.getString(R.string.color_yellow),
                res.getString(R.string.color_green),
                res.getString(R.string.color_red),
                res.getString(R.string.color_ivory),
                res.getString(R.string.color_camel),
                res.getString(R.string.color_brown_zik3) };

        colorNumberPicker = (ParrotNumberPicker) (ParrotNumberPicker) rootView.findViewById(R.id.npColorSelect);
        colorNumberPicker.setMaxValue(values.length - 1);
        colorNumberPicker.setMinValue(0);
        colorNumberPicker.setWrapSelectorWheel(false);
        colorNumberPicker.setDisplayedValues(values);
        // On press, asks the picker's parents not to intercept, so an enclosing scrolling view
        // does not take over the vertical drag; returning false leaves normal picker handling in
        // place.
        colorNumberPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (view instanceof ViewGroup)
                        ((ViewGroup) view).requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        colorNumberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker numberPicker, int newState) {

                // Resting starts the 500 ms wait; any other state cancels a pending apply so
                // mid-gesture values are not saved.
                if (newState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                    handler.postDelayed(delayRunnable, 500L);
                } else {
                    // gesture has continued, remove any pending actions
                    handler.removeCallbacks(delayRunnable);
                }
            }
        });
        colorNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // Removing before posting restarts the window: three changes 100 ms apart lead to
                // one apply 500 ms after the last.
                handler.removeCallbacks(delayRunnable);
                handler.postDelayed(delayRunnable, 500);

            }
        });

        return rootView;
    }

    private void initParentFragmentData() {
        screenNameForAnalytics = "App Theme setting";
        // Left empty because the colour is local to the app; the receiver only satisfies the
        // parent's expectations.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }

    @Override
    public void onResume() {
        updateData();
        super.onResume();
    }

    protected void updateData() {
        int currentValue = AppConfig.getThemeColor();
        // Theme number to picker index, e.g. saved theme 1 selects index 0, black.
        colorNumberPicker.setValue(currentValue - 1);
    }
}
