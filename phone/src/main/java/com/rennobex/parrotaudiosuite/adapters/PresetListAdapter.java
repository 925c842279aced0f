/*
 * Shows a list of PresetConfig rows, each with a rounded cover image, a scrolling name and an
 * on/off switch image. getView reuses row views through a PresetWrapper kept in the view tag. It
 * calls the static fillItemView for the name, cover and border, then picks the switch image,
 * transparency and background from the smart-tune flag and the item's selection. A tap on the
 * switch reports the row position to an OnOffPresetClickListener and then updates the switch's
 * spoken description. The wear methods only forward presets to WearConnection and do not touch
 * what the list shows.
 */
package com.rennobex.parrotaudiosuite.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.ui.RoundedImageView;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.wearable.WearConnection;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.List;

public class PresetListAdapter extends BaseAdapter {

	/**
	 * Receives only the position of the row whose switch was tapped; the adapter itself never
	 * changes an item's selection.
	 */
	public interface OnOffPresetClickListener {
		void onClick(int position);
	}

	/**
	 * Holds the subviews of one inflated row and is stored as the row's tag, so a recycled row can
	 * be rebound without calling findViewById again.
	 */
	public static class PresetWrapper {
		RoundedImageView logoPreset;
		TextView namePreset;
		ImageView imgOn;
		RelativeLayout front;
	}

	/**
	 * Starts empty, so getCount is 0 until setPresetList is called; a list passed in later is kept
	 * by reference rather than copied.
	 */
	private List<PresetConfig> presetList = new ArrayList<PresetConfig>();
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private OnOffPresetClickListener onOffPresetClickListener;
	private Context mContext;
	/**
	 * Chooses which of the two branches getView uses to style the switch and background.
	 */
	private boolean isSmartTuned;
	/**
	 * Row height in pixels, set on every newly inflated row because the row is inflated without a
	 * parent.
	 */
	private int buttomBarHeight;
	boolean disableEdit;
	WearConnection wearConnection;
    /**
     * These texts are built once in the constructor and are then reused by getView and
     * setAccessibilityText.
     */
    String activated;
    String deactivated;
	String contentDescActivated;
	String contentDescDeactivated;
	String button;

	public PresetListAdapter(Context context, int buttomBarHeight) {
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.buttomBarHeight = buttomBarHeight;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.showImageOnFail(R.drawable.no_image_tuned_by)
				.showImageOnLoading(R.drawable.no_image_tuned_by)
				.cacheOnDisk(true).resetViewBeforeLoading(false)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		wearConnection = WearConnection.getInstance(mContext);

		button = mContext.getString(R.string.button);
        // Each description is the preset word followed by a state word, and the content
        // descriptions add a second sentence after ". ".
        activated = mContext.getString(R.string.preset) + " " + mContext.getString(R.string.vo_activated);
        deactivated = mContext.getString(R.string.preset) + " " + mContext.getString(R.string.vo_deactivated);
		contentDescActivated = activated + ". " + mContext.getString(R.string.vo_switch_off);
		contentDescDeactivated = deactivated + ". " +  mContext.getString(R.string.vo_switch_on);
	}

	/**
	 * A null list is ignored, but notifyDataSetChanged still runs, so a null call also just
	 * redraws the rows, for example after setSmartTuneMode.
	 */
	public void setPresetList(List<PresetConfig> presetList) {
		if (presetList != null) {
			this.presetList = presetList;
		}
		notifyDataSetChanged();
	}

	public List<PresetConfig> getPresetList() {
		return presetList;
	}

	public boolean isDisableEdit() {
		return disableEdit;
	}

	public void setDisableEdit(boolean disableEdit) {
		this.disableEdit = disableEdit;
	}

	@Override
	public int getCount() {
		return presetList.size();
	}

	@Override
	public PresetConfig getItem(int position) {
		return presetList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable when the list order changes.
		return position;
	}

