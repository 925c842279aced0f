/*
 * Orders PresetConfig objects by name, ignoring case; a null name on either side throws
 * NullPointerException.
 */
package com.rennobex.parrotaudiosuite.entity;

import java.util.Comparator;

public class PresetComparator implements Comparator<PresetConfig>{
	@Override
	public int compare(PresetConfig ld, PresetConfig rd) {
		return ld.getName().compareToIgnoreCase(rd.getName());
	}
}
