package it.garnotix.myapplication.images_utils;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.StartActivityForResultsCode;

/**
 * Lets the user pick an image; the client gets its content URI in onGalleryLauncherResult.
 */
public class ImageGalleryLauncher {

    private final Activity activity;

    public ImageGalleryLauncher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for the gallery permissions first when they are missing (request code 5).
     */
    public void safelyLaunchGetImageIntent() {
        // Nothing is launched on this call; the client calls this again once the permission is
        // granted.
        if (!PermissionsUtil.hasPermissions(activity, PermissionsUtil.IMAGE_FROM_GALLERY_LAUNCHER_PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, PermissionsUtil.IMAGE_FROM_GALLERY_LAUNCHER_PERMISSIONS,
                    PermissionsUtil.IMAGE_FROM_GALLERY_LAUNCHER_PERMISSIONS_REQUEST_CODE);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The result arrives in the activity's onActivityResult with PICK_IMAGE's code.
        activity.startActivityForResult(intent, StartActivityForResultsCode.PICK_IMAGE.getCode());
    }
}
