/*
 * Holds process-wide settings in static fields that any screen can read without a Context.
 * setConstants fills them: build flags come from boolean resources, and the theme code and the two
 * rating values come from the default SharedPreferences. Until it runs, every getter returns the
 * field initializers. The theme code is one of the constants 1–11, turned into a style by getTheme
 * or applied to an Activity by setThemeToActivity. The rating setters update memory and
 * preferences together, but the theme needs two calls: setThemeColor for memory and saveTheme for
 * storage.
 */
package com.rennobex.parrotaudiosuite.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.accessibility.AccessibilityManager;

import com.renrinix.zik2.R;

public class AppConfig {

	private static final String TAG = AppConfig.class.getSimpleName();

	/**
	 * Theme codes are stored under the "color_zik" key. getTheme and setThemeToActivity map each
	 * one to a single style, and any other value falls back to the Black style.
	 */
	public static final int BLACK_ZIK = 1;
	public static final int BLUE_ZIK = 2;
	public static final int MOCHA_ZIK = 3;
	public static final int ORANGE_ZIK = 4;
	public static final int WHITE_ZIK = 5;
	public static final int YELLOW_ZIK = 6;
	public static final int GREEN_ZIK = 7;
	public static final int RED_ZIK = 8;
	public static final int IVORY_ZIK = 9;
	public static final int CAMEL_ZIK = 10;
	public static final int BROWN_ZIK = 11;

	/**
	 * These build flags stay false until setConstants overwrites them from the matching R.bool
	 * resources.
	 */
	private static boolean sdFileLogs = false;

	private static boolean logs = false;
	
	private static boolean customServerConfig;
	
	private static boolean serverSwitchRequirePass;
	
	private static boolean serverSwitchEnabled = false;
	
	private static boolean parrotFwUpdateServer = false;


	private static boolean debug;

	/**
	 * Starts as 1, the same value as BLACK_ZIK, so the Black style is used before setConstants
	 * reads the saved code.
	 */
	private static int theme = 1;

	private static boolean rateUsNever = false;
	/**
	 * Zero when nothing has been stored under "rate_us_later".
	 */
	private static long rateUsLater = 0;

	public static boolean isSdFileLogs() {
		return sdFileLogs;
	}

	public static boolean isLogs() {
		return logs;
	}

	public static boolean isCustomServerConfig() {
		return customServerConfig;
	}

	public static boolean isServerSwitchRequirePass() {
		return serverSwitchRequirePass;
	}

	public static boolean isServerSwitchEnabled() {
		return serverSwitchEnabled;
	}

