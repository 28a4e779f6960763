package it.garnotix.myapplication.images_utils;

import android.content.Intent;

/**
 * Implemented by an activity using CameraLauncher; it forwards the permission result (request code
 * 4) and the activity result (TAKE_PHOTO_FROM_CAMERA) to these methods.
 */
public interface CameraLauncherClientActivity {
    /**
     * Receives the result of the request made with code 4.
     */
    void onCameraLauncherRequestPermissionsResult(String[] permissions, int[] grantResults);
    void onCameraLauncherResult(int resultCode, Intent intent);
    /**
     * Gets the stored path so the empty file of a cancelled capture can be removed.
     */
    void deleteUnusedFileOnResultCanceled(String photoPath);
    /**
     * Also called when the photo file cannot be created.
     */
    void noCameraAvailable();
}
