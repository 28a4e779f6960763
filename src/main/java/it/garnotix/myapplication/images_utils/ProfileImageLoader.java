package it.garnotix.myapplication.images_utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Decodes the profile photo off the UI thread at the size of the view, then shows it and tells
 * the client whether there was one. After resetImageLoader a load still running shows nothing.
 */
public class ProfileImageLoader {

    private final ProfileImageLoaderClient client;
    private final ImageView imageView;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private volatile boolean reset = false;

    public ProfileImageLoader(ProfileImageLoaderClient client, ImageView imageView) {
        this.client = client;
        this.imageView = imageView;
    }

    public void startLoadingBitmap(String photoPath) {
        // Read on the UI thread before the worker starts. A view not laid out yet gives 0, which
        // becomes 1 below and decodes the photo at one or two pixels on its longer side.
        int maxSize = Math.max(imageView.getWidth(), imageView.getHeight());
        new Thread(() -> {
            Bitmap bitmap = ImagesUtil.getRotatedBitmapFromImagePath(photoPath, Math.max(maxSize, 1));
            uiHandler.post(() -> {
                // Runs on the UI thread, after any resetImageLoader called before it.
                if (reset) return;
                if (bitmap != null) imageView.setImageBitmap(bitmap);
                client.onImageLoaded(bitmap != null);
            });
        }).start();
    }

    public void resetImageLoader() {
        // Never cleared, so this loader shows nothing after this call; a new one is needed.
        reset = true;
    }
}