	public static boolean isParrotFwUpdateServer() {
		return parrotFwUpdateServer;
	}


	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean debug) {
		AppConfig.debug = debug;
	}
	public static int getThemeColor() {
		return theme;
	}

	public static boolean isRateUsNever() {
		return rateUsNever;
	}

	/**
	 * Updates the cached flag and persists it with apply(), under the key setConstants reads, so
	 * the value survives a restart.
	 */
	public static void setRateUsNever(boolean rateUsNever, Context mContext) {
			AppConfig.rateUsNever = rateUsNever;
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			preferences.edit().putBoolean("rate_us_never", rateUsNever).apply();
	}

	public static long getRateUsLater() {
		return rateUsLater;
	}

	public static void setRateUsLater(long rateUsLater, Context mContext) {
		AppConfig.rateUsLater = rateUsLater;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		preferences.edit().putLong("rate_us_later", rateUsLater).apply();
	}



	/**
	 * Changes only the in-memory code. Without a matching saveTheme call, the next setConstants
	 * reloads the old "color_zik" value.
	 */
	public static void setThemeColor(int themeColor) {
		AppConfig.theme = themeColor;
	}

	/**
	 * Must run before the getters are relied on. If a preference has never been written, it reads
	 * as BLACK_ZIK, false or 0.
	 */
	public static void setConstants(Context context) {
			debug = context.getResources().getBoolean(R.bool.debug);
			parrotFwUpdateServer = context.getResources().getBoolean(R.bool.parrot_fw_update_server);
			serverSwitchEnabled = context.getResources().getBoolean(R.bool.server_switch_enabled);
			serverSwitchRequirePass = context.getResources().getBoolean(R.bool.server_switch_require_pass);
			sdFileLogs = context.getResources().getBoolean(R.bool.sd_file_logs);
			customServerConfig = context.getResources().getBoolean(R.bool.custom_server_config);
			logs = context.getResources().getBoolean(R.bool.logs);
			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
		    theme  = preferences.getInt("color_zik", AppConfig.BLACK_ZIK);
			rateUsNever  = preferences.getBoolean("rate_us_never", false);
			rateUsLater = preferences.getLong("rate_us_later", 0);
	}

	/**
	 * Writes only the stored code. AppConfig.theme keeps its old value until setThemeColor or the
	 * next setConstants call.
	 */
	public static void saveTheme(Context context, int color) {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit().putInt("color_zik", color).apply();
	}

	/**
	 * Resolves the attribute through the context's current theme, following references, and
	 * returns the data word. For a color attribute this is the ARGB value. An attribute the theme
	 * lacks leaves the fresh TypedValue untouched, so 0 comes back.
	 */
	public static int getColor(Context context, int attr) {
		TypedValue outValue = new TypedValue();
		Theme theme = context.getTheme();
		theme.resolveAttribute(attr, outValue, true);
		return outValue.data;
	}

	/**
	 * Loads the array resource the attribute points to. The caller owns the returned TypedArray
	 * and should recycle it.
	 */
	public static TypedArray getArray(Context context, int attr) {
		TypedValue outValue = new TypedValue();
		Theme theme = context.getTheme();
		theme.resolveAttribute(attr, outValue, true);
		return context.getResources().obtainTypedArray(outValue.resourceId);
	}

	/**
	 * Returns the resource id the attribute refers to in the current theme, or 0 when it does not
	 * resolve.
	 */
	public static int getImageResourceId(Context context, int attr) {
		TypedValue outValue = new TypedValue();
		Theme theme = context.getTheme();
		theme.resolveAttribute(attr, outValue, true);
		return outValue.resourceId;
	}

	private AppConfig() {
	}

	public static int getDisplayWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	/**
	 * Maps the cached code to a style id, so 4 gives Theme_ZIK2_Orange. A code outside 1–11 keeps
	 * the Black initial value.
	 */
	public static int getTheme() {
		int theme = R.style.Theme_ZIK2_Black;
		switch(AppConfig.theme){
			case BLACK_ZIK:
				theme = R.style.Theme_ZIK2_Black;
				break;
			case BLUE_ZIK:
				theme = R.style.Theme_ZIK2_Blue;
				break;
			case MOCHA_ZIK:
				theme = R.style.Theme_ZIK2_Mocha;
				break;
			case ORANGE_ZIK:
				theme = R.style.Theme_ZIK2_Orange;
				break;
			case WHITE_ZIK:
				theme = R.style.Theme_ZIK2_White;
				break;
			case YELLOW_ZIK:
				theme = R.style.Theme_ZIK2_Yellow;
				break;
			case GREEN_ZIK:
				theme = R.style.Theme_ZIK2_Green;
				break;
			case RED_ZIK:
				theme = R.style.Theme_ZIK2_Red;
				break;
			case IVORY_ZIK:
				theme = R.style.Theme_ZIK2_Ivory;
				break;
			case CAMEL_ZIK:
				theme = R.style.Theme_ZIK2_Camel;
				break;
			case BROWN_ZIK:
				theme = R.style.Theme_ZIK2_Brown;
				break;
		}

		return theme;
	}
	/**
	 * Activity.setTheme only takes effect if this runs before the activity inflates its views.
	 * Unknown codes get the Black style, and any exception is logged and swallowed.
	 */
	public  static void setThemeToActivity(final Activity act) {

		try {
			switch (AppConfig.theme) {
				case BLACK_ZIK:
					act.setTheme(R.style.Theme_ZIK2_Black);
					DLog.d("", "BLACK_THEME theme is to be applied.");
					break;
				case BLUE_ZIK:
					act.setTheme(R.style.Theme_ZIK2_Blue);
					DLog.d("", "YELLOW_ZIK theme is to be applied.");
					break;
				case MOCHA_ZIK:
					act.setTheme(R.style.Theme_ZIK2_Mocha);
					DLog.d("", "Theme_ZIK2_Brown theme is to be applied.");
					break;
				case ORANGE_ZIK:
					act.setTheme(R.style.Theme_ZIK2_Orange);
					DLog.d("", "ORANGE_ZIK theme is to be applied.");
					break;
				case WHITE_ZIK:
					act.setTheme(R.style.Theme_ZIK2_White);
					DLog.d("", "WHITE_THEME theme is to be applied.");
					break;
				case YELLOW_ZIK:
					act.setTheme(R.style.Theme_ZIK2_Yellow);
					DLog.d("", "YELLOW_ZIK theme is to be applied.");
					break;
				case GREEN_ZIK:
					act.setTheme(R.style.Theme_ZIK2_Green);
					DLog.d("", "Theme_ZIK2_Green theme is to be applied.");
					break;
				case RED_ZIK:
					act.setTheme(R.style.Theme_ZIK2_Red);
					DLog.d("", "Theme_ZIK2_Red theme is to be applied.");
					break;
				case IVORY_ZIK:
					act.setTheme(R.style.Theme_ZIK2_Ivory);
					DLog.d("", "Theme_ZIK2_Ivory theme is to be applied.");
					break;
				case CAMEL_ZIK:
					act.setTheme(R.style.Theme_ZIK2_Camel);
					DLog.d("", "Theme_ZIK2_Camel theme is to be applied.");
					break;
				case BROWN_ZIK:
					act.setTheme(R.style.Theme_ZIK2_Brown);
					DLog.d("", "Theme_ZIK2_Brown theme is to be applied.");
					break;
				default:
					act.setTheme(R.style.Theme_ZIK2_Black);
					DLog.d("", "BLACK_THEME theme is to be applied.");
					break;

			}
		} catch (Exception e) {

			DLog.e(TAG, TAG, e);
		}
	}

	/**
	 * Check if accessibility and touch exploration are enabled.
	 * 
	 * @return True if accessibility and touch exploration are enabled
	 */
	public static boolean isAccessibilityEnabled(Context context) {
		 AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		 boolean isAccessibilityEnabled = am.isEnabled();
		 boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled();
		 // Both must be on. For example, accessibility enabled with touch exploration off yields
		 // false.
		 return isAccessibilityEnabled && isExploreByTouchEnabled;
	}
}
