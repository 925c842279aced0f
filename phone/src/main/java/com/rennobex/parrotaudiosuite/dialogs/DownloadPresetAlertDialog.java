/*
 * Shows a dialog at the bottom of the screen that offers two download buttons and a cancel button,
 * drawn over a darkened, blurred copy of a caller-supplied background bitmap. Callers set the
 * bitmap, the button visibilities and the listeners before the view is created, because
 * onCreateView reads the visibilities and onStart decides from the bitmap whether to blur. onStart
 * positions the window and, once the blur view has been measured, blur scales the bitmap down,
 * offsets it so that it lines up with the dialog, tints it and hands it to doBlur for a
 * RenderScript blur. The blurred overlay becomes the view's background, and onDestroyView recycles
 * both bitmaps.
 */
package com.rennobex.parrotaudiosuite.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.InputType;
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
import android.widget.TextView;

import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.renrinix.zik2.R;

/**
 * Dialog which offers to download a preset for a Zik model, shown over a
 * blurred background.
 */
public class DownloadPresetAlertDialog extends DialogFragment {

    private static final String TAG = DownloadPresetAlertDialog.class
            .getSimpleName();

    /**
     * Divisor applied to both bitmap dimensions before blurring; 2.0 halves each side, so blur
     * works on a quarter of the pixels.
     */
    static final float DEFAULT_BLUR_DOWN_SCALE_FACTOR = 2.0f;

    /**
     * ScriptIntrinsicBlur accepts radii only up to 25, so this is already the largest blur it
     * allows.
     */
    static final int DEFAULT_BLUR_RADIUS = 25;

    /**
     * Scaled-down, tinted and blurred bitmap used as the blur view's background; it is recycled in
     * onDestroyView.
     */
    private Bitmap mOverlay;
    /**
     * Owned by the dialog once set: onDestroyView recycles it, so the caller must not draw it
     * afterwards.
     */
    private Bitmap mBackgroundBitmap;
    private View mBlurredBackgroundView;
    private DownloadClickListener mListener = null;
    private View mBtnDownloadZik2;
    private View mBtnDownloadZik3;
    /**
     * Read only in onCreateView, so the setters below take effect only if called before the view
     * is created; both buttons stay hidden by default.
     */
    private int mDownloadZik2Visibility = View.GONE;
    private int mDownloadZik3Visibility = View.GONE;
    private DismissDialogListener dismissDialogListener = null;
    /**
     * Used for both the bitmap size and the canvas offset in blur, so the two stay consistent.
     */
    private float mDownScaleFactor = DEFAULT_BLUR_DOWN_SCALE_FACTOR;
    private int mBlurRadius = DEFAULT_BLUR_RADIUS;

    public void setBackgroundBitmap(final Bitmap backgroundBitmap) {
        mBackgroundBitmap = backgroundBitmap;
    }

    public Bitmap getBackgroundBitmap() {
        return mBackgroundBitmap;
    }

