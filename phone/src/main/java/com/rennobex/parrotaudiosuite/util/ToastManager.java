/*
 * Shows a custom long toast, centered vertically and inflated from the toast layout. Both show
 * overloads share one timestamp, so at most one toast appears per three-second window. Also
 * converts dp to pixels.
 */
package com.rennobex.parrotaudiosuite.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.renrinix.zik2.R;

public final class ToastManager {

	/**
	 * Used as the throttle window.
	 */
	private static final int DURATION = 3000; // milliseconds
	/**
	 * Starts at 0, so the first call always passes. It is updated only when a toast is actually
	 * shown. After a toast at time T, a call at T+2500 ms is dropped rather than queued, and one
	 * after T+3000 ms shows.
	 */
	private static long mLastTime;
	
	private ToastManager() {

		
	}

	public static void show(Context context, int message) {
		if (System.currentTimeMillis() - mLastTime > DURATION ) {
            Log.e("", "TOAST =====================");
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.toast, null);
			Toast toast = new Toast(context);
			ParrotTextView messageView = (ParrotTextView) view.findViewById(R.id.message);
			messageView.setText(message);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(view);
			toast.show();
			mLastTime = System.currentTimeMillis();
		}
	}
	
	public static void show(Context context, String message) {
		if (System.currentTimeMillis() - mLastTime > DURATION ) {
            Log.e("", "TOAST =====================");
			View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
			Toast toast = new Toast(context);
			ParrotTextView messageView = (ParrotTextView) view.findViewById(R.id.message);
			messageView.setText(message);
			
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(view);
			toast.show();
			mLastTime = System.currentTimeMillis();
		}
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// Scales by densityDpi over the 160 dpi baseline, so 10 dp on a 480 dpi screen gives 30
		// px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}


}
