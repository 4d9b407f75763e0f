// Stand-in for Google Play services' Mobile Vision (not served by any registry): a detector finds
// items in the camera's pictures and gives them to its processor.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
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

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * The detector is shut: its processor is released and hears nothing more.
     */
    public void release() {
        if (processor != null) processor.release();
        processor = null;
    }

    protected abstract SparseArray<T> detect(Bitmap picture);

    void receivePicture(Bitmap picture) {
        if (processor != null) processor.receiveDetections(new Detections<>(detect(picture)));
    }
}
