/*
 * Puts the source, output, aspect and size into one intent as separate extras and starts this
 * package's CropImageActivity with it for a result.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Replacement for Android-Image-Cropper's CropImage (not served): builds the request that
 * CropImageActivity carries out, and starts it for CROP_IMAGE_ACTIVITY_REQUEST_CODE.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "source", EXTRA_OUTPUT = "output", EXTRA_ASPECT_X = "aspectX",
            EXTRA_ASPECT_Y = "aspectY", EXTRA_WIDTH = "width", EXTRA_HEIGHT = "height", EXTRA_FIX_ASPECT = "fixAspect";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        private ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setOutputUri(Uri output) {
            intent.putExtra(EXTRA_OUTPUT, output);
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            intent.putExtra(EXTRA_ASPECT_X, x).putExtra(EXTRA_ASPECT_Y, y);
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            intent.putExtra(EXTRA_WIDTH, width).putExtra(EXTRA_HEIGHT, height);
            return this;
        }

        /**
         * The guidelines are dropped here, while the library keeps them among its crop options.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            intent.putExtra(EXTRA_FIX_ASPECT, fixAspectRatio);
            return this;
        }

        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
