package com.theartofdev.edmodo.cropper;

/**
 * Replacement for Android-Image-Cropper's CropImageView (not served): only its Guidelines
 * option, which CropImageActivity accepts but, having no interactive crop window, does not draw.
 */
public class CropImageView {
    public enum Guidelines {
        ON
    }
}