    public void setDismissDialogListener(final DismissDialogListener listener) {
        this.dismissDialogListener = listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomAlertDialog);
    }

    public void setClickListener(final DownloadClickListener listener) {
        mListener = listener;
    }

    public View getBlurredBackgroundView() {
        return mBlurredBackgroundView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();

        final WindowManager.LayoutParams criteria = window.getAttributes();
        // Lightly dims whatever is behind the dialog; the flag must be set for dimAmount to be
        // used.
        criteria.dimAmount = 0.2f;
        criteria.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        criteria.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Lifts the dialog 25 dp off the bottom edge; at densityDpi 480 that is 25 * 3 = 75 px.
        criteria.y = (int) convertDpToPixel(getActivity(), 25f);
        window.setAttributes(criteria);

        // Without a background bitmap the blur view keeps its layout background and no blur work
        // is scheduled.
        if (mBackgroundBitmap != null) {
            applyBlur();
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The dismiss listener fires for every dismissal, including the cancel and download
        // buttons, after the base class has run.
        super.onDismiss(dialog);

        if (dismissDialogListener != null) {
            dismissDialogListener.onDismissDialog();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.alert_dialog_download_preset, container, false);

        // Kept as a field because applyBlur and blur run later, in onStart and on the first
        // pre-draw.
        mBlurredBackgroundView = view.findViewById(R.id.mBlurredBackgroundView);

        final View btnCancel = view.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Allows the dismissal even if the activity state has already been saved, where a
                // plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        btnCancel.setContentDescription(getString(R.string.cancel) + " " + getString(R.string.button));

        mBtnDownloadZik2 = view.findViewById(R.id.download_preset_zik2);
        mBtnDownloadZik2.setVisibility(mDownloadZik2Visibility);
        mBtnDownloadZik2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The dialog is dismissed before the listener is told, so a listener that opens
                // another screen does not find this one still showing.
                dismissAllowingStateLoss();
                if (mListener != null) {
                    mListener.onClick(ZikOptions.DEVICE_TYPE.CUBA);
                }
            }
        });
        // Accessibility label made of the model name followed by the word for button.
        mBtnDownloadZik2.setContentDescription(getString(R.string.parrot_zik_2) + " " + getString(R.string.button));

        mBtnDownloadZik3 = view.findViewById(R.id.download_preset_zik3);
        mBtnDownloadZik3.setVisibility(mDownloadZik3Visibility);
        mBtnDownloadZik3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dismissAllowingStateLoss();
                if (mListener != null) {
                    mListener.onClick(ZikOptions.DEVICE_TYPE.EVO);
                }
            }
        });
        mBtnDownloadZik3.setContentDescription(getString(R.string.parrot_zik_3) + " " + getString(R.string.button));

        final TextView titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        String title = getString(R.string.download_preset);
        // Lowercases the whole string and then capitalises only its first character, so "DOWNLOAD
        // PRESET" becomes "Download preset".
        title = title.toLowerCase();
        title = title.substring(0, 1).toUpperCase() + title.substring(1);
        titleText.setText(title);

        return view;
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setDownloadZik2Visibility(final int visibility) {
        mDownloadZik2Visibility = visibility;
    }

    public void setDownloadZik3Visibility(final int visibility) {
        mDownloadZik3Visibility = visibility;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     * 
     * @param dp A value in dp (density independent pixels) unit. Which we need to
     *            convert into pixels
     * @param context Context to get resources and device specific display
     *            metrics
     * @return A float value to represent px equivalent to dp depending on device
     *         density
     */
    public float convertDpToPixel(final Context context, final float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android's baseline density is 160 dpi, so px = dp * densityDpi / 160; for example 10 dp
        // at 320 dpi gives 20 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    @Override
    public void onDestroyView() {
        // The isRecycled checks avoid recycling a bitmap twice, and nulling the fields prevents a
        // later blur from touching a recycled bitmap.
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
        // The blur needs the view's measured size and screen position, which are only valid once
        // layout has run, so the work waits for the first pre-draw.
        mBlurredBackgroundView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Removes itself first so the blur runs only once, not on every frame.
                        mBlurredBackgroundView.getViewTreeObserver().removeOnPreDrawListener(this);

                        blur(mBackgroundBitmap, mBlurredBackgroundView);

                        // Returning true lets the current frame draw rather than being cancelled.
                        return true;
                    }
                });
    }

    private void blur(final Bitmap bkg, final View view) {
        // Rounds up, so a 1081 px wide background at factor 2 becomes 541 px rather than 540.
        final Bitmap newBkg = getResizedBitmap(bkg, (int) Math.ceil(bkg.getWidth() / (float) mDownScaleFactor),
                (int) Math.ceil(bkg.getHeight() / (float) mDownScaleFactor));

        // The overlay matches the blur view's size divided by the factor but truncates: a 1001 px
        // wide view gives a 500 px overlay.
        mOverlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / mDownScaleFactor),
                (int) (view.getMeasuredHeight() / mDownScaleFactor), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(mOverlay);

        // Vertical offset for the status bar, added only when the activity is not fullscreen.
        int diff = 0;
        if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            diff += getStatusBarHeight();
        }
        // On API 19 and later a translucent status bar lets content draw under it, so no offset is
        // subtracted.
        if (Build.VERSION.SDK_INT >= 19 && isStatusBarTranslucent()) {
            diff = 0;
        }

        final View content = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        // Half the width difference between the content area and the blur view; content 1080 px
        // wide and view 1000 px wide gives 40, and the canvas is moved left 40 / 2 = 20 px in
        // overlay space.
        final float deltaX = (content.getMeasuredWidth() - view.getMeasuredWidth()) / 2.0f;
        final float deltaY = (content.getMeasuredHeight() + getRelativeTop(view) - diff - view.getMeasuredHeight()) / 2.0f;

        // Shifting the canvas by the scaled offsets makes the part of the background behind the
        // dialog land at the overlay's origin.
        canvas.translate(-deltaX / mDownScaleFactor, -deltaY / mDownScaleFactor);

        final Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        // LightingColorFilter multiplies each pixel by the first colour and adds the second,
        // tinting the background before it is blurred.
        final ColorFilter filter = new LightingColorFilter(0xFF919090, 0x66333333);
        paint.setColorFilter(filter);
        canvas.drawBitmap(newBkg, 0, 0, paint);

        // The scaled copy has been drawn into the overlay and is no longer needed.
        if (!newBkg.isRecycled()) {
            newBkg.recycle();
        }

        // Blurs the overlay in place, because canReuseInBitmap is true and the overlay is
        // ARGB_8888, so no copy is made.
        mOverlay = doBlur(mOverlay, mBlurRadius, true, getActivity());

        // setBackground exists only from API 16; older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(new BitmapDrawable(getResources(), mOverlay));
        } else {
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), mOverlay));
        }
    }

    /**
     * Returns the view's top edge in screen coordinates, which includes the status bar height.
     */
    private int getRelativeTop(final View myView) {
        final int[] location = new int[2];
        myView.getLocationOnScreen(location);
        return location[1];
    }

    private Bitmap getResizedBitmap(final Bitmap bm, final int newWidth, final int newHeight) {
        final int width = bm.getWidth();
        final int height = bm.getHeight();
        final float scaleWidth = ((float) newWidth) / width;
        final float scaleHeight = ((float) newHeight) / height;
        final Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // Scales the whole source through the matrix without filtering; Bitmap.createBitmap
        // returns a new bitmap of roughly newWidth by newHeight.
        final Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }


    /**
     * Method which blurs the given Bitmap image
     * 
     * @param sentBitmap Bitmap image to blur
     * @param radius blur radius
     * @param canReuseInBitmap specifies if we can use the sentBitmap further
     *            (passing false will pass a copy of sentBitmap to the
     *            renderscript and sentBitmap can be later recycled safely)
     * @param context Context
     * @return blurred bitmap, or null if RenderScript fails
     */
    public static Bitmap doBlur(final Bitmap sentBitmap, final int radius, final boolean canReuseInBitmap,
            final Context context) {

        // With canReuseInBitmap false the input is copied as a mutable bitmap, so the caller's
        // bitmap is left untouched.
        Bitmap bitmap;
        if (canReuseInBitmap) {
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        }

        // RenderScript incorrectly blurs bitmaps with RGB_565 configuration
        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            bitmap = convertRGB565toARGB888(bitmap);
        }

        RenderScript rs = null;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur blur = null;
        try {
            // Use RenderScript
            rs = RenderScript.create(context);
            // Allocate memory for Renderscript to work with
            input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            // The output allocation has the same type, and so the same size, as the input; the
            // blur reads one and writes the other.
            output = Allocation.createTyped(rs, input.getType());
            // Load up an instance of the specific script that we want to use.
            blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // Set the blur radius
            blur.setRadius(radius);
            blur.setInput(input);
            // Start the ScriptIntrinisicBlur
            blur.forEach(output);
            // Copy the output to the blurred bitmap
            output.copyTo(bitmap);
        } catch (final RSRuntimeException e) {
            // Known RenderScript error, see
            // https://code.google.com/p/android/issues/detail?id=71347
            Log.e(TAG,
                    "RenderScript known error : https://code.google.com/p/android/issues/detail?id=71347 "
                            + "continue with the FastBlur approach.", e);
            // The caller receives null, not the unblurred bitmap, when RenderScript fails.
            return null;
        } finally {
            // Releases the native RenderScript objects in reverse order of creation, on success
            // and on failure alike.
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

        // The same instance as sentBitmap when it was reused and already ARGB_8888; otherwise a
        // new copy.
        return bitmap;
    }


    private static Bitmap convertRGB565toARGB888(final Bitmap bitmap) {
        // Returns a mutable ARGB_8888 copy, the four-byte-per-pixel layout that matches the U8_4
        // element used by the blur.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Receives DEVICE_TYPE.CUBA from the first download button and DEVICE_TYPE.EVO from the
     * second.
     */
    public interface DownloadClickListener {
        void onClick(ZikOptions.DEVICE_TYPE deviceType);
    }

    /**
     * Reads the platform dimension named status_bar_height and falls back to 0 when no such
     * resource exists.
     */
    private int getStatusBarHeight() {
        int result = 0;
        final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Reads the windowTranslucentStatus attribute from the activity's styled attributes,
     * defaulting to false when it is not set.
     */
    private boolean isStatusBarTranslucent() {
        final TypedValue checkValue = new TypedValue();
        int[] attribute = new int[] {
            android.R.attr.windowTranslucentStatus
        };
        final TypedArray arr = getActivity().obtainStyledAttributes(checkValue.resourceId, attribute);
        final boolean isStatusBarTranslucent = arr.getBoolean(0, false);
        arr.recycle();
        return isStatusBarTranslucent;
    }

    /**
     * Called from onDismiss each time the dialog goes away, however it was closed.
     */
    public interface DismissDialogListener {
        void onDismissDialog();
    }

}
