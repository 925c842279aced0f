package com.rennobex.parrotaudiosuite.entity;

import android.text.TextUtils;

/**
 * The connected headset as reported to the cloud's device history. Kept as JSON in the
 * preferences; sent is cleared whenever a value changes.
 */
public class ProductHistory {
	String email;
	String firmware;
	String productType;
	String serial;
	boolean sent;

	/**
	 * True until the headset has given all three values the report carries (type, firmware and
	 * serial), so nothing incomplete is sent.
	 */
	public boolean isNewProduct() {
		return TextUtils.isEmpty(productType) || TextUtils.isEmpty(firmware) || TextUtils.isEmpty(serial);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}
}
