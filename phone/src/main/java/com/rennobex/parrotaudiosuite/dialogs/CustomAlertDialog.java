/*
 * Shows a configurable dialog whose title, message, two button labels and image all come from the
 * fragment's arguments, under the public key constants. A text part is shown only when its
 * argument is non-empty, and the image only for a non-zero resource id; anything else is collapsed
 * with GONE. Both buttons route to this fragment's onClick, which dismisses and then forwards the
 * clicked view to the listener from setListener. That listener tells the buttons apart by view id.
 */
package com.rennobex.parrotaudiosuite.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rennobex.parrotaudiosuite.ui.ParrotButton;
import com.rennobex.parrotaudiosuite.ui.ParrotTextView;
import com.renrinix.zik2.R;

public class CustomAlertDialog extends DialogFragment implements View.OnClickListener {
	public static final String TITLE = "title";
	/**
	 * Optional; held only in memory, not in the arguments.
	 */
	private View.OnClickListener listener = null;
	public static final String CONTENT_TEXT = "contentText";
	public static final String NEGATIVE_TEXT = "negative_button_text";
	public static final String POSITIVE_TEXT = "positive_button_text";
	/**
	 * Drawable resource id; when absent it reads as 0, which hides the image.
	 */
	public static final String IMAGE = "image";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
	}

	public void setListener(View.OnClickListener list) {
		listener = list;
	}

	@Override
	public void onClick(View v) {
		// Dismisses before notifying, so the listener runs while the dialog is closing; with no
		// listener the click just closes it.
		dismissAllowingStateLoss();
		if (listener != null)
			listener.onClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments must be set before showing, because arg is dereferenced below without a null
		// check.
		Bundle arg = getArguments();
		// Replaces the theme's window background with the app's alert drawable; getDialog is
		// available here because the fragment is shown as a dialog.
		getDialog().getWindow().setBackgroundDrawableResource(
				R.drawable.utilities_background_alert_dialog);
		// Inflated without a parent, so the root layout parameters from XML are not applied.
		View view = inflater.inflate(R.layout.custom_alert_dialog, null);
        final ParrotTextView title = (ParrotTextView) view
				.findViewById(R.id.title);
        final ParrotTextView content = (ParrotTextView) view
				.findViewById(R.id.contentText);
		final ImageView img = (ImageView) view
				.findViewById(R.id.contentImg);
		String titleTxt = arg.getString(TITLE);
		String contentTxt = arg.getString(CONTENT_TEXT);
		String negativeBtnTet = arg.getString(NEGATIVE_TEXT);
		String positiveBtnTet = arg.getString(POSITIVE_TEXT);
		int imgId = arg.getInt(IMAGE);
		if (!TextUtils.isEmpty(titleTxt)) {
			title.setText(titleTxt);
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(contentTxt)) {
			content.setText(contentTxt);
			content.setVisibility(View.VISIBLE);
		} else {
			content.setVisibility(View.GONE);
		}
		final ParrotButton negative = (ParrotButton) view
				.findViewById(R.id.buttonNegative);
		final ParrotButton positive = (ParrotButton) view
				.findViewById(R.id.buttonPositive);
		// A button without label text gets no click listener and is collapsed.
		if (!TextUtils.isEmpty(negativeBtnTet)) {
			negative.setOnClickListener(this);
			negative.setText(negativeBtnTet);
			negative.setVisibility(View.VISIBLE);
		} else {
			negative.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(positiveBtnTet)) {
			positive.setOnClickListener(this);
			positive.setText(positiveBtnTet);
			positive.setVisibility(View.VISIBLE);
		} else {
			positive.setVisibility(View.GONE);
		}
		// getInt yields 0 when IMAGE is missing, and 0 is never a valid resource id.
		if (imgId != 0) {
			img.setVisibility(View.VISIBLE);
			img.setImageDrawable(ContextCompat.getDrawable(getActivity(),
					imgId));
		} else {
			img.setVisibility(View.GONE);
		}

		return view;
	}

}
