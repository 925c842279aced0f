package com.rennobex.parrotaudiosuite.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.renrinix.zik2.R;

import java.text.NumberFormat;

/**
 * An AlertDialog with a custom spinner layout. The static show methods display it only after
 * DELAY_POPUP, so dismissing or cancelling within that delay means it never appears.
 */
public class ParrotProgressDialog extends AlertDialog {

    /**
     * Creates a ProgressDialog with a circular, spinning progress bar. This
     * is the default.
     */
    public static final int STYLE_SPINNER = 0;

    /**
     * Creates a ProgressDialog with a horizontal progress bar.
     */
    public static final int STYLE_HORIZONTAL = 1;

    private Handler mViewUpdateHandler;
    private ProgressBar mProgress;
    private ParrotTextView mMessageView;

    private CharSequence mMessage;
    private boolean mIndeterminate;

    private int mProgressStyle = STYLE_SPINNER;

    Context mContext;

    public ParrotProgressDialog(final Context context) {
        super(context);
        mContext = context;
        initFormats();
    }

    public ParrotProgressDialog(final Context context, final int theme) {
        super(context, theme);
        mContext = context;
        initFormats();
    }

    private static void initFormats() {
        NumberFormat.getPercentInstance().setMaximumFractionDigits(0);
    }

    /**
     * Creates a ProgressDialog and shows it after a delay.
     * 
     * @param context the parent context
     * @param title the title text for the progress dialog
     * @param message the message text for the progress dialog
     * @return the ProgressDialog
     */
    public static ParrotProgressDialog show(final Context context, final CharSequence title,
            final CharSequence message) {
        return show(context, title, message, false);
    }

    /**
     * Creates a ProgressDialog and shows it after a delay.
     * 
     * @param context the parent context
     * @param title the title text for the progress dialog
     * @param message the message text for the progress dialog
     * @param indeterminate the mode of the progress dialog
     * @return the ProgressDialog
     */
    public static ParrotProgressDialog show(final Context context, final CharSequence title,
            final CharSequence message, final boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    /**
     * Creates a ProgressDialog and shows it after a delay.
     * 
     * @param context the parent context
     * @param title the title text for the progress dialog
     * @param message the message text for the progress dialog
     * @param indeterminate the mode of the progress dialog
     * @param cancelable whether the progress dialog is cancelable or not
     * @return the ProgressDialog
     */
    public static ParrotProgressDialog show(final Context context, final CharSequence title,
            final CharSequence message, final boolean indeterminate,
            final boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * Creates a ProgressDialog and shows it after a delay.
     * 
     * @param context the parent context
     * @param title the title text for the progress dialog
     * @param message the message text for the progress dialog
     * @param indeterminate the mode of the progress dialog
     * @param cancelable whether the progress dialog is cancelable or not
     * @param cancelListener The
     *            {@link DialogInterface.OnCancelListener listener} will be called when the
     *            dialog is canceled.
     * @return the ProgressDialog
     */
    public static ParrotProgressDialog show(final Context context, final CharSequence title,
            final CharSequence message, final boolean indeterminate,
            final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        final ParrotProgressDialog dialog = new ParrotProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);

        // runnable and displayHandler are static and shared by every instance. Only the latest
        // pending show is referenced, and each show is posted with its screen as token so cancel
        // and dismiss clear only that screen's pending shows.
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // show() can fail if the owning window went away during the delay. The failure
                    // is logged and the dialog stays hidden.
                    dialog.show();
                } catch (final Exception e) {
                    DLog.e(ParrotProgressDialog.class.getName(), e.getMessage());
                }
            }
        };
        displayHandler.postAtTime(runnable, context, SystemClock.uptimeMillis() + DELAY_POPUP);

        return dialog;
    }

    private static Runnable runnable;

    public static final long DELAY_POPUP = 1000;

    /**
     * Handler() binds to the looper of the thread that first initialises this class. That thread
     * must have a looper, and delayed shows run on it.
     */
    private static Handler displayHandler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The view is built and set before super.onCreate, because AlertDialog installs its
        // content there and a later setView would not take effect.
        final View view = LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_progressdialog, null);
        mProgress = (ProgressBar) view.findViewById(R.id.progressBar1);
        mMessageView = (ParrotTextView) view.findViewById(R.id.message);
        setView(view);

        // Values set before onCreate were only cached, so they are applied to the new views now.
        if (mMessage != null) {
            setMessage(mMessage);
        }
        setIndeterminate(mIndeterminate);
        onProgressChanged();
        super.onCreate(savedInstanceState);
    }

    /**
     * Before the views exist the value is cached. Afterwards it goes straight to the bar and is
     * not stored.
     */
    public void setIndeterminate(final boolean indeterminate) {
        if (mProgress != null) {
            mProgress.setIndeterminate(indeterminate);
        } else {
            mIndeterminate = indeterminate;
        }
    }

    @Override
    public void cancel() {
        // Clearing with this dialog's screen as token removes only that screen's delayed shows.
        displayHandler.removeCallbacksAndMessages(mContext);
        super.cancel();
    }

    @Override
    public void dismiss() {
        displayHandler.removeCallbacksAndMessages(mContext);

        super.dismiss();
    }

    @Override
    public void setMessage(final CharSequence message) {
        if (mProgress != null) {
            if (mProgressStyle == STYLE_HORIZONTAL) {
                super.setMessage(message);
            } else {
                mMessageView.setText(message);
            }
        } else {
            mMessage = message;
        }
    }

    /**
     * Posts an update only if none is already queued, so repeated calls don't pile up messages.
     */
    private void onProgressChanged() {
        if (mProgressStyle == STYLE_HORIZONTAL) {
            if (mViewUpdateHandler != null && !mViewUpdateHandler.hasMessages(0)) {
                mViewUpdateHandler.sendEmptyMessage(0);
            }
        }
    }
}
