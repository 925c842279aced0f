/*
 * Sets app-wide constants and initializes the shared image loader once at process start, and
 * offers static helpers for preset cover images. getPresetImageFile resolves a file inside a
 * "presets_image" folder under the configured path and creates the folder when needed.
 * writePresetBitmapToFile saves a bitmap to such a file as PNG and returns its file Uri. Both
 * helpers return null on failure, so a null file from the first can be passed straight to the
 * second. A static field holds the main activity's current page position for the whole process.
 */
package com.renrinix.zik2;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renrinix.zik2.utils.AppConfig;
import com.renrinix.zik2.utils.DLog;
import com.renrinix.zik2.utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Zik2AndroidWearApplication extends Application {
    private final static String TAG = Zik2AndroidWearApplication.class.getSimpleName();

    /**
     * Process-wide and not persisted, so it goes back to 0, the first page, whenever the process
     * restarts.
     */
    private static int currentFragmentPositionForMainActivity = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.setConstants(this);
        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .build();
        // Runs in onCreate so the singleton is configured before any adapter, such as
        // PresetListAdapter, calls displayImage on it.
        ImageLoader.getInstance().init(imageLoaderConfiguration);
    }

    /**
     * Returns null when imageFile is null or when opening or closing the stream throws an
     * IOException. The quality value 100 has no effect because PNG is lossless.
     */
    public static Uri writePresetBitmapToFile(Bitmap bitmap, File imageFile) {
        DLog.i(TAG, "writePresetBitmapToFile: " + imageFile);

        Uri imageUri= null;
        FileOutputStream out = null;
        if (imageFile != null) {
            try {
                out = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                imageUri = Uri.fromFile(imageFile);

            } catch (IOException e) {
                DLog.e(TAG, TAG, e);
            }
        }
        return imageUri;
    }

    public static File getPresetImageFile(Context context, String fileName){
        File folder = new File(FileHelper.configuredAbsoluteFilePath(context, "presets_image"));
        // Returns null only when the folder is missing and cannot be created. An existing folder
        // is reused as it is.
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }

        File imageFile = new File(folder.getAbsolutePath() + File.separator + fileName);
        return imageFile;
    }

    public static void setCurrentFragmentPositionForMainActivity(int position){
        currentFragmentPositionForMainActivity = position;
    }
    public static int getCurrentFragmentPositionForMainActivity() {
        return currentFragmentPositionForMainActivity;
    }
}
