/*
 * Shows a rating prompt anchored near the bottom of the screen with four choices and, when a
 * background bitmap is supplied, paints a blurred, colour-filtered crop of that bitmap behind the
 * dialog's content. A caller hands the bitmap over through setBackgroundBitmap before the dialog
 * starts. onStart then positions the window, and after the first layout pass applyBlur calls blur,
 * which downscales the bitmap, draws the region lying behind the target view onto an overlay, and
 * blurs that overlay with RenderScript through doBlur. Each button dismisses the dialog, records
 * the user's choice through AppConfig and counts it in Analytics. The dialog recycles both bitmaps
 * in onDestroyView.
 */
package com.rennobex.parrotaudiosuite.dialogs;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.rennobex.parrotaudiosuite.activities.HelpActivity;
import com.rennobex.parrotaudiosuite.util.Analytics;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.renrinix.zik2.R;

/**
 * Rate us dialog.
 */
public class RateUsAlertDialog extends DialogFragment {

	private static final String TAG = RateUsAlertDialog.class.getSimpleName();
	/**
	 * Owned by the dialog once set: it is recycled and cleared in onDestroyView, so a caller must
	 * not reuse it after the view is destroyed.
	 */
	private Bitmap mBackgroundBitmap;
	private View mBlurredBackgroundView;
    /**
     * Both the background and the overlay are divided by this factor, so at 2 the blur runs on a
     * quarter of the pixels.
     */
    private float mDownScaleFactor = 2f;
    /**
     * Passed to ScriptIntrinsicBlur, which accepts radii above 0 up to 25.
     */
    private int mBlurRadius = 25;
	static final float DEFAULT_BLUR_DOWN_SCALE_FACTOR = 2.0f;
	static final int DEFAULT_BLUR_RADIUS = 25;
	/**
	 * Blurred result shown as the background of mBlurredBackgroundView; it is kept so
	 * onDestroyView can recycle it.
	 */
	private Bitmap mOverlay;

	/**
	 * Must be called before onStart runs, because that is the only place the blur is triggered.
	 */
	public void setBackgroundBitmap(Bitmap mBackgroundBitmap) {
		this.mBackgroundBitmap = mBackgroundBitmap;
	}

	private DismissDialogListener dismissDialogListener = null;

