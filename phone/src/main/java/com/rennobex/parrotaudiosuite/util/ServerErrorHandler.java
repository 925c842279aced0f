/*
 * Turns a server error into a localized message. Any positive code first gets the generic
 * unknown-error text, with the number put in place of the tag. The switch then replaces that text
 * for known pairs of code and validation code. Codes of zero or below yield null.
 */
package com.rennobex.parrotaudiosuite.util;

import android.content.Context;

import com.rennobex.parrotaudiosuite.entity.CubaError;
import com.renrinix.zik2.R;

public class ServerErrorHandler {

	private static final String TAG = ServerErrorHandler.class.getSimpleName();

	private ServerErrorHandler() {
	}

	public static String getServerErrorMessage(CubaError cubaError,
			Context mContext) {
		String msg = null;

		int cubaErrorCode = cubaError.getCubaErrorCode();

		if (cubaErrorCode > 0) {

			msg = mContext.getString(R.string.unknown_error_code).replace(
					mContext.getString(R.string.tag_error_code),
					String.valueOf(cubaErrorCode));
		}

		try {

			// If a lookup throws, msg keeps what it held before, usually the generic text.
			switch (cubaError.getCubaErrorCode()) {
			case 90000:
				if ("01".equals(cubaError
						.getValidationErrorCode())) {
					msg = mContext.getString(R.string.user_not_found);
				} else if ("02"
						.equals(cubaError.getValidationErrorCode())) {
					msg = mContext.getString(R.string.wrong_password);
				}
				break;
			case 90001:
				msg = mContext.getString(R.string.unknown_error_code).replace(
						mContext.getString(R.string.tag_error_code),
						String.valueOf(cubaErrorCode));
				break;
			case 90002:
				msg = getErrorMessageWrongEmail(cubaError, mContext);
				break;
			case 90003:
				msg = mContext.getString(R.string.unknown_error_code).replace(
						mContext.getString(R.string.tag_error_code),
						String.valueOf(cubaErrorCode));
				break;
			case 90007:
				if ("01".equals(cubaError.getValidationErrorCode())) {
					msg = mContext.getString(R.string.registering_done);
				}
				break;
			default:
				break;
			}

		} catch (Exception e) {

			DLog.e(TAG, TAG, e);
		}

		return msg;
	}

	/**
	 * Splits a validation code such as "01-05" at the hyphen. "01-02" gives the correct-email text
	 * and "01-05" the already-in-use text. Any other pair returns an empty string. A code without
	 * a hyphen throws, which leaves the caller's generic message.
	 */
	private static String getErrorMessageWrongEmail(CubaError cubaError,
			Context mContext) {

		String[] codes = cubaError.getValidationErrorCode().split("-");

		String msg = "";

		if ("01".equals(codes[0])) {
			if ("02".equals(codes[1])) {
				msg = mContext.getString(R.string.correct_email);
			} else if ("05"
					.equals(codes[1])) {
				msg = mContext.getString(R.string.already_in_use);
			}
		}

		return msg;
	}
}
