/*
 * Turns an image file path or a content URI into a Bitmap sized for display and sets it on an
 * ImageView; it can also JPEG-compress a Bitmap into a Base64 string. Both decoders read the
 * bounds first, pick a power-of-two sample size from them, decode the pixels, then read the EXIF
 * orientation and rotate by 90, 180 or 270 degrees. Content URIs are opened three times because
 * each stream is consumed by one pass.
 */
package it.garnotix.myapplication.images_utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes photos scaled down to a maximum side and turned upright as their EXIF orientation says.
 */
public class ImagesUtil {

    private static final String LOG_TAG = "ImagesUtil";
    /**
     * Target for the longest side, in pixels, used when the caller gives no size.
     */
    private static final int DEFAULT_MAX_SIZE = 1024;

    /**
     * Lets the media scanner add the photo to the device gallery.
     */
    public static void androidGalleryAddPic(Context context, String photoPath) {
        MediaScannerConnection.scanFile(context, new String[]{photoPath}, null, null);
    }

    public static void updateImageView(String photoPath, ImageView imageView) {
        imageView.setImageBitmap(getRotatedBitmapFromImagePath(photoPath, DEFAULT_MAX_SIZE));
    }

    /**
     * Width and height are in dp.
     */
    public static void updateImageView(String photoPath, ImageView imageView, int width, int height) {
        float density = imageView.getResources().getDisplayMetrics().density;
        // Takes the larger dp side and converts it to pixels; for example, 100x80 dp at density
        // 2.0 gives maxSize 200.
        int maxSize = (int) (Math.max(width, height) * density);
        imageView.setImageBitmap(getRotatedBitmapFromImagePath(photoPath, maxSize));
    }

    public static void updateImageView(ContentResolver contentResolver, Uri imageUri, ImageView imageView) {
        imageView.setImageBitmap(getRotatedBitmapFromContentUri(contentResolver, imageUri, DEFAULT_MAX_SIZE));
    }

    /**
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap getRotatedBitmapFromImagePath(String photoPath, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels, so the sample
        // size can be chosen before the full decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        options.inSampleSize = sampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        if (bitmap == null) return null;
        try {
            return rotate(bitmap, new ExifInterface(photoPath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Errore: lettura EXIF fallita " + e.getMessage());
            // An EXIF read failure leaves the decoded bitmap unrotated instead of failing the
            // whole load.
            return bitmap;
        }
    }

    /**
     * Returns null when the content cannot be read or decoded.
     */
    public static Bitmap getRotatedBitmapFromContentUri(ContentResolver contentResolver, Uri imageUri, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Each pass opens a new stream because decodeStream consumes it; try-with-resources
            // closes the stream even when decoding throws.
            try (InputStream inputStream = contentResolver.openInputStream(imageUri)) {
                BitmapFactory.decodeStream(inputStream, null, options);
            }
            options.inSampleSize = sampleSize(options, maxSize);
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream inputStream = contentResolver.openInputStream(imageUri)) {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
            if (bitmap == null) return null;
            try (InputStream inputStream = contentResolver.openInputStream(imageUri)) {
                return rotate(bitmap, new ExifInterface(inputStream).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            }
        } catch (Exception e) {
            // Any failure yields null, including one from the rotation step; that step sits inside
            // this try, unlike in the path variant.
            Log.e(LOG_TAG, "Errore: lettura immagine fallita " + e.getMessage());
            return null;
        }
    }

    public static String compressAndEncodeBitmapToBase64String(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG quality is 80; NO_WRAP keeps the Base64 output on one line with no newline
        // characters.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The largest power of two that keeps the longer side at or above maxSize.
     */
    private static int sampleSize(BitmapFactory.Options options, int maxSize) {
        int sampleSize = 1;
        // Doubles the sample size while halving once more still leaves the longer side at or above
        // maxSize. For example, 4000x3000 with maxSize 1024: 4000/2=2000 passes and 4000/4=1000
        // fails, so the result is 2 and the decode is about 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap rotate(Bitmap bitmap, int orientation) {
        int degrees;
        // Only the three plain rotations are handled; every other orientation, including NORMAL
        // and the mirrored ones, returns the input bitmap unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Creates a new bitmap whose width and height are swapped for 90 and 270 degrees;
        // filter=true smooths the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