	public void setDismissDialogListener(DismissDialogListener dismissDialogListener) {
		this.dismissDialogListener = dismissDialogListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomAlertDialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		final Window window = getDialog().getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		windowParams.dimAmount = 0.2f;
		windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		// Lifts the window 25 dp above the bottom edge; at densityDpi 480 this is 25 * 3 = 75 px.
		windowParams.y = (int) convertDpToPixel(getActivity(), 25);
		window.setAttributes(windowParams);
		// mBlurredBackgroundView is already set at this point because onCreateView runs before
		// onStart.
		if (mBackgroundBitmap != null) {
			applyBlur();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener is told only after the framework has finished its own dismiss handling.
		super.onDismiss(dialog);
		if (dismissDialogListener != null) {
			dismissDialogListener.onDismissDialog();
		}
	}

	/**
	 * Open Google Play market app and jump to our application
	 * only if device has Google Play market otherwise open Web site.
	 */
	private void openGooglePlay() {
		final Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK starts the store in its own task, and NO_HISTORY keeps it off the back stack
		// once the user leaves it.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
									+ getActivity().getPackageName())));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alert_dialog_rate_us, container,
				false);
		final Analytics mAnalytics = new Analytics(getActivity());
		mBlurredBackgroundView = view.findViewById(R.id.mBlurredBackgroundView);
		View like = view.findViewById(R.id.tvLikeApp);
		like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button dismisses first and then records its choice; state loss is allowed
				// so a tap arriving after the activity saved its state does not throw.
				dismissAllowingStateLoss();
				openGooglePlay();
				// User clicked rate app, you will never be offered to rate us, unless you reinstall you app
                AppConfig.setRateUsNever(true, getActivity());
				mAnalytics.incrementCounter("Main", "rate us", "Rating");
			}

		});
		// Appends the localized word for button so screen readers announce the control's role
		// along with its label.
		like.setContentDescription(getString(R.string.rate_app_like) + " "
				+ getString(R.string.button));

		View havePb = view.findViewById(R.id.tvHavePb);
		havePb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();

				Intent intent = new Intent(getActivity(), HelpActivity.class);
				startActivity(intent);

				// User clicked I have a problem, you will never be offered to rate us, unless you reinstall you app
                AppConfig.setRateUsNever(true, getActivity());
				mAnalytics.incrementCounter("Main", "problem", "Rating");
			}
		});
		havePb.setContentDescription(getString(R.string.rate_app_problem) + " "
				+ getString(R.string.button));

		View later = view.findViewById(R.id.tvLater);
		later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
				// Stores the current time in milliseconds so that AppConfig can decide when to
				// offer the prompt again.
				AppConfig.setRateUsLater(System.currentTimeMillis(), getActivity());

				mAnalytics.incrementCounter("Main", "later", "Rating");
			}
		});
		later.setContentDescription(getString(R.string.later) + " "
				+ getString(R.string.button));

		View never = view.findViewById(R.id.tvNever);
		never.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
				AppConfig.setRateUsNever(true, getActivity());

				mAnalytics.incrementCounter("Main", "never", "Rating");
			}
		});
		never.setContentDescription(getString(R.string.never) + " "
				+ getString(R.string.button));

		return view;
	}

	public float convertDpToPixel(Context context, float dp) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// Android's reference density is 160 dpi, so px = dp * densityDpi / 160; for example 25 dp
		// at 320 dpi gives 50 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	@Override
	public void onDestroyView() {
		// The isRecycled checks let this run more than once without recycling a bitmap twice, and
		// nulling the fields stops a later onStart from blurring.
		if (mBackgroundBitmap != null && !mBackgroundBitmap.isRecycled()) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
		}
		if (mOverlay != null && !mOverlay.isRecycled()) {
            mOverlay.recycle();
            mOverlay = null;
		}
		super.onDestroyView();
	}

	private void applyBlur() {
		// Measured sizes are zero until layout, so the blur waits for the first pre-draw pass,
		// when the view and the content view have been measured.
		mBlurredBackgroundView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// Removed before blurring so the costly work runs only once and not on every
				// frame.
				mBlurredBackgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
				try {
					blur(mBackgroundBitmap, mBlurredBackgroundView);
				} catch (Exception e) {
					DLog.e(TAG, e.getMessage());
					dismissAllowingStateLoss();
				}
				return true;
			}
		});
	}

	private void blur(Bitmap bkg, View view) {

        long startMs = System.currentTimeMillis();

        // Uses ceil so that an odd size is not lost; a 1081 px wide background becomes 541 px.
        Bitmap newBkg = getResizedBitmap(bkg, (int)Math.ceil(bkg.getWidth() / mDownScaleFactor), (int)Math.ceil(bkg.getHeight() / mDownScaleFactor));

        // The overlay is sized from the target view, not the background, and uses truncation, so a
        // view 1081 px wide gives a 540 px overlay.
        mOverlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / mDownScaleFactor), (int) (view.getMeasuredHeight() / mDownScaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mOverlay);

        int mActionBarHeight = 0;
        int statusBarHeight = 0;

        // The status bar height counts only when the activity window is not fullscreen, and on
        // KitKat and later it is reset to zero when the status bar is translucent.
        if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ) {
            statusBarHeight = getStatusBarHeight();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isStatusBarTranslucent())
            statusBarHeight = 0;

        mActionBarHeight += statusBarHeight;

        View contentView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        float leftOffset = (contentView.getMeasuredWidth() - view.getMeasuredWidth())/2f;
        // Example: content height 1800, view top on screen 1300, status bar 75 and view height 400
        // give (1800 + 1300 - 75 - 400) / 2 = 1312.5.
        float topOffset = (contentView.getMeasuredHeight() + getRelativeTop(view) - mActionBarHeight - view.getMeasuredHeight())/2f;
        // Shifts drawing so that the full-size point (leftOffset, topOffset), scaled down like the
        // background, lands on the overlay's top-left corner, cropping the area behind the view.
        canvas.translate(-leftOffset / mDownScaleFactor, -topOffset / mDownScaleFactor);

        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);

        final int argb = android.graphics.Color.argb(0xFF, 0x91, 0x90, 0x90);
        final int lighting = android.graphics.Color.argb(0x66, 0x33, 0x33, 0x33);
        // LightingColorFilter multiplies each RGB channel by the first colour's channel and then
        // adds the second colour's channel.
        final ColorFilter filter = new LightingColorFilter(argb, lighting);
        paint.setColorFilter(filter);

        canvas.drawBitmap(newBkg, 0, 0, paint);

        // Only the overlay is kept, so the scaled copy is released as soon as it has been drawn.
        if (!newBkg.isRecycled()) {
            newBkg.recycle();
        }

        // canReuseInBitmap is true, so the overlay is blurred in place; the returned bitmap
        // replaces the field.
        mOverlay = doBlur(mOverlay, mBlurRadius, true, getActivity());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(new BitmapDrawable(getResources(), mOverlay));
        } else {
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), mOverlay));
        }

        Log.d("======", "=====blur: " + (System.currentTimeMillis() - startMs) + "ms");

	}

    private int getRelativeTop(View myView) {
		int[] location = new int[2];
		myView.getLocationOnScreen(location);
		return location[1];
	}

    /**
     * Scales to the given size with a matrix; for example 1080 x 1920 to 540 x 960 gives scale
     * factors of 0.5 on both axes. Filtering is off in this step.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap, Context context) {
		Bitmap bitmap;
		if (canReuseInBitmap) {
			bitmap = sentBitmap;
		} else {
			// When reuse is not allowed, a mutable copy is blurred so the caller's bitmap stays
			// untouched.
			bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
		}

		if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
			// The U8_4 element used below expects four bytes per pixel, so RGB_565 input is first
			// copied to ARGB_8888.
			bitmap = convertRGB565toARGB888(bitmap);
		}

		RenderScript rs = null;
		Allocation input = null;
		Allocation output = null;
		ScriptIntrinsicBlur blur = null;

		try {
			rs = RenderScript.create(context);

			input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			output = Allocation.createTyped(rs, input.getType());
			blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			blur.setRadius(radius);
			blur.setInput(input);
			blur.forEach(output);
			// Writes the blurred pixels back into the same bitmap that supplied the input
			// allocation.
			output.copyTo(bitmap);

		} catch (RSRuntimeException e) {
			Log.e(TAG, "RenderScript known error : https://code.google.com/p/android/issues/detail?id=71347 continue with the FastBlur approach.", e);
			// On a RenderScript failure the method returns null instead of a bitmap; the finally
			// block still destroys every object created so far.
			return null;
		} finally {
			// Teardown runs in reverse order of creation and skips any object that was never
			// created.
			if (blur != null) {
				blur.destroy();
			}
			if (output != null) {
				output.destroy();
			}
			if (input != null) {
				input.destroy();
			}
			if (rs != null) {
				rs.destroy();
			}
		}

		return bitmap;
	}

	private static Bitmap convertRGB565toARGB888(Bitmap bitmap) {
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when it is absent, and then the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private boolean isStatusBarTranslucent() {
        TypedValue tv = new TypedValue();
        int[] attribute = new int[] { android.R.attr.windowTranslucentStatus };
        TypedArray array = getActivity().obtainStyledAttributes(tv.resourceId, attribute);
        // Reads the windowTranslucentStatus attribute from the activity, defaulting to false when
        // it is not set.
        boolean isTranslucentSet = array.getBoolean(0, false);
        array.recycle();
        return isTranslucentSet;
    }

	/**
	 * Lets the host react once the dialog has been dismissed, whichever way it was closed.
	 */
	public interface DismissDialogListener {
		public void onDismissDialog();
	}

}
