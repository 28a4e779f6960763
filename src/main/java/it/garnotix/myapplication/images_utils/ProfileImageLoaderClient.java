package it.garnotix.myapplication.images_utils;

/**
 * Told whether ProfileImageLoader found an image to show.
 */
public interface ProfileImageLoaderClient {
    /**
     * False also when the photo file cannot be decoded.
     */
    void onImageLoaded(boolean imageExists);
}
