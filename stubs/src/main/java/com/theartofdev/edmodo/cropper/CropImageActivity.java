package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement for Android-Image-Cropper's CropImageActivity (not served), with no interactive
 * window: it decodes the source image, cuts the largest centred part with the requested aspect
 * ratio (the whole image when the ratio is not fixed), scales it to the requested size, writes it
 * as JPEG to the output URI and returns RESULT_OK (RESULT_CANCELED when that fails).
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
        int result = RESULT_CANCELED;
        try {
            Bitmap bitmap;
            InputStream in = getContentResolver().openInputStream(source);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                throw new IllegalArgumentException("not an image: " + source);
            }
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int ax = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
            int ay = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            if (getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false) && ax > 0 && ay > 0) {
                if ((long) w * ay > (long) h * ax) {
                    w = Math.max(1, h * ax / ay);
                } else {
                    h = Math.max(1, w * ay / ax);
                }
            }
            Bitmap crop = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
            int width = getIntent().getIntExtra(CropImage.EXTRA_WIDTH, 0);
            int height = getIntent().getIntExtra(CropImage.EXTRA_HEIGHT, 0);
            if (width > 0 && height > 0) {
                crop = Bitmap.createScaledBitmap(crop, width, height, true);
            }
            OutputStream out = getContentResolver().openOutputStream(output);
            try {
                crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            result = RESULT_OK;
        } catch (Exception e) {
            Log.e("CropImageActivity", "crop failed", e);
        }
        setResult(result);
        finish();
    }
}
