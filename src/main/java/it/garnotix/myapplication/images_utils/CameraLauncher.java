package it.garnotix.myapplication.images_utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.StartActivityForResultsCode;

import java.io.File;
import java.io.IOException;

/**
 * Starts the camera app writing into a new file of the app; the file's path is stored under the
 * given preference key before the camera starts, so the client reads it back in its result.
 */
public class CameraLauncher {

    private static final String LOG_TAG = "CameraLauncher";

    /**
     * The activity must implement CameraLauncherClientActivity, or the casts below throw
     * ClassCastException.
     */
    private final Activity activity;
    private final SharedPreferences sharedPreferences;
    private final String photoPathKey;

    public CameraLauncher(Activity activity, SharedPreferences sharedPreferences, String photoPathKey) {
        this.activity = activity;
        this.sharedPreferences = sharedPreferences;
        this.photoPathKey = photoPathKey;
    }

    /**
     * Asks for the camera permissions first when they are missing (request code 4); the client
     * calls this again once they are granted.
     */
    public void safelyLaunchCameraIntent() {
        // Nothing is launched on this call; the file is created only once the permission is
        // granted.
        if (!PermissionsUtil.hasPermissions(activity, PermissionsUtil.CAMERA_LAUNCHER_PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, PermissionsUtil.CAMERA_LAUNCHER_PERMISSIONS,
                    PermissionsUtil.CAMERA_LAUNCHER_PERMISSIONS_REQUEST_CODE);
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Null means no installed app handles image capture.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {
            ((CameraLauncherClientActivity) activity).noCameraAvailable();
            return;
        }
        File photoFile;
        try {
            // The millisecond timestamp in the prefix plus the random part createTempFile adds
            // keep names distinct.
            photoFile = File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg",
                    activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Errore: creazione del file per la foto fallita " + e.getMessage());
            ((CameraLauncherClientActivity) activity).noCameraAvailable();
            return;
        }
        // Written before the camera starts so the path is still there if the activity is recreated
        // while the camera app runs.
        sharedPreferences.edit().putString(photoPathKey, photoFile.getAbsolutePath()).apply();
        // This authority string must equal the FileProvider authority in the manifest, or no URI
        // is produced.
        Uri photoUri = FileProvider.getUriForFile(activity, "it.garnotix.myapplication.provider", photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Lets the camera app write the photo through the content URI.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(takePictureIntent, StartActivityForResultsCode.TAKE_PHOTO_FROM_CAMERA.getCode());
    }

    /**
     * A failed delete is only logged, never thrown.
     */
    public void deleteFileOnPath(String photoPath) {
        if (!new File(photoPath).delete())
            Log.w(LOG_TAG, "File non cancellato: " + photoPath);
    }
}
