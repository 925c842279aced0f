package com.renrinix.zik2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;

/**
 * Static holder for the colour theme code kept in the default SharedPreferences, and helpers that
 * resolve theme attributes. The theme holds its default until setConstants runs.
 */
public class AppConfig {

	/**
	 * Colour code stored under "color_zik". Callers compare getTheme() with 1 (black) and 5 (white).
	 */
	public static final int BLACK_ZIK = 1;

	private static int theme = BLACK_ZIK;

	/**
	 * Loads the saved colour code; with no saved key, falls back to BLACK_ZIK.
	 */
	public static void setConstants(Context context) {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		theme = preferences.getInt("color_zik", AppConfig.BLACK_ZIK);
	}

	/**
	 * With resolveRefs true, references are followed, so data holds the final value.
	 */
	public static int getColor(Context context, int attr) {
		TypedValue outValue = new TypedValue();
		Theme theme = context.getTheme();
		theme.resolveAttribute(attr, outValue, true);
		return outValue.data;
	}

	public static int getImageResourceId(Context context, int attr) {
		TypedValue outValue = new TypedValue();
		Theme theme = context.getTheme();
		theme.resolveAttribute(attr, outValue, true);
		return outValue.resourceId;
	}

	private AppConfig() {
	}

	/**
	 * Width in pixels of the activity's default display.
	 */
	public static int getDisplayWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	/**
	 * The colour code (1 to 11) of the current theme.
	 */
	public static int getTheme() {
		return theme;
	}
}
