package it.garnotix.myapplication.images_utils;

import android.content.Intent;

/**
 * Implemented by an activity using ImageGalleryLauncher; it forwards the permission result
 * (request code 5) and the activity result (PICK_IMAGE) to these methods.
 */
public interface GalleryLauncherClientActivity {
    void onGalleryLauncherRequestPermissionsResult(String[] permissions, int[] grantResults);
    /**
     * On RESULT_OK, data holds the content URI of the chosen image.
     */
    void onGalleryLauncherResult(int resultCode, Intent data);
}
