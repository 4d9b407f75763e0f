// Stand-in for Mobile Vision's camera (a device): its pictures come from whoever runs the app
// here through show(), and reach the detector of the camera source started at that time.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    private static CameraSource started;
    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        started = this;
        return this;
    }

    public void stop() {
        if (started == this) started = null;
    }

    /**
     * Stops the camera and releases its detector.
     */
    public void release() {
        stop();
        detector.release();
    }

    /**
     * The camera sees picture; a camera source that is not started sees nothing.
     */
    public static void show(Bitmap picture) {
        CameraSource camera = started;
        if (camera != null) camera.detector.receivePicture(picture);
    }
}
