/*
 * Builds AlertDialogs from a shared custom layout: single-OK message alerts with preset texts for
 * no connection or failed requests, plus a yes/no confirmation. Every method returns a dialog that
 * has been created but not shown, so callers must call show(). The message variants all go through
 * getAlertDialog and differ only in their text and in whether OK also finishes the activity.
 */
package com.rennobex.parrotaudiosuite.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.renrinix.zik2.R;

public class AlertDialogManager {

	/**
	 * Static helpers only; the class is never instantiated.
	 */
	private AlertDialogManager() {
	}

	public static AlertDialog showNoInternetAlert(final Activity act) {
		final String mes = act
				.getString(R.string.no_internet_connection);
		return getAlertDialog(act, mes, false, false);
	}

	/**
	 * showNoButton makes btnNo dismiss the dialog but leaves its visibility as inflated.
	 * withFinish makes OK also finish the activity.
	 */
	private static AlertDialog getAlertDialog(final Activity activity, final String message,
            final boolean showNoButton, final boolean withFinish) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);
		final View alertview = LayoutInflater.from(activity).inflate(
				R.layout.parrot_alert_dialog, null);
        final ParrotTextView messageView = (ParrotTextView) alertview
				.findViewById(R.id.message);
		final ParrotButton btnOk = (ParrotButton) alertview
				.findViewById(R.id.btnOk);
        messageView.setText(message);
        btnOk.setText(activity.getResources().getString(android.R.string.ok));
		// Back can also close the dialog. That skips the OK handler, so withFinish does not finish
		// the activity in that case.
		alertDialogBuilder.setCancelable(true);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setView(alertview);
		btnOk.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				alertDialog.dismiss();
				if (withFinish) {
					activity.finish();
				}
			}
		});
		if (showNoButton) {
			final ParrotButton btnNo = (ParrotButton) alertview
					.findViewById(R.id.btnNo);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					alertDialog.dismiss();
				}
			});
		}
		return alertDialog;
	}

	public static AlertDialog showAlert(final Activity activity, final String message) {
		return getAlertDialog(activity, message, false, false);
	}

	public static AlertDialog showNoInternetAlertWithFinish(final Activity a) {
		final String mes = a.getString(R.string.no_internet_connection);
		return getAlertDialog(a, mes, false, true);
	}

	public static AlertDialog showRequestFailedAlert(final Activity a) {
		final String mes = a.getResources().getString(R.string.request_failed);
		return getAlertDialog(a, mes, false, false);
	}
	/**
	 * Yes runs only the caller's listener and does not dismiss, so that listener must close the
	 * dialog itself; No just dismisses.
	 */
	public static AlertDialog getAlertYesNoButtons(final Activity activity,
			final String msg, final View.OnClickListener onYesButtonClick) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);

		final View view = LayoutInflater.from(activity).inflate(
				R.layout.parrot_alert_dialog, null);

		alertDialogBuilder.setCancelable(true);

		final AlertDialog dialog = alertDialogBuilder.create();
		dialog.setView(view);

		// Only the yes/no container is made visible; the OK button is left as inflated.
		final View btnYesNoContainer = view.findViewById(R.id.btnYesNoContainer);
		btnYesNoContainer.setVisibility(View.VISIBLE);

        final ParrotTextView message = (ParrotTextView) view
				.findViewById(R.id.message);
		message.setText(msg);

		final ParrotButton btnYes = (ParrotButton) view.findViewById(R.id.btnYes);
		btnYes.setOnClickListener(onYesButtonClick);

        final ParrotButton btnNo = (ParrotButton) view.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });

		return dialog;
	}
}
