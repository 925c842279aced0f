/*
 * Mutable holder that pairs a list of PairPresetConfig with a needRefresh flag; both fields are
 * package-visible and start as null and false.
 */
package com.rennobex.parrotaudiosuite.service;

import com.rennobex.parrotaudiosuite.entity.PairPresetConfig;

import java.util.List;

public class PairedFeaturedList {

	boolean needRefresh;
	List<PairPresetConfig> featuredList;

	public List<PairPresetConfig> getFeaturedList() {
		return featuredList;
	}

	public void setFeaturedList(List<PairPresetConfig> featuredList) {
		this.featuredList = featuredList;
	}

	public boolean isNeedRefresh() {
		return needRefresh;
	}

	public void setNeedRefresh(boolean needRefresh) {
		this.needRefresh = needRefresh;
	}



}
