package com.rennobex.parrotaudiosuite.util;

import android.os.Build;

public class ParrotUtil {

	private ParrotUtil() {
	}

	/**
	 * Manufacturer and model, e.g. "Google Pixel 8".
	 */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
