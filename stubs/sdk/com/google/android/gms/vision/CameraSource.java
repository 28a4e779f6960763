/*
 * Stand-in for Google Mobile Vision's CameraSource (com.google.android.gms:play-services-vision):
 * there is no camera here. What the camera sees is what a test or run shows it with
 * CameraSource.showCode(text): the started camera source then passes that frame to its detector on
 * its own frame thread, as the real one does with each preview frame. There is one camera: the
 * source started last holds it.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CameraSource {

    private static CameraSource started;

    private final Detector<?> detector;
    private ExecutorService frameThread;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * For tests and runs: shows the text (e.g. the content of a QR code) to the started camera, if
     * any; returns once its detector has handled the frame.
     */
    public static void showCode(String text) {
        Future<?> frame;
        synchronized (CameraSource.class) {
            if (started == null) {
                return;
            }
            CameraSource cameraSource = started;
            frame = cameraSource.frameThread.submit(() -> cameraSource.detector.receiveFrame(text));
        }
        try {
            frame.get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        // Starting never fails here and needs no camera permission. The surface holder is ignored,
        // so no preview is drawn.
        synchronized (CameraSource.class) {
            if (started != this) {
                if (started != null) {
                    started.stop();
                }
                frameThread = Executors.newSingleThreadExecutor();
                started = this;
            }
        }
        return this;
    }

    public void stop() {
        synchronized (CameraSource.class) {
            if (started == this) {
                frameThread.shutdown();
                frameThread = null;
                started = null;
            }
        }
    }

    public static class Builder {

        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /** The stand-in has a single camera; the facing, focus and frame rate asked are not used. */
        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
