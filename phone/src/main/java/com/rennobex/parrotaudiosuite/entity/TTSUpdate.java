/*
 * Pairs a checked flag with a list of TTSItem objects; the flag starts false and the list null
 * until they are set.
 */
package com.rennobex.parrotaudiosuite.entity;

import com.rennobex.parrotaudiosuite.xmlparser.TTSItem;

import java.util.List;

public class TTSUpdate {
	boolean checked;
	List<TTSItem> listTtsItems;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public List<TTSItem> getListTtsItems() {
		return listTtsItems;
	}

	public void setListTtsItems(List<TTSItem> listTtsItems) {
		this.listTtsItems = listTtsItems;
	}
}
