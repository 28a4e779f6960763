/*
 * Picks which Android runtime permissions to request by SDK level, checks whether they are held,
 * classifies a request's result and builds the messages shown after a denial. Callers request one
 * of the public arrays with its matching request code. From the result callback they pass
 * permissions and grantResults to permissionRequestOutcome and, after a denial, to one of the two
 * message builders. Both builders rely on extractDeniedPermissions, which treats the two arrays as
 * index-aligned.
 */
package it.garnotix.myapplication.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import it.garnotix.myapplication.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {
    private static final String LOG_TAG = "PermissionsUtil";
    public static final int BACKUP_PERMISSIONS_REQUEST_CODE = 3;
    public static final int BLUETOOTH_AND_INTERNET_SETTINGS_PERMISSIONS_REQUEST_CODE = 2;
    public static final int CAMERA_LAUNCHER_PERMISSIONS_REQUEST_CODE = 4;
    public static final int IMAGE_FROM_GALLERY_LAUNCHER_PERMISSIONS_REQUEST_CODE = 5;
    public static final int LOGIN_PERMISSIONS_REQUEST_CODE = 1;
    public static final int QR_CODE_ACTIVITY_PERMISSIONS_REQUEST_CODE = 6;
    /**
     * The set used below API 30, which adds phone state and external storage to location.
     */
    private static final String[] ALL_NECESSARY_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final String[] ALL_NECESSARY_PERMISSIONS_SDK_30 = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final String[] ALL_NECESSARY_PERMISSIONS_SDK_31 = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
    };

    public static final String[] CAMERA_LAUNCHER_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    public static final String[] IMAGE_FROM_GALLERY_LAUNCHER_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] QR_CODE_ACTIVITY_PERMISSIONS = {
            Manifest.permission.CAMERA
    };
    
    // =0: il permesso è stato concesso.
    // =-1: il permesso non è stato concesso.

    public static String[] getBluetoothScanPermission() {
        // API 31 and up get location plus Bluetooth scan and connect, exactly API 30 gets location
        // only, and lower levels get the full set.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? ALL_NECESSARY_PERMISSIONS_SDK_31 : ((Build.VERSION.SDK_INT == Build.VERSION_CODES.R) ? ALL_NECESSARY_PERMISSIONS_SDK_30 : ALL_NECESSARY_PERMISSIONS);
    }

    public static String[] getAllNecessaryPermissions() {
        // Unlike getBluetoothScanPermission, API 31 and up get the location-only set here too.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? ALL_NECESSARY_PERMISSIONS_SDK_30 : ALL_NECESSARY_PERMISSIONS;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23 permissions are granted at install, so the check is skipped and true is
        // returned; an empty permissions list also gives true.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != (PackageManager.PERMISSION_GRANTED))
                    return false;
            }
        }
        return true;
    }

    public static final int PERMISSIONS_GRANTED = 1;
    public static final int PERMISSIONS_DENIED = 2;
    public static final int PERMISSIONS_STRONGLY_DENIED = 3;
    public static final int PERMISSIONS_CANCELED = 4;

    /**
     * Later steps override earlier ones: any denial gives PERMISSIONS_DENIED, and any denied
     * permission for which no rationale may be shown gives PERMISSIONS_STRONGLY_DENIED. An empty
     * result gives PERMISSIONS_CANCELED. With results {0, -1}, the second entry gives DENIED if a
     * rationale may still be shown, otherwise STRONGLY_DENIED.
     */
    public static int permissionRequestOutcome(AppCompatActivity activity, String[] permissions, int[] grantResults) {
        int permissionRequestOutcome = PERMISSIONS_GRANTED;

        for (int grantResult : grantResults) {
            if (grantResult != (PackageManager.PERMISSION_GRANTED)) {
                permissionRequestOutcome = PERMISSIONS_DENIED;
                break;
            }
        }

        // This loop has no break, so one denial that can no longer be explained upgrades the
        // outcome even after plain denials.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != (PackageManager.PERMISSION_GRANTED) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]))
                permissionRequestOutcome = PERMISSIONS_STRONGLY_DENIED;
        }

        // Android returns empty result arrays when the request is cancelled; this check runs last,
        // so it wins.
        if (grantResults.length == 0)
            permissionRequestOutcome = PERMISSIONS_CANCELED;

        return permissionRequestOutcome;
    }

    public static String createPermissionsDeniedMessage(Context context, String[] permissions, int[] grantResults) {
        StringBuilder messageBuilder = new StringBuilder();
        List<String> deniedPermissions = extractDeniedPermissions(permissions, grantResults);
        for (int i = 0; i < deniedPermissions.size(); i++) {
            // The dash appears only when more than one permission is listed, and newlines go only
            // between entries: two denials give "-A\n-B", and one gives the bare rationale.
            if(deniedPermissions.size() != 1) messageBuilder.append("-");
            messageBuilder.append(createPermissionRationale(context, deniedPermissions.get(i)));
            if(i != deniedPermissions.size() - 1) messageBuilder.append("\n");
        }
        return messageBuilder.toString();
    }

    public static String createPermissionsStronglyDeniedMessage(Context context, String[] permissions, int[] grantResults) {
        StringBuilder messageBuilder = new StringBuilder();
        // The fixed resource text comes first, and the readable labels follow it directly in the
        // same dash and newline format.
        messageBuilder.append(context.getString(R.string.permissions_strongly_rejected_message));
        List<String> deniedPermissions = extractDeniedPermissions(permissions, grantResults);
        for (int i = 0; i < deniedPermissions.size(); i++) {
            if(deniedPermissions.size() != 1) messageBuilder.append("-");
            messageBuilder.append(createReadablePermission(context, deniedPermissions.get(i)));
            if(i != deniedPermissions.size() - 1) messageBuilder.append("\n");
        }
        return messageBuilder.toString();
    }

    private static String createPermissionRationale(Context context, String permission) {
        String permissionRationale;
        // The two location permissions share one rationale, and so do the two storage permissions;
        // the rationale is a format string filled with the readable label.
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                permissionRationale = context.getString(R.string.permission_rationale_read_phone_state);
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                permissionRationale = context.getString(R.string.permission_rationale_coarse_location);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                permissionRationale = context.getString(R.string.permission_rationale_external_storage);
                break;
            case Manifest.permission.CAMERA:
                permissionRationale = context.getString(R.string.permission_rationale_camera);
                break;
            default:
                Log.e(LOG_TAG, "Errore: occorre implementare il rationale del permesso " + permission);
                // Permissions without a case here, the Bluetooth ones among them, are logged and
                // give an empty entry.
                return "";
        }
        return String.format(permissionRationale, createReadablePermission(context, permission));
    }

    private static String createReadablePermission(Context context, String permission) {
        String readablePermission = permission;
        try {
            // Uses the system label for the permission; on NameNotFoundException the raw
            // permission name stays as the result.
            readablePermission = context.getPackageManager().getPermissionInfo(permission,0).loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Errore raro: in onRequestPermissionsResult, nome del permesso" + permission + "non trovato");
        }
        return readablePermission;
    }

    private static List<String> extractDeniedPermissions(String[] permissions, int[] grantResults) {
        List<String> deniedPermissions = new ArrayList<>();
        // The permission at the same index is taken for each entry, so permissions must be at
        // least as long as grantResults.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != (PackageManager.PERMISSION_GRANTED)) {
                deniedPermissions.add(permissions[i]);
            }
        }
        return deniedPermissions;
    }
}
