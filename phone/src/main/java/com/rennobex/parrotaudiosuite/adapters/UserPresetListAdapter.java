/*
 * Shows a list of presets as rows inflated from layout_item_preset, each row 1.3 times the given
 * bottom bar height. Recycled rows keep their logo and name views in a
 * PresetListAdapter.PresetWrapper tag. Filling a row is handed to PresetListAdapter.fillItemView,
 * together with the shared image loader and display options. After that, the row is made fully
 * opaque and given an accessibility label.
 */
package com.rennobex.parrotaudiosuite.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.entity.PresetConfig;
import com.rennobex.parrotaudiosuite.ui.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.renrinix.zik2.R;

import java.util.ArrayList;
import java.util.List;

public class UserPresetListAdapter extends BaseAdapter {

	private Context mContext;

	private List<PresetConfig> presetList = new ArrayList<PresetConfig>();

	private LayoutInflater inflater;

	/**
	 * Row height is derived from this value, so it must already be in pixels when passed to the
	 * constructor.
	 */
	private int buttomBarHeight;

	private ImageLoader imageLoader = null;

	private DisplayImageOptions options = null;

	String button;

	public UserPresetListAdapter(Context activity, int buttomBarHeight) {
		mContext = activity;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.buttomBarHeight = buttomBarHeight;
		this.imageLoader = ImageLoader.getInstance();
		// Images are cached in memory and on disk and scaled exactly, and the same placeholder
		// drawable is shown while loading and on failure.
		this.options = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnFail(R.drawable.no_image_tuned_by)
				.showImageOnLoading(R.drawable.no_image_tuned_by).cacheOnDisk(true)
				.resetViewBeforeLoading(false).imageScaleType(ImageScaleType.EXACTLY).build();
		
		// Localized word appended to each row's content description in getView.
		button = mContext.getString(R.string.button);
	}

	/**
	 * A null list keeps the current list but still notifies observers, so the view redraws the
	 * same data.
	 */
	public void setPresetList(List<PresetConfig> presetList) {
		if (presetList != null) {
			this.presetList = presetList;
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return presetList.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// An empty list produces no row view at all.
		if (position > presetList.size() || presetList.isEmpty()) {
			return null;
		}
		PresetListAdapter.PresetWrapper presetItem;
		if (v == null) {
			presetItem  = new PresetListAdapter.PresetWrapper();
			LayoutInflater vi = inflater;
			v = vi.inflate(R.layout.layout_item_preset, null);
			RoundedImageView logoPreset = (RoundedImageView) v.findViewById(R.id.logoPreset);
			logoPreset.setVisibility(View.VISIBLE);
			TextView namePreset = (TextView) v.findViewById(R.id.namePreset);
			// Row height is truncated to an int: a bar height of 100 gives 130, and 45 gives 58
			// (58.5 truncated).
			AbsListView.LayoutParams pList = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, (int) (buttomBarHeight*1.3));
			v.setLayoutParams(pList);
			presetItem.logoPreset = logoPreset;
			presetItem.namePreset = namePreset;
			v.setTag(presetItem);
		} else {
			presetItem = (PresetListAdapter.PresetWrapper) v.getTag();
		}
		PresetConfig preset = presetList.get(position);
		PresetListAdapter.fillItemView(preset, presetItem, mContext, imageLoader, options);
		// Every bind sets both views back to full opacity, whatever alpha a recycled view carried.
		presetItem.logoPreset.setAlpha(1f);
		presetItem.namePreset.setAlpha(1f);
		// Built after fillItemView so the label uses the name just filled, e.g. "Rock" plus the
		// localized button word.
		v.setContentDescription(presetItem.namePreset.getText() + " " + button);
		return v;
	}

	public PresetConfig getItem(int position) {
		return presetList.get(position);
	}
}