    /**
     * Static so other screens can bind a PresetWrapper without this adapter. Every property is set
     * in both branches because wrappers are recycled: a tagged row gets a 4.0 themed border, and
     * any other row gets a transparent border of width 0.
     */
    public static void fillItemView(PresetConfig presetItem, PresetWrapper wrapper,
    		Context mContext, ImageLoader imageLoader, DisplayImageOptions options) {
        wrapper.namePreset.setText(presetItem.getName());
        wrapper.namePreset.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        wrapper.namePreset.setSingleLine(true);
        wrapper.namePreset.setMarqueeRepeatLimit(5);
        // A marquee only animates while its TextView is selected, so this call is what starts the
        // scrolling.
        wrapper.namePreset.setSelected(true);
        String cover = presetItem.getCoverImage();
        wrapper.logoPreset.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A null or empty cover skips the image loader and shows the placeholder drawable
        // directly.
        if (cover != null && !cover.isEmpty()) {
            imageLoader.displayImage(cover,
            		wrapper.logoPreset, options);
        } else {
        	wrapper.logoPreset.setImageDrawable(
                    ContextCompat.getDrawable(mContext, R.drawable.no_image_tuned_by));
        }
        if (presetItem.isTagged()) {
        	wrapper.logoPreset.setBorderColor(AppConfig.getColor(mContext, R.attr.theme_second_color));
        	wrapper.logoPreset.setBorderWidth(4.0f);
        } else {
        	wrapper.logoPreset.setBorderColor(mContext.getResources().getColor(android.R.color.transparent));
        	wrapper.logoPreset.setBorderWidth(0.0f);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		// With an empty list no row is built and null is returned.
		if (position > presetList.size() || presetList.isEmpty()) {
			return null;
		}
		final PresetWrapper wrapper;
		View view = convertView;
		if (view == null) {
			wrapper = new PresetWrapper();
			// With a null parent the root's layout_ attributes are dropped, which is why the
			// height is set explicitly below.
			view = inflater.inflate(R.layout.layout_item_preset, null);
			RoundedImageView logoPreset = (RoundedImageView) view.findViewById(R.id.logoPreset);
			logoPreset.setVisibility(View.VISIBLE);
			RelativeLayout front = (RelativeLayout) view.findViewById(R.id.front);
			TextView namePreset = (TextView) view.findViewById(R.id.namePreset);
			AbsListView.LayoutParams pList = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, buttomBarHeight);
			view.setLayoutParams(pList);
			wrapper.logoPreset = logoPreset;
			wrapper.namePreset = namePreset;
			wrapper.front = front;
			wrapper.imgOn = (ImageView) view.findViewById(R.id.imgOn);
			view.setTag(wrapper);
		} else {
			wrapper = (PresetWrapper) view.getTag();
		}

		final PresetConfig presetItem = presetList.get(position);
        fillItemView(presetItem, wrapper, mContext, imageLoader, options);

		// Describes the state currently shown: a selected item gets the activated text, which ends
		// with the switch-off hint.
		wrapper.imgOn.setContentDescription(presetItem.isSelected() ? 
				contentDescActivated : contentDescDeactivated);
		final PresetWrapper wrapper1 = wrapper;
		// A new listener is set on every bind so a recycled row reports its current position and
		// item.
		wrapper.imgOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onOffPresetClickListener != null) {
					onOffPresetClickListener.onClick(position);
				}
                // Runs after the listener, so it reads the item's selection after the callback has
                // had the chance to change it.
                setAccessibilityText(presetItem, wrapper1);
			}
		});

		// In smart-tune mode every row uses the action-bar background. Untagged rows are dimmed to
		// 0.5 and their switch is made INVISIBLE, so it keeps its space in the layout.
		if (isSmartTuned) {
			wrapper.front.setBackgroundColor(AppConfig.getColor(mContext, R.attr.actionbar_color));
			if (presetItem.isTagged()) {
				wrapper.imgOn.setVisibility(View.VISIBLE);
				wrapper.logoPreset.setAlpha(1f);
				wrapper.namePreset.setAlpha(1f);
			} else {
				wrapper.logoPreset.setAlpha(0.5f);
				wrapper.namePreset.setAlpha(0.5f);
				wrapper.imgOn.setVisibility(View.INVISIBLE);
			}
			setSmartTunedOnButtonImage(presetItem, wrapper, mContext);
		} else {
			// Visibility and transparency are reset here because a recycled row may still carry
			// the dimming from smart-tune mode.
			wrapper.imgOn.setVisibility(View.VISIBLE);
			wrapper.logoPreset.setAlpha(1f);
			wrapper.namePreset.setAlpha(1f);
			if (presetItem.isSelected()) {
				wrapper.imgOn.setImageDrawable(
						ContextCompat.getDrawable(mContext, AppConfig.getImageResourceId(mContext,
								R.attr.switch_on_preset)));
				// Stores the displayed state on the switch view as a Boolean; nothing in this
				// adapter reads it back.
				wrapper.imgOn.setTag(Boolean.valueOf(true));
				wrapper.front.setBackgroundColor(AppConfig.getColor(mContext,
						R.attr.preset_choosen_color));
			} else {
				wrapper.imgOn.setImageDrawable(
						ContextCompat.getDrawable(mContext, AppConfig.getImageResourceId(mContext,
								R.attr.switch_off_preset)));
				wrapper.imgOn.setTag(Boolean.valueOf(false));
				wrapper.front.setBackgroundColor(AppConfig.getColor(mContext,R.attr.actionbar_color));
			}
		}
        // The row is announced as its name text followed by the button word.
        view.setContentDescription(wrapper.namePreset.getText() + " " + button);
		return view;
    }

	/**
	 * Sets the switch description opposite to isSelected, but announces the state that matches
	 * isSelected.
	 */
	private void setAccessibilityText(final PresetConfig presetItem,
			final PresetWrapper wrapper) {
		if (presetItem.isSelected()) {
			wrapper.imgOn.setContentDescription(contentDescDeactivated);
		} else {
			wrapper.imgOn.setContentDescription(contentDescActivated);
		}
		// announceForAccessibility exists only from API 16, so older devices get the description
		// change without the spoken announcement.
		if (Build.VERSION.SDK_INT >= 16) {
            if (presetItem.isSelected()) {
                wrapper.imgOn.announceForAccessibility(activated);
            } else {
                wrapper.imgOn.announceForAccessibility(deactivated);
            }
        }
	}

	/**
	 * A selected item gets the theme's smart-tune icon; any other item gets a fixed off drawable.
	 */
	private static void setSmartTunedOnButtonImage(
			final PresetConfig presetItem,
			final PresetWrapper wrapper, Context mContext) {
		if (presetItem.isSelected()) {
			wrapper.imgOn
			.setImageDrawable(ContextCompat.getDrawable(mContext, AppConfig
					.getImageResourceId(mContext, R.attr.smart_tune_switch_icon)));
		} else {
			wrapper.imgOn.setImageDrawable(
					ContextCompat.getDrawable(mContext, R.drawable.smart_tune_switch_off));
		}
	}

	public void setOnOffPresetClickListener(OnOffPresetClickListener onOffPresetClickListener) {
		this.onOffPresetClickListener = onOffPresetClickListener;
	}

	/**
	 * Does nothing when the context is null; otherwise it hands the given list to WearConnection.
	 */
	public void notifyWearDataSetChanged(List<PresetConfig> presetsList) {
		if (mContext != null) {
			wearConnection.sendPresetsToWear(mContext, presetsList);
		}
	}

	public void notifyWearDataSetChanged() {
		if (mContext != null) {
			wearConnection.sendPresetsToWear(mContext);
		}
	}

	/**
	 * Does not redraw the list, so the new mode appears only when rows are next bound, for example
	 * through setPresetList.
	 */
	public void setSmartTuneMode(boolean checked) {
		this.isSmartTuned = checked;
	}
}
