/*
 * Stand-in for Google Mobile Vision's Detector (com.google.android.gms:play-services-vision): finds
 * items in each camera frame and hands them to its Processor. In the stand-in a frame is the text
 * shown to the camera (see CameraSource).
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public interface Processor<T> {

        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    /** The items found in a frame showing the given text. */
    public abstract SparseArray<T> detect(String shownText);

    public void setProcessor(Processor<T> processor) {
        synchronized (this) {
            this.processor = processor;
        }
    }

    /** Detects the items of one frame and hands them to the processor, as the real detector does. */
    public void receiveFrame(String shownText) {
        Processor<T> currentProcessor;
        synchronized (this) {
            currentProcessor = processor;
        }
        // Without a processor the frame is dropped here, whereas the real detector throws
        // IllegalStateException.
        if (currentProcessor != null) {
            currentProcessor.receiveDetections(new Detections<>(detect(shownText)));
        }
    }
}
