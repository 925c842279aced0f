/*
 * Binds a list of preset configs to WearableListView rows. Each row shows the preset name as
 * single-line scrolling text and a cover image loaded through the shared image loader with memory
 * and disk caching, or a placeholder when the cover is empty or the text "null". The switch icon,
 * background colour and divider are chosen from theme attributes. The list, the smart-tune flag
 * and the marquee flag are set from outside through setters, and none of these setters notifies
 * the list view, so the caller must refresh it after a change. Smart-tune mode and normal mode
 * follow separate rules for which icon, shadow and divider appear.
 */
package com.renrinix.zik2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.wearable.view.WearableListView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.renrinix.zik2.R;
import com.renrinix.zik2.entities.PresetConfig;
import com.renrinix.zik2.ui.WearableListItemLayout;
import com.renrinix.zik2.utils.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class PresetListAdapter extends WearableListView.Adapter {

    /**
     * Starts empty, so getItemCount reports 0 until a list is set.
     */
    private List<PresetConfig> presetList = new ArrayList<>();
    private Context mContext;
    private boolean isSmartTuned;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private LayoutInflater mInflater;
    /**
     * Defaults to true and is pushed into each row's layout on every bind.
     */
    private boolean marqueeRepeat = true;

    public PresetListAdapter(Context context) {
        super();
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
        // The tuned-by placeholder is shown both while an image loads and when loading fails.
        // EXACTLY makes the loader decode images down to the target view size.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnFail(R.drawable.no_image_tuned_by)
                .showImageOnLoading(R.drawable.no_image_tuned_by).cacheOnDisk(true)
                .resetViewBeforeLoading(false).imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * A null argument is ignored and the previous list stays. Otherwise the caller's list is
     * stored as given, so later changes the caller makes to it show up on the next bind.
     */
    public void setPresetList(List<PresetConfig> presetList) {
        if (presetList != null) {
            this.presetList = presetList;
        }
    }

    @Override
    public int getItemCount() {
        return presetList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids do not follow a preset when the list order
        // changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root layout parameters from the XML are not applied
        // against the list.
        return new ItemViewHolder(mInflater.inflate(R.layout.layout_item_preset, null));
    }

    public void setItemTextMarqueeRepeat(boolean marqueeRepeat) {
        this.marqueeRepeat = marqueeRepeat;
    }

    @Override
    public void onBindViewHolder(final WearableListView.ViewHolder holder, int position) {
        if (position <= presetList.size() && !presetList.isEmpty()) {

            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Applies the current marquee flag on every bind, because recycled rows may carry an
            // older setting.
            itemHolder.mWearableListItemLayout.setTextMarqueeRepeat(marqueeRepeat);
            PresetConfig presetItem = presetList.get(position);
            itemHolder.namePreset.setText(presetItem.getName());
            itemHolder.namePreset.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            itemHolder.namePreset.setSingleLine(true);
            itemHolder.namePreset.setMarqueeRepeatLimit(5);
            // A TextView marquee only scrolls while the view is selected or focused, so selecting
            // the text starts the scrolling.
            itemHolder.namePreset.setSelected(true);

            String coverImage = presetItem.getCoverImage();
            itemHolder.logoPreset.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The literal text "null" is treated like a missing cover. For example, an empty
            // string or "null" gets the local drawable immediately, while a URI string is handed
            // to the loader.
            if (TextUtils.isEmpty(coverImage) || "null".equals(coverImage)) {
                itemHolder.logoPreset.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.no_image_tuned_by));
            } else {
                imageLoader.displayImage(coverImage, itemHolder.logoPreset,
                        options);
            }

            // Both branches set colour and width, because a recycled row could otherwise keep the
            // 4-pixel border of a tagged preset it showed before.
            if (presetItem.isTagged()) {
                itemHolder.logoPreset.setBorderColor(AppConfig.getColor(mContext, R.attr.theme_second_color));
                itemHolder.logoPreset.setBorderWidth(4.0F);
            } else {
                itemHolder.logoPreset.setBorderColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                itemHolder.logoPreset.setBorderWidth(0.0F);
            }

            // In smart-tune mode the background and visible divider are fixed. A tagged row shows
            // the switch icon, and an untagged row shows the shadow overlay instead. The icon's on
            // or off image follows isSelected.
            if (isSmartTuned) {
                itemHolder.front.setBackgroundColor(AppConfig.getColor(mContext,R.attr.actionbar_color));
                itemHolder.bottomDevider.setVisibility(View.VISIBLE);
                if (presetItem.isTagged()) {
                    itemHolder.imgOn.setVisibility(View.VISIBLE);
                    itemHolder.lnShadow.setVisibility(View.INVISIBLE);
                } else {
                    itemHolder.lnShadow.setVisibility(View.VISIBLE);
                    itemHolder.imgOn.setVisibility(View.INVISIBLE);
                }

                if (presetItem.isSelected()) {
                    itemHolder.imgOn.setImageDrawable(ContextCompat.getDrawable(mContext,AppConfig.getImageResourceId(mContext, R.attr.smart_tune_switch_icon)));
                } else {
                    itemHolder.imgOn.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.smart_tune_switch_off));
                }

            } else {
                // In normal mode the switch icon is visible on every row. A selected row gets the
                // chosen background and hides its divider. For example, an unselected but
                // preselected row shows the off icon on the action-bar colour with its divider
                // hidden.
                itemHolder.imgOn.setVisibility(View.VISIBLE);
                itemHolder.lnShadow.setVisibility(View.INVISIBLE);
                if (presetItem.isSelected()) {
                    itemHolder.imgOn.setImageDrawable(ContextCompat.getDrawable(mContext,AppConfig.getImageResourceId(mContext, R.attr.switch_on_preset)));
                    itemHolder.front.setBackgroundColor(AppConfig.getColor(mContext,R.attr.preset_choosen_color));
                    itemHolder.bottomDevider.setVisibility(View.INVISIBLE);
                } else {
                    itemHolder.imgOn.setImageDrawable(ContextCompat.getDrawable(mContext, AppConfig.getImageResourceId(mContext, R.attr.switch_off_preset)));
                    itemHolder.front.setBackgroundColor(AppConfig.getColor(mContext, R.attr.actionbar_color));
                    if (presetItem.isPreSelected()) {
                        itemHolder.bottomDevider.setVisibility(View.INVISIBLE);
                    } else {
                        itemHolder.bottomDevider.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Replaces the repeat limit of 5 set earlier in this method, and this value is the one
            // the view keeps after binding.
            itemHolder.namePreset.setMarqueeRepeatLimit(0);
            itemHolder.namePreset.setFocusable(false);
            itemHolder.namePreset.setFocusableInTouchMode(false);
            // Stores the position on the row view so code that only holds the view can read it
            // back.
            holder.itemView.setTag(position);
        }
    }

    /**
     * Only stores the flag, so rows already on screen keep their old look until they are bound
     * again.
     */
    public void setSmartTuneMode(boolean isSmartTuned) {
        this.isSmartTuned = isSmartTuned;
    }

    /**
     * Looks up every child view once per inflated row, so binding only sets properties. The
     * divider view is found by the id bottomDivider.
     */
    public static class ItemViewHolder extends WearableListView.ViewHolder {
        private WearableListItemLayout mWearableListItemLayout;
        private RoundedImageView logoPreset;
        private TextView namePreset;
        private ImageView imgOn;
        private RelativeLayout front;
        private View bottomDevider;
        private LinearLayout lnShadow;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // find the views within the custom item's layout
            mWearableListItemLayout = (WearableListItemLayout) itemView.findViewById(R.id.wearable_list_item_layout);
            logoPreset = (RoundedImageView) itemView.findViewById(R.id.logoPreset);
            namePreset = (TextView) itemView.findViewById(R.id.namePreset);
            imgOn = (ImageView) itemView.findViewById(R.id.imgOn);
            front = (RelativeLayout) itemView.findViewById(R.id.front);
            bottomDevider = itemView.findViewById(R.id.bottomDivider);
            lnShadow = (LinearLayout) itemView.findViewById(R.id.lnShadow);
        }
    }
}
