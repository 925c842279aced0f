/*
 * Shows a bottom-anchored dialog that offers to create a preset or, optionally, download one, over
 * a blurred copy of a screenshot the caller supplies. Each choice opens its own activity. The
 * caller sets the background bitmap before the dialog starts. onStart then places and dims the
 * window and, if a bitmap is present, defers the blur to the first pre-draw, when the background
 * view has been measured. blur crops the downscaled screenshot to the area behind that view, tints
 * it, blurs it with RenderScript and sets it as that view's background. onDestroyView recycles
 * both bitmaps, and an optional listener is told of each dismissal.
 */
package com.rennobex.parrotaudiosuite.dialogs;

import android.app.DialogFragment;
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

import com.rennobex.parrotaudiosuite.activities.ProducerModeActivity;
import com.rennobex.parrotaudiosuite.activities.TunedByActivity;
import com.renrinix.zik2.R;

public class AddPresetAlertDialog extends DialogFragment  {

	private static final String TAG = AddPresetAlertDialog.class.getSimpleName();
	/**
	 * Width and height are divided by this before blurring, so a 1080x1920 screenshot is blurred
	 * as 540x960.
	 */
	static final float DEFAULT_BLUR_DOWN_SCALE_FACTOR = 2f;
	/**
	 * Passed to ScriptIntrinsicBlur.setRadius, which accepts radii above 0 up to 25, so this is
	 * the largest value allowed.
	 */
	static final int DEFAULT_BLUR_RADIUS = 25;
	private float mDownScaleFactor = DEFAULT_BLUR_DOWN_SCALE_FACTOR;
	private int mBlurRadius = DEFAULT_BLUR_RADIUS;
	private View mBlurredBackgroundView;
	/**
	 * Owned by the dialog once set: onDestroyView recycles it, so the caller must not draw it
	 * afterwards.
	 */
	private Bitmap mBackgroundBitmap;
	/**
	 * Blurred image drawn behind the dialog content; kept as a field so onDestroyView can recycle
	 * it.
	 */
	private Bitmap mOverlay;
	private DismissDialogListener dismissDialogListener = null;
    /**
     * Argument key; the download button is hidden only when arguments exist and this flag is
     * false.
     */
    public static final String IS_SHOW_DOWNLOAD_PRESET_BUTTON = "IS_SHOW_DOWNLOAD_PRESET_BUTTON";


    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
		this.mBackgroundBitmap = backgroundBitmap;
	}

	/**
	 * @return the mBackgroundBitmap
	 */
	public Bitmap getBackgroundBitmap() {
		return mBackgroundBitmap;
	}

	public void setDismissDialogListener(DismissDialogListener dismissDialogListener) {
		this.dismissDialogListener = dismissDialogListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.CustomAlertDialog);
	}

	/**
	 * @return the mBlurredBackgroundView
	 */
	public View getBlurredBackgroundView() {
		return mBlurredBackgroundView;
	}

	@Override
	public void onStart() {
		super.onStart();
		final Window window = getDialog().getWindow();
		final WindowManager.LayoutParams windowParams = window.getAttributes();
		// A light dim over the activity; FLAG_DIM_BEHIND is needed for dimAmount to take effect.
		windowParams.dimAmount = 0.2f;
		windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// With BOTTOM gravity, y is a distance up from the bottom edge: 25dp, which is 75px at
		// 480dpi.
		windowParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		windowParams
				.y = (int) convertDpToPixel(getActivity(), 25);
		window.setAttributes(windowParams);
		// The blur is optional; with no bitmap set, mBlurredBackgroundView is left as inflated.
		if (mBackgroundBitmap != null) {
			applyBlur();
		}
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissDialogListener != null) {
            dismissDialogListener.onDismissDialog();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.alert_dialog_add_preset,
                container, false);
		// Saved so the blur can size the overlay from this view and set it as the view's
		// background.
		mBlurredBackgroundView = view.findViewById(R.id.mBlurredBackgroundView);

        final View btnCancel = view.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss avoids an exception if the click arrives after the
                // activity has saved its state.
                AddPresetAlertDialog.this.dismissAllowingStateLoss();
            }
        });

        // Screen readers announce the label followed by the localized word for button.
        btnCancel.setContentDescription(getString(R.string.cancel) + " " + getString(R.string.button));

        final View btnCreatePreset = view.findViewById(R.id.create_preset);
        btnCreatePreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddPresetAlertDialog.this.dismissAllowingStateLoss();
                Intent signInIntent = new Intent(getActivity(), ProducerModeActivity.class);
                startActivity(signInIntent);
            }
        });

        btnCreatePreset.setContentDescription(getString(R.string.create_your_own_preset)
                + " " + getString(R.string.button));

        final View btnDownloadPreset = view.findViewById(R.id.download_preset);

        // With no arguments at all the button is shown, so callers hide it by passing false
        // explicitly.
        if (getArguments() != null && !getArguments().getBoolean(IS_SHOW_DOWNLOAD_PRESET_BUTTON)) {
            btnDownloadPreset.setVisibility(View.GONE);
        } else {
            btnDownloadPreset.setVisibility(View.VISIBLE);
            btnDownloadPreset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddPresetAlertDialog.this.dismissAllowingStateLoss();
                    Intent intent = new Intent(getActivity(), TunedByActivity.class);
                    startActivity(intent);
                }
            });

            btnDownloadPreset.setContentDescription(getString(R.string.download_new_preset)
                    + " " + getString(R.string.button));
        }

        return view;
	}


	/**
	 * Scales by densityDpi/160, the baseline density: 25dp at 320dpi gives 50px.
	 */
	public float convertDpToPixel(Context context, float dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	@Override
	public void onDestroyView() {
		// The isRecycled checks prevent recycling twice. Nulling the field makes onStart skip the
		// blur if the view is created again.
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
		// Waits for the first pre-draw, when layout has measured the view. Before that its
		// measured size can be zero, and Bitmap.createBitmap rejects a zero width or height.
		android.view.ViewTreeObserver observer = mBlurredBackgroundView.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The listener removes itself, so the blur runs only once.
				mBlurredBackgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
				blur(mBackgroundBitmap, mBlurredBackgroundView);
				return true;
			}
		});
	}

	private void blur(Bitmap bkg, View view) {
		long startMs = System.currentTimeMillis();

		// Downscales the screenshot, rounding up: a 1081-pixel width becomes 541.
		Bitmap newBkg = getResizedBitmap(bkg,
				(int) Math.ceil(bkg.getWidth() / mDownScaleFactor), (int) Math.ceil(bkg.getHeight() / mDownScaleFactor));

		// The overlay covers only the view, at the same reduced scale, with truncation: a 1000x601
		// view gives 500x300.
		mOverlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / mDownScaleFactor),
				(int) (view.getMeasuredHeight() / mDownScaleFactor), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(mOverlay);

		// actionBarHeight stays 0. The status bar counts only when the activity window is not
		// fullscreen and, on API 19 and later, not translucent.
		int actionBarHeight = 0;
		int statusBarHeight = 0;

		if (!isFlagSet(WindowManager.LayoutParams.FLAG_FULLSCREEN)) {
			statusBarHeight = getStatusBarHeight();
		}

		if (Build.VERSION.SDK_INT >= 19 && isStatusBarTranslucent()) {
			statusBarHeight = 0;
		}

		int topOffset = actionBarHeight + statusBarHeight;
		View content = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

		// left centres the view horizontally in the content area.
		float left = ((content.getMeasuredWidth() - view.getMeasuredWidth()) / 2f);
		// Example: content 1800, view screen top 1200, status bar 75, view 500 gives
		// (1800+1200-75-500)/2 = 1212.5.
		float top = ((content.getMeasuredHeight() + getRelativeTop(view) - topOffset - view.getMeasuredHeight()) / 2f);

		// Shifts drawing so the downscaled point (left, top) lands at the overlay's origin,
		// leaving only the region behind the view.
		canvas.translate(-left / mDownScaleFactor, -top / mDownScaleFactor);

		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		// Multiplies each channel by the first colour's component and adds the second's, tinting
		// the image before it is blurred.
		ColorFilter filter = new LightingColorFilter(0xFF919090, 0x66333333);
		paint.setColorFilter(filter);
		canvas.drawBitmap(newBkg, 0, 0, paint);

		// The downscaled copy is needed only for this one draw.
		if (!newBkg.isRecycled()) newBkg.recycle();

		// Blurs the overlay in place; doBlur returns null when RenderScript throws.
		mOverlay = doBlur(mOverlay, mBlurRadius, true, getActivity());

		// setBackground exists from API 16; older releases use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(new BitmapDrawable(getResources(), mOverlay));
		} else {
			//noinspection deprecation
			view.setBackgroundDrawable(new BitmapDrawable(getResources(), mOverlay));
		}

		Log.d("======", "=====blur: " + (System.currentTimeMillis() - startMs) + "ms");
    }

	private boolean isFlagSet(int flag) {
		int windowFlags = getActivity().getWindow().getAttributes().flags;
		return (windowFlags & flag) != 0;
	}

	private int getRelativeTop(View myView) {
		int[] location = new int[2];
		// Index 1 of the on-screen location is the y coordinate in pixels.
		myView.getLocationOnScreen(location);
		return location[1];
	}

	private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// Separate x and y factors give exactly the requested size; the false filter argument
		// means nearest-neighbour sampling.
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

	/**
	 * Applies RenderScript's intrinsic blur and returns the result, or null on RSRuntimeException.
	 * With canReuseInBitmap true the input's pixels are overwritten; otherwise a mutable copy is
	 * blurred.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap, Context context) {
		Bitmap bitmap;
		if (canReuseInBitmap) {
			bitmap = sentBitmap;
		} else {
			bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
		}

		// Element.U8_4 expects four bytes per pixel, so RGB_565 input is first copied to
		// ARGB_8888. The caller's bitmap is then left untouched even when reuse was allowed.
		if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
			bitmap = convertRGB565toARGB888(bitmap);
		}

		RenderScript rs = null;
		Allocation input = null;
		Allocation output = null;
		ScriptIntrinsicBlur script = null;

		try {
			rs = RenderScript.create(context);
			input = Allocation.createFromBitmap(
					rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			// The output matches the input's size and format, so copyTo can write straight back
			// into bitmap.
			output = Allocation.createTyped(rs, input.getType());
			script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setRadius(radius);
			script.setInput(input);
			script.forEach(output);
			output.copyTo(bitmap);
		} catch (RSRuntimeException e) {
			Log.e(TAG, "RenderScript known error : https://code.google.com/p/android/issues/detail?id=71347 continue with the FastBlur approach.", e);
			return null;
		} finally {
			// Native RenderScript objects are released in reverse order on success and failure
			// alike. Each is null-checked because creation may have stopped partway.
			if (script != null) {
				script.destroy();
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
		// The copy is mutable so the blur can write into it.
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}


	private int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status bar dimension by name; the result stays 0 when none is
		// defined.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private boolean isStatusBarTranslucent() {
		TypedValue typedValue = new TypedValue();
		int[] attribute = new int[] {android.R.attr.windowTranslucentStatus};
		TypedArray array = getActivity().obtainStyledAttributes(typedValue.resourceId, attribute);
		// The attribute defaults to false; the TypedArray is recycled after it is read.
		boolean isStatusBarTranslucent = array.getBoolean(0, false);
		array.recycle();

		return isStatusBarTranslucent;
	}

	/**
	 * Implemented by the host to react when the dialog closes, whichever button, cancel or dismiss
	 * caused it.
	 */
	public interface DismissDialogListener {
		void onDismissDialog();
	}

}
