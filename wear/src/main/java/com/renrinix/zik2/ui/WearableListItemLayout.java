package com.renrinix.zik2.ui;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.renrinix.zik2.R;

/**
 * This is the layout for the wear list items and is used to display the textviews and animate when the item is highlighted
 */

public class WearableListItemLayout extends RelativeLayout implements WearableListView.OnCenterProximityListener {


    ImageView imgOn;
    TextView namePreset;
    RoundedImageView logoPreset;
    private boolean marqueeRepeat = false;

    /**
     * Alpha for items away from the center: 35F / 100F gives 0.35, while the centered item uses
     * full opacity 1f.
     */
    private final float mFadedTextAlpha;

    public WearableListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFadedTextAlpha = 35F / 100F;
    }


    public WearableListItemLayout(Context context) {
        this(context, null);

    }

    public WearableListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();


        // Child views exist only once inflation has finished, so the three fields stay null until
        // here and both center callbacks depend on this having run.
        WearableListItemLayout mWearableListItemLayout = findViewById(R.id.wearable_list_item_layout);

        logoPreset = mWearableListItemLayout.findViewById(R.id.logoPreset);
        namePreset = mWearableListItemLayout.findViewById(R.id.namePreset);
        imgOn = mWearableListItemLayout.findViewById(R.id.imgOn);

    }

    /**
     * Sets the text marquee to be repeated or not when an item is centered
     */

    public void setTextMarqueeRepeat(boolean repeat) {
        marqueeRepeat = repeat;
    }


    /**
     * Called when this item becomes the centered item of the list
     */
    @Override
    public void onCenterPosition(boolean animate) {
        logoPreset.setAlpha(1f);
        namePreset.setAlpha(1f);
        imgOn.setAlpha(1f);


        // The centered logo animates to 1.1 scale and off-center ones to 0.9, so each change of
        // state animates; the animate flag is not read.
        logoPreset.animate().scaleX(1.1f).scaleY(1.1f);

        if (marqueeRepeat) {
            namePreset.setMarqueeRepeatLimit(1);
            namePreset.setFocusable(true);
            namePreset.setFocusableInTouchMode(true);
            // Focus is requested so the TextView can run its marquee, limited to one pass per
            // centering.
            namePreset.requestFocus();
        } else {
            namePreset.setMarqueeRepeatLimit(0);
            namePreset.setFocusable(false);
            namePreset.setFocusableInTouchMode(false);

        }
        // After the first centering the marquee always runs on later centerings, unless
        // setTextMarqueeRepeat(false) is called again before one.
        marqueeRepeat = true;
    }

    /**
     * Called when this item is no longer the centered item of the list
     */
    @Override
    public void onNonCenterPosition(boolean animate) {


        logoPreset.setAlpha(mFadedTextAlpha);
        namePreset.setAlpha(mFadedTextAlpha);
        imgOn.setAlpha(mFadedTextAlpha);

        logoPreset.animate().scaleX(0.9f).scaleY(0.9f);


        // Off center the marquee is stopped and focus given up, matching the non-repeat branch of
        // onCenterPosition.
        namePreset.setMarqueeRepeatLimit(0);
        namePreset.setFocusable(false);
        namePreset.setFocusableInTouchMode(false);

    }


}
